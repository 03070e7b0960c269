/*
 * Fills an inflated alignment report for a machine train from a TrainReport. One entry point
 * inflates the report layout asynchronously and hands the view to the base class's inflated
 * listener. attachReportData then writes the header, company, device serials, photos and result
 * images on page one, one coupling table per coupling on page two, and the distance diagram,
 * signature and notes on page three, and it shows or hides an extra-photos page. Every number
 * passes through the shared ValueFormatter with the report's display unit, and each in-tolerance
 * flag compares a raw value's magnitude with its coupling's tolerance. A second createReportView
 * fills a tolerance and serial layout from the first two couplings, and each page header pass also
 * stores the machine UUID in a global field.
 */
package com.soltador.train.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.asynclayoutinflater.view.AsyncLayoutInflater;

import com.soltador.GlobalValues;
import com.soltador.common.helper.CommonReportFragmentHelper;
import com.soltador.common.helper.FontHelper;
import com.soltador.common.view.ResultTableItemView;
import com.soltador.objects.ReportPicture;
import com.soltador.train.R;
import com.soltador.train.objects.MachineTrain;
import com.soltador.train.objects.MachineTrainMeasurementResult;
import com.soltador.train.objects.ReportComponent;
import com.soltador.train.objects.ReportCoupling;
import com.soltador.train.objects.TrainReport;
import com.soltador.utilities.ImageHelper;
import com.soltador.utilities.ValueFormatter;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Specializes the shared report helper for TrainReport. setFont, setResultItem, setTitleItem,
 * updateReportValues and the inflated listener come from the base class. Results of setFont are
 * cast to TextView or ResultTableItemView and used at once, so these calls rely on it returning
 * the view it was given.
 */
public class ReportFragmentHelper extends CommonReportFragmentHelper<TrainReport> {

    /**
     * Positions in the machine's coupling list. The tolerance page and setupResult read from both,
     * so those paths need at least two couplings.
     */
    private static final int COUPLING_A = 0;
    private static final int COUPLING_B = 1;

    /**
     * AsyncLayoutInflater inflates off the main thread, so this method returns at once and the
     * listener runs later. Callers must not expect the view right after the call. reportFrame only
     * supplies layout parameters; the inflated view is not attached, so whoever receives
     * onReportLayoutInflated has to add it.
     */
    @Override
    public void createReportView(final Context context, ViewGroup reportFrame) {
        // Inflate the report layout asynchronously and notify the listener when done

        AsyncLayoutInflater asyncLayoutInflater = new AsyncLayoutInflater(context);
        asyncLayoutInflater.inflate(R.layout.report, reportFrame,
                new AsyncLayoutInflater.OnInflateFinishedListener() {
                    @Override
                    public void onInflateFinished(@NonNull View view, int resid, @Nullable ViewGroup parent) {
                        getReportLayoutInflatedListener().onReportLayoutInflated(view);
                    }
                });
    }

    /**
     * Writes the logo, report name, machine id and formatted report date into one page's header.
     * It runs once per page because each page layout carries its own copy of these views. It also
     * sets GlobalValues.reportMachineUUID, so that shared field holds the machine of the report
     * rendered most recently.
     */
    private void setPageHeader(TrainReport report, View renderedView, Context context) {
        // The logo filename is resolved to a full path before decoding. If decoding fails,
        // BitmapFactory returns null and the logo stays visible but blank. A null filename hides
        // the view with GONE, which frees its space.
        if (report.getCompany().getLogoFilename() != null) {
            String pictureFullPath = ImageHelper.generateFullPath(context, report.getCompany().getLogoFilename());
            Bitmap bmp = BitmapFactory.decodeFile(pictureFullPath);
            ((ImageView) renderedView.findViewById(R.id.corporate_logo)).setImageBitmap(bmp);
            renderedView.findViewById(R.id.corporate_logo).setVisibility(View.VISIBLE);
        } else {
            renderedView.findViewById(R.id.corporate_logo).setVisibility(View.GONE);
        }
        // TextUtils.isEmpty treats null and "" alike, so a missing or blank name collapses the
        // name view.
        if (!TextUtils.isEmpty(report.getName())) {
            ((TextView) setFont(context, renderedView.findViewById(R.id.report_name), FontHelper.FontStyle.BOLD)).setText(report.getName());
            renderedView.findViewById(R.id.report_name).setVisibility(View.VISIBLE);
        } else {
            renderedView.findViewById(R.id.report_name).setVisibility(View.GONE);
        }

        ((TextView) setFont(context, renderedView.findViewById(R.id.machine_id), FontHelper.FontStyle.LIGHT)).setText(report.getMachine().getMachineId());

        // attachReportData renders four pages, so this is written four times with the same value
        // per report.
        GlobalValues.reportMachineUUID = report.getMachine().getMachineUuid();

        // Use the default date format for each language
        SimpleDateFormat df = new SimpleDateFormat();
        // The no-argument SimpleDateFormat uses the default locale's pattern and symbols, and the
        // calendar from Calendar.getInstance uses the default time zone. The text therefore has
        // both a date part and a time part in local form.
        df.setCalendar(Calendar.getInstance());
        df.toLocalizedPattern();
        String redoneSpecificFormat = df.format(report.getDate());
        ((TextView) setFont(context, renderedView.findViewById(R.id.date), FontHelper.FontStyle.LIGHT)).setText(redoneSpecificFormat);


    }

