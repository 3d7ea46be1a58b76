package com.rennono.CockatielSoundsOffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * Does the Android host's part under Robolectric, and no more: creates the screen as Android
 * would, hands every started or bound intent to the real service class it names, and runs the
 * loopers until the app is quiet. Robolectric also lists bound intents among the started ones,
 * so a bind reaches onStartCommand too (START is a no-op in both bound services).
 */
class AppHost {
    /** The duration in ms that the stand-in decoder reports for every sound. */
    static final int DURATION = 4000;

    final Application app = RuntimeEnvironment.getApplication();
    final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    ActivityController<Audio104576> controller;
    private int startId;

    private static Application lastApp;

    /**
     * A test is a new process: the static state an earlier test left behind goes, the receivers of
     * its screens and services with it. Hosts of one test share the process.
     */
    static void newProcess() {
        if (lastApp != RuntimeEnvironment.getApplication()) {
            lastApp = RuntimeEnvironment.getApplication();
            ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
            ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
            Audio104576_PlaylistManager.setCachedPlaylist(null);
        }
    }

    AppHost() {
        newProcess();
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        bindable(AudioCacheService.class, AudioCacheService.ACTION_START);
        bindable(AudioService.class, "com.example.CockatielSoundsOffline.audio.action.START",
                "com.example.CockatielSoundsOffline.audio.action.PLAY");
    }

    /** Creates a service that clients bind, and answers binds of it with its binder. */
    private void bindable(Class<? extends Service> cls, String... actions) {
        Service service = service(cls);
        ComponentName name = new ComponentName(app, cls);
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, cls);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, service.onBind(intent));
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> c = services.get(cls);
        if (c == null) {
            c = Robolectric.buildService(cls).create();
            services.put(cls, c);
        }
        return (T) c.get();
    }

    /** Starts the screen from the launcher and runs the app until it is quiet. */
    Audio104576 start() {
        controller = Robolectric.buildActivity(Audio104576.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        run();
        return controller.get();
    }

    Audio104576 screen() {
        return controller.get();
    }

    /**
     * Routes started services and runs the loopers until nothing happens for a while: the main
     * one, and each worker's (IntentService) until its queue is done; but for FileDownloader's,
     * which waits on a server that the test steers and waits for itself.
     */
    void run() {
        ShadowApplication shadowApp = shadowOf(app);
        long deadline = System.currentTimeMillis() + 10000;
        int quiet = 0;
        while (quiet < 5 && System.currentTimeMillis() < deadline) {
            boolean busy = false;
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread instanceof HandlerThread && thread.isAlive() && ((HandlerThread) thread).getLooper() != null
                        && !thread.getName().equals("IntentService[FileDownloader]")) {
                    shadowOf(((HandlerThread) thread).getLooper()).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowApp.getNextStartedService()) != null) {
                busy = true;
                try {
                    Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                    service(cls);
                    services.get(cls).withIntent(intent).startCommand(0, ++startId);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                shadowOf(Looper.getMainLooper()).idle();
            }
            quiet = busy ? 0 : quiet + 1;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Leaves the screen as Android does, so its receivers don't hear later tests. */
    void close() {
        if (!screen().isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    /** Lets time pass on the main looper (timers, the player's progress), then runs the app. */
    void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        run();
    }

    /** Taps a row of the list. */
    void tapRow(int position) {
        RecyclerView list = (RecyclerView) screen().findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        run();
    }

    void click(int id) {
        screen().findViewById(id).performClick();
        run();
    }

    String text(int id) {
        return ((TextView) screen().findViewById(id)).getText().toString();
    }

    boolean shown(int id) {
        return screen().findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** What the screen shows: the action bar title, each row's title and the controls' texts. */
    String describe() {
        Audio104576 screen = screen();
        StringBuilder out = new StringBuilder();
        out.append("Title: ").append(screen.getSupportActionBar().getTitle()).append('\n');
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            out.append(row != null && row.itemView.isActivated() ? "> " : "  ")
                    .append(row != null ? ((TextView) row.itemView.findViewById(R.id.item_title)).getText() : "?").append('\n');
        }
        out.append("Now playing: ").append(text(R.id.track_title)).append('\n');
        out.append("Time: ").append(text(R.id.time_current)).append(" / ").append(text(R.id.time_total)).append('\n');
        out.append("Button: ").append(shown(R.id.pause) ? "pause" : "play").append('\n');
        return out.toString();
    }
}
