/*
 * Builds a fixed set of settings cards, fills each one from the default shared preferences and the
 * unit formatter, and turns card edits into preference writes or calls on the hosting activity's
 * listener. A preference listener registered in onCreate schedules a full card refresh after any
 * change, so values written from card callbacks flow back into the cards. Card listeners are wired
 * in onStart, after the cards exist, followed by toolbar setup and a first refresh. Each
 * imperial-card update sends a broadcast that this same fragment receives to refresh the angular
 * error text. Deleting the logo removes its preference at once but deletes the file only when the
 * undo snackbar hides.
 */
package com.soltador.common.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

import androidx.fragment.app.FragmentTransaction;

import com.gc.materialdesign.views.ButtonRectangle;
import com.soltador.common.R;
import com.soltador.common.view.cards.AndroidSettingsCard;
import com.soltador.common.view.cards.AngularErrorCard;
import com.soltador.common.view.cards.ExtendedFilterCard;
import com.soltador.common.view.cards.ImperialUnitCard;
import com.soltador.common.view.cards.MeasurementOptionsCard;
import com.soltador.common.view.cards.MeasuringHardwareCard;
import com.soltador.common.view.cards.MeasuringUnitCard;
import com.soltador.common.view.cards.ReportTemplateCard;
import com.soltador.common.view.cards.SensorValuesCard;
import com.soltador.common.widget.MySnackbar;
import com.soltador.objects.Machine;
import com.soltador.utilities.ImageHelper;
import com.soltador.utilities.Log;
import com.soltador.utilities.ValueFormatter;

import java.io.File;

/**
 * The type parameter only satisfies the card base class; updateCards ignores its argument and
 * reads everything from preferences, so callers here pass null.
 */
