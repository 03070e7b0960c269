/*
 * Builds and fills the on-screen layout of a report whose type extends CommonReport. Subclasses
 * create the layout and attach data, while the base class fills the shared header through the
 * deprecated updateReportValues: machine id, company, operator, notes, machine photo, date and
 * signature. The protected helpers cast table rows to ResultTableItemView and set a title, an
 * optional pass/fail state and a typeface, or set a FontHelper style on plain text views. A
 * layout-inflated listener is only stored and returned here, so notifying it is left to subclasses
 * or callers.
 */
package com.soltador.common.helper;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.soltador.common.R;
import com.soltador.common.view.ResultTableItemView;
import com.soltador.objects.CommonReport;
import com.soltador.utilities.FontLoader;
import com.soltador.utilities.ImageHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * T ties the abstract and deprecated methods to one concrete report type, so each subclass
 * receives its own report class without casting.
 */
public abstract class CommonReportFragmentHelper<T extends CommonReport> {
    /**
     * Picks the typeface in the setResultItem and setTitleItem overloads: Yes passes index 0 to
     * FontLoader.getTypeface, No passes index 2; the overloads without this argument use Yes.
     */
    public enum UseBold {
        Yes, No
    }

    /**
     * Stays null until setReportLayoutInflatedListener is called; nothing in this class reads it.
     */
    private ReportLayoutInflatedListener mReportLayoutInflatedListener;

    /**
     * Creates the report view inside the given container.
     *
     * @param context
     * @param container The container that will hold the report.
     */
    public abstract void createReportView(Context context, ViewGroup container);

    /**
     * Attaches the report data
     *
     * @param container The container that holds report
     * @param report
     */
    public abstract void attachReportData(View container, T report);

    public void setReportLayoutInflatedListener(ReportLayoutInflatedListener listener) {
        mReportLayoutInflatedListener = listener;
    }

    public ReportLayoutInflatedListener getReportLayoutInflatedListener() {
        return mReportLayoutInflatedListener;
    }

    /**
     * Older variant that creates the view and takes the report in one call, instead of
     * createReportView followed by attachReportData.
     */
    @Deprecated
    public abstract View createReportView(Context context, T report, ViewGroup container);

    /**
     * The container must hold every id used below as a TextView or ImageView, and the report's
     * machine and company must be non-null; a missing view or a null object throws on the first
     * call made on it.
     */
    @Deprecated
    public void updateReportValues(Context context, T report, View container) {
        ((TextView) container.findViewById(R.id.machine_id)).setText(report.getMachine().getMachineId());
        ((TextView) setFont(context, container.findViewById(R.id.company), FontHelper.FontStyle.LIGHT)).setText(report.getCompany().getCompany());
        ((TextView) setFont(context, container.findViewById(R.id.operator), FontHelper.FontStyle.LIGHT)).setText(report.getCompany().getOperator());
        ((TextView) setFont(context, container.findViewById(R.id.notes), FontHelper.FontStyle.LIGHT)).setText(report.getNotes());

        // Photo data is resolved to a full file path through ImageHelper; when it is null,
        // setImageResource(0) empties the ImageView, so a reused layout does not keep another
        // report's photo.
        if (report.getMachine().getPhotoData() != null) {
            ((ImageView) container.findViewById(R.id.machine_photo)).setImageBitmap(BitmapFactory.decodeFile(ImageHelper.generateFullPath(context, report.getMachine().getPhotoData())));
        } else {
            ((ImageView) container.findViewById(R.id.machine_photo)).setImageResource(0);
        }

        // The no-argument SimpleDateFormat uses the default pattern for the default locale, so the
        // report date includes date and time in that locale's short form.
        SimpleDateFormat sdf = new SimpleDateFormat();
        sdf.setCalendar(Calendar.getInstance());
        sdf.toLocalizedPattern();

        ((TextView) setFont(context, container.findViewById(R.id.date), FontHelper.FontStyle.LIGHT)).setText(sdf.format(report.getDate()));

        // The signature image and date are set only when a signature file exists; otherwise those
        // views keep their previous content. Unlike the machine photo, the signature file is
        // decoded as a path directly, without ImageHelper.
        if (report.getSignatureFile() != null) {
            ((ImageView) container.findViewById(R.id.signature_image)).setImageBitmap(BitmapFactory.decodeFile(report.getSignatureFile()));

            // getDateInstance formats the date only, with no time, unlike the report date above.
            DateFormat df = SimpleDateFormat.getDateInstance();
            df.setCalendar(Calendar.getInstance());
            ((TextView) setFont(context, container.findViewById(R.id.signature_date), FontHelper.FontStyle.LIGHT)).setText(df.format(report.getSignatureDate()));
        }
    }

