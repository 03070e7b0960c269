/*
 * Numeric edit field that sizes its font to fit the view width, limits typed digits and range
 * through a DigitsInputFilter, and converts between shown text and stored values according to a
 * mode string. XML attributes set the color, mode, font, size and range during construction;
 * setMode and setRange rebuild the filter and keyboard type each time. Once registerListener
 * attaches the view to its own editor, focus and text callbacks, Done/Next or losing focus parses
 * the text through ValueFormatter, reformats it, stores the result and reports it with the mode.
 * Gaining focus marks the text for clearing, and the filter's callback later replaces it with the
 * first typed input.
 */
package com.soltador.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import androidx.appcompat.widget.AppCompatEditText;

import com.soltador.common.R;
import com.soltador.common.helper.FontHelper;
import com.soltador.common.helper.FontHelper.FontStyle;
import com.soltador.utilities.DigitsInputFilter;
import com.soltador.utilities.Log;
import com.soltador.utilities.SafeConverter;
import com.soltador.utilities.ValueFormatter;
import com.soltador.utilities.ValueFormatter.DisplayUnit;

import java.lang.reflect.Field;

/**
 * Standard editable field where the user can enter a value that will have an input
 * filter. Designed to easily read and set values. Mode attribute allows the view
 * to set pre-defined filters and understand how values need to be converted in case
 * of user changing its unit preferences in the app's settings.
 *
 */
