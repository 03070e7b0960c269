/*
 * Builds and prepares the report and 3D scene for a measure activity, using the wrapped activity
 * for preferences, the application object, system services and the UI thread. createReport makes
 * the report, fills its gap flag, display unit and company data from the default shared
 * preferences, attaches a machine, and registers the report as the application's current
 * measurement. updateReportInfo repeats only the preference part for an existing report.
 * loadGLScene hands the application's scene to a GL view once loading finishes. The remaining
 * methods set GL view visibility from the fragment back stack, save a scaled screenshot, lock
 * orientation and clear the machine photo.
 */
package com.soltador.common.helper;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Surface;
import android.view.WindowManager;

import com.soltador.common.application.TksaApplication;
import com.soltador.objects.CommonReport;
import com.soltador.objects.Company;
import com.soltador.objects.Machine;
import com.soltador.objects.Report;
import com.soltador.opengllib.AbstractGLSurfaceView;
import com.soltador.opengllib.OpenGLUtil;
import com.soltador.opengllib.spatial.Node;
import com.soltador.utilities.ImageHelper;
import com.soltador.utilities.ValueFormatter;

import java.io.File;
import java.nio.IntBuffer;
import java.util.Objects;

/**
 * Shared setup logic for the measure activities.
 */
public class MeasureActivityHelper<T extends CommonReport> {

    /**
     * Every method reaches preferences, the application object and system services through this
     * activity, so it must stay valid for the helper's lifetime.
     */
    private Activity mActivity;

    /**
     * Name handed to ImageHelper.generateFullPath to place the screenshot thumbnail written by
     * takeScreenshotOnExit.
     */
    public static final String MEASUREMENT_MINIATURE = "measurement_miniature";

    public MeasureActivityHelper(Activity activity) {
        mActivity = activity;
    }


    /**
     * A null class, or one whose no-arg constructor cannot be used, falls back to Report; for
     * example, a private constructor raises IllegalAccessException, which is printed and leads to
     * the fallback. The result is never null.
     */
    public CommonReport createReport(Class<? extends CommonReport> clazz) {
        // instantiate the requested report type, falling back to a plain Report
        CommonReport report = null;
        if (clazz != null) {
            try {
                report = clazz.newInstance();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        if (report == null) {
            report = new Report();
        }

        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mActivity);

        report.setUsesGap(sharedPrefs.getBoolean("angular_error_gap", false));

        // ensure report displays the correct unit
        report.setDisplayUnit(ValueFormatter.getInstance(mActivity).getDisplayUnit());

        // update report with company info
        Company company = report.getCompany();
        // A missing key yields null, so absent settings clear these company fields rather than
        // keeping earlier values.
        company.setCompany(sharedPrefs.getString("company", null));
        company.setOperator(sharedPrefs.getString("operator", null));
        company.setLogoFilename(sharedPrefs.getString("company_logo_file", null));

        // push machine dimensions from settings into the report
        Machine machine = ((TksaApplication) mActivity.getApplication()).getMachine();

        // Without an application machine, the report's own machine takes lengths from preferences,
        // defaulting to 0.1, 0.1, 0.2 and 0.3. With one, that machine replaces the report's, and
        // the preference lengths are not applied.
        if (machine == null) {
            machine = report.getMachine();

            machine.setLengthSToC(sharedPrefs.getFloat("s_to_c", 0.1F));
            machine.setLengthCToM(sharedPrefs.getFloat("c_to_m", 0.1F));
            machine.setLengthMToF1(sharedPrefs.getFloat("m_to_f1", 0.2F));
            machine.setLengthF1ToF2(sharedPrefs.getFloat("f1_to_f2", 0.3F));
        } else {
            report.setMachine(machine);
        }

        // A null or empty uuid counts as an unsaved machine, so its id is cleared and any photo is
        // dropped on both branches.
        if (TextUtils.isEmpty(machine.getMachineUuid())) {
            machine.setMachineId(null);

            // drop the machine photo of machines without a uuid
            if (machine.getPhotoData() != null) {
                // When the application has a machine, it is the object just set on the report, so
                // deleteMachinePhoto clears this same machine through the application.
                if (((TksaApplication) mActivity.getApplication()).getMachine() != null) {
                    deleteMachinePhoto();
                } else {
                    machine.setPhotoData(null);
                }
            }
        }

        ((TksaApplication) mActivity.getApplication()).setMeasurement(report);

        return report;
    }

    /**
     * The background thread repeatedly checks hasLoadedAllScenes and returns the scene only once
     * it is true. onPostExecute then hands it to the view on the UI thread.
     */
    public void loadGLScene(final AbstractGLSurfaceView glSurfaceView) {
        AsyncTask<String, Integer, Node> task = new AsyncTask<String, Integer, Node>() {
            @Override
            protected Node doInBackground(String... params) {
                // wait for scene being loaded, since this happens at the loading screen
                while (!((TksaApplication) mActivity.getApplication()).hasLoadedAllScenes()) {}

                return ((TksaApplication) mActivity.getApplication()).getScene();
            }

            @Override
            protected void onPostExecute(Node node) {
                super.onPostExecute(node);

                // A null scene throws NullPointerException here on the UI thread instead of
                // reaching the view.
                Objects.requireNonNull(node, "Scene is null");
                glSurfaceView.setScene(node);
            }
        };
        task.execute();
    }

    protected Activity getActivity() {
        return mActivity;
    }

    /**
     * Applies the same preference steps as createReport to an existing report, without touching
     * its machine or the application's current measurement.
     */
    public void updateReportInfo(T report) {
        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mActivity);

        report.setUsesGap(sharedPrefs.getBoolean("angular_error_gap", false));

        // ensure report displays the correct unit
        report.setDisplayUnit(ValueFormatter.getInstance(mActivity).getDisplayUnit());

        // update report with company info
        Company company = report.getCompany();
        company.setCompany(sharedPrefs.getString("company", null));
        company.setOperator(sharedPrefs.getString("operator", null));
        company.setLogoFilename(sharedPrefs.getString("company_logo_file", null));
    }

