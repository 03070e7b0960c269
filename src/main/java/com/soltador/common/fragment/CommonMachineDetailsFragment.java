/*
 * Hosts the machine detail cards as child fragments, each tagged with its class's simple name, and
 * passes card events to abstract hooks that subclasses implement. onCreate works out whether the
 * ongoing measurement's unit name starts with the Tksa71 device-name key before adding the cards,
 * because DistancesCard is built with that flag. onStart attaches listeners to whichever cards are
 * present, and the update methods copy a Machine's values into those cards. Removing a photo
 * clears the card at once but deletes the file only when the undo snackbar hides. The host
 * activity must implement IMachineInformationFragmentListener, which onAttach enforces.
 */
package com.soltador.common.fragment;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.soltador.GlobalValues;
import com.soltador.common.R;
import com.soltador.common.application.TksaApplication;
import com.soltador.common.view.cards.DistancesCard;
import com.soltador.common.view.cards.GapCard;
import com.soltador.common.view.cards.MachineIdCard;
import com.soltador.common.view.cards.PhotoCard;
import com.soltador.common.view.cards.ToleranceCard;
import com.soltador.common.view.cards.VerticalAdjustmentCard;
import com.soltador.common.widget.MySnackbar;
import com.soltador.objects.Machine;
import com.soltador.utilities.ImageHelper;
import com.soltador.utilities.Log;

import java.io.File;

/**
 * Controls the list of cards or card like fragments which contain the details about a machine.
 * 
 */
public abstract class CommonMachineDetailsFragment<T extends Machine> extends CommonMachineLibraryFragment {
	public static final String TAG = CommonMachineDetailsFragment.class.getSimpleName();

	/**
	 * FORM shows the scroll view of cards and PLACEHOLDER shows the no-machine text;
	 * toggleActiveViewContent switches between them.
	 */
	public enum ContentType { FORM, PLACEHOLDER }

	// Listeners
	private IMachineInfoFragment.IMachineInformationFragmentListener mFragmentListener;

	// Views
	private ScrollView mContentViews;
	private TextView mNoMachineSelected;

	// Undo snackbar shown after a photo is removed
	private MySnackbar mUndoDeleteSnackbar;

	// Variables holding the data for this machine.
	private T machine;

	/**
	 * Stays false unless onCreate finds an ongoing measurement with a non-null unit name. It is
	 * passed to DistancesCard when the card is created and again in updateDistancesCard.
	 */
	protected boolean mUsingTksa71;

	/**
	 * Finds a child card by the simple class name that addCardFragments uses as its tag, or
	 * returns null if that card was never added. The cast is unchecked, so a wrong target type
	 * only fails when the caller assigns the result.
	 */
	protected <T> T getCard(Class<? extends Fragment> cardClass) {
		FragmentManager childFragmentManager = getChildFragmentManager();
		return (T) childFragmentManager.findFragmentByTag(cardClass.getSimpleName());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String deviceNameTksa71Key = getResources().getString(R.string.DeviceNameTksa71Key);
		// Both null checks guard the startsWith call, so a missing measurement or unit name leaves
		// the flag false.
		if (((TksaApplication) getActivity().getApplication()).getOngoingMeasurement() != null
				&& ((TksaApplication) getActivity().getApplication()).getOngoingMeasurement().getSerialDeviceUnitM() !=  null) {
			mUsingTksa71 = ((TksaApplication) getActivity().getApplication()).getOngoingMeasurement().getSerialDeviceUnitM().startsWith(deviceNameTksa71Key);
		}

		// Runs after mUsingTksa71 is set, because the distances card receives the flag at
		// construction.
		addCards();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_machine_library, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Views
		mContentViews = view.findViewById(R.id.scroll_view);
		// These views are assigned only here, so toggleActiveViewContent works only after
		// onViewCreated.
		mNoMachineSelected = view.findViewById(R.id.no_machine_text);
	}

	/**
	 * Instantiates and adds the Machine Details Cards.
	 */
	protected void addCards() {
		// The default card set; subclasses can override this to add more cards, such as the
		// tolerance or vertical adjustment cards that onStart also handles.
		addCardFragments(
			MachineIdCard.newInstance(),
			DistancesCard.newInstance(mUsingTksa71),
			GapCard.newInstance(),
			PhotoCard.newInstance());
	}

