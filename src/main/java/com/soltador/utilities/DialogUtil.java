package com.soltador.utilities;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;

/**
 * Helpers for the app's dialogs.
 */
public final class DialogUtil {

    /** The widest a dialog gets, in dp. */
    private static final int MAX_WIDTH_DP = 560;

    private DialogUtil() {
    }

    /**
     * Gives a shown dialog a fixed width: 90% of the screen's width, at most 560 dp, so that it
     * looks the same whatever its text. Call it after show().
     */
    public static void fixDialogWidth(Context context, Dialog dialog) {
        Window window = dialog != null ? dialog.getWindow() : null;
        if (window == null) {
            return;
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int width = Math.min((int) (metrics.widthPixels * 0.9f), (int) (MAX_WIDTH_DP * metrics.density));
        window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
    }
}
