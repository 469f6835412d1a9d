/*
 * Stands in for the system around a screen. One SoundboardService instance is created up front and
 * handed out for every bind, started service intents are pulled from Robolectric's queue and run,
 * and the fake media player reports a fixed duration for any source. Tests call settle() after
 * each action so that the services the app started run before assertions, and call pass() to move
 * the clock.
 */
package com.mivorio.dev378700.app441919;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The Android system's part around a screen under Robolectric: it runs the services that the app
 * starts, binds the screens to the soundboard service and tells Robolectric's MediaPlayer that
 * every data source is a three-second sound.
 */
final class ScreenHost {
    /**
     * Reported as the duration of every source, in milliseconds; the 0 beside it is the
     * preparation delay.
     */
    static final int TRACK_MILLIS = 3000;

    final Application app = RuntimeEnvironment.getApplication();
    final SoundboardService soundboard;
    /**
     * Holds the services other than IntentServices, keyed by class, so later starts reach the same
     * instance; the soundboard is added here first.
     */
    private final Map<Class<?>, Service> running = new HashMap<>();
    /** The actions of the services run, in order. */
    final List<String> ran = new ArrayList<>();

    ScreenHost() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // A bundled asset is known by its place in the package, however often it is opened.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Created before the binding is registered, so screens that bind to SoundboardService get
        // this instance's binder.
        soundboard = Robolectric.buildService(SoundboardService.class).create().get();
        running.put(SoundboardService.class, soundboard);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SoundboardService.class), soundboard.onBind(null));
    }

    /** Runs the main looper and every service the app started until nothing is left to do. */
    void settle() {
        // Each round first idles the looper, which may start more services, and then runs one
        // started intent. The 100 rounds put a limit on a chain of services restarting each other.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            run(intent);
        }
        throw new AssertionError("services keep starting each other");
    }

    private void run(Intent intent) {
        // The action is recorded before running, so a service that fails still appears in ran.
        ran.add(intent.getAction());
        try {
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(cls)) {
                // Each IntentService intent gets a fresh instance, and its onHandleIntent runs
                // synchronously on the test thread.
                IntentService service = (IntentService) Robolectric.buildService(cls.asSubclass(IntentService.class), intent).create().get();
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                Service service = running.get(cls);
                if (service == null) {
                    service = Robolectric.buildService(cls.asSubclass(Service.class), intent).create().get();
                    running.put(cls, service);
                }
                // Long-lived services get onStartCommand on every start, with flags 0 and start id
                // 1.
                service.onStartCommand(intent, 0, 1);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Lets the given time pass on the main looper, running what falls due. */
    void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        settle();
    }
}