	/**
	 * Adds a list of cards to the Machine Details.
	 */
	protected void addCardFragments(Fragment... fragments) {
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		for (int index = 0; index < fragments.length; index++) {
			// Skips any card whose tag is already registered, for example children that were
			// restored on recreation, so a card is never added twice. A fresh instance that is
			// skipped is simply discarded.
			if (getChildFragmentManager().findFragmentByTag(fragments[index].getClass().getSimpleName()) == null) {
				ft.add(R.id.card_container, fragments[index], fragments[index].getClass().getSimpleName());
			}
		}
		// The commit is scheduled rather than run at once, so getCard can return null for a card
		// until the transaction has executed.
		ft.commit();
	}

	@Override
	public void onStart() {
		super.onStart();

		// Machine ID
		MachineIdCard machineIdCard = getCard(MachineIdCard.class);
		if (machineIdCard != null) {
			machineIdCard.hideDropDown();
			machineIdCard.setListener(new MachineIdCard.OnMachineIdCardChangedInterface() {
				@Override
				public void onSelectedMachine(String machineUuid) {

				}

				@Override
				public void onMachineIdChanged(String machineId, boolean hasId) {
					// A cleared id, where hasId is false, is not forwarded to subclasses.
					if (hasId) {
						CommonMachineDetailsFragment.this.onMachineIdChanged(machineId);
					}
				}

				@Override
				public void onQrCodeClicked(String qrCode) {
					// Tells the host whether a QR code is already shown; mFragmentListener comes
					// from onAttach.
					mFragmentListener.onLaunchQrReader(!TextUtils.isEmpty(qrCode));
				}

				@Override
				public void onCardClicked(MachineIdCard card) {
				}
			});
		}

		// Gap (coupling diameter)
		GapCard gapCard = getCard(GapCard.class);
		if (gapCard != null) {
			gapCard.setListener(new GapCard.OnGapCardChangedListener() {
				@Override
				public void onDiameterChanged(double diameter) {
					onGapDiameterChanged(diameter);
				}

				@Override
				public void onCardClicked(GapCard card) {
				}
			});
		}

		// Photo
		PhotoCard photoCard = getCard(PhotoCard.class);
		if (photoCard != null) {
			photoCard.setListener(new PhotoCard.OnPhotoCardChangedInterface() {
				@Override
				public void onCardClicked(PhotoCard card) {
				}

				@Override
				public void onAddPhoto() {
					mFragmentListener.onPhotoRequest();
				}

				@Override
				public void onDeletePhoto() {
					// Deletion goes through the undo flow in attemptDeletePhotoFile instead of
					// removing the file directly.
					attemptDeletePhotoFile();
				}
			});
		}

		// Tolerance
		ToleranceCard toleranceCard = getCard(ToleranceCard.class);
		if (toleranceCard != null) {
			toleranceCard.setListener(new ToleranceCard.OnToleranceCardChangedListener() {
				@Override
				public void onCardClicked(ToleranceCard card) {
					// Forwards the card's rpm text so the subclass can open the tolerance editor
					// for that speed.
					String rpm = card.getRpm();
					onRequestEditTolerance(rpm);
				}
			});
		}

		// Vertical Adjustment
		VerticalAdjustmentCard verticalAdjustmentCard = getCard(VerticalAdjustmentCard.class);
		if (verticalAdjustmentCard != null) {
			verticalAdjustmentCard.setListener(new VerticalAdjustmentCard.OnVerticalAdjustmentCardChangedListener() {
				@Override
				public void onCardClicked(VerticalAdjustmentCard card) {
				}

				@Override
				public void onAdjustmentMethodChanged(VerticalAdjustmentCard.AdjustmentMethod adjustmentMethod) {
					CommonMachineDetailsFragment.this.onAdjustmentMethodChanged(adjustmentMethod);
				}
			});
		}
	}

	protected abstract void onAdjustmentMethodChanged(VerticalAdjustmentCard.AdjustmentMethod adjustmentMethod);

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Log.v(TAG, "onAttach()");

