/*
 * Robolectric tests of the custom views in this package, each run on a bare activity. Every test
 * builds one view, drives it through setters, typing, layout, touch or draw calls, and checks what
 * comes out. Before each test, `setUp` sets metric display units on `ValueFormatter`, and
 * `tearDown` resets the formatter afterwards so the setting does not carry into other tests.
 */
package com.soltador.common.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.soltador.common.R;
import com.soltador.utilities.FontLoader;
import com.soltador.utilities.ValueFormatter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SkfViewsTest {

    private Activity mActivity;

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // The typing limits checked below are the metric ones, so they depend on this unit being
        // set before any field is built.
        ValueFormatter.setUnit(mActivity, ValueFormatter.DisplayUnit.METRIC);
    }

    @After
    public void tearDown() {
        ValueFormatter.teardown();
    }

    private AttributeSet fontType(String type) {
        // The attribute set holds only `fontType`, so a constructor that reads it sees just the
        // style under test.
        return Robolectric.buildAttributeSet().addAttribute(R.attr.fontType, type).build();
    }

    /** Types the text one key at a time, as the filters see a user's typing. */
    private static String type(SKFEditText field, String keys) {
        // Each `append` is a separate insertion, so the input filters judge every key against the
        // text typed so far; the method returns whatever they let through.
        Editable text = field.getText();
        for (char key : keys.toCharArray()) {
            text.append(key);
        }
        return field.getText().toString();
    }

    @Test
    public void fontTypeAttributeGivesTheTypeface() {
        // The test pairs `bold` with typeface 1, `light` with 0 and the default with 2 from
        // `FontLoader`; `assertSame` checks the view holds that exact instance.
        assertSame(FontLoader.getTypeface(mActivity, 1), new SKFTextView(mActivity, fontType("bold")).getTypeface());
        assertSame(FontLoader.getTypeface(mActivity, 0), new SKFEditText(mActivity, fontType("light")).getTypeface());
        // Without the attribute, and with an unknown one on the text view, medium
        assertSame(FontLoader.getTypeface(mActivity, 2), new SKFEditText(mActivity).getTypeface());
        assertSame(FontLoader.getTypeface(mActivity, 2), new SKFTextView(mActivity, fontType("heavy")).getTypeface());
        // The edit field refuses an unknown style
        try {
            new SKFEditText(mActivity, fontType("heavy"));
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void modeAndRangeLimitWhatCanBeTyped() {
        SKFEditText field = new SKFEditText(mActivity);

        // Metric distances of the train app: whole millimetres, four digits, no sign
        field.setMode(SKFEditText.MODE_DISTANCE);
        assertEquals(InputType.TYPE_CLASS_NUMBER, field.getInputType());
        // The fifth digit is refused because it would exceed four, leaving "1234".
        assertEquals("1234", type(field, "12345"));
        field.setText("");
        // Both `-` and `.` are refused in distance mode, so only the digits 1 and 2 remain.
        assertEquals("12", type(field, "-1.2"));

        // Metric angles: two digits before and after the point, signed
        field.setMode(SKFEditText.MODE_ANGLE);
        field.setText("");
        // Of "-123.345", the third whole digit 3 and the third decimal 5 are refused, leaving
        // "-12.34".
        assertEquals("-12.34", type(field, "-123.345"));

        // A range above zero takes no sign
        field.setRange(0, 50);
        field.setText("");
        // With `setRange(0, 50)` the leading minus is dropped, but the point and decimal are still
        // accepted.
        assertEquals("5.5", type(field, "-5.5"));
    }

    @Test
    public void prefixIsDrawnAheadOfTheText() {
        PrefixedEditText field = new PrefixedEditText(mActivity, null);
        field.setPrefix("ID ");
        Drawable start = field.getCompoundDrawablesRelative()[0];
        assertTrue(start instanceof PrefixedEditText.TagDrawable);
        // The test reads the drawable's `text` field directly to check the prefix was stored
        // unchanged.
        assertEquals("ID ", ((PrefixedEditText.TagDrawable) start).text);
        assertTrue(start.getIntrinsicWidth() > 0);
    }

    @Test
    public void autoAdjustingTextGrowsBackWhenShorterTextFits() {
        float max = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, mActivity.getResources().getDisplayMetrics());
        AutoAdjustingTextView material = new AutoAdjustingTextView(mActivity);
        Paint paint = new Paint(material.getPaint());
        paint.setTextSize(max);
        // The width is 1.5 times the width of "Steel" at the largest size, plus one pixel. "Steel"
        // fits at full size, but "Stainless steel" must shrink.
        material.layout(0, 0, (int) (paint.measureText("Steel") * 1.5f) + 1, 50);
        material.setText("Stainless steel");
        assertTrue(material.getTextSize() < max);
        material.setText("Steel");
        assertEquals(max, material.getTextSize(), 0.01f);
    }

    @Test
    public void swipedRowLeavesTheNextTapToItsChildren() {
        SwipableLayout row = new SwipableLayout(mActivity);
        int slop = ViewConfiguration.get(mActivity).getScaledTouchSlop();
        // A swipe past the slop is taken from the children; its release goes to onTouchEvent
        assertFalse(row.onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 10, 0)));
        // Moving 2 × slop to the left goes past the touch slop, so the row takes the gesture.
        assertTrue(row.onInterceptTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100 - 2 * slop, 10, 0)));
        // The next tap, which wobbles by a pixel, stays with the child
        assertFalse(row.onInterceptTouchEvent(MotionEvent.obtain(100, 100, MotionEvent.ACTION_DOWN, 100, 10, 0)));
        // A one-pixel move stays under the slop, which shows the earlier swipe left no state that
        // claims the new gesture.
        assertFalse(row.onInterceptTouchEvent(MotionEvent.obtain(100, 110, MotionEvent.ACTION_MOVE, 101, 10, 0)));
    }

    @Test
    public void unregisteredFieldTakesTextQuietly() {
        SKFEditText field = new SKFEditText(mActivity);
        field.setMode(SKFEditText.MODE_DISTANCE);
        field.registerListener(new SKFEditText.ISKFEditText() {
            @Override
            public void onValueChanged(SKFEditText editText, String mode, double value) {
            }

            @Override
            public void onFocusChanged(SKFEditText editText, boolean isFocused) {
            }
        });
        // After unregistering, `setText` must not reach the removed listener, and the text must
        // stay as set.
        field.unregisterListener();
        field.setText("12");
        assertEquals("12", field.getText().toString());
    }

    @Test
    public void toleranceBandIsCentredBelowTheTopPadding() {
        DetectorLevelView level = new DetectorLevelView(mActivity);
        level.setUnitMultiplicationFactor(1);
        level.setTolerance(2);
        level.useTolerance(true);
        level.setPadding(0, 40, 0, 0);
        level.layout(0, 0, 100, 440);
        List<Float> bandEdges = new ArrayList<>();
        // Only `drawRect` is overridden, to record each rectangle's top and bottom; other drawing
        // calls go to the base `Canvas`. The test checks the band's centre, not its height.
        level.draw(new Canvas() {
            @Override
            public void drawRect(float left, float top, float right, float bottom, Paint paint) {
                bandEdges.add(top);
                bandEdges.add(bottom);
            }
        });
        // The content runs from 40 to 440, so its centre line is at 240
        assertEquals(2, bandEdges.size());
        assertEquals(240f, (bandEdges.get(0) + bandEdges.get(1)) / 2, 0.01f);
    }
}
