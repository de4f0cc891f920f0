/*
 * Test support that stands in for the Android system under Robolectric. launch boots the shared
 * state, starts the manifest's launcher activity and then settles the app. service returns the
 * single live instance of each service class, which started intents reach through deliver and
 * binds reach through the connection map replaced in boot. settle loops over the main looper,
 * pending start intents, other live loopers and a single-thread AsyncTask executor until three
 * passes in a row find no work. All state is static and resets in boot whenever Robolectric's
 * Application changes.
 */
package com.rennono.RatSounds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Plays the system for the app under Robolectric: starts the manifest's launcher activity, runs each
 * started or bound service in one live instance per class (as Android does), and runs the main
 * looper, the services' worker threads and the AsyncTasks until the app is quiet.
 */
final class AppHost {
    private static Application application;
    /**
     * One instance per class, shared by starts and binds.
     */
    private static final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * An identity set. Binds also show up among started services, and only these exact Intent
     * objects are dropped there, so an equal-looking intent from a real start is still delivered.
     */
    private static final Set<Intent> bindIntents = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * A single-thread AsyncTask executor: tasks run one at a time in the order submitted, and
     * settle can see whether any are running or queued.
     */
    private static ThreadPoolExecutor tasks;
    /**
     * Not reset in boot, so start ids keep rising from test to test.
     */
    private static int startId;

    private AppHost() {
    }

    /** Starts the launcher activity as the system does and lets the app settle. */
    static Audio105271 start() {
        // The cast fails if the launcher activity is not Audio105271.
        return (Audio105271) launch().get();
    }

    static ActivityController<? extends Activity> launch() {
        boot();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(application.getPackageName());
        // The first activity in this package matching MAIN/LAUNCHER; get(0) throws when the
        // manifest declares none.
        ResolveInfo launcher = application.getPackageManager().queryIntentActivities(main, 0).get(0);
        try {
            Class<? extends Activity> type = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
            // setup() runs create, start, post-create and resume and makes the activity visible,
            // all before settling.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, main).setup();
            settle();
            return controller;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The live instance of a service, created on first use. */
    static <T extends Service> T service(Class<T> type) {
        boot();
        Service service = services.get(type);
        if (service == null) {
            // create() runs onCreate once. Later starts reach onStartCommand through deliver, and
            // binds reach onBind through the map set in boot.
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return type.cast(service);
    }

    /** Delivers started services' intents and runs every thread of the app until nothing is left to do. */
    static void settle() {
        boot();
        // A 20 s wall-clock cap. When it is reached the loop just stops, leaving any remaining
        // work unrun and throwing nothing.
        long deadline = System.currentTimeMillis() + 20000;
        int quiet = 0;
        // Three quiet passes in a row are needed because work done in one pass, such as a message
        // that starts a service or queues a task, only shows up in the next pass.
        while (quiet < 3 && System.currentTimeMillis() < deadline) {
            boolean busy = false;
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowOf(application).getNextStartedService()) != null) {
                // Bind intents are removed here instead of being delivered, so binding never calls
                // onStartCommand.
                if (!bindIntents.remove(intent)) {
                    deliver(intent);
                    busy = true;
                }
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // Idles worker loopers, such as a HandlerThread's, and skips loopers whose thread
                // has ended.
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            // Only deliveries and AsyncTasks make a pass busy. A running or queued task also costs
            // a 10 ms sleep so the worker can progress.
            if (tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty()) {
                busy = true;
                sleep();
            }
            quiet = busy ? 0 : quiet + 1;
        }
    }

    private static void deliver(Intent intent) {
        try {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // Flags are 0, and each start gets the next startId.
            service(type).onStartCommand(intent, 0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see it.
            Thread.currentThread().interrupt();
        }
    }

    /** Once a test: routes binds to the live services, runs AsyncTasks where settle sees them, gives media their lengths. */
    private static void boot() {
        // Robolectric gives each test a new Application, so this identity check makes the rest of
        // boot run once per test.
        if (application == RuntimeEnvironment.getApplication()) {
            return;
        }
        application = RuntimeEnvironment.getApplication();
        services.clear();
        bindIntents.clear();
        // Core and maximum size are both 1, with an unbounded queue.
        tasks = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        try {
            // One LocalBroadcastManager lives as long as the JVM: earlier tests' screens must not hear this one's app.
            Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
            broadcasts.setAccessible(true);
            broadcasts.set(null, null);
            Object instrumentation = Shadow.extract(InstrumentationRegistry.getInstrumentation());
            Field field = ShadowInstrumentation.class.getDeclaredField("serviceConnectionDataForIntent");
            field.setAccessible(true);
            Constructor<?> connection = Class.forName(ShadowInstrumentation.class.getName() + "$ServiceConnectionDataWrapper")
                    .getConstructor(ComponentName.class, IBinder.class);
            // ShadowInstrumentation looks up bindings in this map. Answering from getOrDefault
            // records the intent for settle and, on every bind, builds a connection to the live
            // service's onBind binder, ignoring any stored entries.
            field.set(instrumentation, new HashMap<Object, Object>() {
                @Override
                public Object getOrDefault(Object key, Object fallback) {
                    Intent intent = ((Intent.FilterComparison) key).getIntent();
                    bindIntents.add(intent);
                    try {
                        Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
                        return connection.newInstance(intent.getComponent(), service.onBind(intent));
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                }
            });
            // Keys each asset's data source by its start offset alone, so the key the player sees
            // for an asset matches the one registered in addMediaLengths.
            DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
            addMediaLengths(application.getAssets(), "");
        } catch (ReflectiveOperationException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A device reads a sound's length from its file: here from each .wav asset's header. */
    private static void addMediaLengths(AssetManager assets, String folder) throws IOException {
        for (String name : assets.list(folder)) {
            String path = folder.isEmpty() ? name : folder + "/" + name;
            if (name.endsWith(".wav")) {
                AssetFileDescriptor fd = assets.openFd(path);
                byte[] header = new byte[44];
                try (InputStream in = fd.createInputStream()) {
                    in.read(header);
                }
                // Bytes 28 to 31 of a canonical 44-byte WAV header hold the byte rate,
                // little-endian.
                int byteRate = (header[28] & 0xff) | (header[29] & 0xff) << 8 | (header[30] & 0xff) << 16 | (header[31] & 0xff) << 24;
                // Data length divided by byte rate: an 88,244-byte file at 88,200 bytes/s gives
                // (88,244 - 44) * 1000 / 88,200 = 1000 ms.
                int duration = (int) ((fd.getLength() - 44) * 1000 / byteRate);
                // The second MediaInfo argument, the preparation delay, is 0.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()),
                        new ShadowMediaPlayer.MediaInfo(duration, 0));
            } else if (!name.contains(".") && folder.split("/").length < 3) {
                addMediaLengths(assets, path);
            }
        }
    }
}
