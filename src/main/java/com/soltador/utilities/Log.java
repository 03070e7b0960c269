/*
 * Every v, d, i, w and e call checks its level against the one shared threshold through writes()
 * and either passes on to android.util.Log with the same arguments or returns 0 without writing.
 * The wtf calls and getStackTraceString skip that check. setLogLevel may be called at any time and
 * takes effect for the next call.
 */
package com.soltador.utilities;

/**
 * The app's logging: android.util.Log with a level below which nothing is written.
 * The level takes android.util.Log's numbers (2 VERBOSE ... 6 ERROR, 7 ASSERT); TksaApplication
 * sets it from the "logging" preference.
 */
public final class Log {

    /**
     * Starts at ERROR, so until setLogLevel is called only e and wtf write. It is volatile so a
     * level set on one thread is seen by logging on any other.
     */
    private static volatile int sLogLevel = android.util.Log.ERROR;

    private Log() {
    }

    public static void setLogLevel(int level) {
        sLogLevel = level;
    }

    /** Whether debug logging is on. */
    public static boolean isEnabled() {
        // True only for DEBUG (3) or lower, such as VERBOSE (2); at INFO (4) it is false.
        return sLogLevel <= android.util.Log.DEBUG;
    }

    private static boolean writes(int level) {
        // A call writes when its level is at or above the threshold. With WARN (5), w and e write,
        // while v, d and i return 0.
        return level >= sLogLevel;
    }

    public static int v(String tag, String msg) {
        return writes(android.util.Log.VERBOSE) ? android.util.Log.v(tag, msg) : 0;
    }

    public static int v(String tag, String msg, Throwable tr) {
        return writes(android.util.Log.VERBOSE) ? android.util.Log.v(tag, msg, tr) : 0;
    }

    public static int d(String tag, String msg) {
        return writes(android.util.Log.DEBUG) ? android.util.Log.d(tag, msg) : 0;
    }

    public static int d(String tag, String msg, Throwable tr) {
        return writes(android.util.Log.DEBUG) ? android.util.Log.d(tag, msg, tr) : 0;
    }

    public static int i(String tag, String msg) {
        return writes(android.util.Log.INFO) ? android.util.Log.i(tag, msg) : 0;
    }

    public static int i(String tag, String msg, Throwable tr) {
        return writes(android.util.Log.INFO) ? android.util.Log.i(tag, msg, tr) : 0;
    }

    public static int w(String tag, String msg) {
        return writes(android.util.Log.WARN) ? android.util.Log.w(tag, msg) : 0;
    }

    public static int w(String tag, String msg, Throwable tr) {
        return writes(android.util.Log.WARN) ? android.util.Log.w(tag, msg, tr) : 0;
    }

    public static int w(String tag, Throwable tr) {
        return writes(android.util.Log.WARN) ? android.util.Log.w(tag, tr) : 0;
    }

    public static int e(String tag, String msg) {
        return writes(android.util.Log.ERROR) ? android.util.Log.e(tag, msg) : 0;
    }

    public static int e(String tag, String msg, Throwable tr) {
        return writes(android.util.Log.ERROR) ? android.util.Log.e(tag, msg, tr) : 0;
    }

    public static int wtf(String tag, String msg) {
        // This ignores the level, so it writes even when the level is set to ASSERT (7).
        return android.util.Log.wtf(tag, msg);
    }

    public static int wtf(String tag, String msg, Throwable tr) {
        return android.util.Log.wtf(tag, msg, tr);
    }

    public static String getStackTraceString(Throwable tr) {
        return android.util.Log.getStackTraceString(tr);
    }
}
