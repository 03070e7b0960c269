/*
 * Builds a machine-information screen from a stack of cards. It writes each card's edits into the
 * application's current Machine and ongoing measurement, and forwards photo, QR and distance
 * requests to the host activity through the listener captured in onAttach. onCreate reads the
 * arguments and pads the extra-photo list to its maximum size. onStart registers every card
 * listener and then the toolbar, and the update*Card methods copy model state back into the cards.
 * Photo deletions clear the model at once but delete the file only when the undo snackbar hides.
 * Subclasses supply argument loading, QR handling, tolerances and the final send.
 */
package com.soltador.common.fragment;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.gc.materialdesign.views.ButtonRectangle;
import com.soltador.common.R;
import com.soltador.common.activity.CommonMachineInfoActivity;
import com.soltador.common.application.TksaApplication;
import com.soltador.common.helper.FontHelper;
import com.soltador.common.view.AutoResettingEditText;
import com.soltador.common.view.cards.DistancesCard;
import com.soltador.common.view.cards.GapCard;
import com.soltador.common.view.cards.MachineIdCard;
import com.soltador.common.view.cards.PhotoCard;
import com.soltador.common.view.cards.ReportInformationCard;
import com.soltador.common.view.cards.VerticalAdjustmentCard;
import com.soltador.common.widget.MySnackbar;
import com.soltador.objects.CommonReport;
import com.soltador.objects.Machine;
import com.soltador.objects.ReportPicture;
import com.soltador.utilities.ImageHelper;
import com.soltador.utilities.Log;
import com.soltador.utilities.ValueFormatter;

import java.io.File;

/**
 * Abstract card host typed on Machine. Subclasses must implement QR code handling, tolerance and
 * thermal-growth updates, loader queries, argument loading and sendMachineInformation.
 */
public abstract class CommonMachineInfoFragment extends CardFragment<Machine>
{
    /**
     * Preference key that the toolbar Done handler sets to true in the default shared preferences
     * before sending the machine information.
     */
    private static final String DONE_BUTTON_CLICKED = "isDoneButtonClicked";

    private static final String TAG = CommonMachineInfoFragment.class.getSimpleName();

    /**
     * Bundle key for a parcelable Machine, read in onCreate only when the key is present.
     */
    protected static final String ARG_MACHINE = "ARG_MACHINE";

    /**
     * Bundle key under which onSelectedMachine wraps the chosen machine UUID before passing the
     * bundle to loadArguments.
     */
    public static final String ARG_MACHINE_UUID = "ARG_MACHINE_UUID";

    /**
     * Set from ARG_MACHINE in onCreate. The card and update code below reads the application's
     * Machine instead.
     */
    private Machine machine;

    /**
     * Host activity cast in onAttach. Every card request that needs the activity (photos, QR,
     * distance and diameter updates) goes through it.
     */
    protected IMachineInfoFragment.IMachineInformationFragmentListener mFragmentListener;

    /**
     * Read from the arguments in onCreate through CommonMachineInfoActivity's helper. It stays
     * false when there is no ongoing measurement or no arguments.
     */
    protected boolean mOnReverseSide;

    /**
     * True when the ongoing measurement's serial device unit starts with the DeviceNameTksa71Key
     * string. Passed to DistancesCard both at creation and on every distances refresh.
     */
    protected boolean mUsingTksa71;

    /**
     * True when the fragment view has a zero top margin. Only then is the keyboard listener that
     * hides the proceed button installed.
     */
    protected boolean mFullScreen;

    /**
     * Mirrors the distances card's input focus, updated through its focusChanged callback.
     */
    protected boolean mInputHasFocus;

    /**
     * Starts GONE in onViewCreated, and the global layout listener only ever sets it to GONE.
     */
    private ButtonRectangle mProceedButton;

    /**
     * Holds the most recent undo snackbar. Each delete replaces it, and the undo click handlers
     * clear the hide listener through this field.
     */
    private MySnackbar mUndoDeleteSnackbar;

    /**
     * Default shared preferences, assigned in onViewCreated. The toolbar Done handler writes
     * through it, so the view must have been created before that button is used.
     */
    private SharedPreferences prefs;

