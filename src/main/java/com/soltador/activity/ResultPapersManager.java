/*
 * Renders coupling alignment diagrams into square bitmaps ("papers") for a measuring activity. The
 * constructor decodes the motor images once. updateDataArrays sizes the per-coupling arrays, then
 * updateCouplingPapers fills one slot per coupling with configured result drawables and their
 * rendered vertical and horizontal bitmaps, which the getters return and clearPapers drops. The
 * two alignment methods build a new drawable on every call and return a new bitmap without keeping
 * it; they only update the tolerance flags of that coupling's stored result drawable. Angle labels
 * show either a gap, derived from the coupling diameter and the display unit, or a plain angle.
 */
package com.soltador.activity;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.soltador.common.application.TksaApplication;
import com.soltador.drawable.HorizontalTrainAlignment;
import com.soltador.drawable.HorizontalTrainResult;
import com.soltador.drawable.VerticalTrainAlignment;
import com.soltador.drawable.VerticalTrainResult;
import com.soltador.train.R;
import com.soltador.train.objects.MachineTrain;
import com.soltador.utilities.FontLoader;
import com.soltador.utilities.Log;
import com.soltador.utilities.ValueFormatter;
import com.soltador.utilities.ValueFormatter.DisplayUnit;

public class ResultPapersManager {

	private static final String TAG = ResultPapersManager.class.getSimpleName();

	/**
	 * Width and height in pixels of every bitmap rendered here; drawables take their bounds from
	 * the canvas, so changing this rescales all papers.
	 */
	private static final int PAPER_SIZE = 512;

	/**
	 * Source of resources, colors, strings, fonts and preferences, and of the application whose
	 * machine the alignment drawables use.
	 */
	private AppCompatActivity mMeasureActivity;

	/**
	 * Decoded once in the constructor and shared by every drawable built later; in each
	 * constructor call the flipped image is passed first.
	 */
	private Bitmap mHorizontalMotorBitmap;
	private Bitmap mHorizontalMotorFlippedBitmap;
	private Bitmap mVerticalMotorBitmap;
	private Bitmap mVerticalMotorFlippedBitmap;


	/**
	 * Hot images are used instead of the plain ones when target values are set for a coupling, or
	 * when the preference checked by isTargetValuesUpdated is on.
	 */
	private Bitmap mmHorizontalHotMotorBitmap;
	private Bitmap mHorizontalHotMotorFlippedBitmap;
	private Bitmap mVerticalHotMotorBitmap;
	private Bitmap mVerticalHotMotorFlippedBitmap;
	
	private Bitmap mmHorizontalColdMotorBitmap;
	private Bitmap mHorizontalColdMotorFlippedBitmap;
	private Bitmap mVerticalColdMotorBitmap;
	private Bitmap mVerticalColdMotorFlippedBitmap;


	/**
	 * Indexed by coupling. The arrays stay null until updateDataArrays runs, and each entry stays
	 * null until updateCouplingPapers renders that coupling.
	 */
	private Bitmap[] mVerticalBitmaps;
	private Bitmap[] mHorizontalBitmaps;

	private VerticalTrainResult[] mVerticalResults;
	private HorizontalTrainResult[] mHorizontalResults;

