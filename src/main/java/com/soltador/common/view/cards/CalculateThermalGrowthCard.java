/*
 * Shows a card where running and off-line temperatures at four points, two heights, two distances
 * and two materials are entered, and derives a growth value per point plus two target values from
 * them. Each numeric input starts at Double.MAX_VALUE, which means "not entered yet". Edits arrive
 * in onValueChanged, which routes them to a private update method; that stores the value, tells
 * the optional listener and calls valuesUpdated. valuesUpdated recomputes the shown results and
 * enables the calculate button once every input is valid. Public setters follow the same path from
 * outside, but also write into the field and skip the listener.
 */
package com.soltador.common.view.cards;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.ListPopupWindow;

import com.gc.materialdesign.views.ButtonRectangle;
import com.soltador.common.R;
import com.soltador.common.fragment.FontHandlingFragment;
import com.soltador.common.helper.FontHelper;
import com.soltador.common.helper.ListPopupWindowHelper;
import com.soltador.common.object.Materials;
import com.soltador.common.view.AutoAdjustingTextView;
import com.soltador.common.view.SKFEditText;
import com.soltador.utilities.Log;
import com.soltador.utilities.ValueFormatter;

/**
 * Acts as the listener for all its numeric inputs; the host learns about changes through
 * OnCalculateThermalGrowthCardChangedListener.
 */
