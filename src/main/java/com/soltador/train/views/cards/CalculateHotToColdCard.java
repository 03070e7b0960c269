/*
 * Lets the user pick a hot and a cold report, loads each report's coupling rows, and writes cold
 * minus hot differences into the machine train's coupling targets. Report choices arrive as
 * broadcasts on "broadCastName" and "broadCastNameCold". These are registered in onViewCreated and
 * unregistered in onDestroyView. Each broadcast fills its card and reruns a shared CursorLoader
 * keyed on the shared report_id. onLoadFinished copies rows into the hot or cold list and enables
 * Calculate once both lists hold rows. The Calculate click writes the targets, returns the train
 * under MACHINE_TRAIN and finishes the activity.
 */
package com.soltador.train.views.cards;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.gc.materialdesign.views.ButtonRectangle;
import com.soltador.common.fragment.CommonCalculationsFragment;
import com.soltador.common.fragment.FontHandlingFragment;
import com.soltador.common.helper.FontHelper;
import com.soltador.train.FeetValuesAdapter;
import com.soltador.train.R;
import com.soltador.train.objects.MachineCoupling;
import com.soltador.train.objects.MachineTrain;
import com.soltador.train.objects.ResultAsFoundObject;
import com.soltador.train.persistence.contract.ReportCouplingContract;
import com.soltador.train.persistence.providers.reports.ReportsProvider;
import com.soltador.utilities.ValueFormatter;

import java.util.ArrayList;

/**
 * Lets the user pick a hot and a cold report and derives the coupling
 * target values from the difference of their as-found values.
 */
