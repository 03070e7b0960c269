/*
 * Lets the user edit four thermal-growth target values (vertical and horizontal offset and angle)
 * of a machine passed in as a fragment argument, then returns the result to the hosting activity.
 * onCreate makes two clones of that machine: one is kept unchanged for comparison, and the other
 * is a working copy. onStart connects the cards' listeners so that card edits go into the working
 * copy and calculation choices go to the activity. When the user presses up, the working copy is
 * compared with the kept clone, and the activity finishes with RESULT_OK and the updated machine,
 * or with RESULT_CANCELED. Builds whose package name contains "com.soltador.train" use the card
 * held in a field; other builds look the card up by class.
 */
package com.soltador.common.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.gc.materialdesign.views.ButtonRectangle;
import com.soltador.GlobalValues;
import com.soltador.common.R;
import com.soltador.common.helper.StringHelper;
import com.soltador.common.view.cards.OffLineTargetValuesCard;
import com.soltador.common.view.cards.SelectTargetValuesCalculationCard;
import com.soltador.objects.Machine;
import com.soltador.utilities.Log;

public abstract class CommonEditTargetValuesFragment<T extends Machine> extends CardFragment<T>
{
    public static final String TAG = "CommonEditTargetValuesFragment";

    public static final String ARG_MACHINE = "ARG_MACHINE";

    /**
     * Clone taken from the argument and never edited here; hasValuesChanged compares the working
     * copy against it.
     */
    protected T mOriginalValues;
    /**
     * Working copy that card listeners, reset and setTemporaryValues change; it is what
     * sendTargetValues returns to the caller.
     */
    protected T mTemporaryValues;

    private ButtonRectangle mDone;

    /**
     * Card instance used only when the package name contains "com.soltador.train"; in other
     * builds, cards are found with getCard instead.
     */
    protected OffLineTargetValuesCard mOffLineTargetValuesCard;

    /**
     * Callbacks the hosting activity must implement; onAttach enforces this with a cast, and the
     * calculation card's selections are forwarded to it.
     */
    public interface CommonEditTargetValuesFragmentListener
    {
        void onOpenThermalGrowthCalculation();
        void onOpenFeetCalculation();
        void onOpenHotToColdCalculation();
    }

    private CommonEditTargetValuesFragmentListener mFragmentListener;

    private boolean mFullScreen;

    public void scrollToTop()
    {
        super.scrollToTop();
    }

    protected void addCards()
    {
        Context context = getActivity().getApplicationContext();
        String packageName = context.getPackageName();

        Log.d(TAG, "addCards()");

        // In the train build, the card held in the field is added instead of a new one, so onStart
        // and the refresh code use the same instance that is shown on screen.
        if(packageName.contains("com.soltador.train"))
        {
            addCardFragments(mOffLineTargetValuesCard,
                    SelectTargetValuesCalculationCard.newInstance());

        }
        else
        {
            addCardFragments(OffLineTargetValuesCard.newInstance(),
                    SelectTargetValuesCalculationCard.newInstance());

        }

    }

    /**
     * Refresh hook that subclasses may override; the base version only writes the four values into
     * the off-line card.
     */
    protected void updateCards(final T machine)
    {
        updateSelectTargetValuesCalculationCard(machine);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.d(TAG, "onCreate()");

        super.onCreate(savedInstanceState);
        // Both fields stay null unless the arguments carry this key, so callers must supply a
        // machine before onStart uses the working copy.
        if(this.getArguments() != null && this.getArguments().containsKey("ARG_MACHINE")) {
            // Two separate clones are needed: if the working copy were the same object as the kept
            // one, every edit would change both, and hasValuesChanged would always return false.
            this.mOriginalValues = this.getMachineClone((T)this.getArguments().getParcelable("ARG_MACHINE"));
            this.mTemporaryValues = this.getMachineClone(this.mOriginalValues);
        }

    }

