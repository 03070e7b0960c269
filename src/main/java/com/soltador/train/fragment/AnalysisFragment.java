/*
 * Shows a machine train analysis as a row of numbered component panels separated by lettered
 * coupling labels, each panel showing horizontal and vertical offsets for its two feet and a lock
 * button for each foot. The TrainCalculation comes in through the fragment arguments. The panels
 * are built in onCreateView into mComponents, which onViewCreated, toggleLock and updateComponents
 * then index by component number minus one. Tapping a lock button runs toggleLock, which keeps at
 * most two feet locked, stores them in both the calculation and the AnalysisView, and refreshes
 * every readout. Feet are addressed by a locked foot index where component c has index 2c-2 for
 * FOOT_1 and 2c-1 for FOOT_2, and the adjustment button passes the two locked indices to the host
 * activity.
 */
package com.soltador.train.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.gc.materialdesign.views.ButtonRectangle;
import com.soltador.calculation.Point3d;
import com.soltador.calculation.TrainCalculation;
import com.soltador.common.helper.FontHelper;
import com.soltador.train.R;
import com.soltador.utilities.Log;
import com.soltador.utilities.ValueFormatter;
import com.soltador.view.AnalysisView;

public class AnalysisFragment extends Fragment {

    private static final String TAG = AnalysisFragment.class.getSimpleName();

    /**
     * FOOT_1 is 2 and also serves as the number of feet per component in the index arithmetic
     * below, so changing it shifts every locked foot index.
     */
    private static final int FOOT_1 = 2;

    /**
     * FOOT_2 is 1; together with FOOT_1 it makes componentName * 2 - foot give the even index to
     * FOOT_1 and the odd index to FOOT_2.
     */
    private static final int FOOT_2 = 1;

    private static final String ARG_TRAIN_CALCULATION = "ARG_TRAIN_CALCULATION";

    private LinearLayout mContainer;

    private TrainCalculation mTrainCalculation;

    private AnalysisView mAnalysisView;

    /**
     * Holds one entry per component, with slot 0 for component 1; it is sized to couplings + 1 in
     * onCreateView.
     */
    private ComponentHolder mComponents[];

    /**
     * The host activity, cast in onAttach; it receives the locked feet when the adjustment button
     * is pressed.
     */
    private OnAnalysisFragmentChangedListener mListener;

    private ValueFormatter mValueFormatter;

    private ButtonRectangle mAdjustButton;

    /**
     * Marks an empty locked foot slot; being negative, it fails the range check in
     * resolveComponentNumberFromLockedFoot, so initFootValue skips it.
     */
    private static final int FOOT_UNLOCKED = -1;

    /**
     * Packs the train calculation as a parcelable argument, which onCreate reads back under the
     * same key.
     */
    public static AnalysisFragment newInstance(TrainCalculation machineTrain) {
        AnalysisFragment fragment = new AnalysisFragment();

        Bundle arguments = new Bundle();
        arguments.putParcelable(ARG_TRAIN_CALCULATION, machineTrain);

        fragment.setArguments(arguments);

        return fragment;
    }