    /**
     * Fills one coupling-table row: the title, the as-found and as-corrected cells with a pass
     * flag, the tolerance and the target. A value passes only when its magnitude is strictly below
     * tolerance, so with a tolerance of 0.05 an as-found value of -0.04 passes and -0.05 fails.
     * gapDiameter only affects rows that take the gap branch.
     */
    private void setupCouplingRow(@NonNull Context context, @NonNull ValueFormatter valueFormatter, @NonNull TableRow row, RowType rowType, double gapDiameter, String title, double asFound, double asCorrected, double tolerance, double target, ValueFormatter.DisplayUnit displayUnit) {
        ((TextView) setFont(context, row.findViewById(R.id.title), FontHelper.FontStyle.LIGHT)).setText(title);
        // Offset rows format all four cells with fromOffsetValue, and gapDiameter goes only into
        // the log line.
        if (rowType == RowType.OFFSET) {
            Log.d("ReportFragmentHelper","INELSE GAP "+ gapDiameter);

            ((ResultTableItemView) setFont(context, row.findViewById(R.id.as_found), FontHelper.FontStyle.LIGHT)).setValue(
                    valueFormatter.fromOffsetValue(asFound, false, displayUnit), Math.abs(asFound) < tolerance);
            ((ResultTableItemView) setFont(context, row.findViewById(R.id.as_corrected), FontHelper.FontStyle.LIGHT)).setValue(
                    valueFormatter.fromOffsetValue(asCorrected, false, displayUnit), Math.abs(asCorrected) < tolerance);
            ((TextView) setFont(context, row.findViewById(R.id.tolerances), FontHelper.FontStyle.LIGHT)).setText(valueFormatter.fromOffsetValue(tolerance, false, displayUnit));
            ((TextView) setFont(context, row.findViewById(R.id.target_values), FontHelper.FontStyle.LIGHT)).setText(valueFormatter.fromOffsetValue(target, false, displayUnit));
        } else {
            // The gap formatting is chosen only when the title text contains the gap label.
            // generateCouplingTable builds angle titles from SettingsGapKey when the report uses
            // gap. All other angle rows are formatted as angles.
            if ((title.contains(context.getString(R.string.SettingsGapKey)))) {
                Log.d("ReportFragmentHelper","INIF GAP " + gapDiameter);
                // The gap diameter scaling depends on the report's display unit
                if (displayUnit == ValueFormatter.DisplayUnit.SYSTEM_DEFAULT) {


                    // This branch and the one below read the report's stored display unit. With
                    // the system default, the locale decides. Metric locales pass the diameter
                    // unchanged; others pass it multiplied by 3.9, so a diameter of 100 is passed
                    // as 390.
                    if (ValueFormatter.isMetricDefaultForThisLocale()) {
                        Log.d("ReportFragmentHelper","INIF GAP Metric defualt locale "+ gapDiameter);

                        ((ResultTableItemView) setFont(context, row.findViewById(R.id.as_found), FontHelper.FontStyle.LIGHT)).setValue(
                                valueFormatter.fromGapValue(asFound, gapDiameter, false, displayUnit), Math.abs(asFound) < tolerance);
                        ((ResultTableItemView) setFont(context, row.findViewById(R.id.as_corrected), FontHelper.FontStyle.LIGHT)).setValue(
                                valueFormatter.fromGapValue(asCorrected, gapDiameter, false, displayUnit), Math.abs(asCorrected) < tolerance);
                    } else {
                        Log.d("ReportFragmentHelper","INIF GAP Metric not defualt locale "+ gapDiameter);

                        ((ResultTableItemView) setFont(context, row.findViewById(R.id.as_found), FontHelper.FontStyle.LIGHT)).setValue(
                                valueFormatter.fromGapValue(asFound, gapDiameter * 3.9, false, displayUnit), Math.abs(asFound) < tolerance);
                        ((ResultTableItemView) setFont(context, row.findViewById(R.id.as_corrected), FontHelper.FontStyle.LIGHT)).setValue(
                                valueFormatter.fromGapValue(asCorrected, gapDiameter * 3.9, false, displayUnit), Math.abs(asCorrected) < tolerance);
                    }
                } else {
                    // With an explicit stored unit, only METRIC passes the diameter unchanged, and
                    // every other unit takes the 3.9 factor. METRIC and SYSTEM_DEFAULT in a metric
                    // locale therefore send identical arguments to fromGapValue.
                    if (displayUnit==ValueFormatter.DisplayUnit.METRIC) {
                        Log.d("ReportFragmentHelper","INIF GAP Metric  locale "+ gapDiameter);

                        ((ResultTableItemView) setFont(context, row.findViewById(R.id.as_found), FontHelper.FontStyle.LIGHT)).setValue(
                                valueFormatter.fromGapValue(asFound, gapDiameter, false, displayUnit), Math.abs(asFound) < tolerance);
                        ((ResultTableItemView) setFont(context, row.findViewById(R.id.as_corrected), FontHelper.FontStyle.LIGHT)).setValue(
                                valueFormatter.fromGapValue(asCorrected, gapDiameter, false, displayUnit), Math.abs(asCorrected) < tolerance);
                    }else{
                        Log.d("ReportFragmentHelper","INIF GAP Non Metric locale"+ gapDiameter);
                        ((ResultTableItemView) setFont(context, row.findViewById(R.id.as_found), FontHelper.FontStyle.LIGHT)).setValue(
                                valueFormatter.fromGapValue(asFound, gapDiameter * 3.9, false, displayUnit), Math.abs(asFound) < tolerance);
                        ((ResultTableItemView) setFont(context, row.findViewById(R.id.as_corrected), FontHelper.FontStyle.LIGHT)).setValue(
                                valueFormatter.fromGapValue(asCorrected, gapDiameter * 3.9, false, displayUnit), Math.abs(asCorrected) < tolerance);
                    }
                }
            } else {
                // Plain angle rows format the raw angles. In both the gap and angle branches, the
                // tolerance and target cells below still go through fromAngleValue rather than
                // fromGapValue, and the pass flag always compares raw numbers, not formatted text.
                Log.d("ReportFragmentHelper","INELSE GAP "+ gapDiameter);

                ((ResultTableItemView) setFont(context, row.findViewById(R.id.as_found), FontHelper.FontStyle.LIGHT)).setValue(
                        valueFormatter.fromAngleValue(asFound, false, displayUnit), Math.abs(asFound) < tolerance);
                ((ResultTableItemView) setFont(context, row.findViewById(R.id.as_corrected), FontHelper.FontStyle.LIGHT)).setValue(
                        valueFormatter.fromAngleValue(asCorrected, false, displayUnit), Math.abs(asCorrected) < tolerance);
            }
            ((TextView) setFont(context, row.findViewById(R.id.tolerances), FontHelper.FontStyle.LIGHT)).setText(valueFormatter.fromAngleValue(tolerance, false, displayUnit));
            ((TextView) setFont(context, row.findViewById(R.id.target_values), FontHelper.FontStyle.LIGHT)).setText(valueFormatter.fromAngleValue(target, false, displayUnit));
        }
    }

