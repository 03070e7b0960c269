/*
 * Gives subclasses one editor on the default shared preferences and a byte of sent flags.
 * setSentFlag(n) sets bit n, getSentFlag(n) reads it as 0 or 1, and reset clears all of them.
 */
package com.soltador.common.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.soltador.utilities.Log;

public class BaseApi {

    private byte flags = 0;

    private SharedPreferences.Editor mEditor;

    public BaseApi(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        mEditor = preferences.edit();
        resetFlags();
    }

    protected void setSentFlag(int flagNumber) {
        // Only flag numbers 0 to 7 fit, because the compound assignment narrows back to byte; 1 <<
        // 8 is lost and sets nothing.
        flags |= (1 << flagNumber);
    }

    protected int getSentFlag(int flagNumber) {
        return (flags >> flagNumber) & 1;
    }

    protected void resetFlags() {
        flags = 0;
    }

    protected void printFlags() {
        Log.e(this.getClass().getSimpleName(), String.format("%8s", Integer.toBinaryString(flags & 0xFF)).replace(' ', '0'));
    }

    public SharedPreferences.Editor getEditor() { return mEditor; }

    public void reset() {
        resetFlags();
    }
}
