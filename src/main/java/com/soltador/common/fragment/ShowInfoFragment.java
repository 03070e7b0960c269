/*
 * Shows a dialog listing device details for a stationary and a movable measuring unit, with one
 * "stationary / movable" pair per row, followed by app, phone and locale details. newInstance
 * stores both units in the argument Bundle, and onCreate reads them back into fields. onCreateView
 * then inflates the layout, sets fonts and fills every row. The Done and Share buttons report to
 * the FragmentListener given through setListener. On Share, setupShareObject reads the rows back
 * from the displayed view, so the shared values match what is on screen.
 */
package com.soltador.common.fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gc.materialdesign.views.ButtonRectangle;
import com.soltador.common.R;
import com.soltador.common.measuringunit.MeasuringUnit;
import com.soltador.common.measuringunit.Tksa71;
import com.soltador.utilities.FontLoader;
import com.soltador.utilities.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Dialog Fragment showing meta information about both measuring units and other conditions.
 */

public class ShowInfoFragment extends DialogFragment {

    /**
     * Public, and used as the log tag in onCreateView.
     */
    public static final String TAG = ShowInfoFragment.class.getSimpleName();

    /**
     * Bundle keys for the two units; newInstance writes them and onCreate reads them, so both
     * sides must use the same constants.
     */
    private static final String STATIONARY_TAG = "Stationary";
    private static final String MOVABLE_TAG = "Movable";
    /**
     * Compared in lower case against both serial numbers to spot a demo pair.
     */
    private static final String DEMO = "Demo";
    /**
     * Joins each stationary value to its movable value, stationary first, e.g. "A / B".
     */
    private static final String SEPARATOR = " / ";

    /**
     * Both button handlers call this without a null check, so setListener must run before a button
     * can be pressed.
     */
    private FragmentListener mListener;
    private MeasuringUnit mStationary;
    private MeasuringUnit mMovable;

    public interface FragmentListener {
        void onClose();

        void onShare(Object object);
    }

    /**
     * @param stationary refers to measuring unit to be referred to as stationary
     * @param movable    refers to measuring unit to be referred to as movable
     * @return instance of fragment to be launched by its manager
     */
    public static ShowInfoFragment newInstance(MeasuringUnit stationary, MeasuringUnit movable) {
        // The units travel as Parcelables in the arguments rather than through constructor
        // parameters, so the framework can restore them when it recreates the fragment.
        ShowInfoFragment fragment = new ShowInfoFragment();

        Bundle args = new Bundle();
        args.putParcelable(STATIONARY_TAG, stationary);
        args.putParcelable(MOVABLE_TAG, movable);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The style is set before super builds the Dialog, so the Dialog is created with this
        // theme.
        setStyle(STYLE_NORMAL, R.style.AppTheme_Dialog);

        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // this is necessary for handling menu in Fragments
        setHasOptionsMenu(true);

        // With no arguments both units stay null, and onCreateView then leaves every unit row at
        // its layout default.
        Bundle bundle = getArguments();

        if (null != bundle) {
            mStationary = bundle.getParcelable(STATIONARY_TAG);
            mMovable = bundle.getParcelable(MOVABLE_TAG);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view is not attached here (false); the dialog machinery attaches the returned view
        // itself.
        final View view = inflater.inflate(R.layout.fragment_info, container, false);

        view.findViewById(R.id.done_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only notifies the listener; closing the dialog is left to the listener.
                mListener.onClose();
            }
        });

