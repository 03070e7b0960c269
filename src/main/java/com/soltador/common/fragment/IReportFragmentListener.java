package com.soltador.common.fragment;

import android.view.View;

/**
 * Host of a report view (CommonReportFragment): the activity showing a report answers its edit,
 * share and PDF requests.
 */
public interface IReportFragmentListener {

    /**
     * The user asked to edit the report shown.
     *
     * @param hasSignature true when the report is signed, so the host can warn before editing
     */
    void onEditReport(boolean hasSignature);

    /**
     * The user asked to share the report, rendered from these pages.
     */
    void onShare(View... pages);

    /**
     * The user asked for the report as a PDF, starting from this page.
     */
    void onCreatePdf(View firstPage);
}