    /**
     * Inflates one coupling's table without attaching it; parent only supplies the context and
     * layout params, and the caller adds the result to the couplings container. The four rows are
     * looked up by id in the order vertical offset, vertical angle, horizontal offset, horizontal
     * angle, and each gets the matching getters of the coupling plus its diameter.
     */
    private View generateCouplingTable(@NonNull ViewGroup parent, @NonNull ReportCoupling coupling, @NonNull ValueFormatter valueFormatter, boolean usesGap, ValueFormatter.DisplayUnit displayUnit) {
        Log.d("ReportFragmentHelper","diameter "+coupling.getDiameter());
        Context context = parent.getContext();
        LayoutInflater inf = LayoutInflater.from(context);
        View table = inf.inflate(R.layout.report_coupling_table, parent, false);

        // In gap mode the angle rows use the offset unit for displayUnit; otherwise they use the
        // angle unit for displayUnit. The offset rows always use the offset unit for displayUnit.
        String offsetUnit = usesGap ? valueFormatter.getOffsetUnit(displayUnit) : valueFormatter.getAngleUnit(displayUnit);
        String angleUnit = offsetUnit;
        // The offset rows' postfix always uses the offset unit, while angleUnitPostfix follows the
        // gap choice made above.
        String offsetUnitPostfix = " (" + valueFormatter.getOffsetUnit(displayUnit) + ")";
        String angleUnitPostfix = " (" + angleUnit + ")";

        // Coupling key
        ((TextView) setFont(context, table.findViewById(R.id.header_row).findViewById(R.id.title), FontHelper.FontStyle.LIGHT)).setText(context.getString(R.string.CouplingKey, coupling.getCouplingKey()));

        // Vertical offset row
        TableRow row = table.findViewById(R.id.v_offset);
        setupCouplingRow(context, valueFormatter, row, RowType.OFFSET, coupling.getDiameter(), context.getString(R.string.ResultVOffsetKey) + offsetUnitPostfix, coupling.getVerticalOffsetAsFound(), coupling.getVerticalOffsetAsCorrected(), coupling.getToleranceOffset(), coupling.getTargetVerticalOffset(), displayUnit);

        // Vertical angle row
        row = table.findViewById(R.id.v_angle);
        // In gap mode the title is "V-" plus the gap label plus the unit. That title contains the
        // gap label, which sends setupCouplingRow into gap formatting using this coupling's
        // diameter.
        setupCouplingRow(context, valueFormatter, row, RowType.ANGLE, coupling.getDiameter(), usesGap ? "V-" + context.getString(R.string.SettingsGapKey) + angleUnitPostfix : context.getString(R.string.ResultVAngleKey) + angleUnitPostfix, coupling.getVerticalAngleAsFound(), coupling.getVerticalAngleAsCorrected(), coupling.getToleranceAngle(), coupling.getTargetVerticalAngle(), displayUnit);

        // Horizontal offset row
        row = table.findViewById(R.id.h_offset);
        setupCouplingRow(context, valueFormatter, row, RowType.OFFSET, coupling.getDiameter(), context.getString(R.string.ResultHOffsetKey) + offsetUnitPostfix, coupling.getHorizontalOffsetAsFound(), coupling.getHorizontalOffsetAsCorrected(), coupling.getToleranceOffset(), coupling.getTargetHorizontalOffset(), displayUnit);

        // Horizontal angle row
        row = table.findViewById(R.id.h_angle);
        // Mirrors the vertical angle row: "H-" plus the gap label in gap mode, so this row is
        // formatted as a gap as well.
        setupCouplingRow(context, valueFormatter, row, RowType.ANGLE, coupling.getDiameter(), usesGap ? "H-" + context.getString(R.string.SettingsGapKey) + angleUnitPostfix : context.getString(R.string.ResultHAngleKey) + angleUnitPostfix, coupling.getHorizontalAngleAsFound(), coupling.getHorizontalAngleAsCorrected(), coupling.getToleranceAngle(), coupling.getTargetHorizontalAngle(), displayUnit);
        return table;
    }

    /**
     * Inflates a coupling diagram without attaching it and fills two distances: F2 to C from the
     * stationary unit and C to F1 from the movable unit. Both are formatted as distances in the
     * given display unit.
     */
    private View composeCouplingView(Context context, ViewGroup parent, ReportComponent stationary_unit, ReportComponent movable_unit, ValueFormatter valueFormatter, ValueFormatter.DisplayUnit displayUnit) {
        LayoutInflater inf = LayoutInflater.from(context);
        View view = inf.inflate(R.layout.report_coupling, parent, false);

        ((TextView) setFont(context, view.findViewById(R.id.distance_f2_c), FontHelper.FontStyle.LIGHT)).setText(valueFormatter.fromDistanceValue(stationary_unit.getLengthF2ToC(), false, displayUnit));
        ((TextView) setFont(context, view.findViewById(R.id.distance_c_f1), FontHelper.FontStyle.LIGHT)).setText(valueFormatter.fromDistanceValue(movable_unit.getLengthCToF1(), false, displayUnit));

        return view;
    }