public class CalculateThermalGrowthCard extends FontHandlingFragment
      implements SKFEditText.ISKFEditText {

   public static final String TAG = "CalculateThermalGrowthCard";

   private SKFEditText mNdeSHighTempInput;
   private SKFEditText mDeSHighTempInput;
   private SKFEditText mDeMHighTempInput;
   private SKFEditText mNdeMHighTempInput;

   /**
    * Double.MAX_VALUE marks a running temperature that has not been entered; valuesUpdated treats
    * any field still holding it as missing.
    */
   private double mNdeSHighTemp = Double.MAX_VALUE;
   private double mDeSHighTemp = Double.MAX_VALUE;
   private double mDeMHighTemp = Double.MAX_VALUE;
   private double mNdeMHighTemp = Double.MAX_VALUE;

   private SKFEditText mNdeSLowTempInput;
   private SKFEditText mDeSLowTempInput;

   private SKFEditText mDeMLowTempInput;

   private SKFEditText mNdeMLowTempInput;

   /**
    * Off-line temperatures use the same Double.MAX_VALUE sentinel as the running ones.
    */
   private double NdeSLowTemp = Double.MAX_VALUE;
   private double DeSLowTemp = Double.MAX_VALUE;
   private double DeMLowTemp = Double.MAX_VALUE;
   private double NdeMLowTemp = Double.MAX_VALUE;

   private SKFEditText mSHeightInput;
   private SKFEditText mMHeightInput;
   private SKFEditText mSFeetInput;
   private SKFEditText mSToMInput;

   /**
    * Heights and distances use the same sentinel, and valuesUpdated also requires them to be above
    * zero before the button is enabled.
    */
   private double sHeight = Double.MAX_VALUE, mHeight = Double.MAX_VALUE;
   /**
    * mFeet has no input field and keeps Java's default of 0 until setMFeet is called; it only
    * enters NdeMTargetValue.
    */
   private double sFeet = Double.MAX_VALUE, sToM = Double.MAX_VALUE, mFeet;

   private AutoAdjustingTextView sMaterialText, mMaterialText;
   private ListPopupWindow sMaterialPopup, mMaterialPopup;

   /**
    * NONE counts as no material chosen; materialsOK stays false while either side holds it.
    */
   private Materials sMaterial = Materials.NONE, mMaterial = Materials.NONE;

   private ValueFormatter mValueFormatter;

   // values from outcome that is shown on screen
   private double NdeS = Double.MAX_VALUE,
         DeS = Double.MAX_VALUE,
         DeM = Double.MAX_VALUE,
         NdeM = Double.MAX_VALUE;
   private TextView mNdeSText;
   private TextView mDeSText;
   private TextView mDeMText;
   private TextView mNdeMText;

   /**
    * Derived in updateFeetValues and read by the host through the getters; neither target is shown
    * on the card.
    */
   private double DeMTargetValue;
   private double NdeMTargetValue;
   private ButtonRectangle mCalculate;

   /**
    * The adapter is built here, before onViewCreated, because both material popups are attached to
    * it there.
    */
   @Override public void onCreate(Bundle pSavedInstanceState) {
      super.onCreate(pSavedInstanceState);
      mValueFormatter = ValueFormatter.getInstance(getActivity());
      // create material adapter
      Materials[] materialsList = new Materials[Materials.values().length - 1];
      for (int i = 1; i < Materials.values().length; i++) {
         materialsList[i - 1] = Materials.values()[i];
      }
      mMaterialAdapter = new MaterialAdapter(getActivity(), materialsList);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      return inflater.inflate(R.layout.calculate_thermal_growth_card, container, false);
   }

   @Override public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      setFont(view.findViewById(R.id.title), FontHelper.FontStyle.BOLD);

      // initialize TextFields and attach listeners
      ((TextView) setFont(view.findViewById(R.id.running_temp), FontHelper.FontStyle.LIGHT))
            .setText(getString(R.string.ThermalGrowthRunningTemperatureKey, mValueFormatter.getTemperatureUnit()));
      // Each input registers this card, so every edit lands in onValueChanged, which tells the
      // fields apart by comparing them with these references.
      mNdeSHighTempInput = (SKFEditText) view.findViewById(R.id.n_de_s_high_temp);
      mNdeSHighTempInput.registerListener(this);
      mDeSHighTempInput = (SKFEditText) view.findViewById(R.id.d_e_s_high_temp);
      mDeSHighTempInput.registerListener(this);
      mDeMHighTempInput = (SKFEditText) view.findViewById(R.id.d_e_m_high_temp);
      mDeMHighTempInput.registerListener(this);
      mNdeMHighTempInput = (SKFEditText) view.findViewById(R.id.n_de_m_high_temp);
      mNdeMHighTempInput.registerListener(this);

      // off line TextFields
      ((TextView) setFont(view.findViewById(R.id.offline_temp), FontHelper.FontStyle.LIGHT))
            .setText(getString(R.string.ThermalGrowthOffLineTemperatureKey, mValueFormatter.getTemperatureUnit()));
      mNdeSLowTempInput = (SKFEditText) view.findViewById(R.id.n_de_s_low_temp);
      mNdeSLowTempInput.registerListener(this);
      mDeSLowTempInput = (SKFEditText) view.findViewById(R.id.d_e_s_low_temp);
      mDeSLowTempInput.registerListener(this);
      mDeMLowTempInput = (SKFEditText) view.findViewById(R.id.d_e_m_low_temp);
      mDeMLowTempInput.registerListener(this);
      mNdeMLowTempInput = (SKFEditText) view.findViewById(R.id.n_de_m_low_temp);
      mNdeMLowTempInput.registerListener(this);

      // material "spinners"
      sMaterialText =
            (AutoAdjustingTextView) setFont(view.findViewById(R.id.s_material), FontHelper.FontStyle.LIGHT);
      // The text view acts as a spinner: a tap opens the popup, which is created a few lines
      // further down, before any click can arrive.
      sMaterialText.setOnClickListener(new View.OnClickListener() {
         @Override public void onClick(View v) {
            sMaterialPopup.show();
         }
      });
      sMaterialText.setText(sMaterial.getStringRes());
      sMaterialPopup = new ListPopupWindow(getActivity());
      sMaterialPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         @Override public void onItemClick(AdapterView<?> pAdapterView, View pView, int pPosition, long pId) {
            // Adds 1 to undo the offset introduced in onCreate, where the first constant was
            // dropped from the list.
            Materials material = Materials.values()[pPosition + 1];
            updateSMaterial(material);
            sMaterialPopup.dismiss();
         }
      });
      sMaterialPopup.setAdapter(mMaterialAdapter);
      sMaterialPopup.setAnchorView(sMaterialText);
      // Sizes the popup from ListPopupWindowHelper's measurement of the adapter's rows, so the
      // material names fit.
      sMaterialPopup.setContentWidth(
            ListPopupWindowHelper.measureContentWidth(getActivity(), mMaterialAdapter));
      sMaterialPopup.setModal(true);
      // Keeps the soft keyboard hidden while the modal popup is open.
      sMaterialPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

      // Same setup as the first material popup, but selections go to updateMMaterial.
      mMaterialText =
            (AutoAdjustingTextView) setFont(view.findViewById(R.id.m_material), FontHelper.FontStyle.LIGHT);
      mMaterialText.setOnClickListener(new View.OnClickListener() {
         @Override public void onClick(View v) {
            mMaterialPopup.show();
         }
      });
      mMaterialText.setText(mMaterial.getStringRes());
      mMaterialPopup = new ListPopupWindow(getActivity());
      mMaterialPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         @Override public void onItemClick(AdapterView<?> pAdapterView, View pView, int pPosition, long pId) {
            Materials material = Materials.values()[pPosition + 1];
            updateMMaterial(material);
            mMaterialPopup.dismiss();
         }
      });
      mMaterialPopup.setAdapter(mMaterialAdapter);
      mMaterialPopup.setAnchorView(mMaterialText);
      mMaterialPopup.setContentWidth(
            ListPopupWindowHelper.measureContentWidth(getActivity(), mMaterialAdapter));
      mMaterialPopup.setModal(true);
      mMaterialPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

      // height and distance input fields
      mSHeightInput = (SKFEditText) view.findViewById(R.id.s_height);
      mSHeightInput.registerListener(this);
      mMHeightInput = (SKFEditText) view.findViewById(R.id.m_height);
      mMHeightInput.registerListener(this);
      mSFeetInput = (SKFEditText) view.findViewById(R.id.s_feet);
      mSFeetInput.registerListener(this);
      mSToMInput = (SKFEditText) view.findViewById(R.id.s_to_m);
      mSToMInput.registerListener(this);

      // values that is shown as result
      mNdeSText = (TextView) setFont(view.findViewById(R.id.n_de_s), FontHelper.FontStyle.BOLD);
      mDeSText = (TextView) setFont(view.findViewById(R.id.d_e_s), FontHelper.FontStyle.BOLD);
      ((TextView) setFont(view.findViewById(R.id.feet_values_title), FontHelper.FontStyle.LIGHT))
            .setText(getString(R.string.ThermalGrowthAtFeetKey, mValueFormatter.getOffsetUnit()));
      mDeMText = (TextView) setFont(view.findViewById(R.id.d_e_m), FontHelper.FontStyle.BOLD);
      mNdeMText = (TextView) setFont(view.findViewById(R.id.n_de_m), FontHelper.FontStyle.BOLD);

      // The button starts disabled and only valuesUpdated switches it on; a click forwards
      // onCalculatePressed to the listener if one is set.
      mCalculate = (ButtonRectangle) setFont(view.findViewById(R.id.calculate_button), FontHelper.FontStyle.BOLD);
      mCalculate.setRippleSpeed(60.0f);
      mCalculate.setEnabled(false);
      mCalculate.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            if (mListener != null) {
               mListener.onCalculatePressed();
            }
         }
      });
      setFont(view.findViewById(R.id.hint), FontHelper.FontStyle.LIGHT);
   }

   /**
    * Recomputes on resume so the result texts and button state match the current fields, then puts
    * focus on the first running-temperature input.
    */
   @Override public void onResume() {
      super.onResume();
      valuesUpdated();
      mNdeSHighTempInput.requestFocus();
   }

   /**
    * Finds the changed field by comparing it with each stored input in turn and calls its update
    * method; a field that matches none is ignored.
    */
   @Override
   public void onValueChanged(SKFEditText pSkfEditText, String pEditTextString, double pValue) {
      Log.v(TAG, "onValueChanged() " + pEditTextString + " " + pValue);
      if (mNdeSHighTempInput.equals(pSkfEditText)) {
         updateNdeSHighTemp(pValue);
      } else if (mDeSHighTempInput.equals(pSkfEditText)) {
         updateDeSHighTemp(pValue);
      } else if (mDeMHighTempInput.equals(pSkfEditText)) {
         updateDeMHighTemp(pValue);
      } else if (mNdeMHighTempInput.equals(pSkfEditText)) {
         updateNdeMHighTemp(pValue);
      } else if (mNdeSLowTempInput.equals(pSkfEditText)) {
         updateNdeSLowTemp(pValue);
      } else if (mDeSLowTempInput.equals(pSkfEditText)) {
         updateDeSLowTemp(pValue);
      } else if (mDeMLowTempInput.equals(pSkfEditText)) {
         updateDeMLowTemp(pValue);
      } else if (mDeMLowTempInput.equals(pSkfEditText)) {
         updateDeMLowTemp(pValue);
      } else if (mNdeMLowTempInput.equals(pSkfEditText)) {
         updateNdeMLowTemp(pValue);
      } else if (mSHeightInput.equals(pSkfEditText)) {
         updateSHeight(pValue);
      } else if (mMHeightInput.equals(pSkfEditText)) {
         updateMHeight(pValue);
      } else if (mSFeetInput.equals(pSkfEditText)) {
         updateSFeet(pValue);
      } else if (mSToMInput.equals(pSkfEditText)) {
         updateStoM(pValue);
      }
   }

   @Override public void onFocusChanged(SKFEditText pSkfEditText, boolean pHasFocus) {
   }

   /**
    * The listener is told first, with the new value already stored, then the card recomputes its
    * results and button state.
    */
   private void notifyChangeListenerAndValuesUpdated() {
      if (mListener != null) {
         mListener.onNewValues(this);
      }
      valuesUpdated();
   }

   /**
    * Each update method ignores a value equal to the stored one, so re-entering the same number
    * neither notifies nor recomputes. These are the user-input path; the public set methods
    * further down are the host's path.
    */
   @SuppressWarnings("Duplicates") private void updateNdeSHighTemp(double pValue) {
      Log.d(TAG, "updateNdeSHighTemp(" + pValue + ")");
      if (pValue != mNdeSHighTemp) {
         mNdeSHighTemp = pValue;
         notifyChangeListenerAndValuesUpdated();
      }
   }

   @SuppressWarnings("Duplicates") private void updateDeSHighTemp(double pValue) {
      Log.d(TAG, "updateDeSHighTemp(" + pValue + ")");
      if (pValue != mDeSHighTemp) {
         mDeSHighTemp = pValue;
         notifyChangeListenerAndValuesUpdated();
      }
   }

   @SuppressWarnings("Duplicates") private void updateDeMHighTemp(double pValue) {
      Log.d(TAG, "updateDeMHighTemp(" + pValue + ")");
      if (pValue != mDeMHighTemp) {
         mDeMHighTemp = pValue;
         notifyChangeListenerAndValuesUpdated();
      }
   }

   @SuppressWarnings("Duplicates") private void updateNdeMHighTemp(double pValue) {
      Log.d(TAG, "updateNdeMHighTemp(" + pValue + ")");
      if (pValue != mNdeMHighTemp) {
         mNdeMHighTemp = pValue;
         notifyChangeListenerAndValuesUpdated();
      }
   }

   @SuppressWarnings("Duplicates") private void updateNdeSLowTemp(double pValue) {
      Log.d(TAG, "updateNdeSLowTemp(" + pValue + ")");
      if (pValue != NdeSLowTemp) {
         NdeSLowTemp = pValue;
         notifyChangeListenerAndValuesUpdated();
      }
   }

   @SuppressWarnings("Duplicates") private void updateDeSLowTemp(double pValue) {
      Log.d(TAG, "updateDeSLowTemp(" + pValue + ")");
      if (pValue != DeSLowTemp) {
         DeSLowTemp = pValue;
         notifyChangeListenerAndValuesUpdated();
      }
   }

   @SuppressWarnings("Duplicates") private void updateDeMLowTemp(double pValue) {
      Log.d(TAG, "updateDeMLowTemp(" + pValue + ")");
      if (pValue != DeMLowTemp) {
         DeMLowTemp = pValue;
         notifyChangeListenerAndValuesUpdated();
      }
   }

   @SuppressWarnings("Duplicates") private void updateNdeMLowTemp(double pValue) {
      Log.d(TAG, "updateNdeMLowTemp(" + pValue + ")");
      if (pValue != NdeMLowTemp) {
         NdeMLowTemp = pValue;
         notifyChangeListenerAndValuesUpdated();
      }
   }

   /**
    * Also refreshes the shown material name before notifying, so the listener and the text agree.
    */
   @SuppressWarnings("Duplicates") private void updateSMaterial(Materials pMaterial) {
      Log.d(TAG, "updateSMaterial(" + pMaterial.name() + ")");
      if (pMaterial != sMaterial) {
         sMaterial = pMaterial;
         sMaterialText.setText(pMaterial.getStringRes());
         notifyChangeListenerAndValuesUpdated();
      }
   }

   @SuppressWarnings("Duplicates") private void updateMMaterial(Materials pMaterial) {
      Log.d(TAG, "updateSMaterial(" + pMaterial.name() + ")");
      if (pMaterial != mMaterial) {
         mMaterial = pMaterial;
         mMaterialText.setText(pMaterial.getStringRes());
         notifyChangeListenerAndValuesUpdated();
      }
   }

   @SuppressWarnings("Duplicates") private void updateSHeight(double pValue) {
      Log.d(TAG, "updateSHeight(" + pValue + ")");
      if (pValue != sHeight) {
         sHeight = pValue;
         notifyChangeListenerAndValuesUpdated();
      }
   }

   @SuppressWarnings("Duplicates") private void updateMHeight(double pValue) {
      Log.d(TAG, "updateMHeight(" + pValue + ")");
      if (pValue != mHeight) {
         mHeight = pValue;
         notifyChangeListenerAndValuesUpdated();
      }
   }

   @SuppressWarnings("Duplicates") private void updateSFeet(double pValue) {
      Log.d(TAG, "updateSFeet(" + pValue + ")");
      if (pValue != sFeet) {
         sFeet = pValue;
         notifyChangeListenerAndValuesUpdated();
      }
   }

   @SuppressWarnings("Duplicates") private void updateStoM(double pValue) {
      Log.d(TAG, "updateStoM(" + pValue + ")");
      if (pValue != sToM) {
         sToM = pValue;
         notifyChangeListenerAndValuesUpdated();
      }
   }

   /**
    * Combines five checks: all four running temperatures entered, all four off-line temperatures
    * entered, both heights and both distances entered and positive, and both materials chosen.
    * Example: sHeight 0.5 with mHeight 0 leaves heightsOK false, so the button stays disabled.
    */
   private void valuesUpdated() {
      boolean highTempOK, lowTempOK, heightsOK, distanceOK, materialsOK;
      highTempOK = mNdeSHighTemp != Double.MAX_VALUE &&
            mDeSHighTemp != Double.MAX_VALUE &&
            mDeMHighTemp != Double.MAX_VALUE &&
            mNdeMHighTemp != Double.MAX_VALUE;
      lowTempOK = NdeSLowTemp != Double.MAX_VALUE &&
            DeSLowTemp != Double.MAX_VALUE &&
            DeMLowTemp != Double.MAX_VALUE &&
            NdeMLowTemp != Double.MAX_VALUE;
      heightsOK =
            sHeight != Double.MAX_VALUE && sHeight > 0 && mHeight != Double.MAX_VALUE && mHeight > 0;
      distanceOK = sFeet != Double.MAX_VALUE && sFeet > 0 && sToM != Double.MAX_VALUE && sToM > 0;
      materialsOK = sMaterial != Materials.NONE && mMaterial != Materials.NONE;
      Log.v(TAG, "valuesUpdated()" +
            " highTempOK: " + highTempOK +
            " lowTempOK: " + lowTempOK +
            " heightsOK: " + heightsOK +
            " distanceOK: " + distanceOK +
            " materialsOK: " + materialsOK);

      // Results are recomputed before the checks decide the button state, so the shown numbers
      // change on every edit even while some inputs still hold the sentinel.
      updateFeetValues();

      if (highTempOK && lowTempOK && heightsOK && distanceOK && materialsOK) {
         mCalculate.setEnabled(true);
      } else {
         mCalculate.setEnabled(false);
      }
   }

   private void updateFeetValues() {
      NdeS =
            (sHeight) * sMaterial.getFactor() * (mNdeSHighTemp - NdeSLowTemp);
      DeS =
            (sHeight) * sMaterial.getFactor() * (mDeSHighTemp - DeSLowTemp);

      NdeM =
            (mHeight) * mMaterial.getFactor() * (mNdeMHighTemp - NdeMLowTemp);
      DeM =
            (mHeight) * mMaterial.getFactor() * (mDeMHighTemp - DeMLowTemp);

      // sAngle is the change in growth from the NdeS point to the DeS point divided by sFeet. The
      // targets extend that line by sToM, or sToM + mFeet, and subtract the matching M growth.
      // Example: DeS 0.0003, NdeS 0.0002 and sFeet 0.5 give sAngle 0.0002; with sToM 1.0 and DeM
      // 0.0001, DeMTargetValue = 0.0003 + 0.0002 - 0.0001 = 0.0004. Double division does not
      // throw, so an sFeet of 0 yields Infinity or NaN.
      double sAngle = (DeS - NdeS) / sFeet;
      DeMTargetValue = (DeS) + (sAngle * sToM) - DeM;
      NdeMTargetValue = DeS + (sAngle * (sToM + mFeet)) - NdeM;

      // The multiline string is only built when logging is enabled; lengths are logged scaled by
      // 1000.
      if (Log.isEnabled()) {
         Log.e(TAG, "{" +
               "\n\tsToM: " + sToM * 1000.0 +
               ",\n\tsFeet: " + sFeet * 1000.0 +
               ",\n\tmFeet: " + mFeet * 1000.0 +
               ",\n\tNdeS: " + NdeS * 1000.0 +
               ",\n\tDeS: " + DeS * 1000.0 +
               ",\n\tNdeM: " + NdeM * 1000.0 +
               ",\n\tDeM: " + DeM * 1000.0 +
               ",\n\tsAngle: " + sAngle +
               ",\n\tDeMTargetValue: " + DeMTargetValue * 1000.0 +
               ",\n\tNdeMTargetValue: " + NdeMTargetValue * 1000.0 +
               "\n}");
      }
      // Only the four per-point growth values are displayed, formatted as offsets; the two targets
      // leave the card through getters.
      mNdeSText.setText(mValueFormatter.fromOffsetValue(NdeS, false));
      mDeSText.setText(mValueFormatter.fromOffsetValue(DeS, false));
      mDeMText.setText(mValueFormatter.fromOffsetValue(DeM, false));
      mNdeMText.setText(mValueFormatter.fromOffsetValue(NdeM, false));
   }

   /**
    * Each row shows a material through its string resource in the card's light font, not through
    * the enum's name.
    */
   private class MaterialAdapter extends ArrayAdapter<Materials> {

      private MaterialAdapter(Context context, Materials[] data) {
         super(context, android.R.layout.simple_list_item_1, data);
      }

      @Override public View getView(int position, View convertView, ViewGroup parent) {
         View view = super.getView(position, convertView, parent);
         // Starts empty so the row still renders if looking up the item's text throws a
         // NullPointerException; the exception's message is logged instead.
         String value = "";
         try {
            value = getString(getItem(position).getStringRes());
         } catch (NullPointerException npe) {
            Log.e(TAG, npe.getMessage());
         }
         TextView textView = (TextView) setFont(view.findViewById(android.R.id.text1), FontHelper.FontStyle.LIGHT);
         textView.setText(value);
         return view;
      }
   }

   /**
    * Sets the extra distance used only for NdeMTargetValue. It recomputes the results but neither
    * re-checks the button state nor notifies the listener. Example: with sAngle 0.0002 and sToM
    * 1.0, an mFeet of 0.5 extends the line to 1.5, so DeS + 0.0003 is taken before NdeM is
    * subtracted.
    */
   public void setMFeet(double pValue) {
      if (pValue != mFeet) {
         mFeet = pValue;
         updateFeetValues();
      }
   }

   /**
    * Each temperature, height and distance getter returns Double.MAX_VALUE while its value has not
    * been entered.
    */
   public double getNdeSHighTemp() {
      return mNdeSHighTemp;
   }

   public double getDeSHighTemp() {
      return mDeSHighTemp;
   }

   public double getDeMHighTemp() {
      return mDeMHighTemp;
   }

   public double getNdeMHighTemp() {
      return mNdeMHighTemp;
   }

   public double getNdeSLowTemp() {
      return NdeSLowTemp;
   }

   public double getDeSLowTemp() {
      return DeSLowTemp;
   }

   public double getDeMLowTemp() {
      return DeMLowTemp;
   }

   public double getNdeMLowTemp() {
      return NdeMLowTemp;
   }

   public double getSHeight() {
      return sHeight;
   }

   public double getMHeight() {
      return mHeight;
   }

   public double getSFeet() {
      return sFeet;
   }

   public double getStoM() {
      return sToM;
   }

   /**
    * Both targets reflect the last updateFeetValues run, which happens after every input change
    * and in setMFeet.
    */
   public double getDeMTargetValue() {
      return DeMTargetValue;
   }

   public double getNdeMTargetValue() {
      return NdeMTargetValue;
   }

   /**
    * Host callbacks. In this card, onNewValues fires after each user-driven change and
    * onCalculatePressed fires on a button click.
    */
   public interface OnCalculateThermalGrowthCardChangedListener {
      void onFocusChanged(boolean pInputChanged);

      void onNewValues(CalculateThermalGrowthCard pThermalGrowthCard);

      void onCardClicked(CalculateThermalGrowthCard pCalculateThermalGrowthCard);

      void onCalculatePressed();
   }

   /**
    * Null means no host is notified; both places that call the listener check for null first.
    */
   @Nullable private OnCalculateThermalGrowthCardChangedListener mListener = null;
   private MaterialAdapter mMaterialAdapter;

   public void setListener(@Nullable OnCalculateThermalGrowthCardChangedListener pListener) {
      mListener = pListener;
   }

   /**
    * The set methods are for the host: they store the value, write it into the input and
    * recompute, but never call onNewValues. If the input echoes the value back through
    * onValueChanged, the update method finds it equal and returns, so no listener call follows.
    * They touch the input views, so onViewCreated must have run.
    */
   public void setNdeSHighTemp(double pValue) {
      Log.d(TAG, "setNdeSHighTemp(" + pValue + ")");
      if (mNdeSHighTemp != pValue) {
         mNdeSHighTemp = pValue;
         mNdeSHighTempInput.setValue(pValue);
         valuesUpdated();
      }
   }

   public void setDeSHighTemp(double pValue) {
      Log.v(TAG, "setDeSHighTemp(" + pValue + ")");
      if (mDeSHighTemp != pValue) {
         mDeSHighTemp = pValue;
         mDeSHighTempInput.setValue(pValue);
         valuesUpdated();
      }
   }

   public void setDeMHighTemp(double pValue) {
      Log.v(TAG, "setDeMHighTemp(" + pValue + ")");
      if (mDeMHighTemp != pValue) {
         mDeMHighTemp = pValue;
         mDeMHighTempInput.setValue(pValue);
         valuesUpdated();
      }
   }

   public void setNdeMHighTemp(double pValue) {
      Log.v(TAG, "setNdeMHighTemp(" + pValue + ")");
      if (mNdeMHighTemp != pValue) {
         mNdeMHighTemp = pValue;
         mNdeMHighTempInput.setValue(pValue);
         valuesUpdated();
      }
   }

   public void setNdeSLowTemp(double pValue) {
      Log.v(TAG, "setNdeSLowTemp(" + pValue + ")");
      if (NdeSLowTemp != pValue) {
         NdeSLowTemp = pValue;
         mNdeSLowTempInput.setValue(pValue);
         valuesUpdated();
      }
   }

   public void setDeSLowTemp(double pValue) {
      Log.v(TAG, "setDeSLowTemp(" + pValue + ")");
      if (DeSLowTemp != pValue) {
         DeSLowTemp = pValue;
         mDeSLowTempInput.setValue(pValue);
         valuesUpdated();
      }
   }

   public void setDeMLowTemp(double pValue) {
      Log.v(TAG, "setDeMLowTemp(" + pValue + ")");
      if (DeMLowTemp != pValue) {
         DeMLowTemp = pValue;
         mDeMLowTempInput.setValue(pValue);
         valuesUpdated();
      }
   }

   public void setNdeMLowTemp(double pValue) {
      Log.v(TAG, "setNdeMLowTemp(" + pValue + ")");
      if (NdeMLowTemp != pValue) {
         NdeMLowTemp = pValue;
         mNdeMLowTempInput.setValue(pValue);
         valuesUpdated();
      }
   }

   @SuppressWarnings("Duplicates") public void setSHeight(double height) {
      Log.v(TAG, "setSHeight() " + height);
      if (sHeight != height) {
         sHeight = height;
         mSHeightInput.setValue(height);
         valuesUpdated();
      }
   }

   @SuppressWarnings("Duplicates") public void setMHeight(double height) {
      Log.v(TAG, "setMHeight() " + height);
      if (mHeight != height) {
         mHeight = height;
         mMHeightInput.setValue(height);
         valuesUpdated();
      }
   }

   @SuppressWarnings("Duplicates") public void setSFeet(double pValue) {
      Log.v(TAG, "setSFeet() " + pValue);
      if (sFeet != pValue) {
         sFeet = pValue;
         mSFeetInput.setValue(pValue);
         valuesUpdated();
      }
   }

   @SuppressWarnings("Duplicates") public void setSToM(double pValue) {
      Log.v(TAG, "setSToM() " + pValue);
      if (sToM != pValue) {
         sToM = pValue;
         mSToMInput.setValue(pValue);
         valuesUpdated();
      }
   }

   /**
    * Unlike updateSMaterial, skips the listener; it uses sMaterialText, so the view must already
    * exist.
    */
   public void setSMaterial(Materials pMaterial) {
      if (pMaterial != sMaterial) {
         sMaterial = pMaterial;
         sMaterialText.setText(pMaterial.getStringRes());
         valuesUpdated();
      }
   }

   public Materials getSMaterial() {
      return sMaterial;
   }

   /**
    * Host-side counterpart of updateMMaterial: updates the shown name and recomputes without
    * notifying the listener.
    */
   public void setMMaterial(Materials pMaterial) {
      if (pMaterial != mMaterial) {
         mMaterial = pMaterial;
         mMaterialText.setText(pMaterial.getStringRes());
         valuesUpdated();
      }
   }

   public Materials getMMaterial() {
      return mMaterial;
   }

   /**
    * Attaches an empty argument Bundle; this class never reads its arguments.
    */
   public static CalculateThermalGrowthCard newInstance() {
      Bundle args = new Bundle();
      CalculateThermalGrowthCard fragment = new CalculateThermalGrowthCard();
      fragment.setArguments(args);
      return fragment;
   }
}
