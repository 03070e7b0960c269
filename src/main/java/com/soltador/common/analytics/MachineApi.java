/*
 * Records library-size milestones. When not debuggable, a machine or QR code count above 10
 * commits a true flag under its preference key and returns true. Any other count, or debuggable
 * mode, returns false.
 */
package com.soltador.common.analytics;

import android.content.Context;

import com.soltador.utilities.Log;

public class MachineApi extends BaseApi {
    private static final String TAG = MachineApi.class.getSimpleName();

    private static final int MACHINE_COUNT_THRESHOLD = 10;
    private static final int QR_CODE_COUNT_THRESHOLD = 10;

    private boolean mDebuggable;

    private boolean elevenMachinesInLibrary = false;

    private boolean elevenQrCodesInLibrary = false;

    public MachineApi(Context context, boolean debuggable) {
        super(context);
        mDebuggable = debuggable;
    }

    public boolean createdMachine(int machinesCreatedCount) {
        if(!mDebuggable) {
            Log.d(TAG,"createdMachine(" + machinesCreatedCount +")");

            // The test is strictly greater than 10, so a count of 10 returns false and 11 is the
            // first to commit ElevenMachinesInLibraryKey. The flag is only ever set true here, and
            // commit writes synchronously.
            if (machinesCreatedCount > MACHINE_COUNT_THRESHOLD) {
                //Save value to preferences
                getEditor().putBoolean("ElevenMachinesInLibraryKey", true).commit();
                return true;
            }
        }

        return false;
    }

    public boolean createdQrCode(int qrCodesCreatedCount) {
        if(!mDebuggable) {
            Log.d(TAG,"createdQrCode(" + qrCodesCreatedCount +  ")");
            // Same threshold rule as for machines, applied to ElevenQRCodesInLibraryKey.
            if (qrCodesCreatedCount > QR_CODE_COUNT_THRESHOLD) {
                getEditor().putBoolean("ElevenQRCodesInLibraryKey", true).commit();
                return true;
            }
        }
        return false;
    }

    public void setElevenMachinesInLibrary(boolean elevenMachinesInLibrary) {
        this.elevenMachinesInLibrary = elevenMachinesInLibrary;
    }

    public void setElevenQrCodesInLibrary(boolean elevenQrCodesInLibrary) {
        this.elevenQrCodesInLibrary = elevenQrCodesInLibrary;
    }
}
