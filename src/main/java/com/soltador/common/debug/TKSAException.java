/*
 * Turns a Throwable into a record of plain fields: a random identifier, the capture time, the
 * stack trace text, the message and a device summary, all set in the constructor. Because the
 * fields are plain values, the handler can store a list of these records as JSON with Gson and
 * read them back later. The description methods build on each other: the short one gives the id
 * and time, getDescription adds the message, and the long one wraps that with the device data and
 * stack trace. findById finds a stored record by its id.
 */
package com.soltador.common.debug;

import android.os.Build;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Random;

public class TKSAException {
    private int mIdentifier;
    private long mTimeStamp;
    private String mStackTrace;
    private String mMessage;

    private String mDeviceData;

    // special constructor - called when exception happens
    public TKSAException(Throwable th) {
        // Ids fall in 0 to Integer.MAX_VALUE - 1 and are random, so two records can share an id,
        // and findById then returns the first one in the list.
        mIdentifier = new Random().nextInt(Integer.MAX_VALUE);
        mTimeStamp = System.currentTimeMillis();
        mStackTrace = Log.getStackTraceString(th);
        // getMessage() may be null, and string concatenation in getDescription then prints the
        // text "null".
        mMessage = th.getMessage();
        setDeviceData();
    }

    /**
     * Runs once at capture, so the record keeps the device state at the time of the crash.
     */
    private void setDeviceData() {
        //Get the OS version
        String osVersion = System.getProperty("os.version");
        // Android SDK level
        String sdk = "" + Build.VERSION.SDK_INT;
        // Phone information - device name
        String device = Build.DEVICE;
        String model = Build.MODEL;
        String product = Build.PRODUCT;

        mDeviceData = "OSversion: " + osVersion + "\n" + "SDK: " + sdk + "\n" +
                "Device: " + device + "\n" + "Model: " + model + "\n" + "Product: " +
                product + "\n";
    }

    public int getIdentifier() {
        return mIdentifier;
    }

    public String getMessage() {
        return mMessage;
    }

    public String getStackTrace() {
        return mStackTrace;
    }

    public String getShortDescription() {

        String desc = "";
        // Uses the default time zone, so the same record can show a different time on another
        // device.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String date = sdf.format(mTimeStamp);
        desc += "Exception: " + mIdentifier + ": " + date;
        return desc;
    }

    public String getDescription() {
        return getShortDescription() + "\n" + mMessage;
    }

    public String getLongDescription() {
        return mDeviceData + "\n\n" + getDescription() + "\n\n" + mStackTrace;
    }

    // returns TKSAException instance if there is one, null otherwise
    public static TKSAException findById(int id, List<TKSAException> exceptions) {
        // A null list is treated like an empty one, and both give null.
        if (exceptions != null) {
            for (TKSAException ex : exceptions) {
                if (ex.getIdentifier() == id) {
                    return ex;
                }
            }
        }
        return null;
    }
}
