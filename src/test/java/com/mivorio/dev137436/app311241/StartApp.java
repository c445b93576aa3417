/*
 * Drives the app headlessly from a line of actions. start() parses the arguments and launches a
 * screen through Host. After each action, settle() runs the looper and tracks which activity is on
 * top, and print() dumps that screen's visible text, menu, dialog, new toasts and recorded
 * intents. The fields shown and covered carry the screen state between actions, and settle must
 * follow every action so that shown matches the top activity before the next action looks up
 * views. Restoring files overwritten by copy and writing the report both happen in a finally
 * block, so they still run when an action throws.
 */
package com.mivorio.dev137436.app311241;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start command's runner (README, {@code ./start}); not a test, surefire runs it only by name.
 * Property {@code start.args}: an optional launcher activity name (default Rss83055), then actions:
 * {@code tap:ROW}, {@code click:ID[:ROW]}, {@code long:ROW|ID[:ITEM]} (ITEM: title, '_' for space, or
 * id name), {@code menu:ID} ({@code menu:home} = Up), {@code pull}, {@code swipe:PAGE}, {@code wait:MS},
 * {@code back}, {@code launch:NAME} (open a launcher activity again), {@code copy:SRC:DST} (a file, put
 * back at the end), {@code dialog:TEXT} (the list entry or button of the shown dialog with that text),
 * {@code slide:ID:PERCENT} (a finger put down and lifted at that point of a seek bar). After the launch and after each action the host runs a while, follows screen
 * changes, and what the top screen shows is printed (also to target/start.txt); the window is drawn
 * to target/start.png at the end.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    /**
     * Paths in copy actions and the output files resolve against the basedir property, or against
     * the working directory when it is unset.
     */
    private final File base = new File(System.getProperty("basedir", "."));
    /**
     * Holds the earlier content of each file a copy overwrote, with null meaning the file did not
     * exist; files are restored in the order of their first overwrite.
     */
    private final Map<Path, byte[]> restore = new LinkedHashMap<>();
    /**
     * Everything printed, written to target/start.txt at the end.
     */
    private final StringBuilder report = new StringBuilder();
    private Host host;
    /**
     * The activity treated as the top screen; null before the first settle and after the last
     * screen finishes.
     */
    private Activity shown;
    /**
     * This field and the two after it count what has already been reported, so each print shows
     * only toasts, starts and service starts that are new since the previous one.
     */
    private int toasts;
    private int starts;
    private int services;
    /**
     * Activities paused and stopped because another screen came on top. They are restarted when
     * uncovered, and when they finish they are destroyed without a second pause.
     */
    private final Set<Activity> covered = new HashSet<>();

    @Test
    public void start() throws Exception {
        // Splitting an empty property on whitespace gives one empty string, which removeIf
        // discards, leaving no actions.
        List<String> args = new ArrayList<>(Arrays.asList(System.getProperty("start.args", "").trim().split("\\s+")));
        args.removeIf(String::isEmpty);
        // A first word that starts with a capital letter and contains only word characters and
        // dots is taken as the activity name. "tap:0" starts in lower case, so it stays an action
        // and the default screen is launched.
        String name = !args.isEmpty() && args.get(0).matches("[A-Z][\\w.]*") ? args.remove(0) : "Rss83055";
        host = new Host();
        try {
            line("==== start " + name);
            launch(name);
            // The launch settles for 3 s so the first screen can load; each action then gets 1.5
            // s.
            settle(3000);
            print();
            for (String action : args) {
                line("==== " + action);
                // Actions are split on every colon, so a[0] is the verb and the later parts are
                // its arguments; a value cannot itself contain a colon.
                act(action.split(":"));
                settle(1500);
                print();
            }
            // The PNG is written only if a screen is still shown.
            if (shown != null)
                png(new File(base, "target/start.png"));
        } finally {
            // A null saved value means copy created the file, so it is deleted; otherwise the
            // saved bytes are written back.
            for (Map.Entry<Path, byte[]> file : restore.entrySet()) {
                if (file.getValue() == null)
                    Files.deleteIfExists(file.getKey());
                else
                    Files.write(file.getKey(), file.getValue());
            }
            // The report is written last, inside finally, so the output of a failed run is kept up
            // to the failing action.
            try (PrintStream out = new PrintStream(new File(base, "target/start.txt"), "UTF-8")) {
                out.print(report);
            }
        }
    }

    /** Starts a launcher activity as the home screen does. */
    private void launch(String name) throws ClassNotFoundException {
        // A bare name is looked up in Host.PACKAGE and a dotted one is used as given; asSubclass
        // throws for a class that is not an Activity.
        Class<? extends Activity> cls = Class.forName(name.contains(".") ? name : Host.PACKAGE + "." + name)
                .asSubclass(Activity.class);
        // Launching does not set shown; the following settle picks up the new top activity.
        host.launch(cls, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(host.app, cls));
    }

    private void act(String[] a) throws Exception {
        if (a[0].equals("launch")) {
            launch(a[1]);
            return;
        }
        // Only wait and copy work with no screen shown, since the others use shown's views. launch
        // is handled above, so it can reopen the app after the last screen has closed.
        if (shown == null && !a[0].matches("wait|copy"))
            throw new IllegalStateException("no screen for " + String.join(":", a));
        View decor = shown != null ? shown.getWindow().getDecorView() : null;
        switch (a[0]) {
            case "dialog":
                clickInDialog(a[1].replace('_', ' '));
                break;
            case "slide":
                View bar = decor.findViewById(id(a[1]));
                // The touch x is the given percentage of the track between the paddings: on a
                // 200-pixel bar with 10 pixels of padding on each side, 50 gives 10 + 180 × 0.5 =
                // 100.
                float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * Float.parseFloat(a[2]) / 100F;
                long t = SystemClock.uptimeMillis();
                // Down and up at the same point, 50 ms apart, at mid-height, with no move events.
                bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2F, 0));
                bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, bar.getHeight() / 2F, 0));
                break;
            case "tap":
                row(Integer.parseInt(a[1])).performClick();
                break;
            case "click":
                (a.length > 2 ? row(Integer.parseInt(a[2])) : decor).findViewById(id(a[1])).performClick();
                break;
            case "long":
                contextMenu(a);
                break;
            case "menu":
                // "home" maps to android.R.id.home, which activities handle as Up.
                shadowOf(shown).clickMenuItem(a[1].equals("home") ? android.R.id.home : id(a[1]));
                break;
            case "pull":
                pull(find(decor, SwipeRefreshLayout.class));
                break;
            case "swipe":
                find(decor, ViewPager.class).setCurrentItem(Integer.parseInt(a[1]), true);
                break;
            case "wait":
                host.run(Long.parseLong(a[1]));
                break;
            case "back":
                // onBackPressed is called directly; its effect on the screen stack is picked up by
                // the next settle.
                shown.onBackPressed();
                break;
            case "copy":
                Path to = new File(base, a[2]).toPath();
                // Only the first overwrite of a path records its old content, so repeated copies
                // to one path still restore the file as it was before the run.
                if (!restore.containsKey(to))
                    restore.put(to, Files.exists(to) ? Files.readAllBytes(to) : null);
                Files.write(to, Files.readAllBytes(new File(base, a[1]).toPath()));
                break;
            default:
                throw new IllegalArgumentException("unknown action " + String.join(":", a));
        }
    }

    /** Runs the host, then follows the screen changes: a new screen covers the old, a finished one uncovers. */
    private void settle(long millis) {
        host.run(millis);
        Activity top = host.top();
        // The new top was launched with CLEAR_TOP. Starting at the first older instance of its
        // class, every activity listed from there on except the new one is finished here.
        if (top != null && top != shown && (top.getIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            // CLEAR_TOP: an older instance of the same screen and all above it close.
            boolean clear = false;
            for (ActivityController<? extends Activity> controller : host.activities) {
                clear |= controller.get() != top && controller.get().getClass() == top.getClass();
                if (clear && controller.get() != top)
                    controller.get().finish();
            }
        }
        // Walking backwards keeps removal by index from skipping entries.
        for (int i = host.activities.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = host.activities.get(i);
            if (controller.get().isFinishing()) {
                // A covered activity is already paused and stopped, so only destroy remains; one
                // still running goes through pause and stop first.
                if (covered.remove(controller.get()))
                    controller.destroy();
                else
                    controller.pause().stop().destroy();
                host.activities.remove(i);
            }
        }
        top = host.top();
        // When the top has changed, the old screen is paused, stopped and marked covered unless it
        // is finishing. A new top that was covered is restarted and resumed, and the host then
        // runs again so the new screen can load.
        if (top != shown) {
            if (shown != null && !shown.isFinishing()) {
                controllerOf(shown).pause().stop();
                covered.add(shown);
            }
            if (covered.remove(top))
                controllerOf(top).restart().resume();
            shown = top;
            host.run(millis);
        }
    }

    private ActivityController<? extends Activity> controllerOf(Activity activity) {
        for (ActivityController<? extends Activity> controller : host.activities)
            if (controller.get() == activity)
                return controller;
        // Thrown when the activity is no longer among the host's controllers.
        throw new IllegalStateException();
    }

    private View row(int position) {
        // Uses the first shown RecyclerView in the window; scrolling and one host step give the
        // requested position a view holder before the lookup.
        RecyclerView list = find(shown.getWindow().getDecorView(), RecyclerView.class);
        list.scrollToPosition(position);
        host.step();
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        if (holder == null)
            throw new IllegalArgumentException("no row " + position);
        return holder.itemView;
    }

    private int id(String name) {
        // App ids are tried first, then the framework's own ids.
        int id = shown.getResources().getIdentifier(name, "id", shown.getPackageName());
        if (id == 0)
            id = shown.getResources().getIdentifier(name, "id", "android");
        if (id == 0)
            throw new IllegalArgumentException("no id " + name);
        return id;
    }

    private void contextMenu(String[] a) {
        // A number addresses a list row; any other text is a view id name.
        View view = a[1].matches("\\d+") ? row(Integer.parseInt(a[1])) : shown.findViewById(id(a[1]));
        // The view fills a fresh ContextMenuBuilder just as it would on a long press, without a
        // long press being dispatched.
        ContextMenuBuilder menu = new ContextMenuBuilder(shown);
        view.createContextMenu(menu);
        List<String> titles = new ArrayList<>();
        MenuItem chosen = null;
        // An exact title (or id name) wins over a title that only starts with the text.
        String wanted = a.length > 2 ? a[2].replace('_', ' ').toLowerCase() : null;
        int wantedId = a.length > 2 ? shown.getResources().getIdentifier(a[2], "id", shown.getPackageName()) : 0;
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                String title = String.valueOf(item.getTitle());
                // Titles are collected only on the first pass, for the report line.
                if (pass == 0)
                    titles.add(title);
                if (wanted != null && chosen == null && (pass == 0 ? title.toLowerCase().equals(wanted)
                        || (wantedId != 0 && item.getItemId() == wantedId) : title.toLowerCase().startsWith(wanted)))
                    chosen = item;
            }
        }
        // The titles are always printed, so "long:ROW" without an item just lists the choices.
        line("context menu" + (menu.getHeaderTitle() != null ? " \"" + menu.getHeaderTitle() + "\"" : "") + ": " + titles);
        if (a.length > 2) {
            if (chosen == null)
                throw new IllegalArgumentException("no context menu item " + a[2]);
            // Selecting with the context menu feature makes Activity route the item to
            // onContextItemSelected.
            shown.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, chosen);
        }
    }

    /** Clicks the view of the shown dialog with that text: a list entry through its list, else the view. */
    private void clickInDialog(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the most recent dialog is searched, and only while it is showing.
        View view = dialog != null && dialog.isShowing() ? withText(dialog.getWindow().getDecorView(), text) : null;
        if (view == null)
            throw new IllegalArgumentException("no dialog entry " + text);
        // An entry inside an AdapterView, such as a dialog's list, is clicked through that list,
        // so its item click listener gets the position and id.
        if (view.getParent() instanceof android.widget.AdapterView) {
            android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
    }

    private static View withText(View view, String text) {
        // Matches the whole text, ignoring case, on shown views only; the first match in
        // depth-first order wins.
        if (view instanceof TextView && ((TextView) view).getText().toString().equalsIgnoreCase(text) && view.isShown())
            return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** A finger dragging the view down by half its height. */
    private void pull(View view) throws ReflectiveOperationException {
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2F;
        // For a 600-pixel view the finger goes down at y 60, moves every 16 ms in ten 30-pixel
        // steps to 360, and lifts there at 200 ms.
        float y = view.getHeight() / 10F;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, x, y + i * view.getHeight() / 20F, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, y + view.getHeight() / 2F, 0));
        // The spinner's move into place is a view animation, which runs only when the window is
        // drawn (not here): end it as it would end, which calls the refresh listener.
        if (view instanceof SwipeRefreshLayout && ((SwipeRefreshLayout) view).isRefreshing()) {
            // Reads the SwipeRefreshLayout's private mRefreshListener field by reflection, so this
            // depends on that class's internal field name.
            java.lang.reflect.Field field = SwipeRefreshLayout.class.getDeclaredField("mRefreshListener");
            field.setAccessible(true);
            ((android.view.animation.Animation.AnimationListener) field.get(view)).onAnimationEnd(null);
        }
    }

    private static <T extends View> T find(View view, Class<T> cls) {
        // Returns the first shown view of that type in depth-first order; views under a hidden
        // parent are not shown, so they are passed over.
        if (cls.isInstance(view) && view.isShown())
            return cls.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), cls);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    private void print() {
        line("screen: " + (shown != null ? shown.getClass().getSimpleName() : "none (app closed)"));
        if (shown != null) {
            View decor = shown.getWindow().getDecorView();
            Toolbar toolbar = find(decor, Toolbar.class);
            // Uses the support action bar's title when there is one, else the activity title.
            CharSequence title = shown instanceof AppCompatActivity && ((AppCompatActivity) shown).getSupportActionBar() != null
                    ? ((AppCompatActivity) shown).getSupportActionBar().getTitle() : shown.getTitle();
            line("title: " + title);
            if (toolbar != null) {
                List<String> items = new ArrayList<>();
                Menu menu = toolbar.getMenu();
                for (int i = 0; i < menu.size(); i++) {
                    if (menu.getItem(i).isVisible())
                        items.add(menu.getItem(i).getTitle() + (menu.getItem(i).getActionView() != null ? " (spinning)" : ""));
                }
                line("menu: " + items);
            }
            List<String> lines = new ArrayList<>();
            texts(decor, lines, "");
            for (String text : lines)
                line(text);
        }
        // Only a toast newer than the last report is printed, and only the latest, even if several
        // appeared.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            line("toast: " + ShadowToast.getTextOfLatestToast());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            List<String> lines = new ArrayList<>();
            texts(dialog.getWindow().getDecorView(), lines, "");
            line("dialog: " + String.join(" | ", lines));
        }
        List<String> started = new ArrayList<>();
        // The counters advance to the end of Host's lists so that each intent is reported once;
        // service class names lose their leading dot.
        for (; services < host.serviceStarts.size(); services++)
            started.add(host.serviceStarts.get(services).getComponent().getShortClassName().replaceFirst("^\\.", "")
                    + (host.serviceStarts.get(services).getAction() != null ? " " + host.serviceStarts.get(services).getAction() : ""));
        if (!started.isEmpty())
            line("services started: " + started);
        for (; starts < host.otherStarts.size(); starts++)
            line("started: " + describe(host.otherStarts.get(starts)));
    }

    /** Texts of the shown views; a list row, a web page, a pager and the refresh state on a line each. */
    private static void texts(View view, List<String> lines, String prefix) {
        // A WebView is reported as its loaded HTML turned into plain text, or as its URL, and is
        // not descended into.
        if (view instanceof WebView) {
            ShadowWebView web = shadowOf((WebView) view);
            if (view.isShown())
                lines.add(prefix + "web: " + (web.getLastLoadDataWithBaseURL() != null
                        ? Html.fromHtml(web.getLastLoadDataWithBaseURL().data).toString().replaceAll("\\s+", " ").trim()
                        : "page " + web.getLastLoadedUrl()));
            return;
        }
        // Skips, with their subtrees, views that are hidden, views with no visible rect on screen,
        // and toolbars, which print reports separately.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect()) || view instanceof Toolbar)
            return;
        if (view instanceof SwipeRefreshLayout && ((SwipeRefreshLayout) view).isRefreshing())
            lines.add(prefix + "(pull-to-refresh spinning)");
        if (view instanceof ProgressBar)
            lines.add(prefix + (((ProgressBar) view).isIndeterminate() ? "(progress)"
                    : "(progress " + ((ProgressBar) view).getProgress() + "/" + ((ProgressBar) view).getMax() + ")"));
        if (view instanceof ViewPager && ((ViewPager) view).getAdapter() != null) {
            ViewPager pager = (ViewPager) view;
            lines.add(prefix + "page " + (pager.getCurrentItem() + 1) + " of " + pager.getAdapter().getCount());
            // The current page only (fragment pages: the pages' frames are not reliable here).
            Object page = pager.getAdapter() instanceof FragmentStatePagerAdapter && pager.getAdapter().getCount() > 0
                    ? pager.getAdapter().instantiateItem(pager, pager.getCurrentItem()) : null;
            if (page instanceof Fragment && ((Fragment) page).getView() != null) {
                texts(((Fragment) page).getView(), lines, prefix);
                return;
            }
        }
        if (view instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) view;
            for (int i = 0; i < list.getChildCount(); i++) {
                List<String> row = new ArrayList<>();
                texts(list.getChildAt(i), row, "");
                // Children without an adapter position are left out; each row's texts are joined
                // with " | " on one line.
                if (list.getChildAdapterPosition(list.getChildAt(i)) >= 0)
                    lines.add(prefix + "row " + list.getChildAdapterPosition(list.getChildAt(i)) + ": " + String.join(" | ", row));
            }
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            lines.add(prefix + ((TextView) view).getText().toString().replaceAll("\\s+", " ").trim());
        // An image that says what it is (a control button, a row's play marker) shows as
        // [description: icon], the icon named by its drawable resource.
        if (view instanceof android.widget.ImageView && view.getContentDescription() != null) {
            android.graphics.drawable.Drawable image = ((android.widget.ImageView) view).getDrawable();
            // The resource id the drawable was created from, as recorded by Robolectric's shadow;
            // when it is 0 the icon name is omitted.
            int res = image != null ? shadowOf(image).getCreatedFromResId() : 0;
            // The icon name drops a leading "ic_" and a trailing color and size, so
            // ic_play_arrow_white_24dp becomes play_arrow.
            lines.add(prefix + "[" + view.getContentDescription() + (res > 0 ? ": " + view.getResources().getResourceEntryName(res)
                    .replaceFirst("^ic_", "").replaceFirst("(_black|_white)?_\\d+dp$", "") : "") + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), lines, prefix);
        }
    }

    private static String describe(Intent intent) {
        // A chooser is described by its title and by the intent it wraps, which is described the
        // same way.
        if (Intent.ACTION_CHOOSER.equals(intent.getAction()))
            return "chooser \"" + intent.getCharSequenceExtra(Intent.EXTRA_TITLE) + "\" for "
                    + describe((Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT));
        if (Intent.ACTION_SEND.equals(intent.getAction()))
            return "ACTION_SEND " + intent.getType() + " \"" + intent.getStringExtra(Intent.EXTRA_TEXT) + "\"";
        return intent.getAction() + " " + intent.getDataString();
    }

    private void png(File file) {
        try {
            View decor = shown.getWindow().getDecorView();
            // At least 1×1 pixels, so a window without a layout still yields a bitmap.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            decor.draw(canvas);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                View window = dialog.getWindow().getDecorView();
                // A showing dialog is drawn on top, centred over the window.
                canvas.translate((bitmap.getWidth() - window.getWidth()) / 2F, (bitmap.getHeight() - window.getHeight()) / 2F);
                window.draw(canvas);
            }
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            line("png: " + file);
        } catch (Throwable e) {
            line("png not written: " + e);
        }
    }

    private void line(String text) {
        report.append(text).append('\n');
        // Each line goes both to the report and to standard output.
        System.out.println(text);
    }
}