		try {
			// A host that does not implement the listener fails here with a message naming the
			// activity.
			mFragmentListener = (IMachineInfoFragment.IMachineInformationFragmentListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement IMachineInformationFragmentListener");
		}
	}

	protected abstract void onMachineIdChanged(String string);

	/**
	 * Any other value, including null, leaves both views as they are.
	 */
	protected void toggleActiveViewContent(ContentType type) {
		if (type == ContentType.FORM) {
			mContentViews.setVisibility(View.VISIBLE);
			mNoMachineSelected.setVisibility(View.GONE);
		} else if (type == ContentType.PLACEHOLDER) {
			mContentViews.setVisibility(View.GONE);
			mNoMachineSelected.setVisibility(View.VISIBLE);
		}
	}

	protected abstract void onDeletePhoto();

	/**
	 * Load the fragment's arguments.
	 */
	public abstract void loadArguments(Bundle arguments);

	public String getMachineUuid() {
		// Looks up the card by MachineIdCard.TAG, not by class name. It also writes the uuid to
		// GlobalValues.MachineUUID as a side effect, and returns null without touching the global
		// when there is no card.
		MachineIdCard machineIdCard = (MachineIdCard) getChildFragmentManager().findFragmentByTag(MachineIdCard.TAG);
		if (machineIdCard != null) {
			GlobalValues.MachineUUID = machineIdCard.getMachineUuid();
			return machineIdCard.getMachineUuid();
		}
		return null;
	}

