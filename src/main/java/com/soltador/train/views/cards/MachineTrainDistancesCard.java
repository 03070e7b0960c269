/*
 * Builds an Android fragment card where the user enters distances along a machine train, shown as
 * a horizontal strip of numbered components joined by lettered couplings, each with its own
 * numeric inputs. The coupling count decides the layout. updateViews rebuilds the strip, along
 * with parallel arrays of inputs and stored values, whenever that count changes. The coupling
 * chosen by key also gets sensor-to-coupling and coupling-to-machine inputs. User edits arrive
 * through onValueChanged, are stored only when they differ, and are passed to the registered
 * listener, while the public setters push values in without notifying it. Card clicks and focus
 * changes go to the same listener, and the coupling key takes effect only at the next rebuild.
 */
package com.soltador.train.views.cards;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soltador.common.fragment.FontHandlingFragment;
import com.soltador.common.helper.FontHelper;
import com.soltador.common.helper.UnitTextHelper;
import com.soltador.common.view.SKFEditText;
import com.soltador.train.R;
import com.soltador.utilities.Log;
import com.soltador.utilities.ValueFormatter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MachineTrainDistancesCard extends FontHandlingFragment implements SKFEditText.ISKFEditText {

	public static final String TAG = "MachineTrainDistancesCard";
	
	
	private static final String ARG_COUPLINGS = "ARG_COUPLINGS";
	private static final String ARG_COUPLING_KEY = "ARG_COUPLING_KEY";
	protected static final String ARG_REVERSE_SIDE = "ARG_REVERSE_SIDE";

	/**
	 * Packs the side flag, the zero-based key of the coupling that gets the extra inputs (0 is
	 * coupling A) and the coupling count into the arguments bundle, which onCreate and
	 * onCreateView read back.
	 */
	public static MachineTrainDistancesCard newInstance(boolean reverse, int startCouplingKey, int couplings){
		Log.v(TAG, "newInstance() " + reverse + " " + startCouplingKey + " " + couplings);
		Bundle args = new Bundle();
		args.putBoolean(ARG_REVERSE_SIDE, reverse);
		args.putInt(ARG_COUPLING_KEY, startCouplingKey);
		args.putInt(ARG_COUPLINGS, couplings);


		MachineTrainDistancesCard fragment = new MachineTrainDistancesCard();
		fragment.setArguments(args);
		
		return fragment;
	}
	
	
	private int mCouplings;
	private int mCoupling;
	private double mDistanceCtoM, mDistanceStoC;
	/**
	 * Stored values indexed like mDistanceInputs: for component k, 3k holds its inner distance,
	 * 3k+1 the distance to the next coupling and 3k+2 the distance from that coupling to component
	 * k+1; with N couplings both arrays hold 3N+1 entries.
	 */
	private double[] mDistances;
	private SKFEditText[] mDistanceInputs;
	private SKFEditText mDistanceStoCInput, mDistanceCtoMInput;

	private LinearLayout mDistancesContainer;
	private HorizontalScrollView mScroller;
	private OnMachineTrainDistancesCardChangedListener mListener;
	/**
	 * Last focus state reported to the listener, kept so only changes are passed on.
	 */
	protected boolean mHasFocus;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v(TAG, "onCreate()");
		
		if (getArguments() != null) {
			if (getArguments().containsKey(ARG_COUPLING_KEY))
				mCoupling = getArguments().getInt(ARG_COUPLING_KEY);
		}
		
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.v(TAG, "onCreateView()");
		View v = inflater.inflate(R.layout.machine_train_distances_card, container, false);
		
		LinearLayout child = (LinearLayout) v.findViewById(R.id.distance_container);
		
		mScroller = (HorizontalScrollView) child.findViewById(R.id.scrollview);
		mDistancesContainer = (LinearLayout) mScroller.findViewById(R.id.container);
		
		
		// mCoupling must already be read from the arguments in onCreate, because building the
		// views uses it to pick which coupling shows the S-to-C and C-to-M inputs.
		// A new view starts with an empty container, so the count is reset to rebuild it.
		mCouplings = 0;
		setCouplings(getArguments().getInt(ARG_COUPLINGS));
		
		return v;
	}
	
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Log.v(TAG, "onViewCreated()");
		
		view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mListener != null)
					mListener.onCardClicked(MachineTrainDistancesCard.this);
			}
		});
		
		setFont(view.findViewById(R.id.title), FontHelper.FontStyle.MEDIUM);
	
		
		TextView unit = (TextView) setFont(view.findViewById(R.id.length_unit), FontHelper.FontStyle.LIGHT);
		unit.setText(UnitTextHelper.getDistanceUnitText(getActivity()));
	}


	@Override
	public void onValueChanged(SKFEditText view, String debugText, double note) {
		Log.v(TAG, "onValueChanged() " + debugText + " " + note);

		// Dispatch by which input fired: the two coupling inputs first, otherwise the input's
		// position in mDistanceInputs, which is also the index given to onNewDistance.
		if (mDistanceStoCInput.equals(view)) {
			updateStoCDistance(note);

		} else if (mDistanceCtoMInput.equals(view)) {
			updateCtoMDistance(note);

		} else {

			int index = -1;
			for (int i = 0; i < mDistanceInputs.length; i++) {
				if (mDistanceInputs[i].equals(view)) {
					index = i;
					break;
				}
			}

			Log.v(TAG, "..with index " + index);

			// Double.compare treats two NaNs as equal and 0.0 and -0.0 as different, so only a
			// real change is stored, written back into the input and reported.
			if (Double.compare(note, mDistances[index]) != 0) {
				mDistances[index] = note;
				view.setValue(mDistances[index]);
				if (mListener != null) {
					mListener.onNewDistance(index, mDistances[index]);
				}
			}
		}
	}

	/**
	 * Read on every filter call, so a change of unit setting applies to the next keystroke without
	 * a rebuild.
	 */
	private boolean isMetric() {
		return ValueFormatter.getInstance(getActivity()).resolveSystemDefaultUnit() == ValueFormatter.DisplayUnit.METRIC;
	}

	@Override
	public void onFocusChanged(SKFEditText etp, boolean hasFocus) {
		Log.v(TAG, "onFocusChanged() " + hasFocus);
		// The card has focus while any of its inputs has focus
		boolean newFocus = false;

		boolean subFocus = false;
		for (SKFEditText et : mDistanceInputs) {
			if (et.hasFocus()) {
				subFocus = true;
				break;
			}
		}
		if (!subFocus) {
			if (mDistanceStoCInput.hasFocus() || mDistanceCtoMInput.hasFocus())
				subFocus = true;
		}

		if (subFocus)
			newFocus = true;

		if (newFocus != mHasFocus) {
			mHasFocus = newFocus;
			if (mListener != null) {
				mListener.onFocusChanged(mHasFocus);
			}
		}

	}
	
	
	/**
	 * tempIndex is a child position in the container (even for components, odd for couplings); a
	 * position past the end falls back to the last child.
	 */
	private void scrollToChild(int tempIndex) {
		Log.d(TAG, "scrollToChild() " + tempIndex);
		
		View v = null;
		// Stops at the child at tempIndex, the coupling to centre.
		int min = Math.min(tempIndex + 1, mDistancesContainer.getChildCount());
		for (int i = 0; i < min; i++) {
			v = mDistancesContainer.getChildAt(i);
		}
		
		Rect scrollBounds = new Rect();
		mScroller.getGlobalVisibleRect(scrollBounds);
		Rect childBounds = new Rect();
        v.getGlobalVisibleRect(childBounds);
        // Example: a scroller centre at x=540 and a child centre at x=900 give diff=-360, so the
        // content scrolls 360 pixels and the child ends centred.
        float diff = scrollBounds.exactCenterX() - childBounds.exactCenterX();
        
		mScroller.smoothScrollBy((int)-diff, 0);
	}
	
	/**
	 * Bound to the letter badge of each coupling; it holds that coupling's child position so a tap
	 * centres it.
	 */
	private class QuickJumpListener implements View.OnClickListener {
		
		int mIndex = 0;
		
		private QuickJumpListener(int index) {
			this.mIndex = index;
		}

		@Override
		public void onClick(View v) {
			Log.v(TAG, "QuickJumpListener:onClick()");
			scrollToChild(mIndex);
		}
		
	}

	
	/**
	 * Serves user edits only: it stores the value, writes it back into the input and notifies the
	 * listener when it changed, while setCouplingDistance sets outside values without notifying.
	 */
	private void updateStoCDistance(double newDistance) {
		Log.d(TAG, "updateStoCDistance() " + newDistance);
		if (Double.compare(newDistance, mDistanceStoC) != 0) {
			mDistanceStoC = newDistance;
			mDistanceStoCInput.setValue(mDistanceStoC);
			if(mListener != null)
				mListener.onNewStoCDistance(mDistanceStoC);
		}
	}
	
	
	/**
	 * Same rule as updateStoCDistance, for the coupling-to-machine value.
	 */
	private void updateCtoMDistance(double newDistance) {
		Log.d(TAG, "updateCtoMDistance() " + newDistance);
		if (Double.compare(newDistance, mDistanceCtoM) != 0) {
			mDistanceCtoM = newDistance;
			mDistanceCtoMInput.setValue(mDistanceCtoM);
			if(mListener != null)
				mListener.onNewCtoMDistance(mDistanceCtoM);
		}
	}
	
	
	private void updateViews() {
		Log.v(TAG, "updateViews() " + mCouplings);

		// Rebuilding drops the old children and, below, replaces both arrays, so every stored
		// distance restarts at zero and must be set again.
		if (mDistancesContainer.getChildCount() > 0)
			mDistancesContainer.removeAllViews();
		
		// Example with 2 couplings: 3 components, 5 children alternating component, coupling,
		// component, coupling, component, and 3+4=7 inputs.
		int max = mCouplings + 1; // Number of machine components
		int total = max + mCouplings; // Number of UI elements
		
		mDistances = new double[max + (mCouplings * 2)];
		mDistanceInputs = new SKFEditText[max + (mCouplings * 2)];
		
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View v;
		int index = 0;
		for (int i = 0; i < total; i++) {
			// Even positions are components numbered (i/2)+1, with the first and last using their
			// own end layouts; odd positions are couplings lettered 'A'+i/2.
			if (i%2 == 0) {
				int number = (i/2) + 1;
				
				if (i == 0) {					
					v = inflater.inflate(R.layout.machine_component_start, mDistancesContainer, false);
					
				} else if (i == total-1){
					v = inflater.inflate(R.layout.machine_component_end, mDistancesContainer, false);
					
				} else {
					v = inflater.inflate(R.layout.machine_component, mDistancesContainer, false);
				}
				
				// Components add one input and couplings two, in strip order, which yields the 3k,
				// 3k+1, 3k+2 layout that setComponentDistance relies on.
				mDistanceInputs[index++] = (SKFEditText) v.findViewById(R.id.distance_f1_f2);
				
				TextView label = (TextView) setFont(v.findViewById(R.id.number), FontHelper.FontStyle.BOLD);
				label.setText(Integer.toString(number));
				
			} else {
				final int tempIndex = i;
				v = inflater.inflate(R.layout.machine_coupling, mDistancesContainer, false);
				
				TextView key = (TextView) setFont(v.findViewById(R.id.coupling_key), FontHelper.FontStyle.BOLD);
				key.setText(Character.toString((char) ('A' + (i/2))));
				View keyContainer = v.findViewById(R.id.coupling_key_container);
				keyContainer.setOnClickListener(new QuickJumpListener(tempIndex));
				
				mDistanceInputs[index++] = (SKFEditText) v.findViewById(R.id.distance_f2_c);
				mDistanceInputs[index++] = (SKFEditText) v.findViewById(R.id.distance_c_f1);
				
				int coupling = (i/2);
				// Only the coupling whose zero-based position equals the key gets the visible
				// units and the two extra inputs; with key 1 this is coupling B at child position
				// 3.
				if (coupling == mCoupling) {
					v.findViewById(R.id.units).setVisibility(View.VISIBLE);
					
					mDistanceStoCInput = (SKFEditText) v.findViewById(R.id.distance_s_to_c);
					InputFilter[] intfil = new InputFilter[1];

					// Returning null keeps the inserted text and returning an empty string drops
					// all of it; deletions, where end is not past start, always pass, and metric
					// allows digits only.
					intfil[0] = new InputFilter() {

						@Override
						public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
							char[] chars = new char[0];
							if (end > start) {
								if (isMetric()) {
									chars = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};
								} else {
									android.util.Log.d(TAG, "filter: else imperial");
									// The check looks at the text as it would be after this edit:
									// digits, at most one point and one decimal. An empty field
									// (as setText sees it) takes digits and points, so the
									// formatted values, which have two decimals, are shown.
									String regexNumber = "[0-9]*(\\.[0-9]?)?";
									Pattern regexOne = Pattern.compile(regexNumber);
									Matcher matcher = regexOne.matcher(new StringBuilder(dest).replace(dstart, dend, source.subSequence(start, end).toString()));

									if (dest.length() == 0 || matcher.matches()) {
										android.util.Log.d(TAG, "filter: matcher matches");
										chars = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9','.'};
									}
								}

								// One disallowed character rejects the whole insertion; in
								// imperial mode a result that breaks the pattern leaves the set
								// empty, so typing 4 after 12.3 (giving 12.34) is refused.
								for (int i = start; i < end; i++) {
									if (!new String(chars).contains(String.valueOf(source.charAt(i)))) {
										return "";
									}
								}
							}
							return null;
						}
					};

					// The same filter array is shared by both coupling inputs.
					mDistanceStoCInput.setFilters(intfil);

					mDistanceStoCInput.setVisibility(View.VISIBLE);
					
					mDistanceCtoMInput = (SKFEditText) v.findViewById(R.id.distance_c_to_m);
					mDistanceCtoMInput.setFilters(intfil);
					mDistanceCtoMInput.setVisibility(View.VISIBLE);
					
					// Scroll to position after 1.2 seconds
					new Handler().postDelayed(new Runnable() {
						
						@Override
						public void run() {
							scrollToChild(tempIndex);
						}
					}, 1200);
				}
			}
			
			mDistancesContainer.addView(v);
			
			
		}
		
		// Registered after the loop, since the coupling inputs and the full input array exist only
		// once every child is built.
		mDistanceStoCInput.registerListener(this);
		mDistanceCtoMInput.registerListener(this);
		
		for (SKFEditText et : mDistanceInputs)
			et.registerListener(this);

		// Every component and coupling input gets the same entry rule as the two extra coupling
		// inputs.
		for (SKFEditText dt : mDistanceInputs) {
			InputFilter[] inputFilters = new InputFilter[1];

			inputFilters[0] = new InputFilter() {

				@Override
				public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
					char[] chars = new char[0];
					if (end > start) {
						if (isMetric()) {
							chars = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};
						} else {
							String regexNumber = "[0-9]*(\\.[0-9]?)?";
							Pattern regexOne = Pattern.compile(regexNumber);
							Matcher matcher = regexOne.matcher(new StringBuilder(dest).replace(dstart, dend, source.subSequence(start, end).toString()));
							if (dest.length() == 0 || matcher.matches()) {
								chars = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '.'};
							}
						}

						for (int i = start; i < end; i++) {
							if (!new String(chars).contains(String.valueOf(source.charAt(i)))) {
								return "";
							}
						}
					}
					return null;
				}
			};
			dt.setFilters(inputFilters);
		}
	}
	
	
	/**
	 * Set initial distances for machine
	 * 
	 * @param index The index of the component, with first component as 0
	 * @param distanceCtoF1 The distance from the preceding coupling to the component
	 * @param distanceF1toF2 The distance inside the machine component
	 * @param distanceF2toC The coupling distance from component to coupling
	 * @throws RuntimeException in case the component index doesn't exist
	 */
	public void setComponentDistance(int index, double distanceCtoF1, double distanceF1toF2, double distanceF2toC) throws RuntimeException {
		Log.d(TAG, "setComponentDistance() " + index + " " + distanceCtoF1 + " " + distanceF1toF2 + " " + distanceF2toC);
		// Valid component indices run from 0 to mCouplings.
		if (index >= mCouplings + 1)
			throw new RuntimeException("The selected component doesn't exist, only " + (mCouplings + 1) + " components are available in the current Machine Train");
		
		// Example with 2 couplings and index 1: positions 2, 3 and 4; index 0 gives -1 for the
		// preceding distance, and the last component's following index equals the array length,
		// both of which are skipped.
		int indexF2toF1 = (index * 3) - 1;
		int indexF1toF2 = (index * 3);
		int indexF2toC = (index * 3) + 1;
		
		// Verify distances are only updated if needed
		if (indexF2toF1 > -1) {
			double compare = mDistanceInputs[indexF2toF1].getValue();
			// A value is written when it differs from the stored one or when the input shows
			// something else, so a stale input is rewritten even if the number is unchanged; the
			// listener is not told.
			if (Double.compare(distanceCtoF1, mDistances[indexF2toF1]) != 0 ||
					Double.compare(compare, mDistances[indexF2toF1]) != 0) {
				mDistances[indexF2toF1] = distanceCtoF1;
				mDistanceInputs[indexF2toF1].setValue(distanceCtoF1);
			}
		}
		
		double compare = mDistanceInputs[indexF1toF2].getValue();
		if (Double.compare(distanceF1toF2, mDistances[indexF1toF2]) != 0 ||
				Double.compare(compare, mDistances[indexF1toF2]) != 0) {
			mDistances[indexF1toF2] = distanceF1toF2;
			mDistanceInputs[indexF1toF2].setValue(distanceF1toF2);
		}
		
		if (indexF2toC < mDistances.length) {
			compare = mDistanceInputs[indexF2toC].getValue();
			if (Double.compare(distanceF2toC, mDistances[indexF2toC]) != 0 ||
					Double.compare(compare, mDistances[indexF2toC]) != 0) {
				mDistances[indexF2toC] = distanceF2toC;
				mDistanceInputs[indexF2toC].setValue(distanceF2toC);
			}
		}
	}
	

	
	/**
	 * Set initial distances for selected coupling
	 * 
	 * @param distanceStoC The sensor distance from outer side to selected coupling
	 * @param distanceCtoM The distance from coupling to other side
	 */
	public void setCouplingDistance(double distanceStoC, double distanceCtoM) {
		Log.d(TAG, "setCouplingDistance() " + distanceStoC + " " + distanceCtoM);

		
		// Works on the coupling inputs built by updateViews and follows the same write rule as
		// setComponentDistance, without notifying the listener.
		double compare1 = mDistanceStoCInput.getValue();
		double compare2 = mDistanceCtoMInput.getValue();
		if (Double.compare(distanceStoC, mDistanceStoC) != 0 ||
				Double.compare(compare1, mDistanceStoC) != 0) {
			mDistanceStoC = distanceStoC;
			mDistanceStoCInput.setValue(distanceStoC);
		}
		if (Double.compare(distanceCtoM, mDistanceCtoM) != 0 ||
				Double.compare(compare2, mDistanceCtoM) != 0) {
			mDistanceCtoM = distanceCtoM;
			mDistanceCtoMInput.setValue(distanceCtoM);
		}
	}
	
	
	/**
	 * Only records the key; the extra inputs move to that coupling at the next rebuild in
	 * updateViews.
	 */
	public void setCoupling(int startCouplingKey) {
		Log.d(TAG, "setCoupling() " + startCouplingKey);
		if (startCouplingKey != mCoupling)
			mCoupling = startCouplingKey;
	}
	
	
	public void setListener(OnMachineTrainDistancesCardChangedListener listener) {
		Log.v(TAG, "setListener()");
		mListener = listener;
	}
	
	
	/**
	 * A call with the current count does nothing; any other count rebuilds the strip, which needs
	 * the container found in onCreateView.
	 */
	public void setCouplings(int couplings) {
		Log.d(TAG, "setCouplings(" + couplings + ")");
		if (couplings == mCouplings)
			return;
		
		mCouplings = couplings;
		updateViews();
	}
	
	
	/**
	 * onNewDistance takes an index in the 3k layout, and the two coupling callbacks fire only for
	 * user edits, not for the public setters.
	 */
	public interface OnMachineTrainDistancesCardChangedListener {
		
		public void onCardClicked(MachineTrainDistancesCard fragment);
		
		public void onNewDistance(int index, double note);
		
		public void onNewStoCDistance(double note);
		
		public void onNewCtoMDistance(double note);
		
		public void onFocusChanged(boolean newFocus);
		
	}

}
