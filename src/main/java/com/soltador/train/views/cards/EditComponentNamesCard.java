/*
 * Shows a card with one labelled text input per component name and reports edits to a listener.
 * newInstance puts the names into the fragment arguments, onCreate reads them and sizes the input
 * array, and onViewCreated builds one row per name through inflateRow. Each input reports its
 * value on every text change and again when it loses focus. A clear icon appears at the end of an
 * input only while it is focused and non-empty, and tapping that icon empties the field. A stored
 * preference value can blank all names before the rows are built.
 */
package com.soltador.train.views.cards;

import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.soltador.common.helper.FontHelper;
import com.soltador.common.helper.SimpleTextWatcher;
import com.soltador.common.view.cards.FocusableCard;
import com.soltador.train.R;

public class EditComponentNamesCard extends FocusableCard {

    public static final String    TAG                  = "EditComponentNamesCard";
    private static final String   ARG_COMPONENT_NAMES  = "ARG_COMPONENT_NAMES";
    private OnEditComponentNamesCardChangedListener mListener;

    /**
     * Index into the left, top, right, bottom array returned by getCompoundDrawables, so 2 picks
     * the right-hand drawable.
     */
    private static final int DRAWABLE_END = 2;
    private LinearLayout mList;
    private String[] mNames;
    /**
     * One input per name, indexed by row position; inflateRow fills it and the text watchers read
     * it back by index.
     */
    private EditText[] mInputs;

    public interface OnEditComponentNamesCardChangedListener extends OnCardFocusChangedListener {
        public void onCardClicked(EditComponentNamesCard card);
        public void onComponentNameChanged(int index, String name);
    }

    /**
     * Keeps the listener here for card clicks and name changes, and also hands it to the base card
     * for its focus events.
     */
    public void setListener(OnEditComponentNamesCardChangedListener listener) {
        mListener = listener;
        super.setListener(listener);
    }

    public static EditComponentNamesCard newInstance(String[] names)
    {
        Bundle args = new Bundle();
        args.putStringArray(ARG_COMPONENT_NAMES, names);
        EditComponentNamesCard fragment = new EditComponentNamesCard();
        fragment.setArguments(args);
        return fragment;
    }

