/*
 * Maps a coupling index to a one-letter key.
 */
package com.soltador.train.helper;

import com.soltador.utilities.Log;

public class CouplingHelper {

    private final static String TAG = "CouplingHelper";

    public static String resolveCouplingKey(int coupling) {
        Log.d(TAG, "resolveCouplingKey("+coupling+")");
        // Offsets from 'A', so 0 gives "A" and 2 gives "C"; there is no range check.
        return Character.toString((char) (coupling + 'A'));
    }
}