    /**
     * Inflates the layout passed in, fills only the unit's F1-to-F2 length, and returns the view
     * unattached.
     */
    private View composeComponentView(Context context, int layout, ViewGroup parent, ReportComponent unit, ValueFormatter valueFormatter, ValueFormatter.DisplayUnit displayUnit) {
        LayoutInflater inf = LayoutInflater.from(context);
        View view = inf.inflate(layout, parent, false);

        ((TextView) setFont(context, view.findViewById(R.id.distance_f1_f2), FontHelper.FontStyle.LIGHT)).setText(valueFormatter.fromDistanceValue(unit.getLengthF1ToF2(), false, displayUnit));

        return view;
    }

    /**
     * Fills an already inflated report by looking up each page by id and writing into it. The
     * display unit is read once and passed to every formatter call, so all pages use the same
     * unit.
     */
    @Override
    public void attachReportData(View renderedView, TrainReport report) {
        Log.d("ReportFragmentHelper", "report " + report.getMachine());
        Context context = renderedView.getContext();

        ValueFormatter.DisplayUnit displayUnit = report.getDisplayUnit();
        ValueFormatter valueFormatter = ValueFormatter.getInstance(context);

        // Report page 1
        View page1 = renderedView.findViewById(R.id.report_page_1);
        setPageHeader(report, page1, context);

        ((TextView) setFont(context, page1.findViewById(R.id.company), FontHelper.FontStyle.LIGHT)).setText(report.getCompany().getCompany());
        ((TextView) setFont(context, page1.findViewById(R.id.operator), FontHelper.FontStyle.LIGHT)).setText(report.getCompany().getOperator());
        ((TextView) setFont(context, page1.findViewById(R.id.softfoot), FontHelper.FontStyle.LIGHT)).setText(context.getString(report.getMachine().isSoftFootCheckPerformed() ? R.string.YesKey : R.string.NoKey));
        ((TextView) setFont(context, page1.findViewById(R.id.stationary).findViewById(R.id.title), FontHelper.FontStyle.LIGHT)).setText(context.getString(R.string.ReportStationaryUnitKey));
        // A null or empty serial shows the KeyNotSet string instead of leaving the field blank;
        // the movable unit below follows the same rule.
        if (!TextUtils.isEmpty(report.getSerialDeviceUnitS())) {
            ((TextView) setFont(context, page1.findViewById(R.id.stationary).findViewById(R.id.unit), FontHelper.FontStyle.LIGHT)).setText(report.getSerialDeviceUnitS());
        } else {
            ((TextView) setFont(context, page1.findViewById(R.id.stationary).findViewById(R.id.unit), FontHelper.FontStyle.LIGHT)).setText(context.getString(R.string.KeyNotSet));
        }

        ((TextView) setFont(context, page1.findViewById(R.id.movable).findViewById(R.id.title), FontHelper.FontStyle.LIGHT)).setText(context.getString(R.string.ReportMovableUnitKey));
        if (!TextUtils.isEmpty(report.getSerialDeviceUnitM())) {
            ((TextView) setFont(context, page1.findViewById(R.id.movable).findViewById(R.id.unit), FontHelper.FontStyle.LIGHT)).setText(report.getSerialDeviceUnitM());
        } else {
            ((TextView) setFont(context, page1.findViewById(R.id.movable).findViewById(R.id.unit), FontHelper.FontStyle.LIGHT)).setText(context.getString(R.string.KeyNotSet));
        }
        // The machine photo path is decoded as stored, with no full-path step as for the logo.
        // Without a photo, the placeholder frame is set but the view is made INVISIBLE, so it
        // keeps its space, unlike the logo, which uses GONE.
        if (report.getMachine().getPhotoData() != null) {
            Bitmap photo = BitmapFactory.decodeFile(report.getMachine().getPhotoData());
            ((ImageView) page1.findViewById(R.id.machine_photo)).setImageBitmap(photo);
            page1.findViewById(R.id.machine_photo).setVisibility(View.VISIBLE);
        } else {
            ((ImageView) page1.findViewById(R.id.machine_photo)).setImageResource(R.drawable.photo_frame);
            page1.findViewById(R.id.machine_photo).setVisibility(View.INVISIBLE);
        }

        // Results
        setFont(context, page1.findViewById(R.id.result_found_title), FontHelper.FontStyle.BOLD);
        // Result images are written only when a path exists. With null, the ImageView keeps
        // whatever the layout or an earlier call put there.
        if (report.getResultImageDataAsFound() != null) {
            ((ImageView) page1.findViewById(R.id.result_found_image)).setImageBitmap(BitmapFactory.decodeFile(report.getResultImageDataAsFound()));
        }
        setFont(context, page1.findViewById(R.id.result_corrected_title), FontHelper.FontStyle.BOLD);
        if (report.getResultImageDataAsCorrected() != null) {
            ((ImageView) page1.findViewById(R.id.result_corrected_image)).setImageBitmap(BitmapFactory.decodeFile(report.getResultImageDataAsCorrected()));
        }

        // Report page 2
        View page2 = renderedView.findViewById(R.id.report_page_2);
        setPageHeader(report, page2, context);

        LinearLayout couplingsLayout = page2.findViewById(R.id.couplings_container);

        // Clearing first means that calling this again on the same view does not stack a second
        // set of coupling tables.
        couplingsLayout.removeAllViews();

        for (int i = 0; i < report.getMachine().getCouplings().size(); i++) {
            // Each table is inflated against renderedView only for layout params and then added to
            // couplingsLayout. The cast assumes the list holds ReportCoupling objects, and tables
            // appear in list order.
            View table = generateCouplingTable((ViewGroup) renderedView, (ReportCoupling) report.getMachine().getCouplings().get(i), valueFormatter, report.isUsesGap(), displayUnit);
            couplingsLayout.addView(table);
        }

        // Report page 3
        View page3 = renderedView.findViewById(R.id.report_page_3);
        setPageHeader(report, page3, context);

        // Distances
        FrameLayout distancesLayout = page3.findViewById(R.id.report_distances);

        // The coupling count selects the distance diagram. loadDistancesView adds the view into
        // distancesLayout itself, so its return value is not needed here.
        loadDistancesView(context, report.getMachine().getCouplings().size(), distancesLayout, valueFormatter, report.getMachine(), displayUnit);


        // SimpleDateFormat.getDateInstance gives the default locale's default date style, with no
        // time part. Without a signature file, both the image and the date are cleared so that
        // earlier content does not remain.
        if (report.getSignatureFile() != null) {
            ((ImageView) page3.findViewById(R.id.signature_image)).setImageBitmap(BitmapFactory.decodeFile(report.getSignatureFile()));
            DateFormat format = SimpleDateFormat.getDateInstance();
            format.setCalendar(Calendar.getInstance());
            ((TextView) setFont(context, page3.findViewById(R.id.signature_date), FontHelper.FontStyle.LIGHT)).setText(format.format(report.getSignatureDate()));
        } else {
            ((ImageView) page3.findViewById(R.id.signature_image)).setImageBitmap(null);
            ((TextView) page3.findViewById(R.id.signature_date)).setText(null);

        }

        ((TextView) setFont(context, page3.findViewById(R.id.notes), FontHelper.FontStyle.LIGHT)).setText(report.getNotes() != null ? report.getNotes() : "");

        // Extra photos
        View extraPhotosPage = renderedView.findViewById(R.id.report_extra_photos_page);

        // The name is first written here in LIGHT, then setPageHeader below writes the same view
        // again in BOLD under the same empty check, so the bold header style is what stays.
        if (!TextUtils.isEmpty(report.getName())) {
            ((TextView) setFont(context, extraPhotosPage.findViewById(R.id.report_name), FontHelper.FontStyle.LIGHT)).setText(report.getName());
            extraPhotosPage.findViewById(R.id.report_name).setVisibility(View.VISIBLE);
        } else {
            extraPhotosPage.findViewById(R.id.report_name).setVisibility(View.GONE);
        }
        setPageHeader(report, extraPhotosPage, context);

        // An empty list hides the page outright. Otherwise the page stays visible only if at least
        // one listed photo's file exists on disk.
        if (report.getExtraPhotos().size() > 0) {
            TableLayout extraImageTable = renderedView.findViewById(R.id.report_extra_photos);
            int nbrOfPhotosPerRow = context.getResources().getInteger(R.integer.extra_reports_per_row);
            // Starts true and becomes false at the first existing file. For example, three entries
            // whose files are all missing leave it true and hide the page.
            boolean hideExtraPhotosPage = true;

            for (int i = 0; i < report.getExtraPhotos().size(); i++) {
                ReportPicture reportPicture = report.getExtraPhotos().get(i);
                if (reportPicture != null && !TextUtils.isEmpty(reportPicture.getPhotoData())) {
                    String pic = reportPicture.getPhotoData();
                    if (new File(reportPicture.getPhotoData()).exists()) {
                        hideExtraPhotosPage = false;
                        // The photo index picks the cell by integer division. With two photos per
                        // row from the resource, index 3 goes to row 1, column 1, and index 4 goes
                        // to row 2, column 0. The table layout must hold enough rows and cells for
                        // every index used.
                        int pictureIndex = reportPicture.getPhotoIndex();
                        int col = pictureIndex % nbrOfPhotosPerRow;
                        int row = pictureIndex / nbrOfPhotosPerRow;
                        ((ImageView) ((TableRow) extraImageTable.getChildAt(row)).getChildAt(col)).setImageBitmap(BitmapFactory.decodeFile(pic));
                    } else {
                        // A listed photo whose file is missing clears the cell at its photo
                        // index.
                        int col = reportPicture.getPhotoIndex() % nbrOfPhotosPerRow;
                        int row = reportPicture.getPhotoIndex() / nbrOfPhotosPerRow;
                        ((ImageView) ((TableRow) extraImageTable.getChildAt(row)).getChildAt(col)).setImageBitmap(null);
                    }
                } else {
                    // Null entries and entries with an empty path clear the cell at list position
                    // i, not at a photo index.
                    int col = i % nbrOfPhotosPerRow;
                    int row = i / nbrOfPhotosPerRow;
                    ((ImageView) ((TableRow) extraImageTable.getChildAt(row)).getChildAt(col)).setImageBitmap(null);
                }
            }
            if (hideExtraPhotosPage) {
                extraPhotosPage.setVisibility(View.GONE);
            } else {
                extraPhotosPage.setVisibility(View.VISIBLE);
            }

        } else {
            extraPhotosPage.setVisibility(View.GONE);
        }
    }

