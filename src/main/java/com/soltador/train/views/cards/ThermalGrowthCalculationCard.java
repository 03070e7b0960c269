/*
 * Lets the user enter thermal growth at each machine foot and turns it into target angle and
 * offset values for every coupling of a machine train. The train arrives as a parcelable argument
 * and feeds a horizontal list of components. The list's adapter calls back into this card after
 * each edit, and the card enables Calculate only once the adapter reports that every property is
 * set. Pressing Calculate writes the targets into the train's couplings, returns the train to the
 * calling activity as its result and finishes that activity.
 */
package com.soltador.train.views.cards;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gc.materialdesign.views.ButtonRectangle;
import com.soltador.common.fragment.FontHandlingFragment;
import com.soltador.common.helper.FontHelper;
import com.soltador.train.R;
import com.soltador.train.ThermalGrowthComponentAdapter;
import com.soltador.train.objects.MachineComponent;
import com.soltador.train.objects.MachineCoupling;
import com.soltador.train.objects.MachineTrain;
import com.soltador.utilities.Log;
import com.soltador.utilities.ValueFormatter;

import java.util.List;

public class ThermalGrowthCalculationCard<T extends MachineTrain> extends FontHandlingFragment implements ThermalGrowthComponentAdapter.ValuesUpdatedListener {
    public static final String TAG = "ThermalGrowthCalculationCard";
    public static final String ARG_MACHINE = "ARG_MACHINE";
    private T machineTrain;
    private RecyclerView rvComponents;
    private ButtonRectangle btnCalculate;
    private TextView tvGrowthAtFeetLabel;
    private ValueFormatter mValueFormatter;


    /**
     * Key for the train in the result bundle, so whatever reads the activity result must use the
     * same string.
     */
    private String MACHINE_TRAIN = "MACHINE_TRAIN";


    /**
     * Stores the train under ARG_MACHINE, and onCreateView reads it back from the arguments, so
     * the card must be created through this method.
     */
    public static ThermalGrowthCalculationCard newInstance(MachineTrain mMachine) {
        Bundle args = new Bundle();
        args.putParcelable(ARG_MACHINE, mMachine);
        ThermalGrowthCalculationCard fragment = new ThermalGrowthCalculationCard();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.thermal_growth_calculation_card, container, false);
        rvComponents = (RecyclerView) rootView.findViewById(R.id.components);
        btnCalculate = (ButtonRectangle) rootView.findViewById(R.id.btnCalculate);
        tvGrowthAtFeetLabel = (TextView) rootView.findViewById(R.id.tvGrowthAtFeetLabel);
        mValueFormatter = ValueFormatter.getInstance(getActivity());


