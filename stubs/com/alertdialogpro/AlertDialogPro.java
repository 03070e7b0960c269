/*
 * Stand-in for com.alertdialogpro.AlertDialogPro of the "AlertDialogPro" library, which no
 * registry here serves: a plain builder over the platform's AlertDialog. Only what the app calls.
 */
package com.alertdialogpro;

import android.app.AlertDialog;
import android.content.Context;

public class AlertDialogPro {

    public static class Builder extends AlertDialog.Builder {

        public Builder(Context context) {
            super(context);
        }
    }

    private AlertDialogPro() {
    }
}
