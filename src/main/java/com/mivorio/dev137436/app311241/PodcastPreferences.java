/*
 * Shows the settings screen by placing PodcastPreferencesFragment in the podcast_pref_content
 * container and setting up a toolbar as the action bar, with an up button that closes the screen.
 * The static getDefaultPlayMode lets other code read the chosen play mode from the default shared
 * preferences.
 */
package com.mivorio.dev137436.app311241;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

    protected Toolbar toolbar;

    public static PlayMode getDefaultPlayMode(Context context)
    {
        // STREAM is the result when no value has been saved under the key.
        PlayMode playMode = PlayMode.STREAM;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            String playModeStr = prefs.getString(PodcastPreferencesFragment.DEFAULT_PLAY_MODE_KEY, PlayMode.STREAM.name());
            // The stored string is a PlayMode constant name saved under the fragment's play mode
            // key, and valueOf maps it back.
            playMode = PlayMode.valueOf(playModeStr);
        }
        return playMode;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences_layout);

        // Display the preferences fragment
        getSupportFragmentManager().beginTransaction()
            .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
            .commit();

        // Set the Toolbar, if it's set in the layout
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The layout may omit the toolbar; any action bar the activity already has is then
        // configured below.
        if (toolbar != null)
        {
            setSupportActionBar(toolbar);
        }

        // Configure the action bar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // Go back to the parent activity
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The helper is called after super.onStop, once the activity has stopped.
        ActivityLifecycleHelper.onActivityStop(this);
    }

}
