/*
 * Takes a machine ID, checks it against a cursor of known machines, and offers a drop-down of
 * those machines plus a QR code row. Every text change reruns resolveMachineIdHint without
 * notifying, which updates the hint text, its colour and mCanSave. When AutoResettingEditText
 * fires its automatic save, the same check runs with notification, so the listener gets
 * onMachineIdChanged with the trimmed ID and the save flag. The caller supplies machines through
 * swapCursor and the machine being edited through setMachineId. The stored ID and UUID decide
 * whether a name clash counts. Picking a drop-down row reports its machineUuid, and the QR row
 * reports the stored code; most public methods need onViewCreated to have run.
 */
package com.soltador.common.view.cards;

import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.ListPopupWindow;

import com.soltador.common.R;
import com.soltador.common.adapter.SimpleMachineCursorAdapter;
import com.soltador.common.fragment.FontHandlingFragment;
import com.soltador.common.helper.FontHelper;
import com.soltador.common.helper.SimpleTextWatcher;
import com.soltador.common.view.AutoResettingEditText;
import com.soltador.utilities.Log;

public class MachineIdCard extends FontHandlingFragment {
    public static final String TAG = MachineIdCard.class.getSimpleName();

    private OnMachineIdCardChangedInterface mOnMachineIdCardChangedInterface;
    private AutoResettingEditText mMachineId;
    private TextView mMachineIdHint;
    private SimpleMachineCursorAdapter mMachineAdapter;
    private ListPopupWindow mMachinesPopup;

    /**
     * Set only by setMachineId. A non-empty loadedMachineUuid means an existing machine is being
     * edited, which changes how resolveMachineIdHint treats duplicate names.
     */
    private String loadedMachineId;
    private String loadedMachineUuid;

    /**
     * True until a check finds a name clash; canSave returns it.
     */
    private boolean mCanSave = true;

    private View mQrCodeRow;
    private TextView mQrCodeTitle;
    private TextView mQrCodeSelector;

    public void setListener(OnMachineIdCardChangedInterface listener) {
        this.mOnMachineIdCardChangedInterface = listener;
    }


