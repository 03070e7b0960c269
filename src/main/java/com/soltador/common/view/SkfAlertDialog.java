/*
 * Builds androidx alert dialogs whose buttons, title and message get typefaces from FontLoader
 * when the dialog is shown. The nested Builder overrides the setters only to return its own type,
 * so calls chain without losing it. Its create then adds a show listener to the dialog the
 * superclass builds, and that listener finds each view and sets its font. The views are looked up
 * inside the listener, at show time, rather than straight after create.
 */
package com.soltador.common.view;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.soltador.utilities.FontLoader;

public class SkfAlertDialog extends AlertDialog {

    protected SkfAlertDialog(Context context) {
        super(context);
    }

    protected SkfAlertDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    protected SkfAlertDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    /**
     * Each setter casts the result of the superclass call to Builder; AlertDialog.Builder setters
     * return the same builder object, so the cast holds and a chain such as
     * setTitle(...).setMessage(...) keeps access to this class's overrides.
     */
    public static class Builder extends AlertDialog.Builder {

        public Builder(Context context) {
            super(context);
        }

        public Builder(Context context, int themeResId) {
            super(context, themeResId);
        }

        public Builder setTitle(CharSequence title) {
            return (Builder) super.setTitle(title);
        }

        public Builder setMessage(CharSequence message) {
            return (Builder) super.setMessage(message);
        }

        public Builder setPositiveButton(CharSequence text, OnClickListener listener) {
            return (Builder) super.setPositiveButton(text, listener);
        }

        public Builder setPositiveButton(int textId, OnClickListener listener) {
            return (Builder) super.setPositiveButton(textId, listener);
        }

        public Builder setNegativeButton(CharSequence text, OnClickListener listener) {
            return (Builder) super.setNegativeButton(text, listener);
        }

        public Builder setNegativeButton(int textId, OnClickListener listener) {
            return (Builder) super.setNegativeButton(textId, listener);
        }

        public Builder setNeutralButton(CharSequence text, OnClickListener listener) {
            return (Builder) super.setNeutralButton(text, listener);
        }

        public Builder setNeutralButton(int textId, OnClickListener listener) {
            return (Builder) super.setNeutralButton(textId, listener);
        }

        /**
         * Registers a neutral button exactly as setNeutralButton(int, OnClickListener) does; the
         * builder holds one neutral slot, so if both are called only the later text and listener
         * are kept.
         */
        public Builder setDiss(int textId, OnClickListener listener) {
            return (Builder) super.setNeutralButton(textId, listener);
        }

        public Builder setOnDismissListener(OnDismissListener onDismissListener) {
            return (Builder) super.setOnDismissListener(onDismissListener);
        }

        public Builder setOnCancelListener(OnCancelListener onCancelListener) {
            return (Builder) super.setOnCancelListener(onCancelListener);
        }

        /**
         * Returns the plain AlertDialog made by the superclass, not an SkfAlertDialog, with the
         * font-setting show listener attached; a caller who later calls setOnShowListener on that
         * dialog replaces this listener and the fonts are no longer applied.
         */
        public AlertDialog create() {
            final AlertDialog dialog = super.create();
            dialog.setOnShowListener(new OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    // Each button is null-checked before use, so any slot that getButton does not
                    // return is skipped; all three buttons use FontLoader index 0.
                    Button buttonPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    if (buttonPositive != null) {
                        buttonPositive.setTypeface(FontLoader.getTypeface(Builder.this.getContext(), 0));
                    }

                    Button buttonNegative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                    if (buttonNegative != null) {
                        buttonNegative.setTypeface(FontLoader.getTypeface(Builder.this.getContext(), 0));
                    }

                    Button buttonNeutral = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                    if (buttonNeutral != null) {
                        buttonNeutral.setTypeface(FontLoader.getTypeface(Builder.this.getContext(), 0));
                    }

                    // The title and message views are found by resource name in the "android"
                    // package; getIdentifier returns 0 when no such id exists, and the null check
                    // then skips styling instead of casting a missing view.
                    int alertTitleId = Builder.this.getContext().getResources().getIdentifier("alertTitle", "id", "android");
                    View alertTitleParent = dialog.findViewById(alertTitleId);
                    if( alertTitleParent != null) {
                        TextView alertTextView = (TextView) alertTitleParent;
                        alertTextView.setTypeface(FontLoader.getTypeface(Builder.this.getContext(), 0));
                    }

                    int messageId = Builder.this.getContext().getResources().getIdentifier("message", "id", "android");
                    View messageParent = dialog.findViewById(messageId);
                    if( messageParent != null) {
                        TextView messageView = (TextView) messageParent;
                        // The message uses FontLoader index 1, while the title and buttons use
                        // index 0.
                        messageView.setTypeface(FontLoader.getTypeface(Builder.this.getContext(), 1));
                    }
                }
            });
            return dialog;
        }
    }
}