    /**
     * Fetched in onStart and returned by getValueFormatter. It is null before the first onStart.
     */
    private ValueFormatter mValueFormatter;

    public CommonMachineInfoFragment()
    {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Log.v(TAG, "onCreate()");

        String deviceNameTksa71Key = getResources().getString(R.string.DeviceNameTksa71Key);
        // Everything below depends on an ongoing measurement. Without one, the arguments are not
        // read, so mOnReverseSide stays false, machine stays null and no photo slots are added.
        if(((TksaApplication) getActivity().getApplication()).getOngoingMeasurement() != null)
        {
            if(((TksaApplication) getActivity().getApplication()).getOngoingMeasurement().getSerialDeviceUnitM() != null)
            {
                // A null serial device unit leaves mUsingTksa71 at false.
                mUsingTksa71 = ((TksaApplication) getActivity().getApplication()).getOngoingMeasurement().getSerialDeviceUnitM().startsWith(deviceNameTksa71Key);
            }

            if(getArguments() != null)
            {
                mOnReverseSide = CommonMachineInfoActivity.getOnReverseSideFromBundle(getArguments());
                if(getArguments().containsKey(ARG_MACHINE))
                {
                    machine = getArguments().getParcelable(ARG_MACHINE);
                }
            }

            // Pads the extra-photo list with null slots up to max_extra_report_photos. With a
            // maximum of 4 and one stored photo, three nulls are appended, giving size 4. The
            // outer check keeps the do-while from adding a slot to a list that is already at or
            // above the maximum. setPhoto, setPhotos and deleteExtraPhoto rely on these slots
            // existing, because they use set(index, ...) and remove(index).
            if(((TksaApplication) getActivity().getApplication()).getOngoingMeasurement().getExtraPhotos().size() < getResources().getInteger(R.integer.max_extra_report_photos))
            {
                do
                {
                    ((TksaApplication) getActivity().getApplication()).getOngoingMeasurement().getExtraPhotos().add(null);
                }
                while(((TksaApplication) getActivity().getApplication()).getOngoingMeasurement().getExtraPhotos().size() < getResources().getInteger(R.integer.max_extra_report_photos));
            }
        }

    }