    /**
     * Chooses the distance diagram for 1 to 5 couplings, fills it, adds it to frame and returns
     * it. Coupling k lies between components k-1 and k, so n couplings read components 0 through
     * n, and the machine needs at least n+1 components.
     */
    private View loadDistancesView(Context context, int nbrOfCouplings, ViewGroup frame, ValueFormatter valueFormatter, MachineTrain machine, ValueFormatter.DisplayUnit displayUnit) {
        LayoutInflater inflater = LayoutInflater.from(context);

        View distanceView = null;

        // Counts outside 1 to 5 match no case here, so distanceView stays null and the filling
        // switch below writes nothing.
        switch (nbrOfCouplings) {
            case 1:
                distanceView = inflater.inflate(R.layout.report_couplings_1, frame, false);
                break;
            case 2:
                distanceView = inflater.inflate(R.layout.report_couplings_2, frame, false);
                break;
            case 3:
                distanceView = inflater.inflate(R.layout.report_couplings_3, frame, false);
                break;
            case 4:
                distanceView = inflater.inflate(R.layout.report_couplings_4, frame, false);
                break;
            case 5:
                distanceView = inflater.inflate(R.layout.report_couplings_5, frame, false);
                break;
        }

        // Each case falls through to fill in the distances of all lower couplings as well
        switch (nbrOfCouplings) {
            // Each case fills three views from two components and then falls into the next lower
            // case. For three couplings, cases 3, 2 and 1 run, writing distance_10 down to
            // distance_1 and reading components 3, 2, 1 and 0.
            case 5:
                ReportComponent unit0 = (ReportComponent) machine.getComponents().get(5);
                ReportComponent unit0b = (ReportComponent) machine.getComponents().get(4);

                ((TextView) setFont(context, distanceView.findViewById(R.id.distance_16), FontHelper.FontStyle.LIGHT)).setText(valueFormatter.fromDistanceValue(unit0.getLengthF1ToF2(), false, displayUnit));
                ((TextView) setFont(context, distanceView.findViewById(R.id.distance_15), FontHelper.FontStyle.LIGHT)).setText(valueFormatter.fromDistanceValue(unit0.getLengthCToF1(), false, displayUnit));
                ((TextView) setFont(context, distanceView.findViewById(R.id.distance_14), FontHelper.FontStyle.LIGHT)).setText(valueFormatter.fromDistanceValue(unit0b.getLengthF2ToC(), false, displayUnit));
            case 4:

                ReportComponent unit1 = (ReportComponent) machine.getComponents().get(4);
                ReportComponent unit1b = (ReportComponent) machine.getComponents().get(3);

                ((TextView) setFont(context, distanceView.findViewById(R.id.distance_13), FontHelper.FontStyle.LIGHT)).setText(valueFormatter.fromDistanceValue(unit1.getLengthF1ToF2(), false, displayUnit));
                ((TextView) setFont(context, distanceView.findViewById(R.id.distance_12), FontHelper.FontStyle.LIGHT)).setText(valueFormatter.fromDistanceValue(unit1.getLengthCToF1(), false, displayUnit));
                ((TextView) setFont(context, distanceView.findViewById(R.id.distance_11), FontHelper.FontStyle.LIGHT)).setText(valueFormatter.fromDistanceValue(unit1b.getLengthF2ToC(), false, displayUnit));
            case 3:
                ReportComponent unit2 = (ReportComponent) machine.getComponents().get(3);
                ReportComponent unit2b = (ReportComponent) machine.getComponents().get(2);

                ((TextView) setFont(context, distanceView.findViewById(R.id.distance_10), FontHelper.FontStyle.LIGHT)).setText(valueFormatter.fromDistanceValue(unit2.getLengthF1ToF2(), false, displayUnit));
                ((TextView) setFont(context, distanceView.findViewById(R.id.distance_9), FontHelper.FontStyle.LIGHT)).setText(valueFormatter.fromDistanceValue(unit2.getLengthCToF1(), false, displayUnit));
                ((TextView) setFont(context, distanceView.findViewById(R.id.distance_8), FontHelper.FontStyle.LIGHT)).setText(valueFormatter.fromDistanceValue(unit2b.getLengthF2ToC(), false, displayUnit));
            case 2:
                ReportComponent unit3 = (ReportComponent) machine.getComponents().get(2);
                ReportComponent unit3b = (ReportComponent) machine.getComponents().get(1);

                ((TextView) setFont(context, distanceView.findViewById(R.id.distance_7), FontHelper.FontStyle.LIGHT)).setText(valueFormatter.fromDistanceValue(unit3.getLengthF1ToF2(), false, displayUnit));
                ((TextView) setFont(context, distanceView.findViewById(R.id.distance_6), FontHelper.FontStyle.LIGHT)).setText(valueFormatter.fromDistanceValue(unit3.getLengthCToF1(), false, displayUnit));
                ((TextView) setFont(context, distanceView.findViewById(R.id.distance_5), FontHelper.FontStyle.LIGHT)).setText(valueFormatter.fromDistanceValue(unit3b.getLengthF2ToC(), false, displayUnit));
            case 1:
                // The first coupling, special case
                ReportComponent unit4 = (ReportComponent) machine.getComponents().get(1);
                // Only this case writes four values. The extra distance_1 takes the F1-to-F2
                // length of component 0, the first unit in the chain, which no higher case covers.
                ReportComponent unit4b = (ReportComponent) machine.getComponents().get(0);

                ((TextView) setFont(context, distanceView.findViewById(R.id.distance_4), FontHelper.FontStyle.LIGHT)).setText(valueFormatter.fromDistanceValue(unit4.getLengthF1ToF2(), false, displayUnit));
                ((TextView) setFont(context, distanceView.findViewById(R.id.distance_3), FontHelper.FontStyle.LIGHT)).setText(valueFormatter.fromDistanceValue(unit4.getLengthCToF1(), false, displayUnit));
                ((TextView) setFont(context, distanceView.findViewById(R.id.distance_2), FontHelper.FontStyle.LIGHT)).setText(valueFormatter.fromDistanceValue(unit4b.getLengthF2ToC(), false, displayUnit));
                ((TextView) setFont(context, distanceView.findViewById(R.id.distance_1), FontHelper.FontStyle.LIGHT)).setText(valueFormatter.fromDistanceValue(unit4b.getLengthF1ToF2(), false, displayUnit));
                break;
        }
        // Any exception from addView is printed and swallowed so that rendering continues, and
        // distanceView is returned either way.
        try {
            frame.addView(distanceView);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return distanceView;
    }

    /**
     * Fills a tolerance and serial layout for a report. Because the root is non-null, View.inflate
     * attaches each layout to reportContainer and returns reportContainer itself. Both variables
     * therefore refer to the container, every findViewById searches both inflated pages, and each
     * call appends two more layouts.
     */
    @Override
    public View createReportView(Context context, TrainReport report, ViewGroup reportContainer){
        View page1Container = View.inflate(context, R.layout.report_page1, reportContainer);
        View page2Container = View.inflate(context, R.layout.report_page2, reportContainer);

        ValueFormatter.DisplayUnit displayUnit = report.getDisplayUnit();
        ValueFormatter valueFormatter = ValueFormatter.getInstance(context);

        // The soft-foot row is forced visible and shows yes or no from the machine's soft-foot
        // flag.
        page2Container.findViewById(R.id.soft_foot_check_row).setVisibility(View.VISIBLE);
        ((TextView) page2Container.findViewById(R.id.soft_foot_check)).setText(context.getString(report.getMachine().isSoftFootCheckPerformed() ? R.string.YesKey : R.string.NoKey));

        // Setup result header fonts
        TextView reportTitle = page2Container.findViewById(R.id.title_page2).findViewById(R.id.report_title);
        TextView reportSubTitle = page2Container.findViewById(R.id.title_page2).findViewById(R.id.report_subtitle);
        setFont(context, reportTitle, FontHelper.FontStyle.BOLD);
        setFont(context, reportSubTitle, FontHelper.FontStyle.BOLD);

        // Set values
        updateReportValues(context, report, page1Container);
        updateReportValues(context, report, page2Container);


        // Tolerances come from couplings 0 and 1 only. The angle tolerance is always formatted
        // with fromAngleValue, whether or not the report uses gap.
        MachineTrain machine = report.getMachine();

        ((TextView) setFont(context, page1Container.findViewById(R.id.speed_a), FontHelper.FontStyle.LIGHT)).setText(machine.getCouplings().get(COUPLING_A).getToleranceRpm());
        ((TextView) setFont(context, page1Container.findViewById(R.id.speed_b), FontHelper.FontStyle.LIGHT)).setText(machine.getCouplings().get(COUPLING_B).getToleranceRpm());
        ((TextView) setFont(context, page1Container.findViewById(R.id.angular_error_a), FontHelper.FontStyle.LIGHT)).setText(valueFormatter.fromAngleValue(machine.getCouplings().get(COUPLING_A).getToleranceAngle(), false, displayUnit));
        ((TextView) setFont(context, page1Container.findViewById(R.id.angular_error_b), FontHelper.FontStyle.LIGHT)).setText(valueFormatter.fromAngleValue(machine.getCouplings().get(COUPLING_B).getToleranceAngle(), false, displayUnit));
        ((TextView) setFont(context, page1Container.findViewById(R.id.offset_a), FontHelper.FontStyle.LIGHT)).setText(valueFormatter.fromOffsetValue(machine.getCouplings().get(COUPLING_A).getToleranceOffset(), false, displayUnit));
        ((TextView) setFont(context, page1Container.findViewById(R.id.offset_b), FontHelper.FontStyle.LIGHT)).setText(valueFormatter.fromOffsetValue(machine.getCouplings().get(COUPLING_B).getToleranceOffset(), false, displayUnit));

        // Each serial field is set only when its own serial is non-null.
        if (report.getSerialDeviceUnitS() != null) {
            ((TextView) setFont(context, page1Container.findViewById(R.id.serial_no_unit_s), FontHelper.FontStyle.LIGHT)).setText(report.getSerialDeviceUnitS());
        }
        // An empty serial is still written here, while attachReportData shows KeyNotSet for empty
        // serials. A null serial leaves the layout's existing text.
        if (report.getSerialDeviceUnitM() != null) {
            ((TextView) setFont(context, page1Container.findViewById(R.id.serial_no_unit_m), FontHelper.FontStyle.LIGHT)).setText(report.getSerialDeviceUnitM());
        }

        ((TextView) page1Container.findViewById(R.id.angular_error_title)).setText(context.getResources().getString(R.string.ToleranceAngularErrorKey, valueFormatter.getAngleUnit(displayUnit)));
        ((TextView) page1Container.findViewById(R.id.offset_title)).setText(context.getResources().getString(R.string.ToleranceOffsetKey, valueFormatter.getOffsetUnit(displayUnit)));

        // The container itself is returned, holding both inflated pages.
        return reportContainer;
    }

    /**
     * Writes the four result column titles. Each title is a direction label, a newline, then
     * either the offset label filled with offsetUnit or, for angles, the gap label with angleUnit
     * in parentheses in gap mode or the angle label filled with angleUnit otherwise. The units are
     * used exactly as the caller passes them.
     */
    private void setupResultTitles(Context context, View view, String angleUnit, String offsetUnit, boolean usesGap) {
        ((TextView) setFont(context, view.findViewById(R.id.vertical_offset_title), FontHelper.FontStyle.LIGHT)).setText(context.getResources().getString(R.string.ReportVerticalKey) + "\n" + context.getResources().getString(R.string.ReportOffsetKey, offsetUnit));
        ((TextView) setFont(context, view.findViewById(R.id.horizontal_offset_title), FontHelper.FontStyle.LIGHT)).setText(context.getResources().getString(R.string.ReportHorizontalKey) + "\n" + context.getResources().getString(R.string.ReportOffsetKey, offsetUnit));
        if (usesGap) {
            ((TextView) setFont(context, view.findViewById(R.id.vertical_angle_title), FontHelper.FontStyle.LIGHT)).setText(context.getResources().getString(R.string.ReportVerticalKey) + "\n" + context.getResources().getString(R.string.SettingsGapKey) + " (" + angleUnit + ")");
            ((TextView) setFont(context, view.findViewById(R.id.horizontal_angle_title), FontHelper.FontStyle.LIGHT)).setText(context.getResources().getString(R.string.ReportHorizontalKey) + "\n" + context.getResources().getString(R.string.SettingsGapKey) + " (" + angleUnit + ")");
        } else {
            ((TextView) setFont(context, view.findViewById(R.id.vertical_angle_title), FontHelper.FontStyle.LIGHT)).setText(context.getResources().getString(R.string.ReportVerticalKey) + "\n" + context.getResources().getString(R.string.ReportAngleKey, angleUnit));
            ((TextView) setFont(context, view.findViewById(R.id.horizontal_angle_title), FontHelper.FontStyle.LIGHT)).setText(context.getResources().getString(R.string.ReportHorizontalKey) + "\n" + context.getResources().getString(R.string.ReportAngleKey, angleUnit));
        }
    }

    /**
     * Fills the eight result cells for couplings A and B, then the title with an overall pass
     * flag. setResultItem receives the formatted text, the raw value and the matching tolerance
     * for each cell.
     */
    private void setupResult(Context context, View view,
                             TrainReport report, MachineTrainMeasurementResult a, MachineTrainMeasurementResult b,
                             String title) {
        boolean usesGap = report.isUsesGap();

        ValueFormatter valueFormatter = ValueFormatter.getInstance(context);
        ValueFormatter.DisplayUnit displayUnit = report.getDisplayUnit();

        // The first tolerance values
        double toleranceAngleA = report.getMachine().getCouplings().get(COUPLING_A).getToleranceAngle();
        double toleranceAngleB = report.getMachine().getCouplings().get(COUPLING_B).getToleranceAngle();
        double toleranceOffsetA = report.getMachine().getCouplings().get(COUPLING_A).getToleranceOffset();
        double toleranceOffsetB = report.getMachine().getCouplings().get(COUPLING_B).getToleranceOffset();

        // In gap mode the coupling diameter is passed without scaling, unlike setupCouplingRow,
        // which multiplies it by 3.9 for non-metric units. Offset cells below use fromOffsetValue
        // in both modes.
        if (usesGap) {
            setResultItem(context, view.findViewById(R.id.v_angle_a),
                    valueFormatter.fromGapValue(a.getVerticalAngle(), report.getMachine().getCouplings().get(COUPLING_A).getDiameter(), false, displayUnit),
                    a.getVerticalAngle(), toleranceAngleA, CommonReportFragmentHelper.UseBold.No);
            setResultItem(context, view.findViewById(R.id.h_angle_a),
                    valueFormatter.fromGapValue(a.getHorizontalAngle(), report.getMachine().getCouplings().get(COUPLING_A).getDiameter(), false, displayUnit),
                    a.getHorizontalAngle(), toleranceAngleA, CommonReportFragmentHelper.UseBold.No);
            setResultItem(context, view.findViewById(R.id.v_angle_b),
                    valueFormatter.fromGapValue(b.getVerticalAngle(), report.getMachine().getCouplings().get(COUPLING_B).getDiameter(), false, displayUnit),
                    b.getVerticalAngle(), toleranceAngleB, CommonReportFragmentHelper.UseBold.No);
            setResultItem(context, view.findViewById(R.id.h_angle_b),
                    valueFormatter.fromGapValue(b.getHorizontalAngle(), report.getMachine().getCouplings().get(COUPLING_B).getDiameter(), false, displayUnit),
                    b.getHorizontalAngle(), toleranceAngleB, CommonReportFragmentHelper.UseBold.No);
        } else {
            setResultItem(context, view.findViewById(R.id.v_angle_a),
                    valueFormatter.fromAngleValue(a.getVerticalAngle(), false, displayUnit),
                    a.getVerticalAngle(), toleranceAngleA, CommonReportFragmentHelper.UseBold.No);
            setResultItem(context, view.findViewById(R.id.h_angle_a),
                    valueFormatter.fromAngleValue(a.getHorizontalAngle(), false, displayUnit),
                    a.getHorizontalAngle(), toleranceAngleA, CommonReportFragmentHelper.UseBold.No);
            setResultItem(context, view.findViewById(R.id.v_angle_b),
                    valueFormatter.fromAngleValue(b.getVerticalAngle(), false, displayUnit),
                    b.getVerticalAngle(), toleranceAngleB, CommonReportFragmentHelper.UseBold.No);
            setResultItem(context, view.findViewById(R.id.h_angle_b),
                    valueFormatter.fromAngleValue(b.getHorizontalAngle(), false, displayUnit),
                    b.getHorizontalAngle(), toleranceAngleB, CommonReportFragmentHelper.UseBold.No);
        }

        setResultItem(context, view.findViewById(R.id.v_offset_a),
                valueFormatter.fromOffsetValue(a.getVerticalOffset(), false, displayUnit),
                a.getVerticalOffset(), toleranceOffsetA, CommonReportFragmentHelper.UseBold.No);
        setResultItem(context, view.findViewById(R.id.h_offset_a),
                valueFormatter.fromOffsetValue(a.getHorizontalOffset(), false, displayUnit),
                a.getHorizontalOffset(), toleranceOffsetA, CommonReportFragmentHelper.UseBold.No);
        setResultItem(context, view.findViewById(R.id.v_offset_b),
                valueFormatter.fromOffsetValue(b.getVerticalOffset(), false, displayUnit),
                b.getVerticalOffset(), toleranceOffsetB, CommonReportFragmentHelper.UseBold.No);
        setResultItem(context, view.findViewById(R.id.h_offset_b),
                valueFormatter.fromOffsetValue(b.getHorizontalOffset(), false, displayUnit),
                b.getHorizontalOffset(), toleranceOffsetB, CommonReportFragmentHelper.UseBold.No);

        // The comparison is strict. With toleranceAngleA at 0.05, a vertical angle of 0.02 and a
        // horizontal angle of exactly 0.05 make this false, because 0.05 is not below 0.05.
        boolean betweenAngleLimits = Math.abs(a.getVerticalAngle()) < toleranceAngleA
                && Math.abs(a.getHorizontalAngle()) < toleranceAngleA
                && Math.abs(b.getVerticalAngle()) < toleranceAngleB
                && Math.abs(b.getHorizontalAngle()) < toleranceAngleB;

        boolean betweenOffsetLimits = Math.abs(a.getVerticalOffset()) < toleranceOffsetA
                && Math.abs(a.getHorizontalOffset()) < toleranceOffsetA
                && Math.abs(b.getVerticalOffset()) < toleranceOffsetB
                && Math.abs(b.getHorizontalOffset()) < toleranceOffsetB;

        // The title passes only when every angle and every offset is within limits, so one value
        // out of range marks the whole result.
        setTitleItem(context, view.findViewById(R.id.title), title, betweenOffsetLimits && betweenAngleLimits);
    }

    /**
     * Selects offset or angle handling in setupCouplingRow. A gap row is an ANGLE row whose title
     * contains the gap label.
     */
    private enum RowType {
        OFFSET, ANGLE
    }
}