	/**
	 * Decodes all twelve motor images synchronously from the activity's resources, so construction
	 * costs twelve decodes before any paper can be drawn.
	 */
	public ResultPapersManager(final AppCompatActivity measureActivity) {

		mMeasureActivity = measureActivity;

		//load horizontal bmps
		mHorizontalMotorBitmap = BitmapFactory
				.decodeResource(mMeasureActivity.getResources(), R.drawable.result_motor_horitzontal);

		mHorizontalMotorFlippedBitmap = BitmapFactory
				.decodeResource(mMeasureActivity.getResources(), R.drawable.result_motor_horizontal_flipped);

		//load vertical bmps
		mVerticalMotorBitmap = BitmapFactory
				.decodeResource(mMeasureActivity.getResources(), R.drawable.result_motor_vertical);

		mVerticalMotorFlippedBitmap = BitmapFactory
				.decodeResource(mMeasureActivity.getResources(), R.drawable.result_motor_vertical_flipped);


		mmHorizontalHotMotorBitmap = BitmapFactory
				.decodeResource(mMeasureActivity.getResources(), R.drawable.result_motor_hot_horizontal);

		mHorizontalHotMotorFlippedBitmap = BitmapFactory
				.decodeResource(mMeasureActivity.getResources(), R.drawable.result_motor_hot_horizontal_flipped);

		mVerticalHotMotorBitmap = BitmapFactory
				.decodeResource(mMeasureActivity.getResources(), R.drawable.result_motor_hot_vertical);

		mVerticalHotMotorFlippedBitmap = BitmapFactory
				.decodeResource(mMeasureActivity.getResources(), R.drawable.result_motor_hot_vertical_flipped);


		mmHorizontalColdMotorBitmap = BitmapFactory.decodeResource(
				mMeasureActivity.getResources(), R.drawable.result_motor_cold_horizontal);

		mHorizontalColdMotorFlippedBitmap = BitmapFactory.decodeResource(
				mMeasureActivity.getResources(), R.drawable.result_motor_cold_horizontal_flipped);

		mVerticalColdMotorBitmap = BitmapFactory.decodeResource(
				mMeasureActivity.getResources(), R.drawable.result_motor_cold_vertical);

		mVerticalColdMotorFlippedBitmap = BitmapFactory.decodeResource(
				mMeasureActivity.getResources(), R.drawable.result_motor_cold_vertical_flipped);

	}

	/**
	 * Replaces all four arrays with new ones of length nrCouplings, discarding earlier papers and
	 * drawables. It must run before updateCouplingPapers or the getters, and every coupling index
	 * passed later must be below nrCouplings; with 0, any index throws.
	 */
	public void updateDataArrays(final int nrCouplings) {
		Log.v(TAG, "updateDataArrays() " + nrCouplings);

		mVerticalResults = new VerticalTrainResult[nrCouplings];
		mHorizontalResults = new HorizontalTrainResult[nrCouplings];

		mVerticalBitmaps = new Bitmap[nrCouplings];
		mHorizontalBitmaps = new Bitmap[nrCouplings];

	}

