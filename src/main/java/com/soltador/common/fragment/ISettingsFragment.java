package com.soltador.common.fragment;

/**
 * A settings screen fragment. Its host activity implements {@link SettingsFragmentListener} and
 * stores what the user changes.
 */
public interface ISettingsFragment {

    /**
     * Implemented by the activity that hosts a settings fragment.
     */
    interface SettingsFragmentListener {

        /** The user wants to choose the measuring hardware. */
        void onSelectDevicesRequest();

        /** The extended filter length was set. */
        void onFilterLengthChanged(int filterLength);

        /** The angular error is shown as a gap (true) or per 100 mm (false). */
        void onAngularErrorChanged(boolean angularErrorGap);

        /** Live sensor values are shown, or not. */
        void onLiveSensorValues(boolean liveSensors);

        /** Measurements are taken automatically, or not. */
        void onAutoMeasure(boolean autoMeasure);

        /** Measurements are taken at fixed positions, or not. */
        void onFixedAngles(boolean fixedAngles);

        /** The extended filter is used, or not. */
        void onUseExtendedFilter(boolean extendedFilter);

        /** The user wants to pick the company logo. */
        void onPhotoRequest();

        /** The user wants to pick the extra picture with that index. */
        void onPhotosRequest(int index);
    }
}
