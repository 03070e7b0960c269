/*
 * A card fragment that inflates the Android settings layout and turns a tap anywhere on its root
 * view into a callback to the registered listener. The listener is read at click time, so
 * setListener may be called before or after the view exists, and with no listener set a tap is
 * ignored.
 */
package com.soltador.common.view.cards;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.soltador.common.R;
import com.soltador.common.fragment.FontHandlingFragment;
import com.soltador.utilities.Log;

/**
 * Information card for android settings
 */

public class AndroidSettingsCard extends FontHandlingFragment {
    public final static String TAG = AndroidSettingsCard.class.getSimpleName();

    private AndroidSettingsCardListener androidSettingsCardListener;

    public AndroidSettingsCard() {
    }

    public static AndroidSettingsCard newInstance() {
        Bundle args = new Bundle();

        AndroidSettingsCard fragment = new AndroidSettingsCard();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.android_setting_card, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(androidSettingsCardListener != null) {
                    // The card passes itself so the listener can tell which card was tapped.
                    androidSettingsCardListener.onCardClicked(AndroidSettingsCard.this);
                }
            }
        });
    }

    public void setListener(AndroidSettingsCardListener cardListener) {
        Log.v(TAG, "setListener()");
        // Replaces any earlier listener; passing null turns tap handling off.
        androidSettingsCardListener = cardListener;
    }

    public interface AndroidSettingsCardListener {
        public void onCardClicked(AndroidSettingsCard view);
    }


}
