/*
 * Keeps one ServiceController per service class in a static map. runUntil fills the map as it
 * drains Robolectric's queue of started services and empties it as services stop themselves. Tests
 * call boot first, then launch or service, then runUntil to advance. runUntil is the only place
 * intents are delivered and the main looper is idled, so nothing the app posts runs until a test
 * waits.
 */
package com.music.MohammedIrfanSongs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The phone's part under Robolectric, which only records the services an app starts or binds: it
 * launches Audio502249, creates each service the app starts or binds (one instance, until it stops
 * itself), delivers its intents, hands its binder, idles the main looper, and prints the screen.
 * Start the app with: mvn -q test -Dtest=Phone
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * The last start id delivered to each service, compared with the id a service passes to
     * stopSelf.
     */
    private static final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
    /**
     * Shared across all services and never reset, so ids only increase.
     */
    private static int startId;
    /**
     * The intent launch binds with; runUntil skips it because Robolectric also queues it as a
     * start.
     */
    private static Intent bindIntent;

    /**
     * A phone just switched on: mounted storage, media the player can open, and a new process.
     */
    static void boot() {
        services.clear();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every data source, http URLs included, gets media info, so the shadow player can prepare
        // whatever the app sets.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Audio502249_PlaylistManager.setCurrentPlaylist(null);
        AudioService.onPlaylistLoaded(null);
        // Static caches and the broadcast manager singleton survive between tests in one JVM.
        // Clearing them gives each test a fresh process's state and drops receivers registered by
        // earlier tests.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /**
     * Launches the main screen; the AudioCacheService it binds gets created for it.
     */
    static Audio502249 launch() {
        Application app = RuntimeEnvironment.getApplication();
        bindIntent = new Intent(app, AudioCacheService.class);
        // The binder comes from the service's own onBind, so the activity's bind receives what
        // that service instance returns; the service is created before the activity.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindIntent, bindIntent.getComponent(),
                service(AudioCacheService.class).onBind(bindIntent));
        return Robolectric.buildActivity(Audio502249.class).setup().get();
    }

    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> type) {
        // Creates a service once; later calls return the same instance until runUntil removes it
        // after it stops itself.
        return (T) services.computeIfAbsent(type, t -> Robolectric.buildService((Class<T>) t).create()).get();
    }

    /**
     * Runs the phone until done holds, for ten seconds at most.
     */
    static void runUntil(BooleanSupplier done) throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Each round checks done first, so a condition already true returns without delivering
        // anything. Otherwise it fails after ten seconds, sleeping 5 ms between rounds so
        // background threads can progress.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(5)) {
            assertTrue("the phone timed out", System.currentTimeMillis() < end);
            for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
                if (intent.filterEquals(bindIntent)) {
                    continue; // Robolectric records a bind as a start too
                }
                // Creates the service on its first start, then delivers the intent with the next
                // start id.
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                service(type);
                services.get(type).withIntent(intent).startCommand(0, ++startId);
                lastStartIds.put(type, startId);
            }
            // A service that stopped itself after its last start is destroyed.
            services.entrySet().removeIf(entry -> {
                ShadowService shadow = shadowOf(entry.getValue().get());
                // Matches stopSelf with a start id. With starts 4 and 5 delivered, stopSelf(4)
                // leaves the service running and only stopSelf(5) destroys it; a later start then
                // creates a new instance.
                boolean stopped = shadow.isStoppedBySelf() && lastStartIds.get(entry.getKey()) == shadow.getStopSelfId();
                if (stopped) {
                    entry.getValue().destroy();
                }
                return stopped;
            });
            // Idling runs everything posted to the main thread, such as AsyncTask results and
            // local broadcast delivery.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Renders the now-playing text, then one line per row as title | subtitle, building each row
     * view afresh from the adapter.
     */
    static String screen(Audio502249 activity) {
        StringBuilder screen = new StringBuilder(((TextView) activity.findViewById(R.id.now_playing)).getText());
        ListAdapter adapter = activity.getListAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, activity.getListView());
            screen.append('\n').append(((TextView) row.findViewById(android.R.id.text1)).getText())
                    .append(" | ").append(((TextView) row.findViewById(android.R.id.text2)).getText());
        }
        return screen.toString();
    }

    /**
     * A runner rather than a check: it boots, launches and prints the screen once the list has
     * rows and the status is other than EXPANDED.
     */
    @Test
    public void start() throws Exception {
        boot();
        Audio502249 activity = launch();
        runUntil(() -> activity.getListAdapter().getCount() > 0
                && Audio502249_PlaylistManager.readStatus(activity) != PlaylistStatus.EXPANDED);
        System.out.println(screen(activity));
    }
}
