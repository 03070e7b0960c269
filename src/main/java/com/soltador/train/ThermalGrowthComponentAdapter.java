/*
 * Binds a machine train's components into a RecyclerView as rows for entering thermal growth data.
 * The first component gets a start layout, the last an end layout, and any component between them
 * a mid layout. Each row shows running and offline temperatures for two feet, one or two shaft
 * heights and a material, and each numeric field is edited through a popup keypad rather than the
 * system keyboard. A committed entry goes through updateThermalGrowth, which writes the parsed
 * value into the MachineComponent and calls valuesChanged; that notifies the ValuesUpdatedListener
 * and recomputes growth at both feet from material factor, shaft height and temperature
 * difference. The adapter must be attached to a RecyclerView before any row is bound, because
 * attachment is where its context and recycler reference are set.
 */
package com.soltador.train;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.ListPopupWindow;
import androidx.recyclerview.widget.RecyclerView;

import com.soltador.common.helper.FontHelper;
import com.soltador.common.helper.ListPopupWindowHelper;
import com.soltador.common.object.Materials;
import com.soltador.common.util.DecimalFilter;
import com.soltador.common.view.SKFEditText;
import com.soltador.train.objects.MachineComponent;
import com.soltador.train.objects.MachineTrain;
import com.soltador.utilities.Log;
import com.soltador.utilities.SafeConverter;
import com.soltador.utilities.ValueFormatter;

/**
 * Holds one ValueFormatter and one context shared by all rows. The three concrete holder classes
 * inherit ComponentViewHolder's binding, keypad and commit logic, and add only their own height
 * fields, images and coupling letters.
 */
