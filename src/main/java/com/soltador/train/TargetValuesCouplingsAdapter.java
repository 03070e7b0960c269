/*
 * Shows a list of machine couplings as rows and lets the user edit four target values per row:
 * vertical offset and angle, and horizontal offset and angle. onBindViewHolder hands each coupling
 * to CouplingViewHolder.bind. bind draws two alignment pictures from the values, fills the fields
 * through the ValueFormatter, and writes preference flags according to a stored calculation key.
 * Tapping a field opens a popup number keypad. Its Enter key writes the converted value into the
 * coupling, reports it to the change listener and redraws the pictures.
 */
package com.soltador.train;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.soltador.GlobalValues;
import com.soltador.common.helper.FontHelper;
import com.soltador.common.util.DecimalFilter;
import com.soltador.common.view.SKFEditText;
import com.soltador.drawable.ThermalGrowthHorizontalPaperForTrain;
import com.soltador.drawable.ThermalGrowthVerticalPaperForTrain;
import com.soltador.objects.Machine;
import com.soltador.train.objects.MachineCoupling;
import com.soltador.train.objects.MachineTrain;
import com.soltador.utilities.Log;
import com.soltador.utilities.ValueFormatter;

import java.util.List;

import static com.soltador.utilities.SafeConverter.safeStringToFloat;

/**
 * Keeps the caller's coupling list by reference, so edits and resets change the caller's
 * MachineCoupling objects in place. The change listener is told after each change, together with
 * the coupling's position in that same list.
 */
public class TargetValuesCouplingsAdapter extends RecyclerView.Adapter<TargetValuesCouplingsAdapter.CouplingViewHolder> {

    private static String TAG = "TargetValuesCouplingsAdapter";
    /**
     * Caller's list, kept as given. Row order decides the coupling letter shown in a row and the
     * index reported to the change listener.
     */
    private List<MachineCoupling> mCouplings;
    /**
     * Used to read preferences, to check the isMobile resource, and, through getActivity, to get
     * the layout inflater. bind dereferences that Activity without a null check, so this context
     * must lead to one.
     */
    private Context mContext;
    /**
     * Assigned only in onAttachedToRecyclerView. It converts stored values to display text
     * (fromOffsetValue, fromAngleValue) and typed numbers back to stored units (toOffsetValue,
     * toAngleValue).
     */
    private ValueFormatter mValueFormatter;
    /**
     * Also assigned only on attach. clearFocus, the label lookups and the scroll calls all read
     * it, so the adapter must be attached before any of them runs.
     */
    private RecyclerView mRecyclerView;
    /**
     * Reassigned from the default shared preferences on every bind and on every reset. It holds
     * the calculation key and the isFeetValuesUpdated flag.
     */
    private SharedPreferences mSharedPreferences;
    /**
     * Called from passNewValues on every report and never checked for null, so the constructor
     * must receive a real listener.
     */
    private IOnTrainTargetValuesChangedListener mOnTrainTargetValuesChangedListener;
    /**
     * Package-private. It is passed only to the vertical picture's constructor; the horizontal
     * picture is built without it.
     */
    MachineTrain machineTrain;


    /**
     * Replaces the single static listener that every adapter instance shares. Passing null turns
     * off the FEET_CALCULATION notification, because bind checks for null before calling it.
     */
    public static void setListener(FeetValuesListener listener) {
        feetValuesListener = listener;
    }


    /**
     * Static, so one registration is seen by all adapters and outlives any single one.
     */
    static FeetValuesListener feetValuesListener;


    /**
     * Stores the list, both listeners and the train as given. The formatter and the list view stay
     * null until the list view attaches this adapter.
     */
    public TargetValuesCouplingsAdapter(List<MachineCoupling> couplings, IOnTrainTargetValuesChangedListener onTrainTargetValuesChangedListener, Context context, MachineTrain mMachineTrain) {
        this.mContext = context;
        this.mCouplings = couplings;
        notifyDataSetChanged();
        this.mOnTrainTargetValuesChangedListener = onTrainTargetValuesChangedListener;
        this.machineTrain = mMachineTrain;
    }

