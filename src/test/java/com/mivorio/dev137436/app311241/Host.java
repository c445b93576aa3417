/*
 * Acts as the Android host around Robolectric for the tests and the start command. It keeps one
 * controller per service class, registers the real binders of the app's bound services, and in
 * step() turns Robolectric's recorded starts, stops and activity launches into lifecycle calls,
 * then idles the main looper. Construction closes the previous Host, resets process-wide state and
 * creates the BOUND services in order. Shadow players are collected through a create listener, and
 * after each step readPlayerSources keeps one reading socket per active player. run() and
 * runUntil() repeat step in real time for background threads; close() ends everything.
 */
package com.mivorio.dev137436.app311241;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.BindException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Plays the part of the Android host that Robolectric only records: services are
 * created once and receive every start, the app's bound services hand out their real binder,
 * services are destroyed when stopped, activity starts of this app are launched, MediaPlayer
 * data sources prepare and play (holding a network source open meanwhile, as a device's player
 * reads it), and the main looper runs while background threads work.
 * Used by the tests and by the start command.
 */
final class Host {
    /**
     * Prefix of the app's component class names; appClass uses it to tell the app's intents from
     * others.
     */
    static final String PACKAGE = "com.mivorio.dev137436.app311241";
    /** The app's services that screens bind to; AudioCacheService first, as AudioService binds it in onCreate. */
    static final String[] BOUND = {PACKAGE + ".AudioCacheService", PACKAGE + ".AudioService"};
    /**
     * Actions of the intents the app binds them with: Robolectric hands out a registered binder per
     * intent (action + component), its single default would answer every bind with one service.
     */
    static final String[] BIND_ACTIONS = {null, PACKAGE + ".AudioCache.action.START", PACKAGE + ".audio.action.START",
            PACKAGE + ".audio.action.PLAY"};

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Insertion order is creation order, so close() destroys services in the order they were
     * created.
     */
    final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /**
     * Kept in launch order: top() returns the last and close() destroys from the end.
     */
    final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /**
     * When false, step leaves activity starts queued in Robolectric for the caller to read.
     */
    boolean launchActivities = true;
    /** Service starts delivered, in order. */
    final List<Intent> serviceStarts = new ArrayList<>();
    /** Activity starts that are not this app's (share chooser, browser ...), in order. */
    final List<Intent> otherStarts = new ArrayList<>();

    /**
     * An HTTP server, not yet started, on the port of the app's resource URLs (127.0.0.1:18089);
     * waits while another program holds the port.
     */
    static HttpServer resourceServer() throws Exception {
        // Retries every 500 ms and rethrows on attempt 120, so it waits about a minute before
        // giving up.
        for (int attempt = 0; ; attempt++) {
            try {
                return HttpServer.create(new InetSocketAddress("127.0.0.1", 18089), 0);
            } catch (BindException busy) {
                if (attempt == 120)
                    throw busy;
                Thread.sleep(500);
            }
        }
    }

    /** The host of the previous test in this sandbox. */
    private static Host last;

