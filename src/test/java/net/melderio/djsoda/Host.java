package net.melderio.djsoda;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Does the device's part that Robolectric leaves out: it creates the service that a startService
 * or bindService intent names, hands it the started intents, gives bindService its binder, and
 * waits for an IntentService's worker. A service that stopped itself is destroyed, as Android
 * would, unless it is bound.
 */
final class Host {

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    /**
     * Each test is a new process: the statics that Robolectric does not reset start empty. The
     * bindable services get their binders up front, so that a bindService finds them.
     */
    Host() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "audioCaches", null);
        Audio477333_PlaylistManager.setCurrentPlaylist(null);
        bindable(AudioCacheService.class, "net.melderio.djsoda.AudioCache.action.START");
        bindable(AudioService.class, "net.melderio.djsoda.audio.action.START",
                "net.melderio.djsoda.audio.action.PLAY");
    }

    /**
     * Tells the player what the three shipped tracks hold: 1:30 (Silence, the asset), 2:30
     * (Silence (web)) and 3:30 (Live).
     */
    static void knowShippedTracks() throws IOException {
        try (AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio477333/silence.mp3")) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd), new MediaInfo(90000, 0));
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8765/silence.mp3"),
                new MediaInfo(150000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8765/live"),
                new MediaInfo(210000, 0));
    }

    /**
     * Robolectric finds a binder by the bind intent's action and component.
     */
    private void bindable(Class<? extends Service> type, String... actions) {
        Service service = service(type);
        ComponentName name = new ComponentName(app, type);
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, type);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name,
                    service.onBind(intent));
        }
    }

    /**
     * The running instance of a service, created when there is none.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
        }
        return (T) controller.get();
    }

    /**
     * Hands every started intent to its service, and what that starts in turn, until nothing is
     * left to do on the main thread or a worker.
     */
    @SuppressWarnings("unchecked")
    void run() {
        for (int round = 0; round < 200; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            Class<? extends Service> type;
            try {
                type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            Service service = service(type);
            ServiceController<? extends Service> controller = services.get(type);
            controller.withIntent(intent).startCommand(0, ++startId);
            if (service instanceof IntentService) {
                Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
                shadowOf(worker).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (shadowOf(service).isStoppedBySelf() && !(service instanceof AudioService)
                    && !(service instanceof AudioCacheService)) {
                controller.destroy();
                services.remove(type);
            }
        }
    }
}