    public void checkGLViewOnTop(AbstractGLSurfaceView glView) {
        // Any fragment on the back stack hides the GL view, and an empty stack shows it again.
        if (mActivity.getFragmentManager().getBackStackEntryCount() == 0) {
            glView.setVisible(true);
        } else {
            glView.setVisible(false);
        }
    }

    /**
     * Take a screenshot of the current activity before exiting.
     */
    public void takeScreenshotOnExit() {
        // Pixels are read on the calling thread; only bitmap creation, scaling and storage are
        // posted to the UI thread.
        final IntBuffer intBuffer = OpenGLUtil.readPixels(0, 0);

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = OpenGLUtil.createBitmapFromIntBuffer(intBuffer, 0, 0);

                String path = ImageHelper.generateFullPath(mActivity, MEASUREMENT_MINIATURE);
                ImageHelper.storeImage(ImageHelper.scaleBitmap(bitmap, ImageHelper.getMeasurementMiniSize()), path);
            }
        });
    }


    /**
     * Locks the screen to the landscape or portrait orientation the device currently has.
     */
    @SuppressWarnings("deprecation")
    public void lockOrientation() {
        final int rotation = ((WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRotation();

        // ROTATION_90 and ROTATION_270 map to sensor landscape, and 0 and 180 map to sensor
        // portrait. The sensor variants still allow a 180-degree flip within that orientation.
        switch (rotation) {
            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
                mActivity.setRequestedOrientation(
                        ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                break;
            default:
                mActivity.setRequestedOrientation(
                        ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                break;

        }
    }

    /**
     * Detach the photo from the machine.
     */
    public void deleteMachinePhoto() {
        // Requires the application to hold a machine, otherwise getPhotoData throws
        // NullPointerException.
        Machine machine = ((TksaApplication) mActivity.getApplication()).getMachine();

        if (!TextUtils.isEmpty(machine.getPhotoData())) {
            String currentPhotoPath = ImageHelper.generateFullPath(mActivity, machine.getPhotoData());

            File image = new File(currentPhotoPath);
        }

        // The photo reference is cleared whether or not photo data was present.
        machine.setPhotoData(null);
    }

}
