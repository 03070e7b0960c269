/*
 * Read-only text view that applies the theme font and one of the named theme text sizes from its
 * XML attributes, and defaults the text color to black when the layout sets none. All styling
 * happens once in initView, during construction.
 */
package com.soltador.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

import com.soltador.common.R;
import com.soltador.common.helper.FontHelper;
import com.soltador.common.helper.FontHelper.FontStyle;

/**
 * Standard text field using the app's fonts and text sizes.
 *
 */
public class SKFTextView extends AppCompatTextView {
	private static final String FONT_SIZE_BUTTON = "button";
	private static final String FONT_SIZE_SMALL = "small";
	private static final String FONT_SIZE_MEDIUM = "medium";
	private static final String FONT_SIZE_MEDIUMX = "mediumx";
	private static final String FONT_SIZE_LARGE = "large";
	private static final String FONT_SIZE_MEGA = "mega";

	private static final String FONT_STYLE_BOLD = "bold";
	private static final String FONT_STYLE_MEDIUM = "medium";
	private static final String FONT_STYLE_LIGHT = "light";

	public SKFTextView(Context context) {
		super(context);
		initView(context, null);
	}

	public SKFTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context, attrs);
	}

	public SKFTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context, attrs);
	}
	
	private void initView(Context context, AttributeSet attrs) {
		if (context == null) {
			return;
		}
		
		// black letters by default
		TypedArray colorAttrs = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.textColor });
		boolean hasTextColor = colorAttrs.hasValue(0);
		colorAttrs.recycle();
		if (!hasTextColor) {
			setTextColor(Color.BLACK);
		}
		
		FontStyle style = FontStyle.MEDIUM;
		
		if (attrs != null) {
			TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SKFTextView, 0, 0);

			try {
				String fontStyle = a.getString(R.styleable.SKFTextView_fontType);
				String fontSize = a.getString(R.styleable.SKFTextView_fontSize);

				// Null or unknown font types keep the medium style, and unknown sizes keep
				// whatever size the superclass applied.
				if (FONT_STYLE_BOLD.equals(fontStyle)) {
					style = FontStyle.BOLD;
				}
				else if (FONT_STYLE_MEDIUM.equals(fontStyle)) {
					style = FontStyle.MEDIUM;
				}
				else if (FONT_STYLE_LIGHT.equals(fontStyle)) {
					style = FontStyle.LIGHT;
				}

				if (fontSize != null) {
					if (FONT_SIZE_BUTTON.equals(fontSize)) {
						setTextSize(context, R.dimen.theme_text_size_button);
					}
					else if (FONT_SIZE_SMALL.equals(fontSize)) {
						setTextSize(context, R.dimen.theme_text_size_small);
					}
					else if (FONT_SIZE_MEDIUM.equals(fontSize)) {
						setTextSize(context, R.dimen.theme_text_size_medium);
					}
					else if (FONT_SIZE_MEDIUMX.equals(fontSize)) {
						setTextSize(context, R.dimen.theme_text_size_mediumx);
					}

					else if (FONT_SIZE_LARGE.equals(fontSize)) {
						setTextSize(context, R.dimen.theme_text_size_large);
					}
					else if (FONT_SIZE_MEGA.equals(fontSize)) {
						setTextSize(context, R.dimen.theme_text_size_mega);
					}
				}
			} finally {
				// release the TypedArray so that it can be reused.
				a.recycle();
			}
		}

		// apply the selected font, Medium by default
		FontHelper.setFont(context, this, style);
	}
	
	/**
	 * Reads the dimension resource in pixels and applies it with the pixel unit, so the resource's
	 * own sp or dp scaling is kept.
	 */
	private void setTextSize(Context context, int resId) {
		if (context == null) {
			return;
		}
		
		setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(resId));
	}
}
