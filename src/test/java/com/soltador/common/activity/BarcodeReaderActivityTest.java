package com.soltador.common.activity;

import static android.os.Looper.getMainLooper;
import static com.soltador.testsupport.TestSupport.saveMachine;
import static com.soltador.testsupport.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.vision.barcode.Barcode;
import com.soltador.activity.MachineLibraryActivity;
import com.soltador.common.fragment.BarcodeReaderFragment;
import com.soltador.train.MachineInfoActivity;
import com.soltador.train.MachineTrainApplication;
import com.soltador.train.R;
import com.soltador.train.objects.TrainReport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

/**
 * J47, scanning a QR tag: the reader opens the camera (Robolectric's camera stands in) and hands
 * its preview frames to the Mobile Vision detector. The detector's engine comes from Play services
 * at run time and is not operational here, so the reader says so and finds nothing in a frame;
 * from a detected Barcode on, the reader's own path hands it back to the screen that asked.
 */
@RunWith(RobolectricTestRunner.class)
public class BarcodeReaderActivityTest {

    private MachineTrainApplication mApp;

    @Before
    public void setUp() {
        mApp = (MachineTrainApplication) RuntimeEnvironment.getApplication();
        shadowOf(mApp).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
    }

    @Test
    public void scanFromTheMachineInformationLoadsTheTaggedMachine() {
        String uuid = saveMachine(mApp.getContentResolver(), "Pump 7", 1, "TAG-7");
        // An ongoing measurement, as MeasureActivity leaves it before it opens the screen
        mApp.setMeasurement(new TrainReport());
        AppCompatActivity measure = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        MachineInfoActivity.startActivityForResult(measure, null, 1, 0, false);
        MachineInfoActivity info = Robolectric.buildActivity(MachineInfoActivity.class,
                shadowOf(measure).getNextStartedActivityForResult().intent).setup().get();
        shadowOf(getMainLooper()).idle();

        // The toolbar's QR action
        info.findViewById(R.id.fragment_next).performClick();
        scan(info, "TAG-7");
        waitFor(() -> uuid.equals(mApp.getMachine().getMachineUuid()));
        assertEquals("Pump 7", mApp.getMachine().getMachineId());
    }

    @Test
    public void scanFromTheLibrarySelectsTheTaggedMachineOrSaysNoneHasIt() {
        String uuid = saveMachine(mApp.getContentResolver(), "Fan 3", 1, "TAG-3");
        MachineLibraryActivity library = Robolectric.buildActivity(MachineLibraryActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();

        library.findViewById(R.id.qr_scan).performClick();
        scan(library, "TAG-UNKNOWN");
        Dialog noMachine = ShadowDialog.getLatestDialog();
        assertTrue(noMachine.isShowing());
        assertTrue(dialogText(noMachine).contains(library.getString(R.string.MachineLibraryNoMachineFoundKey)));

        library.findViewById(R.id.qr_scan).performClick();
        scan(library, "TAG-3");
        // On a phone the library opens the machine's details
        Intent details = shadowOf(library).getNextStartedActivity();
        assertEquals(uuid, details.getStringExtra("ARG_MACHINE_UUID"));
    }

    /**
     * The reader the caller started: the camera opens with the preview surface, a preview frame
     * reaches the detector (which finds nothing here), then the detector's Barcode for the value
     * goes back to the caller.
     */
    private void scan(Activity caller, String value) {
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(BarcodeReaderActivity.class.getName(), started.intent.getComponent().getClassName());
        BarcodeReaderActivity reader = Robolectric.buildActivity(BarcodeReaderActivity.class, started.intent).setup().get();
        shadowOf(getMainLooper()).idle();

        // The detector is not operational here: the reader tells the user
        Dialog notReady = ShadowDialog.getLatestDialog();
        assertTrue(notReady.isShowing());
        assertTrue(dialogText(notReady).contains(reader.getString(R.string.DependencyNotReady)));

        SurfaceView preview = reader.findViewById(R.id.camera_preview);
        SurfaceHolder holder = preview.getHolder();
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        BarcodeReaderFragment fragment = (BarcodeReaderFragment) reader.getSupportFragmentManager()
                .findFragmentByTag(BarcodeReaderFragment.TAG);
        Camera camera = camera(fragment);
        assertNotNull(camera);
        Camera.Size size = camera.getParameters().getPreviewSize();
        fragment.onPreviewFrame(new byte[size.width * size.height * 3 / 2], camera);
        assertFalse(reader.isFinishing());

        Barcode barcode = new Barcode();
        barcode.format = Barcode.QR_CODE;
        barcode.rawValue = value;
        barcode.displayValue = value;
        reader.onBarcodeDetected(barcode);
        assertTrue(reader.isFinishing());
        Intent result = shadowOf(reader).getResultIntent();
        assertEquals(value, ((Barcode) result.getParcelableExtra(BarcodeReaderActivity.EXTRA_BARCODE_KEY)).rawValue);
        shadowOf(caller).receiveResult(started.intent, shadowOf(reader).getResultCode(), result);
        shadowOf(getMainLooper()).idle();
    }

    private static Camera camera(BarcodeReaderFragment fragment) {
        try {
            Field field = BarcodeReaderFragment.class.getDeclaredField("mCamera");
            field.setAccessible(true);
            return (Camera) field.get(fragment);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static String dialogText(Dialog dialog) {
        StringBuilder text = new StringBuilder();
        collectText(dialog.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collectText(android.view.View view, StringBuilder text) {
        if (view instanceof TextView) {
            text.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collectText(((android.view.ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