    @Override
    protected int getLayout()
    {
        // Layout holding the card container and the done_button looked up in onViewCreated.
        return R.layout.fragment_for_cards_with_button;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        mProceedButton = view.findViewById(R.id.done_button);
        mProceedButton.setVisibility(View.GONE);
        mProceedButton.setRippleSpeed(60f);
        setFont(getActivity(), mProceedButton, FontHelper.FontStyle.LIGHT);
        mProceedButton.getTextView().setTextSize(20);
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // The proceed button clears any current focus before sending, so a focused card input
        // loses focus first. The activity null check covers clicks that arrive after detachment.
        mProceedButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(CommonMachineInfoFragment.this.getActivity() != null && CommonMachineInfoFragment.this.getActivity().getCurrentFocus() != null)
                {
                    CommonMachineInfoFragment.this.getActivity().getCurrentFocus().clearFocus();
                }

                sendMachineInformation();
            }
        });

        // Treats a zero top margin as full-screen mode. The cast assumes the view's layout params
        // are MarginLayoutParams and throws ClassCastException otherwise.
        mFullScreen = ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).topMargin == 0;

        if(mFullScreen)
        {
            // hide the "Done Button" when the soft keyboard appears
            final View activityRootView = view.findViewById(R.id.machine_info_fragment);

            activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout()
                {
                    // Height of the whole root view minus this layout's height. A gap above 100 px
                    // is taken as the soft keyboard being open. For example, 1920 − 1100 = 820
                    // hides the button. The listener never shows the button again.
                    int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
                    if(heightDiff > 100)
                    {
                        mProceedButton.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    @Override
    protected void addCards()
    {
        // Five cards in display order. VerticalAdjustmentCard is not in this list, so onStart and
        // updateVerticalAdjustmentCard reach it only through null-checked getCard lookups.
        // DistancesCard receives mUsingTksa71 as onCreate computed it.
        addCardFragments(MachineIdCard.newInstance(),
                DistancesCard.newInstance(mUsingTksa71),
                GapCard.newInstance(),
                PhotoCard.newInstance(),
                ReportInformationCard.newInstance());
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        Log.v(TAG, "onAttach()");

        try
        {
            // Any host that does not implement the listener fails fast here, with the activity
            // named in the rethrown exception.
            mFragmentListener = (IMachineInfoFragment.IMachineInformationFragmentListener) activity;
        }
        catch(ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must implement IMachineInformationFragmentListener");
        }
    }

    /**
     * Runs on every start, so card listeners are re-registered each time. getCard returning null
     * simply skips that card's wiring.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        mValueFormatter = ValueFormatter.getInstance(getActivity());

        // set listeners for the cards events if present.
        MachineIdCard machineIdCard = getCard(MachineIdCard.class);
        if(machineIdCard != null)
        {

            machineIdCard.setListener(new MachineIdCard.OnMachineIdCardChangedInterface()
            {

                @Override
                public void onCardClicked(MachineIdCard card)
                {
                    // do nothing
                }

                @Override
                public void onMachineIdChanged(String machineId, boolean isValid)
                {
                    // A valid ID is stored on the application's Machine and re-enables the up
                    // action and dismissal by touching outside. An invalid ID disables both, so
                    // the screen cannot be left by those routes while the ID is invalid.
                    if(isValid)
                    {
                        ((TksaApplication) getActivity().getApplication()).getMachine().setMachineId(machineId);

                        changeUpState(ToolbarDialogFragment.State.ENABLED);
                        getActivity().setFinishOnTouchOutside(true);
                    }
                    else
                    {
                        changeUpState(ToolbarDialogFragment.State.DISABLED);
                        getActivity().setFinishOnTouchOutside(false);
                    }
                }

                @Override
                public void onSelectedMachine(String machineUuid)
                {
                    // Selecting an existing machine is routed through the same bundle path as
                    // fragment arguments, keyed by ARG_MACHINE_UUID, so the subclass's
                    // loadArguments does the loading.
                    Bundle arguments = new Bundle();
                    arguments.putString(ARG_MACHINE_UUID, machineUuid);

                    loadArguments(arguments);
                }

                @Override
                public void onQrCodeClicked(String qrcode)
                {
                    // Tells the host whether a QR code is already present: true for any non-empty
                    // string, false for null or empty.
                    mFragmentListener.onLaunchQrReader(!TextUtils.isEmpty(qrcode));
                }
            });
        }

        DistancesCard distancesCard = getCard(DistancesCard.class);
        if(distancesCard != null)
        {
            distancesCard.setListener(new DistancesCard.OnDistancesCardChangedListener()
            {
                @Override
                public void onCardClicked(DistancesCard card)
                {
                    // do nothing
                }

                @Override
                public void focusChanged(boolean inputHasFocus)
                {
                    mInputHasFocus = inputHasFocus;
                }

                // Each distance setter writes to the application's Machine before notifying the
                // host, so onUpdateDistances sees the new value.
                @Override
                public void onNewDistanceStoC(final double newLength)
                {
                    ((TksaApplication) getActivity().getApplication()).getMachine().setLengthSToC(newLength);
                    mFragmentListener.onUpdateDistances();
                }

                @Override
                public void onNewDistanceCtoM(final double newLength)
                {
                    ((TksaApplication) getActivity().getApplication()).getMachine().setLengthCToM(newLength);
                    mFragmentListener.onUpdateDistances();
                }

                @Override
                public void onNewDistanceMtoF1(final double newLength)
                {
                    ((TksaApplication) getActivity().getApplication()).getMachine().setLengthMToF1(newLength);
                    mFragmentListener.onUpdateDistances();
                }

                @Override
                public void onNewDistanceF1toF2(final double newLength)
                {
                    ((TksaApplication) getActivity().getApplication()).getMachine().setLengthF1ToF2(newLength);
                    mFragmentListener.onUpdateDistances();
                }

            });
        }

        GapCard gapCard = getCard(GapCard.class);
        if(gapCard != null)
        {
            gapCard.setListener(new GapCard.OnGapCardChangedListener()
            {
                @Override
                public void onCardClicked(GapCard card)
                {
                    // do nothing
                }

                // The diameter is stored on the Machine first, then onUpdateCouplingDiameter lets
                // the host react.
                @Override
                public void onDiameterChanged(final double newDiameter)
                {
                    ((TksaApplication) getActivity().getApplication()).getMachine().setCouplingDiameter(newDiameter);
                    mFragmentListener.onUpdateCouplingDiameter();
                }
            });
        }

        PhotoCard photoCard = getCard(PhotoCard.class);
        if(photoCard != null)
        {
            photoCard.setListener(new PhotoCard.OnPhotoCardChangedInterface()
            {
                @Override
                public void onCardClicked(PhotoCard card)
                {
                    // do nothing
                }

                @Override
                public void onAddPhoto()
                {
                    mFragmentListener.onPhotoRequest();
                }

                @Override
                public void onDeletePhoto()
                {
                    deletePhoto();
                }
            });
        }

        VerticalAdjustmentCard verticalAdjustmentCard = getCard(VerticalAdjustmentCard.class);
        if(verticalAdjustmentCard != null)
        {
            verticalAdjustmentCard.setListener(new VerticalAdjustmentCard.OnVerticalAdjustmentCardChangedListener()
            {
                @Override
                public void onCardClicked(VerticalAdjustmentCard card)
                {
                    // do nothing
                }

                @Override
                public void onAdjustmentMethodChanged(VerticalAdjustmentCard.AdjustmentMethod method)
                {
                    // CHOCKS maps to true, and every other method maps to false. The flag goes
                    // both to the Machine and to the "live_shims" preference, using a synchronous
                    // commit so the preference is written before the host is notified.
                    final boolean chocks = method == VerticalAdjustmentCard.AdjustmentMethod.CHOCKS;
                    ((TksaApplication) getActivity().getApplication()).getMachine().usesChocks(chocks);
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("live_shims", chocks).commit();

                    mFragmentListener.onUpdateLiveChocks();
                }
            });
        }

        ReportInformationCard reportInformationCard = getCard(ReportInformationCard.class);
        if(reportInformationCard != null)
        {
            reportInformationCard.setListener(new ReportInformationCard.OnReportInformationCardChangedListener()
            {
                @Override
                public void onCardClicked(ReportInformationCard card)
                {
                    // do nothing
                }

                @Override
                public void onReportNameChanged(final String newName)
                {
                    ((TksaApplication) getActivity().getApplication()).getOngoingMeasurement().setName(newName);
                }

                @Override
                public void onSoftfootCheckChanged(boolean isSoftfootCheck)
                {
                    ((TksaApplication) getActivity().getApplication()).getMachine().setSoftFootCheckPerformed(isSoftfootCheck);
                }

                // The card's slot index is passed unchanged to onPhotosRequest.
                @Override
                public void onAddPhoto(int index)
                {
                    mFragmentListener.onPhotosRequest(index);
                }

                @Override
                public void onDeletePhoto(int index)
                {
                    // The card's slot index selects which entry of the extra-photo list
                    // deleteExtraPhoto clears.
                    deleteExtraPhoto(index);
                }
            });
        }
        // The toolbar is configured after the card listeners, at the end of every onStart.
        setupToolbar();
    }

    private void setupToolbar()
    {
        Log.d(TAG, "@setupToolbar");
        // The Done action fills in a default ID if needed, clears focus, records
        // DONE_BUTTON_CLICKED and calls sendMachineInformation.
        setUp(getString(R.string.DoneKey),
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Log.d(TAG, "@setupToolbar button clicked ");
                        AutoResettingEditText mMachineIdText = getActivity().findViewById(R.id.machine_id_text);
                        // An empty machine ID gets a generated one from the
                        // "default_machine_id_count" counter. The current value is used, then the
                        // stored counter is incremented. For example, a count of 3 yields "ID3"
                        // and stores 4, and a missing counter yields "ID0".
                        if(mMachineIdText.getText().toString().equalsIgnoreCase(""))
                        {

                            Machine machine = ((TksaApplication) getActivity().getApplication()).getMachine();

                            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                            int machineIdIndex = sp.getInt("default_machine_id_count", 0);
                            sp.edit().putInt("default_machine_id_count", machineIdIndex + 1).commit();

                            machine.setMachineId("ID" + machineIdIndex);
                        }
                        if(CommonMachineInfoFragment.this.getActivity() != null && CommonMachineInfoFragment.this.getActivity().getCurrentFocus() != null)
                        {
                            CommonMachineInfoFragment.this.getActivity().getCurrentFocus().clearFocus();
                        }
                        Log.d(TAG, "Done button clicked");

                        // Committed synchronously, so the flag is stored before
                        // sendMachineInformation runs.
                        prefs.edit().putBoolean(DONE_BUTTON_CLICKED, true).commit();
                        sendMachineInformation();
                    }
                }
        );

        setTitle(getString(R.string.MachineInformationKey));
        setSubTitle(null);

        Drawable mDrawableQr = getResources().getDrawable(R.drawable.ic_scan_qr_white_48px);
        // The next action has an empty label. Only the third of its four drawable slots is filled,
        // with the QR icon, and clicking it asks the host to scan a QR code.
        setNext("",
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        mFragmentListener.onScanQrCode();
                    }
                },
                new Drawable[]{null, null, mDrawableQr, null});

    }

    public ValueFormatter getValueFormatter()
    {
        return mValueFormatter;
    }

    /**
     * Returns the ID text held by the machine ID card.
     */
    public String getEditText_id()
    {
        MachineIdCard machineIdCard = getCard(MachineIdCard.class);
        return machineIdCard.getEditTextId();
    }

    public abstract void setQrCode(final String qrCode);

    /**
     * Stores a photo only if the data file exists at fullPathPhotoData. Otherwise the call just
     * logs. An index of -1 means the alignment photo, which only refreshes the photo card from the
     * Machine's current photo path. Any other index replaces that extra-photo slot with a
     * ReportPicture built from the thumbnail path, so the index must be below the list size.
     */
    public void setPhotos(int index, final String fullPathPhotoThumb, final String fullPathPhotoData)
    {
        // if data is not properly created then don't add it
        File file = new File(fullPathPhotoData);
        if(file.exists())
        {
            if(index == -1)
            {
                // we are setting the photo for aligning
                updatePhotoCard();
            }
            else
            {
                // we are adding an extra report photo
                ((TksaApplication) getActivity().getApplication()).getOngoingMeasurement().getExtraPhotos().set(index, new ReportPicture(fullPathPhotoThumb, index));
                // Appends one more null slot only while the list is below max_extra_report_photos.
                // set() does not change the size, so after onCreate's padding this condition is
                // false.
                if(((TksaApplication) getActivity().getApplication()).getOngoingMeasurement().getExtraPhotos().size() < getResources().getInteger(R.integer.max_extra_report_photos))
                {
                    ((TksaApplication) getActivity().getApplication()).getOngoingMeasurement().getExtraPhotos().add(null);
                }
                updateReportInformationCard();
            }
        }
        else
        {
            Log.d(TAG, "Image not exists" + fullPathPhotoData);
        }
    }

    /**
     * Same index convention as setPhotos, with no file-existence check. With -1, the data path
     * becomes the Machine's photo. Otherwise the slot receives a ReportPicture of the data path,
     * and the index must be below the list size. The bitmap is only logged.
     */
    public void setPhoto(int index, final String fullPathPhotoData, Bitmap photoData)
    {
        Log.d(TAG, "setPhoto(" + index + ", " + fullPathPhotoData + ", " + (photoData != null ? "bitmap" : "null") + ")");

        if(index == -1)
        {
            // we are setting the photo for aligning
            ((TksaApplication) getActivity().getApplication()).getMachine().setPhotoData(fullPathPhotoData);
            updatePhotoCard();
        }
        else
        {
            // we are adding an extra report photo
            ((TksaApplication) getActivity().getApplication()).getOngoingMeasurement().getExtraPhotos().set(index, new ReportPicture(fullPathPhotoData, index));
            if(((TksaApplication) getActivity().getApplication()).getOngoingMeasurement().getExtraPhotos().size() < getResources().getInteger(R.integer.max_extra_report_photos))
            {
                ((TksaApplication) getActivity().getApplication()).getOngoingMeasurement().getExtraPhotos().add(null);
            }
            updateReportInformationCard();
        }
    }

    public abstract void updateTolerances(int alignmentType, String group, double userToleranceMin, double userToleranceMax, int lowTolWarnings);

    public abstract void updateThermalGrowthCompensation();

    protected abstract void runQueryLoader(int loaderId, Bundle args);

    /**
     * Set the arguments for the fragment.
     *
     * @param arguments
     */
    public abstract void loadArguments(final Bundle arguments);

    /**
     * False when the machine ID card is absent. Otherwise the card decides.
     */
    public boolean canSave()
    {
        MachineIdCard machineIdCard = getCard(MachineIdCard.class);
        if(machineIdCard != null)
        {
            return machineIdCard.canSave();
        }
        return false;
    }

    protected void updateMachineIdCard()
    {
        Log.d(TAG, "updateMachineIdCard()");
        Machine machine = ((TksaApplication) getActivity().getApplication()).getMachine();
        MachineIdCard machineIdCard = getCard(MachineIdCard.class);
        // The ID, UUID and raw tag are pushed into the card only when both the Machine and the
        // card exist.
        if((machine != null) && (machineIdCard != null))
        {
            machineIdCard.setMachineId(machine.getMachineId(), machine.getMachineUuid());
            machineIdCard.setQrCode(machine.getRawTag());
        }
    }

    protected void updateDistancesCard()
    {
        Log.d(TAG, "updateDistancesCard()");
        Machine machine = ((TksaApplication) getActivity().getApplication()).getMachine();
        DistancesCard distancesCard = getCard(DistancesCard.class);
        if(distancesCard != null)
        {
            distancesCard.setLengthStoC(machine.getLengthSToC());
            distancesCard.setLengthCtoM(machine.getLengthCToM());
            distancesCard.setLengthMtoF1(machine.getLengthMToF1());
            distancesCard.setLengthF1toF2(machine.getLengthF1ToF2());
            // Re-applies mUsingTksa71 together with the four lengths.
            distancesCard.setUsesTksa71(mUsingTksa71);
        }
    }

    protected void updateGapCard()
    {
        Log.d(TAG, "updateGapCard()");

        Machine machine = ((TksaApplication) getActivity().getApplication()).getMachine();

        if(machine != null)
        {
            Log.d(TAG, "mMachineUUID empty");

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // Gap card visibility follows the "angular_error_gap" preference, which defaults to
            // false (hidden).
            boolean mUseGap = sp.getBoolean("angular_error_gap", false);
            Log.d(TAG, "updateGapCard() mUseGap " + mUseGap);
            GapCard gapCard = getCard(GapCard.class);

            if(gapCard != null)
            {
                if(mUseGap)
                {
                    // Shows the card only when it is not currently visible, then refreshes its
                    // diameter from the Machine. When hidden, the diameter is left untouched.
                    if(!gapCard.isVisible())
                    {
                        FragmentManager childFragmentManager = getChildFragmentManager();
                        FragmentTransaction transaction = childFragmentManager.beginTransaction();
                        transaction.show(gapCard);
                        transaction.commit();
                    }
                    gapCard.setDiameter(machine.getCouplingDiameter());
                }
                else
                {
                    // Hides the card through the child fragment manager only if it is not already
                    // hidden, avoiding a redundant transaction.
                    if(!gapCard.isHidden())
                    {
                        FragmentManager childFragmentManager = getChildFragmentManager();
                        FragmentTransaction transaction = childFragmentManager.beginTransaction();
                        transaction.hide(gapCard);
                        transaction.commit();
                    }
                }
            }
        }
    }

    protected void updatePhotoCard()
    {
        Log.d(TAG, "updatePhotoCard() ");
        Machine machine = ((TksaApplication) getActivity().getApplication()).getMachine();
        PhotoCard photoCard = getCard(PhotoCard.class);
        if((machine != null) && (photoCard != null))
        {
            // An empty or null photo path clears the card. A non-empty path is shown only if the
            // file exists; if the file is missing, the card keeps whatever it showed before.
            if(TextUtils.isEmpty(machine.getPhotoData()))
            {
                Log.d(TAG, "photo data  null @updatephotocard " + machine.getPhotoData() + " " + TextUtils.isEmpty(machine.getPhotoData()));
                photoCard.removePhoto();
            }
            else
            {
                File photoFile = new File(machine.getPhotoData());
                if(photoFile.exists())
                {
                    Log.d(TAG, "photo data not null @updatephotocard " + machine.getPhotoData());
                    photoCard.setPhoto(machine.getPhotoData(), null);
                }
            }
        }
    }

    protected void updateVerticalAdjustmentCard()
    {
        Log.d(TAG, "updateVerticalAdjustmentCard()");
        Machine machine = ((TksaApplication) getActivity().getApplication()).getMachine();
        VerticalAdjustmentCard verticalAdjustmentCard = getCard(VerticalAdjustmentCard.class);
        if((machine != null) && (verticalAdjustmentCard != null))
        {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // The card's method comes from the "selected_adjustment_chocks" preference: true
            // selects CHOCKS, and false or a missing value selects SHIMS.
            final boolean useChocks = preferences.getBoolean("selected_adjustment_chocks", false);
            if(useChocks)
            {
                verticalAdjustmentCard.setAdjustmentMethod(VerticalAdjustmentCard.AdjustmentMethod.CHOCKS);
            }
            else
            {
                verticalAdjustmentCard.setAdjustmentMethod(VerticalAdjustmentCard.AdjustmentMethod.SHIMS);
            }
        }
    }

    protected void updateReportInformationCard()
    {
        Log.d(TAG, "updateReportInformationCard()");
        Machine machine = ((TksaApplication) getActivity().getApplication()).getMachine();
        CommonReport report = ((TksaApplication) getActivity().getApplication()).getOngoingMeasurement();

        ReportInformationCard reportInformationCard = getCard(ReportInformationCard.class);
        // The report name and the extra-photo list come from the ongoing measurement, while the
        // soft-foot flag comes from the Machine. The null check covers only the Machine and the
        // card.
        if((machine != null) && (reportInformationCard != null))
        {
            reportInformationCard.setReportName(report.getName());
            reportInformationCard.setSoftfootCheckPerformed(machine.isSoftFootCheckPerformed());
            reportInformationCard.updatePhotosList(((TksaApplication) getActivity().getApplication()).getOngoingMeasurement().getExtraPhotos());
        }
    }

    /**
     * Deletes the alignment photo with undo. The Machine's path is cleared and the card refreshed
     * immediately. The file on disk is deleted only when the snackbar hides without undo, because
     * the undo handler first removes the hide listener and then restores the saved absolute path.
     */
    private void deletePhoto()
    {
        Log.d(TAG, "Delete Photo");
        final Machine machine = ((TksaApplication) getActivity().getApplication()).getMachine();

        Log.d(TAG, "Delete Photo" + machine.getPhotoData());

        final File file;
        // With no stored path, file stays null and the hide listener deletes nothing.
        if(!TextUtils.isEmpty(machine.getPhotoData()))
        {
            Log.d(TAG, "Delete Photo photo data not null");
            ImageHelper.generateFullPath(getActivity(), machine.getPhotoData());
            file = new File(machine.getPhotoData());
        }
        else
        {
            Log.d(TAG, "Delete Photo photo data not null in else ");
            file = null;
        }

        // delete the actual photo data in the machine
        ((TksaApplication) getActivity().getApplication()).getMachine().setPhotoData(null);
        // configure an onHide listener to clean the photo data data
        mUndoDeleteSnackbar = new MySnackbar(getActivity(), getResources().getString(R.string.ImageRemovedKey), getResources().getString(R.string.UndoKey),
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Don't remove the photos
                        mUndoDeleteSnackbar.setOnhideListener(null);
                        // The undo click and hide handlers change state only while the fragment is
                        // attached, since both reach the activity.
                        if(CommonMachineInfoFragment.this.isAdded())
                        {

                            Log.d(TAG, "Inside if undo clicked " + file.getAbsolutePath());
                            machine.setPhotoData(file.getAbsolutePath());
                            updatePhotoCard();
                        }
                    }
                });

        mUndoDeleteSnackbar.setOnhideListener(new MySnackbar.OnHideListener()
        {
            @Override
            public void onHide()
            {
                // delete the photos data
                if(file != null)
                {
                    // A failed delete is only logged, and the path is still cleared afterwards.
                    if(!file.delete())
                    {
                        Log.d(TAG, "Unable to delete " + machine.getPhotoData());
                    }

                    if(CommonMachineInfoFragment.this.isAdded())
                    {
                        Log.d(TAG, "Inside if undo hides " + file.getAbsolutePath());
                        ((TksaApplication) getActivity().getApplication()).getMachine().setPhotoData(null);
                        updatePhotoCard();
                    }
                }
            }
        });

        // Refreshes before showing the snackbar, so the photo disappears from the card right away.
        updatePhotoCard();
        mUndoDeleteSnackbar.show();
    }

    private void deleteExtraPhoto(final int index)
    {
        // Indexes at or past the list size are ignored.
        if(index < ((TksaApplication) getActivity().getApplication()).getOngoingMeasurement().getExtraPhotos().size())
        {
            // Removes the entry and re-inserts null at the same index, so the list size and the
            // positions of the other photos stay fixed. For example, deleting slot 1 of [a, b, c,
            // null] gives [a, null, c, null].
            ReportPicture picData = (ReportPicture) ((TksaApplication) getActivity().getApplication()).getOngoingMeasurement().getExtraPhotos().remove(index);
            ((TksaApplication) getActivity().getApplication()).getOngoingMeasurement().getExtraPhotos().add(index, null);
            final ReportPicture finalPicData = picData;

            final File file;
            if(!TextUtils.isEmpty(finalPicData.getPhotoData()))
            {
                // The stored photo path is converted to a full file path with ImageHelper before
                // the File is built. An empty path leaves file null, so nothing is deleted on
                // hide.
                String fullPath = ImageHelper.generateFullPath(getActivity(), finalPicData.getPhotoData());
                file = new File(fullPath);
            }
            else
            {
                file = null;
            }

            // configure an onHide listener to clean the photo data data
            mUndoDeleteSnackbar = new MySnackbar(getActivity(), getResources().getString(R.string.ImageRemovedKey), getResources().getString(R.string.UndoKey),
                    new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // Don't remove the photos
                            mUndoDeleteSnackbar.setOnhideListener(null);
                            if(CommonMachineInfoFragment.this.isAdded())
                            {
                                ((TksaApplication) getActivity().getApplication()).getOngoingMeasurement().getExtraPhotos().set(index, finalPicData);
                                updateReportInformationCard();
                            }
                        }
                    });
            mUndoDeleteSnackbar.setOnhideListener(new MySnackbar.OnHideListener()
            {
                @Override
                public void onHide()
                {
                    // delete the photos data
                    if(file != null)
                    {
                        // Runs only if undo was not pressed, because undo clears this listener
                        // first. A failed delete is logged as a warning.
                        if(!file.delete())
                        {
                            Log.w(TAG, "Unable to delete " + finalPicData.getPhotoData());
                        }
                        if(CommonMachineInfoFragment.this.isAdded())
                        {
                            updateReportInformationCard();
                        }
                    }
                }
            });

            // The list already holds null at this index, so this refresh removes the photo from
            // the card before the snackbar appears.
            updateReportInformationCard();
            mUndoDeleteSnackbar.show();
        }
    }

    /**
     * Called from both the proceed button and the toolbar Done action, after focus has been
     * cleared in each.
     */
    public abstract void sendMachineInformation();
}