    Host() {
        // Static state (LocalBroadcastManager's instance) outlives a test: the previous test's app
        // is ended first, or its services and screens would still answer this test's broadcasts.
        if (last != null)
            last.close();
        // Set only after the previous host is closed, so one Host at a time owns the sandbox's
        // services and sockets.
        last = this;
        ShadowApplication shadowApp = shadowOf(app);
        shadowApp.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        // Every data source reports a 180000 ms duration and a preparation delay of 10, which the
        // player tests' timings rely on.
        ShadowMediaPlayer.setMediaInfoProvider(
                (DataSource source) -> new ShadowMediaPlayer.MediaInfo(180000, 10));
        // Installed before any service is created, since a bind made in onCreate would otherwise
        // be queued as a start.
        ignoreBindsAsStarts();
        // Every player the app creates is kept for readPlayerSources; the list only grows during
        // this host's life.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // A device's shared storage is mounted (Robolectric's default state is "removed").
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // A new app process: the support library's process-wide LocalBroadcastManager starts without
        // the receivers an earlier test's screens and services left registered.
        try {
            // Reflection on the private static field; a missing field becomes an
            // IllegalStateException, so a library change fails the test at once.
            java.lang.reflect.Field instance = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Created now so their binders are registered before any screen or service binds; a class
        // absent from the build is skipped.
        for (String name : BOUND) {
            try {
                service(Class.forName(name).asSubclass(Service.class), null);
            } catch (ClassNotFoundException e) {
                // not part of the build yet
            }
        }
    }

    /**
     * Robolectric records every bindService as a started service too; on a device a bind only
     * binds, so the host drops those records instead of delivering them to onStartCommand.
     */
    @SuppressWarnings("unchecked")
    private void ignoreBindsAsStarts() {
        try {
            // The Instrumentation's shadow holds the list of started-service intents that
            // getNextStartedService reads.
            Object shadowInstrumentation = org.robolectric.shadow.api.Shadow.extract(
                    org.robolectric.shadows.ShadowInstrumentation.getInstrumentation());
            java.lang.reflect.Field field = org.robolectric.shadows.ShadowInstrumentation.class.getDeclaredField("startedServices");
            field.setAccessible(true);
            List<Object> recorded = (List<Object>) field.get(shadowInstrumentation);
            // An add made with bindService anywhere on the current stack is refused and returns
            // false, so only real starts are recorded.
            List<Object> startsOnly = new ArrayList<Object>() {
                @Override
                public boolean add(Object intent) {
                    for (StackTraceElement frame : new Throwable().getStackTrace())
                        if (frame.getMethodName().equals("bindService"))
                            return false;
                    return super.add(intent);
                }
            };
            // Intents recorded before the swap are copied over so none are lost.
            startsOnly.addAll(recorded);
            field.set(shadowInstrumentation, startsOnly);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Records the app's local broadcasts of these actions (category DEFAULT), in order. */
    List<Intent> listen(String... actions) {
        // Copy-on-write so a test can iterate the list while later deliveries append to it.
        List<Intent> received = new java.util.concurrent.CopyOnWriteArrayList<>();
        android.content.IntentFilter filter = new android.content.IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        // An intent matches only when each of its categories is in the filter, so DEFAULT must be
        // listed for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        android.support.v4.content.LocalBroadcastManager.getInstance(app).registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /** The running instance of a service, created (and its binder registered) on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls, Intent intent) {
        ServiceController<? extends Service> controller = services.get(cls);
        if (controller == null) {
            // create() runs onCreate once; later calls return this controller's instance, so every
            // onStartCommand reaches the same object.
            controller = Robolectric.buildService(cls, intent).create();
            services.put(cls, controller);
            for (String name : BOUND) {
                if (name.equals(cls.getName())) {
                    Service service = controller.get();
                    ComponentName component = new ComponentName(app, cls);
                    // onBind is called once, with the first intent or a plain explicit one, and
                    // that binder is registered for each bind action with the component; the null
                    // entry covers a bind intent with no action.
                    android.os.IBinder binder = service.onBind(intent != null ? intent : new Intent(app, cls));
                    for (String action : BIND_ACTIONS)
                        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                                new Intent(action).setComponent(component), component, binder);
                }
            }
        }
        return (T) controller.get();
    }

    /** Delivers what the app asked of Android since the last call; true when anything was done. */
    boolean step() {
        boolean worked = false;
        ShadowApplication shadowApp = shadowOf(app);
        Intent intent;
        // getNextStartedService removes each intent it returns, so every start is delivered once.
        while ((intent = shadowApp.getNextStartedService()) != null) {
            Class<? extends Service> cls = appClass(intent, Service.class);
            if (cls != null) {
                // A service that stopped itself is gone on Android before a new start reaches it.
                if (services.containsKey(cls) && shadowOf(services.get(cls).get()).isStoppedBySelf()
                        && isIdle(services.get(cls).get()))
                    destroy(cls);
                Service service = service(cls, intent);
                // Read before onStartCommand so only a stopSelf made during this start leads to
                // the destroy below.
                boolean stopped = shadowOf(service).isStoppedBySelf();
                // Start ids count from 1 per host and grow across all services.
                service.onStartCommand(intent, 0, nextStartId++);
                serviceStarts.add(intent);
                worked = true;
                // stopSelf() in onStartCommand ends the service at once, even while its worker runs.
                if (!stopped && shadowOf(service).isStoppedBySelf() && shadowOf(service).getStopSelfId() == 0)
                    destroy(cls);
            }
        }
        while ((intent = shadowApp.getNextStoppedService()) != null) {
            Class<? extends Service> cls = appClass(intent, Service.class);
            // stopService requests destroy the running instance; stops naming classes not running
            // are dropped.
            if (cls != null && services.containsKey(cls))
                destroy(cls);
        }
        // Keys are copied because destroy removes from the map; a service that stopped itself
        // earlier is destroyed once its IntentService worker has gone idle.
        for (Class<?> cls : new ArrayList<>(services.keySet())) {
            Service service = services.get(cls).get();
            if (shadowOf(service).isStoppedBySelf() && isIdle(service))
                destroy(cls);
        }
        if (launchActivities) {
            while ((intent = shadowApp.getNextStartedActivity()) != null) {
                Class<? extends Activity> cls = appClass(intent, Activity.class);
                if (cls != null) {
                    // setup() takes the activity through create, start and resume; starts that are
                    // not the app's go to otherStarts for tests to inspect.
                    activities.add(Robolectric.buildActivity(cls, intent).setup());
                    worked = true;
                } else {
                    otherStarts.add(intent);
                }
            }
        }
        // Runs the main-thread work the starts posted, such as broadcasts and handler messages,
        // without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
        // Called after idle, so player states reflect this step's calls.
        readPlayerSources();
        return worked;
    }

    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    /** Open source connections of the players, with the url each reads. */
    private final Map<ShadowMediaPlayer, java.net.Socket> playerSockets = new java.util.HashMap<>();
    private final Map<ShadowMediaPlayer, String> playerUrls = new java.util.HashMap<>();

    /**
     * A device's player keeps its http source open while preparing, playing or paused (a radio
     * server counts it as a listener): each such simulated player gets a connection to its
     * 127.0.0.1 source whose bytes are read and dropped; it is closed when the player stops.
     */
    private void readPlayerSources() {
        for (ShadowMediaPlayer player : players) {
            ShadowMediaPlayer.State state = player.getState();
            String url = null;
            // Only preparing, prepared, started and paused players keep a source open; any other
            // state leaves url null, which closes the socket below.
            if (player.getDataSource() != null && (state == ShadowMediaPlayer.State.PREPARING
                    || state == ShadowMediaPlayer.State.PREPARED || state == ShadowMediaPlayer.State.STARTED
                    || state == ShadowMediaPlayer.State.PAUSED)) {
                try {
                    // DataSource holds the path in a private field; any reflective failure counts
                    // as no source.
                    java.lang.reflect.Field field = DataSource.class.getDeclaredField("dataSource");
                    field.setAccessible(true);
                    url = (String) field.get(player.getDataSource());
                } catch (ReflectiveOperationException e) {
                    url = null;
                }
            }
            // Only loopback HTTP URLs get a connection, so files and other hosts are never opened.
            if (url == null || !url.startsWith("http://127.0.0.1:"))
                url = null;
            // A player whose url changed or became null loses its old socket; e.g. moving from
            // e0.mp3 to e1.mp3 closes the e0 socket and the next block opens one for e1.
            if (playerSockets.containsKey(player) && !playerUrls.get(player).equals(url)) {
                try {
                    playerSockets.remove(player).close();
                } catch (java.io.IOException e) {
                    // already gone
                }
                playerUrls.remove(player);
            }
            if (url != null && !playerSockets.containsKey(player)) {
                playerSockets.put(player, read(url));
                playerUrls.put(player, url);
            }
        }
    }

    /**
     * Connects and reads on its own thread, so step never waits on the network; the socket is
     * returned before it connects so the host can close it at any time, ending the read.
     */
    private static java.net.Socket read(String url) {
        android.net.Uri uri = android.net.Uri.parse(url);
        java.net.Socket socket = new java.net.Socket();
        Thread reader = new Thread(() -> {
            try {
                socket.connect(new java.net.InetSocketAddress("127.0.0.1", uri.getPort()), 5000);
                // A plain HTTP/1.0 GET with a media-player User-Agent, encoded as ISO-8859-1
                // bytes.
                socket.getOutputStream().write(("GET " + uri.getEncodedPath() + " HTTP/1.0\r\nHost: 127.0.0.1:" + uri.getPort()
                        + "\r\nUser-Agent: stagefright/1.2 (Linux;Android 9)\r\n\r\n").getBytes("ISO-8859-1"));
                byte[] buffer = new byte[8192];
                java.io.InputStream in = socket.getInputStream();
                // Ends when the server closes the stream (read gives -1) or the socket is closed,
                // which raises an IOException.
                while (in.read(buffer) >= 0) {
                    // the decoder's part: nothing to do with the bytes here
                }
            } catch (java.io.IOException e) {
                // closed by the player's stop, or the server is down
            }
        }, "player source");
        // Daemon, so an open reader never keeps the JVM running.
        reader.setDaemon(true);
        reader.start();
        return socket;
    }

    /**
     * Start id passed to onStartCommand, shared by all services of this host.
     */
    private int nextStartId = 1;

    /** Runs the host for about {@code millis} of real time, the app's clock moving along. */
    void run(long millis) {
        // Each round steps, moves the virtual clock 20 ms and sleeps 20 ms, so background threads
        // progress while the app's clock keeps roughly with real time.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            step();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set for the caller and stops early.
                Thread.currentThread().interrupt();
                return;
            }
        }
        // A last step delivers what the final round queued.
        step();
    }

