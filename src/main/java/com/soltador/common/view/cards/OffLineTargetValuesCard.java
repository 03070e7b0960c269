/*
 * Provides an editable card for four thermal growth target values: vertical offset and angle, and
 * horizontal offset and angle. The card keeps them as doubles in the units ValueFormatter converts
 * to, and draws them on two paper drawables. onCreate picks the input limits from the display
 * unit. onViewCreated builds a Machine holding the current values, then wires both rows. When an
 * input loses focus, its text is parsed, converted and passed to an update method, which stores
 * the value, notifies the listener, rewrites the text and redraws the papers. The public setters
 * do the same without notifying, and like clearAllFocus they need the view to have been created
 * first.
 */
package com.soltador.common.view.cards;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.soltador.common.R;
import com.soltador.common.drawable.ThermalGrowthHorizontalPaper;
import com.soltador.common.drawable.ThermalGrowthVerticalPaper;
import com.soltador.common.fragment.FontHandlingFragment;
import com.soltador.common.helper.FontHelper.FontStyle;
import com.soltador.objects.Machine;
import com.soltador.utilities.CustomLengthFilterIgnoreMinus;
import com.soltador.utilities.CustomToleranceFilter;
import com.soltador.utilities.Log;
import com.soltador.utilities.MaxFractionalDigits;
import com.soltador.utilities.SafeConverter;
import com.soltador.utilities.ValueFormatter;
import com.soltador.utilities.ValueFormatter.DisplayUnit;

/**
 * Fragment for showing the edit target values card in the App.
 */
public class OffLineTargetValuesCard extends FontHandlingFragment {
	public static final String TAG = OffLineTargetValuesCard.class.getSimpleName();

	/**
	 * The four values start as NaN, and NaN compares unequal to every double, so the first value
	 * entered or set for each field always passes the change checks below, zero included.
	 */
	private double mVerticalOffset = Double.NaN;
	private double mVerticalAngle = Double.NaN;
	private double mHorizontalOffset = Double.NaN;
	private double mHorizontalAngle = Double.NaN;

	/**
	 * Default only; onCreate overwrites it before any input filter is built.
	 */
	private int mMaxFractions = 2;
	/**
	 * Used as a symmetric range, from minus this value to plus this value, for every input's
	 * tolerance filter.
	 */
	private float mToleranceMaxValue;

	private ValueFormatter mValueFormatter;
	private EditText mVerticalOffsetInput;
	private EditText mVerticalAngleInput;
	private EditText mHorizontalOffsetInput;
	private EditText mHorizontalAngleInput;
	private ThermalGrowthVerticalPaper mVerticalPaper;
	private ThermalGrowthHorizontalPaper mHorizontalPaper;
	private ImageView mVerticalImage;
	private ImageView mHorizontalImage;
	/**
	 * May be null; every call site checks it before use.
	 */
	private OnOffLineTargetValuesCardChangedListener mOnOnOffLineTargetValuesCardChangedListener;
	/**
	 * Combined focus state of the four inputs. Only FocusListener changes it, and only while a
	 * listener is set.
	 */
	protected boolean mHasFocus;
	/**
	 * Passed to both papers at setup and kept in step by the update and set methods, but the first
	 * invalidatePapers call gives the papers a separately built Machine instead.
	 */
	protected Machine mPaperMachine;

	/**
	 * Callbacks through which the host learns of card clicks, committed edits and whether any
	 * input of the card holds focus.
	 */
	public interface OnOffLineTargetValuesCardChangedListener {
		public void onCardClicked(OffLineTargetValuesCard offLineTargetValuesCard);

		public void onVerticalOffsetChanged(double verticalOffset);

		public void onVerticalAngleChanged(double verticalAngle);

		public void onHorizontalOffsetChanged(double horizontalOffset);

		public void onHorizontalAngleChanged(double horizontalAngle);

		public void onFocusChanged(boolean hasFocus);
	}

	public void setListener(OnOffLineTargetValuesCardChangedListener offLineTargetValuesCardChangedListener) {
		mOnOnOffLineTargetValuesCardChangedListener = offLineTargetValuesCardChangedListener;
	}