        LinearLayoutManager layoutManager
                = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);


        // The card computes on and returns this instance, so the result carries whatever the
        // adapter edited in it.
        this.machineTrain = getArguments().getParcelable(ARG_MACHINE);
        ThermalGrowthComponentAdapter adapter = new ThermalGrowthComponentAdapter(machineTrain);
        rvComponents.setAdapter(adapter);
        rvComponents.setLayoutManager(layoutManager);



        rvComponents.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // A fling takes focus away from the RecyclerView and from its focused child, so no
                // field in an item keeps focus while items move.
                if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
                    Log.d(TAG, "onScrollStateChanged FLING " + newState);
                    View view = recyclerView.getFocusedChild();
                    recyclerView.clearFocus();

                    Log.d(TAG, "onScrollStateChanged FLING view focus  " + view);

                    if (view != null) {
                        view.clearFocus();
                    }

                } else if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    Log.d(TAG, "onScrollStateChanged SCROLL " + newState);

                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (dy > 0) {
                    Log.d(TAG, "onScrollStateChanged Scroll UP " + dy + " dx " + dx);
                } else {
                    Log.d(TAG, "onScrollStateChanged Scroll down " + dy + " " + dx);
                }
            }
        });

        // Makes the adapter report each edit back through valuesUpdated, which re-evaluates the
        // Calculate button.
        adapter.valuesUpdatedListener = this;
        rootView.findViewById(R.id.btnCalculate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The targets are written into the couplings before the train is bundled and
                // handed to the activity as an OK result.
                Bundle results = getCalculatedResults();
                if (results != null) {
                    Intent data = new Intent();
                    data.putExtras(results);
                    getActivity().setResult(Activity.RESULT_OK, data);
                } else {
                    getActivity().setResult(Activity.RESULT_CANCELED);
                }
                getActivity().finish();
            }
        });

        return rootView;
    }

    public Bundle getCalculatedResults() {

        // Must run before the train is bundled, or the couplings would go back without the newly
        // computed targets.
        calculateOffsetAngleFromFeet(machineTrain);
        for (MachineCoupling coupling : machineTrain.getCouplings()) {
            Log.d(TAG, "MachineTRain ThermalGroeth " + coupling.getTargetHorizontalAngle() + " " + coupling.getTargetHorizontalOffset() + " " + coupling.getTargetVerticalAngle() + " " + coupling.getTargetVerticalOffset());
        }

        Bundle results = new Bundle();
        results.putParcelable(MACHINE_TRAIN, machineTrain);
        return results;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String s = "mm";


        Log.d(TAG, "mValueFormatter.getDistancesUnit() " + mValueFormatter.getDistancesUnit());
        Log.d(TAG, "ValueFormatter.getInstance(getContext()).getDisplayUnit()) " + ValueFormatter.getInstance(getContext()).getDisplayUnit());

        ValueFormatter.DisplayUnit displayUnit = mValueFormatter.getDisplayUnit();
        ValueFormatter.DisplayUnit displayUnit1 = mValueFormatter.resolveSystemDefaultUnit(displayUnit);
        Log.d(TAG, "resolveSystemDefaultUnit " + displayUnit1);
        // Only the two imperial units change the label, and every other resolved unit, metric
        // included, falls through to "mm".
        switch (displayUnit1) {
            default:
                s = "mm";
                break;
            case IMPERIAL_MILS:
                s = "mils";
                break;
            case IMPERIAL_THOU:
                s = "thou";
                break;

        }
        tvGrowthAtFeetLabel.setText(getString(R.string.ThermalGrowthAtFeetKey, s));
        setFont(tvGrowthAtFeetLabel, FontHelper.FontStyle.LIGHT);

    }

    public void updateCalculateButton() {
        // Assumes the adapter set in onCreateView, and the button stays disabled until that
        // adapter says every component property is filled in.
        btnCalculate.setEnabled(((ThermalGrowthComponentAdapter) rvComponents.getAdapter()).allPropertiesSet());
    }

    @Override
    public void valuesUpdated() {
        updateCalculateButton();
    }


    /**
     * Needs at least one more component than there are couplings, because coupling i sits between
     * component i and component i+1. A zero foot distance gives an infinite or NaN slope, since
     * the division is done in double.
     */
    private void calculateOffsetAngleFromFeet(MachineTrain mMachine) {
        List<MachineComponent> components = mMachine.getComponents();

        // vertical
        double v0 = 0, g_v_B = 0;
        // The slope of a component is its growth difference between the two feet divided by their
        // distance. For example, feet growth of 0.1 and 0.3 over 1000 gives 0.0002.
        v0 = (components.get(0).getFeetGrowth2V() - components.get(0).getFeetGrowth1V()) / components.get(0).getLengthF1ToF2();

        // horizontal
        double h0 = 0, g_h_B = 0;
        h0 = (components.get(0).getFeetGrowth2H() - components.get(0).getFeetGrowth1H()) / components.get(0).getLengthF1ToF2();
        int i = 0;
        for (MachineCoupling coupling : mMachine.getCouplings()) {

            // Slope of the component on the far side of this coupling, worked out the same way for
            // each axis.
            g_v_B = (components.get(i + 1).getFeetGrowth2V() - components.get(i + 1).getFeetGrowth1V()) / components.get(i + 1).getLengthF1ToF2();
            g_h_B = (components.get(i + 1).getFeetGrowth2H() - components.get(i + 1).getFeetGrowth1H()) / components.get(i + 1).getLengthF1ToF2();
            Log.d(TAG, "components.get(i + 1).getFeetGrowth2V() " + components.get(i + 1).getFeetGrowth2V());
            Log.d(TAG, "components.get(i + 1).getFeetGrowth1V() " + components.get(i + 1).getFeetGrowth1V());
            Log.d(TAG, "components.get(i + 1).getLengthF1ToF2() " + components.get(i + 1).getLengthF1ToF2());

            Log.d(TAG, "i+1 " + (i + 1));

            Log.d(TAG, "i+1 " + i + "1 v1 " + g_v_B + " v0 " + v0);

            // vertical
            coupling.setTargetVerticalAngle(v0 - g_v_B);
            // Extends the near component's foot 2 growth forward to the coupling and the far
            // component's foot 1 growth back to it, then takes the difference. For example, 0.3 +
            // 200·0.0002 = 0.34 minus 0.2 − 300·0 = 0.2 gives 0.14. The angle is the near slope
            // minus the far slope.
            coupling.setTargetVerticalOffset((components.get(i).getFeetGrowth2V() + (components.get(i).getLengthF2ToC() * v0) - (
                    components.get(i + 1).getFeetGrowth1V() - components.get(i + 1).getLengthCToF1() * g_v_B
            )));

            //horizontal
            coupling.setTargetHorizontalAngle(h0 - g_h_B);
            coupling.setTargetHorizontalOffset((components.get(i).getFeetGrowth2H() + (components.get(i).getLengthF2ToC() * h0) - (
                    components.get(i + 1).getFeetGrowth1H() - components.get(i + 1).getLengthCToF1() * g_h_B
            )));


            Log.d(TAG, "coupling.setTargetVerticalAngle " + coupling.getTargetVerticalAngle());
            Log.d(TAG, "coupling.setTargetVerticalOffset " + coupling.getTargetVerticalOffset());
            Log.d(TAG, "coupling.setTargetHorizontalAngle " + coupling.getTargetHorizontalAngle());
            Log.d(TAG, "coupling.setTargetHorizontalOffset " + coupling.getTargetHorizontalOffset());

            i++;
            // The far component becomes the near one of the next coupling, so its slope is reused
            // rather than recomputed.
            v0 = g_v_B;
            h0 = g_h_B;

        }
    }
}