	/**
	 * Builds the vertical and horizontal result drawables for one coupling and renders each to its
	 * own paper, storing both drawables and bitmaps at index coupling. Measurements are negated
	 * for setOffset, while labels format the unnegated values.
	 */
	public void updateCouplingPapers(MachineTrain machine, final String companyName, final int coupling,
			final double vAngle, final double vOffset,
			final double hAngle, final double hOffset, boolean usesGap) {

		Log.v(TAG, "updateCouplingPapers() " + companyName);

		ValueFormatter format = ValueFormatter.getInstance(mMeasureActivity);


        // Picks the hot images when either vertical target is non-zero: a target angle of 0 with a
        // target offset of 0.05 gives hot, and only both exactly 0 give plain.
        if(machine.getCouplings().get(coupling).getTargetVerticalAngle()==0 && machine.getCouplings().get(coupling).getTargetVerticalOffset()==0)
        {
            mVerticalResults[coupling] = new VerticalTrainResult(mVerticalMotorFlippedBitmap, mVerticalMotorBitmap, false,
                    true, 0.5f);
        }
        else
        {
            mVerticalResults[coupling] = new VerticalTrainResult(mVerticalHotMotorFlippedBitmap, mVerticalHotMotorBitmap, false,
                    true, 0.5f);
        }

		mVerticalResults[coupling].setTypeface(FontLoader.getTypeface(mMeasureActivity, 1));
		mVerticalResults[coupling].setCouplingName(companyName);
		mVerticalResults[coupling].setAverageAngle(true);

		int fillColor = ContextCompat.getColor(mMeasureActivity, R.color.result_yellow);
		mVerticalResults[coupling].setFillColor(fillColor);


        // Decided from the horizontal targets alone, so one coupling can show hot images in one
        // view and plain images in the other.
        if(machine.getCouplings().get(coupling).getTargetHorizontalAngle()==0 && machine.getCouplings().get(coupling).getTargetHorizontalOffset()==0)
        {
            mHorizontalResults[coupling] = new HorizontalTrainResult(mHorizontalMotorFlippedBitmap, mHorizontalMotorBitmap,
                    false, true);
        }
        else
        {
            mHorizontalResults[coupling] = new HorizontalTrainResult(mHorizontalHotMotorFlippedBitmap, mmHorizontalHotMotorBitmap,
                    false, true);
        }
		mHorizontalResults[coupling].setTypeface(FontLoader.getTypeface(mMeasureActivity, 1));
		mHorizontalResults[coupling].setCouplingName(companyName);
		mHorizontalResults[coupling].setAverageAngle(true);

        fillColor = ContextCompat.getColor(mMeasureActivity, R.color.result_yellow);
        mHorizontalResults[coupling].setFillColor(fillColor);


        //VerticalAlignmentResult
        mVerticalResults[coupling].setMachine(machine);
		// The vertical drawable gets the fixed pair -120, -10, the horizontal one -110, -100.
		mVerticalResults[coupling].setOffset(-vAngle, -vOffset, -120, -10);
        mVerticalResults[coupling].setOffsetString(getString(R.string.ResultVOffsetKey) + " " + format.fromOffsetValue(vOffset, true));


		mVerticalResults[coupling].setColors(ContextCompat.getColor(mMeasureActivity,
				R.color.green_mid), ContextCompat.getColor(mMeasureActivity, R.color.red));
		// The comparison is strict and ignores sign: with a tolerance of 0.05, a vAngle of -0.05
		// gives 0.05, which is not below 0.05, so it counts as outside tolerance.
		mVerticalResults[coupling].setAngleWithinThreshold(Math.abs(-vAngle) < machine.getCouplings().get(coupling)
				.getToleranceAngle());
		mVerticalResults[coupling].setOffsetWithinThreshold(Math.abs(-vOffset) < machine.getCouplings().get(coupling)
				.getToleranceOffset());

		Log.d(TAG, "Uses Gap " + usesGap);
		// The choice follows machine.usesGap(); the usesGap argument is only logged. Both angle
		// labels are set inside this block.
		if (machine.usesGap()) {
			Log.d(TAG, "Uses Gap INIF " + usesGap);

			double diameter = machine.getCouplings().get(coupling).getDiameter();

			// SYSTEM_DEFAULT defers to the locale. Metric passes the diameter as is, while any
			// other unit passes it multiplied by 3.9: a diameter of 100 becomes 390 before
			// fromGapValue.
			if (ValueFormatter.getInstance(mMeasureActivity).getDisplayUnit() == DisplayUnit.SYSTEM_DEFAULT) {
				if (ValueFormatter.isMetricDefaultForThisLocale()) {
					mVerticalResults[coupling].setAngleString(getString(R.string.ResultVGapKey) + " "
							+ format.fromGapValue(vAngle, diameter, true));

					mHorizontalResults[coupling].setAngleString(getString(R.string.ResultHGapKey)
							+ " " + format.fromGapValue(hAngle, diameter, true));
				}
				else {
					mVerticalResults[coupling].setAngleString(getString(R.string.ResultVGapKey) + " "
							+ format.fromGapValue(vAngle, diameter * 3.9, true));

					mHorizontalResults[coupling].setAngleString(getString(R.string.ResultHGapKey)
							+ " " + format.fromGapValue(hAngle, diameter * 3.9, true));
				}
			}
			else if (ValueFormatter.getInstance(mMeasureActivity).getDisplayUnit() == DisplayUnit.METRIC) {
				mVerticalResults[coupling].setAngleString(getString(R.string.ResultVGapKey) + " "
						+ format.fromGapValue(vAngle, diameter, true));

				mHorizontalResults[coupling].setAngleString(getString(R.string.ResultHGapKey) + " "
						+ format.fromGapValue(hAngle, diameter, true));
			}
			else {
				mVerticalResults[coupling].setAngleString(getString(R.string.ResultVGapKey) + " "
						+ format.fromGapValue(vAngle, diameter * 3.9, true));

				mHorizontalResults[coupling].setAngleString(getString(R.string.ResultHGapKey) + " "
						+ format.fromGapValue(hAngle, diameter * 3.9, true));
			}

		}
		else {
			Log.d(TAG, "Uses Gap INELSE" + usesGap);

			// Without gap mode, both labels show the raw angle through fromAngleValue.
			mVerticalResults[coupling].setAngleString(getString(R.string.ResultVAngleKey) + " "
					+ format.fromAngleValue(vAngle, true));
			mHorizontalResults[coupling].setAngleString(getString(R.string.ResultHAngleKey) + " "
					+ format.fromAngleValue(hAngle, true));
		}



		// results on the paper
		mVerticalBitmaps[coupling] = Bitmap.createBitmap(PAPER_SIZE, PAPER_SIZE,
				Bitmap.Config.RGB_565);
		Canvas c = new Canvas(mVerticalBitmaps[coupling]);

		// The canvas is painted white before drawing so the paper has a white background under the
		// diagram.
		c.drawColor(ContextCompat.getColor(mMeasureActivity, R.color.white));
		// Bounds cover the whole canvas so the drawable lays itself out over the full PAPER_SIZE
		// square.
		mVerticalResults[coupling].setBounds(0, 0, c.getWidth(), c.getHeight());
		mVerticalResults[coupling].draw(c);

        //HorizontalAlignmentResult
        mHorizontalResults[coupling].setMachine(machine);
		// The horizontal drawable's machine, offset and thresholds are set only now, after the
		// vertical paper is already drawn.
		mHorizontalResults[coupling].setOffset(-hAngle, -hOffset, -110, -100);
        mHorizontalResults[coupling].setOffsetString(getString(R.string.ResultHOffsetKey) + " " + format.fromOffsetValue(hOffset, true));

		mHorizontalResults[coupling].setColors(ContextCompat.getColor(mMeasureActivity,
				R.color.green_mid), ContextCompat.getColor(mMeasureActivity, R.color.red));
		mHorizontalResults[coupling].setAngleWithinThreshold(Math.abs(-hAngle) < machine.getCouplings().get(coupling)
				.getToleranceAngle());
		mHorizontalResults[coupling].setOffsetWithinThreshold(Math.abs(-hOffset) < machine.getCouplings().get(coupling)
				.getToleranceOffset());

		mHorizontalBitmaps[coupling] = Bitmap.createBitmap(PAPER_SIZE, PAPER_SIZE,
				Bitmap.Config.RGB_565);
		c = new Canvas(mHorizontalBitmaps[coupling]);
		c.drawColor(ContextCompat.getColor(mMeasureActivity, R.color.white));
		mHorizontalResults[coupling].setBounds(0, 0, c.getWidth(), c.getHeight());
		mHorizontalResults[coupling].draw(c);
	}