    /** Runs the host until the condition holds or the time is up; returns the condition. */
    boolean runUntil(java.util.function.BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        // The condition is checked before each 50 ms run and once at the end, so a condition met
        // during the last run still returns true.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
            run(50);
        return condition.getAsBoolean();
    }

    <T extends Activity> T launch(Class<T> cls, Intent intent) {
        // The activity is launched directly, then step delivers whatever it started or posted.
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        activities.add(controller);
        step();
        return controller.get();
    }

    /** Ends the app as its process ends: screens and services are destroyed, player sources closed. */
    void close() {
        // Screens are ended in reverse launch order; a RuntimeException from one already past a
        // state is ignored.
        for (int i = activities.size() - 1; i >= 0; i--) {
            try {
                ActivityController<? extends Activity> controller = activities.get(i);
                if (!controller.get().isDestroyed())
                    controller.pause().stop().destroy();
            } catch (RuntimeException e) {
                // already past that state
            }
        }
        activities.clear();
        // Keys are copied because destroy removes from the map; a failing destroy still leaves the
        // service out of the map.
        for (Class<?> cls : new ArrayList<>(services.keySet())) {
            try {
                destroy(cls);
            } catch (RuntimeException e) {
                services.remove(cls);
            }
        }
        // Closing the sockets ends their reader threads.
        for (java.net.Socket socket : playerSockets.values()) {
            try {
                socket.close();
            } catch (java.io.IOException e) {
                // already gone
            }
        }
        playerSockets.clear();
        playerUrls.clear();
    }

