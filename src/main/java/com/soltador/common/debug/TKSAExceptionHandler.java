package com.soltador.common.debug;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.soltador.utilities.Log;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Installs itself as the process-wide default handler when constructed, records each crash in
 * shared preferences as a JSON list, then passes the crash on to the previous handler.
 */
public class TKSAExceptionHandler implements Thread.UncaughtExceptionHandler {
    private final static String NULL_EXCEPTIONS = "Exceptions are null. Aborting";
    private final static String NULL_CONTEXT = "Context is null. Aborting";
    private final static String TAG = TKSAExceptionHandler.class.getSimpleName();

    private final static String PREFERENCE_EXCEPTION = "preference_exception";

    // exceptions list in shared preferences are not allowed to be bigger than that
    private final static int MAX_EXCEPTIONS_COUNT = 15;

    private Thread.UncaughtExceptionHandler mRootHandler;
    private Context mContext;

    public TKSAExceptionHandler(Context context) {
        if (context == null) {
            throw new IllegalStateException(NULL_CONTEXT);
        }

        // The previous handler must be read before this one is installed, or it would point to
        // itself and recurse forever.
        mContext = context;
        // we need default root handler to send exception data the standard way (user sees
        // "unfortunately application has stopped" message

        mRootHandler = Thread.getDefaultUncaughtExceptionHandler();
        // using this custom exception handler instead of the default one
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    // uncaughtException(Thread thread, Throwable ex)
    // Method invoked when the given thread terminates due to the given uncaught exception.
    // Any exception thrown by this method will be ignored by the Java Virtual Machine.
    @Override
    public void uncaughtException(final Thread thread, final Throwable ex) {
        Log.v(TAG, "uncaughtException()");
        if (ex != null) {
            // Storage failures are swallowed so the previous handler still runs and the process
            // ends as usual.
            try {
                storeToPreferences(new TKSAException(ex));
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }

        if (mRootHandler != null) {
            mRootHandler.uncaughtException(thread, ex);
        }
    }

    // stores exception in shared preferences
    private void storeToPreferences(TKSAException tksaException) {
        Log.v(TAG, "storeToPreferences()");
        List<TKSAException> exceptions = readExceptionsFromPrefs(mContext);
        if (exceptions == null) {
            exceptions = new ArrayList<TKSAException>();
        }

        // Trims while 15 or more entries are stored, so the list settles at 15: the oldest are
        // dropped and the new one added.
        while (exceptions.size() >= MAX_EXCEPTIONS_COUNT) {
            Log.v(TAG, "Max number of exceptions reached= " + MAX_EXCEPTIONS_COUNT + ". Removing the oldest exception");
            exceptions.remove(0);
        }
        exceptions.add(tksaException);
        storeExceptionsToPrefs(mContext, exceptions);
    }

    private static void storeExceptionsToPrefs(Context context, List<TKSAException> exceptions) {
        Log.v(TAG, "storeExceptionsToPrefs()");
        if (exceptions == null) {
            Log.w(TAG, NULL_EXCEPTIONS);
            return;
        }
        if (context == null) {
            Log.w(TAG, NULL_CONTEXT);
            return;
        }

        Gson gson = new Gson();
        String jsonString = gson.toJson(exceptions);

        SharedPreferences prefs = getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREFERENCE_EXCEPTION, jsonString);
        // commit() writes synchronously; the process dies right after a crash, so a deferred write
        // could be lost.
        editor.commit();
    }

    private static SharedPreferences getPrefs(Context context) {
        Log.v(TAG, "getPrefs()");
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Returns null, not an empty list, when nothing was ever stored. Throws on a null context.
     */
    public static List<TKSAException> readExceptionsFromPrefs(Context context) {
        Log.v(TAG, "readExceptionsFromPrefs()");
        if (context == null) {
            throw new IllegalStateException(NULL_CONTEXT);
        }
        SharedPreferences prefs = getPrefs(context);
        String jsonString = prefs.getString(PREFERENCE_EXCEPTION, null);
        List<TKSAException> exceptions = null;
        if (jsonString != null) {
            // TypeToken to receive collection of exceptions (TKSAException) instead of simple object
            Type type = new TypeToken<List<TKSAException>>() {
            }.getType();
            Gson gson = new Gson();
            exceptions = gson.fromJson(jsonString, type);
        }
        return exceptions;
    }

    /**
     * Removes only the first entry with this id and rewrites the whole list; returns false when
     * there is no list or no such id.
     */
    public static boolean deleteExceptionById(Context context, int id) {
        Log.v(TAG, "deleteExceptionById() " + id);
        List<TKSAException> exceptions = readExceptionsFromPrefs(context);
        if (exceptions == null) {
            Log.v(TAG, "No exceptions found. Cannot delete exception");
            return false;
        } else {
            TKSAException exception = TKSAException.findById(id, exceptions);
            if (exception == null) {
                return false;
            } else {
                exceptions.remove(exception);
                storeExceptionsToPrefs(context, exceptions);
                return true;
            }
        }
    }

    /**
     * ex must not be null.
     */
    public static boolean deleteException(Context context, TKSAException ex) {
        return deleteExceptionById(context, ex.getIdentifier());
    }
}