public abstract class CommonSettingsFragment<T extends Machine> extends
	CardFragment<T> implements ISettingsFragment {
	
    public static final String TAG = CommonSettingsFragment.class.getSimpleName();

	/**
	 * Set in onAttach; every card callback that needs work outside this screen goes through it, so
	 * it must be set before onStart wires the listeners.
	 */
	private SettingsFragmentListener mFragmentListener;

	protected boolean mFullScreen;
	protected boolean mInputHasFocus;
	
	private ButtonRectangle mProceedButton;
	/**
	 * Captured in onCreate and used to open the system app details screen; being static, it is
	 * shared by all instances.
	 */
	public static String packageName = "";

	/**
	 * Kept in a field so the undo click handler can detach the hide listener of the snackbar that
	 * created it.
	 */
	private MySnackbar mUndoDeleteSnackbar;
	
	private SharedPreferences mPrefs;
	private SharedPreferences.OnSharedPreferenceChangeListener mSharedPrefsListener;

    // Refreshes the angular error card text when the unit system changes
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // getCard can return null when a subclass did not add this card, so the lookup is
            // checked before use.
            AngularErrorCard angularErrorCard = getCard(AngularErrorCard.class);
            if (angularErrorCard != null)
                angularErrorCard.updatemRadText();
        }
    };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Log.v(TAG, "onCreate()");
		packageName = getActivity().getPackageName();

        // Registers mReceiver to receive angular error update broadcasts.
        IntentFilter statusIntentFilter = new IntentFilter("com.example.skf.UPDATE_ANGULAR_ERROR");
        // Paired with the unregister call in onDestroy; the same fragment sends this action at the
        // end of updateImperialUnitCard.
        getActivity().registerReceiver(mReceiver, statusIntentFilter);

        mSharedPrefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, final String key) {
				Log.d(TAG, "Preference " + key + " changed");
				// Changes to this one key are ignored; every other key, including the ones this
				// fragment writes itself, schedules a refresh.
				if ("com.soltador.alignmentproductslibrary.conversions.ValueFormatter.unit_imperial_preferred".equals(key)) {
					return;
				}
				// Update the cards after a short delay.
		    	new Handler().postDelayed(new Runnable() {
					public void run() {
						updateCards(null);
					}
		    	}, 50);			 
			}
        };
                
        mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        mPrefs.registerOnSharedPreferenceChangeListener(mSharedPrefsListener);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Both registrations from onCreate are undone here so neither listener outlives the
		// fragment.
		mPrefs.unregisterOnSharedPreferenceChangeListener(mSharedPrefsListener);
		Log.d(TAG, "mReciver " + mReceiver);
    	if (mReceiver != null) {
            // If the BroadcastReceiver mReceiver exists, unregister it.
    		Log.d(TAG, "IN IF");
            getActivity().unregisterReceiver(mReceiver);
        }
	}
	
	@Override
	protected int getLayout() {
		return R.layout.fragment_for_cards_with_button;
	}

	@Override
    public void onViewCreated(android.view.View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);  
        mProceedButton = (ButtonRectangle) view.findViewById(R.id.done_button);
        // Made invisible rather than gone, so it keeps its layout space; leaving the screen is
        // handled by the toolbar's Done action instead.
        mProceedButton.setVisibility(View.INVISIBLE);
    }

	@Override
	protected void addCards() {
		// Later code finds each of these cards by class through getCard and checks every lookup
		// for null, so a subclass with fewer cards still works.
		addCardFragments(ReportTemplateCard.newInstance(),
				AngularErrorCard.newInstance(),
				SensorValuesCard.newInstance(), 
				MeasurementOptionsCard.newInstance(),
				ExtendedFilterCard.newInstance(), 
				MeasuringHardwareCard.newInstance(),
				MeasuringUnitCard.newInstance(),
				ImperialUnitCard.newInstance(),
				AndroidSettingsCard.newInstance());
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
        Log.v(TAG, "onAttach()");
		try {
			// Failing here, at attach time, surfaces a host without the listener interface before
			// any card callback could use it.
			mFragmentListener = (SettingsFragmentListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement ISettingsFragment.SettingsFragmentListener");
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Listeners are set here rather than at creation because the cards only exist once the
		// view has been built.
		ReportTemplateCard rtc = getCard(ReportTemplateCard.class);
		if (rtc != null) {
			rtc.setListener(new ReportTemplateCard.OnReportTemplateCardChangedListener() {			
				@Override
				public void onOperatorNameChanged(String newName) {
					Log.d(TAG, "onOperatorNameChanged(" + newName + ")");
					SharedPreferences.Editor editor = mPrefs.edit();
					editor.putString("operator", newName);
					// commit writes synchronously; the resulting preference change triggers the
					// delayed refresh that pushes the stored value back into the card.
					editor.commit();
				}
				
				@Override
				public void onFocusChanged(boolean hasFocus) {
				}
				
				@Override
				public void onDeletePhoto() {
					deletePhoto();	
				}
				
				@Override
				public void onCompanyNameChanged(String newName) {
					Log.d(TAG, "onCompanyNameChanged(" + newName + ")");
					SharedPreferences.Editor editor = mPrefs.edit();
					editor.putString("company", newName);
					editor.commit();					
				}
				
				@Override
				public void onAddPhoto() {
					mFragmentListener.onPhotoRequest();
				}

				@Override
				public void onCardClicked(ReportTemplateCard card) {
				}
			});
		}		
		
		AngularErrorCard aec = getCard(AngularErrorCard.class);
		if (aec != null) {
			aec.setListener(new AngularErrorCard.OnAngularErrorCardCardChangedListener() {
				@Override
				public void onAngularErrorTypeChanged(AngularErrorCard.AngularErrorType type) {
					Log.d(TAG, "onAngularErrorTypeChanged(" + type + ")");
					// GAP maps to true and any other type to false; the preference is stored
					// before the listener runs so it already sees the new value.
					boolean isGap = type == AngularErrorCard.AngularErrorType.GAP ? true : false;
					mPrefs.edit().putBoolean("angular_error_gap", isGap).commit();
					mFragmentListener.onAngularErrorChanged(isGap);					
				}

				@Override
				public void onCardClicked(AngularErrorCard card) {
				}
			});
		}	
		
		SensorValuesCard svc = getCard(SensorValuesCard.class);
		if (svc != null) {
			svc.setListener(new SensorValuesCard.OnSensorValuesCardCardChangedListener() {
				@Override
				public void onChangedShowSensorValues(boolean showSensorValues) {						
					Log.d(TAG, "onChangedShowSensorValues(" + showSensorValues + ")");
					// Nothing is written to preferences here; updateSensorValuesCard reads
					// live_sensors, so the card reflects the new state only once that key changes.
					mFragmentListener.onLiveSensorValues(showSensorValues);
				}

				@Override
				public void onCardClicked(SensorValuesCard card) {
				}
			});
		}	
		
		MeasurementOptionsCard moc = getCard(MeasurementOptionsCard.class);
		if (moc != null) {
			moc.setListener(new MeasurementOptionsCard.OnMeasurementOptionsCardChangedListener() {
				@Override
				public void onFixedPositionsChanged(boolean useFixedPositions) {
					Log.d(TAG, "onFixedPositionsChanged(" + useFixedPositions + ")");
					mFragmentListener.onFixedAngles(useFixedPositions);
				}
				
				@Override
				public void onAutomaticMeasurementChanged(boolean useAutomaticMeasurement) {
					Log.d(TAG, "onAutomaticMeasurementChanged(" + useAutomaticMeasurement + ")");
					mFragmentListener.onAutoMeasure(useAutomaticMeasurement);
				}

				@Override
				public void onCardClicked(
						MeasurementOptionsCard measurementOptionsCard) {
				}
			});
		}	
		
		ExtendedFilterCard efc = getCard(ExtendedFilterCard.class);
		if (efc != null) {
			efc.setListener(new ExtendedFilterCard.OnExtendedFilterCardCardChangedListener() {				
				@Override
				public void onToggledExtendedFilter(boolean useExtendedFilter) {
					Log.d(TAG, "onToggleExtendedFilter(" + useExtendedFilter + ")");
					mFragmentListener.onUseExtendedFilter(useExtendedFilter);
				}
				
				@Override
				public void onSeekbarUpdated(int filterLength) {
				}

				@Override
				public void onSeekbarStarted(int filterLength) {
				}
				
				@Override
				public void onSeekbarFinished(int filterLength) {
					Log.d(TAG, "onExtendedFilterChanged(" + filterLength + ")");
					// Only the finished seekbar value is reported, so dragging does not send every
					// intermediate length to the listener.
					mFragmentListener.onFilterLengthChanged(filterLength);
				}

				@Override
				public void onCardClicked(ExtendedFilterCard card) {
				}
			});
		}		
		
		MeasuringHardwareCard measuringHardwareCard = getCard(MeasuringHardwareCard.class);
		if (measuringHardwareCard != null) {
			measuringHardwareCard.setListener(new MeasuringHardwareCard.OnMeasuringHardwareCardChangedListener() {				
				@Override
				public void onSelectHardware() {
					mFragmentListener.onSelectDevicesRequest();
				}

				@Override
				public void onCardClicked(MeasuringHardwareCard card) {
				}
			});
		}			
		
		MeasuringUnitCard measuringUnitCard = getCard(MeasuringUnitCard.class);
		if (measuringUnitCard != null) {
			measuringUnitCard.setListener(new MeasuringUnitCard.OnMeasuringUnitCardChangedListener() {		
				@Override
				public void onMeasuringUnitChanged(ValueFormatter.DisplayUnit unit) {
					// Only the imperial card is refreshed, because whether it is shown depends on
					// the newly chosen unit; this also sends the angular error refresh broadcast.
					updateImperialUnitCard();
				}

				@Override
				public void onCardClicked(MeasuringUnitCard card) {
				}
			});
		}
		
		ImperialUnitCard imperialUnitCard = getCard(ImperialUnitCard.class);
		if (imperialUnitCard != null) {
			imperialUnitCard.setListener(new ImperialUnitCard.OnImperialUnitCardChangedListener() {
				@Override
				public void onChangedImperialType(ValueFormatter.DisplayUnit displayUnitImperialType) {
					Log.v(TAG, "onChangedImperialType() " + displayUnitImperialType.toString());
					ValueFormatter.setUnit(getActivity(), displayUnitImperialType);
				}
				
				@Override
				public void onCardClicked(ImperialUnitCard card) {
				}
			});
		}
		
		AndroidSettingsCard androidSettingsCard = getCard(AndroidSettingsCard.class);
		if (androidSettingsCard != null) {
			androidSettingsCard.setListener(new AndroidSettingsCard.AndroidSettingsCardListener() {
				@Override
				public void onCardClicked(AndroidSettingsCard androidSettingsCard) {
					Log.v(TAG, "onAndroidSettingsCardClicked ");
					final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					// Opens the system app details page for this app, using the package name
					// captured in onCreate.
					intent.setData(Uri.fromParts("package", packageName, null));
					startActivity(intent);
				}
			});
		}
		
		// Refreshing right after wiring makes the cards show stored values as soon as the screen
		// starts.
		setupToolbar();
		updateCards(null);		
	}	
	
	private void setupToolbar() {
		setUp(getString(R.string.DoneKey), new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				// Done closes the whole hosting activity, not just this fragment.
				getActivity().finish();
			}
		});
		setTitle(getString(R.string.SettingsKey));
		setSubTitle(null);
		setNext(null);
	}

	@Override
	protected void updateCards(T object) {
		// Each helper reads its own preferences and skips its card when getCard returns null, so
		// the order here only sets the order of the log lines.
		updateReportTemplateCard();
		updateAngularErrorCard();
		updateSensorValuesCard();
		updateMeasurementOptionsCard();
		updateExtendedFilterCard();
		updateMeasuringHardwareCard();
		updateMeasuringUnitCard();
		updateImperialUnitCard();
	}
	
	protected void updateReportTemplateCard() {
		Log.d(TAG, "updateReportTemplateCard()");
		
		// Missing keys come back as null and are passed to the card as they are.
		String companyName = mPrefs.getString("company", null);
		String operatorName = mPrefs.getString("operator", null);
		String filename = mPrefs.getString("company_logo_file", null);
		ReportTemplateCard rtc = getCard(ReportTemplateCard.class);
		if (rtc != null) {
			rtc.setCompanyName(companyName);
			rtc.setOperatorName(operatorName);		
			// A missing or empty file name clears the photo instead of building a path from it.
			if (!TextUtils.isEmpty(filename)) {
				rtc.setPhoto(ImageHelper.generateFullPath(getActivity(), filename));
			} else {
				rtc.setPhoto(null);
			}
		}
	}
	
	protected void updateAngularErrorCard() {
		Log.d(TAG, "updateAngularErrorCard()");
		boolean isGap = mPrefs.getBoolean("angular_error_gap", false);
		AngularErrorCard angularErrorCard = getCard(AngularErrorCard.class);
		if (angularErrorCard != null) {
			// A missing key defaults to false and so shows RAD.
			angularErrorCard.setAngularErrorType(isGap ? AngularErrorCard.AngularErrorType.GAP : AngularErrorCard.AngularErrorType.RAD);
		}
	}
	
	protected void updateSensorValuesCard() {
		Log.d(TAG, "updateSensorValuesCard()");
		boolean sensorValues = mPrefs.getBoolean("live_sensors", false);
		SensorValuesCard sensorValuesCard = getCard(SensorValuesCard.class);
		if (sensorValuesCard != null) {
			sensorValuesCard.showSensorValues(sensorValues);
		}
	}
	
	protected void updateMeasurementOptionsCard() {
		Log.d(TAG, "updateMeasurementOptionsCard()");
		boolean autoMeasurement = mPrefs.getBoolean("auto_measure", false);
		boolean fixedAngles = mPrefs.getBoolean("fixed_positions", false);
		MeasurementOptionsCard moc = getCard(MeasurementOptionsCard.class);
		if (moc != null) {
			moc.useAutomaticMeasurement(autoMeasurement);
			
			// The fixed-position state is pushed only when the uses_fixed_positions resource flag
			// is true.
			if (getResources().getBoolean(R.bool.uses_fixed_positions)) {
				moc.useFixedPositions(fixedAngles);
			}
		}
	}
	
	protected void updateExtendedFilterCard() {
		Log.d(TAG, "updateExtendedFilterCard()");
		boolean extendedFilter = mPrefs.getBoolean("extended_filter", false);
		// When the key has never been written, the card shows a filter length of 2.
		int filterLength = mPrefs.getInt("filter_length", 2);
		ExtendedFilterCard efc = getCard(ExtendedFilterCard.class);
		if (efc != null) {
			efc.useExtendedFilter(extendedFilter);
			efc.setExtendedFilterLength(filterLength);
		}
	}
	
	protected void updateMeasuringHardwareCard() {
		Log.d(TAG, "updateMeasuringHardwareCard()");
		String customName = mPrefs.getString("device_stationary", null);
		String model = mPrefs.getString("device_model", null);
		String serialM = mPrefs.getString("device_movable", null);
		
		MeasuringHardwareCard mhc = getCard(MeasuringHardwareCard.class);
		if (mhc != null) {
			// The value stored under device_stationary goes to setSerialS despite the local
			// variable's name.
			mhc.setSerialS(customName);
			mhc.setSerialM(serialM);
			mhc.setModel(model);
		}
	}
	
	protected void updateMeasuringUnitCard() {
		Log.d(TAG, "updateMeasuringUnitCard()");
		ValueFormatter vf = ValueFormatter.getInstance(getActivity());
		ValueFormatter.DisplayUnit unit = vf.getDisplayUnit();
		MeasuringUnitCard muc = getCard(MeasuringUnitCard.class);
		if (muc != null) {
			muc.setUnit(unit);
		}
	}
	
	protected void updateImperialUnitCard() {
		ValueFormatter vf = ValueFormatter.getInstance(getActivity());
		ValueFormatter.DisplayUnit displayUnit = vf.getDisplayUnit();
		Log.v(TAG, "updateImperialUnitCard() Display unit: " + displayUnit.toString());
		// SYSTEM_DEFAULT is resolved to a concrete unit so the imperial check sees the real unit;
		// for example, if it resolves to IMPERIAL_THOU the card is shown and set to IMPERIAL_THOU.
		if (displayUnit == ValueFormatter.DisplayUnit.SYSTEM_DEFAULT) {
			displayUnit = vf.resolveSystemDefaultUnit();
		} 
		Log.v(TAG, "updateImperialUnitCard() actualDisplayUnit: " + displayUnit);
		boolean isImperial = displayUnit == ValueFormatter.DisplayUnit.IMPERIAL_MILS || displayUnit == ValueFormatter.DisplayUnit.IMPERIAL_THOU; 
		ImperialUnitCard imperialUnitCard = getCard(ImperialUnitCard.class);
		if (imperialUnitCard != null) {
			if (isImperial) {
				// only show imperial settings when imperial mode is selected
				if (!imperialUnitCard.isVisible()) {
			        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
			        ft.show(imperialUnitCard);
			        ft.commit();
				}
				// The type is set on every imperial refresh, not only when the card is first
				// shown.
				imperialUnitCard.setImperialType(displayUnit);
			} else {
				// Mirrors the show branch: a hide transaction is committed only when the card is
				// not already hidden.
				if (!imperialUnitCard.isHidden()) {
			        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
			        ft.hide(imperialUnitCard);
			        ft.commit();
				}
			}
		}
		// Let the AngularErrorCard refresh for the current unit
        Intent localIntent = new Intent("com.example.skf.UPDATE_ANGULAR_ERROR");
        if ( getActivity() != null ) {
        	getActivity().sendBroadcast(localIntent);
        }
	}
	
	protected void deletePhoto() {
		// The empty default keeps generateFullPath from receiving null; the empty case is then
		// treated as no file.
		final String filename = mPrefs.getString("company_logo_file", "");
		final String fullPath = ImageHelper.generateFullPath(getActivity(), filename); 
		final File fileToDelete;
		
		if (!TextUtils.isEmpty(filename)) {
			fileToDelete =  new File(fullPath);
		} else {
			fileToDelete = null;
		}
		// Removing the key right away lets the refresh clear the photo, while the file stays on
		// disk until the snackbar hides so undo can restore it.
		mPrefs.edit().remove("company_logo_file").commit();
		
		mUndoDeleteSnackbar = new MySnackbar(getActivity(), getResources().getString(R.string.ImageRemovedKey), 
				getResources().getString(R.string.UndoKey), new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						// Detaching the hide listener first keeps the file from being deleted
						// after its name is restored by undo.
						mUndoDeleteSnackbar.setOnhideListener(null);
						mPrefs.edit().putString("company_logo_file", filename).commit();				
					}
				});
		mUndoDeleteSnackbar.setOnhideListener(new MySnackbar.OnHideListener() {				
					@Override
					public void onHide() {	
						Log.i(TAG, "onHide");
						if (fileToDelete != null) {
							if (!fileToDelete.delete()) {
								Log.w(TAG, "Unable to delete " + fullPath);
							}	
						}
					}
				});
		// Touches outside the snackbar do not dismiss it, so the user must act on it or wait for
		// it to hide.
		mUndoDeleteSnackbar.setCanceledOnTouchOutside(false);
		// Clearing the dim flag keeps the settings cards behind the snackbar undimmed.
		mUndoDeleteSnackbar.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		mUndoDeleteSnackbar.show();			
	}

	/**
	 * Lets subclasses read and write the same preferences instance this fragment listens on.
	 */
	protected SharedPreferences getPrefs() {
		return mPrefs;
	}
}