public class CalculateHotToColdCard extends FontHandlingFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * CalculateHotToColdActivity also uses this value as the fragment tag when it adds its
     * fragment.
     */
    public static final String TAG = "CalculateHotToColdCard";

    private static final String MACHINE_TRAIN = "MACHINE_TRAIN";

    ButtonRectangle btnCalculate;


    //These buttons and views are used for Hot to cold calculations
    ButtonRectangle button_included;

    RelativeLayout hot_button_view1;

    CardView hot_button_view2;

    ImageView hot_card_image;

    TextView hot_card_report_name;

    TextView hot_card_report_time;

    TextView hot_card_report_id;

    RelativeLayout cold_button_view1;

    CardView cold_button_view2;

    ImageView cold_card_image;

    TextView cold_card_report_name;

    TextView cold_card_report_time;

    TextView cold_card_report_id;

    /**
     * Both receivers write this field, so whichever broadcast arrived last decides which report
     * the next load queries.
     */
    String report_id;
    /**
     * A single loader id serves both hot and cold queries; onCreateLoader and onLoadFinished act
     * only on this id.
     */
    private static final int REPORT_ID_LOADER = 4542;
    ResultAsFoundObject HOT_RESULT_OBJECT = new ResultAsFoundObject();
    ResultAsFoundObject COLD_RESULT_OBJECT = new ResultAsFoundObject();


    /**
     * Holds the savedInstanceState passed to onCreateView and is handed to the loader as args,
     * which onCreateLoader does not read.
     */
    Bundle getBundleOBject;
    Cursor dataCursor;

    /**
     * Set from the broadcast extras; both must be true, checked through isReportCalculated, before
     * Calculate is enabled.
     */
    private boolean cold_report_received = false;
    private boolean hot_report_received = false;

    /**
     * These ids decide which list a finished load fills. A list is filled only while its id equals
     * 1, and the id is reset to 0 afterwards so a later load does not refill that list.
     */
    private int hot_report_received_id = 0;
    private int cold_report_received_id = 0;

    /**
     * Index i of each list is paired with coupling i in the calculate methods, so a list with
     * fewer rows than couplings makes get throw IndexOutOfBoundsException.
     */
    ArrayList<ResultAsFoundObject> hot_reports_objects = new ArrayList<>();
    ArrayList<ResultAsFoundObject> cold_reports_objects = new ArrayList<>();

    private FeetValuesAdapter mFeetValuesAdapter;
    private RecyclerView mRecyclerView;

    MachineTrain machineTrain;

    protected CommonCalculationsFragment mCalculateFragment;

    /**
     * Host callbacks; within this class only onHotPressed and onColdPressed are invoked, both from
     * the card click handlers.
     */
    public interface OnCalculateFeetValuesCardChangedListener
    {
        //This listener is used to notify the changes to the host activity
        void onNewValues(CalculateHotToColdCard calculateFragment);
        //These two methods will be called when the user selects hot reports or cold reports
        void onHotPressed();
        void onColdPressed();
        void onCalculatePressed();
        void onCardClicked(CalculateHotToColdCard feetValuesCard);
    }
    /**
     * Stays null until setListener is called, and the click handlers do nothing while it is null.
     */
    public OnCalculateFeetValuesCardChangedListener mOnCalculateFeetValuesCardChangedListener;

    public void setListener(OnCalculateFeetValuesCardChangedListener listener)
    {
        this.mOnCalculateFeetValuesCardChangedListener = listener;
    }

    /**
     * Handles a chosen hot report. It copies name, time, id and image from the extras into the hot
     * card, hides the empty selector, and reruns the query for that report id.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle extras = intent.getExtras();
            // getBoolean and getInt fall back to false and 0 when a key is absent, which leaves
            // the hot list unfilled by the next load.
            hot_report_received = extras.getBoolean("HOT_REPORT_RECEIVED");
            String report_name = extras.getString("REPORT_NAME");
            String report_updated_time = extras.getString("REPORT_TIME");
            report_id = extras.getString("HOT_REPORT_ID");
            hot_report_received_id = extras.getInt("HOT_REPORT_RECEIVED_ID");

            byte[] byteArray = extras.getByteArray("REPORT_IMAGE");
            // The image bytes must be present, because a null array makes byteArray.length throw
            // before the card is updated.
            Bitmap image = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
            hot_button_view1.setVisibility(View.GONE);
            hot_button_view2.setVisibility(View.VISIBLE);
            hot_card_report_name.setText(report_name);
            hot_card_report_time.setText(report_updated_time);
            hot_card_image.setImageBitmap(image);
            hot_card_report_id.setText(report_id);
            // Because report_id was just set, the rerun loader queries the rows of this hot
            // report.
            runQueryLoader(REPORT_ID_LOADER, getBundleOBject);

            // Calculate is disabled again until onLoadFinished has rows for both reports, so
            // picking a new report never leaves stale targets enabled.
            btnCalculate.setEnabled(false);


        }
    };

    /**
     * Handles a chosen cold report with the same flow as the hot receiver, reading COLD_-prefixed
     * keys and filling the cold card.
     */
    BroadcastReceiver broadcastReceiverCold = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle extras = intent.getExtras();
            cold_report_received = extras.getBoolean("COLD_REPORT_RECEIVED");
            String report_name = extras.getString("COLD_REPORT_NAME");
            String report_updated_time = extras.getString("COLD_REPORT_TIME");

            byte[] byteArray = extras.getByteArray("COLD_REPORT_IMAGE");
            report_id = extras.getString("COLD_REPORT_ID");
            cold_report_received_id = extras.getInt("COLD_REPORT_RECEIVED_ID");

            Bitmap image = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
            cold_button_view1.setVisibility(View.GONE);
            cold_button_view2.setVisibility(View.VISIBLE);
            cold_card_report_name.setText(report_name);
            cold_card_report_time.setText(report_updated_time);
            cold_card_image.setImageBitmap(image);
            runQueryLoader(REPORT_ID_LOADER, getBundleOBject);

            btnCalculate.setEnabled(false);


        }
    };

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> l = null;
        switch (id) {
            case REPORT_ID_LOADER:
                l = new CursorLoader(getContext(), ContentUris.withAppendedId(ReportsProvider.COUPLINGS_URI, Long.parseLong("2")), ReportCouplingContract.ALL_COLUMNS, "report_id = ?", new String[]{String.valueOf(report_id)}, null);
                break;
            default:
                break;
        }
        return l;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        switch (loader.getId()) {
            case REPORT_ID_LOADER:
                // An empty cursor leaves both lists and the button state unchanged.
                if (data.moveToFirst()) {

                    // The hot branch runs only for a load that follows a hot broadcast carrying id
                    // 1; zeroing the id means later loads, such as one for the cold report, skip
                    // it.
                    if ((hot_report_received)&&(hot_report_received_id==1))
                    {
                         hot_report_received_id =0;
                        hot_reports_objects.clear();
                        do {
                            ResultAsFoundObject resultAsFoundObject = new ResultAsFoundObject();
                            // Each cursor row becomes one coupling's as-found values, read by
                            // column index: 20 and 22 feed the vertical angle and offset, and 8
                            // and 10 the horizontal ones.
                            resultAsFoundObject.setVerticalAngleAsFound(data.getDouble(20));
                            resultAsFoundObject.setVerticalOffsetAsFound(data.getDouble(22));
                            resultAsFoundObject.setHorizontalAngleAsFound(data.getDouble(8));
                            resultAsFoundObject.setHorizontalOffsetAsFound(data.getDouble(10));
                            hot_reports_objects.add(resultAsFoundObject);
                        } while (data.moveToNext());
                    }
                    // The cold branch mirrors the hot one, gated by cold_report_received and
                    // cold_report_received_id.
                    if ((cold_report_received)&&(cold_report_received_id==1))
                    {
                        cold_report_received_id=0;
                        cold_reports_objects.clear();
                        do {
                            ResultAsFoundObject resultAsFoundObject = new ResultAsFoundObject();
                            resultAsFoundObject.setVerticalAngleAsFound(data.getDouble(20));
                            resultAsFoundObject.setVerticalOffsetAsFound(data.getDouble(22));
                            resultAsFoundObject.setHorizontalAngleAsFound(data.getDouble(8));
                            resultAsFoundObject.setHorizontalOffsetAsFound(data.getDouble(10));
                            cold_reports_objects.add(resultAsFoundObject);
                        } while (data.moveToNext());
                    }

                    // Example: a hot report loads 2 rows, then a cold report loads 2 rows. Both
                    // flags are then true and both lists non-empty, so Calculate is enabled after
                    // the second load.
                    if (isReportCalculated(cold_report_received,hot_report_received)
                            && !hot_reports_objects.isEmpty() && !cold_reports_objects.isEmpty()) {
                        btnCalculate.setEnabled(true);
                    }

                }
        }

    }

    /**
     * Stores the train under "ARG_MACHINE", the key onCreateView reads it from.
     */
    public static CalculateHotToColdCard newInstance(MachineTrain machineTrain) {
        Bundle args = new Bundle();
        args.putParcelable("ARG_MACHINE", machineTrain);
        CalculateHotToColdCard fragment = new CalculateHotToColdCard();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.calculate_hot_cold_card, container, false);
        btnCalculate = (ButtonRectangle) view.findViewById(R.id.calculate_button);

        // Kept only so runQueryLoader has a bundle to pass on; it is null on a first creation.
        getBundleOBject = savedInstanceState;

        machineTrain = getArguments().getParcelable("ARG_MACHINE");
        // Calculate stays disabled until both reports' rows have loaded.
        btnCalculate.setEnabled(false);

        AppCompatTextView hot_selector= (AppCompatTextView) setFont(view.findViewById(R.id.hot_selector), FontHelper.FontStyle.BOLD);

        Drawable right = AppCompatResources.getDrawable(getActivity(), R.drawable.ic_chevron_right_lightgrey_24px);
        // On API 17 and up the AppCompat chevron drawable is used; otherwise VectorDrawableCompat
        // inflates the same vector resource.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)hot_selector.setCompoundDrawablesRelativeWithIntrinsicBounds( null, null,
                right, null);
        else hot_selector.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, VectorDrawableCompat.create(getActivity().getResources(), R. drawable.ic_chevron_right_lightgrey_24px, null), null);


        AppCompatTextView cold_selector= (AppCompatTextView) setFont(view.findViewById(R.id.cold_selector), FontHelper.FontStyle.BOLD);
        Drawable drawable = AppCompatResources.getDrawable(getActivity(), R.drawable.ic_chevron_right_lightgrey_24px);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)cold_selector.setCompoundDrawablesRelativeWithIntrinsicBounds( null, null,
                drawable, null);
        else cold_selector.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, VectorDrawableCompat.create(getActivity().getResources(), R. drawable.ic_chevron_right_lightgrey_24px, null), null);

        // getCalculatedResults always returns a new bundle, so this handler finishes with
        // RESULT_OK and the train.
        btnCalculate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle result = getCalculatedResults();
                if (result != null) {
                    Intent data = new Intent();
                    data.putExtras(result);
                    getActivity().setResult(Activity.RESULT_OK, data);
                } else {
                    getActivity().setResult(Activity.RESULT_CANCELED);
                }
                getActivity().finish();
            }
        });

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroyView() {
        // These unregister calls pair with the two registrations in onViewCreated, so each view
        // creation and destruction registers and removes both receivers once.
        getActivity().unregisterReceiver(broadcastReceiver);
        getActivity().unregisterReceiver(broadcastReceiverCold);
        super.onDestroyView();
    }

    /**
     * Uses the activity's loader manager. It calls initLoader when no loader exists or it was
     * reset, and restartLoader otherwise, so a changed report_id triggers a new query.
     */
    private void runQueryLoader(int loaderId, Bundle args) {
        Loader<Cursor> loader = getActivity().getSupportLoaderManager().getLoader(loaderId);
        if (null == loader || loader.isReset()) {
            getActivity().getSupportLoaderManager().initLoader(loaderId, args, this);
        } else {
            getActivity().getSupportLoaderManager().restartLoader(loaderId, args, this);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        TextView title = (TextView) setFont(view.findViewById(R.id.title), FontHelper.FontStyle.BOLD);
        title.setText(getString(R.string.FeetValuesHeaderKey, ValueFormatter.getInstance(getActivity()).getOffsetUnit()));
        setFont(view.findViewById(R.id.hint), FontHelper.FontStyle.LIGHT);
        hot_button_view1 = (RelativeLayout)view.findViewById(R.id.hot_button);
        hot_button_view2 = (CardView) view.findViewById(R.id.hot_card_view);
        hot_card_image = (ImageView) view.findViewById(R.id.hot_report_image);
        hot_card_report_name = (TextView) view.findViewById(R.id.hot_report_name);
        hot_card_report_time = (TextView) view.findViewById(R.id.hot_report_date);
        hot_card_report_id = (TextView) view.findViewById(R.id.hot_report_selected_id);

        cold_button_view1 = (RelativeLayout)view.findViewById(R.id.cold_button);
        cold_button_view2 = (CardView) view.findViewById(R.id.cold_card_view);
        cold_card_image = (ImageView) view.findViewById(R.id.cold_report_imageView);
        cold_card_report_name = (TextView) view.findViewById(R.id.cold_report_name);
        cold_card_report_time = (TextView) view.findViewById(R.id.cold_report_time);
        cold_card_report_id = (TextView) view.findViewById(R.id.cold_report_selected_id);

        //Listen for the selected hot and cold reports
        getActivity().registerReceiver(broadcastReceiver, new IntentFilter("broadCastName"));
        // Registration happens after the card views are bound, because the receivers write into
        // them.
        getActivity().registerReceiver(broadcastReceiverCold, new IntentFilter("broadCastNameCold"));

        // Both the empty selector and the filled card ask the host for a hot report, so a chosen
        // report can be replaced.
        hot_button_view1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnCalculateFeetValuesCardChangedListener != null) {

                    mOnCalculateFeetValuesCardChangedListener.onHotPressed();
                }

            }
        });
        hot_button_view2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnCalculateFeetValuesCardChangedListener != null) {
                    mOnCalculateFeetValuesCardChangedListener.onHotPressed();

                }

            }
        });
        // Both the empty selector and the filled card ask the host for a cold report.
        cold_button_view1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnCalculateFeetValuesCardChangedListener != null) {
                    mOnCalculateFeetValuesCardChangedListener.onColdPressed();


                }
            }
        });
        cold_button_view2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnCalculateFeetValuesCardChangedListener != null) {
                    mOnCalculateFeetValuesCardChangedListener.onColdPressed();

                }
            }
        });

    }

    //Sets each coupling's targets to the cold minus hot as-found values
    public void calculateHotToColdMeasurement() {


        // Coupling i takes row i of both lists. For example, a cold vertical offset of 0.12 and a
        // hot one of 0.05 give a target vertical offset of 0.07.
        for (int i = 0; i < machineTrain.getCouplings().size(); i++) {
            machineTrain.getCouplings().get(i).setTargetVerticalAngle(calculateVerticalAngles(i));
            machineTrain.getCouplings().get(i).setTargetVerticalOffset(calculateVerticalOffsets(i));

            machineTrain.getCouplings().get(i).setTargetHorizontalAngle(calculateHorizontalAngles(i));
            machineTrain.getCouplings().get(i).setTargetHorizontalOffset(calculateHorizontalOffsets(i));
        }


    }

    public Bundle getCalculatedResults() {
        // The targets are written into machineTrain before it is bundled, so the returned train
        // carries them.
        calculateHotToColdMeasurement();
        Bundle result = new Bundle();
        result.putParcelable(MACHINE_TRAIN, machineTrain);
        return result;
    }


    //***************************To calculate Vertical Angles, Vertical Offsets, Horizontal Angles, Horizontal offsets**************************************************************************//

    public double calculateHorizontalAngles(int couplings) {
        // The checks cover only null lists, not empty ones. The lists are created at declaration,
        // so the subtraction runs and get throws IndexOutOfBoundsException when either list has no
        // row at this index.
        if ((hot_reports_objects != null) && (cold_reports_objects != null)) {

            return (cold_reports_objects.get(couplings).getHorizontalAngleAsFound() - hot_reports_objects.get(couplings).getHorizontalAngleAsFound());

        }
        return 0.0;
    }

    public double calculateHorizontalOffsets(int couplings) {
        if ((hot_reports_objects != null) && (cold_reports_objects != null)) {
            return (cold_reports_objects.get(couplings).getHorizontalOffsetAsFound() - hot_reports_objects.get(couplings).getHorizontalOffsetAsFound());
        }
        return 0.0;
    }

    public double calculateVerticalAngles(int couplings) {
        if ((hot_reports_objects != null) && (cold_reports_objects != null)) {
            return (cold_reports_objects.get(couplings).getVerticalAngleAsFound() - hot_reports_objects.get(couplings).getVerticalAngleAsFound());

        }
        return 0.0;
    }

    public double calculateVerticalOffsets(int couplings) {

        if ((hot_reports_objects != null) && (cold_reports_objects != null)) {
            return (cold_reports_objects.get(couplings).getVerticalOffsetAsFound() - hot_reports_objects.get(couplings).getVerticalOffsetAsFound());
        }
        return 0.0;
    }

    /**
     * Returns true only when both the cold and hot flags are set.
     */
    public boolean isReportCalculated(boolean cold, boolean hot)
    {
        if (cold && hot)
        {
            return true;
        }
        return false;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
}