    public AnalysisFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null) {
            mTrainCalculation = arguments.getParcelable(ARG_TRAIN_CALCULATION);
        }

        mValueFormatter = ValueFormatter.getInstance(getActivity());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement the listener; a failing cast is rethrown with a
            // message naming the activity.
            mListener = (OnAnalysisFragmentChangedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnAnalysisFragmentChangedListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_analysis, container, false);

        // Views alternate component, coupling, component, so n couplings give n + 1 components and
        // 2n + 1 views in all.
        int couplings = mTrainCalculation.getNbrOfCouplings();
        int components = (mTrainCalculation.getNbrOfCouplings() + 1);
        mComponents = new ComponentHolder[components];

        mContainer = (LinearLayout) view.findViewById(R.id.container);

        // Even positions are components numbered (i / 2) + 1 and odd positions are couplings
        // numbered i / 2; with two couplings, i = 0..4 yields component 1, coupling A, component
        // 2, coupling B, component 3.
        for (int i = 0; i < components + couplings; i++) {
            if (i % 2 == 0) {
                // component
                mContainer.addView(setupComponentView(inflater, (i / 2) + 1));
            } else {
                // coupling
                mContainer.addView(setupCouplingView(inflater, mContainer, i / 2));
            }
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mAnalysisView = (AnalysisView) view.findViewById(R.id.analysis_view);

        // Setup the horizontal and vertical definitions for both start and end view button groupings
        View start_keys = view.findViewById(R.id.analyze_keys_start);
        FontHelper.setFont(getActivity(), start_keys.findViewById(R.id.v), FontHelper.FontStyle.BOLD);
        FontHelper.setFont(getActivity(), start_keys.findViewById(R.id.h), FontHelper.FontStyle.BOLD);

        View end_keys = view.findViewById(R.id.analyze_keys_end);
        FontHelper.setFont(getActivity(), end_keys.findViewById(R.id.v), FontHelper.FontStyle.BOLD);
        FontHelper.setFont(getActivity(), end_keys.findViewById(R.id.h), FontHelper.FontStyle.BOLD);

        // Setup the adjustment button
        mAdjustButton = (ButtonRectangle) FontHelper.setFont(view.getContext(),
                view.findViewById(R.id.adjustment_button), FontHelper.FontStyle.BOLD);
        mAdjustButton.setText(getString(R.string.AlignKey));
        // Reads the locked indices from the calculation at click time, so the activity gets
        // whatever toggleLock last stored.
        mAdjustButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                mListener.onFeetSelected(mTrainCalculation.getLockedFoot1(),
                        mTrainCalculation.getLockedFoot2());
            }
        });
        mAdjustButton.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.green_mid));

        // mComponents was filled in onCreateView, which runs before this, so the stored locked
        // feet can be shown on their buttons; an empty slot (-1) is ignored by initFootValue.
        initFootValue(mTrainCalculation.getLockedFoot1());
        initFootValue(mTrainCalculation.getLockedFoot2());

        updateComponents();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Locked feet are updated in the calculation before the AnalysisView is set up from it, so
        // the drawing and the readouts reflect the same pair.
        mTrainCalculation.updateLockedFeetConditionally();
        mAnalysisView.setup(mTrainCalculation);
        updateComponents();
    }

    /**
     * Keeps references to one component panel's four offset labels and two lock buttons, so later
     * updates need no further view lookups.
     */
    private class ComponentHolder {
        private TextView mFoot1H;
        private TextView mFoot1V;
        private TextView mFoot2H;
        private TextView mFoot2V;

        private ButtonRectangle mLock1;

        private ButtonRectangle mLock2;

        ComponentHolder(final View view, int componentNumber) {

            // Hold a reference for future updates
            // Foot 1
            View foot1View = view.findViewById(R.id.foot_1);
            mFoot1V = (TextView) FontHelper.setFont(view.getContext(), foot1View.findViewById(R.id.vertical),
                    FontHelper.FontStyle.BOLD);
            mLock1 = (ButtonRectangle) FontHelper.setFont(view.getContext(), foot1View.findViewById(R.id.lock)
                    , FontHelper.FontStyle.BOLD);
            // The component number is stored in the button tag and read back on click, so the same
            // listener shape serves every component.
            mLock1.setTag(componentNumber);
            mLock1.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    int tag = (Integer) v.getTag();
                    toggleLock(tag, FOOT_1);
                }
            });
            mFoot1H = (TextView) FontHelper.setFont(view.getContext(), foot1View.findViewById(R.id.horizontal),
                    FontHelper.FontStyle.BOLD);

            // Component Name
            TextView componentNameView = (TextView) FontHelper.setFont(view.getContext(), view.findViewById(R.id.component),
                    FontHelper.FontStyle.BOLD);
            componentNameView.setText(Integer.toString(componentNumber));

            // Foot 2
            View foot2View = view.findViewById(R.id.foot_2);
            mFoot2V = (TextView) FontHelper.setFont(view.getContext(), foot2View.findViewById(R.id.vertical),
                    FontHelper.FontStyle.BOLD);
            mLock2 = (ButtonRectangle) FontHelper.setFont(view.getContext(), foot2View.findViewById(R.id.lock),
                    FontHelper.FontStyle.BOLD);
            mLock2.setTag(componentNumber);
            mLock2.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    int tag = (Integer) v.getTag();
                    toggleLock(tag, FOOT_2);
                }
            });
            mFoot2H = (TextView) FontHelper.setFont(view.getContext(), foot2View.findViewById(R.id.horizontal),
                    FontHelper.FontStyle.BOLD);
        }

        void setFoot1Horizontal(double label) {
            mFoot1H.setText(mValueFormatter.fromOffsetValue(label));
        }

        void setFoot2Horizontal(double label) {
            mFoot2H.setText(mValueFormatter.fromOffsetValue(label));
        }

        void setFoot1Vertical(double label) {
            mFoot1V.setText(mValueFormatter.fromOffsetValue(label));
        }

        void setFoot2Vertical(double label) {
            mFoot2V.setText(mValueFormatter.fromOffsetValue(label));
        }


    }

    private View setupComponentView(LayoutInflater layoutInflater, int componentName) {
        View view = layoutInflater.inflate(R.layout.analyze_component_view, mContainer, false);

        // Component numbers start at 1, so the holder goes into slot componentName - 1.
        mComponents[componentName - 1] = new ComponentHolder(view, componentName);
        return view;
    }

    private View setupCouplingView(LayoutInflater layoutInflater, ViewGroup container,
                                   int couplingName) {
        // Adding 65 maps coupling 0 to 'A', coupling 1 to 'B', and so on.
        String couplingNameStr = Character.toString((char)(couplingName + 65));
        TextView couplingNameView = (TextView)
                layoutInflater.inflate(R.layout.analyze_coupling_view, mContainer, false);
        couplingNameView = (TextView) FontHelper.setFont(container.getContext(), couplingNameView, FontHelper.FontStyle.BOLD);
        couplingNameView.setText(couplingNameStr);

        return couplingNameView;
    }

    /**
     * Takes a locked foot index and shows the matching lock button as locked.
     * Invalid indices are ignored.
     * @param footValue the locked foot index
     */
    private void initFootValue(int footValue) {
        Log.v(TAG, "initFootValue() " + footValue);
        int componentName;
        // An out-of-range index, including FOOT_UNLOCKED, makes the resolver throw, and the method
        // returns without touching any button. For index 3 the component is (3 + 1) / 2 = 2 and
        // the foot is 2 - 3 % 2 = 1 (FOOT_2), so component 2's mLock2 is shown locked.
        try {
            componentName = resolveComponentNumberFromLockedFoot(footValue);
        } catch (RuntimeException e) {
            return;
        }
        int component = componentName - 1;

        if (resolveFootValueFromLockedIndex(footValue) == FOOT_1) {
            lockButton(mComponents[component].mLock1);
        } else  {
            lockButton(mComponents[component].mLock2);
        }
    }

    /**
     * Takes a typical component and a foot value 1 or 2 and will return the index of that particular foot value formatted onto the axis
     * for example the foot value passed in would have both of it's feet represented as 0,1, 2,3, 4,5, etc.
     *
     * @param componentName the component name of the foot wanting to be calculated
     * @param foot          the foot value of that particular component name
     * @return the locked foot index
     */
    private int resolveLockedFootIndex(int componentName, int foot) {

        // Valid components run from 1 to couplings + 1.
        if (componentName < 1 || componentName > mTrainCalculation.getNbrOfCouplings() + 1) {
            throw new RuntimeException("Cannot resolve this component, it doesn't exist!");
        }

        if (foot != FOOT_1 && foot != FOOT_2) {
            throw new RuntimeException("Only foot 1 (" + FOOT_2 + ") or foot 2 (" + FOOT_1 + ") exist per component");
        }

        // Component 3 with FOOT_1 (2) gives 3 * 2 - 2 = 4, and with FOOT_2 (1) gives 5.
        return componentName * 2 - foot;
    }

    /**
     * This will return the correct foot value for a passed in locked foot value
     *
     * @param lockedFoot a locked foot value that sits somewhere on the x axis
     * @return footValue
     *
     * EX: if 2 was passed in, then  2 % 2 is 0, => 2 - 0 = 2
     *     if 3 was passed in, then  3 % 2 is 1, => 2 - 1 = 1
     *     if 4 was passed in, then  4 % 2 is 0, => 2 - 0 = 2
     *     if 5 was passed in, then  5 % 2 is 1, => 2 - 1 = 1
     */
    private int resolveFootValueFromLockedIndex(int lockedFoot) {
        // Index 0 gives 2 - 0 = 2 (FOOT_1) and index 1 gives 2 - 1 = 1 (FOOT_2), so both feet of
        // component 1 resolve correctly.
        return FOOT_1 - (lockedFoot % FOOT_1);
    }

    /**
     * Resolves the component number (starting at 1) that owns the given locked foot index.
     * For example locked foot index 2 gives (2 + 2) / 2 = 2.
     * Throws a RuntimeException if the index is out of range.
     * @return the component number
     */
    private int resolveComponentNumberFromLockedFoot(int lockedFoot) throws RuntimeException {

        // Negative indices, including FOOT_UNLOCKED, are rejected here. Both feet of a component
        // map back to it: index 0 gives (0 + 2) / 2 = 1 and index 1 gives (1 + 1) / 2 = 1.
        if (lockedFoot < 0 || lockedFoot > (mTrainCalculation.getNbrOfCouplings() + 1) * FOOT_1) {
            throw new RuntimeException("This (" + lockedFoot + ") locked foot index is impossible, we only have "
                    + (mTrainCalculation.getNbrOfCouplings() + 1) + " components available!");
        }

        // Add the foot value to the locked foot index and divide by the amount of feet per component
        return  (lockedFoot + resolveFootValueFromLockedIndex(lockedFoot)) / FOOT_1;
    }

    /**
     * Toggles the lock on one foot, where table is FOOT_1 or FOOT_2, and keeps at most two feet
     * locked. A foot already in either slot is unlocked; otherwise it fills the first empty slot.
     * When both slots are full, both old locks are cleared and the tapped foot becomes the only
     * lock.
     */
    private void toggleLock(int componentNumber, int table) {
        Log.e(TAG, "toggleLock(" + componentNumber + ", " + table + ")");

        int nextLockChange;
        int component;

        try {
            // Converting to an index and back checks both arguments; invalid ones throw and the
            // tap is ignored, and a valid round trip leaves component equal to componentNumber.
            nextLockChange = resolveLockedFootIndex(componentNumber, table);
            component = resolveComponentNumberFromLockedFoot(nextLockChange);
        } catch (RuntimeException e) {
            return;
        }

        // Valid component index
        int index = component - 1;

        int lastLockedFoot1 = mTrainCalculation.getLockedFoot1();
        int lastLockedFoot2 = mTrainCalculation.getLockedFoot2();

        int nextLockedFoot1 = lastLockedFoot1;
        int nextLockedFoot2 = lastLockedFoot2;

        // With locks (0, 3), tapping component 1's FOOT_1 gives index 0, which matches slot 1, so
        // slot 1 is cleared and slot 2 keeps its value, giving (-1, 3).
        if (nextLockChange == lastLockedFoot1) {

            // the foot is already locked as locked foot 1, so unlock it
            if (table == FOOT_1) {
                unlockButton(mComponents[index].mLock1);
            } else {
                unlockButton(mComponents[index].mLock2);
            }

            nextLockedFoot1 = FOOT_UNLOCKED;

        } else if (nextLockChange == lastLockedFoot2) {

            // the foot is already locked as locked foot 2, so unlock it
            if (table == FOOT_1) {
                unlockButton(mComponents[index].mLock1);
            } else {
                unlockButton(mComponents[index].mLock2);
            }

            nextLockedFoot1 = lastLockedFoot1;
            nextLockedFoot2 = FOOT_UNLOCKED;
        } else if (lastLockedFoot1 == FOOT_UNLOCKED) {
            if (table == FOOT_1) {
                lockButton(mComponents[index].mLock1);
            } else {
                lockButton(mComponents[index].mLock2);
            }
            nextLockedFoot1 = nextLockChange;
        } else if (lastLockedFoot2 == FOOT_UNLOCKED) {

            if (table == FOOT_1) {
                lockButton(mComponents[index].mLock1);
            } else {
                lockButton(mComponents[index].mLock2);
            }

            nextLockedFoot1 = lastLockedFoot1;
            nextLockedFoot2 = nextLockChange;
        } else {

            // Both slots are full, so the two old buttons are found from their indices and
            // unlocked before the tapped one is locked; locks (0, 3) plus a tap on index 4 end as
            // (4, -1).
            int component1 = resolveComponentNumberFromLockedFoot(lastLockedFoot1);
            int foot1 = resolveFootValueFromLockedIndex(lastLockedFoot1);

            int component2 = resolveComponentNumberFromLockedFoot(lastLockedFoot2);
            int foot2 = resolveFootValueFromLockedIndex(lastLockedFoot2);

            if (foot1 == FOOT_1) {
                unlockButton(mComponents[component1 - 1].mLock1);
            } else {
                unlockButton(mComponents[component1 - 1].mLock2);
            }

            if (foot2 == FOOT_1) {
                unlockButton(mComponents[component2 - 1].mLock1);
            } else {
                unlockButton(mComponents[component2 - 1].mLock2);
            }

            if (table == FOOT_1) {
                lockButton(mComponents[index].mLock1);
            } else {
                lockButton(mComponents[index].mLock2);
            }

            nextLockedFoot1 = nextLockChange;
            nextLockedFoot2 = FOOT_UNLOCKED;
        }

        // When both feet are locked they are stored in ascending order, so (5, 2) becomes (2, 5);
        // a single lock stays in its slot.
        if (nextLockedFoot1 != FOOT_UNLOCKED && nextLockedFoot2 != FOOT_UNLOCKED) {
            int nextLockedFoot1s = Math.min(nextLockedFoot1, nextLockedFoot2);
            int nextLockedFoot2s = Math.max(nextLockedFoot1, nextLockedFoot2);

            nextLockedFoot1 = nextLockedFoot1s;
            nextLockedFoot2 = nextLockedFoot2s;
        }

        // The calculation and the AnalysisView both get the new pair, so the drawing matches the
        // stored state before the readouts are refreshed.
        mTrainCalculation.setLockedFeet(nextLockedFoot1, nextLockedFoot2);
        mAnalysisView.setLockedFeet(nextLockedFoot1, nextLockedFoot2);

        updateComponents();
    }

    private void unlockButton(ButtonRectangle button) {
        button.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.skf_blue));
        button.setText(getResources().getString(R.string.LockKey));
    }

    private void lockButton(ButtonRectangle button) {
        button.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.red));
        button.setText(getResources().getString(R.string.UnlockKey));
    }

    /**
     * Copies each component's foot coordinates into its panel, x as horizontal and y as vertical.
     * It then colours the adjustment button red when the calculation reports the locked feet as
     * invalid, and green otherwise. It runs after view creation, on resume and after every toggle.
     */
    private void updateComponents() {
        for (int i = 0; i < mComponents.length; i++) {
            // getComponent(i) lines up with mComponents[i], both zero-based.
            Point3d coords = mTrainCalculation.getComponent(i).getFoot1();
            mComponents[i].setFoot1Horizontal(coords.getX());
            mComponents[i].setFoot1Vertical(coords.getY());

            coords = mTrainCalculation.getComponent(i).getFoot2();
            mComponents[i].setFoot2Horizontal(coords.getX());
            mComponents[i].setFoot2Vertical(coords.getY());
        }

        if (!mTrainCalculation.areLockedFeetValid()) {
            mAdjustButton.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.red));
        } else {
            mAdjustButton.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.green_mid));
        }
    }

    /**
     * Returns the calculation's current locked foot, so it reflects the latest toggleLock.
     */
    public int getLockedFoot1() {
        return mTrainCalculation.getLockedFoot1();
    }

    public int getLockedFoot2() {
        return mTrainCalculation.getLockedFoot2();
    }

    /**
     * Implemented by the host activity; onFeetSelected receives both locked foot indices, either
     * of which may be -1 when that slot is empty.
     */
    public interface OnAnalysisFragmentChangedListener {

        void onFeetSelected(int locked_foot1, int locked_foot2);
    }
}