    @Override
    public void onAttach(final Activity activity)
    {
        Log.d(TAG, "onAttach()");

        super.onAttach(activity);

        try
        {
            // A host activity that does not implement the listener fails at attach time, with a
            // ClassCastException that names the activity, rather than failing later when a
            // calculation is chosen.
            mFragmentListener = (CommonEditTargetValuesFragmentListener)activity;
        }
        catch(final ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must implement CommonEditTargetValuesFragmentListener");
        }
    }

    @Override
    protected int getLayout()
    {
        Log.d(TAG, "getLayout()");

        return R.layout.fragment_edit_target_values;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        Log.d(TAG, "onViewCreated()");
        super.onViewCreated(view, savedInstanceState);

        mDone = (ButtonRectangle)view.findViewById(R.id.done_button);
        // The layout's done button is hidden; leaving the screen goes through the up handler set
        // in onStart.
        mDone.setVisibility(View.GONE);
    }

    @Override
    public void onStart()
    {
        Log.d(TAG, "onStart()");

        super.onStart();


        Context context = getActivity().getApplicationContext();
        String packageName = context.getPackageName();

        // The train build wires the card held in the field; other builds look the card up by class
        // and skip wiring when it is not found.
        if(packageName.contains("com.soltador.train"))
        {
            if(mOffLineTargetValuesCard != null)
            {
                // Each of the four change callbacks writes straight into mTemporaryValues, with
                // nothing validated or rounded; click and focus events are ignored.
                mOffLineTargetValuesCard.setListener(new OffLineTargetValuesCard.OnOffLineTargetValuesCardChangedListener()
                {
                    @Override
                    public void onVerticalOffsetChanged(final double value)
                    {
                        Log.d(TAG, "onVerticalOffsetChanged " + value);
                        mTemporaryValues.setThermalGrowthVerticalOffset(value);
                    }

                    @Override
                    public void onVerticalAngleChanged(final double value)
                    {
                        mTemporaryValues.setThermalGrowthVerticalAngle(value);
                    }

                    @Override
                    public void onHorizontalOffsetChanged(final double value)
                    {
                        mTemporaryValues.setThermalGrowthHorizontalOffset(value);
                    }

                    @Override
                    public void onHorizontalAngleChanged(final double value)
                    {
                        mTemporaryValues.setThermalGrowthHorizontalAngle(value);
                    }

                    @Override
                    public void onCardClicked(final OffLineTargetValuesCard offLineTargetValuesCard)
                    {
                    }

                    @Override
                    public void onFocusChanged(final boolean hasFocus)
                    {
                    }
                });
            }
        }
        else
        {
            OffLineTargetValuesCard offLineTargetValuesCard = getCard(OffLineTargetValuesCard.class);
            if(offLineTargetValuesCard != null)
            {
                offLineTargetValuesCard.setListener(new OffLineTargetValuesCard.OnOffLineTargetValuesCardChangedListener()
                {
                    @Override
                    public void onVerticalOffsetChanged(final double value)
                    {
                        Log.d(TAG, "onVerticalOffsetChanged " + value);
                        mTemporaryValues.setThermalGrowthVerticalOffset(value);
                    }

                    @Override
                    public void onVerticalAngleChanged(final double value)
                    {
                        mTemporaryValues.setThermalGrowthVerticalAngle(value);
                    }

                    @Override
                    public void onHorizontalOffsetChanged(final double value)
                    {
                        mTemporaryValues.setThermalGrowthHorizontalOffset(value);
                    }

                    @Override
                    public void onHorizontalAngleChanged(final double value)
                    {
                        mTemporaryValues.setThermalGrowthHorizontalAngle(value);
                    }

                    @Override
                    public void onCardClicked(final OffLineTargetValuesCard offLineTargetValuesCard)
                    {
                    }

                    @Override
                    public void onFocusChanged(final boolean hasFocus)
                    {
                    }
                });
            }

        }

        // Each of the three selections is forwarded to the matching activity callback; the null
        // check covers the case where no listener was ever set.
        final SelectTargetValuesCalculationCard valuesCalculationCard = getCard(SelectTargetValuesCalculationCard.class);
        if(valuesCalculationCard != null)
        {
            valuesCalculationCard.setListener(new SelectTargetValuesCalculationCard.OnSelectTargetValuesCalculationCardChangedListener()
            {
                @Override
                public void onThermalGrowthSelected()
                {
                    if(mFragmentListener != null)
                    {
                        mFragmentListener.onOpenThermalGrowthCalculation();
                    }
                }

                @Override
                public void onFootValuesSelected()
                {
                    if(mFragmentListener != null)
                    {
                        mFragmentListener.onOpenFeetCalculation();
                    }
                }

                @Override
                public void onHotAndColdSelected()
                {
                    if(mFragmentListener != null)
                    {
                        mFragmentListener.onOpenHotToColdCalculation();
                    }
                }

                @Override
                public void onCardClicked(final SelectTargetValuesCalculationCard originalValuesCard)
                {
                }
            });
        }


        // Builds a stacked title: the string is split on single spaces and the parts are joined
        // with newlines, so a two-word title such as "Machine Information" becomes two lines.
        String title = StringHelper.join(getString(R.string.MachineInformationKey).split(" "), "\n");

        setUp(title, new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                Log.d(TAG, "up()");
                // Reset the default values calculation mode
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
                SharedPreferences.Editor editor = pref.edit();
                editor.remove("default_target_values_calculation");
                // commit writes synchronously, so the key is already removed before the activity
                // finishes in the next step.
                editor.commit();
                sendTargetValuesConditionally();
            }
        });

        setTitle(R.string.MachineInfoTargetValuesKey);
        setSubTitle(null);
        setNext(R.string.TargetValuesResetKey, new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                Log.d(TAG, "reset()");

                resetTargetValues();
            }
        });

        // Fills the cards from the working copy after the listeners are set, so the screen shows
        // the values received (or the values set through setTemporaryValues).
        updateCards(mTemporaryValues);
    }

    /**
     * Sets all four values to zero in the working copy only; the kept clone is unchanged, so if it
     * held non-zero values, leaving afterwards reports a change and returns the zeros with
     * RESULT_OK.
     */
    protected void resetTargetValues()
    {
        Log.d(TAG, "reset()");

        mTemporaryValues.setThermalGrowthHorizontalOffset(0);
        mTemporaryValues.setThermalGrowthHorizontalAngle(0);
        mTemporaryValues.setThermalGrowthVerticalOffset(0);
        mTemporaryValues.setThermalGrowthVerticalAngle(0);

        updateCards(mTemporaryValues);
    }


    /**
     * Writes the four values into the field-held card only, and does nothing when that field is
     * null, whatever the build.
     */
    protected void updateOffLineTargetValuesCard(final T machine)
    {
        if(mOffLineTargetValuesCard != null)
        {
            mOffLineTargetValuesCard.setVerticalOffsetValue(machine.getThermalGrowthVerticalOffset());
            mOffLineTargetValuesCard.setVerticalAngleValue(machine.getThermalGrowthVerticalAngle());
            mOffLineTargetValuesCard.setHorizontalOffsetValue(machine.getThermalGrowthHorizontalOffset());
            mOffLineTargetValuesCard.setHorizontalAngleValue(machine.getThermalGrowthHorizontalAngle());
        }

    }

    /**
     * Despite its name, this method fills the off-line target values card, choosing the field or a
     * class lookup in the same way as onStart.
     */
    protected void updateSelectTargetValuesCalculationCard(final T machine)
    {
        Log.d(TAG, "updateSelectTargetValuesCalculationCard()");

        try
        {
            Context context = getActivity().getApplicationContext();
            String packageName = context.getPackageName();

            if(packageName.contains("com.soltador.train"))
            {
                if(mOffLineTargetValuesCard != null)
                {
                    mOffLineTargetValuesCard.setVerticalOffsetValue(machine.getThermalGrowthVerticalOffset());
                    mOffLineTargetValuesCard.setVerticalAngleValue(machine.getThermalGrowthVerticalAngle());
                    mOffLineTargetValuesCard.setHorizontalOffsetValue(machine.getThermalGrowthHorizontalOffset());
                    mOffLineTargetValuesCard.setHorizontalAngleValue(machine.getThermalGrowthHorizontalAngle());
                }
            }
            else
            {
                OffLineTargetValuesCard offLineTargetValuesCard = getCard(OffLineTargetValuesCard.class);
                if(offLineTargetValuesCard != null)
                {
                    offLineTargetValuesCard.setVerticalOffsetValue(machine.getThermalGrowthVerticalOffset());
                    offLineTargetValuesCard.setVerticalAngleValue(machine.getThermalGrowthVerticalAngle());
                    offLineTargetValuesCard.setHorizontalOffsetValue(machine.getThermalGrowthHorizontalOffset());
                    offLineTargetValuesCard.setHorizontalAngleValue(machine.getThermalGrowthHorizontalAngle());
                }

            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Subclasses must return an independent copy of the given machine; onCreate relies on this to
     * keep the comparison clone separate from the working copy.
     */
    protected abstract T getMachineClone(T machine);

    protected boolean hasValuesChanged()
    {
        String methodName = "hasValuesChanged()";
        Log.d(TAG, methodName);
        // Uses exact double comparison: 1.0 against 1.0000001 counts as changed, and a NaN value
        // always counts as changed, because NaN != NaN is true.
        boolean hasValuesChanged =

                (mOriginalValues.getThermalGrowthVerticalOffset() != mTemporaryValues.getThermalGrowthVerticalOffset()) ||
                        (mOriginalValues.getThermalGrowthVerticalAngle() != mTemporaryValues.getThermalGrowthVerticalAngle()) ||
                        (mOriginalValues.getThermalGrowthHorizontalOffset() != mTemporaryValues.getThermalGrowthHorizontalOffset()) ||
                        (mOriginalValues.getThermalGrowthHorizontalAngle() != mTemporaryValues.getThermalGrowthHorizontalAngle());

        Log.d(TAG, methodName + " " + hasValuesChanged);

        return hasValuesChanged;
    }

    protected void sendCancelled()
    {
        Log.d(TAG, "sendCancelled()");

        // No result intent is attached, so the caller receives only the cancelled code.
        getActivity().setResult(Activity.RESULT_CANCELED);
        getActivity().finish();
    }

    protected void sendTargetValues()
    {
        Log.d(TAG, "sendTargetValues()");


        final Intent intent = new Intent();
        // Puts the working copy under "EXTRA_UPDATED_MACHINE" for the caller to read in its result
        // handling.
        intent.putExtra("EXTRA_UPDATED_MACHINE", mTemporaryValues);

        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    private void sendTargetValuesConditionally()
    {
        Log.d(TAG, "sendTargetValuesConditionally()");
        // hasValuesChanged is evaluated here for the log and again in the test below; both calls
        // compare the same state.
        Log.d(TAG, "hasValueChanged " + hasValuesChanged());

        if(hasValuesChanged())
        {
            // The shared flag records whether the last exit changed anything; it is set on both
            // paths, so it never keeps a value from an earlier edit.
            GlobalValues.isTargetValuesUpdated = true;
            sendTargetValues();
        }
        else
        {
            // reset value
            GlobalValues.isTargetValuesUpdated = false;
            sendCancelled();
        }
    }

    /**
     * Returns the working copy itself, so any change a caller makes to it is included in the next
     * comparison and result.
     */
    protected T getTemporaryValues()
    {
        Log.d(TAG, "getTemporaryValues()");

        return mTemporaryValues;
    }

    /**
     * Replaces the working copy and redraws the cards; the kept clone from onCreate is still the
     * baseline for hasValuesChanged.
     */
    public void setTemporaryValues(T temporaryValues)
    {
        Log.d(TAG, "setTemporaryValues()");

        mTemporaryValues = temporaryValues;

        updateCards(mTemporaryValues);
    }
}