    /**
     * Returns the same view it received, so the caller can cast it and call setText in one
     * expression.
     */
    protected View setFont(Context context, View view, FontHelper.FontStyle style) {
        FontHelper.setFont(context, view, style);
        return view;
    }

    protected void setResultItem(Context context, View item, String title, double value, double tolerance) {
        setResultItem(context, item, title, value, tolerance, UseBold.Yes);
    }

    /**
     * The row passes only when the absolute value is strictly below the tolerance. For example,
     * value -0.04 with tolerance 0.05 passes, while value 0.05 with tolerance 0.05 fails. Only the
     * title is shown, not the value. The item must be a ResultTableItemView or the cast throws.
     */
    protected void setResultItem(Context context, View item, String title, double value, double tolerance, UseBold bold) {
        ResultTableItemView resultItem = (ResultTableItemView) item;
        resultItem.setValue(title, Math.abs(value) < tolerance);
        if (bold == UseBold.Yes) {
            resultItem.setTypeface(FontLoader.getTypeface(context, 0));
        } else {
            resultItem.setTypeface(FontLoader.getTypeface(context, 2));
        }
    }

    protected void setTitleItem(Context context, View item, String title) {
        setTitleItem(context, item, title, UseBold.Yes);
    }

    /**
     * Sets only the title, with no pass/fail state, unlike the overloads that take a value or a
     * pass flag.
     */
    protected void setTitleItem(Context context, View item, String title, UseBold bold) {
        ResultTableItemView result = (ResultTableItemView) item;
        result.setValue(title);
        if (bold == UseBold.Yes) {
            result.setTypeface(FontLoader.getTypeface(context, 0));
        } else {
            result.setTypeface(FontLoader.getTypeface(context, 2));
        }
    }

    protected void setTitleItem(Context context, View item, String title, boolean pass) {
        setTitleItem(context, item, title, pass, UseBold.Yes);
    }

    /**
     * Same as the title-only overload, but the caller decides pass or fail directly instead of
     * comparing a value with a tolerance.
     */
    protected void setTitleItem(Context context, View item, String title, boolean pass, UseBold bold) {
        ResultTableItemView result = (ResultTableItemView) item;
        result.setValue(title, pass);
        if (bold == UseBold.Yes) {
            result.setTypeface(FontLoader.getTypeface(context, 0));
        } else {
            result.setTypeface(FontLoader.getTypeface(context, 2));
        }
    }

    /**
     * The view must be a TextView because the result of FontHelper.setFont is cast to one; true
     * selects BOLD and false selects LIGHT.
     */
    protected void setTextAndFont(Context context, View title, String label, boolean bold) {
        TextView textView = (TextView) FontHelper.setFont(context, title, bold ? FontHelper.FontStyle.BOLD : FontHelper.FontStyle.LIGHT);
        textView.setText(label);
    }

    protected void setFont(Context context, View label, boolean bold) {
        FontHelper.setFont(context, label, bold ? FontHelper.FontStyle.BOLD : FontHelper.FontStyle.LIGHT);
    }

    /**
     * Callback meant for code that needs the inflated report view.
     */
    public interface ReportLayoutInflatedListener {
        /**
         * Called once the report layout has been inflated.
         *
         * @param reportView The inflated report view
         */
        public void onReportLayoutInflated(View reportView);
    }
}