	/**
	 * The arguments Bundle is empty, so the card reads no arguments and gets all its values
	 * through the setters.
	 */
	public static OffLineTargetValuesCard newInstance() {
		Bundle args = new Bundle();
		OffLineTargetValuesCard fragment = new OffLineTargetValuesCard();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mValueFormatter = ValueFormatter.getInstance(getActivity());
		// Picks the tolerance limit resource by unit: IMPERIAL_MILS and IMPERIAL_THOU share the
		// imperial dimension, and every other unit, METRIC included, uses the metric one.
		TypedValue typedValue = new TypedValue();
		DisplayUnit displayUnit = mValueFormatter.getDisplayUnit();
		displayUnit = mValueFormatter.resolveSystemDefaultUnit(displayUnit);
		switch (displayUnit) {
		case IMPERIAL_MILS:
		case IMPERIAL_THOU:
			getResources().getValue(R.dimen.custom_tolerance_max_value_imp, typedValue, true);
			break;
		default:
			getResources().getValue(R.dimen.custom_tolerance_max_value_metric, typedValue, true);
			break;
		}
		// getValue was called with reference resolution enabled, so getFloat returns the
		// dimension's float value.
		mToleranceMaxValue = typedValue.getFloat();

		// Uses the no-argument resolveSystemDefaultUnit rather than the unit resolved above; only
		// METRIC allows two fractional digits, and any other result allows one.
		if (mValueFormatter.resolveSystemDefaultUnit() == DisplayUnit.METRIC) {
			mMaxFractions = 2;
		} else {
			mMaxFractions = 1;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.off_line_target_values_card, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// A tap on the card itself, outside the inputs, is reported so the host can react to a
		// selection of this card.
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (mOnOnOffLineTargetValuesCardChangedListener != null) {
					mOnOnOffLineTargetValuesCardChangedListener.onCardClicked(OffLineTargetValuesCard.this);
				}
			}
		});
		
		// Must run before the row setup, because both papers receive mPaperMachine there.
		createTemporaryMachine();

		setFont(view.findViewById(R.id.title), FontStyle.MEDIUM);
		setupVerticalRow(view.findViewById(R.id.vertical));
		setupHorizontalRow(view.findViewById(R.id.horizontal));
		setFont(view.findViewById(R.id.hint), FontStyle.LIGHT);
	}

	/**
	 * Copies the four current fields, which are NaN unless values were already set, into a new
	 * Machine the papers draw from.
	 */
	private void createTemporaryMachine() {
		Log.d(TAG, "createTemporaryMachine() setThermalGrowthVerticalOffset " + mVerticalOffset);
		mPaperMachine = new Machine();
		mPaperMachine.setThermalGrowthVerticalOffset(mVerticalOffset);
		mPaperMachine.setThermalGrowthVerticalAngle(mVerticalAngle);

		mPaperMachine.setThermalGrowthHorizontalOffset(mHorizontalOffset);
		mPaperMachine.setThermalGrowthHorizontalAngle(mHorizontalAngle);
	}

	private void setupVerticalRow(View row) {
		Log.d(TAG, "setupVerticalRow()");
		TextView title = (TextView) setFont(row.findViewById(R.id.vertical_title), FontStyle.MEDIUM);
		title.setText(getString(R.string.ReportVerticalKey));

		TextView offsetTitle = (TextView) setFont(row.findViewById(R.id.vertical_offset_title), FontStyle.MEDIUM);
		// The unit label comes from ValueFormatter, so the titles match the units the inputs are
		// converted from.
		offsetTitle.setText(getString(R.string.ReportOffsetKey, mValueFormatter.getOffsetUnit()));

		TextView angleTitle = (TextView) setFont(row.findViewById(R.id.vertical_angle_title), FontStyle.MEDIUM);
		angleTitle.setText(getString(R.string.ReportAngleKey, mValueFormatter.getAngleUnit()));

		mVerticalOffsetInput = (EditText) setFont(row.findViewById(R.id.vertical_offset_input), FontStyle.MEDIUM);
		// The three filters act on each edit, limiting fractional digits to mMaxFractions, length
		// to five characters not counting a minus sign, and the value to the tolerance range from
		// onCreate.
		mVerticalOffsetInput.setFilters(new InputFilter[] { new MaxFractionalDigits(mMaxFractions),
				new CustomLengthFilterIgnoreMinus(5),
				new CustomToleranceFilter(-mToleranceMaxValue, mToleranceMaxValue) });

		// Values are committed only when focus leaves the input. The update runs before
		// super.onFocusChange, so the listener hears of the new offset before any
		// onFocusChanged(false).
		mVerticalOffsetInput.setOnFocusChangeListener(new FocusListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				Log.v(TAG, "onFocusChange() " + hasFocus);
				if (!hasFocus) {
					String text = mVerticalOffsetInput.getText().toString().trim();
					// Example: typing 1.50 gives 1.5 here; toOffsetValue converts it to the stored
					// unit, and updateVerticalOffsetValue then writes the formatted value back
					// into the field.
					float value = SafeConverter.safeStringToFloat(text);
					double newOffset = mValueFormatter.toOffsetValue(value);
					updateVerticalOffsetValue(newOffset);
				}
				super.onFocusChange(v, hasFocus);
			}
		});

		mVerticalAngleInput = (EditText) setFont(row.findViewById(R.id.vertical_angle_input), FontStyle.MEDIUM);
		mVerticalAngleInput.setFilters(new InputFilter[] { new MaxFractionalDigits(mMaxFractions),
				new CustomLengthFilterIgnoreMinus(5),
				new CustomToleranceFilter(-mToleranceMaxValue, mToleranceMaxValue) });
		mVerticalAngleInput.setOnFocusChangeListener(new FocusListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					String text = mVerticalAngleInput.getText().toString().trim();
					float value = SafeConverter.safeStringToFloat(text);
					double newAngle = mValueFormatter.toAngleValue(value);
					updateVerticalAngleValue(newAngle);
				}
				super.onFocusChange(v, hasFocus);
			}
		});

		// The train app has no vertical paper image
		String packageName = getActivity().getApplication().getPackageName();
		// For this package, the vertical paper and image stay null, which is why invalidatePapers
		// checks them.
		if (packageName.contains("com.soltador.train")) {
			Log.d(TAG, "Train package");
		} else {
			Bitmap verticalPaperBitmap = BitmapFactory
					.decodeResource(getResources(), R.drawable.result_koppling);
			Bitmap verticalTopPaperBitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.result_koppling_right);
			// Built with empty offset and angle labels and the shared Machine, so it draws only
			// the geometry of the current values.
			mVerticalPaper = new ThermalGrowthVerticalPaper(verticalPaperBitmap, verticalTopPaperBitmap, true, false);
			mVerticalPaper.setOffsetString("");
			mVerticalPaper.setAngleString("");
			mVerticalPaper.setMachine(mPaperMachine);
			// invalidatePapers repeats these exact arguments, so a change here must be made there
			// as well.
			mVerticalPaper.setOffset(Double.valueOf(0), Double.valueOf(0), 50F, -95F);
			mVerticalImage = (ImageView)row.findViewById(R.id.vertical_paper);
			mVerticalImage.setImageDrawable(mVerticalPaper);
		}
	}

	private void setupHorizontalRow(View row) {
		Log.d(TAG, "setupHorizontalRow()");
		TextView title = (TextView) setFont(row.findViewById(R.id.horizontal_title), FontStyle.MEDIUM);
		title.setText(getString(R.string.ReportHorizontalKey));

		TextView offsetTitle = (TextView) setFont(row.findViewById(R.id.horizontal_offset_title), FontStyle.MEDIUM);
		offsetTitle.setText(getString(R.string.ReportOffsetKey, mValueFormatter.getOffsetUnit()));

		TextView angleTitle = (TextView) setFont(row.findViewById(R.id.horizontal_angle_title), FontStyle.MEDIUM);
		angleTitle.setText(getString(R.string.ReportAngleKey, mValueFormatter.getAngleUnit()));

		mHorizontalOffsetInput = (EditText) setFont(row.findViewById(R.id.horizontal_offset_input), FontStyle.MEDIUM);
		mHorizontalOffsetInput.setFilters(new InputFilter[] { new MaxFractionalDigits(mMaxFractions),
				new CustomLengthFilterIgnoreMinus(5),
				new CustomToleranceFilter(-mToleranceMaxValue, mToleranceMaxValue) });
		// Same commit-on-blur scheme as the vertical inputs, feeding updateHorizontalOffsetValue.
		mHorizontalOffsetInput.setOnFocusChangeListener(new FocusListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					String text = mHorizontalOffsetInput.getText().toString().trim();
					float value = SafeConverter.safeStringToFloat(text);
					double newOffset = mValueFormatter.toOffsetValue(value);
					updateHorizontalOffsetValue(newOffset);
				}
				super.onFocusChange(v, hasFocus);
			}
		});

		mHorizontalAngleInput = (EditText) setFont(row.findViewById(R.id.horizontal_angle_input), FontStyle.MEDIUM);
		mHorizontalAngleInput.setFilters(new InputFilter[] { new MaxFractionalDigits(mMaxFractions),
				new CustomLengthFilterIgnoreMinus(5),
				new CustomToleranceFilter(-mToleranceMaxValue, mToleranceMaxValue) });
		mHorizontalAngleInput.setOnFocusChangeListener(new FocusListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					String text = mHorizontalAngleInput.getText().toString().trim();
					float value = SafeConverter.safeStringToFloat(text);
					double newAngle = mValueFormatter.toAngleValue(value);
					updateHorizontalAngleValue(newAngle);
				}
				super.onFocusChange(v, hasFocus);
			}
		});
		// Only the horizontal angle input commits on the IME Done action, without waiting for
		// focus loss. Returning false leaves the default editor action handling in place, and if
		// focus is lost later the equality check in updateHorizontalAngleValue keeps an unchanged
		// value from being reported twice.
		mHorizontalAngleInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (mHorizontalAngleInput.hasFocus() && actionId == EditorInfo.IME_ACTION_DONE) {
					String text = mHorizontalAngleInput.getText().toString().trim();
					float value = SafeConverter.safeStringToFloat(text);
					double newAngle = mValueFormatter.toAngleValue(value);
					updateHorizontalAngleValue(newAngle);
				}
				return false;
			}
		});

		// The horizontal paper is always built, so invalidatePapers uses it and its image without
		// null checks.
		Bitmap horizontalPaperBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.result_koppling);
		Bitmap horizontalTopPaperBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.result_koppling_right);
		mHorizontalPaper = new ThermalGrowthHorizontalPaper(horizontalPaperBitmap, horizontalTopPaperBitmap, true, false);
		mHorizontalPaper.setOffsetString("");
		mHorizontalPaper.setAngleString("");
		mHorizontalPaper.setMachine(mPaperMachine);
		mHorizontalPaper.setOffset(Double.valueOf(0), Double.valueOf(0), 50F, -95F);
		mHorizontalImage = (ImageView)row.findViewById(R.id.horizontal_paper);
		mHorizontalImage.setImageDrawable(mHorizontalPaper);
	}

	/**
	 * Applies a user edit: a value equal to the stored one does nothing. Otherwise it stores the
	 * value, updates the Machine, notifies the listener, replaces the typed text with the
	 * formatter's rendering and redraws.
	 */
	private void updateVerticalOffsetValue(double newOffset) {
		Log.d(TAG, "updateVerticalOffsetValue(" + newOffset + ")");
		if (newOffset != mVerticalOffset) {
			mVerticalOffset = newOffset;
			mPaperMachine.setThermalGrowthVerticalOffset(newOffset);
			if (mOnOnOffLineTargetValuesCardChangedListener != null) {
				mOnOnOffLineTargetValuesCardChangedListener.onVerticalOffsetChanged(newOffset);
			}
			// Rewriting the text normalizes what the user typed to the formatter's output for the
			// stored value.
			mVerticalOffsetInput.setText(mValueFormatter.fromOffsetValue(newOffset, false));
			invalidatePapers();
		}
	}

	private void updateVerticalAngleValue(double newAngle) {
		Log.d(TAG, "updateVerticalAngleValue(" + newAngle + ")");
		if (newAngle != mVerticalAngle) {
			mVerticalAngle = newAngle;
			mPaperMachine.setThermalGrowthVerticalAngle(newAngle);
			if (mOnOnOffLineTargetValuesCardChangedListener != null) {
				mOnOnOffLineTargetValuesCardChangedListener.onVerticalAngleChanged(newAngle);
			}
			mVerticalAngleInput.setText(mValueFormatter.fromAngleValue(newAngle, false));
			invalidatePapers();
		}
	}

	/**
	 * Horizontal counterpart of updateVerticalOffsetValue, with the same order of steps.
	 */
	private void updateHorizontalOffsetValue(double newOffset) {
		Log.d(TAG, "updateHorizontalOffsetValue(" + newOffset + ")");
		if (newOffset != mHorizontalOffset) {
			mHorizontalOffset = newOffset;
			mPaperMachine.setThermalGrowthHorizontalOffset(newOffset);
			if (mOnOnOffLineTargetValuesCardChangedListener != null) {
				mOnOnOffLineTargetValuesCardChangedListener.onHorizontalOffsetChanged(newOffset);
			}
			mHorizontalOffsetInput.setText(mValueFormatter.fromOffsetValue(newOffset, false));
			invalidatePapers();
		}
	}

	private void updateHorizontalAngleValue(double newAngle) {
		Log.d(TAG, "updateHorizontalAngleValue(" + newAngle + ")");
		if (newAngle != mHorizontalAngle) {
			mHorizontalAngle = newAngle;
			mPaperMachine.setThermalGrowthHorizontalAngle(newAngle);
			if (mOnOnOffLineTargetValuesCardChangedListener != null) {
				mOnOnOffLineTargetValuesCardChangedListener.onHorizontalAngleChanged(newAngle);
			}
			mHorizontalAngleInput.setText(mValueFormatter.fromAngleValue(newAngle, false));
			invalidatePapers();
		}
	}

	/**
	 * Rebuilds a Machine from the four current fields and hands it to each paper present, so both
	 * drawings show the same values. It then reapplies the fixed offsets and invalidates the image
	 * views so they redraw. setupHorizontalRow must have run first, since the horizontal paper and
	 * image are used without checks.
	 */
	protected void invalidatePapers() {
		Log.d(TAG, "invalidatePapers()");
		Machine tempMachine = new Machine();
		tempMachine.setThermalGrowthVerticalOffset(mVerticalOffset);
		tempMachine.setThermalGrowthVerticalAngle(mVerticalAngle);
		tempMachine.setThermalGrowthHorizontalOffset(mHorizontalOffset);
		tempMachine.setThermalGrowthHorizontalAngle(mHorizontalAngle);
		if (mVerticalPaper != null) {
			mVerticalPaper.setMachine(tempMachine);
		}
		mHorizontalPaper.setMachine(tempMachine);
		if (mVerticalPaper != null) {
			mVerticalPaper.setOffset(Double.valueOf(0), Double.valueOf(0), 50F, -95F);
		}
		mHorizontalPaper.setOffset(Double.valueOf(0), Double.valueOf(0), 50F, -95F);
		if (mVerticalImage != null) {
			mVerticalImage.invalidate();
		}
		mHorizontalImage.invalidate();
	}

	// Setters
	public void setVerticalOffsetValue(double newOffset) {
		Log.d(TAG, "setVerticalOffsetValue(" + newOffset + ")");
		if (newOffset != mVerticalOffset) {
			mVerticalOffset = newOffset;
			mVerticalOffsetInput.setText(mValueFormatter.fromOffsetValue(newOffset, false));
			mPaperMachine.setThermalGrowthVerticalOffset(newOffset);
			invalidatePapers();
		}
	}

	public void setVerticalAngleValue(double newAngle) {
		Log.d(TAG, "setVerticalAngleValue(" + newAngle + ")");
		if (newAngle != mVerticalAngle) {
			mVerticalAngle = newAngle;
			mVerticalAngleInput.setText(mValueFormatter.fromAngleValue(newAngle, false));
			mPaperMachine.setThermalGrowthVerticalAngle(newAngle);
			invalidatePapers();
		}
	}

	public void setHorizontalOffsetValue(double newOffset) {
		Log.d(TAG, "setHorizontalOffsetValue(" + newOffset + ")");
		if (newOffset != mHorizontalOffset) {
			mHorizontalOffset = newOffset;
			mHorizontalOffsetInput.setText(mValueFormatter.fromOffsetValue(newOffset, false));
			mPaperMachine.setThermalGrowthHorizontalOffset(newOffset);
			invalidatePapers();
		}
	}

	public void setHorizontalAngleValue(double newAngle) {
		Log.d(TAG, "setHorizontalAngleValue(" + newAngle + ")");
		if (newAngle != mHorizontalAngle) {
			mHorizontalAngle = newAngle;
			mHorizontalAngleInput.setText(mValueFormatter.fromAngleValue(newAngle, false));
			mPaperMachine.setThermalGrowthHorizontalAngle(newAngle);
			invalidatePapers();
		}
	}

	// Getters
	public boolean hasFocus() {
		// Reports the combined focus flag kept by FocusListener, not the fragment view's own
		// focus.
		return mHasFocus;
	}

	public double getVerticalOffset() {
		return mVerticalOffset;
	}

	public double getVerticalAngle() {
		return mVerticalAngle;
	}

	public double getHorizontalOffset() {
		return mHorizontalOffset;
	}

	public double getHorizontalAngle() {
		return mHorizontalAngle;
	}

	/**
	 * Clearing focus fires each input's FocusListener, so any pending text is committed through
	 * the update methods and onFocusChanged(false) may follow.
	 */
	public void clearAllFocus() {
		if (mVerticalOffsetInput.hasFocus()) {
			mVerticalOffsetInput.clearFocus();
		}
		if (mVerticalAngleInput.hasFocus()) {
			mVerticalAngleInput.clearFocus();
		}
		if (mHorizontalOffsetInput.hasFocus()) {
			mHorizontalOffsetInput.clearFocus();
		}
		if (mHorizontalAngleInput.hasFocus()) {
			mHorizontalAngleInput.clearFocus();
		}
	}

	/**
	 * Each input gets its own instance, so within one instance only the flag for that input's id
	 * ever changes. The shared mHasFocus turns those per-input events into focus transitions for
	 * the whole card.
	 */
	public class FocusListener implements View.OnFocusChangeListener {
		protected boolean mVerticalOffsetHasFocus = false;
		protected boolean mVerticalAngleHasFocus = false;
		protected boolean mHorizontalOffsetHasFocus = false;
		protected boolean mHorizontalAngleHasFocus = false;

		@Override
		public void onFocusChange(View view, boolean hasFocus) {
			// An id other than the four inputs changes no flag, but the combined check below still
			// runs.
			if (view.getId() == R.id.vertical_offset_input) {
				mVerticalOffsetHasFocus = hasFocus;
			} else if (view.getId() == R.id.vertical_angle_input) {
				mVerticalAngleHasFocus = hasFocus;
			} else if (view.getId() == R.id.horizontal_offset_input) {
				mHorizontalOffsetHasFocus = hasFocus;
			} else if (view.getId() == R.id.horizontal_angle_input) {
				mHorizontalAngleHasFocus = hasFocus;
			}
			// The listener is called only when mHasFocus actually flips, so repeated gains or
			// losses produce a single callback, and nothing is recorded while no listener is set.
			if (mVerticalOffsetHasFocus || mVerticalAngleHasFocus || mHorizontalOffsetHasFocus || mHorizontalAngleHasFocus) {
				if (mOnOnOffLineTargetValuesCardChangedListener != null) {
					if (!mHasFocus) {
						mHasFocus = true;
						mOnOnOffLineTargetValuesCardChangedListener.onFocusChanged(mHasFocus);
					}
				}
			} else {
				if (mOnOnOffLineTargetValuesCardChangedListener != null) {
					if (mHasFocus) {
						mHasFocus = false;
						mOnOnOffLineTargetValuesCardChangedListener.onFocusChanged(mHasFocus);
					}
				}
			}
		}
	}
}
