/*
 * Shows a horizontal strip of numbered machine components with lettered couplings between them,
 * and gives only the selected coupling two numeric inputs for its two distances. The coupling
 * count and selected coupling key come from the fragment arguments; onCreateView builds the strip
 * through setCouplings and updateViews, and once laid out the strip is scrolled to center the
 * selected coupling. Edits arrive through onValueChanged, are stored in the distance fields and
 * reported to the listener. setCouplingDistance fills the same fields and inputs without
 * reporting. Focus from both inputs is merged into a single card-level focus state.
 */
package com.soltador.train.views.cards;

import android.graphics.Rect;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soltador.common.fragment.FontHandlingFragment;
import com.soltador.common.helper.FontHelper;
import com.soltador.common.helper.UnitTextHelper;
import com.soltador.common.view.NonScrollableHorizontalScrollView;
import com.soltador.common.view.SKFEditText;
import com.soltador.train.R;
import com.soltador.utilities.Log;
import com.soltador.utilities.ValueFormatter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MeasuringUnitDistancesCard extends FontHandlingFragment implements SKFEditText.ISKFEditText {
	public static final String TAG = MeasuringUnitDistancesCard.class.getSimpleName();

	private static final String ARG_COUPLINGS = "ARG_COUPLINGS";
	private static final String ARG_COUPLING_KEY = "ARG_COUPLING_KEY";

	protected static final String ARG_REVERSE_SIDE = "ARG_REVERSE_SIDE";

	/**
	 * Last combined focus state reported to the listener, so a change is only reported when either
	 * input gains or both lose focus.
	 */
	protected boolean mHasFocus;
	/**
	 * Number of couplings the strip was last built for; setCouplings compares against it to skip
	 * rebuilding for an unchanged count.
	 */
	private int mCouplings;
	private double mDistanceStoC;
	private double mDistanceCtoM;

	private SKFEditText mDistanceStoCInput;
	private SKFEditText mDistanceCtoMInput;
	private LinearLayout mDistancesContainer;
	private NonScrollableHorizontalScrollView mScroller;
	/**
	 * Zero-based index of the selected coupling; it is matched against the coupling counter in
	 * updateViews and mapped to a strip index for scrolling.
	 */
	private int mCoupling;
	private OnMeasuringUnitDistancesCardChangedListener mListener;

	/**
	 * @param reverseSide 	  Stored in the arguments as the reverse side flag.
	 * @param couplingKey     The key of the selected coupling.
	 * @param couplingsCounts The amount of couplings the train consists of.
	 * @return A new instance of fragment MeasuringUnitDistancesCard.
	 */
	public static MeasuringUnitDistancesCard newInstance(boolean reverseSide, int couplingKey, int couplingsCounts) {
		Log.v(TAG, "newInstance() " + reverseSide + " " + couplingKey + " " + couplingsCounts);

		Bundle arguments = new Bundle();
		arguments.putBoolean(ARG_REVERSE_SIDE, reverseSide);
		arguments.putInt(ARG_COUPLING_KEY, couplingKey);
		arguments.putInt(ARG_COUPLINGS, couplingsCounts);

		MeasuringUnitDistancesCard fragment = new MeasuringUnitDistancesCard();
		fragment.setArguments(arguments);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v(TAG, "onCreate()");

		// Without the key the selected coupling stays at its default of 0, the first coupling.
		if (getArguments() != null) {
			if (getArguments().containsKey(ARG_COUPLING_KEY)) {
				mCoupling = getArguments().getInt(ARG_COUPLING_KEY);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		Log.v(TAG, "onCreateView()");
		View view = inflater.inflate(R.layout.measuring_unit_distances_card, container, false);

		// overlays distances on top.
		LinearLayout distanceContainer = (LinearLayout) view.findViewById(R.id.distance_container);
		mScroller = (NonScrollableHorizontalScrollView) distanceContainer.findViewById(R.id.scrollview);
		mScroller.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false leaves the touch unconsumed, so the scroll view's own touch
				// handling still runs.
				return false;
			}
		});

		mDistancesContainer = (LinearLayout) mScroller.findViewById(R.id.container);
		// Runs before onViewCreated, so the strip is built as soon as the view is inflated.
		// A new view starts empty, so the stored count is reset to rebuild the strip into it.
		mCouplings = 0;
		setCouplings(getArguments().getInt(ARG_COUPLINGS));

		return view;
	}


	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);
		Log.v(TAG, "onViewCreated()");

		// A click on the card's root is forwarded to the listener together with this card.
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onCardClicked(MeasuringUnitDistancesCard.this);
				}
			}
		});

		setFont(v.findViewById(R.id.title), FontHelper.FontStyle.MEDIUM);

		TextView unitText = (TextView) setFont(v.findViewById(R.id.length_unit), FontHelper.FontStyle.LIGHT);
		// The unit label is filled from UnitTextHelper, so the inputs are read in the unit it
		// reports.
		String unit = UnitTextHelper.getDistanceUnitText(getActivity());
		unitText.setText(unit);

	}

	@Override
	public void onValueChanged(SKFEditText view, String value, double newValue) {
		Log.v(TAG, "onValueChanged() " + value + " " + newValue);

		// The two inputs are told apart by which view sent the change, and each has its own update
		// path.
		if (mDistanceStoCInput.equals(view)) {
			updateStoCDistance(newValue);
		} else if (mDistanceCtoMInput.equals(view)) {
			updateCtoMDistance(newValue);
		}
	}

	@Override
	public void onFocusChanged(SKFEditText view, boolean hasFocus) {
		Log.v(TAG, "onFocusChanged() " + hasFocus);

		// The view argument is ignored and both inputs are asked directly, so focus moving from
		// one input to the other keeps the card focused and reports nothing.
		boolean newInnerFocus = mDistanceStoCInput.hasFocus() || mDistanceCtoMInput.hasFocus();

		if (newInnerFocus != mHasFocus) {
			mHasFocus = newInnerFocus;
			if (mListener != null) {
				mListener.onFocusChanged(newInnerFocus);
			}
		}
	}

	private boolean isMetric() {
		return ValueFormatter.getInstance(getActivity())
				.resolveSystemDefaultUnit() == ValueFormatter.DisplayUnit.METRIC;
	}

	private void updateViews() {
		Log.v(TAG, "updateViews() " + mCouplings);

		// Clears the previous strip so a new coupling count does not append to the old children.
		if (mDistancesContainer.getChildCount() > 0) {
			mDistancesContainer.removeAllViews();
		}

		// Couplings sit between components, so n couplings need n + 1 components: for 2 couplings
		// this gives 5 children, laid out as component, coupling, component, coupling, component.
		final int children = mCouplings + 1 + mCouplings;

		LayoutInflater inflater = LayoutInflater.from(getActivity());
		int couplingCounter = 0;

		for (int i = 0; i < children; i++) {
			final View child;
			// add machine component
			if (i % 2 == 0) {
				if (i == 0) {
					child = inflater.inflate(R.layout.machine_component_start, mDistancesContainer, false);
					child.findViewById(R.id.machineinfodistances_overlay_left).setVisibility(View.GONE);
				} else if (i == children - 1) {
					child = inflater.inflate(R.layout.machine_component_end, mDistancesContainer, false);
					child.findViewById(R.id.machineinfodistances_overlay_right).setVisibility(View.GONE);
				} else {
					child = inflater.inflate(R.layout.machine_component, mDistancesContainer, false);
				}
				//remove overlay in the same row
				child.findViewById(R.id.overlay).setVisibility(View.GONE);
				//remove distance between f1 and f2
				child.findViewById(R.id.distance_f1_f2).setVisibility(View.GONE);

				// Component numbers start at 1, so indices 0, 2 and 4 show 1, 2 and 3.
				int componentValue = (i / 2) + 1;
				TextView number = (TextView) child.findViewById(R.id.number);
				number = (TextView) setFont(number, FontHelper.FontStyle.BOLD);
				number.setText(Integer.toString(componentValue));
			}
			// add coupling
			else {
				child = inflater.inflate(R.layout.machine_coupling, mDistancesContainer, false);

				// Set key
				final TextView couplingKey = (TextView) setFont(child.findViewById(R.id.coupling_key), FontHelper.FontStyle.BOLD);
				// Coupling keys are letters counted from 'A' (character 65), so the first coupling
				// shows A and the third shows C.
				couplingKey.setText(Character.toString((char) (65 + couplingCounter)));

				// Remove old indicators.
				child.findViewById(R.id.overlay_left).setVisibility(View.INVISIBLE);
				child.findViewById(R.id.overlay_right).setVisibility(View.INVISIBLE);
				child.findViewById(R.id.distance_f2_c).setVisibility(View.INVISIBLE);
				child.findViewById(R.id.distance_c_f1).setVisibility(View.INVISIBLE);

				// Has it been selected?
				if (couplingCounter == mCoupling) {
					child.findViewById(R.id.units).setVisibility(View.VISIBLE);

					mDistanceStoCInput = (SKFEditText) child.findViewById(R.id.distance_s_to_c);
					// One filter instance is shared by both inputs; it returns null to accept an
					// insertion unchanged and an empty string to reject the whole insertion.
					InputFilter[] filterInput = new InputFilter[]{ new InputFilter() {
						public CharSequence filter(CharSequence src, int start,
												   int end, Spanned dst, int dstart, int dend) {
							// Only insertions are checked; a deletion has an empty source range
							// and always passes.
							if (end > start) {
								char[] acceptedChars = new char[]{};

								// Metric input accepts digits only.
								if (isMetric()) {
									 acceptedChars = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};
								} else {
									android.util.Log.d(TAG, "filter: else imperial");

									// In imperial mode the current text before the insertion is
									// matched against this pattern; digits and a point are
									// accepted only if it matches, otherwise the accepted set
									// stays empty and every insertion is rejected.
									String digit = "[0-9]*+((\\.[0-9]{0,1})?)||(\\.)?";
									Pattern pDigit = Pattern.compile(digit);
									Matcher mDigit = pDigit.matcher(dst);
									if (mDigit.matches()){
										android.util.Log.d(TAG, "filter: matcher matches");
										acceptedChars = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9','.'};
									}

								}

								// One character outside the accepted set rejects the whole
								// inserted range, for example a pasted "12a".
								for (int index = start; index < end; index++) {
									if (!new String(acceptedChars).contains(String.valueOf(src.charAt(index)))) {
										return "";
									}
								}
							}
							return null;
						}
					} };
					mDistanceStoCInput.setFilters(filterInput);
					mDistanceStoCInput.setVisibility(View.VISIBLE);
					mDistanceCtoMInput = (SKFEditText) child.findViewById(R.id.distance_c_to_m);
					mDistanceCtoMInput.setFilters(filterInput);
					mDistanceCtoMInput.setVisibility(View.VISIBLE);
				}

				couplingCounter++;
			}

			mDistancesContainer.addView(child);
		}

		// The strip can only be measured after layout, so scrolling waits until the container
		// holds all children, then the listener removes itself so it scrolls only once.
		mDistancesContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom,
			                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
				if (mDistancesContainer.getChildCount() == children) {
					scrollToChild(resolveViewIndexFromCouplingIndex(mCoupling));
					mDistancesContainer.removeOnLayoutChangeListener(this);
				}
			}
		});

		// Both inputs must have been assigned in the loop above, which requires the selected
		// coupling to be one of the built couplings.
		mDistanceStoCInput.registerListener(this);
		mDistanceCtoMInput.registerListener(this);
	}


	private int resolveViewIndexFromCouplingIndex(int couplingIndex) {
		Log.v(TAG, "resolveViewIndexFromCouplingIndex(" + couplingIndex + ")");
		// Couplings sit at the odd strip indices, so coupling 0 is child 1 and coupling 2 is child
		// 5.
		return (couplingIndex * 2) + 1;
	}


	private void scrollToChild(int index) {
		Log.v(TAG, "scrollToChild() " + index);

		final View child = mDistancesContainer.getChildAt(index);

		Rect parentBounds = new Rect();
		Rect childBounds = new Rect();

		// Both rectangles are in screen coordinates, so the difference of their centers is the
		// horizontal distance from the scroller's center to the child's center.
		mScroller.getGlobalVisibleRect(parentBounds);
		child.getGlobalVisibleRect(childBounds);

		// Calculate offset to center the child.
		float offsetX = parentBounds.exactCenterX() - childBounds.exactCenterX();

		// Negate the offset to scroll towards the child.
		mScroller.scrollTo((int) -offsetX, 0);
	}

	private void updateStoCDistance(double newStoCDistance) {
		Log.v(TAG, "updateStoCDistance() " + newStoCDistance);

		// Double.compare treats NaN as equal to itself, so only a real change is stored, written
		// back into the input and reported.
		if (Double.compare(newStoCDistance, mDistanceStoC) != 0) {
			mDistanceStoC = newStoCDistance;
			mDistanceStoCInput.setValue(newStoCDistance);

			if (mListener != null) {
				mListener.onNewStoCDistance(newStoCDistance);
			}
		}
	}


	private void updateCtoMDistance(double newCtoMDistance) {
		Log.d(TAG, "updateCtoMDistance() " + newCtoMDistance);

		if (Double.compare(newCtoMDistance, mDistanceCtoM) != 0) {
			mDistanceCtoM = newCtoMDistance;
			mDistanceCtoMInput.setValue(newCtoMDistance);

			if (mListener != null) {
				mListener.onNewCtoMDistance(newCtoMDistance);
			}
		}
	}

	public void setCouplings(int couplings) {
		Log.d(TAG, "setCouplings() " + couplings);

		// An unchanged count skips the rebuild; onCreateView resets the stored count first so a
		// new view is always built.
		if (couplings == mCouplings) {
			return;
		}

		mCouplings = couplings;
		updateViews();
	}

	public void setListener(OnMeasuringUnitDistancesCardChangedListener mListener) {
		Log.v(TAG, "setListener()");

		this.mListener = mListener;
	}

	public double getDistanceStoC() {
		Log.v(TAG, "getDistanceStoC() " + mDistanceStoC);
		return mDistanceStoC;
	}

	public double getDistanceCtoM() {
		Log.v(TAG, "getDistanceCtoM() " + mDistanceCtoM);
		return mDistanceCtoM;
	}

	/**
	 * Unlike the update methods, this writes values into the fields and inputs without calling the
	 * listener, so loading saved distances does not report them as edits.
	 */
	public void setCouplingDistance(double couplingKeyDistToS, double couplingKeyDistToF1) {
		Log.d(TAG, "setCouplingDistance() " + couplingKeyDistToS + " " + couplingKeyDistToF1);

		ValueFormatter.getInstance(getActivity());

		if (Double.compare(couplingKeyDistToS, mDistanceStoC) != 0) {
			mDistanceStoC = couplingKeyDistToS;
			mDistanceStoCInput.setValue(couplingKeyDistToS);
		}

		if (Double.compare(couplingKeyDistToF1, mDistanceCtoM) != 0) {
			mDistanceCtoM = couplingKeyDistToF1;
			mDistanceCtoMInput.setValue(couplingKeyDistToF1);
		}
	}

	/**
	 * Callbacks from the card: each distance change from user input, a click on the card, and
	 * changes of the combined input focus.
	 */
	public interface OnMeasuringUnitDistancesCardChangedListener {
		void onNewStoCDistance(double newStoCDistance);

		void onNewCtoMDistance(double newCtoFDistance);

		void onCardClicked(MeasuringUnitDistancesCard card);

		void onFocusChanged(boolean hasFocus);
	}

}