    /** The activity launched last. */
    Activity top() {
        // Null when nothing has been launched.
        return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
    }

    private void destroy(Class<?> cls) {
        // Removed before onDestroy runs, so the next start of that class creates a new instance.
        ServiceController<? extends Service> controller = services.remove(cls);
        controller.destroy();
    }

    private static boolean isIdle(Service service) {
        // Only an IntentService can be busy; it is idle when its private worker looper is missing
        // or has nothing pending, and a reflective failure also counts as idle.
        if (!(service instanceof IntentService))
            return true;
        try {
            java.lang.reflect.Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            Looper looper = (Looper) field.get(service);
            return looper == null || shadowOf(looper).isIdle();
        } catch (ReflectiveOperationException e) {
            return true;
        }
    }

    private <T> Class<? extends T> appClass(Intent intent, Class<T> kind) {
        ComponentName component = intent.getComponent();
        // Only explicit intents naming an existing class under PACKAGE of the wanted kind give a
        // class; implicit intents, other apps and classes of the wrong kind give null and are not
        // delivered.
        if (component == null || !component.getClassName().startsWith(PACKAGE))
            return null;
        try {
            return Class.forName(component.getClassName()).asSubclass(kind);
        } catch (ClassNotFoundException | ClassCastException e) {
            return null;
        }
    }
}
