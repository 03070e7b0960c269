/*
 * Reads a machine from a bundle nested in the launching intent when the activity is created, and
 * hands it to subclasses and callers through getMachine, typed to the subclass's machine type.
 */
package com.soltador.common.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.soltador.objects.Machine;
import com.soltador.utilities.Log;

public class CommonMachineActivity<T extends Machine> extends AppCompatActivity {

    private static final String TAG = "CommonMachineActivity";

    protected final static String EXTRA_MACHINE = "EXTRA_MACHINE";

    protected final static String EXTRA_MACHINE_BUNDLE = "EXTRA_MACHINE_BUNDLE";
    private T mMachine;

    @Override
    protected void onCreate( final Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        Log.d( TAG, "onCreate()" );

        // The machine is set only when the intent has the outer bundle and that bundle holds the
        // machine key; otherwise getMachine returns null.
        if( getIntent().hasExtra( EXTRA_MACHINE_BUNDLE ) ) {
            Bundle bundle = getIntent().getBundleExtra( EXTRA_MACHINE_BUNDLE );
            if( bundle.containsKey( EXTRA_MACHINE ) ) {
                mMachine = bundle.getParcelable( EXTRA_MACHINE );
            }
        }
    }

    public T getMachine() {
        Log.d( TAG, "getMachine()" );

        return mMachine;
    }
}