	/**
	 * Builds a new horizontal alignment drawable on each call, always with the plain motor images,
	 * and returns a newly rendered bitmap that this class does not keep. The machine argument
	 * supplies diameter and tolerances, while the drawable itself gets the application's machine.
	 */
	public Bitmap updateHorizontalAlignmentPapers(MachineTrain machine, final String companyName, int coupling,
			final int currentMotor, final double angle, final double offset, boolean usesGap) {
		Log.v(TAG, "updateHorizontalAlignmentPapers() " + offset + "," + angle);

		ValueFormatter format = ValueFormatter.getInstance(mMeasureActivity);


			HorizontalTrainAlignment mHorizontalAlignment = new HorizontalTrainAlignment(mHorizontalMotorFlippedBitmap,
					mHorizontalMotorBitmap,
					true, true);

			mHorizontalAlignment.setCurrentEngine(currentMotor);
			mHorizontalAlignment.setCurrentCoupling(coupling);

			mHorizontalAlignment.setTypeface(FontLoader.getTypeface(mMeasureActivity, 1));
			mHorizontalAlignment.setCouplingName(companyName);
			mHorizontalAlignment.setAverageAngle(true);

			int fillColor = ContextCompat.getColor(mMeasureActivity, R.color.result_yellow);
			mHorizontalAlignment.setFillColor(fillColor);

			// Here the usesGap argument decides gap mode, and the unit rule matches
			// updateCouplingPapers, with the 3.9 factor applied outside metric.
			if (usesGap) {
				double diameter = machine.getCouplings().get(coupling).getDiameter();
				if (ValueFormatter.getInstance(mMeasureActivity).getDisplayUnit() == DisplayUnit.SYSTEM_DEFAULT) {
					if (ValueFormatter.isMetricDefaultForThisLocale()) {
						mHorizontalAlignment.setAngleString(getString(R.string.ResultHGapKey) + " "
								+ format.fromGapValue(angle, diameter, true));
					}
					else {
						mHorizontalAlignment.setAngleString(getString(R.string.ResultHGapKey) + " "
								+ format.fromGapValue(angle, diameter * 3.9, true));
					}
				}
				else if (ValueFormatter.getInstance(mMeasureActivity).getDisplayUnit() == DisplayUnit.METRIC) {
					mHorizontalAlignment.setAngleString(getString(R.string.ResultHGapKey)
							+ " " + format.fromGapValue(angle, diameter, true));
				}
				else {
					mHorizontalAlignment.setAngleString(getString(R.string.ResultHGapKey) + " "
							+ format.fromGapValue(angle, diameter * 3.9, true));
				}
			}
			else {
				mHorizontalAlignment.setAngleString(getString(R.string.ResultHAngleKey) + " " + format.fromAngleValue
																												(angle, true));
			}

		// The machine comes from TksaApplication, not from the machine parameter.
		mHorizontalAlignment.setMachine(((TksaApplication) mMeasureActivity.getApplication()).getMachine());
			mHorizontalAlignment.setOffset(-angle, -offset, -110, -100);
			mHorizontalAlignment.setOffsetString(getString(R.string.ResultHOffsetKey) + " "
					+ format.fromOffsetValue(offset, true));

			mHorizontalAlignment.setColors(ContextCompat.getColor(mMeasureActivity,
					R.color.green_mid), ContextCompat.getColor(mMeasureActivity, R.color.red));


			// Only the stored result drawable's flags change, and only if updateCouplingPapers
			// filled that slot; the bitmap in mHorizontalBitmaps is not redrawn. If
			// updateDataArrays never ran, the array is null and this line throws.
			if(mHorizontalResults[coupling] != null){
				Log.d(TAG,"Horizontal Results not null");
				mHorizontalResults[coupling].setAngleWithinThreshold(Math.abs(-angle) < machine.getCouplings().get(coupling).getToleranceAngle());
				mHorizontalResults[coupling].setOffsetWithinThreshold(Math.abs(-offset) < machine.getCouplings().get(coupling).getToleranceOffset());
			}else{
				Log.d(TAG,	" null");
			}

			// results on the paper
			Bitmap bmp = Bitmap.createBitmap(PAPER_SIZE, PAPER_SIZE, Bitmap.Config.RGB_565);
			Canvas c = new Canvas(bmp);

			c.drawColor(ContextCompat.getColor(mMeasureActivity, R.color.white));
			mHorizontalAlignment.setBounds(0, 0, c.getWidth(), c.getHeight());
			mHorizontalAlignment.draw(c);
			return bmp;

	}