        view.findViewById(R.id.share_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The map is built at click time from the TextViews, so it reflects whatever
                // onCreateView wrote into them.
                mListener.onShare(setupShareObject());
            }
        });

        // Fonts are applied before any text is set; this needs every id listed in applyFonts to
        // exist in fragment_info.
        applyFonts(view);

        // Both units are needed, because every row combines the two; if either is missing, no row
        // is filled.
        if (null != mStationary && null != mMovable) {

            Log.d(TAG, "S Device Name " + mStationary.getName() + " M Device Name " + mMovable.getName());
            Log.d(TAG, "S Serial No " + mStationary.getSerialNo() + " M Serial No " + mMovable.getSerialNo());

            // Names are blanked only when both serial numbers contain "demo" in any case. If just
            // one is a demo unit, both names are still shown. Serial numbers and revisions are
            // filled either way.
            if (mStationary.getSerialNo().toLowerCase().contains(DEMO.toLowerCase())
                    && mMovable.getSerialNo().toLowerCase().contains(DEMO.toLowerCase())) {
                ((TextView) view.findViewById(R.id.device_name)).setText("- / -");
            } else {
                ((TextView) view.findViewById(R.id.device_name))
                        .setText(mStationary.getName() + SEPARATOR + mMovable.getName());
            }

            ((TextView) view.findViewById(R.id.serial_number)).setText(
                    (mStationary.hasSerialNo() ? mStationary.getSerialNo() : "-")
                            + SEPARATOR + (mMovable.hasSerialNo() ? mMovable.getSerialNo() : "-"));

            ((TextView) view.findViewById(R.id.hardware_version)).setText(
                    (mStationary.hasHardwareRevision() ? mStationary.getHardwareRevision() : "-")
                            + SEPARATOR + (mMovable.hasHardwareRevision() ? mMovable.getHardwareRevision() : "-"));

            ((TextView) view.findViewById(R.id.firmware_version)).setText(
                    (mStationary.hasFirmwareRevision() ? mStationary.getFirmwareRevision() : "-")
                            + SEPARATOR + (mMovable.hasFirmwareRevision() ? mMovable.getFirmwareRevision() : "-"));

            ((TextView) view.findViewById(R.id.subsystem_hardware)).setText(
                    (mStationary.hasSubHardwareRevision() ? mStationary.getSubHardwareRevision() : "-")
                            + SEPARATOR + (mMovable.hasSubHardwareRevision() ? mMovable.getSubHardwareRevision() : "-"));

            ((TextView) view.findViewById(R.id.subsystem_software)).setText(
                    (mStationary.hasSubFirmwareRevision() ? mStationary.getSubFirmwareRevision() : "-")
                            + SEPARATOR + (mMovable.hasSubFirmwareRevision() ? mMovable.getSubFirmwareRevision() : "-"));

            /*
             Setup Calibration date and Production date only for TKSA 71
             */
            if (mStationary instanceof Tksa71 && mMovable instanceof Tksa71) {

                /*
                 Timestamps stay 0 when no calibration data is available
                  */
                long production_st = 0, certification_st = 0,
                        production_mv = 0, certification_mv = 0;

                // A unit without calibration data keeps its two timestamps at 0, and its date
                // later shows as "-".
                if (null != ((Tksa71) mStationary).getCalibrationData()) {

                    production_st = ((Tksa71) mStationary).getCalibrationData()
                            .getProductionData().getTimestamp();
                    certification_st = ((Tksa71) mStationary).getCalibrationData()
                            .getExtendedProductionData().getCertificationTimestamp();

                }

                if (null != ((Tksa71) mMovable).getCalibrationData()) {

                    production_mv = ((Tksa71) mMovable).getCalibrationData()
                            .getProductionData().getTimestamp();
                    certification_mv = ((Tksa71) mMovable).getCalibrationData()
                            .getExtendedProductionData().getCertificationTimestamp();

                }

                // Uses the default-locale date-only format, so dates appear in the phone's date
                // style without a time.
                SimpleDateFormat sdf = ((SimpleDateFormat) SimpleDateFormat.getDateInstance());

                Calendar calendar = Calendar.getInstance();

                // timestamps count seconds from January 1st 2001

                StringBuilder stringBuilderP = new StringBuilder();
                if (production_st != 0) {
                    // Adds the fixed offset to the device seconds and multiplies by 1000 to get
                    // epoch milliseconds for Calendar. For example, production_st = 100 gives
                    // (978307200 + 100) * 1000 = 978307300000 ms.
                    calendar.setTimeInMillis((978307200 + production_st) * 1000);
                    stringBuilderP.append(sdf.format(calendar.getTime()));
                } else {
                    stringBuilderP.append("-");
                }
                // A zero timestamp is treated as "no date". If only the movable date exists, the
                // row reads "- / <date>".
                stringBuilderP.append(SEPARATOR);

                if (production_mv != 0) {
                    calendar.setTimeInMillis((978307200 + production_mv) * 1000);
                    stringBuilderP.append(sdf.format(calendar.getTime()));
                } else {
                    stringBuilderP.append("-");
                }

                // Built the same way as the production row. The one Calendar is reused and
                // overwritten on each conversion, so each format call must directly follow its
                // setTimeInMillis.
                StringBuilder stringBuilderC = new StringBuilder();
                if (certification_st != 0) {
                    calendar.setTimeInMillis((978307200 + certification_st) * 1000);
                    stringBuilderC.append(sdf.format(calendar.getTime()));
                } else {
                    stringBuilderC.append("-");
                }
                stringBuilderC.append(SEPARATOR);
                if (certification_mv != 0) {
                    calendar.setTimeInMillis((978307200 + certification_mv) * 1000);
                    stringBuilderC.append(sdf.format(calendar.getTime()));
                } else {
                    stringBuilderC.append("-");
                }

                ((TextView) view.findViewById(R.id.production)).setText(stringBuilderP.toString());

                ((TextView) view.findViewById(R.id.certification)).setText(stringBuilderC.toString());

                // The two date rows are shown only when both units are Tksa71 instances; any other
                // pair hides them.
                view.findViewById(R.id.production_row).setVisibility(View.VISIBLE);
                view.findViewById(R.id.certification_row).setVisibility(View.VISIBLE);

            } else {
                view.findViewById(R.id.production_row).setVisibility(View.GONE);
                view.findViewById(R.id.certification_row).setVisibility(View.GONE);
            }
        }

        int code;
        String version;
        try {
            // Builds "versionName#versionCode"; for example, version "1.2" with code 12 shows
            // "1.2#12".
            code = getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getApplication().getPackageName(), 0)
                    .versionCode;

            version = getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getApplication().getPackageName(), 0)
                    .versionName;

            ((TextView) view.findViewById(R.id.app_version)).setText(version + "#" + code);
        } catch (PackageManager.NameNotFoundException e) {

            // If the package lookup fails, the row shows "Unknown" and the dialog still opens.
            e.printStackTrace();

            ((TextView) view.findViewById(R.id.app_version))
                    .setText("Unknown");
        }

        ((TextView) view.findViewById(R.id.android_device)).setText(Build.MANUFACTURER + " " + Build.MODEL);

        ((TextView) view.findViewById(R.id.android_version)).setText("" + Build.VERSION.RELEASE);

        // The country and language come from the current resource configuration. Either can be an
        // empty string if the locale does not define it.
        Locale locale = getResources().getConfiguration().locale;

        ((TextView) view.findViewById(R.id.country_code)).setText(locale.getCountry());

        ((TextView) view.findViewById(R.id.language)).setText(locale.getLanguage());

        return view;
    }

    /**
     * Maps each row's title text to its value text, and reads both from the live view. This relies
     * on getView() being non-null, which holds while the Share button is on screen. A HashMap
     * keeps no row order, and two rows with the same title text would leave only the later entry.
     */
    private Map setupShareObject() {

        final View view = getView();

        Map data = new HashMap();

        // Keys and values are the CharSequences the TextViews hold, not copies made here.
        data.put(((TextView) view.findViewById(R.id.device_name_title)).getText(),
                ((TextView) view.findViewById(R.id.device_name)).getText());

        data.put(((TextView) view.findViewById(R.id.serial_number_title)).getText(),
                ((TextView) view.findViewById(R.id.serial_number)).getText());

        data.put(((TextView) view.findViewById(R.id.hardware_version_title)).getText(),
                ((TextView) view.findViewById(R.id.hardware_version)).getText());

        data.put(((TextView) view.findViewById(R.id.firmware_version_title)).getText(),
                ((TextView) view.findViewById(R.id.firmware_version)).getText());

        data.put(((TextView) view.findViewById(R.id.subsystem_hardware_title)).getText(),
                ((TextView) view.findViewById(R.id.subsystem_hardware)).getText());

        data.put(((TextView) view.findViewById(R.id.subsystem_software_title)).getText(),
                ((TextView) view.findViewById(R.id.subsystem_software)).getText());

        data.put(((TextView) view.findViewById(R.id.app_version_title)).getText(),
                ((TextView) view.findViewById(R.id.app_version)).getText());

        data.put(((TextView) view.findViewById(R.id.android_device_title)).getText(),
                ((TextView) view.findViewById(R.id.android_device)).getText());

        data.put(((TextView) view.findViewById(R.id.android_version_title)).getText(),
                ((TextView) view.findViewById(R.id.android_version)).getText());

        data.put(((TextView) view.findViewById(R.id.country_code_title)).getText(),
                ((TextView) view.findViewById(R.id.country_code)).getText());

        data.put(((TextView) view.findViewById(R.id.language_title)).getText(),
                ((TextView) view.findViewById(R.id.language)).getText());

        return data;
    }

    /**
     * Every lookup must find its view; an id missing from the layout would fail inside setFont.
     */
    private void applyFonts(View view) {

        // apply the font explicitly to every text view of the layout

        setFont((TextView) view.findViewById(R.id.device_name_title));
        setFont((TextView) view.findViewById(R.id.serial_number_title));
        setFont((TextView) view.findViewById(R.id.hardware_version_title));
        setFont((TextView) view.findViewById(R.id.firmware_version_title));
        setFont((TextView) view.findViewById(R.id.subsystem_hardware_title));
        setFont((TextView) view.findViewById(R.id.subsystem_software_title));
        setFont((TextView) view.findViewById(R.id.app_version_title));
        setFont((TextView) view.findViewById(R.id.android_device_title));
        setFont((TextView) view.findViewById(R.id.android_version_title));
        setFont((TextView) view.findViewById(R.id.country_code_title));
        setFont((TextView) view.findViewById(R.id.language_title));
        setFont((TextView) view.findViewById(R.id.production_title));
        setFont((TextView) view.findViewById(R.id.certification_title));

        setFont((TextView) view.findViewById(R.id.device_name));
        setFont((TextView) view.findViewById(R.id.serial_number));
        setFont((TextView) view.findViewById(R.id.hardware_version));
        setFont((TextView) view.findViewById(R.id.firmware_version));
        setFont((TextView) view.findViewById(R.id.subsystem_hardware));
        setFont((TextView) view.findViewById(R.id.subsystem_software));
        setFont((TextView) view.findViewById(R.id.app_version));
        setFont((TextView) view.findViewById(R.id.android_device));
        setFont((TextView) view.findViewById(R.id.android_version));
        setFont((TextView) view.findViewById(R.id.country_code));
        setFont((TextView) view.findViewById(R.id.language));
        setFont((TextView) view.findViewById(R.id.production));
        setFont((TextView) view.findViewById(R.id.certification));
        // Done is a ButtonRectangle, so the font goes on its inner TextView. Share is cast
        // straight to TextView.
        setFont(((ButtonRectangle) view.findViewById(R.id.done_button)).getTextView());
        setFont((TextView) view.findViewById(R.id.share_button));
        setFont((TextView) view.findViewById(R.id.title));
    }

    private void setFont(TextView textView) {
        // The typeface is fetched from FontLoader on each call with the same arguments, so every
        // view gets the same font.
        textView.setTypeface(FontLoader.getTypeface(getActivity(), 2));
    }

    /**
     * Must be called by the host before the user can tap Done or Share.
     */
    public void setListener(FragmentListener listener) {
        mListener = listener;
    }

}