public class SKFEditText extends AppCompatEditText implements
        OnEditorActionListener,
		OnFocusChangeListener,
        DigitsInputFilter.IDigitsInputFilter,
        TextWatcher {

    /**
     * Receives the converted value after Done/Next or loss of focus, plus every focus change; only
     * one listener is held, and registering it also turns on this view's own event handling.
     */
    public interface ISKFEditText {
        void onValueChanged(SKFEditText editText, String mode, double value);
        void onFocusChanged(SKFEditText editText, boolean isFocused);
    }

    private static final String TAG = SKFEditText.class.getSimpleName();
	public static final String MODE_NOT_SET = "";
	public static final String MODE_DISTANCE = "distance";
	public static final String MODE_TEMPERATURE = "temperature";
	public static final String MODE_ANGLE = "angle";
    public static final String MODE_OFFSET = "offset";
    public static final String MODE_TOLERANCE = "tolerance";

	/**
	 * Per-mode digit limits, picked by updateFilters and handed to DigitsInputFilter; for example,
	 * imperial distance allows up to 3 digits before the dot and 2 after it, as in 123.45, while
	 * metric distance allows 4 digits and no decimals.
	 */
	public static final int TEMPERATURE_DIGITS_BEFORE_DOT = 3;
	public static final int TEMPERATURE_DIGITS_AFTER_DOT = 0;

	public static final int DISTANCE_METRIC_DIGITS_BEFORE_DOT = 4;
	public static final int DISTANCE_METRIC_DIGITS_AFTER_DOT = 0;

	public static final int DISTANCE_IMPERIAL_DIGITS_BEFORE_DOT = 3;
	public static final int DISTANCE_IMPERIAL_DIGITS_AFTER_DOT = 2;

	public static final int ANGLE_METRIC_DIGITS_BEFORE_DOT = 2;
	public static final int ANGLE_METRIC_DIGITS_AFTER_DOT= 2;

	public static final int ANGLE_IMPERIAL_DIGITS_BEFORE_DOT = 3;
	public static final int ANGLE_IMPERIAL_DIGITS_AFTER_DOT= 1;

    public static final int OFFSET_METRIC_DIGITS_BEFORE_DOT = 2;
    public static final int OFFSET_METRIC_DIGITS_AFTER_DOT= 3;

    public static final int OFFSET_IMPERIAL_DIGITS_BEFORE_DOT = 3;
    public static final int OFFSET_IMPERIAL_DIGITS_AFTER_DOT= 2;

    public static final int TOLERANCE_METRIC_DIGITS_BEFORE_DOT = 1;
    public static final int TOLERANCE_METRIC_DIGITS_AFTER_DOT= 2;

    public static final int TOLERANCE_IMPERIAL_DIGITS_BEFORE_DOT = 2;
    public static final int TOLERANCE_IMPERIAL_DIGITS_AFTER_DOT= 1;

	/**
	 * Accepted values of the fontSize attribute; any other value falls back to the large theme
	 * size.
	 */
	private static final String FONT_SIZE_BUTTON = "button";
	private static final String FONT_SIZE_SMALL = "small";
	private static final String FONT_SIZE_MEDIUM = "medium";
	private static final String FONT_SIZE_LARGE = "large";
	private static final String FONT_SIZE_MEGA = "mega";

	/**
	 * Accepted values of the fontType attribute; any other non-null value makes construction
	 * throw.
	 */
	private static final String FONT_STYLE_BOLD = "bold";
	private static final String FONT_STYLE_MEDIUM = "medium";
	private static final String FONT_STYLE_LIGHT = "light";

    // text size bounds in sp
	private static final float MAX_TEXT_SIZE = 20.0f;
	private static final float MIN_TEXT_SIZE = 8.0f;

    private static final FontStyle FONT_STYLE_DEFAULT = FontStyle.MEDIUM;
	private static final int FONT_SIZE_RESOURCE_DEFAULT = R.dimen.theme_text_size_large;

    // default text color to black in case it was not set by xml
    private static final int COLOR_DEFAULT = Color.BLACK;

	private ISKFEditText mListener;
	private DigitsInputFilter mFilter;
	
	private String mMode = MODE_NOT_SET;
	/**
	 * Unbounded by default; the filter only gets a narrower range after setRange, either called
	 * directly or from both minValue and maxValue XML attributes.
	 */
	private double mMinValue = -Double.MAX_VALUE;
	private double mMaxValue = Double.MAX_VALUE;
	/**
	 * Last converted value: set by updateValueConditionally and setValue, and reported to the
	 * listener.
	 */
	private double mValue;

	// digit limits for the filter, picked by mode and system default unit
	private int mMaxDigisBeforeDot;
	private int mMaxDigitsAfterDot;

	// Clear the current text when user first clicks the field
	private boolean mPendingClearInput;
    /**
     * Value saved on gaining focus in the train package branch, and written back on losing focus
     * if the field then reads as zero; elsewhere it stays 0.0.
     */
    private double userInput;

	/**
	 * Font size bounds in pixels, converted from the sp constants with the display metrics in
	 * initView.
	 */
	private float mMaxTextSize;
	private float mMinTextSize;

	public SKFEditText(Context context) {
		super(context);
		initView(context, null);
	}

	public SKFEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context, attrs);
	}

	public SKFEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context, attrs);
	}

	/**
	 * Any font change alters the measured text width, so the fit is recomputed.
	 */
	@Override
    public void setTypeface(Typeface tf, int textStyle) {
		super.setTypeface(tf, textStyle);
        adjustTextConditionally();
    }

	/**
	 * A width change alters the room left for text, so the fit is recomputed at the new width.
	 */
	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
        adjustTextConditionally();
	}

	/**
	 * Pins the caret to the end of the text on every selection change and does not call super, so
	 * edits can only happen at the end.
	 */
	@Override
	protected void onSelectionChanged(int selStart, int selEnd) {
		this.setSelection(getText().length());
	}

	/**
	 * Returns the normal editable when one exists; otherwise builds an Editable from the "mText"
	 * field read through reflection, and returns null if that lookup throws.
	 */
	@Override
	public Editable getText() {
		Editable editable = super.getEditableText();
		if (editable != null) {
			return super.getText();
		}

		// Fall back to reading the private mText field via reflection
		try {
			Field field = getClass().getDeclaredField("mText");
			field.setAccessible(true);
			String mText = (String) field.get(this);
			return Editable.Factory.getInstance().newEditable(mText);
		}
		catch(Exception e) {
			Log.e(TAG, e.getMessage());
		}
		return null;
	}

	/**
	 * Done and Next both hide the keyboard and convert and report the value; returning false still
	 * lets the default IME action handling run.
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		Log.v(TAG, "onEditorAction() " + actionId);

		switch (actionId) {
			case EditorInfo.IME_ACTION_DONE:
			case EditorInfo.IME_ACTION_NEXT:
				hideKeyboard(v);
				broadcastValue();
				break;
			default:
				break;
		}

		return false;
	}

	/**
	 * Gaining focus marks the current text for replacement by the next typed input; losing focus
	 * converts and reports the value, like Done; the listener hears about both cases.
	 */
	@Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            mPendingClearInput = true;

            // let the filter know the current input is to be cleared
            mFilter.setPendingClearInput();

			// Only in packages whose name contains this identifier: saves the current value and
			// runs the filter once against an empty destination, with the pending-clear flag
			// already set.
			String pkgName = getContext().getApplicationInfo().packageName;
			if(pkgName.contains("com.soltador.train")){
				SpannedString spann = new SpannedString("");
				Log.d(TAG, "package name : " + pkgName);
				userInput = getValue();

				mFilter.filter(null, 0, 0, spann, 0, 0);
			}
        } else {
        	// getValue also reformats the text; a zero reading, such as an empty or cleared field,
        	// brings back the value saved when focus was gained.
        	if (getValue() == 0) {
				setValue(userInput);
			}

            hideKeyboard(v);
            broadcastValue();
        }

		ISKFEditText listener = mListener;
		if (listener != null) {
			listener.onFocusChanged(this, hasFocus);
		}
    }

	/**
	 * Callback from DigitsInputFilter. While a clear is pending it schedules the accepted input to
	 * replace the whole text 5 ms later, moves the caret to the end and clears the flag; otherwise
	 * it does nothing.
	 */
	@Override
	public void onDigitsFilter(final CharSequence input, int start, int end, Spanned dest, int dstart, int dend) {
		Log.v(TAG, "onDigitsFilter() " + input);

		if (mPendingClearInput) {
			Handler handler = new Handler();

			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					// apply the filtered input once the filter call has returned
					setText(input);
					SKFEditText.this.setSelection(getText().length());
					mPendingClearInput = false;
				}
			};

			handler.postDelayed(runnable, 5);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	/**
	 * Refits the font on every edit; this only runs once registerListener has added the view as a
	 * TextWatcher.
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		adjustTextSize(String.valueOf(getText()));
	}
	
	/**
	 * Order matters: setMode builds the filter first and setRange rebuilds it with the bounds,
	 * while the font and size are set before any fit is computed.
	 */
	private void initView(Context context, AttributeSet attrs) {
		if (context == null) {
			throw new IllegalStateException("Initiated with null context. Functionality broken");
		}
        
        // set some common properties
		setSingleLine();
		// Done as the IME action is what makes onEditorAction convert the value; NO_EXTRACT_UI
		// keeps the keyboard from opening a full-screen editor.
		setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		setSelectAllOnFocus(true);
		mMaxTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MAX_TEXT_SIZE, getResources().getDisplayMetrics());
		mMinTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE, getResources().getDisplayMetrics());

		setMovementMethod(null);

		// set properties from the xml attributes
        setColorFromAttrs(context, attrs);
		setModeFromAttrs(context, attrs);
		setFontStyleFromAttrs(context, attrs);
		setFontSizeFromAttrs(context, attrs);
		setRangeFromAttrs(context, attrs);
   }

	/**
	 * Updates value based on the text set if mode is set accordingly.
	 */
	private void updateValueConditionally() {
		float value = SafeConverter.safeStringToFloat(getText().toString().trim());
        double newValue = 0.0d;

		if (MODE_TEMPERATURE.equals(mMode)) {
			newValue = ValueFormatter.getInstance(getContext()).toTemperatureValue(value);
			setText(ValueFormatter.getInstance(getContext()).fromTemperatureValue(newValue, false));
		}
		else if (MODE_DISTANCE.equals(mMode)) {
			newValue = ValueFormatter.getInstance(getContext()).toDistanceValue(value);
			setText(ValueFormatter.getInstance(getContext()).fromDistanceValue(newValue, false));
		}
		else if (MODE_ANGLE.equals(mMode)) {
			newValue = ValueFormatter.getInstance(getContext()).toAngleValue(value);
			setText(ValueFormatter.getInstance(getContext()).fromAngleValue(newValue, false));
		}
        else if (MODE_OFFSET.equals(mMode)) {
            newValue = ValueFormatter.getInstance(getContext()).toOffsetValue(value);
            setText(ValueFormatter.getInstance(getContext()).fromOffsetValue(newValue, false));
        }
		else if (!MODE_TOLERANCE.equals(mMode)) {
			Log.w(TAG, "broadcastValueConditionally() Mode not supported.");
		}

		mValue = newValue;
	}

	/**
	 * Reformats the text, so the size is refit after the listener call; without a listener the
	 * text is still converted but nothing is reported.
	 */
	private void broadcastValue() {
		updateValueConditionally();

		ISKFEditText listener = mListener;
		if (listener != null) {
			listener.onValueChanged(this, mMode, mValue);

			adjustTextSize(String.valueOf(getText()));
		}
	}

	private void adjustTextConditionally() {
		Log.v(TAG, "adjustTextContitionally() " + isInEditMode());

		// skip resizing in the layout editor
		if (!isInEditMode()) {
			adjustTextSize(String.valueOf(getText()));
		}
	}

    /**
     * Unlike the other attribute readers it ignores its arguments; -1 is the ARGB int for opaque
     * white, which becomes black.
     */
    private void setColorFromAttrs(Context context, AttributeSet attrs) {
        // replace a white text color
        if (getCurrentTextColor() == -1) {
            setTextColor(COLOR_DEFAULT);
        }
    }

    private void setModeFromAttrs(Context context, AttributeSet attrs) {
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SKFTextView, 0, 0);
		try {
			String mode = a.getString(R.styleable.SKFTextView_mode);
			setMode(mode);
		} finally {
			// release the TypedArray so that it can be reused.
			a.recycle();
		}
	}

	/**
	 * Both bounds must be present and parse as doubles; otherwise the error is logged and the
	 * unbounded defaults stay.
	 */
	private void setRangeFromAttrs(Context context, AttributeSet attrs) {
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SKFTextView, 0, 0);
		try {
			String maxVal = a.getString(R.styleable.SKFTextView_maxValue);
			String minVal = a.getString(R.styleable.SKFTextView_minValue);

			if (maxVal != null
					&& minVal != null) {
				try {
					double max = Double.parseDouble(maxVal);
					double min = Double.parseDouble(minVal);
					setRange(min, max);
				}
				catch(NumberFormatException e) {
					Log.e(TAG, e.getMessage());
				}
			}
		} finally {
			// release the TypedArray so that it can be reused.
			a.recycle();
		}
	}

	/**
	 * A null attrs, as from the one-argument constructor, or a missing attribute gives the medium
	 * font.
	 */
	private void setFontStyleFromAttrs(Context context, AttributeSet attrs) {
		FontStyle style = FONT_STYLE_DEFAULT;

		if (attrs != null) {
			TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SKFTextView, 0, 0);
			try {
				String fontStyle = a.getString(R.styleable.SKFTextView_fontType);
				Log.v(TAG, "Setting font style: " + fontStyle);

				if (fontStyle != null) {
					if (FONT_STYLE_BOLD.equals(fontStyle)) {
						style = FontStyle.BOLD;
					}
					else if (FONT_STYLE_MEDIUM.equals(fontStyle)) {
						style = FontStyle.MEDIUM;
					}
					else if (FONT_STYLE_LIGHT.equals(fontStyle)) {
						style = FontStyle.LIGHT;
					}
					else {
						throw new IllegalStateException("Font style not supported");
					}
				}
			} finally {
				// release the TypedArray so that it can be reused.
				a.recycle();
			}
		}

		FontHelper.setFont(context, this, style);
	}

	private void setFontSizeFromAttrs(Context context, AttributeSet attrs) {
		int sizeResource = FONT_SIZE_RESOURCE_DEFAULT;
		
		if (attrs != null) {
			TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SKFTextView, 0, 0);
			try {
				String fontSize = a.getString(R.styleable.SKFTextView_fontSize);
				Log.v(TAG, "Setting font size: " + fontSize);

				sizeResource = getFontSizeResourceFromAttr(fontSize);
			} finally {
				// release the TypedArray so that it can be reused.
				a.recycle();
			}
		}
		
		setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(sizeResource));
	}

	/**
	 * Null or unknown names return the large theme size.
	 */
	private int getFontSizeResourceFromAttr(String fontSize) {
		int sizeResource = FONT_SIZE_RESOURCE_DEFAULT;

		if (FONT_SIZE_BUTTON.equals(fontSize)) {
			sizeResource = R.dimen.theme_text_size_button;
		}
		else if (FONT_SIZE_SMALL.equals(fontSize)) {
			sizeResource = R.dimen.theme_text_size_small;
		}
		else if (FONT_SIZE_MEDIUM.equals(fontSize)) {
			sizeResource = R.dimen.theme_text_size_medium;
		}
		else if (FONT_SIZE_LARGE.equals(fontSize)) {
			sizeResource = R.dimen.theme_text_size_large;
		}
		else if (FONT_SIZE_MEGA.equals(fontSize)) {
			sizeResource = R.dimen.theme_text_size_mega;
		}

		return sizeResource;
	}

	/**
	 * Steps the font size by one pixel until the measured text just fits the padded width, within
	 * the min/max bounds. Example: at 40 px with 250 px of text in 200 px of room, it shrinks one
	 * pixel at a time until the text measures at most 200 px, stopping at the minimum size if it
	 * is reached first. Empty text or a zero width returns early so nothing is sized against a
	 * view that has not been laid out.
	 */
	private void adjustTextSize(String newText) {
		Log.v(TAG, "adjustTextSize() " + newText);

		if (newText.length() <= 0) {
			// Let's wait for text to show first
			return;
		}

		// Works on a copy of the paint so the trial sizes do not change the visible text until
		// setTextSize at the end.
		Paint textPaint = new Paint(getPaint());
		float size = textPaint.measureText(newText);
		float textSize = textPaint.getTextSize();
		int drawableWidth = (getWidth() - getCompoundPaddingStart() - getCompoundPaddingEnd());
		
		if (drawableWidth <= 0) {
			// Let's wait till it grows
			return;
		}
		
		if (size > drawableWidth) {
			while (size > drawableWidth) {
				textSize--;
				textPaint.setTextSize(textSize);
				size = textPaint.measureText(newText);
				
				if (textSize < mMinTextSize) {
					textSize = mMinTextSize;
					break;
				}
			}
			
			// Also caps text that fits only at a size above the maximum, for example when the
			// starting size came from a larger theme dimension.
			if (textSize > mMaxTextSize) {
				textSize = mMaxTextSize;
			}
		} 
		else { 
			// Grows until the measured width reaches the room available, so the final size is the
			// first one whose text fills or exceeds it, capped at the maximum.
			while (size < drawableWidth) {
				textSize++;
				textPaint.setTextSize(textSize);
				size = textPaint.measureText(newText);
				
				if (textSize > mMaxTextSize) {
					textSize = mMaxTextSize;
					break;
				}
			}
		}
		
		setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
	}

	private void hideKeyboard(View view) {
	    InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	    inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * Chooses the digit limits for the mode and the unit system, builds a new filter with the
	 * current range, and picks the keyboard type. An unset mode keeps the previous limits, which
	 * are 0 and 0 before any mode is applied.
	 */
	private void updateFilters() {
		Log.v(TAG, "updateFilters() " + mMode + " " + isMetric());

		// signed input is allowed except for distance in the train app
		boolean check1 = true;

		if (MODE_DISTANCE.equals(mMode)) {
			check1 = !getContext().getPackageName().equalsIgnoreCase("com.soltador.train");
			if (isMetric()) {
				mMaxDigisBeforeDot = DISTANCE_METRIC_DIGITS_BEFORE_DOT;
				mMaxDigitsAfterDot = DISTANCE_METRIC_DIGITS_AFTER_DOT;
			}
			else {
				mMaxDigisBeforeDot = DISTANCE_IMPERIAL_DIGITS_BEFORE_DOT;
				mMaxDigitsAfterDot = DISTANCE_IMPERIAL_DIGITS_AFTER_DOT;
			}
		}

		else if (MODE_TEMPERATURE.equals(mMode)) {
			check1 = true;
            mMaxDigisBeforeDot = TEMPERATURE_DIGITS_BEFORE_DOT;
			mMaxDigitsAfterDot = TEMPERATURE_DIGITS_AFTER_DOT;
		}

		else if (MODE_OFFSET.equals(mMode)) {
			if (isMetric()) {
				mMaxDigisBeforeDot = OFFSET_METRIC_DIGITS_BEFORE_DOT;
				mMaxDigitsAfterDot = OFFSET_METRIC_DIGITS_AFTER_DOT;
			}
			else {
				mMaxDigisBeforeDot = OFFSET_IMPERIAL_DIGITS_BEFORE_DOT;
				mMaxDigitsAfterDot = OFFSET_IMPERIAL_DIGITS_AFTER_DOT;
			}
		}

		else if (MODE_TOLERANCE.equals(mMode)) {
			if (isMetric()) {
				mMaxDigisBeforeDot = TOLERANCE_METRIC_DIGITS_BEFORE_DOT;
				mMaxDigitsAfterDot = TOLERANCE_METRIC_DIGITS_AFTER_DOT;
			}
			else {
				mMaxDigisBeforeDot = TOLERANCE_IMPERIAL_DIGITS_BEFORE_DOT;
				mMaxDigitsAfterDot = TOLERANCE_IMPERIAL_DIGITS_AFTER_DOT;
			}
		}

		else if (MODE_ANGLE.equals(mMode)) {
			if (isMetric()) {
				mMaxDigisBeforeDot = ANGLE_METRIC_DIGITS_BEFORE_DOT;
				mMaxDigitsAfterDot = ANGLE_METRIC_DIGITS_AFTER_DOT;
			}
			else {
				mMaxDigisBeforeDot = ANGLE_IMPERIAL_DIGITS_BEFORE_DOT;
				mMaxDigitsAfterDot = ANGLE_IMPERIAL_DIGITS_AFTER_DOT;
			}
		}
		else {
			Log.w(TAG, "Mode has not been set");
		}
        
        mFilter = new DigitsInputFilter(mMaxDigisBeforeDot, mMaxDigitsAfterDot, mMinValue, mMaxValue);
		mFilter.setListener(this);

		// A new filter starts without the pending-clear state, so it is carried over when the
		// filter is rebuilt while the field is focused.
		if (mPendingClearInput) {
			mFilter.setPendingClearInput();
		}
        
        setFilters(new InputFilter[] {mFilter});

		// With decimals allowed, both branches give a signed decimal keyboard; without them, the
		// signed flag depends on check1 alone. For example, metric distance in the train package
		// gives a plain number keyboard.
		boolean check2 = mMaxDigitsAfterDot > 0;

        if (check1 && check2) {
            setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            Log.d("message", "1");
        }else if(check1 && !check2){
            setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
            Log.d("message", "2");
        }else if(!check1 && check2){
            setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            Log.d("message", "3");
        }else {
            setInputType(InputType.TYPE_CLASS_NUMBER);
            Log.d("message", "4");
        }
	}

	/**
	 * Metric or imperial comes from ValueFormatter's system default unit, read again on every
	 * call, so a settings change applies the next time the filter is rebuilt.
	 */
	private boolean isMetric() {
		return ValueFormatter.getInstance(getContext()).resolveSystemDefaultUnit() ==
				DisplayUnit.METRIC ? true : false;
	}

	/**
	 * Registers the listener. Must be called to receive computed values. Must
	 * be unregistered when not in use.
	 *
	 * @param	listener	Listener
	 *
	 * @see	ISKFEditText
	 */
	public void registerListener(ISKFEditText listener) {
        Log.v(TAG, "registerListener()");

		mListener = listener;

        if (listener == null) {
            setOnEditorActionListener(null);
            setOnFocusChangeListener(null);
            removeTextChangedListener(this);
        }
        else {
            setOnEditorActionListener(this);
            setOnFocusChangeListener(this);
            addTextChangedListener(this);
        }
	}

    /**
     * Unregisters the listener.
     */
    public void unregisterListener()  {
        Log.v(TAG, "unregisterListener()");
        registerListener(null);
    }

    /**
     * Sets the mode of how the value should be calculated.
     * 
     * @param mode
     * 	Mode
     *  
     */
	public void setMode(String mode) {
		Log.v(TAG, "setMode() " + mode);

		if (MODE_DISTANCE.equals(mode)
				|| MODE_TEMPERATURE.equals(mode)
				|| MODE_NOT_SET.equals(mode)
				|| MODE_ANGLE.equals(mode)
                || MODE_OFFSET.equals(mode)
                || MODE_TOLERANCE.equals(mode)) {
			mMode = mode;
			updateFilters();
		}
		else {
			Log.w(TAG, "Unsupported mode " + mode);
			mMode = MODE_NOT_SET;
			updateFilters();
		}
	}

    /**
     * Sets the range allowed for the value.
     * 
     * @param minValue
     *  Minimum value
     * @param maxValue
     *  Maximum value
     */
	public void setRange(double minValue, double maxValue) {
		Log.v(TAG, "setRange() " + minValue + " " + maxValue);

		mMinValue = minValue;
		mMaxValue = maxValue;
		updateFilters();
	}

	/**
	 * Gets the value based on the filter settings. The value is then proceed
	 * according to the mode set.
     *
	 * @return	Value based on filter
	 */
	public double getValue() {
		updateValueConditionally();

		Log.v(TAG, "getValue() " + mValue);
		return mValue;
	}

	/**
	 * Sets value and shows it formatted according to the mode set.
     *
     * @param	newValue	New value
	 */
	public void setValue(double newValue) {
		Log.v(TAG, "setValue() " + newValue);

		mValue = newValue;
		
		if (MODE_TEMPERATURE.equals(mMode)) {
			setText(ValueFormatter.getInstance(getContext()).fromTemperatureValue(mValue, false));
		}
		else if (MODE_DISTANCE.equals(mMode)) {
			setText(ValueFormatter.getInstance(getContext()).fromDistanceValue(mValue, false));
		}
		else if (MODE_ANGLE.equals(mMode)) {
			setText(ValueFormatter.getInstance(getContext()).fromAngleValue(mValue, false));
		}
		else if (MODE_OFFSET.equals(mMode)) {
			setText(ValueFormatter.getInstance(getContext()).fromOffsetValue(mValue, false));
		}
		else if (!MODE_TOLERANCE.equals(mMode)) {
			Log.w(TAG, "Mode is not supported.");
		}
	}
}
