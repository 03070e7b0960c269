/*
 * Shows one list row per machine component of a MachineTrain and lets the user enter four
 * foot-growth values per component (feet 1 and 2, horizontal and vertical) through a popup numeric
 * keypad instead of the system keyboard. A touch makes a field focusable, and focus opens the
 * keypad. Enter, or loss of focus, normalises the text through ValueFormatter and writes it into
 * the component. updateMachineTrainValues then walks adjacent component pairs, one pair per
 * coupling, and stores target offsets and angles on each coupling. The context, list and formatter
 * fields are set only in onAttachedToRecyclerView, so binding and updates need the adapter
 * attached first.
 */
package com.soltador.train;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.soltador.common.helper.FontHelper;
import com.soltador.common.util.DecimalFilter;
import com.soltador.common.view.SKFEditText;
import com.soltador.train.objects.MachineComponent;
import com.soltador.train.objects.MachineCoupling;
import com.soltador.train.objects.MachineTrain;
import com.soltador.utilities.Log;
import com.soltador.utilities.SafeConverter;
import com.soltador.utilities.ValueFormatter;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

/**
 * The row type follows list position. Every row's values live in the shared MachineTrain, so
 * rebinding a row always shows what the model holds, and the holders write edits straight into
 * that model.
 */
public class FeetValuesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final String TAG = FeetValuesAdapter.class.getSimpleName();

    /**
     * View-type codes returned by getItemViewType and switched on in onCreateViewHolder and
     * onBindViewHolder. They choose the layout and holder class, not any data.
     */
    private static final int START = 0, MID = 1, END = 2;
    /**
     * Shared model: rows read and write its components, and the offset calculation writes its
     * couplings. It is held by reference, so changes made here are visible to whoever passed it
     * in.
     */
    private MachineTrain mMachineTrain;
    /**
     * Taken from the RecyclerView on attach and null before that. Every inflate, formatter lookup
     * and activity lookup in the adapter and its holders goes through it.
     */
    private Context mContext;
    /**
     * Used by the holders to scroll a focused row into view and to find which row holds focus when
     * clearing it.
     */
    private RecyclerView mRecyclerView;
    private ScrollView scrollView;

    /**
     * Fetched once on attach and used for all value formatting and parsing, both in the rows and
     * in the coupling calculation.
     */
    private ValueFormatter mValueFormatter;

    /**
     * Only stores references; the context, list and formatter come later from
     * onAttachedToRecyclerView.
     */
    public FeetValuesAdapter(MachineTrain machineTrain, ScrollView scrollView) {
        Log.d(TAG,"FeetValuesAdapter() called with: machineTrain = [" + machineTrain + "]");
        mMachineTrain = machineTrain;
        this.scrollView = scrollView;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mRecyclerView = recyclerView;
        mContext = recyclerView.getContext();
        mValueFormatter = ValueFormatter.getInstance(mContext);
    }

    /**
     * Each recursive call goes one level down through getBaseContext. A context wrapped twice
     * around an Activity therefore resolves on the third call, and a chain that holds no Activity
     * yields null.
     */
    public static Activity getActivity(Context context) {
        // unwraps the context until an activity is found
        if (context == null) {
            return null;
        } else if (context instanceof Activity) {
            return (Activity) context;
        } else if (context instanceof ContextWrapper) {
            return getActivity(((ContextWrapper) context).getBaseContext());
        }

        return null;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == START) {
            return new GrowthAtFeetStartViewHolder(LayoutInflater.from(mContext).inflate(R.layout.growth_at_feet_start, parent, false));
        } else if (viewType == MID) {
            return new GrowthAtFeetMidViewHolder(LayoutInflater.from(mContext).inflate(R.layout.growth_at_feet_mid, parent, false));
        } else {
            return new GrowthAtFeetEndViewHolder(LayoutInflater.from(mContext).inflate(R.layout.growth_at_feet_end, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        View keyboard = getActivity(mContext).getLayoutInflater().inflate(R.layout.custom_keyboard, null);
        if (getItemViewType(position) == START) {
            ((GrowthAtFeetStartViewHolder) holder).bind(position, keyboard);
        } else if (getItemViewType(position) == MID) {
            ((GrowthAtFeetMidViewHolder) holder).bind(position, keyboard);
        } else if (getItemViewType(position) == END) {
            ((GrowthAtFeetEndViewHolder) holder).bind(position, keyboard);
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0)
            return START;
        else if (position == mMachineTrain.getComponents().size() - 1) // last component
            return END;
        else // middle components
            return MID;
    }

    @Override
    public int getItemCount() {
        return mMachineTrain.getComponents().size();
    }

    /**
     * Public entry point for recomputing coupling targets from the feet values the rows have
     * stored. It reads components.get(0), so the train needs at least one component, and it needs
     * the formatter that is set on attach.
     */
    public void updateMachineTrainValues() {
        calculateOffsetAngleFromFeet(mMachineTrain);
    }


    /**
     * Base holder for all three row layouts. It finds the four feet fields, the two plaque icons
     * and the two machine images shared by every layout, and wires the keypad behaviour in bind.
     * Coupling labels and machine drawings are left to the subclasses.
     */
    abstract class GrowthAtFeetViewHolder extends RecyclerView.ViewHolder {

        /**
         * Fields hide rather than override, so methods declared in this class log with this tag
         * even when the holder is a subclass that declares its own TAG.
         */
        public final String TAG = GrowthAtFeetViewHolder.class.getSimpleName();

        /**
         * The plaque icons and machine images come in vertical and horizontal pairs, matching the
         * two groups of feet fields below.
         */
        ImageView icPlaqueVertical;
        ImageView icPlaqueHorizontal;
        /**
         * Four numeric fields; each one maps to one feet-growth setter of the row's component in
         * updateGrowthAtFeet.
         */
        SKFEditText tvFeet1Horizontal;
        SKFEditText tvFeet2Horizontal;
        SKFEditText tvFeet1Vertical;
        SKFEditText tvFeet2Vertical;
        ImageView machineComponentVertical;
        ImageView machineComponentHorizontal;
        /**
         * Row index saved at the end of bind. updateGrowthAtFeet uses it later to pick which
         * component receives an edited value.
         */
        int position;


        /**
         * Every row layout must supply these eight ids. If a layout lacks one, that field stays
         * null and the first call on it in bind throws.
         */
        GrowthAtFeetViewHolder(View itemView) {
            super(itemView);
            tvFeet1Horizontal = itemView.findViewById(R.id.tvFeet1Horizontal);
            tvFeet2Horizontal = itemView.findViewById(R.id.tvFeet2Horizontal);
            tvFeet1Vertical = itemView.findViewById(R.id.tvFeet1Vertical);
            tvFeet2Vertical = itemView.findViewById(R.id.tvFeet2Vertical);
            machineComponentVertical = itemView.findViewById(R.id.ivMachineComponentVert);
            machineComponentHorizontal = itemView.findViewById(R.id.ivMachineComponentHor);
            icPlaqueVertical = itemView.findViewById(R.id.icPlaqueVert);
            icPlaqueHorizontal = itemView.findViewById(R.id.icPlaqueHor);

        }

        /**
         * Same unwrapping as the adapter's static getActivity. Inside the holder, unqualified
         * getActivity calls resolve to this one.
         */
        public Activity getActivity(Context context) {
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
         * getFocusedChild returns the row view that holds focus, not the field itself. Clearing
         * focus on that row passes down to the focused field, which fires that field's focus-lost
         * branch and so stores its current text.
         */
        public void clearFocus() {
            Log.d(TAG, "clearFocus");
            View focused = mRecyclerView.getFocusedChild();
            if (null != focused) focused.clearFocus();
        }

        /**
         * Fills the four fields from the component at this position, sets the icons, labels and
         * drawings, then installs the same touch, focus and keypad handling on each field. Each
         * field goes through a cycle: a touch makes it focusable, gaining focus opens a new keypad
         * popup, and Enter or losing focus stores the value and makes the field unfocusable again
         * until the next touch.
         */
        void bind(final int position, View keyboard) {
            Log.d(TAG,"bind() called with: position = [" + position + "]");
            MachineComponent machineComponent = mMachineTrain.getComponents().get(position);
            // Model values go through fromOffsetValue for display. updateValue and
            // updateGrowthAtFeet apply the reverse path when text comes back.
            tvFeet1Horizontal.setText(mValueFormatter.fromOffsetValue(machineComponent.getFeetGrowth1H()));
            tvFeet2Horizontal.setText(mValueFormatter.fromOffsetValue(machineComponent.getFeetGrowth2H()));
            tvFeet1Vertical.setText(mValueFormatter.fromOffsetValue(machineComponent.getFeetGrowth1V()));
            tvFeet2Vertical.setText(mValueFormatter.fromOffsetValue(machineComponent.getFeetGrowth2V()));
            // Both plaque icons get the same drawable, which depends on the row index.
            icPlaqueVertical.setImageResource(plaqueResId(position));
            icPlaqueHorizontal.setImageResource(plaqueResId(position));
            setCouplingLabels(position);
            setImageResources();
            // Stored after the views are filled; the listeners below read it later through
            // updateGrowthAtFeet.
            this.position = position;

            // With TYPE_NULL the system input method does not edit the field, so its text changes
            // only through setText from the keypad's Enter or from rebinding.
            tvFeet1Horizontal.setInputType(InputType.TYPE_NULL);
            // Returning false lets the touch continue to the default handling, which can now give
            // the field focus and so reach the focus listener below. Without this, a field made
            // unfocusable by updateGrowthAtFeet could never be edited again.
            tvFeet1Horizontal.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    tvFeet1Horizontal.setFocusable(true);
                    tvFeet1Horizontal.setFocusableInTouchMode(true);
                    return false;
                }
            });

            tvFeet1Horizontal.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Focus lost: normalise the text, hide any system keyboard, then store the
                    // value and make the field unfocusable. This branch also runs when Enter or an
                    // outside touch clears focus.
                    if (!hasFocus) {
                        Log.d(TAG, "tvFeet1Horizontal not having focus");
                        updateValue((EditText) v);
                        hideKeyboard(v);
                        updateGrowthAtFeet(tvFeet1Horizontal);

                    } else {
                        // Scrolls the list so this row is visible while the keypad is open.
                        mRecyclerView.smoothScrollToPosition(getAdapterPosition());
                        tvFeet1Horizontal.requestFocus();
                        // Stops the system soft keyboard from appearing when this field gains
                        // focus. Of the four fields, only this one makes the call.
                        tvFeet1Horizontal.setShowSoftInputOnFocus(false);

                            // A new keypad view, popup and input buffer are made each time focus
                            // is gained, so nothing typed carries over from an earlier opening.
                            View keyboard = getActivity(mContext).getLayoutInflater().inflate(R.layout.custom_keyboard, null);
                            PopupWindow popupWindow;
                            // R.bool.isMobile chooses the popup size: a fixed 550 by 700 on
                            // phones, wrap-content on tablets. The final constructor argument
                            // makes the popup focusable.
                            if (getActivity(mContext).getResources().getBoolean(R.bool.isMobile)){
                                Log.d(TAG,"isMobile");
                                popupWindow = new PopupWindow(keyboard, 550, 700, true);

                            }else {
                                Log.d(TAG,"isTablet");
                                popupWindow = new PopupWindow(keyboard, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

                            }
                            popupWindow.setFocusable(true);
                            // The content is measured before it is shown because the horizontal
                            // offset below needs its width. makeDropDownMeasureSpec turns 550 into
                            // an exact size and wrap-content into an unspecified one.
                            popupWindow.getContentView().measure(makeDropDownMeasureSpec(popupWindow.getWidth()),
                                    makeDropDownMeasureSpec(popupWindow.getHeight()));

                            // showAsDropDown places the popup below the anchor's left edge by
                            // default. Moving it left by its own width and up by the field's
                            // height puts its right edge against the field's left edge and its top
                            // level with the field's top. Example: a measured width of 550 and a
                            // field 80 high give offsets -550 and -80.
                            int pop_x = -popupWindow.getContentView().getMeasuredWidth();
                            int pop_y = -tvFeet1Horizontal.getHeight();
                            Log.d(TAG,"position non zero "+pop_x+" "+pop_y);
                            // Phones anchor the keypad beside the field. Tablets show it at the
                            // bottom centre of the window, and the computed offsets are not used
                            // there.
                            if (getActivity(mContext).getResources().getBoolean(R.bool.isMobile)) {
                                popupWindow.showAsDropDown(tvFeet1Horizontal, pop_x, pop_y);

                            }else {
                                popupWindow.showAtLocation(tvFeet1Horizontal, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

                            }
                            popupWindow.setTouchable(true);
                            popupWindow.setOutsideTouchable(true);
                            // An outside touch closes the keypad without using the buffer.
                            // Clearing focus stores the field's unchanged text through the
                            // focus-lost branch, and notifyDataSetChanged rebinds every row from
                            // the model. Returning true consumes that touch; other events return
                            // false so the keys still receive them.
                            popupWindow.setTouchInterceptor(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    Log.d(TAG,"event "+(event.getAction()));
                                    if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                                        Log.d(TAG,"event inside if");
                                        popupWindow.dismiss();
                                        GrowthAtFeetViewHolder.this.clearFocus();
                                        FeetValuesAdapter.this.notifyDataSetChanged();
                                        return true;
                                    }
                                    Log.d(TAG,"event else "+(event.getAction()));
                                    return false;
                                }

                            });
                            // Every key is looked up in the keypad view inflated just above, so
                            // each one is wired only to this popup's buffer and display.
                            Button button_7 = (Button) keyboard.findViewById(R.id.button_7);
                            Button button_8 = (Button) keyboard.findViewById(R.id.button_8);
                            Button button_9 = (Button) keyboard.findViewById(R.id.button_9);
                            Button button_4 = (Button) keyboard.findViewById(R.id.button_4);
                            Button button_5 = (Button) keyboard.findViewById(R.id.button_5);
                            Button button_6 = (Button) keyboard.findViewById(R.id.button_6);
                            Button button_1 = (Button) keyboard.findViewById(R.id.button_1);
                            Button button_2 = (Button) keyboard.findViewById(R.id.button_2);
                            Button button_3 = (Button) keyboard.findViewById(R.id.button_3);
                            Button button_0 = (Button) keyboard.findViewById(R.id.button_0);
                            Button enterbutton = (Button) keyboard.findViewById(R.id.button_enter);
                            Button clearbutton = (Button) keyboard.findViewById(R.id.button_clear);
                            Button deletebutton = (Button) keyboard.findViewById(R.id.button_delete);
                            final Button decimal = (Button) keyboard.findViewById(R.id.button_decimal_point);
                            Button minusbutton = (Button) keyboard.findViewById(R.id.button_minus);
                            // Enter dismisses the popup through this reference.
                            final PopupWindow finalPopupWindow = popupWindow;
                            Button plusbutton = (Button) keyboard.findViewById(R.id.button_plus);
                            // Display line inside the keypad. The buffer below is copied into it
                            // after every key press, and Enter commits the display's text, not the
                            // buffer.
                            final EditText editText = (EditText) keyboard.findViewById(R.id.keyboard_edittext);
                            // TYPE_NULL keeps the system input method off the display as well, so
                            // only the keypad buttons change it.
                            editText.setInputType(InputType.TYPE_NULL);
                            // The display's DecimalFilter watcher gets true when the resolved unit
                            // system is metric and false otherwise.
                            if (!isMetric() ) {
                                Log.d(TAG,"not metric ");
                            editText.addTextChangedListener(new DecimalFilter(editText, getActivity(mContext), false));
                            }else{
                                Log.d(TAG,"metric ");
                                editText.addTextChangedListener(new DecimalFilter(editText, getActivity(mContext), true));

                            }

                            // Holds the keys typed during this opening. Digits and the point are
                            // appended at the end, minus and plus act only on the front, and every
                            // change is copied to the display. Example: 1, point, 5, then minus
                            // gives -1.5.
                            final StringBuilder stringBuilder= new StringBuilder();

                            deletebutton.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View arg0) {
                                    Log.d(TAG,"stringbuilder length "+stringBuilder.length());
                                    // Delete on an empty buffer does nothing, so deleteCharAt
                                    // never receives index -1.
                                    if(stringBuilder.length() > 0) {
                                        stringBuilder.deleteCharAt(stringBuilder.length()-1);
                                        editText.setText(stringBuilder);
                                    }

                                }
                            });
                            plusbutton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Log.d(TAG,"v plus");
                                    // Minus is only ever inserted at index 0, so when the buffer
                                    // contains a minus it is the first character, and removing
                                    // index 0 drops the sign. Without a sign, plus changes
                                    // nothing.
                                    if (stringBuilder.toString().contains ("-") ){
                                        Log.d(TAG,"v plus inside if");
                                        stringBuilder.deleteCharAt(0);
                                        editText.setText(stringBuilder);

                                    }else {
                                        Log.d(TAG,"v plus else");
                                    }
                                }
                            });
                            minusbutton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The contains check keeps at most one leading sign, however
                                    // often minus is pressed.
                                    if (!stringBuilder.toString().contains ("-") ){
                                        stringBuilder.insert(0,"-");
                                        editText.setText(stringBuilder);
                                    }


                                }
                            });

                            button_8.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // append(int) adds the digit's decimal text, here the single
                                    // character 8.
                                    stringBuilder.append(8);
                                    editText.setText(stringBuilder);
                                }
                            });
                            button_9.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    stringBuilder.append(9);
                                    editText.setText(stringBuilder);
                                }
                            });
                            button_4.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    stringBuilder.append(4);
                                    editText.setText(stringBuilder);
                                }
                            });
                            button_5.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    stringBuilder.append(5);
                                    editText.setText(stringBuilder);
                                }
                            });
                            button_6.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    stringBuilder.append(6);
                                    editText.setText(stringBuilder);
                                }
                            });
                            button_3.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    stringBuilder.append(3);
                                    editText.setText(stringBuilder);
                                }
                            });
                            button_2.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    stringBuilder.append(2);
                                    editText.setText(stringBuilder);
                                }
                            });
                            button_1.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    stringBuilder.append(1);
                                    editText.setText(stringBuilder);
                                }
                            });

                            button_0.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    stringBuilder.append(0);
                                    editText.setText(stringBuilder);
                                }
                            });
                            decimal.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    stringBuilder.append(".");
                                    editText.setText(stringBuilder);
                                }
                            });
                            clearbutton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // setLength(0) empties the buffer without replacing it, so all
                                    // the key listeners keep sharing the same StringBuilder.
                                    stringBuilder.setLength(0);
                                    editText.setText(stringBuilder);
                                }
                            });
                            // Enter closes the keypad and copies the display's text into the
                            // field, or 0.00 when the display is empty. It then normalises and
                            // stores the value and clears focus. In this field the value is stored
                            // before the holder clears focus.
                            enterbutton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Log.d(TAG,"stringbuilder "+ stringBuilder.toString() +" edittext "+ editText.getText().toString());
                                    finalPopupWindow.dismiss();
                                    if(editText.getText().toString()!=null && !editText.getText().toString().isEmpty() ){
                                        Log.d(TAG,"edit text not  null "+editText.getText().toString());
                                        tvFeet1Horizontal.setText(editText.getText().toString());
                                    }else{
                                    Log.d(TAG,"edit text null "+editText.getText().toString());
                                        // Empty input is committed as 0.00 in both the display and
                                        // the field, so updateGrowthAtFeet always has a number to
                                        // parse.
                                        editText.setText("0.00");
                                        tvFeet1Horizontal.setText("0.00");

                                    }
                                    // updateValue must run first, because updateGrowthAtFeet
                                    // parses the field's text with Float.parseFloat. If the field
                                    // still holds focus, the clearFocus call inside
                                    // updateGrowthAtFeet runs the focus-lost branch, which stores
                                    // the same value again.
                                    updateValue(tvFeet1Horizontal);
                                    updateGrowthAtFeet(tvFeet1Horizontal);
                                    stringBuilder.setLength(0);
                                    GrowthAtFeetViewHolder.this.clearFocus();
                                }
                            });
                            button_7.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    stringBuilder.append(7);
                                    editText.setText(stringBuilder);
                                }
                            });

                            Log.d(TAG,"hasFocus true tvFeet1Horizontal");
                        }

                }
            });
            // Second horizontal field: the same touch, focus and keypad pattern as the first, with
            // its own popup and buffer for each opening.
            tvFeet2Horizontal.setInputType(InputType.TYPE_NULL);
            tvFeet2Horizontal.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    tvFeet2Horizontal.setFocusableInTouchMode(true);
                    tvFeet2Horizontal.setFocusable(true);
                    return false;
                }
            });
            tvFeet2Horizontal.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {

                    // Focus lost stores this field's text into the component's second horizontal
                    // growth through updateGrowthAtFeet.
                    if (!hasFocus) {
                        Log.d(TAG, "tvFeet2Horizontal not having focus");
                        updateValue((EditText) v);
                        hideKeyboard(v);
                        updateGrowthAtFeet(tvFeet2Horizontal);

                    } else {
                        // Brings the row into view before the keypad is placed beside the field.
                        mRecyclerView.smoothScrollToPosition(getAdapterPosition());
                        tvFeet2Horizontal.setFocusable(true);
                        tvFeet2Horizontal.requestFocus();


                        // New keypad for each opening, sized by R.bool.isMobile as for the first
                        // field.
                        View keyboard = getActivity(mContext).getLayoutInflater().inflate(R.layout.custom_keyboard, null);
                        PopupWindow popupWindow;
                        if (getActivity(mContext).getResources().getBoolean(R.bool.isMobile)){
                            Log.d(TAG,"isMobile");
                            popupWindow = new PopupWindow(keyboard, 550, 700, true);

                        }else {
                            Log.d(TAG,"isTablet");
                            popupWindow = new PopupWindow(keyboard, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

                        }
                        popupWindow.setFocusable(true);
                        popupWindow.getContentView().measure(makeDropDownMeasureSpec(popupWindow.getWidth()),
                                makeDropDownMeasureSpec(popupWindow.getHeight()));

                        // Same placement arithmetic as the first field: popup's right edge at the
                        // field's left edge, popup's top at the field's top.
                        int pop_x = -popupWindow.getContentView().getMeasuredWidth();
                        int pop_y = -tvFeet2Horizontal.getHeight();
                        Log.d(TAG,"position non zero "+pop_x+" "+pop_y);
                        // Phones anchor the popup to this field; tablets centre it at the bottom
                        // of the window.
                        if (getActivity(mContext).getResources().getBoolean(R.bool.isMobile)) {
                            popupWindow.showAsDropDown(tvFeet2Horizontal, pop_x, pop_y);

                        }else {
                            popupWindow.showAtLocation(tvFeet2Horizontal, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

                        }
                        popupWindow.setTouchable(true);
                        // Outside touches dismiss, clear focus and rebind all rows, as in the
                        // first field.
                        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                Log.d(TAG,"event "+(event.getAction()));
                                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                                    Log.d(TAG,"event inside if");
                                    popupWindow.dismiss();
                                    GrowthAtFeetViewHolder.this.clearFocus();
                                    FeetValuesAdapter.this.notifyDataSetChanged();
                                    return true;
                                }
                                Log.d(TAG,"event else "+(event.getAction()));
                                return false;
                            }

                        });
                        Button button_7 = (Button) keyboard.findViewById(R.id.button_7);
                        Button button_8 = (Button) keyboard.findViewById(R.id.button_8);
                        Button button_9 = (Button) keyboard.findViewById(R.id.button_9);
                        Button button_4 = (Button) keyboard.findViewById(R.id.button_4);
                        Button button_5 = (Button) keyboard.findViewById(R.id.button_5);
                        Button button_6 = (Button) keyboard.findViewById(R.id.button_6);
                        Button button_1 = (Button) keyboard.findViewById(R.id.button_1);
                        Button button_2 = (Button) keyboard.findViewById(R.id.button_2);
                        Button button_3 = (Button) keyboard.findViewById(R.id.button_3);
                        Button button_0 = (Button) keyboard.findViewById(R.id.button_0);
                        Button enterbutton = (Button) keyboard.findViewById(R.id.button_enter);
                        Button clearbutton = (Button) keyboard.findViewById(R.id.button_clear);
                        Button deletebutton = (Button) keyboard.findViewById(R.id.button_delete);
                        final Button decimal = (Button) keyboard.findViewById(R.id.button_decimal_point);
                        Button minusbutton = (Button) keyboard.findViewById(R.id.button_minus);
                        final PopupWindow finalPopupWindow = popupWindow;
                        Button plusbutton = (Button) keyboard.findViewById(R.id.button_plus);
                        // The display's text, not the buffer, is what Enter reads.
                        final EditText editText = (EditText) keyboard.findViewById(R.id.keyboard_edittext);
                        editText.setInputType(InputType.TYPE_NULL);
                        if (!isMetric() ) {
                            Log.d(TAG,"not metric ");
                            editText.addTextChangedListener(new DecimalFilter(editText, getActivity(mContext), false));
                        }else{
                            Log.d(TAG,"metric ");
                            editText.addTextChangedListener(new DecimalFilter(editText, getActivity(mContext), true));

                        }
                        // Buffer shared by this popup's keys. It starts empty on every opening,
                        // whatever the field currently shows.
                        final StringBuilder stringBuilder= new StringBuilder();

                        deletebutton.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View arg0) {
                                Log.d(TAG,"stringbuilder length "+stringBuilder.length());


                                // Guard keeps delete from touching an empty buffer.
                                if(stringBuilder.length() > 0) {
                                    stringBuilder.deleteCharAt(stringBuilder.length()-1);
                                    editText.setText(stringBuilder);
                                }

                            }
                        });
                        plusbutton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Log.d(TAG,"v plus");
                                // A minus can only sit at index 0, so removing index 0 removes the
                                // sign.
                                if (stringBuilder.toString().contains ("-") ){
                                    Log.d(TAG,"v plus inside if");
                                    stringBuilder.deleteCharAt(0);
                                    editText.setText(stringBuilder);

                                }else {
                                    Log.d(TAG,"v plus else");

                                }
                            }
                        });
                        minusbutton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Adds a leading sign only once.
                                if (!stringBuilder.toString().contains ("-") ){
                                    stringBuilder.insert(0,"-");
                                    editText.setText(stringBuilder);
                                }

                            }
                        });

                        button_8.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                stringBuilder.append(8);
                                editText.setText(stringBuilder);
                            }
                        });
                        button_9.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                stringBuilder.append(9);
                                editText.setText(stringBuilder);
                            }
                        });
                        button_4.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                stringBuilder.append(4);
                                editText.setText(stringBuilder);
                            }
                        });
                        button_5.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                stringBuilder.append(5);
                                editText.setText(stringBuilder);
                            }
                        });
                        button_6.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                stringBuilder.append(6);
                                editText.setText(stringBuilder);
                            }
                        });
                        button_3.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                stringBuilder.append(3);
                                editText.setText(stringBuilder);
                            }
                        });
                        button_2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                stringBuilder.append(2);
                                editText.setText(stringBuilder);
                            }
                        });
                        button_1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                stringBuilder.append(1);
                                editText.setText(stringBuilder);
                            }
                        });

                        button_0.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                stringBuilder.append(0);
                                editText.setText(stringBuilder);
                            }
                        });
                        decimal.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                stringBuilder.append(".");
                                editText.setText(stringBuilder);
                            }
                        });
                        clearbutton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                stringBuilder.setLength(0);
                                editText.setText(stringBuilder);
                            }
                        });
                        // Here the holder clears focus before the new text is written. The
                        // focus-lost branch therefore first stores the field's previous text, and
                        // the lines below then write the entered text or 0.00, normalise it and
                        // store it again, so the entered value is what the component ends up with.
                        enterbutton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Log.d(TAG,"stringbuilder "+ stringBuilder.toString() +" edittext "+ editText.getText().toString());
                                finalPopupWindow.dismiss();
                                GrowthAtFeetViewHolder.this.clearFocus();
                                // editText is the display found in this popup; when its text is
                                // empty the field receives 0.00.
                                if(editText != null && ! editText.getText().toString().isEmpty())
                                tvFeet2Horizontal.setText(editText.getText());
                                else{
                                    editText.setText("0.00");
                                    tvFeet2Horizontal.setText("0.00");
                                }
                                // Normalise, then parse and store; the order matters because the
                                // parse in updateGrowthAtFeet expects the normalised text.
                                updateValue(tvFeet2Horizontal);
                                updateGrowthAtFeet(tvFeet2Horizontal);
                                stringBuilder.setLength(0);

                            }
                        });
                        button_7.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                stringBuilder.append(7);
                                editText.setText(stringBuilder);
                            }
                        });

                        Log.d(TAG,"hasFocus true tvFeet2Horizontal");
                    }
                }
            });

            // First vertical field: TYPE_NULL again keeps the system input method from editing it,
            // so the keypad is its only input.
            tvFeet1Vertical.setInputType(InputType.TYPE_NULL);
            // Makes the field focusable for the default touch handling, which leads to the focus
            // listener below.
            tvFeet1Vertical.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    tvFeet1Vertical.setFocusable(true);
                    tvFeet1Vertical.setFocusableInTouchMode(true);
                    return false;

                }
            });
            tvFeet1Vertical.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Focus lost stores the text into the component's first vertical growth and
                    // makes the field unfocusable again.
                    if (!hasFocus) {
                        Log.d(TAG,"tvFeet1Vertical not having focus");
                        updateValue((EditText) v);
                        hideKeyboard(v);
                        updateGrowthAtFeet(tvFeet1Vertical);

                    } else {
                        // Scrolls this row into view while it is being edited.
                        mRecyclerView.smoothScrollToPosition(getAdapterPosition());

                        tvFeet1Vertical.requestFocus();
                        tvFeet1Vertical.setFocusable(true);

                        // New keypad and popup for each opening. The size depends on
                        // R.bool.isMobile, but placement below does not.
                        View keyboard = getActivity(mContext).getLayoutInflater().inflate(R.layout.custom_keyboard, null);
                        PopupWindow popupWindow;
                        if (getActivity(mContext).getResources().getBoolean(R.bool.isMobile)){
                            Log.d(TAG,"isMobile");
                            popupWindow = new PopupWindow(keyboard, 550, 700, true);

                        }else {
                            Log.d(TAG,"isTablet");
                            popupWindow = new PopupWindow(keyboard, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

                        }
                        popupWindow.setFocusable(true);
                        popupWindow.getContentView().measure(makeDropDownMeasureSpec(popupWindow.getWidth()),
                                makeDropDownMeasureSpec(popupWindow.getHeight()));
                        // Offsets put the popup's right edge at the field's left edge and its top
                        // at the field's top.
                        int pop_x = -popupWindow.getContentView().getMeasuredWidth();
                        int pop_y = -tvFeet1Vertical.getHeight();
                        Log.d(TAG,"position non zero "+pop_x+" "+pop_y);
                        // Vertical fields always anchor the keypad beside the field with
                        // showAsDropDown, on tablets as well, using the offsets above.
                        popupWindow.showAsDropDown(tvFeet1Vertical,pop_x,pop_y);
                        popupWindow.setTouchable(true);
                        // Outside touch: dismiss, clear focus so the field's current text is
                        // stored, and rebind every row from the model.
                        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                Log.d(TAG,"event "+(event.getAction()));
                                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                                    Log.d(TAG,"event inside if");
                                    popupWindow.dismiss();
                                    GrowthAtFeetViewHolder.this.clearFocus();
                                    FeetValuesAdapter.this.notifyDataSetChanged();
                                    return true;
                                }
                                Log.d(TAG,"event else "+(event.getAction()));
                                return false;
                            }

                        });
                        Button button_7 = (Button) keyboard.findViewById(R.id.button_7);
                        Button button_8 = (Button) keyboard.findViewById(R.id.button_8);
                        Button button_9 = (Button) keyboard.findViewById(R.id.button_9);
                        Button button_4 = (Button) keyboard.findViewById(R.id.button_4);
                        Button button_5 = (Button) keyboard.findViewById(R.id.button_5);
                        Button button_6 = (Button) keyboard.findViewById(R.id.button_6);
                        Button button_1 = (Button) keyboard.findViewById(R.id.button_1);
                        Button button_2 = (Button) keyboard.findViewById(R.id.button_2);
                        Button button_3 = (Button) keyboard.findViewById(R.id.button_3);
                        Button button_0 = (Button) keyboard.findViewById(R.id.button_0);
                        Button enterbutton = (Button) keyboard.findViewById(R.id.button_enter);
                        Button clearbutton = (Button) keyboard.findViewById(R.id.button_clear);
                        Button deletebutton = (Button) keyboard.findViewById(R.id.button_delete);
                        final Button decimal = (Button) keyboard.findViewById(R.id.button_decimal_point);
                        Button minusbutton = (Button) keyboard.findViewById(R.id.button_minus);
                        final PopupWindow finalPopupWindow = popupWindow;
                        Button plusbutton = (Button) keyboard.findViewById(R.id.button_plus);
                        // Keypad display; Enter commits its text.
                        final EditText editText = (EditText) keyboard.findViewById(R.id.keyboard_edittext);
                        editText.setInputType(InputType.TYPE_NULL);
                        if (!isMetric() ) {
                            Log.d(TAG,"not metric ");
                            editText.addTextChangedListener(new DecimalFilter(editText, getActivity(mContext), false));
                        }else{
                            Log.d(TAG,"metric ");
                            editText.addTextChangedListener(new DecimalFilter(editText, getActivity(mContext), true));

                        }

                        // Fresh buffer for this opening; every key listener below appends to it or
                        // trims it.
                        final StringBuilder stringBuilder= new StringBuilder();

                        deletebutton.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View arg0) {
                                Log.d(TAG,"stringbuilder length "+stringBuilder.length());
                                // Nothing to delete when the buffer is empty.
                                if(stringBuilder.length() > 0) {
                                    stringBuilder.deleteCharAt(stringBuilder.length()-1);
                                    editText.setText(stringBuilder);
                                }

                            }
                        });
                        plusbutton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Log.d(TAG,"v plus");
                                // A minus is only ever inserted at index 0, so index 0 is where
                                // the sign is.
                                if (stringBuilder.toString().contains ("-") ){
                                    Log.d(TAG,"v plus inside if");
                                    stringBuilder.deleteCharAt(0);
                                    editText.setText(stringBuilder);

                                }else {
                                    Log.d(TAG,"v plus else");

                                }
                            }
                        });
                        minusbutton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Allows a single leading sign.
                                if (!stringBuilder.toString().contains ("-") ){
                                    stringBuilder.insert(0,"-");
                                    editText.setText(stringBuilder);
                                }

                            }
                        });

                        button_8.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                stringBuilder.append(8);
                                editText.setText(stringBuilder);


                            }
                        });
                        button_9.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                stringBuilder.append(9);
                                editText.setText(stringBuilder);
                            }
                        });
                        button_4.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                stringBuilder.append(4);
                                editText.setText(stringBuilder);
                            }
                        });
                        button_5.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                stringBuilder.append(5);
                                editText.setText(stringBuilder);
                            }
                        });
                        button_6.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                stringBuilder.append(6);
                                editText.setText(stringBuilder);
                            }
                        });
                        button_3.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                stringBuilder.append(3);
                                editText.setText(stringBuilder);
                            }
                        });
                        button_2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                stringBuilder.append(2);
                                editText.setText(stringBuilder);
                            }
                        });
                        button_1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                stringBuilder.append(1);
                                editText.setText(stringBuilder);
                            }
                        });

                        button_0.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                stringBuilder.append(0);
                                editText.setText(stringBuilder);
                            }
                        });
                        decimal.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                stringBuilder.append(".");
                                editText.setText(stringBuilder);
                            }
                        });
                        clearbutton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                stringBuilder.setLength(0);
                                editText.setText(stringBuilder);
                            }
                        });
                        // As with the second horizontal field, focus is cleared before the entered
                        // text is written, so the old text is stored first and then replaced by
                        // the entered value or 0.00.
                        enterbutton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Log.d(TAG,"stringbuilder "+ stringBuilder.toString() +" edittext "+ editText.getText().toString());
                                finalPopupWindow.dismiss();
                                GrowthAtFeetViewHolder.this.clearFocus();
                                if(editText != null && ! editText.getText().toString().isEmpty())
                                tvFeet1Vertical.setText(editText.getText());
                                else{
                                    editText.setText("0.00");
                                    tvFeet1Vertical.setText("0.00");

                                }
                                // The normalised text is parsed and written to the component's
                                // first vertical growth.
                                updateValue(tvFeet1Vertical);
                                updateGrowthAtFeet(tvFeet1Vertical);
                                stringBuilder.setLength(0);

                            }
                        });
                        button_7.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                stringBuilder.append(7);
                                editText.setText(stringBuilder);
                            }
                        });

                        Log.d(TAG,"hasFocus true tvFeet1Vertical");
                    }
                }
            });

            // Second vertical field: keypad-only input, the same as the other three.
            tvFeet2Vertical.setInputType(InputType.TYPE_NULL);

            // A touch restores focusability so the default handling can focus the field and open
            // the keypad.
            tvFeet2Vertical.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    tvFeet2Vertical.setFocusable(true);
                    tvFeet2Vertical.setFocusableInTouchMode(true);
                    return false;
                }
            });

            tvFeet2Vertical.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Focus lost stores the text into the component's second vertical growth.
                    if (!hasFocus) {
                        Log.d(TAG,"tvFeet2Vertical not having focus");
                        updateValue((EditText) v);
                        hideKeyboard(v);
                        updateGrowthAtFeet(tvFeet2Vertical);

                    } else {
                        mRecyclerView.smoothScrollToPosition(getAdapterPosition());
                        tvFeet2Vertical.requestFocus();

                        tvFeet2Vertical.setFocusable(true);
                        // New keypad, popup and buffer each time this field gains focus.
                        View keyboard = getActivity(mContext).getLayoutInflater().inflate(R.layout.custom_keyboard, null);
                        PopupWindow popupWindow;
                        if (getActivity(mContext).getResources().getBoolean(R.bool.isMobile)){
                            Log.d(TAG,"isMobile");
                            popupWindow = new PopupWindow(keyboard, 550, 700, true);

                        }else {
                            Log.d(TAG,"isTablet");
                            popupWindow = new PopupWindow(keyboard, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

                        }
                        popupWindow.setFocusable(true);
                        popupWindow.getContentView().measure(makeDropDownMeasureSpec(popupWindow.getWidth()),
                                makeDropDownMeasureSpec(popupWindow.getHeight()));
                        int pop_x = -popupWindow.getContentView().getMeasuredWidth();
                        int pop_y = -tvFeet2Vertical.getHeight();
                        Log.d(TAG,"position non zero "+pop_x+" "+pop_y);
                        // Vertical fields always use the drop-down placement, on tablets too.
                        popupWindow.showAsDropDown(tvFeet2Vertical,pop_x,pop_y);
                        popupWindow.setTouchable(true);
                        // Outside touch dismisses without committing the buffer, then rebinds all
                        // rows.
                        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                Log.d(TAG,"event "+(event.getAction()));
                                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                                    Log.d(TAG,"event inside if");
                                    popupWindow.dismiss();
                                    GrowthAtFeetViewHolder.this.clearFocus();
                                    FeetValuesAdapter.this.notifyDataSetChanged();
                                    return true;
                                }
                                Log.d(TAG,"event else "+(event.getAction()));
                                return false;
                            }

                        });
                        Button button_7 = (Button) keyboard.findViewById(R.id.button_7);
                        Button button_8 = (Button) keyboard.findViewById(R.id.button_8);
                        Button button_9 = (Button) keyboard.findViewById(R.id.button_9);
                        Button button_4 = (Button) keyboard.findViewById(R.id.button_4);
                        Button button_5 = (Button) keyboard.findViewById(R.id.button_5);
                        Button button_6 = (Button) keyboard.findViewById(R.id.button_6);
                        Button button_1 = (Button) keyboard.findViewById(R.id.button_1);
                        Button button_2 = (Button) keyboard.findViewById(R.id.button_2);
                        Button button_3 = (Button) keyboard.findViewById(R.id.button_3);
                        Button button_0 = (Button) keyboard.findViewById(R.id.button_0);
                        Button enterbutton = (Button) keyboard.findViewById(R.id.button_enter);
                        Button clearbutton = (Button) keyboard.findViewById(R.id.button_clear);
                        Button deletebutton = (Button) keyboard.findViewById(R.id.button_delete);

                        final Button decimal = (Button) keyboard.findViewById(R.id.button_decimal_point);
                        Button minusbutton = (Button) keyboard.findViewById(R.id.button_minus);
                        final PopupWindow finalPopupWindow = popupWindow;
                        Button plusbutton = (Button) keyboard.findViewById(R.id.button_plus);
                        // Display line; whatever the attached watcher leaves in it is what Enter
                        // commits.
                        final EditText editText = (EditText) keyboard.findViewById(R.id.keyboard_edittext);
                        editText.setInputType(InputType.TYPE_NULL);

                        if (!isMetric() ) {
                            Log.d(TAG,"not metric ");
                            editText.addTextChangedListener(new DecimalFilter(editText, getActivity(mContext), false));
                        }else{
                            Log.d(TAG,"metric ");
                            editText.addTextChangedListener(new DecimalFilter(editText, getActivity(mContext), true));

                        }

                        // Buffer for this opening only.
                        final StringBuilder stringBuilder= new StringBuilder();

                        deletebutton.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View arg0) {
                                Log.d(TAG,"stringbuilder length "+stringBuilder.length());
                                // Delete is ignored on an empty buffer.
                                if(stringBuilder.length() > 0) {
                                    stringBuilder.deleteCharAt(stringBuilder.length()-1);
                                    editText.setText(stringBuilder);
                                }

                            }
                        });
                        plusbutton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Log.d(TAG,"v plus");
                                // Removes the leading sign placed by minus.
                                if (stringBuilder.toString().contains ("-") ){
                                    Log.d(TAG,"v plus inside if");
                                    stringBuilder.deleteCharAt(0);
                                    editText.setText(stringBuilder);

                                }else {
                                    Log.d(TAG,"v plus else");

                                }
                            }
                        });
                        minusbutton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // A minus is added only if none is present.
                                if (!stringBuilder.toString().contains ("-") ){
                                    stringBuilder.insert(0,"-");
                                    editText.setText(stringBuilder);
                                }


                            }
                        });

                        button_8.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                stringBuilder.append(8);
                                editText.setText(stringBuilder);


                            }
                        });
                        button_9.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                stringBuilder.append(9);
                                editText.setText(stringBuilder);
                            }
                        });
                        button_4.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                stringBuilder.append(4);
                                editText.setText(stringBuilder);
                            }
                        });
                        button_5.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                stringBuilder.append(5);
                                editText.setText(stringBuilder);
                            }
                        });
                        button_6.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                stringBuilder.append(6);
                                editText.setText(stringBuilder);
                            }
                        });
                        button_3.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                stringBuilder.append(3);
                                editText.setText(stringBuilder);
                            }
                        });
                        button_2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                stringBuilder.append(2);
                                editText.setText(stringBuilder);
                            }
                        });
                        button_1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                stringBuilder.append(1);
                                editText.setText(stringBuilder);
                            }
                        });

                        button_0.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                stringBuilder.append(0);
                                editText.setText(stringBuilder);
                            }
                        });
                        decimal.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                stringBuilder.append(".");
                                editText.setText(stringBuilder);
                            }
                        });
                        clearbutton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                stringBuilder.setLength(0);
                                editText.setText(stringBuilder);
                            }
                        });
                        // Focus is cleared first, which stores the field's previous text. The
                        // entered text, or 0.00 when the display is empty, is then written,
                        // normalised and stored over it.
                        enterbutton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Log.d(TAG,"stringbuilder "+ stringBuilder.toString() +" edittext "+ editText.getText().toString());
                                finalPopupWindow.dismiss();
                                GrowthAtFeetViewHolder.this.clearFocus();
                                if(editText != null && ! editText.getText().toString().isEmpty())
                                tvFeet2Vertical.setText(editText.getText());
                                else{
                                    editText.setText("0.00");
                                    tvFeet2Vertical.setText("0.00");
                                }
                                updateValue(tvFeet2Vertical);
                                updateGrowthAtFeet(tvFeet2Vertical);
                                stringBuilder.setLength(0);
                            }
                        });
                        button_7.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                stringBuilder.append(7);
                                editText.setText(stringBuilder);
                            }
                        });

                        Log.d(TAG,"hasFocus true tvFeet2Vertical");
                    }
                }
            });
        }

        /**
         * Hides the system input method for the window that holds v; a null manager is skipped.
         */
        private void hideKeyboard(View v) {
            InputMethodManager mgr = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (mgr != null) {
                mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        }

        /**
         * Asks the formatter which unit system the display setting resolves to. Only METRIC
         * counts, so every other unit passes false to DecimalFilter.
         */
        private boolean isMetric(){
            return ValueFormatter.getInstance(mContext).resolveSystemDefaultUnit() == ValueFormatter.DisplayUnit.METRIC;
        }

        /**
         * Round-trips the field's text: parse it to a float with SafeConverter, convert it with
         * toOffsetValue, render it with fromOffsetValue and write it back. The field then holds
         * the formatter's rendering of what was typed, which is the text updateGrowthAtFeet parses
         * next.
         */
        private void updateValue(EditText editText) {

            String value = editText.getText().toString();
            float floatValue = SafeConverter.safeStringToFloat(value);
            double doubleValue = mValueFormatter.toOffsetValue(floatValue);
            String updated = mValueFormatter.fromOffsetValue(doubleValue);
            editText.setText(updated);
        }

        /**
         * Reads the normalised text, converts it with toDistanceValue, makes the field unfocusable
         * again and writes the value into the matching feet setter of this row's component. The
         * field is matched by reference against this holder's four fields, so a view that matches
         * none of them stores nothing.
         */
        private void updateGrowthAtFeet(SKFEditText editText) {
            // Float.parseFloat throws on text it cannot parse. Every caller runs updateValue
            // first, so the text here is the formatter's rendering.
            double value = ValueFormatter.getInstance(mContext).toDistanceValue(Float.parseFloat(editText.getText().toString()));
            Log.d(TAG, "value " + value + " editext id " + editText.getId());

            // Dropping focusability is what ends the edit cycle; the field's touch listener
            // restores it on the next tap.
            editText.clearFocus();
            editText.setFocusableInTouchMode(false);
            editText.setFocusable(false);
            // Uses the position saved in bind, so the value goes to the component this holder was
            // last bound to.
            MachineComponent machineComponent = mMachineTrain.getComponents().get(position);
            if (editText == tvFeet1Horizontal) {
                Log.d(TAG, "tvFeet1Horizontal value" + " " + SafeConverter.safeStringToFloat(String.valueOf(value)));
                // The double goes through String.valueOf and SafeConverter to become the float the
                // setter takes.
                machineComponent.setFeetGrowth1H(SafeConverter.safeStringToFloat(String.valueOf(value)));
            } else if (editText == tvFeet2Horizontal) {
                Log.d(TAG, "tvFeet2Horizontal value" + " " + SafeConverter.safeStringToFloat(String.valueOf(value)));
                machineComponent.setFeetGrowth2H(SafeConverter.safeStringToFloat(String.valueOf(value)));
            } else if (editText == tvFeet1Vertical) {
                Log.d(TAG, "tvFeet1Vertical value" + " " + SafeConverter.safeStringToFloat(String.valueOf(value)));
                machineComponent.setFeetGrowth1V(SafeConverter.safeStringToFloat(String.valueOf(value)));
            } else if (editText == tvFeet2Vertical) {
                machineComponent.setFeetGrowth2V(SafeConverter.safeStringToFloat(String.valueOf(value)));
            }
        }

        /**
         * Maps the row index to a plaque drawable: indices 0 to 4 give plaques 1 to 5, and every
         * other index gives plaque 6. Example: index 6, the seventh row, shows plaque 6, the same
         * as index 5.
         */
        private int plaqueResId(int pos) {
            android.util.Log.e(TAG, "plaqueResId: position " + pos);
            switch (pos) {
                case 0:
                    return R.drawable.ic_plaque_1;
                case 1:
                    return R.drawable.ic_plaque_2;
                case 2:
                    return R.drawable.ic_plaque_3;
                case 3:
                    return R.drawable.ic_plaque_4;
                case 4:
                    return R.drawable.ic_plaque_5;
                default:
                    return R.drawable.ic_plaque_6;
            }

        }

        /**
         * Subclasses fill the row's coupling letters from the row index, if their layout has label
         * views.
         */
        abstract void setCouplingLabels(int position);

        /**
         * Subclasses choose the machine drawings that match the row's place in the train.
         */
        abstract void setImageResources();


    }

    /**
     * First row: left-hand drawings, and its coupling-label hook does nothing because the start
     * holder looks up no label views.
     */
    public class GrowthAtFeetStartViewHolder extends GrowthAtFeetViewHolder {

        public final String TAG = GrowthAtFeetStartViewHolder.class.getSimpleName();

        GrowthAtFeetStartViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        void setImageResources() {
            machineComponentHorizontal.setImageResource(R.drawable.machine_info_distances_left);
            machineComponentVertical.setImageResource(R.drawable.thermal_growth_left);
        }

        @Override
        void setCouplingLabels(int position) {

        }
    }

    /**
     * Middle rows: middle drawings, plus a coupling letter in both the horizontal and the vertical
     * view.
     */
    public class GrowthAtFeetMidViewHolder extends GrowthAtFeetViewHolder {

        public final String TAG = GrowthAtFeetMidViewHolder.class.getSimpleName();

        TextView tvCouplingLetterHorizontal;
        TextView tvCouplingLetterVertical;

        GrowthAtFeetMidViewHolder(View itemView) {
            super(itemView);
            tvCouplingLetterHorizontal = itemView.findViewById(R.id.tvCouplingLetterHorizontal);
            tvCouplingLetterVertical = itemView.findViewById(R.id.tvCouplingLetterVertical);
        }

        @Override
        void setCouplingLabels(int position) {
            // Letter for the coupling between the previous component and this one: position 1
            // gives A, position 2 gives B. The letter's offset from A equals the coupling index
            // that calculateOffsetAngleFromFeet uses for that same pair.
            tvCouplingLetterHorizontal.setText(String.valueOf((char) ((position - 1) + 'A')));
            tvCouplingLetterVertical.setText(String.valueOf((char) ((position - 1) + 'A')));
            // The medium font is applied on every bind, so a recycled holder always gets it.
            FontHelper.setFont(tvCouplingLetterHorizontal.getContext(), tvCouplingLetterHorizontal, FontHelper.FontStyle.MEDIUM);
            FontHelper.setFont(tvCouplingLetterVertical.getContext(), tvCouplingLetterVertical, FontHelper.FontStyle.MEDIUM);
        }

        @Override
        void setImageResources() {
            machineComponentHorizontal.setImageResource(R.drawable.machine_info_distances_middle);
            machineComponentVertical.setImageResource(R.drawable.thermal_growth_middle);
        }
    }

    /**
     * Last row: the same coupling letters as middle rows, but with right-hand drawings.
     */
    public class GrowthAtFeetEndViewHolder extends GrowthAtFeetViewHolder {

        public final String TAG = GrowthAtFeetEndViewHolder.class.getSimpleName();

        TextView tvCouplingLetterHorizontal;
        TextView tvCouplingLetterVertical;

        GrowthAtFeetEndViewHolder(View itemView) {
            super(itemView);
            tvCouplingLetterHorizontal = itemView.findViewById(R.id.tvCouplingLetterHorizontal);
            tvCouplingLetterVertical = itemView.findViewById(R.id.tvCouplingLetterVertical);
        }

        @Override
        void setCouplingLabels(int position) {
            // On the last row of an n-component train this is the letter for coupling n-2; for
            // example, four components give C.
            tvCouplingLetterHorizontal.setText(String.valueOf((char) ((position - 1) + 'A')));
            tvCouplingLetterVertical.setText(String.valueOf((char) ((position - 1) + 'A')));
            FontHelper.setFont(tvCouplingLetterHorizontal.getContext(), tvCouplingLetterHorizontal, FontHelper.FontStyle.MEDIUM);
            FontHelper.setFont(tvCouplingLetterVertical.getContext(), tvCouplingLetterVertical, FontHelper.FontStyle.MEDIUM);
        }

        @Override
        void setImageResources() {
            machineComponentHorizontal.setImageResource(R.drawable.machine_info_distances_right);
            machineComponentVertical.setImageResource(R.drawable.thermal_growth_right);
        }
    }

    /**
     * Divides by 1000, flips the sign and rounds to at most two decimals. The ROOT locale makes
     * the dot the decimal separator, so Float.parseFloat can read the result back. Example: 1234.5
     * becomes 1.2345, then -1.2345, formatted as -1.23. DecimalFormat rounds half-even by default.
     */
    public float getConvertedAngleForFeet(double value){
        DecimalFormat df = new DecimalFormat("##.##", DecimalFormatSymbols.getInstance(Locale.ROOT));
        double degree = value/1000;
        degree = degree * -1;
        return Float.parseFloat(df.format(degree));
    }

    /**
     * For each coupling i, which joins components i and i+1, extends both components' foot lines
     * to the coupling. The gap between the two lines there becomes the target offset, and the
     * difference of their slopes becomes the target angle. A slope is the difference of foot 2 and
     * foot 1 growth over the foot spacing. The loop reads one component past each coupling index,
     * so the train needs at least one more component than couplings.
     */
    private void calculateOffsetAngleFromFeet(MachineTrain machineTrain) {
        List<MachineComponent> components = machineTrain.getComponents();

        // Example: growths of 0 and 10 over a foot spacing of 500 give a slope of 0.02.
        double actualVertSlope = (components.get(0).getFeetGrowth2V() - components.get(0).getFeetGrowth1V()) / components.get(0).getLengthF1ToF2();
        double actualHorzSlope = (components.get(0).getFeetGrowth2H() - components.get(0).getFeetGrowth1H()) / components.get(0).getLengthF1ToF2();

        // Index of the near-side component for the current coupling; the far side is always index
        // + 1.
        int index = 0;

        for (MachineCoupling machineCoupling : machineTrain.getCouplings()) {
            double actualVertSlope_n = (components.get(index + 1).getFeetGrowth2V() - components.get(index + 1).getFeetGrowth1V()) / components.get(index + 1).getLengthF1ToF2();
            double actualHorzSlope_n = (components.get(index + 1).getFeetGrowth2H() - components.get(index + 1).getFeetGrowth1H()) / components.get(index + 1).getLengthF1ToF2();
            // Component i's line is carried forward from foot 2 by lengthF2ToC, and component
            // i+1's line is carried back from foot 1 by lengthCToF1. Example: 10 at foot 2 with
            // slope 0.02 and 100 to the coupling gives 12; 5 at foot 1 with slope 0 gives 5; the
            // offset is 12 - 5 = 7 and the angle is 0.02 - 0 = 0.02.
            double targetVertOffset = (components.get(index).getFeetGrowth2V() + (components.get(index).getLengthF2ToC() * actualVertSlope)) - (components.get(index + 1).getFeetGrowth1V() - (components.get(index + 1).getLengthCToF1() * actualVertSlope_n));
            double targetHorzOffset = (components.get(index).getFeetGrowth2H() + (components.get(index).getLengthF2ToC() * actualHorzSlope)) - (components.get(index + 1).getFeetGrowth1H() - (components.get(index + 1).getLengthCToF1() * actualHorzSlope_n));
            float targetVertOffsetValue;
            float targetVertAngleValue;
            float targetHorzOffsetValue;
            float targetHorzAngleValue;

            // Each value passes through the formatter's string form and back through
            // Float.parseFloat, so stored values carry only the precision that string shows.
            targetVertOffsetValue = Float.parseFloat(mValueFormatter.fromOffsetValue(targetVertOffset));
            targetVertAngleValue = Float.parseFloat(mValueFormatter.fromAngleValue(actualVertSlope - actualVertSlope_n, false));
            targetHorzOffsetValue = Float.parseFloat(mValueFormatter.fromOffsetValue(targetHorzOffset));
            targetHorzAngleValue = Float.parseFloat(mValueFormatter.fromAngleValue(actualHorzSlope - actualHorzSlope_n, false));
            // A metric display, or the system default in a metric locale, stores every value
            // negated. Imperial mils and thou, and the system default elsewhere, store the value
            // divided by 1000, negated and rounded to one decimal. A display unit that matches
            // none of these branches leaves this coupling's targets unchanged.
            if (ValueFormatter.getInstance(mContext).getDisplayUnit().equals(ValueFormatter.DisplayUnit.METRIC)) {
                machineCoupling.setTargetVerticalAngle(targetVertAngleValue * (-1));
                machineCoupling.setTargetVerticalOffset(targetVertOffsetValue * (-1));
                machineCoupling.setTargetHorizontalOffset(targetHorzOffsetValue * (-1));
                machineCoupling.setTargetHorizontalAngle(targetHorzAngleValue * (-1));

            } else if (ValueFormatter.getInstance(mContext).getDisplayUnit().equals(ValueFormatter.DisplayUnit.SYSTEM_DEFAULT)) {
                if (ValueFormatter.isMetricDefaultForThisLocale()) {
                    machineCoupling.setTargetVerticalAngle(targetVertAngleValue * (-1));
                    machineCoupling.setTargetVerticalOffset(targetVertOffsetValue * (-1));
                    machineCoupling.setTargetHorizontalOffset(targetHorzOffsetValue * (-1));
                    machineCoupling.setTargetHorizontalAngle(targetHorzAngleValue * (-1));
                } else {
                    // Two roundings apply: getConvertedAngleForFeet keeps two decimals, then %.1f
                    // keeps one. Example: 1234.5 becomes -1.23, then -1.2. BigDecimal receives the
                    // float's exact binary value, and the format rounds that value.
                    machineCoupling.setTargetVerticalAngle(Double.parseDouble(String.format(Locale.ROOT, "%.1f", new BigDecimal(getConvertedAngleForFeet(targetVertAngleValue)))));
                    machineCoupling.setTargetVerticalOffset(Double.parseDouble(String.format(Locale.ROOT, "%.1f", new BigDecimal(getConvertedAngleForFeet(targetVertOffsetValue)))));
                    machineCoupling.setTargetHorizontalOffset(Double.parseDouble(String.format(Locale.ROOT, "%.1f", new BigDecimal(getConvertedAngleForFeet(targetHorzOffsetValue)))));
                    machineCoupling.setTargetHorizontalAngle(Double.parseDouble(String.format(Locale.ROOT, "%.1f", new BigDecimal(getConvertedAngleForFeet(targetHorzAngleValue)))));
                }
            } else if (ValueFormatter.getInstance(mContext).getDisplayUnit().equals(ValueFormatter.DisplayUnit.IMPERIAL_MILS)) {
                machineCoupling.setTargetVerticalAngle(Double.parseDouble(String.format(Locale.ROOT, "%.1f", new BigDecimal(getConvertedAngleForFeet(targetVertAngleValue)))));
                machineCoupling.setTargetVerticalOffset(Double.parseDouble(String.format(Locale.ROOT, "%.1f", new BigDecimal(getConvertedAngleForFeet(targetVertOffsetValue)))));
                machineCoupling.setTargetHorizontalOffset(Double.parseDouble(String.format(Locale.ROOT, "%.1f", new BigDecimal(getConvertedAngleForFeet(targetHorzOffsetValue)))));
                machineCoupling.setTargetHorizontalAngle(Double.parseDouble(String.format(Locale.ROOT, "%.1f", new BigDecimal(getConvertedAngleForFeet(targetHorzAngleValue)))));
            } else if (ValueFormatter.getInstance(mContext).getDisplayUnit().equals(ValueFormatter.DisplayUnit.IMPERIAL_THOU)) {
                machineCoupling.setTargetVerticalAngle(Double.parseDouble(String.format(Locale.ROOT, "%.1f", new BigDecimal(getConvertedAngleForFeet(targetVertAngleValue)))));
                machineCoupling.setTargetVerticalOffset(Double.parseDouble(String.format(Locale.ROOT, "%.1f", new BigDecimal(getConvertedAngleForFeet(targetVertOffsetValue)))));
                machineCoupling.setTargetHorizontalOffset(Double.parseDouble(String.format(Locale.ROOT, "%.1f", new BigDecimal(getConvertedAngleForFeet(targetHorzOffsetValue)))));
                machineCoupling.setTargetHorizontalAngle(Double.parseDouble(String.format(Locale.ROOT, "%.1f", new BigDecimal(getConvertedAngleForFeet(targetHorzAngleValue)))));
            }

            // Java treats 0.0 and -0.0 as equal, so each test matches a zero angle of either sign.
            // A zero angle is stored as a plain 0.0, which turns a -0.0 left by the sign flips
            // above into 0.0; the other angle keeps its value.
            if (machineCoupling.getTargetVerticalAngle() == -0.0) {
                Log.d(TAG, "Inside if Vertical Angle " + machineCoupling.getTargetVerticalAngle());
                machineCoupling.setTargetVerticalAngle(0.0);
            }
            if (machineCoupling.getTargetHorizontalAngle() == -0.0) {
                machineCoupling.setTargetHorizontalAngle(0.0);
            }

            Log.d(TAG, "Vertical Angle " + machineCoupling.getTargetVerticalAngle());

            // Component i+1's slopes become the near-side slopes for the next coupling, so each
            // component's slope is computed only once.
            actualHorzSlope = actualHorzSlope_n;
            actualVertSlope = actualVertSlope_n;

            index = index + 1;
        }
    }

    /**
     * Turns a popup width or height into a measure spec. WRAP_CONTENT gives UNSPECIFIED, which
     * lets the content choose its size; any other value gives EXACTLY that many pixels. Example:
     * 550 becomes an exact 550 spec. For WRAP_CONTENT, getSize reads the size bits of the negative
     * constant, and UNSPECIFIED does not use them as a limit.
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


}
