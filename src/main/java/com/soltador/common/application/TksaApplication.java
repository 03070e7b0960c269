/*
 * Base Application that, at startup, loads a list of scene assets one after another on a
 * background thread and joins them into one scene tree. It also sets the log level from a
 * preference and sizes a bitmap memory cache. Activity resume and pause callbacks drive
 * ApplicationLifeCycleManager: a resume sends an activity-active event, plus an application-active
 * event if the app was inactive. A pause while active schedules a delayed inactive event, which
 * the next resume cancels, so switching activities doesn't report the app as inactive. It also
 * holds the current measurement report and machine, and keeps a resume shortcut in step with them.
 * Subclasses supply onSceneLoaded and the shortcut handling.
 */
package com.soltador.common.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ShortcutManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.collection.LruCache;

import com.soltador.GlobalValues;
import com.soltador.common.R;
import com.soltador.common.debug.TKSAExceptionHandler;
import com.soltador.common.util.SceneSerializer;
import com.soltador.objects.CommonReport;
import com.soltador.objects.Machine;
import com.soltador.opengllib.spatial.Node;
import com.soltador.utilities.Log;
import com.soltador.utilities.ValueFormatter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class TksaApplication<GenericMachine extends Machine, GenericReport extends CommonReport<GenericMachine>> extends AnalyticsEnabledApplication implements SharedPreferences.OnSharedPreferenceChangeListener, Application.ActivityLifecycleCallbacks {

    private static String TAG = TksaApplication.class.getSimpleName();

    /**
     * One reusable runnable, so start and cancel act on the same posted instance and a resume can
     * withdraw a pending inactive event.
     */
    private final InActiveLifeCycleEvent mInActiveLifeCycleEvent;
    /**
     * Static, so isApplicationActive can be read without an instance. It becomes true on the first
     * resume after inactivity and false only when the delayed inactive event runs.
     */
    private static boolean sIsApplicationActive;

    private GenericMachine mMachine;
    private GenericReport mMeasurement;
    private Node mScene;
    /**
     * Keeps track of the progress of loading scenes at an asynchronous task at start up. Set by
     * the loading thread and polled by others, so volatile.
     */
    private volatile boolean mAllScenesLoaded = false;
    /**
     * Keeps track of the timestamp for each image that has been loaded
     */
    private HashMap<String, Long> mCacheTimestamps;
    private Bundle mStoredBundle;
    private ApplicationLifeCycleManager mLifeCycleManager;

    private LruCache<String, Bitmap> mMemoryCache;

    /**
     * Built here so its Handler binds to the looper of the thread constructing the application;
     * the delayed run() then executes on that thread.
     */
    public TksaApplication(){
        mInActiveLifeCycleEvent = new InActiveLifeCycleEvent();
    }

    static {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        // Installed early in onCreate so failures during the rest of startup also reach this
        // handler.
        Thread.setDefaultUncaughtExceptionHandler(new TKSAExceptionHandler(this));


        ValueFormatter.getInstance(this);
        // A single-thread executor runs the scene tasks one at a time, in the order they were
        // submitted, and sceneLoaded relies on that order. Index 0 sets mScene before later
        // indices attach to it, and the last index fires onSceneLoaded. For example, with three
        // scenes, the first child of scene 1 and then of scene 2 is attached under scene 0's root.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        final String scenes[] = getResources().getStringArray(R.array.scenes);
        for (int i = 0; i < scenes.length; i++) {
            final int sceneIndex = i;
            executor.execute(new LoadSceneTask(scenes[i]) {
                @Override
                public void sceneLoaded(Node scene) {
                    if (sceneIndex == 0) {
                        mScene = scene;
                    } else {
                        mScene.attachChild(scene.getChild(0));
                    }
                    if (sceneIndex == scenes.length - 1) {
                        onSceneLoaded(mScene);
                        // Set only after onSceneLoaded returns, so hasLoadedAllScenes reading true
                        // means the subclass callback has finished; both run on the executor
                        // thread.
                        mAllScenesLoaded = true;
                    }
                }
            });
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.registerOnSharedPreferenceChangeListener(this);
        // Applies the stored logging preference once at startup, as if it had just changed.
        onSharedPreferenceChanged(prefs, "logging");

        // maxMemory is in bytes, so dividing by 1024 gives KB. For example, 268435456 bytes gives
        // 262144 KB, and a cache of 32768 KB.
        final int memoryClass = (int) (Runtime.getRuntime().maxMemory() / 1024) / 8;
        // Use 1/8th of the available memory for this memory cache.
        mCacheTimestamps = new HashMap<>();
        // sizeOf reports KB to match the KB cap. For example, a bitmap of 4000000 bytes counts as
        // 3906.
        mMemoryCache = new LruCache<String, Bitmap>(memoryClass) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in kiloBytes rather than
                // number of items.
                return bitmap.getByteCount() / 1024;
            }
        };

        // Removes leftover dynamic shortcuts at launch unless a measurement is already held; the
        // shortcut API needs API 25 or higher.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N_MR1) {
            trimShortcuts();
        }

        // The manager is created before the callbacks are registered, so onActivityResumed and
        // onActivityPaused never see it as null.
        mLifeCycleManager = new ApplicationLifeCycleManager(this);
        registerActivityLifecycleCallbacks(this);

    }


    protected abstract void onSceneLoaded(Node scene);


    /**
     * Only the "logging" key is handled. A true value selects verbose logging; false or missing
     * selects error-only, as the logged messages state.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Log.d(TAG, "onSharedPreferenceChanged(," + key + ")");
        if ("logging".equals(key)) {
            boolean loggingEnabled = sharedPreferences.getBoolean("logging", false);
            android.util.Log.wtf(TAG, "Is debug build: false. Is in debug mode: " + loggingEnabled);
            if (loggingEnabled) {
                Log.setLogLevel(2);
                android.util.Log.i(TAG, "Settings log level to VERBOSE");
            } else {
                Log.setLogLevel(6);
                android.util.Log.i(TAG, "Settings log level to ERROR");
            }
        }
    }


    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        String activityName = activity.getClass().getSimpleName();
        Log.v(TAG, "onActivityResumed() " + activityName);
        mLifeCycleManager.sendActivityLifeCycleEvent(activityName, true);
        if (!sIsApplicationActive) {
            mLifeCycleManager.sendApplicationLifeCycleEvent(true);
            sIsApplicationActive = true;
        }
        // Withdraws any pending inactive event. Pausing activity A and resuming activity B within
        // the timeout therefore sends no inactive/active pair.
        mInActiveLifeCycleEvent.cancel();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        String activityName = activity.getClass().getSimpleName();
        Log.v(TAG, "onActivityPaused() " + activityName);
        mLifeCycleManager.sendActivityLifeCycleEvent(activityName, false);
        // Skipped while already inactive, so no second inactive event is sent.
        if(sIsApplicationActive) {
            mInActiveLifeCycleEvent.start();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    @RequiresApi(api = Build.VERSION_CODES.N_MR1)
    private void trimShortcuts() {
        ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
        if (!isMeasurementOngoing()) {
            shortcutManager.removeAllDynamicShortcuts();
        }
    }

    /**
     * These accessors share the instance lock with setMeasurement, so a caller never reads a
     * report midway through replacement.
     */
    public synchronized boolean isMeasurementOngoing() {
        return mMeasurement != null;
    }

    public synchronized boolean hasResultAsFound() {
        return mMeasurement != null && mMeasurement.getResultAsFound() != null;
    }

    public synchronized GenericReport getOngoingMeasurement() {
        Log.v(TAG, "getOngoingMeasurement()");
        return mMeasurement;
    }

    public synchronized void setMeasurement(GenericReport measurement) {

        Log.v(TAG, "setMeasurement()");

        if (getApplicationContext().getPackageName().contains("com.soltador.train")) {

            // The signed flag is used up here: after one accepted assignment it is reset, so
            // another assignment in this branch needs it set again.
            if (GlobalValues.USER_SIGNED.equalsIgnoreCase("YES")) {
                mMeasurement = measurement;
                GlobalValues.USER_SIGNED = "NAN";
            }
        } else {

            mMeasurement = measurement;
        }

        // A non-null argument becomes the held report, and its machine becomes the current
        // machine. A null argument keeps the machine from whatever report is still held.
        if (measurement != null) {
            mMeasurement = measurement;
            mMachine = measurement.getMachine();
        } else if (getOngoingMeasurement() != null) {
            mMeasurement = getOngoingMeasurement();
            mMachine = getOngoingMeasurement().getMachine();
        }

        // On API 25 and higher, the resume shortcut follows whether a report is held after the
        // update: it is added if one is held and removed if none is.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N_MR1) {
            if (measurement != null) {
                addResumeShortcut();
            } else if (getOngoingMeasurement() != null) {
                addResumeShortcut();
            } else {
                removeResumeShortcut();
            }
        }
    }

    public abstract void addResumeShortcut();

    protected abstract void removeResumeShortcut();

    /**
     * Null until the first scene task has delivered. After that, the tree keeps growing until
     * hasLoadedAllScenes returns true.
     */
    public Node getScene() {
        return mScene;
    }

    public boolean hasLoadedAllScenes() {
        return mAllScenesLoaded;
    }

    /**
     * Copies an asset into internal storage under the same name, only if no file of that name
     * exists yet. An IOException is only printed.
     */
    private void copyFromAssetsToDirectory(String file) {
        File f = new File(this.getFilesDir(), file);
        if (!f.exists()) {
            InputStream in;
            OutputStream out;
            AssetManager assetManager = this.getAssets();
            try {
                in = assetManager.open(file);
                out = this.openFileOutput(f.getName(), Context.MODE_WORLD_READABLE);
                copyFile(in, out);
                in.close();
                out.flush();
                out.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Copies in 1 KB chunks until read returns -1. The streams are left open, so the caller must
     * close them.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    public Bundle getBundleForPreviousMeasurements() {
        return mStoredBundle;
    }

    public void setStoredBundle(Bundle bundle) {
        mStoredBundle = bundle;
    }

    public Machine getMachine() {
        return mMachine;
    }

    /**
     * Also pushed into the held report, so the report and the application's machine stay the same.
     */
    public void setMachine(GenericMachine machine) {
        mMachine = machine;
        if (mMeasurement != null) {
            mMeasurement.setMachine(machine);
        }
    }

    /**
     * A new entry is stored when the path is absent, including after LRU eviction. An existing
     * entry is replaced only if its recorded upload date differs: cached with 100, a call with 100
     * does nothing, while a call with 200 replaces it. The uploadDate is unboxed in the
     * comparison, so it must be non-null when an entry exists.
     */
    public void addBitmapToMemoryCache(String path, Long uploadDate, Bitmap bitmap) {
        if (getBitmapFromMemCache(path) == null) {
            mMemoryCache.put(path, bitmap);
            mCacheTimestamps.put(path, uploadDate);
        } else {
            if (Long.compare(mCacheTimestamps.get(path), uploadDate) != 0) {
                mMemoryCache.put(path, bitmap);
                mCacheTimestamps.put(path, uploadDate);
            }
        }
    }

    public Bitmap getBitmapFromMemCache(String key) {
        return mMemoryCache.get(key);
    }


    /**
     * After a 250 ms delay, marks the application inactive and broadcasts that through the
     * manager.
     */
    private class InActiveLifeCycleEvent implements Runnable {

        private static final long INACTIVE_TIME_OUT = 250L;
        private final Handler mHandler = new Handler();
        /**
         * Checked in run() as well as removing the callback, so a cancel made before the runnable
         * executes still stops the event.
         */
        private boolean mIsCancelled;

        @Override
        public void run() {
            Log.v(TAG, "InActiveLifeCycleEvent:run()");
            if (!mIsCancelled) {
                Log.i(TAG, "Application is inactive. Sending event to listeners.");
                sIsApplicationActive = false;
                mLifeCycleManager.sendApplicationLifeCycleEvent(false);
            }
        }

        public void cancel() {
            Log.v(TAG, "InActiveLifeCycleEvent:cancel()");
            mIsCancelled = true;
            mHandler.removeCallbacks(this);
        }

        /**
         * Cancels any queued post first, so at most one is pending and the delay restarts from the
         * latest pause.
         */
        public void start() {
            Log.v(TAG, "InActiveLifeCycleEvent:start()");
            cancel();
            mIsCancelled = false;
            mHandler.postDelayed(this, INACTIVE_TIME_OUT);
        }


    }

    /**
     * Reads the asset at path plus ".scene" and hands the resulting Node to sceneLoaded on the
     * executor thread. On any read failure, the error is only logged and sceneLoaded is not
     * called.
     */
    private abstract class LoadSceneTask implements Runnable {

        private String scenePath;

        public LoadSceneTask(String path) {
            scenePath = path;
        }

        @Override
        public void run() {
            long start = System.currentTimeMillis();
            SceneSerializer serializer = new SceneSerializer(TksaApplication.this);
            try {
                Node scene = serializer.readScene(getResources().getAssets()
                        .open(scenePath + ".scene"));

                Log.d(TAG, "Loaded scene in " + (System.currentTimeMillis() - start) + " ms");
                sceneLoaded(scene);
            } catch (InvalidClassException e) {
                e.printStackTrace();
                Log.e(TAG, "Failed to load scene", e);
            } catch (IOException | ClassNotFoundException e) {
                Log.e(TAG, "Failed to load scene", e);
            }
        }

        public abstract void sceneLoaded(Node scene);

    }

    /**
     * Performs the same asset read as an AsyncTask, returning null if loading fails.
     */
    private class LoadScene extends AsyncTask<String, Integer, Node> {

        @Override
        protected Node doInBackground(String... scenePath) {
            long start = System.currentTimeMillis();
            SceneSerializer serializer = new SceneSerializer(TksaApplication.this);

            Node scene = null;
            try {
                scene = serializer.readScene(getResources().getAssets()
                        .open(scenePath[0] + ".scene"));
            } catch (InvalidClassException e) {
                e.printStackTrace();
                Log.e(TAG, "Failed to load scene", e);
            } catch (ClassNotFoundException e) {
                Log.e(TAG, "Failed to load scene", e);
            } catch (IOException e) {
                Log.e(TAG, "Failed to load scene", e);
            }

            Log.d(TAG, "Loaded scene in " + (System.currentTimeMillis() - start) + " ms");
            return scene;
        }
    }

    /**
     * Reflects the last event sent. It can be true for up to 250 ms after the final pause, until
     * the inactive event runs.
     */
    public static boolean isApplicationActive(){
        Log.v(TAG, "isApplicationActive() " + sIsApplicationActive);
        return sIsApplicationActive;
    }


}