	/**
	 * Clears the photo from the card at once but keeps the file until the snackbar hides. Undo
	 * puts back the path and thumbnail captured here; a hide without undo deletes the file and
	 * calls onDeletePhoto.
	 */
	private void attemptDeletePhotoFile() {
		Log.d(TAG, "deletePhoto()");
		//Delete actual photo
		PhotoCard photoCard = (PhotoCard) getChildFragmentManager().findFragmentByTag(PhotoCard.TAG);

		if (photoCard != null) {
			final File photo;
			// An empty path leaves photo null, so on hide nothing is deleted and onDeletePhoto is
			// not called.
			if (!TextUtils.isEmpty(photoCard.getFullPath())) {
				String imagePath = ImageHelper.generateFullPath(getActivity(), photoCard.getFullPath());
				photo = new File(imagePath);
			} else {
				photo = null;
			}
			// The path and thumbnail are captured before removePhoto clears the card, so that undo
			// can restore them.
			final String fullPath = photoCard.getFullPath();
			final Bitmap thumbnail = photoCard.getThumbnail();

			mUndoDeleteSnackbar = new MySnackbar(getActivity(), getResources().getString(R.string.ImageRemovedKey), getResources().getString(R.string.UndoKey), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The hide listener is cleared first, so the hide that follows an undo does
					// not delete the file.
					mUndoDeleteSnackbar.setOnhideListener(null);
					PhotoCard photoCard2 = (PhotoCard) getChildFragmentManager().findFragmentByTag(PhotoCard.TAG);
					if (photoCard2 != null) {
						photoCard2.setPhoto(fullPath, thumbnail);
					}
				}
			});
			mUndoDeleteSnackbar.setOnhideListener(new MySnackbar.OnHideListener() {
				@Override
				public void onHide() {
					if (photo != null) {
						boolean deleted = photo.delete();
						if (!deleted) {
							android.util.Log.w(TAG, "Unable to delete " + fullPath);
						}
						// Called after the delete attempt, even when File.delete returned false.
						onDeletePhoto();
					}
				}
			});
			// The card is cleared before the snackbar is shown, so the photo disappears while undo
			// is still possible.
			photoCard.removePhoto();
			mUndoDeleteSnackbar.show();
		}
	}

	protected abstract void onGapDiameterChanged(double diameter);

	/**
	 * Request the tolerance values to be updated.
	 * @param rpm
	 */
	protected abstract void onRequestEditTolerance(String rpm);

	protected void updateMachineIdCard(final Machine machine) {
		MachineIdCard machineIdCard = getCard(MachineIdCard.class);
		if (machineIdCard != null) {
			machineIdCard.setMachineId(machine.getMachineId(), machine.getMachineUuid());
			machineIdCard.setQrCode(machine.getRawTag());
		}
	}

	protected void updateDistancesCard(final Machine machine) {
		Log.d(TAG, "updateDistancesCard()");
		// Distances
		DistancesCard distancesCard = getCard(DistancesCard.class);
		if (distancesCard != null) {
			distancesCard.setLengthStoC(machine.getLengthSToC());
			distancesCard.setLengthCtoM(machine.getLengthCToM());
			distancesCard.setLengthMtoF1(machine.getLengthMToF1());
			distancesCard.setLengthF1toF2(machine.getLengthF1ToF2());
			distancesCard.setUsesTksa71(mUsingTksa71);
		}
	}

	protected void updateGapCard(final Machine machine) {
		Log.d(TAG, "updateGapCard()");
		// Gap (coupling diameter)
		boolean usesGap;
		// A machine with no uuid takes the angular_error_gap preference, which defaults to false;
		// a machine with a uuid uses its own gap flag.
		if (TextUtils.isEmpty(machine.getMachineUuid())) {
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
			usesGap = sharedPrefs.getBoolean("angular_error_gap", false);
		} else {
			usesGap = machine.usesGap();
		}

		FragmentTransaction ft = getChildFragmentManager().beginTransaction();

		GapCard gapCard = getCard(GapCard.class);
		if (usesGap) {
			// Both branches show the card and set its diameter, so the diameter is refreshed
			// whenever the card exists and the gap is used.
			if (gapCard != null && gapCard.isHidden()) {
				ft.show(gapCard);
				gapCard.setDiameter(machine.getCouplingDiameter());
			} else if (gapCard != null) {
				ft.show(gapCard);
				gapCard.setDiameter(machine.getCouplingDiameter());
			}
		} else {
			// The card is hidden only if it is currently visible, and a missing card is ignored.
			if (gapCard != null && gapCard.isVisible()) {
				ft.hide(gapCard);
			}	
		}
		// One transaction carries the show or hide and is committed even when nothing was queued.
		ft.commit();
	}

	protected void updatePhotoCard(final Machine machine) {
		Log.d(TAG, "updatePhotoCard() " + machine.getPhotoData());
		// Photo
		PhotoCard photoCard = getCard(PhotoCard.class);
		if (photoCard != null) {
			if (machine.getPhotoData() != null) {
				// The literal text "null", in any case, is treated the same as missing photo data.
				if (machine.getPhotoData().equalsIgnoreCase("null")) {
					Log.d(TAG, "Machine Photo  null");
					photoCard.removePhoto();
				}else{
					// Only the stored path is passed; the thumbnail argument is null.
					photoCard.setPhoto(machine.getPhotoData(), null);
					Log.d(TAG, "Machine Photo not null");
				}
			}else {
				Log.d(TAG, "photo data null " + machine.getPhotoData());
				photoCard.removePhoto();
			}
		}
	}

	protected void updateVerticalAdjustmentCard(final Machine machine) {
		Log.d(TAG, "updateVerticalAdjustmentCard()");
		VerticalAdjustmentCard adjustmentCard = getCard(VerticalAdjustmentCard.class);
		if (adjustmentCard != null) {
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
			// The method comes from the selected_adjustment_chocks preference, not from the
			// machine. True selects CHOCKS, and false or a missing value selects SHIMS.
			if (sharedPrefs.getBoolean("selected_adjustment_chocks", false) == true) {
				adjustmentCard.setAdjustmentMethod(VerticalAdjustmentCard.AdjustmentMethod.CHOCKS);
			} else {
				adjustmentCard.setAdjustmentMethod(VerticalAdjustmentCard.AdjustmentMethod.SHIMS);
			}
		}
	}

	/**
	 * Load the machine object to populate the fragment.
	 */
	public abstract void loadMachine(T machine);

	/**
	 * The machine that subclasses store with setMachine; it is null until they set it.
	 */
	protected T getMachine() {
		return machine;
	}

	protected void setMachine(T machine) {
		this.machine = machine;
	}
}