    public static MachineIdCard newInstance() {
        Bundle args = new Bundle();
        MachineIdCard fragment = new MachineIdCard();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.machine_id_card, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnMachineIdCardChangedInterface != null)
                    mOnMachineIdCardChangedInterface.onCardClicked(MachineIdCard.this);
            }
        });

        View topLayout = view.findViewById(R.id.machine_id_title);
        setFont(topLayout, FontHelper.FontStyle.BOLD);

        View title = view.findViewById(R.id.title);
        setFont(title, FontHelper.FontStyle.MEDIUM);

        mMachineId = (AutoResettingEditText) setFont(view.findViewById(R.id.machine_id_text), FontHelper.FontStyle.BOLD);
        // Stops the keyboard from switching to full-screen extract mode, so the card stays visible
        // while typing.
        mMachineId.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);

        Drawable drawableDown = AppCompatResources.getDrawable(getContext(), R.drawable.ic_expand_more_white_24px);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mMachineId.setCompoundDrawablesRelativeWithIntrinsicBounds(drawableDown, null, null, null);
        }

        // Listen to text changes so we can determine if we have an existing machine without saving
        mMachineId.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Runs the check without notifying, so typing updates only the hint and mCanSave;
                // the listener hears nothing until the automatic save.
                resolveMachineIdHint(false);

                // The QR row looks active only while the trimmed text is non-empty; its click
                // handler applies the same test before doing anything.
                if (!TextUtils.isEmpty(mMachineId.getText().toString().trim()))
                    enableQrCode();
                else
                    disableQrCode();

                resolveMachineIdHint(false);
            }
        });

        // This is only called once the edit text has completed a round of changes
        AutoResettingEditText.AutomaticSaveListener textListener = new AutoResettingEditText.AutomaticSaveListener() {
            @Override
            public void onPerformSave(String newText) {
                // Passing true makes enableSave or disableSave report the result to the listener.
                resolveMachineIdHint(true);

                if (!TextUtils.isEmpty(mMachineId.getText().toString().trim()))
                    enableQrCode();
                else
                    disableQrCode();
            }
        };
        mMachineId.setAutomaticSaveListener(textListener);

        mMachineIdHint = (TextView) setFont(view.findViewById(R.id.hint), FontHelper.FontStyle.LIGHT);

        // Maps each cursor row's "machineid" column into the item's R.id.title. The adapter starts
        // with a null cursor, so it has no rows until swapCursor.
        String[] from = new String[] {"machineid"};
        int[] to = new int[] {R.id.title};
        mMachineAdapter = new SimpleMachineCursorAdapter(getActivity(), R.layout.machine_dropdown_item, null, from, to, 0);

        // Installs the right-hand arrow and its touch handler. The handler uses mMachinesPopup,
        // which is created below in this same call, before any touch can be delivered.
        showDropDown();

        mMachineAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                // Index 2 of the compound drawables is the right-hand arrow. It is tinted grey
                // when the cursor is empty and blue otherwise; the null checks cover the state
                // after hideDropDown has removed it.
                if (mMachineAdapter.getCount() <= 0) {
                    if (mMachineId.getCompoundDrawables()[2] != null) {
                        mMachineId.getCompoundDrawables()[2].setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.light_grey), PorterDuff.Mode.SRC_IN));
                    }
                } else {
                    if (mMachineId.getCompoundDrawables()[2] != null) {
                        mMachineId.getCompoundDrawables()[2].setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.skf_blue), PorterDuff.Mode.SRC_IN));
                    }
                }
            }
        });
        mMachinesPopup = new ListPopupWindow(getActivity());
        mMachinesPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The cast relies on the cursor adapter returning its Cursor positioned at the
                // clicked row.
                Cursor c = (Cursor) mMachineAdapter.getItem(position);

                // getColumnIndex returns -1 if the cursor has no machineUuid column.
                int machineUuidColumn  = c.getColumnIndex("machineUuid");

                if (mOnMachineIdCardChangedInterface != null)
                    mOnMachineIdCardChangedInterface.onSelectedMachine(c.getString(machineUuidColumn));

                mMachinesPopup.dismiss();
            }
        });
        mMachinesPopup.setAdapter(mMachineAdapter);
        mMachinesPopup.setAnchorView(mMachineId);
        // A modal popup takes touch input until it is dismissed, here right after a row is picked.
        mMachinesPopup.setModal(true);

        mQrCodeRow = view.findViewById(R.id.qr_code_row);
        mQrCodeRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Focus is taken off the ID field before the listener is called.
                if (mMachineId.hasFocus()) {
                    mMachineId.clearFocus();
                }

                if (!TextUtils.isEmpty(mMachineId.getText().toString().trim())) {
                    String qrCode = null;
                    // The tag holds the code stored by setQrCode; when there is none, null is
                    // passed on.
                    if (mQrCodeSelector.getTag() != null)
                        qrCode = mQrCodeSelector.getTag().toString();

                    if (mOnMachineIdCardChangedInterface != null)
                        mOnMachineIdCardChangedInterface.onQrCodeClicked(qrCode);
                }
            }
        });

        mQrCodeTitle = (TextView) setFont(view.findViewById(R.id.qr_code_title), FontHelper.FontStyle.BOLD);
        mQrCodeSelector = (TextView) setFont(view.findViewById(R.id.qr_code_select), FontHelper.FontStyle.BOLD);
    }

    public String getMachineId() {
        return mMachineId.getText().toString().trim();
    }

    public String getEditTextId() {
        // getResourceName gives the full "package:type/entry" name of the field's id.
        return mMachineId.getResources().getResourceName(mMachineId.getId());
    }

    public boolean canSave() {
        return mCanSave;
    }

    public void swapCursor(Cursor newCursor) {
        mMachineAdapter.swapCursor(newCursor);
    }

    public void setMachineId(String machineId, String uuid) {
        Log.d(TAG, "setMachineId(" + machineId + ", " + uuid + ")");

        // The loaded ID and UUID are stored before setText, so the check triggered by the text
        // change already compares against them.
        this.loadedMachineId = machineId;
        this.loadedMachineUuid = uuid;

        // This will trigger a onTextChanged which will run another validation
        mMachineId.setText(machineId);
    }

    public String getMachineUuid() {
        return loadedMachineUuid;
    }

    /**
     * Bounds are set by hand because setCompoundDrawables, unlike the IntrinsicBounds variants,
     * uses the drawable's bounds as given. This call replaces all four compound drawables with
     * just the grey arrow on the right.
     */
    public void showDropDown() {
        Drawable drawableDown = AppCompatResources.getDrawable(getContext(), R.drawable.ic_expand_more_white_24px);
        drawableDown.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.light_grey), PorterDuff.Mode.SRC_IN));
        drawableDown.setBounds(0, 0, drawableDown.getIntrinsicWidth(), drawableDown.getIntrinsicHeight());

        mMachineId.setCompoundDrawables(null, null, drawableDown, null);

        mMachineId.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only a finger lift counts, and only when the cursor has rows; otherwise the
                // event is not consumed and normal editing goes on.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (mMachineAdapter.getCount() > 0) {
                        // getX is relative to the field, while getLeft and getRight are in parent
                        // coordinates. For example, with left 100, right 600 and a 48-pixel arrow,
                        // 100 + x >= 552 means x >= 452, which is the last 48 pixels of the
                        // 500-pixel-wide field.
                        int drawableWidth = mMachineId.getCompoundDrawables()[2].getBounds().width();

                        if (mMachineId.getLeft() + event.getX() >= mMachineId.getRight() - drawableWidth) {
                            mMachinesPopup.show();
                            return true;
                        }
                    }
                }
                return false;
            }
        });
    }

    /**
     * Removes the arrow and its touch handler. The data-set observer's null checks then skip
     * tinting.
     */
    public void hideDropDown() {
        mMachineId.setCompoundDrawables(null, null, null, null);
        mMachineId.setOnTouchListener(null);
    }

    /**
     * With a loaded machine, an unchanged name is always allowed, a name found in the adapter is
     * flagged red and blocked, and any other name is allowed. With no loaded machine, empty text
     * shows the search hint, a name found in the adapter is blocked, and a new name shows the
     * created hint and is allowed.
     */
    private void resolveMachineIdHint(boolean isSaving) {
        Log.d(TAG, "resolveMachineIdHint(" + isSaving + ")");
        String currentValue = mMachineId.getText().toString().trim();

        if (!TextUtils.isEmpty(loadedMachineUuid)) {
            // A machine has been loaded so let's look for duplicate names in-case they have
            // changed the machine id

            // If the loaded machine ID and the current machine ID are the same, it means the user
            // has not changed it and we should always allow them to save that name
            if (TextUtils.equals(loadedMachineId, currentValue)) {
                mMachineIdHint.setText(getString(R.string.MachineIDHintLoadedKey));
                mMachineIdHint.setTextColor(getResources().getColor(R.color.list_text));
                enableSave(isSaving);
            } else {
                if (mMachineAdapter.isItemPresent(currentValue)) {
                    mMachineIdHint.setText(getString(R.string.MachineIDHintExistsKey));
                    mMachineIdHint.setTextColor(getResources().getColor(R.color.red));
                    disableSave(isSaving);
                } else {
                    mMachineIdHint.setText(getString(R.string.MachineIDHintLoadedKey));
                    mMachineIdHint.setTextColor(getResources().getColor(R.color.list_text));
                    enableSave(isSaving);
                }
            }
        } else {
            // In this branch neither enableSave nor disableSave is called, so mCanSave keeps its
            // last value and no notification is sent, even on save.
            if (TextUtils.isEmpty(currentValue)) {
                /* Not worth doing this because if they haven't completed the name they can't save it */
                mMachineIdHint.setText(getString(R.string.MachineIDHintSearchKey));
                mMachineIdHint.setTextColor(getResources().getColor(R.color.list_text));
            } else {
                if (mMachineAdapter.isItemPresent(currentValue)) {
                    mMachineIdHint.setText(getString(R.string.MachineIDHintExistsKey));
                    mMachineIdHint.setTextColor(getResources().getColor(R.color.red));
                    disableSave(isSaving);
                } else {
                    mMachineIdHint.setText(getString(R.string.MachineIDHintCreatedKey));
                    mMachineIdHint.setTextColor(getResources().getColor(R.color.list_text));
                    enableSave(isSaving);
                }
            }
        }
    }

    /**
     * Sets mCanSave to false, then, only when asked, reports the trimmed ID with that false flag.
     */
    private void disableSave(boolean shouldNotify) {
        Log.d(TAG, "disableSave(" + shouldNotify + ")");

        if (mCanSave)
            mCanSave =  false;

        if (shouldNotify && mOnMachineIdCardChangedInterface != null) {
            String machineId = mMachineId.getText().toString().trim();
            mOnMachineIdCardChangedInterface.onMachineIdChanged(machineId, mCanSave);
        }
    }

    /**
     * Sets mCanSave to true and, only when asked, reports the trimmed ID with that true flag.
     */
    private void enableSave(boolean shouldNotify) {
        Log.d(TAG, "enableSave(" + shouldNotify + ")");
        if (!mCanSave)
            mCanSave =  true;

        if (shouldNotify && mOnMachineIdCardChangedInterface != null) {
            String machineId = mMachineId.getText().toString().trim();
            mOnMachineIdCardChangedInterface.onMachineIdChanged(machineId, mCanSave);
        }
    }

    /**
     * A non-empty code switches the label to the remove action and keeps the code in the tag. Null
     * or empty switches it to the add action and clears the tag, so the QR row click then passes
     * null.
     */
    public void setQrCode(String qrCode) {
        if (!TextUtils.isEmpty(qrCode)) {
            mQrCodeSelector.setText(R.string.RemoveQRCodeKey);
            mQrCodeSelector.setTag(qrCode);
        } else {
            mQrCodeSelector.setText(R.string.AddQRCodeKey);
            mQrCodeSelector.setTag(null);
        }
    }

    private void enableQrCode() {
        mQrCodeTitle.setTextColor(getResources().getColor(R.color.black));
        mQrCodeSelector.setTextColor(getResources().getColor(R.color.skf_blue));
    }

    private void disableQrCode() {
        mQrCodeTitle.setTextColor(getResources().getColor(R.color.lighter_grey));
        mQrCodeSelector.setTextColor(getResources().getColor(R.color.lighter_grey));
    }

    public interface OnMachineIdCardChangedInterface {
        void onMachineIdChanged(String machineId, boolean canSave);
        void onSelectedMachine(String machineUuid);
        void onCardClicked(MachineIdCard card);
        void onQrCodeClicked(String qrCode);
    }

    /**
     * Row count of the current cursor; 0 before any swapCursor and while the cursor is null.
     */
    public int getNumberOfMachinesInLibrary() {
        return mMachineAdapter.getCount();
    }
}
