package com.soltador.common.fragment;

import android.os.Bundle;

/**
 * A CardFragment meant to be shown as a dialog over its activity (show()), without the platform's
 * dialog title; it closes with dismiss().
 */
public abstract class DialogCardFragment<T> extends CardFragment<T> {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
    }
}
