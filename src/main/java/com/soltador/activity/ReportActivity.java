/*
 * Shows one stored train report in a ReportFragment and supplies the report-specific actions that
 * the shared report activity calls. Deleting a report and removing its signature go through the
 * reports content provider by row id. Editing a signed report shows a signature warning instead of
 * opening the editor, and getPages gathers the page views used for PDF rendering.
 */
package com.soltador.activity;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.soltador.common.activity.CommonReportActivity;
import com.soltador.common.fragment.CommonEditReportFragment;
import com.soltador.common.fragment.IReportFragmentListener;
import com.soltador.train.R;
import com.soltador.train.fragment.ReportFragment;
import com.soltador.train.persistence.dao.MachineTrainDetailsDAO;
import com.soltador.train.persistence.helper.ReportDBHelper;
import com.soltador.train.persistence.providers.reports.ReportsProvider;

public class ReportActivity extends CommonReportActivity implements IReportFragmentListener, CommonEditReportFragment.IFragmentListener {
    /**
     * Puts the report id under EXTRA_REPORT_ID and starts the activity without a request code, so
     * no result comes back.
     */
    public static void startActivity(AppCompatActivity context, long reportId) {
        Intent intent = new Intent(context, ReportActivity.class);
        intent.putExtra("EXTRA_REPORT_ID", reportId);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The DB helper is set before super.onCreate so that it is in place when the base class's
        // creation runs.
        ReportDBHelper reportDBHelper = new ReportDBHelper(new MachineTrainDetailsDAO(this));
        setReportDBHelper(reportDBHelper);

        super.onCreate(savedInstanceState);
        // The fragment is added only when none exists under its tag, so a recreated activity keeps
        // the restored fragment rather than adding a second one.
        if (getSupportFragmentManager().findFragmentByTag(ReportFragment.TAG) == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, ReportFragment.newInstance(mReportId), ReportFragment.TAG).commit();
        }
    }

    @Override
    protected void deleteReport(long reportsId) {
        getContentResolver().delete(ContentUris.withAppendedId(ReportsProvider.REPORTS_URI, reportsId), null, null);
    }

    @Override
    protected void removeSignature(long reportsId) {
        ContentValues contentValues = new ContentValues();
        // Both signature columns are nulled in one update, clearing the date and the image data
        // together.
        contentValues.putNull("signaturedate");
        contentValues.putNull("signaturedata");
        getContentResolver().update(
                ContentUris.withAppendedId(ReportsProvider.REPORTS_URI, reportsId),
                contentValues,
                null,
                null
        );
    }

    @Override
    public void onEditReport(boolean hasSignature) {
        // A signed report is never opened for editing directly; the warning is shown instead.
        if (hasSignature) {
            showSignatureWarning(mReportId);
        } else {
            EditReportActivity.startActivityForResult(this, REQ_EDIT_REPORT, mReportId);
        }
    }

    /**
     * Return a list of all the pages that need to be rendered as a PDF (the basic 3 pages, plus the extra photos page
     * when it is shown).
     *
     * @return the list of individual pages, in the order they should be rendered
     */
    @Override
    protected View[] getPages() {
        View reportView = findViewById(R.id.report_view);
        //when extra photos page is shown they will always take a page
        int pageNo = 3;
        if (reportView.findViewById(R.id.report_extra_photos_page).getVisibility() == View.VISIBLE) {
            pageNo++;
        }
        View[] pages = new View[pageNo];
        pages[0] = reportView.findViewById(R.id.report_page_1);
        pages[1] = reportView.findViewById(R.id.report_page_2);
        pages[2] = reportView.findViewById(R.id.report_page_3);

        if (pageNo > 3) {
            pages[3] = reportView.findViewById(R.id.report_extra_photos_page);
        }
        return pages;
    }
}
