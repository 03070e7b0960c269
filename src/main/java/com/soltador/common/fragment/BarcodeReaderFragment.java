/*
 * Shows a live camera preview in a toolbar dialog and scans each preview frame for QR or Data
 * Matrix codes, handing the first hit to a listener. The surface callbacks own the camera:
 * surfaceCreated opens it, surfaceChanged sets size, orientation and focus and starts the preview
 * with this fragment as frame callback, and surfaceDestroyed releases it. onPreviewFrame wraps
 * each frame for the detector and stops the preview once anything is found. A handler loop started
 * in onResume re-applies display orientation every 500 ms while the fragment is resumed, sharing
 * mCamera and mRotation with the surface callbacks.
 */
package com.soltador.common.fragment;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.soltador.common.R;
import com.soltador.common.widget.MySnackbar;
import com.soltador.utilities.Log;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Acts as both the camera's frame callback and the preview surface's callback, so the camera's
 * lifetime follows the SurfaceView's surface.
 */
public class BarcodeReaderFragment extends ToolbarDialogFragment implements
		Camera.PreviewCallback, 
		SurfaceHolder.Callback {

    // ================================ Listeners ================================= //

    public interface BarcodeReaderListener {
        /**
         * Receives the first barcode found in a preview frame; onPreviewFrame stops the preview
         * right after this returns.
         */
        void onBarcodeDetected(Barcode barcode);
    }

    // ================================ Constants ================================= //
    public static final String TAG = BarcodeReaderFragment.class.getSimpleName();

    /**
     * Used by both Camera.open and getCameraInfo, so the opened camera and the orientation math
     * refer to the same device.
     */
    private static final int CAMERA_ID = 0;
    
    /**
     * Modulus that keeps the degree arithmetic in setCameraDisplayOrientation within 0 to 359.
     */
    private static final int DEGREES_360 = 360;
    

    /**
     * Delay in milliseconds between orientation checks posted by checkRotationAndUpdate.
     */
    private static final long CAMERA_ORIENTATION_WATCH_TIME = 500;

    // ================================ Members =================================== //

    private BarcodeDetector mBarcodeDetector;
    
    /**
     * Kept in a field so the snackbar's own button listener can reach it.
     */
    private MySnackbar mInfoSnackbar;

    /**
     * Set from the host activity in onAttach or replaced through setListener; onPreviewFrame
     * checks it for null before calling.
     */
    private BarcodeReaderListener mListener;
    
    /**
     * Opened in surfaceCreated and released and nulled in surfaceDestroyed; stays null if
     * Camera.open failed.
     */
    private Camera mCamera;

    /**
     * Created lazily by getHandler, so it binds to the looper of the thread that first asks for
     * it.
     */
    private Handler mHandler;

    /**
     * A single shared instance, so removeCallbacks in surfaceDestroyed can cancel whichever check
     * is pending.
     */
    private CheckRotationRunnable mCheckRotationRunnable = new CheckRotationRunnable();

    private SurfaceView mPreview;
    
    /**
     * Last display rotation applied to the camera; -1 matches no Surface.ROTATION_* value, so a
     * reset forces the next orientation pass to apply.
     */
    private int mRotation = -1;

    // ========================== Constructor ========================================//

    public static BarcodeReaderFragment newInstance() {
        BarcodeReaderFragment fragment = new BarcodeReaderFragment();

        // Prepare arguments
        Bundle args = new Bundle();

        // The bundle is empty but set, so getArguments returns a non-null bundle.
        fragment.setArguments(args);

        return fragment;
    }

    public BarcodeReaderFragment() {
        // Required empty public constructor
    }

    @Override
    protected int getLayout() {
        return R.layout.fragment_barcode_reader;
    }


    // ================================= Fragment Methods ======================================== //



	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "onCreate()");

        // Restricting formats to Data Matrix and QR limits what detect can return in
        // onPreviewFrame.
        mBarcodeDetector =
                new BarcodeDetector.Builder(getActivity().getApplicationContext())
                        .setBarcodeFormats(Barcode.DATA_MATRIX | Barcode.QR_CODE)
                        .build();

        // When the detector is not operational the fragment stays open and only tells the user
        // through a snackbar.
        if (!mBarcodeDetector.isOperational()) {

            Log.e(TAG, " Detector not operational");

            showSnackBar(
                    getResources().getString(R.string.DependencyNotReady));

        }
    }

    @Override
    public void onDestroy() {
        if (mBarcodeDetector != null) {
            mBarcodeDetector.release();
        }
        super.onDestroy();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.v(TAG, "onAttach()");

        // The host activity must implement BarcodeReaderListener; otherwise the cast fails and is
        // rethrown with a message naming the activity.
        try {
            mListener = (BarcodeReaderListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement BarcodeReaderListener");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The superclass inflates the layout returned by getLayout.
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        
        setTitle(getResources().getString(R.string.QRCodeReaderKey));
		setSubTitle(null);
		// The cancel action stops the preview before finishing with RESULT_CANCELED, so frames
		// stop reaching the detector while the activity closes.
		setUp(
			getResources().getString(R.string.CancelKey), 
			new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
                    if(mCamera != null) {
                        mCamera.stopPreview();
                    }
					getActivity().setResult(Activity.RESULT_CANCELED);
					getActivity().finish();
				}
			}
		);
		setNext(null);

        mPreview = (SurfaceView) rootView.findViewById(R.id.camera_preview);
        // Registering this fragment as the holder's callback is what drives opening, configuring
        // and releasing the camera.
        mPreview.getHolder().addCallback(this);

        return rootView;

    }

    // update the current rotation angle
    @Override
    public void onResume() {
        super.onResume();
        Log.v(TAG, "onResume()");

        // Starts the periodic orientation check; each run reposts itself while the fragment is
        // resumed.
        checkRotationAndUpdate();

    }
    
    private Handler getHandler() {
    	if (mHandler == null) {
    		mHandler = new Handler();
    	}
    	return mHandler;
    }
    

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(TAG, "surfaceCreated");
        // Resetting to -1 makes the first orientation pass in surfaceChanged apply to the newly
        // opened camera even when the display rotation has not changed.
        mRotation = -1;
        // May be null; surfaceChanged then fails inside its try blocks and only logs.
        mCamera = getCameraInstance();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d(TAG, "surfaceDestroyed");
        // Cancels the pending orientation check before the camera it uses is released.
        getHandler().removeCallbacks(mCheckRotationRunnable);
        // stop the preview
        if (mCamera != null) {
            try {
                mCamera.stopPreview();
            } catch (Exception e){
                //ignore: tried to stop a non-existent preview
            }
            // Clearing the preview callback before release stops onPreviewFrame from running
            // against a released camera.
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        Log.d(TAG, "surfaceChanged");

        // If your preview can change or rotate, take care of those events here.
        // Make sure to stop the preview before resizing or reformatting it.

        if (mPreview.getHolder().getSurface() == null) {
            // preview surface does not exist
            return;
        }

        // stop preview before making changes
        try {
            // A null camera or a preview that never started both end up in this catch.
            mCamera.stopPreview();
        } catch (Exception e) {
            // ignore: tried to stop a non-existent preview
        }

        // set preview size and make any resize, rotate or
        // reformatting changes here

        // start preview with new settings
        try {
            // Picks the supported preview size whose width is nearest the surface width w.
            Camera.Size size = findBestPreview(mCamera, w, h);
            Camera.Parameters parameters = mCamera.getParameters();
            parameters.setPreviewSize(size.width, size.height);
            // Only takes effect when the display rotation differs from mRotation.
            setCameraDisplayOrientation(CAMERA_ID, mCamera);

            // Preference order is continuous video, then macro, then auto; if none is supported
            // the camera keeps its default focus mode.
            String focusMode = null;
            Log.v(TAG, "Supported focus modes: " + parameters.getSupportedFocusModes());
            if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
            } else if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_MACRO)) {
                focusMode = Camera.Parameters.FOCUS_MODE_MACRO;
            } else if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                focusMode = Camera.Parameters.FOCUS_MODE_AUTO;
            }

            if( focusMode != null ) {
                parameters.setFocusMode( focusMode );
                Log.v(TAG, "Settings camera focus mode " + focusMode);
            }
            else {
                Log.v(TAG, "Camera does not support recommended focus modes");
            }

            // Any failure in this block, including a null camera or an empty size list, is logged
            // and leaves the preview stopped.
            mCamera.setParameters(parameters);
            mCamera.setPreviewDisplay(mPreview.getHolder());
            // From here every preview frame is delivered to onPreviewFrame.
            mCamera.setPreviewCallback(this);

            mCamera.startPreview();

        } catch (Exception e) {
            Log.d(TAG, "Error starting camera preview: " + e.getMessage());
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
            if( data != null ) {
                try {
                    // The detector needs the buffer's width, height and format, so they are read
                    // from the camera's current preview parameters.
                    Frame frame = new Frame.Builder().setImageData(ByteBuffer.wrap(data),
                            camera.getParameters().getPreviewSize().width,
                            camera.getParameters().getPreviewSize().height, camera.getParameters().getPreviewFormat()).build();

                    // detect barcodes
                    final SparseArray<Barcode> barcodes = mBarcodeDetector.detect(frame);

                    // Only the first entry of the SparseArray is reported, even when several codes
                    // were found in one frame.
                    if (barcodes.size() > 0) {
                        if( mListener != null ) {
                            mListener.onBarcodeDetected(barcodes.valueAt(0));
                        }
                        // Stopping the preview ends frame delivery, so the same code does not
                        // reach the listener over and over.
                        mCamera.stopPreview();
                    }
                } catch (Exception e) {
                    // A failure on one frame is printed and the next frame is tried.
                    e.printStackTrace();
                }
            }
    }

    private void showSnackBar(String message) {
		mInfoSnackbar = new MySnackbar(
			getActivity(), 
			message,
			getResources().getString(R.string.DoneKey),
			new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Pressing the button clears the hide listener.
					mInfoSnackbar.setOnhideListener(null);
				}
			}
		);
		// The snackbar dismisses itself after 5000 ms.
		mInfoSnackbar.setDismissTimer(5000);
		mInfoSnackbar.setOnhideListener(new MySnackbar.OnHideListener() {
			
			@Override
			public void onHide() {
				Log.i(TAG, "onHide");
			}
			
		});
		mInfoSnackbar.setCanceledOnTouchOutside(false);
		mInfoSnackbar.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); // Removing dimm effect
		mInfoSnackbar.show();
	}

    /**
     * Compares widths only and ignores height: for width 1080 and sizes 1920x1080, 1280x720 and
     * 640x480 the differences are 840, 200 and 440, so 1280x720 wins. The strict comparison keeps
     * the earlier size on a tie, and an empty list makes get(0) throw.
     */
    private Camera.Size findBestPreview(Camera camera, int width, int height) {
        List<Camera.Size> supportedPreviewSizes = camera.getParameters().getSupportedPreviewSizes();
        Camera.Size closest = null;
        int index = 0;
        int closestIndex = 0;
        int lastDiffX = Integer.MAX_VALUE;
        int diffX;
        for (Camera.Size size : supportedPreviewSizes) {
            diffX = Math.abs(width - size.width);

            if (closest == null || lastDiffX > diffX) {
                closest = size;
                closestIndex = index;
                lastDiffX = diffX;
            }
            index++;
        }
        return supportedPreviewSizes.get(closestIndex);
    }

    private Camera getCameraInstance(){
        Camera c = null;
        try {
            // Camera.open throws when the camera is in use or unavailable; the error is logged and
            // null returned.
            c = Camera.open(CAMERA_ID);
        } catch (Exception e){
            Log.e(TAG, e.getMessage());
        }
        return c; // returns null if camera is unavailable
    }

    private void setCameraDisplayOrientation(int cameraId, android.hardware.Camera camera) {
        final Camera.CameraInfo info =new android.hardware.Camera.CameraInfo();
        android.hardware.Camera.getCameraInfo(cameraId, info);
        int degrees = 0;
        final int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();

        // Returns early when this rotation was already applied or no camera is open, so the 500 ms
        // loop does no work while the device stays still.
        if (mRotation == rotation|| mCamera == null)
            return;

        Log.v(TAG, "Orientation has changed. Updating camera rotation");

        switch (rotation) {
            case Surface.ROTATION_0: degrees = 0; break;
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }

        int result;
        // Front example: orientation 270 and degrees 90 give (270+90)%360 = 0, then (360-0)%360 =
        // 0. Back example: orientation 90 and degrees 0 give (90-0+360)%360 = 90.
        if (info.facing ==Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees)% DEGREES_360;
            result = (DEGREES_360 - result)% DEGREES_360;  // compensate the mirror
        } else{  // back-facing
            result = (info.orientation - degrees + DEGREES_360)% DEGREES_360;
        }
        camera.setDisplayOrientation(result);

        // Recorded so later calls skip until the display rotation changes again.
        mRotation = rotation;
    }

    /**
     * Stops rescheduling once the fragment is no longer resumed; onResume restarts the loop.
     */
    private class CheckRotationRunnable implements Runnable {
        @Override
        public void run() {
            if(!isResumed())
                return;

            setCameraDisplayOrientation(CAMERA_ID, mCamera);
            checkRotationAndUpdate();
        }
    }

    /**
     * Posts one check after 500 ms; the runnable reposts itself, forming the loop.
     */
    private void checkRotationAndUpdate() {
        getHandler().postDelayed(mCheckRotationRunnable, CAMERA_ORIENTATION_WATCH_TIME);
    }

    /**
     * Replaces the listener taken from the activity in onAttach.
     */
    public void setListener(BarcodeReaderListener listener) {
        this.mListener = listener;
    }
}
