/*
 * Opens the shared report-editing screen for one stored report and supplies the train-specific
 * EditReportFragment for its id.
 */
package com.soltador.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.soltador.common.activity.CommonEditReportActivity;
import com.soltador.common.fragment.CommonEditReportFragment;
import com.soltador.train.fragment.EditReportFragment;

public class EditReportActivity extends CommonEditReportActivity {


    /**
     * Puts the report id under "EXTRA_REPORT_ID" and starts this activity for a result tagged with
     * requestCode.
     */
    public static void startActivityForResult(Activity activity, final int requestCode, long reportId) {
        Intent intent = new Intent( activity, EditReportActivity.class );
        Bundle bundle = new Bundle();
        bundle.putLong( "EXTRA_REPORT_ID", reportId );
        intent.putExtras(bundle);

        activity.startActivityForResult( intent, requestCode );
    }


    @Override
    protected CommonEditReportFragment getEditReportFragment(long reportId) {
        return EditReportFragment.newInstance( reportId );
    }

}