    @Override
    public CouplingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false, so the list adds the row to itself. Each row contains a vertical
        // half and a horizontal half that reuse the same child ids.
        View view = inflater.inflate(R.layout.target_value_coupling_item, parent, false);
        return new CouplingViewHolder(view);
    }

    /**
     * Each bind rebuilds both pictures, rewrites all four fields and installs new listeners. Any
     * notifyDataSetChanged call therefore redraws every visible row from the couplings' current
     * stored values.
     */
    @Override
    public void onBindViewHolder(CouplingViewHolder holder, int position) {
        holder.bind(mCouplings.get(position));
    }

    /**
     * Captures the list view and the formatter singleton taken from its context. bind, clearFocus
     * and every keypad depend on both fields being set here.
     */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mRecyclerView = recyclerView;
        mValueFormatter = ValueFormatter.getInstance(recyclerView.getContext());
    }

    /**
     * Walks down the ContextWrapper chain until it meets an Activity. For an Activity wrapped
     * once, the first call sees a wrapper, recurses on its base context and returns the Activity.
     * Null input gives null, and so does a chain ending in a context that is neither an Activity
     * nor a wrapper.
     */
    public static Activity getActivity(Context context) {
        if (context == null) {
            return null;
        } else if (context instanceof Activity) {
            return (Activity) context;
        } else if (context instanceof ContextWrapper) {
            return getActivity(((ContextWrapper) context).getBaseContext());
        }

        return null;
    }

    /**
     * One row per coupling; an empty list shows no rows.
     */
    @Override
    public int getItemCount() {
        return mCouplings.size();
    }

    /**
     * Zeroes all four target values of every coupling, reports each coupling to the change
     * listener and asks for a redraw. It first removes the stored calculation key, so that later
     * binds take the default branch.
     */
    public void resetTargetValues() {
        Log.d(TAG, "resetTargetValues");
        // Focus is cleared before the loop because a focused field stores its own text into its
        // coupling when it loses focus. Doing that first makes the zeros written below the last
        // values.
        clearFocus();
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        // commit writes synchronously. Binds triggered by the notify calls below therefore find
        // the key missing, and the default value matches none of the three calculation names.
        mSharedPreferences.edit().remove("default_target_values_calculation").commit();
        for (int i = 0; i < mCouplings.size(); i++) {
            MachineCoupling item = mCouplings.get(i);
            item.setTargetVerticalOffset(0.0);
            item.setTargetVerticalAngle(0.0);
            item.setTargetHorizontalOffset(0.0);
            item.setTargetHorizontalAngle(0.0);
            // Reports the zeroed coupling under the index indexOf finds, giving one listener call
            // per coupling in list order.
            passNewValues(item);
            // Both a full refresh and a single-row refresh are requested on each pass. The rows
            // show the zeros when the list next lays them out.
            notifyDataSetChanged();
            notifyItemChanged(i);
        }
    }

    /**
     * Clears focus from whichever direct child of the list holds it. Clearing a row passes down to
     * its focused field, whose focus listener then runs its lose-focus branch and stores the
     * field's text. Nothing happens when no child has focus.
     */
    public void clearFocus() {
        Log.d(TAG, "clearFocus");
        View view = mRecyclerView.getFocusedChild();
        Log.d(TAG, "clearFocus focusedChild " + view);
        if (view != null) {
            view.clearFocus();
        }
    }

    /**
     * Finds the coupling's position with indexOf, which compares with equals. A coupling missing
     * from the list gives -1, and with two equal couplings the first position is reported. The
     * listener then receives that index and the coupling itself.
     */
    private void passNewValues(MachineCoupling coupling) {
        Log.d(TAG, "passNewValues " + coupling.getTargetHorizontalAngle() + " " + coupling.getTargetHorizontalOffset() + " " + coupling.getTargetHorizontalOffset() + " " + coupling.getTargetVerticalAngle());
        int index = mCouplings.indexOf(coupling);
        mOnTrainTargetValuesChangedListener.onTrainTargetValuesUpdated(index, coupling);
    }

    /**
     * Divides by 1000 and flips the sign: 250 gives -0.25, and -40 gives 0.04.
     */
    public double getConvertedAngleForFeet(double verticalAngle) {
        return verticalAngle / 1000.0 * -1.0;
    }

    /**
     * Same arithmetic as the angle conversion: 1500 gives -1.5, and 0 gives -0.0.
     */
    public double getConvertedOffsetForFeet(double verticalOffset) {
        return verticalOffset / 1000.0 * -1.0;
    }


    /**
     * Callback registered through setListener. bind calls it, with true only, on the
     * FEET_CALCULATION path when one is registered.
     */
    public interface FeetValuesListener {
        void isFeetValuesUpdated(boolean isUpdated);
    }

    /**
     * Holds two copies of the same field set, one for each half of the row, plus the coupling
     * bound last. Every listener set in bind reads mCoupling when its event fires, so it acts on
     * whatever coupling the holder is bound to at that moment.
     */
    public class CouplingViewHolder extends RecyclerView.ViewHolder {
        View mVerticalView;
        ImageView mVerticalImage;
        TextView mVerticalLabel;
        TextView mVerticalOffsetLabel;
        SKFEditText mVerticalOffsetInput;
        TextView mVerticalAngleLabel;
        SKFEditText mVerticalAngleInput;
        /**
         * Drawable shown in mVerticalImage. It is rebuilt on every bind and given new values by
         * invalidatePapers.
         */
        ThermalGrowthVerticalPaperForTrain mVerticalPaper;
        ScrollView scrollView;
        View mHorizontalView;
        ImageView mHorizontalImage;
        TextView mHorizontalLabel;
        TextView mHorizontalOffsetLabel;
        SKFEditText mHorizontalOffsetInput;
        TextView mHorizontalAngleLabel;
        SKFEditText mHorizontalAngleInput;
        ThermalGrowthHorizontalPaperForTrain mHorizontalPaper;
        /**
         * The coupling from the latest bind call. The focus listeners and keypads write edited
         * values into it.
         */
        MachineCoupling mCoupling;
        TextView mVerticalCouplingLetter;
        TextView mHorizontalCouplingLetter;

        CouplingViewHolder(final View itemView) {
            super(itemView);
            mVerticalView = itemView.findViewById(R.id.item_vertical);
            scrollView = itemView.findViewById(R.id.custom_scrollview);
            // Each lookup searches its half's container rather than itemView. The two halves use
            // the same ids, so a search from itemView would only ever reach one of them.
            mVerticalImage = (ImageView) mVerticalView.findViewById(R.id.coupling_illustration);
            mVerticalLabel = (TextView) mVerticalView.findViewById(R.id.horizontal_vertical);
            mVerticalOffsetLabel = (TextView) mVerticalView.findViewById(R.id.offset_label);
            mVerticalAngleLabel = (TextView) mVerticalView.findViewById(R.id.angle_label);
            mVerticalCouplingLetter = (TextView) mVerticalView.findViewById(R.id.coupling_letter);
            mVerticalOffsetInput = (SKFEditText) mVerticalView.findViewById(R.id.offset_input);
            mVerticalAngleInput = (SKFEditText) mVerticalView.findViewById(R.id.angle_input);
            mHorizontalView = itemView.findViewById(R.id.item_horizontal);
            mHorizontalImage = (ImageView) mHorizontalView.findViewById(R.id.coupling_illustration);
            mHorizontalLabel = (TextView) mHorizontalView.findViewById(R.id.horizontal_vertical);
            mHorizontalOffsetLabel = (TextView) mHorizontalView.findViewById(R.id.offset_label);
            mHorizontalAngleLabel = (TextView) mHorizontalView.findViewById(R.id.angle_label);
            mHorizontalCouplingLetter = (TextView) mHorizontalView.findViewById(R.id.coupling_letter);
            mHorizontalOffsetInput = (SKFEditText) mHorizontalView.findViewById(R.id.offset_input);
            mHorizontalAngleInput = (SKFEditText) mHorizontalView.findViewById(R.id.angle_input);
            mVerticalAngleInput.clearFocus();
            mVerticalOffsetInput.clearFocus();
            mHorizontalAngleInput.clearFocus();
            mHorizontalOffsetInput.clearFocus();
        }

        /**
         * Replaces the field's editor-action listener with one that handles Done. On Done it hides
         * the soft keyboard for the field's window and clears the field's focus, which runs that
         * field's lose-focus branch. It returns true to consume Done; other actions return false
         * and keep their default handling.
         */
        private void setDoneBehavior(final EditText editText) {
            Log.d(TAG, "setDoneBehavior ");
            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        Log.d(TAG, "setDoneBehavior done button");
                        InputMethodManager imm = (InputMethodManager) mRecyclerView.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        v.clearFocus();
                        return true;
                    }
                    return false;
                }
            });
        }

        /**
         * Turns a popup width or height into a measure spec for the keypad. WRAP_CONTENT becomes
         * UNSPECIFIED so the keypad can choose its own size; any other value becomes EXACTLY. On
         * phones the width 550 gives an EXACTLY spec of size 550, so the keypad is measured to
         * exactly that width.
         */
        private int makeDropDownMeasureSpec(int measureSpec) {
            int mode;
            if (measureSpec == ViewGroup.LayoutParams.WRAP_CONTENT) {
                mode = View.MeasureSpec.UNSPECIFIED;
            } else {
                mode = View.MeasureSpec.EXACTLY;
            }
            return View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.getSize(measureSpec), mode);
        }

        /**
         * Shows one coupling in two steps. First it builds the vertical half, applies the
         * calculation-key side effects and installs the two vertical keypads. Then it does the
         * same for the horizontal half. Every call reports the coupling once, and twice more when
         * the key is FEET_CALCULATION.
         */
        void bind(final MachineCoupling coupling) {
            mCoupling = coupling;
            // One Machine carries the values for both pictures. Its vertical pair is set here, its
            // horizontal pair further down, and this same instance is handed to both pictures.
            Machine measuringPointValues = new Machine();
            // Both bitmaps are decoded from resources again on every bind. They are passed in
            // together with the bound coupling and the train.
            mVerticalPaper = new ThermalGrowthVerticalPaperForTrain(BitmapFactory.decodeResource(itemView.getResources(), R.drawable.result_koppling),
                    BitmapFactory.decodeResource(itemView.getResources(), R.drawable.result_koppling_right), true, false, mCoupling, machineTrain);
            mVerticalPaper.setOffsetString("");
            mVerticalPaper.setAngleString("");
            Log.d(TAG, "mCoupling " + mCoupling.getTargetVerticalOffset() + " " + mCoupling.getTargetVerticalAngle());
            Log.d(TAG, "mCoupling horizontal " + mCoupling.getTargetHorizontalOffset() + " " + mCoupling.getTargetHorizontalAngle());


            measuringPointValues.setThermalGrowthVerticalOffset(mCoupling.getTargetVerticalOffset());
            measuringPointValues.setThermalGrowthVerticalAngle(mCoupling.getTargetVerticalAngle());
            mVerticalPaper.setMachine(measuringPointValues);

            // Reports the bound values even when nothing was edited. Every rebind, including those
            // caused by notifyDataSetChanged, therefore calls the change listener.
            passNewValues(mCoupling);

            // The isMobile boolean resource chooses between two fixed sets of picture offsets. The
            // same two sets are used for the horizontal picture and again in invalidatePapers.
            if (mContext.getResources().getBoolean(R.bool.isMobile)) {
                mVerticalPaper.setOffset(0, 0, 140, -200);
            } else {
                mVerticalPaper.setOffset(0, 0, 50, -95);
            }


            mVerticalImage.setImageDrawable(mVerticalPaper);
            setFont(mVerticalLabel, FontHelper.FontStyle.MEDIUM);
            mVerticalLabel.setText(mRecyclerView.getContext().getString(R.string.ReportVerticalKey));
            setFont(mVerticalOffsetLabel, FontHelper.FontStyle.MEDIUM);
            // The format string receives the formatter's current offset unit, so the label follows
            // the display unit in use when the row is bound.
            mVerticalOffsetLabel.setText(mRecyclerView.getContext().getString(R.string.ReportOffsetKey, mValueFormatter.getOffsetUnit()));
            setFont(mVerticalAngleLabel, FontHelper.FontStyle.MEDIUM);
            mVerticalAngleLabel.setText(mRecyclerView.getContext().getString(R.string.ReportAnglesetTargetKey, mValueFormatter.getAngleUnit()));
            setFont(mVerticalCouplingLetter, FontHelper.FontStyle.MEDIUM);
            // Couplings are lettered A, B, C... by their position in the list
            mVerticalCouplingLetter.setText(" " + String.valueOf((char) (mCouplings.indexOf(mCoupling) + 65)));

            Log.d(TAG, "mCoupling.getTargetVerticalOffset() " + mValueFormatter.fromOffsetValue((mCoupling).getTargetVerticalOffset()));
            Log.d(TAG, "mCoupling.getTargetVerticalAngle()() " + mValueFormatter.fromAngleValue(mCoupling.getTargetVerticalAngle(), false));
            // The key is read again on every bind. When it has never been stored, the default
            // matches none of the three names and the final else branch runs.
            mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
            String preferenceCalculationKey = mSharedPreferences.getString("default_target_values_calculation", "");
            // The comparison ignores case. This branch, the hot-to-cold branch and the default
            // branch all store false under isFeetValuesUpdated; only the FEET_CALCULATION branch
            // can store true.
            if (preferenceCalculationKey.equalsIgnoreCase("THERMAL_GROWTH_CALCULATION")) {
                SharedPreferences.Editor editor = mSharedPreferences.edit();
                editor.putBoolean("isFeetValuesUpdated", false);
                editor.commit();
                Log.d(TAG, "Inside thermal growth ");
                mVerticalOffsetInput.setText(mValueFormatter.fromOffsetValue((mCoupling).getTargetVerticalOffset()));
                mVerticalAngleInput.setText(mValueFormatter.fromAngleValue(mCoupling.getTargetVerticalAngle(), false));

            } else if (preferenceCalculationKey.equalsIgnoreCase("FEET_CALCULATION")) {
                Log.d(TAG, "Inside feet calculation " + feetValuesListener);
                // Without a registered listener, this branch sets no flag and writes nothing to
                // preferences. It only fills the fields and reports the coupling.
                if (feetValuesListener != null) {
                    // Sets the global flag, stores true under isFeetValuesUpdated and only then
                    // calls the listener. When it is called, both flags are already written.
                    GlobalValues.isTargetValuesUpdated = true;
                    SharedPreferences.Editor editor = mSharedPreferences.edit();
                    editor.putBoolean("isFeetValuesUpdated", true);
                    editor.commit();
                    Log.d(TAG, "Inside feet calculation not null " + feetValuesListener);
                    feetValuesListener.isFeetValuesUpdated(true);
                }

                // EditTargetValuesActivity converted the result into stored units once, when it
                // arrived, so the fields show the stored values through the formatter, as the
                // other branches do.
                mVerticalOffsetInput.setText(mValueFormatter.fromOffsetValue((mCoupling).getTargetVerticalOffset()));
                mVerticalAngleInput.setText(mValueFormatter.fromAngleValue(mCoupling.getTargetVerticalAngle(), false));
                // Reports the stored values to the listener.
                passNewValues(mCoupling);
            } else if (preferenceCalculationKey.equalsIgnoreCase("HOT_TO_COLD_CALCULATION")) {
                SharedPreferences.Editor editor = mSharedPreferences.edit();
                editor.putBoolean("isFeetValuesUpdated", false);
                editor.commit();
                Log.d(TAG, "Inside hot to cold calculation ");
                mVerticalOffsetInput.setText(mValueFormatter.fromOffsetValue((mCoupling).getTargetVerticalOffset()));
                mVerticalAngleInput.setText(mValueFormatter.fromAngleValue(mCoupling.getTargetVerticalAngle(), false));
            } else {
                Log.d(TAG, "Inside else ");
                SharedPreferences.Editor editor = mSharedPreferences.edit();
                editor.putBoolean("isFeetValuesUpdated", false);
                editor.commit();
                mVerticalOffsetInput.setText(mValueFormatter.fromOffsetValue((mCoupling).getTargetVerticalOffset()));
                mVerticalAngleInput.setText(mValueFormatter.fromAngleValue(mCoupling.getTargetVerticalAngle(), false));

            }
            // Every keypad in this row is inflated from this one inflater. That is why mContext
            // must resolve to an Activity; there is no null check before the call.
            Activity activity = getActivity(mContext);
            final LayoutInflater inflater = activity.getLayoutInflater();


            // On losing focus, the field's text is parsed, converted to stored units, written into
            // the coupling, shown again in display form, reported and drawn. On gaining focus, the
            // row scrolls into view and the keypad popup opens beside the field.
            mVerticalOffsetInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        // The field is then rewritten from the stored value rather than from the
                        // typed text, so it shows the formatter's form of what was kept.
                        mCoupling.setTargetVerticalOffset(mValueFormatter.toOffsetValue(safeStringToFloat(((EditText) v).getText().toString())));
                        ((EditText) v).setText(mValueFormatter.fromOffsetValue(mCoupling.getTargetVerticalOffset()));
                        Log.d(TAG, "Vertical offset Input changed " + mValueFormatter.toOffsetValue(safeStringToFloat(((EditText) v).getText().toString())));
                        passNewValues(mCoupling);
                        invalidatePapers();
                    } else {
                        // getAdapterPosition gives this holder's current row, so the scroll finds
                        // it even if items have moved since binding.
                        mRecyclerView.smoothScrollToPosition(getAdapterPosition());
                        mVerticalOffsetInput.setFocusable(true);
                        mVerticalOffsetInput.requestFocus();
                        // Each focus gain creates its own keypad view, popup and digit buffer.
                        // Nothing typed carries over from one opening to the next.
                        View keyboardView = inflater.inflate(R.layout.custom_keyboard, null);
                        final PopupWindow popupWindow;
                        if (getActivity(mContext).getResources().getBoolean(R.bool.isMobile)) {
                            Log.d(TAG, "isMobile");
                            // On phones the popup is a fixed 550 by 700 pixels; on tablets it
                            // wraps its content. The last argument makes the popup focusable from
                            // the start.
                            popupWindow = new PopupWindow(keyboardView, 550, 700, true);
                        } else {
                            Log.d(TAG, "isTablet");

                            popupWindow = new PopupWindow(keyboardView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                        }
                        popupWindow.setFocusable(true);
                        // The keypad is measured before it is shown so that its width is known for
                        // the x offset below.
                        keyboardView.measure(makeDropDownMeasureSpec(popupWindow.getWidth()),
                                makeDropDownMeasureSpec(popupWindow.getHeight()));
                        // The negative offsets move the popup left by its own width and up by the
                        // field's height. With a keypad 550 wide and a field 120 high, the popup
                        // sits at (-550, -120) from the field's bottom-left corner. Its top-right
                        // corner then meets the field's top-left corner.
                        int xOffset = -popupWindow.getContentView().getMeasuredWidth();
                        int yOffset = -mVerticalOffsetInput.getHeight();
                        Log.d(TAG, "position non zero " + xOffset + " " + yOffset);
                        popupWindow.showAsDropDown(mVerticalOffsetInput, xOffset, yOffset);
                        popupWindow.update();
                        popupWindow.setTouchable(true);
                        // Watches touches on the popup so that a touch outside it can close the
                        // keypad.
                        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View view, MotionEvent motionEvent) {
                                Log.d(TAG, "event " + motionEvent.getAction());

                                // An outside touch closes the keypad without using its buffer.
                                // Clearing focus makes the field store its own text. The full
                                // refresh then rewrites every row from the couplings. Returning
                                // true consumes the event.
                                if (motionEvent.getAction() == MotionEvent.ACTION_OUTSIDE) {
                                    Log.d(TAG, "event inside if");
                                    popupWindow.dismiss();
                                    clearFocus();
                                    notifyDataSetChanged();
                                    return true;
                                } else {
                                    Log.d(TAG, "event else " + motionEvent.getAction());

                                    // Other touches, including those on the keypad keys, get
                                    // normal handling.
                                    return false;
                                }


                            }
                        });
                        // The keypad layout supplies ten digit keys and six control keys (Enter,
                        // Clear, Delete, decimal point, minus and plus), each looked up by id.
                        final Button button7 = (Button) keyboardView.findViewById(R.id.button_7);
                        Button button8 = (Button) keyboardView.findViewById(R.id.button_8);
                        Button button9 = (Button) keyboardView.findViewById(R.id.button_9);
                        Button button4 = (Button) keyboardView.findViewById(R.id.button_4);
                        Button button5 = (Button) keyboardView.findViewById(R.id.button_5);
                        Button button6 = (Button) keyboardView.findViewById(R.id.button_6);
                        Button button1 = (Button) keyboardView.findViewById(R.id.button_1);
                        Button button2 = (Button) keyboardView.findViewById(R.id.button_2);
                        Button button3 = (Button) keyboardView.findViewById(R.id.button_3);
                        Button button0 = (Button) keyboardView.findViewById(R.id.button_0);
                        Button buttonEnter = (Button) keyboardView.findViewById(R.id.button_enter);
                        Button buttonClear = (Button) keyboardView.findViewById(R.id.button_clear);
                        Button buttonDelete = (Button) keyboardView.findViewById(R.id.button_delete);
                        Button buttonDecimalPoint = (Button) keyboardView.findViewById(R.id.button_decimal_point);
                        Button buttonMinus = (Button) keyboardView.findViewById(R.id.button_minus);
                        final PopupWindow finalPopupWindow = popupWindow;
                        Button buttonPlus = (Button) keyboardView.findViewById(R.id.button_plus);
                        // The popup's own field displays the buffer. TYPE_NULL stops the soft
                        // keyboard from editing it, so it changes only through the keys below.
                        final EditText editText = (EditText) keyboardView.findViewById(R.id.keyboard_edittext);
                        editText.setInputType(InputType.TYPE_NULL);
                        // The text watcher receives true when the formatter's system default unit
                        // is metric and false otherwise.
                        if (!isMetric()) {
                            Log.d(TAG, "not metric ");
                            editText.addTextChangedListener(new DecimalFilter(editText, getActivity(mContext), false));
                        } else {
                            Log.d(TAG, "metric ");
                            editText.addTextChangedListener(new DecimalFilter(editText, getActivity(mContext), true));
                        }

                        // Every key edits this buffer first and then copies the whole buffer into
                        // the popup field.
                        final StringBuilder stringBuilder = new StringBuilder();

                        buttonDelete.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Log.d(TAG, "stringbuilder length " + stringBuilder.length());
                                // The length check means deleteCharAt is never called with -1 on
                                // an empty buffer, which would throw
                                // StringIndexOutOfBoundsException. For example, "12.5" becomes
                                // "12.".
                                if (stringBuilder.length() > 0) {
                                    stringBuilder.deleteCharAt(stringBuilder.length() - 1);
                                    editText.setText(stringBuilder);
                                }
                            }
                        });
                        buttonPlus.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Log.d(TAG, "v plus");
                                // The minus key only ever inserts at position 0, so any '-' in the
                                // buffer is its first character. Deleting index 0 therefore
                                // removes the sign: "-12.5" becomes "12.5". Without a sign, plus
                                // does nothing.
                                if (stringBuilder.toString().contains("-")) {
                                    Log.d(TAG, "v plus inside if");
                                    stringBuilder.deleteCharAt(0);
                                    editText.setText(stringBuilder);
                                } else {
                                    Log.d(TAG, "v plus else");

                                }
                            }
                        });
                        buttonMinus.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Adds a leading minus only once: "3.2" becomes "-3.2", and a
                                // second press leaves it unchanged.
                                if (!stringBuilder.toString().contains("-")) {
                                    stringBuilder.insert(0, "-");
                                    editText.setText(stringBuilder);
                                }
                            }
                        });
                        button8.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Digits are always appended at the end: with the buffer "1",
                                // pressing 8 gives "18".
                                stringBuilder.append(8);
                                editText.setText(stringBuilder);
                            }
                        });
                        button9.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                stringBuilder.append(9);
                                editText.setText(stringBuilder);

                            }
                        });
                        button4.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                stringBuilder.append(4);
                                editText.setText(stringBuilder);

                            }
                        });
                        button5.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                stringBuilder.append(5);
                                editText.setText(stringBuilder);

                            }
                        });
                        button6.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                stringBuilder.append(6);
                                editText.setText(stringBuilder);

                            }
                        });
                        button3.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                stringBuilder.append(3);
                                editText.setText(stringBuilder);

                            }
                        });
                        button2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                stringBuilder.append(2);
                                editText.setText(stringBuilder);


                            }
                        });
                        button1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                stringBuilder.append(1);
                                editText.setText(stringBuilder);

                            }
                        });
                        button0.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                stringBuilder.append(0);
                                editText.setText(stringBuilder);

                            }
                        });
                        buttonDecimalPoint.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Appends the point as typed: "2" becomes "2.", and pressing 5
                                // then gives "2.5".
                                stringBuilder.append(".");
                                editText.setText(stringBuilder);
                            }
                        });
                        buttonClear.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Empties the buffer and the popup field, removing any leading
                                // minus along with the digits.
                                stringBuilder.setLength(0);
                                editText.setText(stringBuilder);
                            }
                        });
                        // Commits the keypad in order. It closes the popup, clears focus, converts
                        // the popup field's text to stored units, writes the value into the
                        // coupling, shows it in display form, reports it and redraws both
                        // pictures.
                        buttonEnter.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Log.d(TAG, "stringbuilder " + stringBuilder.toString() + " edittext " + editText.getText().toString());
                                finalPopupWindow.dismiss();
                                // Clearing focus can run the field's lose-focus branch, which
                                // stores the field's old text. The keypad value written next
                                // replaces it, so the keypad value is the one that stays.
                                clearFocus();
                                // The text is read from the popup field, not from the buffer, so
                                // whatever the text watcher left in that field is what gets
                                // stored.
                                mCoupling.setTargetVerticalOffset(mValueFormatter.toOffsetValue(safeStringToFloat(editText.getText().toString())));
                                mVerticalOffsetInput.setText(mValueFormatter.fromOffsetValue(mCoupling.getTargetVerticalOffset()));
                                passNewValues(mCoupling);
                                invalidatePapers();
                                // Installs the Done handler on this field, replacing any earlier
                                // one; each Enter press sets it again.
                                setDoneBehavior(mVerticalOffsetInput);
                                // Empties the buffer now that the popup is closed.
                                stringBuilder.setLength(0);

                            }
                        });

                        button7.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                stringBuilder.append(7);
                                editText.setText(stringBuilder);

                            }
                        });
                        Log.d(TAG, "hasFocus true vertical offset");

                        // Calls the adapter's clearFocus right after opening the keypad, so the
                        // list's focused child gives up focus while the popup is showing.
                        clearFocus();

                    }
                }
            });
            // TYPE_NULL keeps the soft keyboard from editing this field directly; its value
            // arrives through the keypad or through the focus listener below.
            mVerticalAngleInput.setInputType(InputType.TYPE_NULL);
            // Follows the same flow as the vertical offset field but uses the angle converters.
            // Losing focus stores the field's text as the vertical target angle; gaining focus
            // opens a keypad for it.
            mVerticalAngleInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        // toAngleValue converts the typed number to stored units. fromAngleValue,
                        // called with false, turns the stored value back into the text shown in
                        // the field.
                        mCoupling.setTargetVerticalAngle(mValueFormatter.toAngleValue(safeStringToFloat(((EditText) v).getText().toString())));
                        mVerticalAngleInput.setText(mValueFormatter.fromAngleValue(mCoupling.getTargetVerticalAngle(), false));
                        Log.d(TAG, "Vertical angle Input changed");
                        passNewValues(mCoupling);
                        invalidatePapers();
                    } else {
                        // Scrolls to this holder's current row before showing the keypad, as the
                        // offset field does.
                        mRecyclerView.smoothScrollToPosition(getAdapterPosition());
                        mVerticalAngleInput.setFocusable(true);
                        mVerticalAngleInput.requestFocus();
                        Log.d(TAG, "hasFocus true mVerticalAngleInput");
                        View keyboardView = inflater.inflate(R.layout.custom_keyboard, null);
                        final PopupWindow popupWindow;
                        if (getActivity(mContext).getResources().getBoolean(R.bool.isMobile)) {
                            Log.d(TAG, "isMobile");
                            // Uses the same sizes as the offset keypad: 550 by 700 pixels on
                            // phones, wrapped content on tablets.
                            popupWindow = new PopupWindow(keyboardView, 550, 700, true);
                        } else {
                            Log.d(TAG, "isTablet");

                            popupWindow = new PopupWindow(keyboardView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                        }
                        keyboardView.measure(makeDropDownMeasureSpec(popupWindow.getWidth()),
                                makeDropDownMeasureSpec(popupWindow.getHeight()));
                        // The offsets are computed from the vertical offset field, and the popup
                        // is anchored to it. Both vertical keypads therefore open at the same
                        // spot, beside the offset field.
                        int xOffset = -popupWindow.getContentView().getMeasuredWidth();
                        int yOffset = -mVerticalOffsetInput.getHeight();
                        Log.d(TAG, "position non zero " + xOffset + " " + yOffset);
                        popupWindow.showAsDropDown(mVerticalOffsetInput, xOffset, yOffset);
                        // Here focusable is set after the popup is shown, and update then applies
                        // the change to the open window.
                        popupWindow.setFocusable(true);
                        popupWindow.update();
                        popupWindow.setTouchable(true);
                        // Same outside-touch handling as the offset keypad: an outside touch
                        // closes the popup, clears focus and refreshes every row, while touches on
                        // the keys pass through.
                        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View view, MotionEvent motionEvent) {
                                Log.d(TAG, "event " + motionEvent.getAction());

                                if (motionEvent.getAction() == MotionEvent.ACTION_OUTSIDE) {
                                    Log.d(TAG, "event inside if");
                                    popupWindow.dismiss();
                                    clearFocus();
                                    notifyDataSetChanged();
                                    return true;
                                } else {
                                    Log.d(TAG, "event else " + motionEvent.getAction());

                                    return false;
                                }


                            }
                        });
                        // Same sixteen keys from the same keypad layout, looked up again for this
                        // popup.
                        final Button button7 = (Button) keyboardView.findViewById(R.id.button_7);
                        Button button8 = (Button) keyboardView.findViewById(R.id.button_8);
                        Button button9 = (Button) keyboardView.findViewById(R.id.button_9);
                        Button button4 = (Button) keyboardView.findViewById(R.id.button_4);
                        Button button5 = (Button) keyboardView.findViewById(R.id.button_5);
                        Button button6 = (Button) keyboardView.findViewById(R.id.button_6);
                        Button button1 = (Button) keyboardView.findViewById(R.id.button_1);
                        Button button2 = (Button) keyboardView.findViewById(R.id.button_2);
                        Button button3 = (Button) keyboardView.findViewById(R.id.button_3);
                        Button button0 = (Button) keyboardView.findViewById(R.id.button_0);
                        Button buttonEnter = (Button) keyboardView.findViewById(R.id.button_enter);
                        Button buttonClear = (Button) keyboardView.findViewById(R.id.button_clear);
                        Button buttonDelete = (Button) keyboardView.findViewById(R.id.button_delete);
                        Button buttonDecimalPoint = (Button) keyboardView.findViewById(R.id.button_decimal_point);
                        Button buttonMinus = (Button) keyboardView.findViewById(R.id.button_minus);
                        final PopupWindow finalPopupWindow = popupWindow;
                        Button buttonPlus = (Button) keyboardView.findViewById(R.id.button_plus);
                        final EditText editText = (EditText) keyboardView.findViewById(R.id.keyboard_edittext);
                        // The popup field again ignores the soft keyboard and is filtered by a
                        // text watcher set for metric or non-metric input.
                        editText.setInputType(InputType.TYPE_NULL);
                        if (!isMetric()) {
                            Log.d(TAG, "not metric ");
                            editText.addTextChangedListener(new DecimalFilter(editText, getActivity(mContext), false));
                        } else {
                            Log.d(TAG, "metric ");
                            editText.addTextChangedListener(new DecimalFilter(editText, getActivity(mContext), true));
                        }
                        // A separate buffer for the angle keypad; it starts empty each time the
                        // field gains focus.
                        final StringBuilder stringBuilder = new StringBuilder();

                        buttonDelete.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Log.d(TAG, "stringbuilder length " + stringBuilder.length());
                                // The guard skips the delete when the buffer is empty. With "0.75"
                                // one press gives "0.7".
                                if (stringBuilder.length() > 0) {
                                    stringBuilder.deleteCharAt(stringBuilder.length() - 1);
                                    editText.setText(stringBuilder);
                                }
                            }
                        });
                        buttonPlus.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Log.d(TAG, "v plus");
                                // Removes the sign added by minus: "-1.2" becomes "1.2". Without a
                                // minus the buffer stays as it is.
                                if (stringBuilder.toString().contains("-")) {
                                    Log.d(TAG, "v plus inside if");
                                    stringBuilder.deleteCharAt(0);
                                    editText.setText(stringBuilder);
                                } else {
                                    Log.d(TAG, "v plus else");

                                }
                            }
                        });
                        buttonMinus.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Inserts the sign at the front once: "0.4" becomes "-0.4".
                                if (!stringBuilder.toString().contains("-")) {
                                    stringBuilder.insert(0, "-");
                                    editText.setText(stringBuilder);
                                }
                            }
                        });
                        button8.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // With the buffer "0.", pressing 8 gives "0.8"; each digit key
                                // appends its own digit the same way.
                                stringBuilder.append(8);
                                editText.setText(stringBuilder);
                            }
                        });
                        button9.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                stringBuilder.append(9);
                                editText.setText(stringBuilder);

                            }
                        });
                        button4.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                stringBuilder.append(4);
                                editText.setText(stringBuilder);

                            }
                        });
                        button5.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                stringBuilder.append(5);
                                editText.setText(stringBuilder);

                            }
                        });
                        button6.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                stringBuilder.append(6);
                                editText.setText(stringBuilder);

                            }
                        });
                        button3.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                stringBuilder.append(3);
                                editText.setText(stringBuilder);

                            }
                        });
                        button2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                stringBuilder.append(2);
                                editText.setText(stringBuilder);


                            }
                        });
                        button1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                stringBuilder.append(1);
                                editText.setText(stringBuilder);

                            }
                        });
                        button0.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                stringBuilder.append(0);
                                editText.setText(stringBuilder);

                            }
                        });
                        buttonDecimalPoint.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Appends a point; "1" then point then 5 gives "1.5".
                                stringBuilder.append(".");
                                editText.setText(stringBuilder);
                            }
                        });
                        buttonClear.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Resets the angle entry to empty in both the buffer and the popup
                                // field.
                                stringBuilder.setLength(0);
                                editText.setText(stringBuilder);
                            }
                        });
                        // Closes the keypad, clears focus, then stores the popup field's text as
                        // the vertical target angle. It then shows the value in display form,
                        // reports it and redraws.
                        buttonEnter.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Log.d(TAG, "stringbuilder " + stringBuilder.toString() + " edittext " + editText.getText().toString());
                                finalPopupWindow.dismiss();
                                clearFocus();
                                // Written after clearFocus, so this value overrides anything the
                                // field's own lose-focus branch stored.
                                mCoupling.setTargetVerticalAngle(mValueFormatter.toAngleValue(safeStringToFloat(editText.getText().toString())));
                                mVerticalAngleInput.setText(mValueFormatter.fromAngleValue(mCoupling.getTargetVerticalAngle(), false));
                                passNewValues(mCoupling);
                                invalidatePapers();
                                // The Done handler is installed on the angle field only once Enter
                                // has been pressed here.
                                setDoneBehavior(mVerticalAngleInput);
                                stringBuilder.setLength(0);
                            }
                        });

                        button7.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                stringBuilder.append(7);
                                editText.setText(stringBuilder);

                            }
                        });
                        Log.d(TAG, "hasFocus true vertical angle");

                    }
                }
            });


            // The horizontal picture gets the same two bitmaps but no coupling or train. Below, it
            // is given the same Machine instance as the vertical picture.
            mHorizontalPaper = new ThermalGrowthHorizontalPaperForTrain(BitmapFactory.decodeResource(itemView.getResources(), R.drawable.result_koppling),
                    BitmapFactory.decodeResource(itemView.getResources(), R.drawable.result_koppling_right), true, false);
            mHorizontalPaper.setOffsetString("");
            mHorizontalPaper.setAngleString("");
            // Adds the horizontal pair to the Machine that the vertical picture was already given.
            measuringPointValues.setThermalGrowthHorizontalOffset(mCoupling.getTargetHorizontalOffset());
            measuringPointValues.setThermalGrowthHorizontalAngle(mCoupling.getTargetHorizontalAngle());
            mHorizontalPaper.setMachine(measuringPointValues);
            // Same phone and tablet offsets as the vertical picture, with the test written the
            // other way round.
            if (!mContext.getResources().getBoolean(R.bool.isMobile)) {
                Log.d(TAG, "Is a Tablet");
                mHorizontalPaper.setOffset(0, 0, 50, -95);
            } else {
                Log.d(TAG, "Is a mobile");
                mHorizontalPaper.setOffset(0, 0, 140, -200);
            }


            mHorizontalImage.setImageDrawable(mHorizontalPaper);
            setFont(mHorizontalLabel, FontHelper.FontStyle.MEDIUM);
            mHorizontalLabel.setText(mRecyclerView.getContext().getString(R.string.ReportHorizontalKey));
            setFont(mHorizontalOffsetLabel, FontHelper.FontStyle.MEDIUM);
            mHorizontalOffsetLabel.setText(mRecyclerView.getContext().getString(R.string.ReportOffsetKey, mValueFormatter.getOffsetUnit()));
            setFont(mHorizontalAngleLabel, FontHelper.FontStyle.MEDIUM);
            mHorizontalAngleLabel.setText(mRecyclerView.getContext().getString(R.string.ReportAnglesetTargetKey, mValueFormatter.getAngleUnit()));
            setFont(mHorizontalCouplingLetter, FontHelper.FontStyle.MEDIUM);
            // Same letter as the vertical half: index 1 gives 1 + 65 = 66, the character 'B'.
            mHorizontalCouplingLetter.setText(" " + String.valueOf((char) (mCouplings.indexOf(mCoupling) + 65)));
            // The fields are filled here with formatted values. The branches below set them again.
            mHorizontalOffsetInput.setText(mValueFormatter.fromOffsetValue(mCoupling.getTargetHorizontalOffset()));
            mHorizontalAngleInput.setText(mValueFormatter.fromAngleValue(mCoupling.getTargetHorizontalAngle(), false));
            // Branches on the key read during the vertical setup. Every branch sets the same
            // formatted values, so the branches differ only in their side effects.
            if (preferenceCalculationKey.equalsIgnoreCase("THERMAL_GROWTH_CALCULATION")) {
                Log.d(TAG, "@THERMAL_GROWTH_CALCULATION horizontal");

                mHorizontalOffsetInput.setText(mValueFormatter.fromOffsetValue(mCoupling.getTargetHorizontalOffset()));
                mHorizontalAngleInput.setText(mValueFormatter.fromAngleValue(mCoupling.getTargetHorizontalAngle(), false));
            } else if (preferenceCalculationKey.equalsIgnoreCase("FEET_CALCULATION")) {
                Log.d(TAG, "@FeetCalculation horizontal");
                mHorizontalOffsetInput.setText(mValueFormatter.fromOffsetValue(mCoupling.getTargetHorizontalOffset()));
                mHorizontalAngleInput.setText(mValueFormatter.fromAngleValue(mCoupling.getTargetHorizontalAngle(), false));
                // Third report of this coupling during a FEET_CALCULATION bind, after the two in
                // the vertical setup.
                passNewValues(mCoupling);
            } else if (preferenceCalculationKey.equalsIgnoreCase("HOT_TO_COLD_CALCULATION")) {
                Log.d(TAG, "@hot_to_cold horizontal");

                mHorizontalOffsetInput.setText(mValueFormatter.fromOffsetValue(mCoupling.getTargetHorizontalOffset()));
                mHorizontalAngleInput.setText(mValueFormatter.fromAngleValue(mCoupling.getTargetHorizontalAngle(), false));
                // Removes the stored key, so rows bound after this one find it missing and take
                // the default branches. This row keeps using its local copy of the key.
                mSharedPreferences.edit().remove("default_target_values_calculation").commit();

            } else {
                Log.d(TAG, "@else horizontal");

                mHorizontalOffsetInput.setText(mValueFormatter.fromOffsetValue(mCoupling.getTargetHorizontalOffset()));
                mHorizontalAngleInput.setText(mValueFormatter.fromAngleValue(mCoupling.getTargetHorizontalAngle(), false));
            }

            // TYPE_NULL here too, so the horizontal offset field takes its value only from the
            // keypad or the focus listener.
            mHorizontalOffsetInput.setInputType(InputType.TYPE_NULL);
            // Same flow as the vertical offset field, but for the horizontal target offset. Here
            // the keypad placement depends on the device type.
            mHorizontalOffsetInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        Log.d(TAG, "hasFocus false horizontal offset");
                        // Parses the field, converts it to stored units and saves it as the
                        // horizontal offset. The field is then rewritten in display form from the
                        // stored value.
                        mCoupling.setTargetHorizontalOffset(mValueFormatter.toOffsetValue(safeStringToFloat(((EditText) v).getText().toString())));
                        ((EditText) v).setText(mValueFormatter.fromOffsetValue(mCoupling.getTargetHorizontalOffset()));
                        passNewValues(mCoupling);
                        invalidatePapers();
                    } else {
                        // Scrolls the row into view before the popup opens.
                        mRecyclerView.smoothScrollToPosition(getAdapterPosition());
                        mHorizontalOffsetInput.requestFocus();
                        Log.d(TAG, "hasFocus true horizontal offset");
                        View keyboardView = inflater.inflate(R.layout.custom_keyboard, null);
                        final PopupWindow popupWindow;
                        if (getActivity(mContext).getResources().getBoolean(R.bool.isMobile)) {
                            Log.d(TAG, "isMobile");
                            popupWindow = new PopupWindow(keyboardView, 550, 700, true);
                        } else {
                            Log.d(TAG, "isTablet");

                            popupWindow = new PopupWindow(keyboardView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                        }
                        keyboardView.measure(makeDropDownMeasureSpec(popupWindow.getWidth()),
                                makeDropDownMeasureSpec(popupWindow.getHeight()));
                        // Same offsets as the vertical keypads, measured against the horizontal
                        // offset field. They are used only on phones.
                        int xOffset = -popupWindow.getContentView().getMeasuredWidth();
                        int yOffset = -mHorizontalOffsetInput.getHeight();
                        Log.d(TAG, "position non zero " + xOffset + " " + yOffset);
                        // Phones open the keypad beside the field as a drop-down. Tablets place it
                        // at the bottom centre of the window that holds the field, with no offset.
                        if (getActivity(mContext).getResources().getBoolean(R.bool.isMobile)) {
                            popupWindow.showAsDropDown(mHorizontalOffsetInput, xOffset, yOffset);
                        } else {
                            popupWindow.showAtLocation(mHorizontalOffsetInput, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                        }
                        popupWindow.setFocusable(true);
                        popupWindow.update();
                        popupWindow.setTouchable(true);
                        // An outside touch closes this keypad, clears focus and rebinds all rows;
                        // other touches pass on to the keys.
                        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View view, MotionEvent motionEvent) {
                                Log.d(TAG, "event " + motionEvent.getAction());

                                if (motionEvent.getAction() == MotionEvent.ACTION_OUTSIDE) {
                                    Log.d(TAG, "event inside if");
                                    popupWindow.dismiss();
                                    clearFocus();
                                    notifyDataSetChanged();
                                    return true;
                                } else {
                                    Log.d(TAG, "event else " + motionEvent.getAction());

                                    return false;
                                }


                            }
                        });
                        final Button button7 = (Button) keyboardView.findViewById(R.id.button_7);
                        Button button8 = (Button) keyboardView.findViewById(R.id.button_8);
                        Button button9 = (Button) keyboardView.findViewById(R.id.button_9);
                        Button button4 = (Button) keyboardView.findViewById(R.id.button_4);
                        Button button5 = (Button) keyboardView.findViewById(R.id.button_5);
                        Button button6 = (Button) keyboardView.findViewById(R.id.button_6);
                        Button button1 = (Button) keyboardView.findViewById(R.id.button_1);
                        Button button2 = (Button) keyboardView.findViewById(R.id.button_2);
                        Button button3 = (Button) keyboardView.findViewById(R.id.button_3);
                        Button button0 = (Button) keyboardView.findViewById(R.id.button_0);
                        Button buttonEnter = (Button) keyboardView.findViewById(R.id.button_enter);
                        Button buttonClear = (Button) keyboardView.findViewById(R.id.button_clear);
                        Button buttonDelete = (Button) keyboardView.findViewById(R.id.button_delete);
                        Button buttonDecimalPoint = (Button) keyboardView.findViewById(R.id.button_decimal_point);
                        Button buttonMinus = (Button) keyboardView.findViewById(R.id.button_minus);
                        final PopupWindow finalPopupWindow = popupWindow;
                        Button buttonPlus = (Button) keyboardView.findViewById(R.id.button_plus);
                        final EditText editText = (EditText) keyboardView.findViewById(R.id.keyboard_edittext);
                        editText.setInputType(InputType.TYPE_NULL);
                        if (!isMetric()) {
                            Log.d(TAG, "not metric ");
                            editText.addTextChangedListener(new DecimalFilter(editText, getActivity(mContext), false));
                        } else {
                            Log.d(TAG, "metric ");
                            editText.addTextChangedListener(new DecimalFilter(editText, getActivity(mContext), true));
                        }
                        // Fresh buffer for this opening of the horizontal offset keypad.
                        final StringBuilder stringBuilder = new StringBuilder();

                        buttonDelete.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Log.d(TAG, "stringbuilder length " + stringBuilder.length());
                                // Removes the last character only when there is one: "5" becomes
                                // empty, and a further press does nothing.
                                if (stringBuilder.length() > 0) {
                                    stringBuilder.deleteCharAt(stringBuilder.length() - 1);
                                    editText.setText(stringBuilder);
                                }
                            }
                        });
                        buttonPlus.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Log.d(TAG, "v plus");
                                // Strips the leading minus: "-0.03" becomes "0.03".
                                if (stringBuilder.toString().contains("-")) {
                                    Log.d(TAG, "v plus inside if");
                                    stringBuilder.deleteCharAt(0);
                                    editText.setText(stringBuilder);
                                } else {
                                    Log.d(TAG, "v plus else");

                                }
                            }
                        });
                        buttonMinus.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Adds the minus at the front unless it is already there.
                                if (!stringBuilder.toString().contains("-")) {
                                    stringBuilder.insert(0, "-");
                                    editText.setText(stringBuilder);
                                }
                            }
                        });
                        button8.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Each digit key appends one character, so pressing 8, then the
                                // point, then 2 builds "8.2".
                                stringBuilder.append(8);
                                editText.setText(stringBuilder);
                            }
                        });
                        button9.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                stringBuilder.append(9);
                                editText.setText(stringBuilder);

                            }
                        });
                        button4.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                stringBuilder.append(4);
                                editText.setText(stringBuilder);

                            }
                        });
                        button5.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                stringBuilder.append(5);
                                editText.setText(stringBuilder);

                            }
                        });
                        button6.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                stringBuilder.append(6);
                                editText.setText(stringBuilder);

                            }
                        });
                        button3.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                stringBuilder.append(3);
                                editText.setText(stringBuilder);

                            }
                        });
                        button2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                stringBuilder.append(2);
                                editText.setText(stringBuilder);


                            }
                        });
                        button1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                stringBuilder.append(1);
                                editText.setText(stringBuilder);

                            }
                        });
                        button0.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                stringBuilder.append(0);
                                editText.setText(stringBuilder);

                            }
                        });
                        buttonDecimalPoint.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                stringBuilder.append(".");
                                editText.setText(stringBuilder);
                            }
                        });
                        buttonClear.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Clear resets both the buffer and the visible entry.
                                stringBuilder.setLength(0);
                                editText.setText(stringBuilder);
                            }
                        });
                        // Closes the keypad and clears focus before storing the popup field's text
                        // as the horizontal target offset. It then reports the coupling and
                        // redraws.
                        buttonEnter.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Log.d(TAG, "stringbuilder " + stringBuilder.toString() + " edittext " + editText.getText().toString());
                                finalPopupWindow.dismiss();
                                clearFocus();
                                mCoupling.setTargetHorizontalOffset(mValueFormatter.toOffsetValue(safeStringToFloat(editText.getText().toString())));
                                // Formats with the two-argument fromOffsetValue, passing false.
                                mHorizontalOffsetInput.setText(mValueFormatter.fromOffsetValue(mCoupling.getTargetHorizontalOffset(), false));
                                passNewValues(mCoupling);
                                invalidatePapers();
                                // Sets the Done handler on the horizontal offset field after its
                                // first Enter.
                                setDoneBehavior(mHorizontalOffsetInput);
                                stringBuilder.setLength(0);

                            }
                        });

                        button7.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                stringBuilder.append(7);
                                editText.setText(stringBuilder);

                            }
                        });

                        Log.d(TAG, "has mHorizontalOffsetInput focus ?? " + mHorizontalOffsetInput.hasFocus());

                    }
                }
            });
            mHorizontalAngleInput.setInputType(InputType.TYPE_NULL);
            // Same flow for the horizontal target angle. Losing focus stores the field's text, and
            // gaining focus opens the keypad.
            mHorizontalAngleInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        // Converts the typed angle to stored units, saves it, then rewrites the
                        // field from the stored value.
                        mCoupling.setTargetHorizontalAngle(mValueFormatter.toAngleValue(safeStringToFloat(((EditText) v).getText().toString())));
                        ((EditText) v).setText(mValueFormatter.fromAngleValue(mCoupling.getTargetHorizontalAngle(), false));
                        Log.d(TAG, "mHorizontalAngleInput ");
                        passNewValues(mCoupling);
                        invalidatePapers();
                    } else {
                        mRecyclerView.smoothScrollToPosition(getAdapterPosition());
                        mHorizontalAngleInput.requestFocus();
                        Log.d(TAG, "hasFocus true mHorizontalAngleInput");
                        View keyboardView = inflater.inflate(R.layout.custom_keyboard, null);
                        final PopupWindow popupWindow;
                        if (getActivity(mContext).getResources().getBoolean(R.bool.isMobile)) {
                            Log.d(TAG, "isMobile");
                            popupWindow = new PopupWindow(keyboardView, 550, 700, true);
                        } else {
                            Log.d(TAG, "isTablet");

                            popupWindow = new PopupWindow(keyboardView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                        }
                        keyboardView.measure(makeDropDownMeasureSpec(popupWindow.getWidth()),
                                makeDropDownMeasureSpec(popupWindow.getHeight()));
                        // Offsets are taken from the horizontal offset field's height and the
                        // keypad's measured width.
                        int xOffset = -popupWindow.getContentView().getMeasuredWidth();
                        int yOffset = -mHorizontalOffsetInput.getHeight();
                        Log.d(TAG, "position non zero " + xOffset + " " + yOffset);
                        // On phones the drop-down is anchored to the horizontal offset field. On
                        // tablets the popup goes to the bottom centre of the window holding the
                        // angle field.
                        if (getActivity(mContext).getResources().getBoolean(R.bool.isMobile)) {
                            popupWindow.showAsDropDown(mHorizontalOffsetInput, xOffset, yOffset);
                        } else {
                            popupWindow.showAtLocation(mHorizontalAngleInput, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                        }
                        popupWindow.setFocusable(true);
                        popupWindow.setTouchable(true);
                        // An outside touch closes the keypad, clears focus and refreshes all rows;
                        // key presses pass through.
                        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View view, MotionEvent motionEvent) {
                                Log.d(TAG, "event " + motionEvent.getAction());

                                if (motionEvent.getAction() == MotionEvent.ACTION_OUTSIDE) {
                                    Log.d(TAG, "event inside if");
                                    popupWindow.dismiss();
                                    clearFocus();
                                    notifyDataSetChanged();
                                    return true;
                                } else {
                                    Log.d(TAG, "event else " + motionEvent.getAction());

                                    return false;
                                }


                            }
                        });
                        final Button button7 = (Button) keyboardView.findViewById(R.id.button_7);
                        Button button8 = (Button) keyboardView.findViewById(R.id.button_8);
                        Button button9 = (Button) keyboardView.findViewById(R.id.button_9);
                        Button button4 = (Button) keyboardView.findViewById(R.id.button_4);
                        Button button5 = (Button) keyboardView.findViewById(R.id.button_5);
                        Button button6 = (Button) keyboardView.findViewById(R.id.button_6);
                        Button button1 = (Button) keyboardView.findViewById(R.id.button_1);
                        Button button2 = (Button) keyboardView.findViewById(R.id.button_2);
                        Button button3 = (Button) keyboardView.findViewById(R.id.button_3);
                        Button button0 = (Button) keyboardView.findViewById(R.id.button_0);
                        Button buttonEnter = (Button) keyboardView.findViewById(R.id.button_enter);
                        Button buttonClear = (Button) keyboardView.findViewById(R.id.button_clear);
                        Button buttonDelete = (Button) keyboardView.findViewById(R.id.button_delete);
                        Button buttonDecimalPoint = (Button) keyboardView.findViewById(R.id.button_decimal_point);
                        Button buttonMinus = (Button) keyboardView.findViewById(R.id.button_minus);
                        final PopupWindow finalPopupWindow = popupWindow;
                        Button buttonPlus = (Button) keyboardView.findViewById(R.id.button_plus);
                        final EditText editText = (EditText) keyboardView.findViewById(R.id.keyboard_edittext);
                        editText.setInputType(InputType.TYPE_NULL);
                        if (!isMetric()) {
                            Log.d(TAG, "not metric ");
                            editText.addTextChangedListener(new DecimalFilter(editText, getActivity(mContext), false));
                        } else {
                            Log.d(TAG, "metric ");
                            editText.addTextChangedListener(new DecimalFilter(editText, getActivity(mContext), true));
                        }
                        // Own buffer for the horizontal angle keypad, empty at each opening.
                        final StringBuilder stringBuilder = new StringBuilder();

                        buttonDelete.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Log.d(TAG, "stringbuilder length " + stringBuilder.length());
                                // Deleting from an empty buffer is skipped; with "-2" one press
                                // leaves "-".
                                if (stringBuilder.length() > 0) {
                                    stringBuilder.deleteCharAt(stringBuilder.length() - 1);
                                    editText.setText(stringBuilder);
                                }
                            }
                        });
                        buttonPlus.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Log.d(TAG, "v plus");
                                // Because minus only inserts at index 0, deleting index 0 drops
                                // the sign: "-0.5" becomes "0.5".
                                if (stringBuilder.toString().contains("-")) {
                                    Log.d(TAG, "v plus inside if");
                                    stringBuilder.deleteCharAt(0);
                                    editText.setText(stringBuilder);
                                } else {
                                    Log.d(TAG, "v plus else");

                                }
                            }
                        });
                        buttonMinus.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The sign is added only if no minus is present yet.
                                if (!stringBuilder.toString().contains("-")) {
                                    stringBuilder.insert(0, "-");
                                    editText.setText(stringBuilder);
                                }
                            }
                        });
                        button8.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Digits append at the end: "4" followed by 8 gives "48".
                                stringBuilder.append(8);
                                editText.setText(stringBuilder);
                            }
                        });
                        button9.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                stringBuilder.append(9);
                                editText.setText(stringBuilder);

                            }
                        });
                        button4.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                stringBuilder.append(4);
                                editText.setText(stringBuilder);

                            }
                        });
                        button5.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                stringBuilder.append(5);
                                editText.setText(stringBuilder);

                            }
                        });
                        button6.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                stringBuilder.append(6);
                                editText.setText(stringBuilder);

                            }
                        });
                        button3.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                stringBuilder.append(3);
                                editText.setText(stringBuilder);

                            }
                        });
                        button2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                stringBuilder.append(2);
                                editText.setText(stringBuilder);


                            }
                        });
                        button1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                stringBuilder.append(1);
                                editText.setText(stringBuilder);

                            }
                        });
                        button0.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                stringBuilder.append(0);
                                editText.setText(stringBuilder);

                            }
                        });
                        buttonDecimalPoint.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                stringBuilder.append(".");
                                editText.setText(stringBuilder);
                            }
                        });
                        buttonClear.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                stringBuilder.setLength(0);
                                editText.setText(stringBuilder);
                            }
                        });
                        // Closes the popup and clears focus, then stores the popup field's text as
                        // the horizontal target angle, shows it in display form, reports it and
                        // redraws.
                        buttonEnter.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Log.d(TAG, "stringbuilder " + stringBuilder.toString() + " edittext " + editText.getText().toString());
                                finalPopupWindow.dismiss();
                                clearFocus();
                                // Written after clearFocus, so this keypad value is the final one
                                // kept for the horizontal angle.
                                mCoupling.setTargetHorizontalAngle(mValueFormatter.toAngleValue(safeStringToFloat(editText.getText().toString())));
                                mHorizontalAngleInput.setText(mValueFormatter.fromAngleValue(mCoupling.getTargetHorizontalAngle(), false));
                                passNewValues(mCoupling);
                                invalidatePapers();
                                setDoneBehavior(mHorizontalAngleInput);
                                stringBuilder.setLength(0);

                            }
                        });

                        button7.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                stringBuilder.append(7);
                                editText.setText(stringBuilder);

                            }
                        });
                    }
                }
            });

        }

        /**
         * Applies the font style through FontHelper, using the view's own context, and returns the
         * same view.
         */
        protected View setFont(View view, FontHelper.FontStyle style) {
            FontHelper.setFont(view.getContext(), view, style);
            return view;
        }

        /**
         * Looks up the formatter for this adapter's Activity and compares its system default unit
         * with METRIC. The result chooses the flag passed to each keypad's DecimalFilter.
         */
        private boolean isMetric() {
            ValueFormatter formatter = ValueFormatter.getInstance(getActivity(mContext));
            return formatter.resolveSystemDefaultUnit() == ValueFormatter.DisplayUnit.METRIC;
        }

        /**
         * Redraws both pictures after an edit. Every focus-loss commit and every Enter press calls
         * it after passNewValues.
         */
        private void invalidatePapers() {
            Log.d(TAG, "invalidatePapers " + mCoupling.getTargetVerticalOffset());
            // A fresh Machine carries all four current target values, so both pictures draw the
            // coupling as it stands after the edit.
            Machine measuringPointValues = new Machine();

            measuringPointValues.setThermalGrowthVerticalOffset(mCoupling.getTargetVerticalOffset());
            measuringPointValues.setThermalGrowthVerticalAngle(mCoupling.getTargetVerticalAngle());

            measuringPointValues.setThermalGrowthHorizontalOffset(mCoupling.getTargetHorizontalOffset());
            measuringPointValues.setThermalGrowthHorizontalAngle(mCoupling.getTargetHorizontalAngle());


            mVerticalPaper.setMachine(measuringPointValues);
            if (mContext.getResources().getBoolean(R.bool.isMobile)) {
                // The device offsets are applied again after setMachine, in the same order bind
                // uses.
                mVerticalPaper.setOffset(0, 0, 140, -200);
            } else {
                mVerticalPaper.setOffset(0, 0, 50, -95);
            }
            // invalidate makes the ImageView draw again, so the picture shows the new values.
            mVerticalImage.invalidate();
            // The horizontal picture gets the same Machine, which holds all four values.
            mHorizontalPaper.setMachine(measuringPointValues);

            if (mContext.getResources().getBoolean(R.bool.isMobile)) {
                mHorizontalPaper.setOffset(0, 0, 140, -200);
            } else {
                mHorizontalPaper.setOffset(0, 0, 50, -95);
            }
            // Both images are invalidated separately, because each shows its own picture.
            mHorizontalImage.invalidate();

        }


    }
}
