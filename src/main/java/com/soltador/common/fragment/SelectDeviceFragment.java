/*
 * Lets the user pick one stationary and one movable measuring unit from two lists, and reports the
 * choice, demo mode or cancel through OnSelectUnitListener, which the hosting activity must
 * implement. Units arrive through the public addDevice, which sorts each unit into one of two
 * adapters, drops duplicate serial numbers and selects the unit whose serial matches the pair
 * stored when Proceed last succeeded. Each list keeps its selection as an adapter position;
 * verifySelectedItem moves the check mark and recolours the Proceed button. clearDeviceList runs
 * on every onResume, empties both lists and re-adds the non-demo units passed to newInstance. When
 * usePreferredUnits is set, addDevice confirms the stored pair on its own as soon as both halves
 * are selected.
 */
package com.soltador.common.fragment;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.gc.materialdesign.views.ButtonRectangle;
import com.soltador.common.R;
import com.soltador.common.helper.FontHelper;
import com.soltador.common.measuringunit.MeasuringUnit;
import com.soltador.utilities.FontLoader;
import com.soltador.utilities.Log;

/**
 * One onClick handles both buttons and one onItemClick handles both lists; each tells its sources
 * apart by comparing references with the fields below.
 */
public class SelectDeviceFragment extends ToolbarDialogFragment implements
    AdapterView.OnItemClickListener, View.OnClickListener {

  public static final String TAG = "SelectDeviceFragment";

  /**
   * Matched in lower case against serial numbers, and for the movable unit also its name, so
   * "DEMO-01" or "xDemo" both count as demo units.
   */
  private static final String DEMO = "Demo";

  /**
   * Argument keys shared by newInstance and onCreate.
   */
  private static final String KEY_SHOW_DEMO_BUTTON = "show_demo_button";
  private static final String KEY_SELECTED_STATIONARY = "selected_stationary";
  private static final String KEY_SELECTED_MOVABLE = "selected_movable";
  private static final String KEY_USE_PREFERRED_UNITS = "use_preferred_units";

  /**
   * Progress that will represent an indefinite progress spinner.
   */
  private static final int INITIAL_PROGRESS = 999;
  /**
   * Position value meaning that no item is selected
   */
  private static final int NO_SELECTION = -1;

  /** Ripple effect for the buttons */
  private static final float RIPPLE_EFFECT = 60f;
  /** Text size for the buttons */
  private static final float TEXT_SIZE = 20f;

  private final Handler mHandler = new Handler();

  /** Used to distinguish the first call from subsequent refreshes */
  private boolean mHasListBeenInitiatedOnce = false;

  /**
   * Read from the arguments in onCreate, defaulting to true when the key is absent; it stays false
   * when there are no arguments at all.
   */
  private boolean mShowDemoButton;
  private ButtonRectangle mDemoButton;
  private ButtonRectangle mProceedButton;

  private ListView mMovableList;
  private ListView mStationaryList;

  private OnSelectUnitListener mListener;

  private SelectDeviceAdapter mStationaryAdapter;
  private SelectDeviceAdapter mMovableAdapter;

  /**
   * Indexes into the matching adapter, or NO_SELECTION; clearDeviceList resets both, and they are
   * set by verifySelectedItem, addDevice and the first run of clearDeviceList.
   */
  private int mSelectedMovablePosition = NO_SELECTION;
  private int mSelectedStationaryPosition = NO_SELECTION;

  /**
   * Initial (preselected) stationary unit
   */
  private MeasuringUnit mSelectedStationary = null;
  /**
   * Initial (preselected) movable unit
   */
  private MeasuringUnit mSelectedMovable = null;

  /**
   * When true, addDevice calls onUnitSelected as soon as both selected units carry the stored
   * preferred serials, with no Proceed click.
   */
  private boolean mUsePreferredUnits = false;

  /** Serial No of preferred movable unit (the one used last time) */
  private String mPreferredMovable;
  /** Serial No of preferred stationary unit (the one used last time) */
  private String mPreferredStationary;

  /**
   * Both units may be null; they travel as Parcelables in the arguments bundle, so they are
   * rebuilt from the parcel in onCreate rather than shared with the caller.
   */
  public static SelectDeviceFragment newInstance(
      boolean showDemoButton, boolean usePreferredUnits,
      MeasuringUnit selectedStationary, MeasuringUnit selectedMovable) {

    SelectDeviceFragment fragment = new SelectDeviceFragment();
    Bundle bundle = new Bundle();
    bundle.putBoolean(KEY_SHOW_DEMO_BUTTON, showDemoButton);
    bundle.putBoolean(KEY_USE_PREFERRED_UNITS, usePreferredUnits);
    bundle.putParcelable(KEY_SELECTED_STATIONARY, selectedStationary);
    bundle.putParcelable(KEY_SELECTED_MOVABLE, selectedMovable);
    fragment.setArguments(bundle);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);

    // Created here and not in onCreateView so addDevice and clearDeviceList can fill them before
    // or after the views bind to them.
    mMovableAdapter = new SelectDeviceAdapter(getActivity(),
        R.layout.item_select_device);
    mStationaryAdapter = new SelectDeviceAdapter(getActivity(),
        R.layout.item_select_device);

    Bundle bundle = getArguments();
    if (bundle != null) {
      mShowDemoButton = bundle.getBoolean(KEY_SHOW_DEMO_BUTTON, true);
      mUsePreferredUnits = bundle.getBoolean(KEY_USE_PREFERRED_UNITS, false);

      if (bundle.getParcelable(KEY_SELECTED_STATIONARY) != null) {
        mSelectedStationary = (MeasuringUnit) bundle.getParcelable(KEY_SELECTED_STATIONARY);
      }
      if (bundle.getParcelable(KEY_SELECTED_MOVABLE) != null) {
        mSelectedMovable = (MeasuringUnit) bundle.getParcelable(KEY_SELECTED_MOVABLE);
      }
    }

    // These serials are written by the Proceed path in onClick, so they describe the last
    // confirmed pair; addDevice selects units whose serial equals them.
    SharedPreferences settings =
        PreferenceManager.getDefaultSharedPreferences(getActivity());
    mPreferredStationary = settings.getString("device_stationary", "");
    mPreferredMovable = settings.getString("device_movable", "");
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // Layout is set in parent fragment, but we otherwise use this view
    // instead of that view.
    View view = super.onCreateView(inflater, container, savedInstanceState);

    // Set font style for device headers
    setFont(getActivity(), view.findViewById(R.id.header_stationary),
        FontHelper.FontStyle.LIGHT);
    setFont(getActivity(), view.findViewById(R.id.header_movable),
        FontHelper.FontStyle.LIGHT);

    // The click listener is attached only when the button is shown, so a hidden demo button can
    // never reach onDemoModeSelected.
    mDemoButton = (ButtonRectangle) view.findViewById(R.id.demo_mode_button);
    if (mShowDemoButton) {
      mDemoButton.setRippleSpeed(60f);
      mDemoButton.getTextView().setTypeface(
          FontLoader.getTypeface(getActivity(), 2));
      mDemoButton.getTextView().setTextSize(20f);
      mDemoButton.setOnClickListener(this);
      mDemoButton.setVisibility(View.VISIBLE);
    } else {
      mDemoButton.setVisibility(View.GONE);
    }

    mProceedButton = (ButtonRectangle) view.findViewById(R.id.proceed_button);
    mProceedButton.setRippleSpeed(60f);
    mProceedButton.getTextView().setTypeface(
        FontLoader.getTypeface(getActivity(), 2));
    mProceedButton.getTextView().setTextSize(20f);
    mProceedButton.setOnClickListener(this);

    mStationaryList = (ListView) view.findViewById(R.id.list_stationary);
    mStationaryList.setAdapter(mStationaryAdapter);
    mMovableList = (ListView) view.findViewById(R.id.list_movable);
    mMovableList.setAdapter(mMovableAdapter);

    // Both lists share the listeners; verifySelectedItem uses the parent argument to tell which
    // list the event came from.
    mStationaryList.setOnItemClickListener(this);
    mMovableList.setOnItemClickListener(this);
    // Selection events go through the same verifySelectedItem path as clicks, so check marks and
    // stored positions stay consistent whichever way a row becomes selected.
    AdapterView.OnItemSelectedListener selectedListener = new AdapterView.OnItemSelectedListener() {

      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
          Log.d(TAG, "item selected 0");
          verifySelectedItem(parent, view, position);
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
          Log.d(TAG, "Nothing selected ");
      }
    };
    mStationaryList.setOnItemSelectedListener(selectedListener);
    mMovableList.setOnItemSelectedListener(selectedListener);
    setupToolbar();

    return view;
  }


  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // A host that does not implement the interface fails here, at attach time, instead of at its
    // first callback.
    try {
      mListener = (OnSelectUnitListener) activity;
    } catch (ClassCastException e) {
      throw new ClassCastException(activity.toString()
          + " must implement OnSelectDeviceListener");
    }
    updateProceedButton();
  }

  @Override
  public void onDetach() {
    super.onDetach();
    mListener = null;
  }

  @Override
  public void onResume() {
    super.onResume();
    clearDeviceList();
  }

  @Override
  protected int getLayout() {
    return R.layout.fragment_select_device;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Save state
    outState.putBoolean(KEY_SHOW_DEMO_BUTTON, mShowDemoButton);
  }

  @Override
  public void onClick(View v) {
    Log.d(TAG, "onClick()");
    if (v == mDemoButton) {
      mListener.onDemoModeSelected();

    } else if (v == mProceedButton) {
      if (!hasBothStationaryAndMovable()) {
        return;
      }
      // Starts from the first name-matching pair (movable at index 0, stationary at index 1), then
      // replaces each side with the user's selection if there is one. Example: stationary [A],
      // movable [B, A], nothing selected gives movable A with stationary A.
      MeasuringUnit[] units = getMeasuringUnitPair();
      if (units != null) {
        MeasuringUnit selectedMovable = units[0];
        MeasuringUnit selectedStationary = units[1];

        if (mSelectedStationaryPosition != NO_SELECTION) {
          selectedStationary = mStationaryAdapter.getItem(mSelectedStationaryPosition);
        }
        if (mSelectedMovablePosition != NO_SELECTION) {
          selectedMovable = mMovableAdapter.getItem(mSelectedMovablePosition);
        }
        // if both movable and stationary have same name
        if (selectedMovable.getName().equals(selectedStationary.getName())) {
          // Stored serials become mPreferredStationary and mPreferredMovable on the next onCreate,
          // which is what lets addDevice select this pair again; commit writes synchronously
          // before the listener is told.
          SharedPreferences settings =
              PreferenceManager.getDefaultSharedPreferences(getActivity());
          settings.edit()
              .putString("device_model", selectedStationary.getName())
              .putString("device_stationary", selectedStationary.getSerialNo())
              .putString("device_movable", selectedMovable.getSerialNo()).commit();

          mListener.onUnitSelected(selectedMovable, selectedStationary);
        }
      }
    }

  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    Log.d(TAG, "onItemClick() position: " + position + " id: " + id);
    verifySelectedItem(parent, view, position);
  }

  /**
   * Cancel is routed to the listener; the refresh button stays removed and INITIAL_PROGRESS shows
   * the indefinite spinner until setIsScanning(false) puts the refresh action back.
   */
  private void setupToolbar() {
    setUp(getString(R.string.CancelKey), new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        mListener.onCancel();
      }
    });
    setTitle(getString(R.string.SettingsSelectHardwareKey));
    setSubTitle(null);
    setNext(null);
    setRefreshButton(null);
    setProgress(INITIAL_PROGRESS);
  }

  /**
   * Linear scan by serial number; an item with a null serial never matches, so units without a
   * serial are never treated as duplicates.
   */
  private boolean listContainsUnit(SelectDeviceAdapter adapter, MeasuringUnit unit) {
    for (int i = 0; i < adapter.getCount(); i++) {
      MeasuringUnit item = adapter.getItem(i);
      if (item.getSerialNo() != null && item.getSerialNo().equals(unit.getSerialNo())) {
        return true;
      }
    }
    return false;
  }

  /**
   * getChildAt counts only visible rows, so the old position is shifted by the first visible
   * position: old 7 with first visible 5 targets child 2. If the old row is off screen the child
   * is null and unselectRow only logs. A parent that is neither list changes no selection and only
   * refreshes the button.
   */
  private void verifySelectedItem(AdapterView<?> parent, View view, int position) {
      if (parent == mMovableList) {
          // Unselect previous selected row
          if (mSelectedMovablePosition > -1) {
              unselectRow(mMovableList.getChildAt(
                      mSelectedMovablePosition - mMovableList.getFirstVisiblePosition()));
          }
          // Select current row
          selectRow(view);
          // Remember selected unit.
          mSelectedMovablePosition = position;

      } else if (parent == mStationaryList) {
          // Unselect previous selected row
          if (mSelectedStationaryPosition > -1) {
              unselectRow(mStationaryList.getChildAt(
                      mSelectedStationaryPosition - mStationaryList.getFirstVisiblePosition()));
          }
          // Select current row
          selectRow(view);
          // Remember selected unit.
          mSelectedStationaryPosition = position;

      }
      // Check if Proceed-button shall be enabled. Check if fragment has been attached,
      // as this might be called before the view has been created.
      if (isAdded()) {
          updateProceedButton();
      }
  }

  /**
   * Red when a list is empty or no names match; with both sides selected, green if their names
   * match and red if not; blue when a matching pair exists but at least one side is unselected.
   * Before the view exists the button is null and nothing happens.
   */
  private void updateProceedButton() {
    if (mProceedButton == null) {
      return;
    }
    if (!hasBothStationaryAndMovable() || getMeasuringUnitPair() == null) {
      mProceedButton.setBackgroundColor(getResources().getColor(R.color.red));
    } else {
      if (mSelectedMovablePosition > -1 && mSelectedStationaryPosition > -1) {
        if (selectedUnitsOfSameType()) {
          mProceedButton.setBackgroundColor(getResources().getColor(
              R.color.green_mid));
        } else {
          mProceedButton
              .setBackgroundColor(getResources().getColor(R.color.red));
        }
      } else {
        mProceedButton
            .setBackgroundColor(getResources().getColor(R.color.skf_blue));
      }

    }
  }

  /**
   * False whenever either side has no selection; otherwise compares the two selected units by
   * name, the same test Proceed uses.
   */
  private boolean selectedUnitsOfSameType() {
    MeasuringUnit selectedStationary = null;
    MeasuringUnit selectedMovable = null;
    if (mSelectedStationaryPosition != NO_SELECTION) {
      selectedStationary = mStationaryAdapter.getItem(mSelectedStationaryPosition);
    }
    if (mSelectedMovablePosition != NO_SELECTION) {
      selectedMovable = mMovableAdapter.getItem(mSelectedMovablePosition);
    }
    return selectedStationary != null
        && selectedMovable != null
        && selectedStationary.getName().equals(selectedMovable.getName());
  }

  private boolean hasBothStationaryAndMovable() {
    return mStationaryAdapter != null && mMovableAdapter != null
        && !mStationaryAdapter.isEmpty() && !mMovableAdapter.isEmpty();
  }

  /**
   * Nested scan, stationary order first and then movable order, returning the first pair whose
   * names are equal. The array puts the movable unit at index 0 and the stationary at index 1, and
   * callers index it that way; null means no names match.
   */
  private MeasuringUnit[] getMeasuringUnitPair() {
    for (int i = 0; i < mStationaryAdapter.getCount(); i++) {
      MeasuringUnit stationary = mStationaryAdapter.getItem(i);
      for (int j = 0; j < mMovableAdapter.getCount(); j++) {
        MeasuringUnit movable = mMovableAdapter.getItem(j);
        if (stationary.getName().equals(movable.getName())) {
          Log.i(TAG, "getMeasuringUnitPair returns " + movable.getSerialNo() + ", " + stationary.getSerialNo());
          // movable, stationary pair
          return new MeasuringUnit[] { movable, stationary };
        }
      }
    }
    return null;
  }


  // -------------------------------------------------------------------------
  // Mark selected list items
  // -------------------------------------------------------------------------
  /**
   * Show a checkmark icon at a list item to signal it has been selected
   * @param v the list item view to select
   */
  private void selectRow(View v) {
      // The catch also covers a row view that has no R.id.check child, for which findViewById
      // returns null.
      try {
          if (v != null) {
              v.findViewById(R.id.check).setVisibility(View.VISIBLE);
          } else {
              Log.d(TAG, "View null " + v);
          }
      } catch (NullPointerException e) {
          Log.e(TAG, "Failed to select row", e);
      }
  }

  /**
   * Hide the checkmark icon at a list item to signal that it has been unselected
   * @param v the list item view to unselect
   */
  private void unselectRow(View v) throws NullPointerException {
      try {
          if (v != null) {
              v.findViewById(R.id.check).setVisibility(View.INVISIBLE);
          } else {
              Log.d(TAG, "View null " + v);
          }
      } catch (NullPointerException e) {
          Log.e(TAG, "Failed to unselect row", e);
      }
  }


  /**
   * The hosting activity must implement this; onAttach enforces it by casting.
   */
  public interface OnSelectUnitListener {

    /**
     * Request a rescan of devices.
     */
    void onScanRequest();

    /**
     * Demo Mode was selected.
     */
    void onDemoModeSelected();

    /**
     * Both stationary and movable units have been selected.
     */
    void onUnitSelected(MeasuringUnit selectedMovable, MeasuringUnit selectedStationary);

    /**
     * User pressed cancel.
     */
    void onCancel();

  }


  public void setIsScanning(boolean isScanning) {
    Log.v(TAG, "setIsScanning(" + isScanning + ")");
    // While scanning, the refresh action is removed so a rescan cannot start mid-scan.
    if (isScanning) {
      setRefreshButton(null);
      setProgress(INITIAL_PROGRESS);
    } else {
      // Clears both lists before asking the host to rescan, so results from the new scan are not
      // mixed with the old ones.
      setRefreshButton(new View.OnClickListener() {

        @Override
        public void onClick(View view) {
          clearDeviceList();
          mListener.onScanRequest();
        }
      });
      setProgress(-1);
    }
  }

  /**
   * After clearing, the units passed to newInstance are added back unless they are demo units. The
   * stationary side tests only the serial for the demo marker; the movable side tests the name
   * first and then the serial.
   */
  public void clearDeviceList() {
      mMovableAdapter.clear();
      mStationaryAdapter.clear();
      mSelectedMovablePosition = NO_SELECTION;
      mSelectedStationaryPosition = NO_SELECTION;

      if (mSelectedStationary != null) {
          Log.d(TAG, "Stationary name: " + mSelectedStationary.getName()
                  + " S/N0: " + mSelectedStationary.getSerialNo()
                  + " " + mSelectedStationary.getClass().getSimpleName());

          final boolean isDemoSerial = (mSelectedStationary.getSerialNo() != null
                  && mSelectedStationary.getSerialNo().toLowerCase()
                          .contains(DEMO.toLowerCase()));
          Log.d(TAG, "Stationary is a demo unit? " + isDemoSerial);
          if (!isDemoSerial) {

              // Only on the first call does the preselected serial replace the preferred serial
              // read from preferences, so that addDevice selects this unit.
              if (!mHasListBeenInitiatedOnce) {
                  // This is the first call: select the last used device
                  mPreferredStationary = mSelectedStationary.getSerialNo();
                  // Position 0 is valid because the adapter was just emptied and this unit is the
                  // next one added.
                  mSelectedStationaryPosition = 0;
              }

              addDevice(mSelectedStationary);
              if (!mHasListBeenInitiatedOnce) {
                  // Moves the list to the preselected row only on the first fill; later refreshes
                  // leave the scroll position alone.
                  mStationaryList.setSelection(mSelectedStationaryPosition);
              }
          } else {
              Log.d(TAG, "Stationary is a demo unit. Not adding to list");
          }
      }
      if (mSelectedMovable != null && mSelectedMovable.getName() != null &&
              !mSelectedMovable.getName().toLowerCase().contains(DEMO.toLowerCase())) {
          Log.d(TAG, "Movable name: " + mSelectedMovable.getName()
                  + " S/N0: " + mSelectedMovable.getSerialNo()
                  + " " + mSelectedMovable.getClass().getSimpleName());

          final boolean isDemoSerial = (mSelectedMovable.getSerialNo() != null
                  && mSelectedMovable.getSerialNo().toLowerCase()
                          .contains(DEMO.toLowerCase()));
          Log.d(TAG, "Mobable is a demo unit? " + isDemoSerial);
          if (!isDemoSerial) {
              if (!mHasListBeenInitiatedOnce) {
                  // This is the first call: select the last used device
                  mPreferredMovable = mSelectedMovable.getSerialNo();
                  mSelectedMovablePosition = 0;
              }

              addDevice(mSelectedMovable);
              if (!mHasListBeenInitiatedOnce) {
                  mMovableList.setSelection(mSelectedMovablePosition);
              }
          }
      }
      // Set after both sides so that every later call re-adds the units without overriding the
      // preferred serials or scroll positions again.
      mHasListBeenInitiatedOnce = true;
  }


  /**
   * Add a measuring unit to the list of found devices (if not already added)
   * @param measuringUnit the unit we want to add to the list.
   */
  public void addDevice(final MeasuringUnit measuringUnit) {
    Log.v(TAG, "addDevice()");

    if (measuringUnit == null) {
      Log.w(TAG, "Tried to add null device. Aborting");
      return;
    }

    if (measuringUnit.isStationary()) {
      if (listContainsUnit(mStationaryAdapter, measuringUnit)) {
        return;
      }

      mStationaryAdapter.add(measuringUnit);
      mStationaryAdapter.notifyDataSetChanged();

      // The position is stored at once, but the check mark is applied 50 ms later through a posted
      // runnable, giving the list time to create the new row. getChildAt is given the raw adapter
      // position.
      if (measuringUnit.getSerialNo() != null
          && measuringUnit.getSerialNo().equals(mPreferredStationary)) {
        // If this is the preferred stationary unit: select it
        final int position = mSelectedStationaryPosition = mStationaryAdapter
            .getPosition(measuringUnit);
        new Handler().postDelayed(new Runnable() {

          @Override
          public void run() {
            View child = mStationaryList
                .getChildAt(position);
            verifySelectedItem(mStationaryList, child,
                position);
          }
        }, 50);
      }

    } else if (measuringUnit.isMovable()) {

      if (listContainsUnit(mMovableAdapter, measuringUnit)) {
        return;
      }

      mMovableAdapter.add(measuringUnit);
      mMovableAdapter.notifyDataSetChanged();

      if (measuringUnit.getSerialNo() != null
          && measuringUnit.getSerialNo().equals(mPreferredMovable)) {
        // If this is the preferred movable unit: select it
        final int position = mSelectedMovablePosition = mMovableAdapter
            .getPosition(measuringUnit);
        new Handler().postDelayed(new Runnable() {

          @Override
          public void run() {
            View child = mMovableList.getChildAt(position);
            verifySelectedItem(mMovableList, child, position);
          }
        }, 50);
      }
    }

    // Once both selected units match the stored serials, every later addDevice that reaches this
    // block calls onUnitSelected again.
    if (mUsePreferredUnits) {
      MeasuringUnit selectedStationary = null;
      MeasuringUnit selectedMovable = null;
      if (mSelectedStationaryPosition != NO_SELECTION) {
        selectedStationary = mStationaryAdapter
            .getItem(mSelectedStationaryPosition);
      }
      if (mSelectedMovablePosition != NO_SELECTION) {
        selectedMovable = mMovableAdapter.getItem(mSelectedMovablePosition);
      }
      if (selectedStationary != null
          && selectedMovable != null
          && selectedStationary.getSerialNo() != null
          && selectedStationary.getSerialNo().equals(mPreferredStationary)
          && selectedMovable.getSerialNo() != null
          && selectedMovable.getSerialNo().equals(mPreferredMovable)) {
        mListener.onUnitSelected(selectedMovable, selectedStationary);
      }
    }
    // Check if Proceed-button shall be enabled. Check if fragment has been attached,
    // as this might be called before the view has been created.
    if (isAdded()) {
        updateProceedButton();
    }
  }


}
