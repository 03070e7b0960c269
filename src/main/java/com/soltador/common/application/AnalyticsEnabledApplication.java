package com.soltador.common.application;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.preference.PreferenceManager;

import com.soltador.common.analytics.AnalyticsHelper;
import com.soltador.common.analytics.ApplicationApi;
import com.soltador.common.analytics.MachineApi;
import com.soltador.common.analytics.MeasurementApi;

/**
 * An Application that holds the app's analytics: the AnalyticsHelper with its application,
 * measurement and machine APIs, made in onCreate. The APIs send nothing from a debuggable build.
 */
public abstract class AnalyticsEnabledApplication extends Application {

    private AnalyticsHelper mAnalyticsHelper;

    @Override
    public void onCreate() {
        super.onCreate();
        boolean debuggable = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        mAnalyticsHelper = new AnalyticsHelper(new ApplicationApi(this, debuggable),
                new MeasurementApi(this, debuggable),
                new MachineApi(this, debuggable));
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(mAnalyticsHelper);
        mAnalyticsHelper.getApplicationApi().sendAppStart(getPackageName());
    }

    public AnalyticsHelper getAnalyticsHelper() {
        return mAnalyticsHelper;
    }
}