	/**
	 * True only when the default shared preferences hold "is_target_values_ON" as true; a missing
	 * key gives false.
	 */
	private boolean isTargetValuesUpdated() {

		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(mMeasureActivity);
		if (sharedPrefs.getBoolean("is_target_values_ON", false)) {
			return true;
		}
		else
			return false;
	}

	/**
	 * Works like updateHorizontalAlignmentPapers for the vertical view, except that the motor
	 * image depends on the target-values preference and the offset pair is -120, -10.
	 */
	public Bitmap updateVerticalAlignmentPapers(MachineTrain machine, final String companyName, int coupling,
			final int currentMotor, final double angle, final double offset, boolean usesGap) {
		Log.v(TAG, "updateVerticalAlignmentPapers() " + companyName);

		ValueFormatter format = ValueFormatter.getInstance(mMeasureActivity);

			VerticalTrainAlignment mVerticalAlignment = null;

		// With the preference on, the second image becomes the hot vertical motor; the first image
		// is the plain flipped one in both branches.
		if(isTargetValuesUpdated()){
			mVerticalAlignment = new VerticalTrainAlignment(mVerticalMotorFlippedBitmap, mVerticalHotMotorBitmap, true,
					true, 0.5f);


		}else{
			mVerticalAlignment = new VerticalTrainAlignment(mVerticalMotorFlippedBitmap, mVerticalMotorBitmap, true,
					true, 0.5f);
		}


		mVerticalAlignment.setCurrentEngine(currentMotor);
		mVerticalAlignment.setmCurrentCoupling(coupling);

			mVerticalAlignment.setTypeface(FontLoader.getTypeface(mMeasureActivity, 1));
			mVerticalAlignment.setCouplingName(companyName);
			mVerticalAlignment.setAverageAngle(true);

			int fillColor = ContextCompat.getColor(mMeasureActivity, R.color.result_yellow);
		mVerticalAlignment.setFillColor(fillColor);

		mVerticalAlignment.setMachine(((TksaApplication) mMeasureActivity.getApplication()).getMachine());
		mVerticalAlignment.setOffset(-angle, -offset, -120, -10);
			mVerticalAlignment.setOffsetString(getString(R.string.ResultVOffsetKey) + " "
					+ format.fromOffsetValue(offset, true));

			mVerticalAlignment.setColors(ContextCompat.getColor(mMeasureActivity,
					R.color.green_mid), ContextCompat.getColor(mMeasureActivity, R.color.red));

			// results from alignment
			if(mVerticalResults[coupling] != null){
				Log.d(TAG,"Vertical Results not null");
				mVerticalResults[coupling].setAngleWithinThreshold(Math.abs(-angle) < machine.getCouplings().get(coupling).getToleranceAngle());
				mVerticalResults[coupling].setOffsetWithinThreshold(Math.abs(-offset) < machine.getCouplings().get(coupling).getToleranceOffset());
			}else{
				Log.d(TAG,	" null");
			}

			// The gap label follows the same unit rule, with the 3.9 factor applied outside
			// metric.
			if (usesGap) {
				double diameter = machine.getCouplings().get(coupling).getDiameter();

				if (ValueFormatter.getInstance(mMeasureActivity).getDisplayUnit() == DisplayUnit.SYSTEM_DEFAULT) {
					if (ValueFormatter.isMetricDefaultForThisLocale()) {
						mVerticalAlignment.setAngleString(getString(R.string.ResultVGapKey) + " "
								+ format.fromGapValue(angle, diameter, true));
					}
					else {
						mVerticalAlignment.setAngleString(getString(R.string.ResultVGapKey) + " "
								+ format.fromGapValue(angle, diameter * 3.9, true));
					}
				}
				else if (ValueFormatter.getInstance(mMeasureActivity).getDisplayUnit() == DisplayUnit.METRIC) {
					mVerticalAlignment.setAngleString(getString(R.string.ResultVGapKey) + " "
							+ format.fromGapValue(angle, diameter, true));
				}
				else {
					mVerticalAlignment.setAngleString(getString(R.string.ResultVGapKey) + " "
							+ format.fromGapValue(angle, diameter * 3.9, true));
				}
			}
			else {
				mVerticalAlignment.setAngleString(getString(R.string.ResultVAngleKey) + " " + format.fromAngleValue(angle,
						true));
			}

			// The returned bitmap is not stored, so getVerticalResult keeps returning the paper
			// from updateCouplingPapers.
			Bitmap bmp = Bitmap.createBitmap(PAPER_SIZE, PAPER_SIZE, Bitmap.Config.RGB_565);
			Canvas c = new Canvas(bmp);
			c.drawColor(ContextCompat.getColor(mMeasureActivity, R.color.white));
			mVerticalAlignment.setBounds(0, 0, c.getWidth(), c.getHeight());
			mVerticalAlignment.draw(c);
		return bmp;

	}

	private String getString(int resId) {
		return mMeasureActivity.getString(resId);
	}

	/**
	 * Only the bitmaps are nulled; the result drawables stay, so the alignment methods can still
	 * update their flags. The getters return null until updateCouplingPapers runs again.
	 */
	public void clearPapers(int coupling) {
		mVerticalBitmaps[coupling] = null;
		mHorizontalBitmaps[coupling] = null;

	}

	/**
	 * Returns null if the coupling was never rendered or was cleared; the index must be below the
	 * length given to updateDataArrays.
	 */
	public Bitmap getHorizontalResult(int coupling) {

		return mHorizontalBitmaps[coupling];
	}

	public Bitmap getVerticalResult(int coupling) {
		return mVerticalBitmaps[coupling];
	}

}