    public EditComponentNamesCard() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments().containsKey(ARG_COMPONENT_NAMES)) {
            mNames = getArguments().getStringArray(ARG_COMPONENT_NAMES);
            // The input array is sized to the names so inflateRow can store each row's EditText at
            // its own position; onViewCreated relies on mNames having been set here.
            mInputs = new EditText[mNames.length];
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.edit_component_names_card, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if (mListener != null) {
                    mListener.onCardClicked(EditComponentNamesCard.this);
                }
            }
        });

        mList = (LinearLayout) view.findViewById(R.id.list);
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        int previousMachineID = mSharedPreferences.getInt("machine_id_from_list",0);
        for (int i = 0; i < mNames.length; i++) {
            // When the stored preference equals 123, it is reset to 0 and every name is emptied.
            // Because this already happens at i == 0, all rows built afterwards show empty inputs.
            if(previousMachineID == 123){
                // clear values
                mSharedPreferences.edit().putInt("machine_id_from_list", 0).commit();
                for(int j=0;j<mNames.length;j++){
                    mNames[j]="";
                }
            }
            View row = inflateRow(i);
            // The last row hides its divider; with three names, only the row for index 2 has none.
            if (i == mNames.length - 1) {
                row.findViewById(R.id.divider).setVisibility(View.GONE);
            }
            mList.addView(row);
        }
    }

    private View inflateRow(final int  pos) {
        RelativeLayout row = (RelativeLayout)LayoutInflater.from(getActivity()).inflate(R.layout.machine_train_element_name_row, mList, false);
        TextView label = ((TextView) setFont(row.findViewById(R.id.text), FontHelper.FontStyle.BOLD));
        label.setText(getString(R.string.MachineInfoElementNameKey, Integer.toString(pos + 1)));
        mInputs[pos] = (EditText) setFont(row.findViewById(R.id.input), FontHelper.FontStyle.BOLD);
        // The tag keeps the row index so the focus handler can tell which name changed.
        mInputs[pos].setTag(pos);
        mInputs[pos].setOnFocusChangeListener(new FocusListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                super.onFocusChange(v, hasFocus);
                toggleClearCross((EditText) v, hasFocus);
                // Reporting on focus loss sends the current value again, even when the text
                // watcher has already sent it.
                if (hasFocus == false) {
                    int index = (int) v.getTag();
                    String value = ((EditText)v).getText().toString();
                    if (mListener != null) {
                        mListener.onComponentNameChanged(index, value);
                    }
                }
            }
        });

        // CLEAR CROSS
        Drawable d = AppCompatResources.getDrawable(getActivity(), R.drawable.ic_clear_white_16px);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mInputs[pos].setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, d, null);
        }
        // Below API 17, load the vector drawable through the compat library
        else {
            VectorDrawableCompat vectorDrawable = VectorDrawableCompat.create(getActivity().getResources(), R.drawable.ic_clear_white_16px, null);
            mInputs[pos].setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, vectorDrawable, null);
        }

        // The text is set before the watcher is attached, so the initial fill does not call
        // onComponentNameChanged.
        mInputs[pos].setText(mNames[pos]);


        mInputs[pos].addTextChangedListener(new IndexedTextWatcher(pos) {
            @Override
            public void afterTextChanged(Editable search) {
                super.afterTextChanged(search);
                String value = String.valueOf(search);
                // Rechecks the cross, because text becoming empty or non-empty changes whether the
                // cross should show.
                toggleClearCross(mInputs[getIndex()], mInputs[getIndex()].hasFocus());
                if (mListener != null) {
                    mListener.onComponentNameChanged(getIndex(), value);
                }
            }
        });

        // DEFAULT CLEAR CROSS STATE
        toggleClearCross(mInputs[pos], mInputs[pos].hasFocus());

        return row;
    }

    /**
     * Hiding the cross removes all compound drawables and the touch handler. Showing it reuses the
     * end drawable if one is present, otherwise reloads it, then tints it light grey and installs
     * the tap-to-clear handler.
     */
    private void toggleClearCross(EditText editText, boolean hasFocus) {
        // Checking length
        boolean displayCross = !TextUtils.isEmpty(editText.getText().toString()) && hasFocus;

        // Show the clear cross only if not empty and focused
        if (!displayCross) {
            editText.setCompoundDrawables(null, null, null, null);
            editText.setOnTouchListener(null);

            // Displaying
        } else {
            Drawable x = editText.getCompoundDrawables()[DRAWABLE_END];

            // Loading color and drawable
            if (x == null) {
                x = getResources().getDrawable(R.drawable.ic_clear_white_16px);
                // Bounds are needed because setCompoundDrawablesRelative draws with the drawable's
                // existing bounds rather than its intrinsic size.
                x.setBounds(0, 0, x.getIntrinsicWidth(), x.getIntrinsicHeight());
                editText.setCompoundDrawablesRelative(null, null, x, null);
            }
            x.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.light_grey), PorterDuff.Mode.SRC_IN));

            // Setting listener and removing text on click
            editText.setOnTouchListener(new View.OnTouchListener() {
                @Override public boolean onTouch(View v, MotionEvent event) {
                    EditText editText = ((EditText)v);
                    String value = editText.getText().toString();
                    if (event.getAction()==MotionEvent.ACTION_UP && !TextUtils.isEmpty(value)) {
                        int start = editText.getCompoundDrawables()[DRAWABLE_END].getBounds().width();
                        // event.getX() is relative to the field, so this test matches taps within
                        // the icon's width of the right edge. For example, a field from 0 to 300
                        // with a 48-pixel icon clears on taps at x 252 or more.
                        if (editText.getLeft() + event.getX() >= editText.getRight() - start) {
                            // Clearing fires afterTextChanged, which reports an empty name and
                            // then hides the cross.
                            editText.setText("");
                            return true;
                        }
                    }
                    return false;
                }
            });
        }
    }

    /**
     * A text watcher that remembers its row index, so afterTextChanged can find its input in
     * mInputs and report the right position.
     */
    private class IndexedTextWatcher extends SimpleTextWatcher {

        public IndexedTextWatcher(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }

        int index = 0;
    }
}