public class ThermalGrowthComponentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final String TAG = "ThermalGrowthComponentAdapter";
    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder and
     * onBindViewHolder. Their values only need to be distinct from each other.
     */
    private static final int START = 0;
    private static final int MID = 1;
    private static final int END = 2;

    /**
     * The model this adapter both reads and writes. Its component list fixes the row count and the
     * row types, and commits in the holders store values straight into its MachineComponent
     * objects, so the train reflects edits without a separate save step.
     */
    private MachineTrain machineTrain;
    /**
     * Set only in onAttachedToRecyclerView, from the RecyclerView's context. Inflation, string
     * lookups, the unit check, the keypad popups and the material list all read it, so binding
     * depends on the attachment happening first.
     */
    private Context mContext;
    private ValueFormatter mValueFormatter;
    /**
     * Material last picked in the material selector
     */
    private Materials mMaterial;
    /**
     * Also captured on attach. Holders use it to scroll the edited row into view, to find the
     * holder at a given adapter position after a material pick, and to clear focus from whichever
     * row holds it.
     */
    private RecyclerView recyclerView;
    /**
     * Called by every valuesChanged without a null check, so it has to be assigned before the
     * first row is bound.
     */
    public ValuesUpdatedListener valuesUpdatedListener;

    public ThermalGrowthComponentAdapter(MachineTrain machineTrain) {
        setHasStableIds(true);
        this.machineTrain = machineTrain;
        mValueFormatter = ValueFormatter.getInstance(mContext);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // The RecyclerView, and with it a context, is only known once the adapter is attached, so
        // both fields are filled here rather than in the constructor.
        this.recyclerView = recyclerView;
        mContext = recyclerView.getContext();
    }

    /**
     * Walks the ContextWrapper chain through getBaseContext until it reaches an Activity. It
     * returns null for a null context or for a chain that ends in a context that is neither an
     * Activity nor a wrapper. Example: a ContextThemeWrapper around an Activity resolves after one
     * recursive step.
     */
    public static Activity getActivity(Context context) {
        if (context == null) {
            return null;
        } else if (context instanceof Activity) {
            return (Activity) context;
        } else if (context instanceof ContextWrapper) {
            return getActivity(((ContextWrapper) context).getBaseContext());
        } else
            return null;
    }

    /**
     * Picks a layout by view type. Any code other than START and END falls to the mid layout, so
     * the final branch covers MID.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == START) {
            return new StartComponentViewHolder(LayoutInflater.from(mContext).inflate(R.layout.thermal_growth_machine_component_start, parent, false));
        } else if (viewType == END) {
            return new EndComponentViewHolder(LayoutInflater.from(mContext).inflate(R.layout.thermal_growth_machine_component_end, parent, false));
        } else {
            return new MidComponentViewHolder(LayoutInflater.from(mContext).inflate(R.layout.thermal_growth_machine_component_mid, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // getActivity must find an Activity behind mContext for this inflater to exist. Each
        // holder receives this inflater and a keypad view, but every focus gain on a field
        // inflates its own keypad, so no keypad view is shared between fields.
        LayoutInflater layoutInflater = getActivity(mContext).getLayoutInflater();
        View keyboardview = LayoutInflater.from(mContext).inflate(R.layout.custom_keyboard, null, false);
        // Each branch derives the type again from the position. It gets the same code that
        // onCreateViewHolder used to build this holder, so the matching cast holds.
        if (getItemViewType(position) == START) {
            ((StartComponentViewHolder) holder).bind(position, layoutInflater, keyboardview);
        }
        if (getItemViewType(position) == MID) {
            ((MidComponentViewHolder) holder).bind(position, layoutInflater, keyboardview);
        }
        if (getItemViewType(position) == END) {
            ((EndComponentViewHolder) holder).bind(position, layoutInflater, keyboardview);
        }
    }

    /**
     * Position 0 is always START and the last position is always END. With three components the
     * types run START, MID, END. With two there is no MID row. With one, the single row is START,
     * because the position 0 check comes first.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return START;
        } else if (position == machineTrain.getComponents().size() - 1) {
            return END;
        } else {
            return MID;
        }
    }


    @Override
    public int getItemCount() {
        return machineTrain.getComponents().size();
    }

    /**
     * Returns false at the first component whose stored material name equals the name of
     * Materials.NONE, and true otherwise. An empty train has nothing to check and gives true.
     */
    public boolean allPropertiesSet() {
        for (MachineComponent machineComponent : machineTrain.getComponents()) {
            if (machineComponent.getMaterial().equals(Materials.NONE.name())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Resolves the unit system on each call through the shared ValueFormatter. The keypads pass
     * the result to DecimalFilter, which gets true for metric and false otherwise.
     */
    private boolean isMetric() {
        return ValueFormatter.getInstance(mContext).resolveSystemDefaultUnit()
                == ValueFormatter.DisplayUnit.METRIC;

    }

    /**
     * Common row logic. bind loads the component's temperatures and material into the shared
     * views, wires a popup keypad to each temperature field and recomputes feet growth. Subclasses
     * call super.bind first, then fill their height fields and wire them through
     * setEditTextBehavior.
     */
    abstract class ComponentViewHolder extends RecyclerView.ViewHolder {
        /**
         * The model object for the most recently bound position, replaced on every bind. All
         * commits and growth calculations in this holder read and write this object.
         */
        MachineComponent component;
        SKFEditText etOffLineTempLeft;
        TextView tvRunningTempLabel, tvOffLineTempLabel;
        SKFEditText etRunningTempLeft;
        TextView tvGrowthAtFeetLeft;
        TextView tvMaterial;
        SKFEditText etOfflineTempRight;
        SKFEditText etRunningTempRight;
        TextView tvGrowthAtFeetRight;
        ImageView ivComponent;
        ImageView icPlaque;
        /**
         * Adapter position from the latest bind. updateGrowthAtFeet uses it to look up the
         * component, so it must be set before valuesChanged runs.
         */
        int position;


        /**
         * Looks up the views that all three row layouts share. Height fields differ per layout and
         * are found by the subclasses.
         */
        ComponentViewHolder(View itemView) {
            super(itemView);
            etRunningTempLeft = itemView.findViewById(R.id.etRunningTempLeft);
            etRunningTempRight = itemView.findViewById(R.id.etRunningTempRight);
            etOffLineTempLeft = itemView.findViewById(R.id.etOffLineTempLeft);
            etOfflineTempRight = itemView.findViewById(R.id.etOffLineTempRight);
            tvMaterial = itemView.findViewById(R.id.tvMaterial);
            tvRunningTempLabel = itemView.findViewById(R.id.tvRunningTemp);
            tvOffLineTempLabel = itemView.findViewById(R.id.tvOfflineTemp);
            tvGrowthAtFeetLeft = itemView.findViewById(R.id.tvGrowthAtFeetLeft);
            tvGrowthAtFeetRight = itemView.findViewById(R.id.tvGrowthAtFeetRight);
            ivComponent = itemView.findViewById(R.id.ivComponent);
            icPlaque = itemView.findViewById(R.id.ic_plaque);
        }


        /**
         * Order matters here. component must be set before the fields and the material selector
         * read it, and position must be stored before the final valuesChanged, which reads it to
         * compute growth. Listeners are attached again on every bind, and each setter replaces the
         * one a recycled row held before.
         */
        void bind(final int position, final LayoutInflater inflaters, final View keyboardview) {
            // Each model temperature is formatted for display through the shared ValueFormatter.
            // Commits in updateThermalGrowth apply the reverse conversion, toTemperatureValue,
            // before storing.
            Log.d(TAG, "Setting up train position " + position);
            component = machineTrain.getComponents().get(position);
            etRunningTempLeft.setText(mValueFormatter.fromTemperatureValue(component.getTemperature1High(), false));
            etRunningTempRight.setText(mValueFormatter.fromTemperatureValue(component.getTemperature2High(), false));
            etOffLineTempLeft.setText(mValueFormatter.fromTemperatureValue(component.getTemperature1Low(), false));
            etOfflineTempRight.setText(mValueFormatter.fromTemperatureValue(component.getTemperature2Low(), false));
            // The material is stored as an enum constant's name, and valueOf maps it back to the
            // constant. A name that is not a constant would make valueOf throw
            // IllegalArgumentException.
            tvMaterial.setText(Materials.valueOf(component.getMaterial()).getStringRes());
            // The labels take the current temperature unit as a format argument, so they follow
            // the same unit system as the values beneath them.
            tvRunningTempLabel.setText(mContext.getString(R.string.ThermalGrowthRunningTemperatureKey, mValueFormatter.getTemperatureUnit()));
            tvOffLineTempLabel.setText(mContext.getString(R.string.ThermalGrowthOffLineTemperatureKey, mValueFormatter.getTemperatureUnit()));
            // Picks the numbered plaque image for this row's position; see plaqueResId for the
            // mapping.
            icPlaque.setImageResource(plaqueResId(position));
            // The material popup is rebuilt on each bind, so its click handlers capture this row's
            // current component and position.
            setUpMaterialSelector(tvMaterial, position);
            this.position = position;
            // Focus is cleared, and the two left fields are made non-focusable, so a recycled row
            // does not reopen a keypad on its own. The touch listeners below turn focusability
            // back on when the user touches a field.
            etOffLineTempLeft.clearFocus();
            etOfflineTempRight.clearFocus();
            etRunningTempLeft.clearFocus();
            etRunningTempRight.clearFocus();
            etOffLineTempLeft.setFocusable(false);
            etRunningTempLeft.setFocusable(false);
            // Input type 0 is TYPE_NULL, which keeps the system soft keyboard from opening for
            // these fields; values are entered through the popup keypad instead.
            etOffLineTempLeft.setInputType(0);
            etOfflineTempRight.setInputType(0);
            etRunningTempLeft.setInputType(0);
            etRunningTempRight.setInputType(0);

            // On focus gain this opens the popup keypad next to the right running-temperature
            // field. On focus loss it commits the field's current text through
            // updateThermalGrowth, which stores it as Temperature2High. The other three
            // temperature listeners follow the same steps for their own field.
            etRunningTempRight.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(final View v, boolean hasFocus) {
                    if (hasFocus) {
                        // Scrolls the edited row into view before the popup is anchored to its
                        // field.
                        recyclerView.smoothScrollToPosition(getAdapterPosition());
                        final View keyboardview = getActivity(outerAdapter().mContext).getLayoutInflater().inflate(R.layout.custom_keyboard, null, false);

                        final PopupWindow popupWindow;


                        // The isMobile boolean resource selects a fixed 550 by 700 popup;
                        // otherwise the popup wraps its content.
                        if (getActivity(outerAdapter().mContext).getResources().getBoolean(R.bool.isMobile)) {
                            Log.d(TAG, "isMobile");
                            int popupWidth = 550;
                            int popupHeight = 700;
                            popupWindow = new PopupWindow(keyboardview, popupWidth, popupHeight, true);
                        } else {
                            Log.d(TAG, "isTablet");
                            popupWindow = new PopupWindow(keyboardview, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                        }

                        // The content is measured before the popup is shown because the x offset
                        // needs its width. With WRAP_CONTENT no size is known until this measure
                        // pass.
                        View contentView = popupWindow.getContentView();
                        contentView.measure(makeDropDownMeasureSpec(popupWindow.getWidth()),
                                makeDropDownMeasureSpec(popupWindow.getHeight()));
                        // Negative offsets move the popup from its default spot below the field's
                        // left edge. xPos puts the popup's right edge at the field's left edge,
                        // and yPos lifts its top to the field's top, before PopupWindow makes any
                        // on-screen adjustment. Example: a 300 px wide keypad beside a 60 px tall
                        // field gives offsets -300 and -60.
                        int xPos = -popupWindow.getContentView().getMeasuredWidth();
                        int yPos = -etRunningTempRight.getHeight();

                        Log.d(TAG, "position non zero " + xPos + " " + yPos);

                        Log.d(TAG, "pop up is shown ? " + popupWindow.isShowing());
                        // Register OnTouchListener to monitor touch events for popup
                        popupWindow.setTouchable(true);
                        // Outside touches must be delivered for the interceptor below to see
                        // ACTION_OUTSIDE.
                        popupWindow.setOutsideTouchable(true);
                        popupWindow.setFocusable(true);
                        // An outside touch dismisses the popup, clears row focus, rebinds all rows
                        // and is consumed. Any other touch also clears row focus, which fires this
                        // field's focus-loss commit with its current text if it still holds focus,
                        // and is passed on so the keypad buttons still get their clicks.
                        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                Log.d(TAG, "event " + event.getAction());
                                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                                    Log.d(TAG, "event inside if");
                                    popupWindow.dismiss();
                                    clearFocus();
                                    // notifyDataSetChanged rebinds every row, which reloads all
                                    // fields from the model and drops keypad text that was never
                                    // committed with Enter.
                                    notifyDataSetChanged();

                                    return true;
                                } else {
                                    clearFocus();
                                    Log.d(TAG, "event else " + event.getAction());
                                    return false;
                                }
                            }
                        });
                        popupWindow.showAsDropDown(etRunningTempRight, xPos, yPos);


                        final Button Button_7 = keyboardview.findViewById(R.id.button_7);
                        final Button Button_8 = keyboardview.findViewById(R.id.button_8);
                        final Button Button_9 = keyboardview.findViewById(R.id.button_9);
                        final Button Button_4 = keyboardview.findViewById(R.id.button_4);
                        final Button Button_5 = keyboardview.findViewById(R.id.button_5);
                        final Button Button_6 = keyboardview.findViewById(R.id.button_6);
                        final Button Button_1 = keyboardview.findViewById(R.id.button_1);
                        final Button Button_2 = keyboardview.findViewById(R.id.button_2);
                        final Button Button_3 = keyboardview.findViewById(R.id.button_3);
                        final Button Button_0 = keyboardview.findViewById(R.id.button_0);
                        final Button Button_Enter = keyboardview.findViewById(R.id.button_enter);
                        final Button Button_Clear = keyboardview.findViewById(R.id.button_clear);
                        final Button Button_Delete = keyboardview.findViewById(R.id.button_delete);
                        final Button Button_Dp = keyboardview.findViewById(R.id.button_decimal_point);
                        final Button Button_Minus = keyboardview.findViewById(R.id.button_minus);
                        final Button Button_Plus = keyboardview.findViewById(R.id.button_plus);

                        // This popup-local field holds the value that Enter commits. Input type 0
                        // keeps the system keyboard closed for it as well.
                        final EditText edittext = keyboardview.findViewById(R.id.keyboard_edittext);
                        edittext.setInputType(0);
                        // The unit flag is chosen when the popup is built, so a change of unit
                        // system takes effect the next time a field gains focus.
                        if (!isMetric()) {
                            Log.d(TAG, "not metric ");
                            edittext.addTextChangedListener(new DecimalFilter(edittext, getActivity(outerAdapter().mContext), false));
                        } else {
                            Log.d(TAG, "metric ");
                            edittext.addTextChangedListener(new DecimalFilter(edittext, getActivity(outerAdapter().mContext), true));
                        }
                        // Keys edit this builder and then copy it into the popup field. Enter
                        // reads the popup field, not the builder, so whatever DecimalFilter leaves
                        // in that field is what gets committed.
                        final StringBuilder stringBuilder = new StringBuilder();

                        Button_Delete.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Log.d(TAG, "stringbuilder length " + stringBuilder.length());
                                // The length guard makes Delete on empty text do nothing. Without
                                // it, deleteCharAt(-1) would throw
                                // StringIndexOutOfBoundsException.
                                if (stringBuilder.length() > 0) {
                                    stringBuilder.deleteCharAt(stringBuilder.length() - 1);
                                    edittext.setText(stringBuilder);
                                }
                            }
                        });
                        Button_Plus.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Log.d(TAG, "v plus");
                                // Minus only ever inserts at index 0, so a minus that is present
                                // is the first character, and deleting index 0 removes it.
                                // Example: "-12" becomes "12". With no minus, Plus does nothing.
                                if (stringBuilder.toString().contains("-")) {
                                    Log.d(TAG, "v plus inside if");
                                    stringBuilder.deleteCharAt(0);
                                    edittext.setText(stringBuilder);
                                } else {
                                    Log.d(TAG, "v plus else");
                                }
                            }
                        });
                        Button_Minus.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // Prefixes a single minus. A second press is ignored because the
                                // text already contains one. Example: "12" becomes "-12" and then
                                // stays "-12".
                                if (!stringBuilder.toString().contains("-")) {
                                    stringBuilder.insert(0, "-");
                                    edittext.setText(stringBuilder);
                                }
                            }
                        });

                        // Each digit key appends its digit to the end and mirrors the whole
                        // builder into the popup field. Example: pressing 2, 5, then 0 shows "2",
                        // "25", then "250".
                        Button_8.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                stringBuilder.append(8);
                                edittext.setText(stringBuilder);
                            }
                        });
                        Button_9.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                stringBuilder.append(9);
                                edittext.setText(stringBuilder);
                            }
                        });
                        Button_4.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                stringBuilder.append(4);
                                edittext.setText(stringBuilder);
                            }
                        });
                        Button_5.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                stringBuilder.append(5);
                                edittext.setText(stringBuilder);
                            }
                        });
                        Button_6.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                stringBuilder.append(6);
                                edittext.setText(stringBuilder);
                            }
                        });
                        Button_3.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                stringBuilder.append(3);
                                edittext.setText(stringBuilder);
                            }
                        });
                        Button_2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                stringBuilder.append(2);
                                edittext.setText(stringBuilder);
                            }
                        });
                        Button_1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                stringBuilder.append(1);
                                edittext.setText(stringBuilder);
                            }
                        });
                        Button_0.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                stringBuilder.append(0);
                                edittext.setText(stringBuilder);
                            }
                        });
                        Button_Dp.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The point is appended without checking for an earlier one. Text
                                // such as "1.2." is rejected only when updateThermalGrowth parses
                                // it at commit.
                                stringBuilder.append(".");
                                edittext.setText(stringBuilder);
                            }
                        });
                        Button_Clear.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Empties both the builder and the popup field. The model keeps
                                // its value until Enter commits something else.
                                stringBuilder.setLength(0);
                                edittext.setText(stringBuilder);
                            }
                        });
                        // Dismissing and clearing row focus come first, and clearing focus may
                        // fire the focus-loss commit with the field's old text. Then the popup
                        // text is copied into the field and committed explicitly, and the builder
                        // is emptied for the next entry.
                        Button_Enter.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Log.d(TAG, "stringbuilder " + stringBuilder.toString() + " edittext " + edittext.getText().toString());
                                popupWindow.dismiss();
                                clearFocus();
                                etRunningTempRight.setText(edittext.getText());
                                updateThermalGrowth(etRunningTempRight);
                                stringBuilder.setLength(0);

                            }
                        });
                        Button_7.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                stringBuilder.append(7);
                                edittext.setText(stringBuilder);
                            }
                        });
                    } else {
                        Log.d(TAG, "etRunningTempRight not having focus");
                        updateThermalGrowth(etRunningTempRight);
                    }
                }
            });


            // Touching restores focusability, so the touch can give the field focus and fire the
            // focus listener above. Returning false leaves the normal touch handling, which moves
            // the focus, in place.
            etRunningTempRight.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    etRunningTempRight.setFocusable(true);
                    etRunningTempRight.setFocusableInTouchMode(true);

                    Log.d(TAG, "etRunningTempLeft touch v " + v.getId());


                    return false;
                }
            });

            // Same keypad flow for the left running temperature. Its commit matches the
            // etRunningTempLeft branch of updateThermalGrowth and stores Temperature1High.
            etRunningTempLeft.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(final View v, boolean hasFocus) {
                    if (hasFocus) {
                        // Uses the holder's current adapter position, not the bind position, so
                        // the scroll follows the row even if items have moved since the last bind.
                        recyclerView.smoothScrollToPosition(getAdapterPosition());
                        final View keyboardview = getActivity(outerAdapter().mContext).getLayoutInflater().inflate(R.layout.custom_keyboard, null, false);

                        final PopupWindow popupWindow;


                        // The size choice is made on each focus gain, from the resources of the
                        // Activity behind mContext.
                        if (getActivity(outerAdapter().mContext).getResources().getBoolean(R.bool.isMobile)) {
                            Log.d(TAG, "isMobile");
                            int popupWidth = 550;
                            int popupHeight = 700;
                            popupWindow = new PopupWindow(keyboardview, popupWidth, popupHeight, true);
                        } else {
                            Log.d(TAG, "isTablet");
                            popupWindow = new PopupWindow(keyboardview, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                        }

                        View contentView = popupWindow.getContentView();
                        contentView.measure(makeDropDownMeasureSpec(popupWindow.getWidth()),
                                makeDropDownMeasureSpec(popupWindow.getHeight()));
                        int xPos = -popupWindow.getContentView().getMeasuredWidth();
                        int yPos = -etRunningTempLeft.getHeight();

                        Log.d(TAG, "position non zero " + xPos + " " + yPos);

                        Log.d(TAG, "pop up is shown ? " + popupWindow.isShowing());
                        // Register OnTouchListener to monitor touch events for popup
                        popupWindow.setTouchable(true);
                        popupWindow.setOutsideTouchable(true);
                        popupWindow.setFocusable(true);
                        // Same interception as in the right running-temperature popup: an outside
                        // touch closes the popup and rebinds all rows, while inside touches clear
                        // focus and pass through to the keys.
                        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                Log.d(TAG, "event " + event.getAction());
                                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                                    Log.d(TAG, "event inside if");
                                    popupWindow.dismiss();
                                    clearFocus();
                                    notifyDataSetChanged();

                                    return true;
                                } else {
                                    clearFocus();
                                    Log.d(TAG, "event else " + event.getAction());
                                    return false;
                                }
                            }
                        });
                        popupWindow.showAsDropDown(etRunningTempLeft, xPos, yPos);


                        final Button Button_7 = keyboardview.findViewById(R.id.button_7);
                        final Button Button_8 = keyboardview.findViewById(R.id.button_8);
                        final Button Button_9 = keyboardview.findViewById(R.id.button_9);
                        final Button Button_4 = keyboardview.findViewById(R.id.button_4);
                        final Button Button_5 = keyboardview.findViewById(R.id.button_5);
                        final Button Button_6 = keyboardview.findViewById(R.id.button_6);
                        final Button Button_1 = keyboardview.findViewById(R.id.button_1);
                        final Button Button_2 = keyboardview.findViewById(R.id.button_2);
                        final Button Button_3 = keyboardview.findViewById(R.id.button_3);
                        final Button Button_0 = keyboardview.findViewById(R.id.button_0);
                        final Button Button_Enter = keyboardview.findViewById(R.id.button_enter);
                        final Button Button_Clear = keyboardview.findViewById(R.id.button_clear);
                        final Button Button_Delete = keyboardview.findViewById(R.id.button_delete);
                        final Button Button_Dp = keyboardview.findViewById(R.id.button_decimal_point);
                        final Button Button_Minus = keyboardview.findViewById(R.id.button_minus);
                        final Button Button_Plus = keyboardview.findViewById(R.id.button_plus);

                        final EditText edittext = keyboardview.findViewById(R.id.keyboard_edittext);
                        edittext.setInputType(0);
                        // The DecimalFilter is attached to a freshly inflated field, so only one
                        // filter watches each popup field.
                        if (!isMetric()) {
                            Log.d(TAG, "not metric ");
                            edittext.addTextChangedListener(new DecimalFilter(edittext, getActivity(outerAdapter().mContext), false));
                        } else {
                            Log.d(TAG, "metric ");
                            edittext.addTextChangedListener(new DecimalFilter(edittext, getActivity(outerAdapter().mContext), true));
                        }
                        // A fresh builder is made on each focus gain, so typing starts from empty
                        // text rather than from the value already in the field.
                        final StringBuilder stringBuilder = new StringBuilder();

                        Button_Delete.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Log.d(TAG, "stringbuilder length " + stringBuilder.length());
                                if (stringBuilder.length() > 0) {
                                    stringBuilder.deleteCharAt(stringBuilder.length() - 1);
                                    edittext.setText(stringBuilder);
                                }
                            }
                        });
                        Button_Plus.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Log.d(TAG, "v plus");
                                if (stringBuilder.toString().contains("-")) {
                                    Log.d(TAG, "v plus inside if");
                                    stringBuilder.deleteCharAt(0);
                                    edittext.setText(stringBuilder);
                                } else {
                                    Log.d(TAG, "v plus else");
                                }
                            }
                        });
                        Button_Minus.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                if (!stringBuilder.toString().contains("-")) {
                                    stringBuilder.insert(0, "-");
                                    edittext.setText(stringBuilder);
                                }
                            }
                        });

                        Button_8.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                stringBuilder.append(8);
                                edittext.setText(stringBuilder);
                            }
                        });
                        Button_9.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                stringBuilder.append(9);
                                edittext.setText(stringBuilder);
                            }
                        });
                        Button_4.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                stringBuilder.append(4);
                                edittext.setText(stringBuilder);
                            }
                        });
                        Button_5.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                stringBuilder.append(5);
                                edittext.setText(stringBuilder);
                            }
                        });
                        Button_6.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                stringBuilder.append(6);
                                edittext.setText(stringBuilder);
                            }
                        });
                        Button_3.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                stringBuilder.append(3);
                                edittext.setText(stringBuilder);
                            }
                        });
                        Button_2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                stringBuilder.append(2);
                                edittext.setText(stringBuilder);
                            }
                        });
                        Button_1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                stringBuilder.append(1);
                                edittext.setText(stringBuilder);
                            }
                        });
                        Button_0.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                stringBuilder.append(0);
                                edittext.setText(stringBuilder);
                            }
                        });
                        Button_Dp.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                stringBuilder.append(".");
                                edittext.setText(stringBuilder);
                            }
                        });
                        Button_Clear.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                stringBuilder.setLength(0);
                                edittext.setText(stringBuilder);
                            }
                        });
                        // Enter writes the popup text into the left running field and commits it.
                        // Commit failures are handled inside updateThermalGrowth, so the popup is
                        // already closed either way.
                        Button_Enter.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Log.d(TAG, "stringbuilder " + stringBuilder.toString() + " edittext " + edittext.getText().toString());
                                popupWindow.dismiss();
                                clearFocus();
                                etRunningTempLeft.setText(edittext.getText());
                                updateThermalGrowth(etRunningTempLeft);
                                stringBuilder.setLength(0);

                            }
                        });
                        Button_7.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                stringBuilder.append(7);
                                edittext.setText(stringBuilder);
                            }
                        });
                    } else {
                        Log.d(TAG, "etRunningTempLeft not having focus");
                        updateThermalGrowth(etRunningTempLeft);
                    }
                }
            });


            // Same focus restoring as the right running field, for the left running-temperature
            // field that bind made non-focusable.
            etRunningTempLeft.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    etRunningTempLeft.setFocusable(true);
                    etRunningTempLeft.setFocusableInTouchMode(true);

                    Log.d(TAG, "etRunningTempLeft touch v " + v.getId());


                    return false;
                }
            });

            // The right offline field was not made non-focusable in bind, but this listener still
            // enables focus in touch mode, which updateThermalGrowth turns off after each commit.
            etOfflineTempRight.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    etOfflineTempRight.setFocusable(true);
                    etOfflineTempRight.setFocusableInTouchMode(true);

                    Log.d(TAG, "etRunningTempLeft touch v " + v.getId());


                    return false;
                }
            });

            // Keypad flow for the right offline temperature. Its commit stores Temperature2Low.
            etOfflineTempRight.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(final View v, boolean hasFocus) {
                    if (hasFocus) {
                        // Scrolls before the popup is anchored to the field, as in the other
                        // temperature listeners.
                        recyclerView.smoothScrollToPosition(getAdapterPosition());
                        final View keyboardview = getActivity(outerAdapter().mContext).getLayoutInflater().inflate(R.layout.custom_keyboard, null, false);

                        final PopupWindow popupWindow;


                        if (getActivity(outerAdapter().mContext).getResources().getBoolean(R.bool.isMobile)) {
                            Log.d(TAG, "isMobile");
                            int popupWidth = 550;
                            int popupHeight = 700;
                            popupWindow = new PopupWindow(keyboardview, popupWidth, popupHeight, true);
                        } else {
                            Log.d(TAG, "isTablet");
                            popupWindow = new PopupWindow(keyboardview, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                        }


                        View contentView = popupWindow.getContentView();
                        contentView.measure(makeDropDownMeasureSpec(popupWindow.getWidth()),
                                makeDropDownMeasureSpec(popupWindow.getHeight()));
                        int xPos = -popupWindow.getContentView().getMeasuredWidth();
                        int yPos = -etOfflineTempRight.getHeight();

                        Log.d(TAG, "position non zero " + xPos + " " + yPos);

                        Log.d(TAG, "pop up is shown ? " + popupWindow.isShowing());
                        // Register OnTouchListener to monitor touch events for popup
                        popupWindow.setTouchable(true);
                        popupWindow.setOutsideTouchable(true);
                        popupWindow.setFocusable(true);
                        // An outside touch is consumed after dismissing the popup. Inside touches
                        // clear row focus and return false so the keypad keys receive them.
                        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                Log.d(TAG, "event " + event.getAction());
                                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                                    Log.d(TAG, "event inside if");
                                    popupWindow.dismiss();
                                    clearFocus();
                                    notifyDataSetChanged();

                                    return true;
                                } else {
                                    clearFocus();
                                    Log.d(TAG, "event else " + event.getAction());
                                    return false;
                                }
                            }
                        });
                        // Showing the popup before wiring the keys leaves no gap for a tap,
                        // because both steps run in this one callback on the UI thread and touch
                        // events are only dispatched after it returns.
                        popupWindow.showAsDropDown(etOfflineTempRight, xPos, yPos);
                        final Button Button_7 = keyboardview.findViewById(R.id.button_7);
                        final Button Button_8 = keyboardview.findViewById(R.id.button_8);
                        final Button Button_9 = keyboardview.findViewById(R.id.button_9);
                        final Button Button_4 = keyboardview.findViewById(R.id.button_4);
                        final Button Button_5 = keyboardview.findViewById(R.id.button_5);
                        final Button Button_6 = keyboardview.findViewById(R.id.button_6);
                        final Button Button_1 = keyboardview.findViewById(R.id.button_1);
                        final Button Button_2 = keyboardview.findViewById(R.id.button_2);
                        final Button Button_3 = keyboardview.findViewById(R.id.button_3);
                        final Button Button_0 = keyboardview.findViewById(R.id.button_0);
                        final Button Button_Enter = keyboardview.findViewById(R.id.button_enter);
                        final Button Button_Clear = keyboardview.findViewById(R.id.button_clear);
                        final Button Button_Delete = keyboardview.findViewById(R.id.button_delete);
                        final Button Button_Dp = keyboardview.findViewById(R.id.button_decimal_point);
                        final Button Button_Minus = keyboardview.findViewById(R.id.button_minus);
                        final Button Button_Plus = keyboardview.findViewById(R.id.button_plus);

                        final EditText edittext = keyboardview.findViewById(R.id.keyboard_edittext);
                        edittext.setInputType(0);
                        if (!isMetric()) {
                            Log.d(TAG, "not metric ");
                            edittext.addTextChangedListener(new DecimalFilter(edittext, getActivity(outerAdapter().mContext), false));
                        } else {
                            Log.d(TAG, "metric ");
                            edittext.addTextChangedListener(new DecimalFilter(edittext, getActivity(outerAdapter().mContext), true));
                        }
                        // Typed characters build up in this local builder until Enter or Clear
                        // empties it.
                        final StringBuilder stringBuilder = new StringBuilder();

                        Button_Delete.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Log.d(TAG, "stringbuilder length " + stringBuilder.length());
                                if (stringBuilder.length() > 0) {
                                    stringBuilder.deleteCharAt(stringBuilder.length() - 1);
                                    edittext.setText(stringBuilder);
                                }
                            }
                        });
                        Button_Plus.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Log.d(TAG, "v plus");
                                if (stringBuilder.toString().contains("-")) {
                                    Log.d(TAG, "v plus inside if");
                                    stringBuilder.deleteCharAt(0);
                                    edittext.setText(stringBuilder);
                                } else {
                                    Log.d(TAG, "v plus else");
                                }
                            }
                        });
                        Button_Minus.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                if (!stringBuilder.toString().contains("-")) {
                                    stringBuilder.insert(0, "-");
                                    edittext.setText(stringBuilder);
                                }
                            }
                        });

                        Button_8.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                stringBuilder.append(8);
                                edittext.setText(stringBuilder);
                            }
                        });
                        Button_9.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                stringBuilder.append(9);
                                edittext.setText(stringBuilder);
                            }
                        });
                        Button_4.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                stringBuilder.append(4);
                                edittext.setText(stringBuilder);
                            }
                        });
                        Button_5.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                stringBuilder.append(5);
                                edittext.setText(stringBuilder);
                            }
                        });
                        Button_6.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                stringBuilder.append(6);
                                edittext.setText(stringBuilder);
                            }
                        });
                        Button_3.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                stringBuilder.append(3);
                                edittext.setText(stringBuilder);
                            }
                        });
                        Button_2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                stringBuilder.append(2);
                                edittext.setText(stringBuilder);
                            }
                        });
                        Button_1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                stringBuilder.append(1);
                                edittext.setText(stringBuilder);
                            }
                        });
                        Button_0.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                stringBuilder.append(0);
                                edittext.setText(stringBuilder);
                            }
                        });
                        Button_Dp.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                stringBuilder.append(".");
                                edittext.setText(stringBuilder);
                            }
                        });
                        Button_Clear.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                stringBuilder.setLength(0);
                                edittext.setText(stringBuilder);
                            }
                        });
                        // The committed text is the popup field's text, copied into
                        // etOfflineTempRight before updateThermalGrowth parses it.
                        Button_Enter.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Log.d(TAG, "stringbuilder " + stringBuilder.toString() + " edittext " + edittext.getText().toString());
                                popupWindow.dismiss();
                                clearFocus();
                                etOfflineTempRight.setText(edittext.getText());
                                updateThermalGrowth(etOfflineTempRight);
                                stringBuilder.setLength(0);

                            }
                        });
                        Button_7.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                stringBuilder.append(7);
                                edittext.setText(stringBuilder);
                            }
                        });
                    } else {
                        Log.d(TAG, "etOfflineTempRight not having focus");
                        updateThermalGrowth(etOfflineTempRight);
                    }
                }
            });


            // Keypad flow for the left offline temperature. Its commit stores Temperature1Low.
            etOffLineTempLeft.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(final View v, boolean hasFocus) {
                    if (hasFocus) {
                        // The adapter position is read when focus arrives, so it refers to where
                        // this row is at that moment.
                        recyclerView.smoothScrollToPosition(getAdapterPosition());
                        final View keyboardview = getActivity(outerAdapter().mContext).getLayoutInflater().inflate(R.layout.custom_keyboard, null, false);

                        final PopupWindow popupWindow;


                        if (getActivity(outerAdapter().mContext).getResources().getBoolean(R.bool.isMobile)) {
                            Log.d(TAG, "isMobile");
                            int popupWidth = 550;
                            int popupHeight = 700;
                            popupWindow = new PopupWindow(keyboardview, popupWidth, popupHeight, true);
                        } else {
                            Log.d(TAG, "isTablet");
                            popupWindow = new PopupWindow(keyboardview, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                        }


                        View contentView = popupWindow.getContentView();
                        contentView.measure(makeDropDownMeasureSpec(popupWindow.getWidth()),
                                makeDropDownMeasureSpec(popupWindow.getHeight()));
                        int xPos = -popupWindow.getContentView().getMeasuredWidth();
                        int yPos = -etOffLineTempLeft.getHeight();

                        Log.d(TAG, "position non zero " + xPos + " " + yPos);

                        Log.d(TAG, "pop up is shown ? " + popupWindow.isShowing());
                        // Register OnTouchListener to monitor touch events for popup
                        popupWindow.setTouchable(true);
                        popupWindow.setOutsideTouchable(true);
                        popupWindow.setFocusable(true);
                        // The same interceptor rules apply: ACTION_OUTSIDE closes and rebinds, and
                        // everything else clears focus and passes through.
                        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                Log.d(TAG, "event " + event.getAction());
                                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                                    Log.d(TAG, "event inside if");
                                    popupWindow.dismiss();
                                    clearFocus();
                                    notifyDataSetChanged();

                                    return true;
                                } else {
                                    clearFocus();
                                    Log.d(TAG, "event else " + event.getAction());
                                    return false;
                                }
                            }
                        });
                        popupWindow.showAsDropDown(etOffLineTempLeft, xPos, yPos);
                        final Button Button_7 = keyboardview.findViewById(R.id.button_7);
                        final Button Button_8 = keyboardview.findViewById(R.id.button_8);
                        final Button Button_9 = keyboardview.findViewById(R.id.button_9);
                        final Button Button_4 = keyboardview.findViewById(R.id.button_4);
                        final Button Button_5 = keyboardview.findViewById(R.id.button_5);
                        final Button Button_6 = keyboardview.findViewById(R.id.button_6);
                        final Button Button_1 = keyboardview.findViewById(R.id.button_1);
                        final Button Button_2 = keyboardview.findViewById(R.id.button_2);
                        final Button Button_3 = keyboardview.findViewById(R.id.button_3);
                        final Button Button_0 = keyboardview.findViewById(R.id.button_0);
                        final Button Button_Enter = keyboardview.findViewById(R.id.button_enter);
                        final Button Button_Clear = keyboardview.findViewById(R.id.button_clear);
                        final Button Button_Delete = keyboardview.findViewById(R.id.button_delete);
                        final Button Button_Dp = keyboardview.findViewById(R.id.button_decimal_point);
                        final Button Button_Minus = keyboardview.findViewById(R.id.button_minus);
                        final Button Button_Plus = keyboardview.findViewById(R.id.button_plus);

                        final EditText edittext = keyboardview.findViewById(R.id.keyboard_edittext);
                        edittext.setInputType(0);
                        if (!isMetric()) {
                            Log.d(TAG, "not metric ");
                            edittext.addTextChangedListener(new DecimalFilter(edittext, getActivity(outerAdapter().mContext), false));
                        } else {
                            Log.d(TAG, "metric ");
                            edittext.addTextChangedListener(new DecimalFilter(edittext, getActivity(outerAdapter().mContext), true));
                        }
                        final StringBuilder stringBuilder = new StringBuilder();

                        Button_Delete.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Log.d(TAG, "stringbuilder length " + stringBuilder.length());
                                if (stringBuilder.length() > 0) {
                                    stringBuilder.deleteCharAt(stringBuilder.length() - 1);
                                    edittext.setText(stringBuilder);
                                }
                            }
                        });
                        Button_Plus.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Log.d(TAG, "v plus");
                                if (stringBuilder.toString().contains("-")) {
                                    Log.d(TAG, "v plus inside if");
                                    stringBuilder.deleteCharAt(0);
                                    edittext.setText(stringBuilder);
                                } else {
                                    Log.d(TAG, "v plus else");
                                }
                            }
                        });
                        Button_Minus.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                if (!stringBuilder.toString().contains("-")) {
                                    stringBuilder.insert(0, "-");
                                    edittext.setText(stringBuilder);
                                }

                            }
                        });

                        Button_8.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                stringBuilder.append(8);
                                edittext.setText(stringBuilder);
                            }
                        });
                        Button_9.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                stringBuilder.append(9);
                                edittext.setText(stringBuilder);
                            }
                        });
                        Button_4.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                stringBuilder.append(4);
                                edittext.setText(stringBuilder);
                            }
                        });
                        Button_5.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                stringBuilder.append(5);
                                edittext.setText(stringBuilder);
                            }
                        });
                        Button_6.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                stringBuilder.append(6);
                                edittext.setText(stringBuilder);
                            }
                        });
                        Button_3.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                stringBuilder.append(3);
                                edittext.setText(stringBuilder);
                            }
                        });
                        Button_2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                stringBuilder.append(2);
                                edittext.setText(stringBuilder);
                            }
                        });
                        Button_1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                stringBuilder.append(1);
                                edittext.setText(stringBuilder);
                            }
                        });
                        Button_0.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                stringBuilder.append(0);
                                edittext.setText(stringBuilder);
                            }
                        });
                        Button_Dp.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                stringBuilder.append(".");
                                edittext.setText(stringBuilder);
                            }
                        });
                        Button_Clear.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                stringBuilder.setLength(0);
                                edittext.setText(stringBuilder);
                            }
                        });
                        // Enter dismisses, clears row focus, copies the keypad text into
                        // etOffLineTempLeft and commits it. The builder is then emptied.
                        Button_Enter.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Log.d(TAG, "stringbuilder " + stringBuilder.toString() + " edittext " + edittext.getText().toString());
                                popupWindow.dismiss();
                                clearFocus();
                                etOffLineTempLeft.setText(edittext.getText());
                                updateThermalGrowth(etOffLineTempLeft);
                                stringBuilder.setLength(0);

                            }
                        });
                        Button_7.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                stringBuilder.append(7);
                                edittext.setText(stringBuilder);
                            }
                        });
                    } else {
                        Log.d(TAG, "etOffLineTempLeft not having focus ");
                        updateThermalGrowth(etOffLineTempLeft);
                    }
                }
            });
            // This sets focusable-in-touch-mode before focusable, the reverse of the other touch
            // listeners. Both end up true before the touch is processed, so the focus that follows
            // is the same.
            etOffLineTempLeft.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    Log.d(TAG, " etOffLineTempLeft on touch " + v.getId() + " event getAction " + event.getAction());
                    etOffLineTempLeft.setFocusableInTouchMode(true);
                    etOffLineTempLeft.setFocusable(true);

                    return false;
                }
            });
            // Recomputes growth and notifies the listener once per bind, so the displayed feet
            // growth matches the model even before any edit.
            valuesChanged();
        }

        /**
         * Positions 0 to 4 map to plaques 1 to 5. Any later position, such as 7, gets plaque 6.
         */
        private int plaqueResId(int position) {
            android.util.Log.e(TAG, "plaqueResId: position " + position);
            switch (position) {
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
         * Builds the material list popup for one row. The list shows every Materials constant
         * except the first, and a pick writes the chosen constant's name into the component and
         * recomputes that row.
         */
        private void setUpMaterialSelector(final TextView tvMaterial, final int componentPosition) {
            Log.d(TAG, "SetUpMaterialSelector: Setting up Material selector for " + tvMaterial);
            // Copies values() from index 1 onward, so list position p corresponds to
            // Materials.values()[p + 1]. Example: with constants X, Y and Z the list shows Y and
            // Z, and tapping Z at position 1 reads index 2. onItemClick below relies on this
            // offset.
            Materials[] iterableMaterials = new Materials[Materials.values().length - 1];
            System.arraycopy(Materials.values(), 1, iterableMaterials, 0, Materials.values().length - 1);
            MaterialAdapter materialAdapter = new MaterialAdapter(mContext, iterableMaterials);
            // A new popup, with its own adapter, is made on each bind. Only the click listener on
            // tvMaterial refers to it, so the earlier popup is dropped when that listener is
            // replaced.
            final ListPopupWindow listPopupWindow = new ListPopupWindow(mContext);

            tvMaterial.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    android.util.Log.d(TAG, "onClick() called with: v = [" + v + "]");
                    listPopupWindow.show();

                }
            });
            // Sets the label from the model again, so it shows the stored material before any
            // pick.
            tvMaterial.setText(Materials.valueOf(component.getMaterial()).getStringRes());
            listPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    android.util.Log.d(TAG, "onItemClick() called with: parent = [" + parent + "], view = [" + view + "], position = [" + position + "], id = [" + id + "]");
                    // Adds one back to undo the skipped first constant.
                    Materials material = Materials.values()[position + 1];
                    // mMaterial is an adapter-wide field, so it holds the last pick from any row,
                    // not a per-row value.
                    mMaterial = material;
                    Log.d(TAG, "Material for component " + componentPosition + "set to " + mMaterial.name());
                    tvMaterial.setText(material.getStringRes());
                    // Stores the constant's name, which is the form that bind, allPropertiesSet
                    // and the growth calculations read back.
                    component.setMaterial(material.name());
                    ((ComponentViewHolder) recyclerView.findViewHolderForAdapterPosition(componentPosition)).valuesChanged();
                    listPopupWindow.dismiss();

                }
            });

            listPopupWindow.setAdapter(materialAdapter);
            listPopupWindow.setAnchorView(tvMaterial);
            listPopupWindow.setContentWidth(ListPopupWindowHelper.measureContentWidth(mContext, materialAdapter));
            // Modal, so while shown it receives all touch and key input, and a tap outside
            // dismisses it instead of reaching the row beneath.
            listPopupWindow.setModal(true);
            listPopupWindow.setSoftInputMode(3);
            Log.d(TAG, "listpopup window " + listPopupWindow.isShowing());
            if (!listPopupWindow.isShowing()) {
                listPopupWindow.dismiss();
            }


        }

        /**
         * The listener is notified before growth is recomputed, so a listener that reads feet
         * growth from the model sees the result of the previous computation.
         */
        private void valuesChanged() {
            valuesUpdatedListener.valuesUpdated();
            updateGrowthAtFeet();
        }

        /**
         * Growth is computed only when a material is set. Both results are stored on the model and
         * shown as offset values. The first and last rows show one shaft height, which counts for
         * both feet of that machine.
         */
        private void updateGrowthAtFeet() {

            Log.d(TAG, "growthAtFeet() called with: position = [" + position + "]");
            MachineComponent machineComponent = machineTrain.getComponents().get(position);
            // Only a null material skips the work. Any other stored name, including that of the
            // first constant, is passed to Materials.valueOf in the calculations.
            if (machineComponent.getMaterial() == null) {

                return;
            } else {
                // For a start row, heightShaft2 is the edited value and is copied into
                // heightShaft1; for an end row, the reverse. Example: a start row with height 300
                // ends with both heights at 300. Mid rows keep two separate heights.
                if (this instanceof StartComponentViewHolder) {
                    component.setHeightShaft1(component.getHeightShaft2());
                } else if (this instanceof EndComponentViewHolder) {
                    component.setHeightShaft2(component.getHeightShaft1());
                }

                // Each calculation runs once for the log and again for storing. Both only read the
                // component, so the stored value equals the logged one.
                Log.d(TAG, "calculateGrowthAtFeet1V " + calculateGrowthAtFeet1V());
                Log.d(TAG, "calculateGrowthAtFeet2V " + calculateGrowthAtFeet2V());
                machineComponent.setFeetGrowth1V(calculateGrowthAtFeet1V());
                machineComponent.setFeetGrowth2V(calculateGrowthAtFeet2V());
                // Feet growth is formatted as an offset value, not as a temperature or a distance.
                tvGrowthAtFeetLeft.setText(mValueFormatter.fromOffsetValue(machineComponent.getFeetGrowth1V(), false));
                tvGrowthAtFeetRight.setText(mValueFormatter.fromOffsetValue(machineComponent.getFeetGrowth2V(), false));

            }
        }

        /**
         * Estimated thermal growth at the feet, f, found from:
         * f = factor * heightShaft1 * (runningTemp1 - offlineTemp1)
         *
         * @return estimated growth at feet V1
         */
        private double calculateGrowthAtFeet1V() {
            Materials material = Materials.valueOf(component.getMaterial());
            Log.d(TAG, "Material " + material.getFactor());
            Log.d(TAG, "Material height2 " + component.getHeightShaft2());
            Log.d(TAG, "Material height1  " + component.getHeightShaft1());
            Log.d(TAG, "Material temp high " + component.getTemperature1High());
            Log.d(TAG, "Material temp low " + component.getTemperature1High());
            Log.d(TAG, "(material.getFactor() * component.getHeightShaft1() " + (material.getFactor() * component.getHeightShaft1()));
            Log.d(TAG, "(component.getTemperature1High() - component.getTemperature1Low() " + (component.getTemperature1High() - component.getTemperature1Low()));
            Log.d(TAG, "Result " + (material.getFactor() * component.getHeightShaft1() * (component.getTemperature1High() - component.getTemperature1Low())));
            // Since 0.0 == -0.0 is true in Java, any zero product returns positive 0.0, including
            // negative zero from a zero height times a negative difference. Example: factor
            // 0.00001, height 400 and temperatures 70 and 20 give 0.00001 × 400 × 50 = 0.2.
            if (material.getFactor() * component.getHeightShaft1() * (component.getTemperature1High() - component.getTemperature1Low()) == -0.0) {
                return 0.0;

            } else {
                return material.getFactor() * component.getHeightShaft1() * (component.getTemperature1High() - component.getTemperature1Low());
            }
        }

        /**
         * Mirror of calculateGrowthAtFeet1V for the second foot: factor times heightShaft2 times
         * (temperature2High minus temperature2Low), with zero normalized the same way. Example:
         * equal running and offline temperatures give 0.0 whatever the height.
         */
        private double calculateGrowthAtFeet2V() {
            Materials material = Materials.valueOf(component.getMaterial());
            if (material.getFactor() * component.getHeightShaft2() * (component.getTemperature2High() - component.getTemperature2Low()) == -0.0) {
                return 0.0;

            } else {
                return material.getFactor() * component.getHeightShaft2() * (component.getTemperature2High() - component.getTemperature2Low());
            }
        }

        /**
         * getFocusedChild returns the direct child row that holds focus, so this clears focus in
         * whichever row has it, not only in this holder's row. The field that loses focus then
         * runs its focus-loss commit.
         */
        public void clearFocus() {
            Log.d(TAG, "clearFocus");
            View view = recyclerView.getFocusedChild();
            if (view != null) {
                view.clearFocus();
            }
        }

        /**
         * Same unwrapping as the adapter's static getActivity. Calls made inside the holder and
         * its listeners resolve to this copy.
         */
        public Activity getActivity(Context context) {
            if (context == null) {
                return null;
            } else if (context instanceof Activity) {
                return (Activity) context;
            } else if (context instanceof ContextWrapper) {
                return getActivity(((ContextWrapper) context).getBaseContext());
            } else
                return null;
        }

        /**
         * Turns a PopupWindow width or height into a measure spec. WRAP_CONTENT becomes
         * UNSPECIFIED, so the keypad takes its natural size; any other value becomes EXACTLY that
         * size. Example: a width of 550 becomes EXACTLY 550.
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
         * Gives height fields the same keypad flow as the temperature fields. Here, focus loss
         * also hides any system keyboard, and Enter also clears focus from the activity's whole
         * window.
         */
        void setEditTextBehavior(final EditText editText, final LayoutInflater inflaters, final View keyboardview) {
            // Input type 0 keeps the system keyboard from opening for the height field, as bind
            // does for the temperature fields.
            editText.setInputType(0);
            editText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    editText.setFocusable(true);
                    editText.setFocusableInTouchMode(true);
                    return false;
                }
            });
            editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(final View v, boolean hasFocus) {

                    // Focus loss hides the soft keyboard for the field's window and then commits.
                    // For a height field, updateThermalGrowth takes its etHeightLeft or
                    // etHeightRight branch.
                    if (!hasFocus) {
                        Log.d(TAG, "hasFocus false " + getAdapterPosition());
                        hideKeyboard(v);
                        updateThermalGrowth(editText);
                    } else {
                        // Scrolls the row into view before the keypad is anchored to the height
                        // field.
                        recyclerView.smoothScrollToPosition(getAdapterPosition());

                        final PopupWindow popupWindow;
                        // Inflated with the inflater bind received, once for each focus gain.
                        View keyboardview = inflaters.inflate(R.layout.custom_keyboard, null, false);

                        // Same size rule as the temperature keypads: fixed on mobile, wrapped
                        // content otherwise.
                        if (getActivity(outerAdapter().mContext).getResources().getBoolean(R.bool.isMobile)) {
                            Log.d(TAG, "isMobile");
                            int popupWidth = 550;
                            int popupHeight = 700;
                            popupWindow = new PopupWindow(keyboardview, popupWidth, popupHeight, true);
                        } else {
                            Log.d(TAG, "isTablet");
                            popupWindow = new PopupWindow(keyboardview, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                        }


                        View contentView = popupWindow.getContentView();
                        contentView.measure(makeDropDownMeasureSpec(popupWindow.getWidth()),
                                makeDropDownMeasureSpec(popupWindow.getHeight()));
                        // The offsets place the keypad to the left of the height field with its
                        // top aligned to the field's top, as for the temperature fields.
                        int xPos = -popupWindow.getContentView().getMeasuredWidth();
                        int yPos = -editText.getHeight();

                        Log.d(TAG, "position non zero " + xPos + " " + yPos);

                        Log.d(TAG, "pop up is shown ? " + popupWindow.isShowing());
                        // Register OnTouchListener to monitor touch events for popup
                        popupWindow.setTouchable(true);
                        popupWindow.setOutsideTouchable(true);
                        popupWindow.setFocusable(true);
                        // An outside touch closes the popup, clears focus and rebinds every row.
                        // Inside touches clear focus and pass through to the keys.
                        popupWindow.setTouchInterceptor(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                Log.d(TAG, "event " + event.getAction());
                                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                                    Log.d(TAG, "event inside if");
                                    popupWindow.dismiss();
                                    clearFocus();
                                    notifyDataSetChanged();

                                    return true;
                                } else {
                                    clearFocus();
                                    Log.d(TAG, "event else " + event.getAction());
                                    return false;
                                }
                            }
                        });
                        popupWindow.showAsDropDown(editText, xPos, yPos);


                        final Button Button_7 = keyboardview.findViewById(R.id.button_7);
                        final Button Button_8 = keyboardview.findViewById(R.id.button_8);
                        final Button Button_9 = keyboardview.findViewById(R.id.button_9);
                        final Button Button_4 = keyboardview.findViewById(R.id.button_4);
                        final Button Button_5 = keyboardview.findViewById(R.id.button_5);
                        final Button Button_6 = keyboardview.findViewById(R.id.button_6);
                        final Button Button_1 = keyboardview.findViewById(R.id.button_1);
                        final Button Button_2 = keyboardview.findViewById(R.id.button_2);
                        final Button Button_3 = keyboardview.findViewById(R.id.button_3);
                        final Button Button_0 = keyboardview.findViewById(R.id.button_0);
                        final Button Button_Enter = keyboardview.findViewById(R.id.button_enter);
                        final Button Button_Clear = keyboardview.findViewById(R.id.button_clear);
                        final Button Button_Delete = keyboardview.findViewById(R.id.button_delete);
                        final Button Button_Dp = keyboardview.findViewById(R.id.button_decimal_point);
                        final Button Button_Minus = keyboardview.findViewById(R.id.button_minus);
                        final Button Button_Plus = keyboardview.findViewById(R.id.button_plus);

                        final EditText edittext = keyboardview.findViewById(R.id.keyboard_edittext);
                        edittext.setInputType(0);
                        // The DecimalFilter flag follows isMetric here too, even though this field
                        // holds a height rather than a temperature.
                        if (!isMetric()) {
                            Log.d(TAG, "not metric ");
                            edittext.addTextChangedListener(new DecimalFilter(edittext, getActivity(outerAdapter().mContext), false));
                        } else {
                            Log.d(TAG, "metric ");
                            edittext.addTextChangedListener(new DecimalFilter(edittext, getActivity(outerAdapter().mContext), true));
                        }
                        // A new builder per focus gain, so each height entry starts from empty
                        // text.
                        final StringBuilder stringBuilder = new StringBuilder();

                        Button_Delete.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Log.d(TAG, "stringbuilder length " + stringBuilder.length());
                                if (stringBuilder.length() > 0) {
                                    stringBuilder.deleteCharAt(stringBuilder.length() - 1);
                                    edittext.setText(stringBuilder);
                                }
                            }
                        });
                        Button_Plus.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Log.d(TAG, "v plus");
                                if (stringBuilder.toString().contains("-")) {
                                    Log.d(TAG, "v plus inside if");
                                    stringBuilder.deleteCharAt(0);
                                    edittext.setText(stringBuilder);
                                } else {
                                    Log.d(TAG, "v plus else");
                                }
                            }
                        });
                        Button_Minus.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                if (!stringBuilder.toString().contains("-")) {
                                    stringBuilder.insert(0, "-");
                                    edittext.setText(stringBuilder);
                                }
                            }
                        });

                        Button_8.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                stringBuilder.append(8);
                                edittext.setText(stringBuilder);
                            }
                        });
                        Button_9.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                stringBuilder.append(9);
                                edittext.setText(stringBuilder);
                            }
                        });
                        Button_4.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                stringBuilder.append(4);
                                edittext.setText(stringBuilder);
                            }
                        });
                        Button_5.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                stringBuilder.append(5);
                                edittext.setText(stringBuilder);
                            }
                        });
                        Button_6.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                stringBuilder.append(6);
                                edittext.setText(stringBuilder);
                            }
                        });
                        Button_3.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                stringBuilder.append(3);
                                edittext.setText(stringBuilder);
                            }
                        });
                        Button_2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                stringBuilder.append(2);
                                edittext.setText(stringBuilder);
                            }
                        });
                        Button_1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                stringBuilder.append(1);
                                edittext.setText(stringBuilder);
                            }
                        });
                        Button_0.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                stringBuilder.append(0);
                                edittext.setText(stringBuilder);
                            }
                        });
                        Button_Dp.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                stringBuilder.append(".");
                                edittext.setText(stringBuilder);
                            }
                        });
                        Button_Clear.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                stringBuilder.setLength(0);
                                edittext.setText(stringBuilder);
                            }
                        });
                        // Commit order matches the temperature keypads: dismiss, clear row focus,
                        // copy the text into the height field, then commit and empty the builder.
                        Button_Enter.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Log.d(TAG, "stringbuilder " + stringBuilder.toString() + " edittext " + edittext.getText().toString());
                                popupWindow.dismiss();
                                clearFocus();
                                editText.setText(edittext.getText());
                                updateThermalGrowth(editText);
                                stringBuilder.setLength(0);
                                // Clearing focus on the decor view leaves no view in the window
                                // focused after a height entry.
                                getActivity(mContext).getWindow().getDecorView().clearFocus();
                            }
                        });
                        Button_7.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                stringBuilder.append(7);
                                edittext.setText(stringBuilder);
                            }
                        });
                        Log.d(TAG, "hasFocus true");
                    }
                }

            });


        }


        /**
         * Parses through SafeConverter rather than Double.parseDouble and redisplays the result as
         * an offset value. The result goes back into the field only, not into the model.
         */
        private void updateValue(EditText editText) {
            double probValue = SafeConverter.safeStringToFloat(editText.getText().toString());
            editText.setText(mValueFormatter.fromOffsetValue(probValue));
        }

        /**
         * Formats the model value that belongs to the given field of this row.
         */
        private String modelText(EditText editText) {
            // Fields are matched by identity against this row's views. In a layout without a given
            // id, findViewById returns null, which never equals the argument. Anything unmatched,
            // including etRunningTempLeft, falls through to Temperature1High.
            if (editText == itemView.findViewById(R.id.etRunningTempRight)) {
                return mValueFormatter.fromTemperatureValue(component.getTemperature2High(), false);
            } else if (editText == itemView.findViewById(R.id.etOffLineTempLeft)) {
                return mValueFormatter.fromTemperatureValue(component.getTemperature1Low(), false);
            } else if (editText == itemView.findViewById(R.id.etOffLineTempRight)) {
                return mValueFormatter.fromTemperatureValue(component.getTemperature2Low(), false);
            } else if (editText == itemView.findViewById(R.id.etHeightLeft)) {
                return mValueFormatter.fromDistanceValue(component.getHeightShaft1(), false);
            } else if (editText == itemView.findViewById(R.id.etHeightRight)) {
                return mValueFormatter.fromDistanceValue(component.getHeightShaft2(), false);
            }
            return mValueFormatter.fromTemperatureValue(component.getTemperature1High(), false);
        }

        /**
         * Flag 0 hides the soft keyboard with no extra conditions. If no InputMethodManager is
         * returned, nothing is done.
         */
        private void hideKeyboard(View view) {
            InputMethodManager in = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Guards against a null system service before the hide call.
            if (in != null) {
                in.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }

        /**
         * This is the single commit path for every field in the row. It turns the field's text
         * into model values and then calls valuesChanged(). Any exception, such as
         * Double.parseDouble rejecting "-", "." or "1.2.3", is caught and logged. In that case the
         * model keeps its previous value, the field is refilled from it, and valuesChanged() is
         * not called.
         */
        private void updateThermalGrowth(EditText editText) {
            // Clearing focus and turning off touch-mode focus first means the field needs a new
            // touch to reopen the keypad, and its touch listener turns touch-mode focus back on.
            try {
                editText.clearFocus();
                editText.setFocusableInTouchMode(false);
                editText.setFocusable(true);

                // Empty text is not committed. The field is refilled from its own model value.
                if (editText.getText().toString().length() == 0) {
                    Log.d(TAG, "Edit text null");
                    editText.setText(modelText(editText));

                } else {
                    Log.d(TAG, "Edit Text has data");
                    // Every non-empty entry is parsed and converted as a temperature before the
                    // field is identified, and the field's text is rewritten in formatted form.
                    // Example: "25" is parsed to 25.0, converted, and formatted back into the
                    // field.
                    double finalValue = ValueFormatter.getInstance(mContext).toTemperatureValue(Double.parseDouble(
                            editText.getText().toString()
                    ));
                    editText.setText(ValueFormatter.getInstance(mContext).fromTemperatureValue(finalValue, false));
                    Log.d(TAG, "value " + finalValue);
                    Log.d(TAG, "EdiText " + ValueFormatter.getInstance(mContext).fromTemperatureValue(finalValue, false));

                    // Each branch compares identity against a fresh lookup in this row and stores
                    // the converted value in the matching model field.
                    if (editText == itemView.findViewById(R.id.etRunningTempLeft)) {
                        editText.clearFocus();
                        component.setTemperature1High(finalValue);
                        Log.d(TAG, "onValueChanged: Setting Temperature1High to " + Double.parseDouble(editText.getText().toString()) + ".");
                    } else if (editText == itemView.findViewById(R.id.etOffLineTempLeft)) {
                        editText.clearFocus();
                        component.setTemperature1Low(finalValue);
                        Log.d(TAG, "onValueChanged: Setting Temperature1Low to " + Double.parseDouble(editText.getText().toString()) + ".");
                    } else if (editText == itemView.findViewById(R.id.etRunningTempRight)) {
                        editText.clearFocus();
                        component.setTemperature2High(finalValue);
                        Log.d(TAG, "onValueChanged: Setting Temperature2High to " + Double.parseDouble(editText.getText().toString()) + ".");
                    } else if (editText == (EditText) itemView.findViewById(R.id.etOffLineTempRight)) {
                        editText.clearFocus();
                        component.setTemperature2Low(finalValue);
                        Log.d(TAG, "onValueChanged: Setting Temperature2Low to " + Double.parseDouble(editText.getText().toString()) + ".");
                    } else if (editText == (EditText) itemView.findViewById(R.id.etHeightLeft)) {
                        // Height fields are stored through toDistanceValue and redisplayed through
                        // fromDistanceValue, the distance counterparts of the temperature
                        // conversion.
                        double distanceValue = ValueFormatter.getInstance(mContext).toDistanceValue(Float.parseFloat(editText.getText().toString()));
                        editText.setText(ValueFormatter.getInstance(mContext).fromDistanceValue(distanceValue, false));
                        Log.d(TAG, "distance value " + distanceValue);
                        component.setHeightShaft1(distanceValue);
                        Log.d(TAG, "onValueChanged: Setting HeightShaft1 to " + Double.parseDouble(editText.getText().toString()) + ".");
                    } else if (editText == (EditText) itemView.findViewById(R.id.etHeightRight)) {
                        double distanceValue = ValueFormatter.getInstance(mContext).toDistanceValue(Float.parseFloat(editText.getText().toString()));
                        editText.setText(ValueFormatter.getInstance(mContext).fromDistanceValue(distanceValue, false));
                        Log.d(TAG, "distance value " + distanceValue);
                        component.setHeightShaft2(distanceValue);
                        Log.d(TAG, "onValueChanged: Setting HeightShaft2 to " + Double.parseDouble(editText.getText().toString()) + ".");
                    }
                    // Runs after the model update, so the growth recomputation and the listener
                    // see the new value.
                    valuesChanged();

                }
            } catch (Exception e) {
                e.printStackTrace();
                editText.setText(modelText(editText));
            }
        }

        /**
         * Returns the enclosing adapter instance; the keypad listeners read mContext through it.
         */
        final ThermalGrowthComponentAdapter outerAdapter() {
            return ThermalGrowthComponentAdapter.this;
        }
    }

    /**
     * Row for the first component. It has only a right height field, bound to heightShaft2, which
     * updateGrowthAtFeet also copies into heightShaft1.
     */
    public class StartComponentViewHolder extends ComponentViewHolder {
        SKFEditText etHeightRight;

        StartComponentViewHolder(View itemView) {
            super(itemView);
            etHeightRight = itemView.findViewById(R.id.etHeightRight);
            ivComponent = itemView.findViewById(R.id.ivComponent);

        }

        @Override
        void bind(final int position, LayoutInflater inflaters, View keyboardview) {
            super.bind(position, inflaters, keyboardview);
            Log.d(TAG, "etHeightRihgt " + component.getHeightShaft2() + " " + etHeightRight.getText());
            // Filled after super.bind, whose valuesChanged has already copied heightShaft2 into
            // heightShaft1, so both feet use the value shown here.
            etHeightRight.setText(mValueFormatter.fromDistanceValue(component.getHeightShaft2(), false));
            ivComponent.setImageResource(R.drawable.thermal_growth_left);
            etHeightRight.clearFocus();
            // Wires the height field for keypad entry. Its commit matches the etHeightRight branch
            // and stores heightShaft2.
            setEditTextBehavior(etHeightRight, inflaters, keyboardview);
        }
    }

    /**
     * Row for the last component. It has a left height field bound to heightShaft1, which
     * updateGrowthAtFeet copies into heightShaft2, plus a coupling letter.
     */
    public class EndComponentViewHolder extends ComponentViewHolder {
        SKFEditText etHeightLeft;
        ImageView ivHeightArrows;
        TextView couplingNames;


        EndComponentViewHolder(View itemView) {
            super(itemView);
            etHeightLeft = itemView.findViewById(R.id.etHeightLeft);
            ivHeightArrows = itemView.findViewById(R.id.ivHeightArrows);
            couplingNames = itemView.findViewById(R.id.tvCouplingLetterThermal);
        }

        @Override
        void bind(final int position, LayoutInflater inflaters, View keyboardview) {
            super.bind(position, inflaters, keyboardview);
            ivComponent.setImageResource(R.drawable.thermal_growth_right);
            etHeightLeft.setText(mValueFormatter.fromDistanceValue(component.getHeightShaft1(), false));
            ivHeightArrows.setImageResource(R.drawable.height_arrows_train);
            // Casting (position - 1) + 65 to char gives an uppercase letter: position 1 gives A,
            // so an end row at position 3 shows C.
            couplingNames.setText(String.valueOf((char) ((position - 1) + 65)));
            etHeightLeft.clearFocus();
            // The commit matches the etHeightLeft branch and stores heightShaft1.
            setEditTextBehavior(etHeightLeft, inflaters, keyboardview);

        }
    }

    /**
     * Row for a component between the two ends. It has separate left and right height fields for
     * heightShaft1 and heightShaft2, and neither is copied onto the other.
     */
    public class MidComponentViewHolder extends ComponentViewHolder {
        SKFEditText etHeightLeft, etHeightRight;
        ImageView ivHeightArrows;
        TextView couplingNames;


        MidComponentViewHolder(View itemView) {
            super(itemView);
            etHeightLeft = itemView.findViewById(R.id.etHeightLeft);
            etHeightRight = itemView.findViewById(R.id.etHeightRight);
            ivComponent = itemView.findViewById(R.id.ivComponent);
            ivHeightArrows = itemView.findViewById(R.id.ivHeightArrows);
            couplingNames = itemView.findViewById(R.id.tvCouplingLetterThermal);

        }

        @Override
        void bind(final int position, LayoutInflater inflaters, View keyboardview) {
            super.bind(position, inflaters, keyboardview);
            // Same letter scheme as the end row: mid rows at positions 1 and 2 show A and B.
            couplingNames.setText(String.valueOf((char) ((position - 1) + 65)));

            etHeightLeft.setText(mValueFormatter.fromDistanceValue(component.getHeightShaft1(), false));
            etHeightRight.setText(mValueFormatter.fromDistanceValue(component.getHeightShaft2(), false));
            ivComponent.setImageResource(R.drawable.thermal_growth_middle);

            ivHeightArrows.setImageResource(R.drawable.height_arrows_train);

            etHeightLeft.clearFocus();
            etHeightRight.clearFocus();

            // Each height field gets its own keypad wiring. The commit tells the two apart by view
            // id.
            setEditTextBehavior(etHeightLeft, inflaters, keyboardview);
            setEditTextBehavior(etHeightRight, inflaters, keyboardview);


        }
    }

    /**
     * Lists material constants in the platform's one-line list item, replacing the default text
     * with each constant's localized string in a light font.
     */
    private class MaterialAdapter extends ArrayAdapter<Materials> {
        private MaterialAdapter(Context context, Materials[] values) {
            super(context, android.R.layout.simple_list_item_1, values);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // super.getView inflates or reuses the row and sets the item's toString text, which
            // the lines below overwrite.
            View view = super.getView(position, convertView, parent);
            String materialName = "";
            // If getItem returns null, the NullPointerException is logged and the row shows an
            // empty name instead of failing.
            try {
                //noinspection ConstantConditions
                materialName = mContext.getString(getItem(position).getStringRes());
            } catch (NullPointerException e) {
                Log.e(TAG, e.getMessage());
            }
            // The light font is applied to the row's text view before the name is set; setFont
            // returns the same view it was given.
            TextView tv = (TextView) setFont(view.<TextView>findViewById(android.R.id.text1), FontHelper.FontStyle.LIGHT);
            tv.setText(materialName);
            return view;
        }

        protected View setFont(View view, FontHelper.FontStyle fontStyle) {
            FontHelper.setFont(view.getContext(), view, fontStyle);
            return view;
        }
    }

    /**
     * Fired from valuesChanged on every bind, every successful commit and every material pick, so
     * implementations run often and before feet growth is updated.
     */
    public interface ValuesUpdatedListener {
        void valuesUpdated();
    }
}
