/*
 * Draws a schematic of one machine onto an Android Canvas from four screen-space points, in two
 * views: one plots Z against Y and the other plots Z against X. Points 0 and 3 set a dashed base
 * line, and its angle orients every other shape. Leg outlines run from each outer point inward
 * toward point 1 or 2, small circles mark points 1 and 2, a wide band joins them, and a marker
 * sits at each end of the band. The constructor must run before either draw method, because it
 * builds the static paints that both methods use, and each construction replaces those paints for
 * every instance. A marker is filled with the locked paint when a dragged index equals
 * machineIndex*2 (point 1) or machineIndex*2+1 (point 2).
 */
package com.soltador.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.soltador.calculation.Point3d;
import com.soltador.train.R;

/**
 * Every field is static, so all instances share the same three paints.
 */
class AnalysisViewHelper {

	/**
	 * Dash intervals in pixels for the base line: 2 on, 4 off, 10 on, 4 off, so the pattern
	 * repeats every 20 pixels, starting at phase 0.
	 */
	private static float[] dashes = new float[] { 2, 4, 10, 4};

	private static Paint mDashPaint;
	private static Paint mLinePaint;
	/**
	 * Filled and stroked, so it colours the inside of a locked marker before the outline is drawn
	 * over it.
	 */
	private static Paint mLockedPaint;

	/**
	 * Reads only the two colour resources from the context; the dash paint gets no colour here, so
	 * it keeps the Paint default.
	 */
	public AnalysisViewHelper(Context context) {
		mDashPaint = new Paint();
		mDashPaint.setStrokeWidth(4);
		mDashPaint.setAntiAlias(true);
		mDashPaint.setStyle(Paint.Style.STROKE);
		mDashPaint.setPathEffect(new DashPathEffect(dashes, 0));

		mLinePaint = new Paint();
		mLinePaint.setAntiAlias(true);
		mLinePaint.setStrokeWidth(4);
		mLinePaint.setColor(context.getResources().getColor(R.color.black));
		mLinePaint.setStyle(Paint.Style.STROKE);

		mLockedPaint = new Paint();
		mLockedPaint.setStrokeWidth(4);
		mLockedPaint.setColor(context.getResources().getColor(R.color.red));
		mLockedPaint.setStyle(Paint.Style.FILL_AND_STROKE);
	}

	/**
	 * Narrows double results to a float PointF, so the offset arithmetic stays in double until
	 * this point.
	 */
	private static PointF CGPointMake(double x, double y) {
		return new PointF((float) x, (float) y);
	}

	/**
	 * Reads indices 0 to 3 of locationPoints, with getZ as the horizontal screen coordinate and
	 * getY as the vertical one, and scales every size by quarterInchPixels (q below). It draws in
	 * this order: dashed base, legs, circles, band, markers. Later shapes therefore paint over
	 * earlier ones.
	 */
	protected void drawVerticalMachine(Canvas canvas, Point3d[] locationPoints,
			float quarterInchPixels, int machineIndex, int dragedPoint, int dragedCircle) {
		// Base direction in radians, from point 0 to point 3; a step of +100 in Z and +100 in Y
		// gives π/4. If the two points coincide, atan2(0, 0) is 0 and the shapes come out as for a
		// level base.
		double angle = Math.atan2((locationPoints[3].getY() - locationPoints[0].getY()),
				(locationPoints[3].getZ() - locationPoints[0].getZ()));

		// Step of 2q along the base direction; with angle 0 and q = 10 it is (20, 0). Leg sections
		// advance along the base in multiples of this vector.
		PointF offsetInerToBase = CGPointMake(quarterInchPixels * Math.cos(angle) * 2,
				quarterInchPixels * Math.sin(angle) * 2);

		// dashed base line between the outer points
		Path baseLine = new Path();
		baseLine.moveTo((float) locationPoints[0].getZ(), (float) locationPoints[0].getY());
		baseLine.lineTo((float) locationPoints[3].getZ(), (float) locationPoints[3].getY());
		baseLine.close();
		canvas.drawPath(baseLine, mDashPaint);

		// Marker numbering is two per machine: machine 3 gives 6 for the point 1 marker and 7 for
		// the point 2 marker. The dragged arguments are compared against these values.
		int accumedFoot = machineIndex * 2;
		int accumedCircle = machineIndex * 2 + 1;

		// A slot stays null when its side of the legs is skipped, and the draw loop below checks
		// for that.
		Path[] legLinesOuter = new Path[6];
		// The left leg is built only when points 0 and 1 differ in Z; equal Z skips it even if
		// their Y values differ.
		if (locationPoints[0].getZ() != locationPoints[1].getZ()) {
			// Used as (-x, +y) and (+x, -y) around a point, which gives the vector n·q·(sin,
			// -cos), at right angles to the base direction (cos, sin). With angle 0, q = 10 and n
			// = 4 it is (0, 40), so the corners lie 40 px on either side of the point.
			PointF offsetInterToOuter = CGPointMake(quarterInchPixels * Math.sin(angle) * 4,
					quarterInchPixels * Math.cos(angle) * 4);

			// Rectangle 8q across and 2q along the base, starting at point 0 and reaching toward
			// point 3. With angle 0 and q = 10 its corners are (z0, y0+40), (z0, y0-40), (z0+20,
			// y0-40), (z0+20, y0+40).
			legLinesOuter[0] = new Path();
			legLinesOuter[0].moveTo((float) (locationPoints[0].getZ() - offsetInterToOuter.x),
					(float) (locationPoints[0].getY() + offsetInterToOuter.y));
			legLinesOuter[0].lineTo((float) (locationPoints[0].getZ() + offsetInterToOuter.x),
					(float) (locationPoints[0].getY() - offsetInterToOuter.y));
			legLinesOuter[0].lineTo((float) (locationPoints[0].getZ() + offsetInterToOuter.x + offsetInerToBase.x),
					(float) (locationPoints[0].getY() - offsetInterToOuter.y + offsetInerToBase.y));
			legLinesOuter[0].lineTo((float) (locationPoints[0].getZ() - offsetInterToOuter.x + offsetInerToBase.x),
					(float) (locationPoints[0].getY() + offsetInterToOuter.y + offsetInerToBase.y));
			legLinesOuter[0].close();

			// Narrower step, 6q across, running from 2q to 4q along the base. It is left open, so
			// its side at 2q is not stroked here; path 0's far edge lies on that line.
			offsetInterToOuter = CGPointMake(quarterInchPixels * Math.sin(angle) * 3,
					quarterInchPixels * Math.cos(angle) * 3);
			legLinesOuter[1] = new Path();
			legLinesOuter[1].moveTo((float) (locationPoints[0].getZ() + offsetInterToOuter.x + offsetInerToBase.x),
					(float) (locationPoints[0].getY() - offsetInterToOuter.y + offsetInerToBase.y));
			legLinesOuter[1].lineTo((float) (locationPoints[0].getZ() + offsetInterToOuter.x + offsetInerToBase.x * 2),
					(float) (locationPoints[0].getY() - offsetInterToOuter.y + offsetInerToBase.y * 2));
			legLinesOuter[1].lineTo((float) (locationPoints[0].getZ() - offsetInterToOuter.x + offsetInerToBase.x * 2),
					(float) (locationPoints[0].getY() + offsetInterToOuter.y + offsetInerToBase.y * 2));
			legLinesOuter[1].lineTo((float) (locationPoints[0].getZ() - offsetInterToOuter.x + offsetInerToBase.x),
					(float) (locationPoints[0].getY() + offsetInterToOuter.y + offsetInerToBase.y));

			// Two separate lines, 1q to each side of the base, running from 4q past point 0 to 2q
			// before point 1. The second moveTo starts a new contour, so the two lines are not
			// joined.
			offsetInterToOuter = CGPointMake(quarterInchPixels * Math.sin(angle) * 1,
					quarterInchPixels * Math.cos(angle) * 1);
			legLinesOuter[2] = new Path();
			legLinesOuter[2].moveTo((float) (locationPoints[0].getZ() + offsetInterToOuter.x + offsetInerToBase.x * 2),
					(float) (locationPoints[0].getY() - offsetInterToOuter.y + offsetInerToBase.y * 2));
			legLinesOuter[2].lineTo((float) (locationPoints[1].getZ() + offsetInterToOuter.x - offsetInerToBase.x),
					(float) (locationPoints[1].getY() - offsetInterToOuter.y - offsetInerToBase.y));
			legLinesOuter[2].moveTo((float) (locationPoints[0].getZ() - offsetInterToOuter.x + offsetInerToBase.x * 2),
					(float) (locationPoints[0].getY() + offsetInterToOuter.y + offsetInerToBase.y * 2));
			legLinesOuter[2].lineTo((float) (locationPoints[1].getZ() - offsetInterToOuter.x - offsetInerToBase.x),
					(float) (locationPoints[1].getY() + offsetInterToOuter.y - offsetInerToBase.y));
		}

		// Mirrors the left leg around point 3, subtracting the along-base step so the shapes grow
		// inward toward point 2.
		if (locationPoints[3].getZ() != locationPoints[2].getZ()) {
			PointF offsetInterToOuter = CGPointMake(quarterInchPixels * Math.sin(angle) * 4,
					quarterInchPixels * Math.cos(angle) * 4);
			legLinesOuter[3] = new Path();
			legLinesOuter[3].moveTo((float) (locationPoints[3].getZ() - offsetInterToOuter.x),
					(float) (locationPoints[3].getY() + offsetInterToOuter.y));
			legLinesOuter[3].lineTo((float) (locationPoints[3].getZ() + offsetInterToOuter.x),
					(float) (locationPoints[3].getY() - offsetInterToOuter.y));
			legLinesOuter[3].lineTo((float) (locationPoints[3].getZ() + offsetInterToOuter.x - offsetInerToBase.x),
					(float) (locationPoints[3].getY() - offsetInterToOuter.y - offsetInerToBase.y));
			legLinesOuter[3].lineTo((float) (locationPoints[3].getZ() - offsetInterToOuter.x - offsetInerToBase.x),
					(float) (locationPoints[3].getY() + offsetInterToOuter.y - offsetInerToBase.y));
			legLinesOuter[3].close();

			offsetInterToOuter = CGPointMake(quarterInchPixels * Math.sin(angle) * 3,
					quarterInchPixels * Math.cos(angle) * 3);
			legLinesOuter[4] = new Path();
			legLinesOuter[4].moveTo((float) (locationPoints[3].getZ() + offsetInterToOuter.x - offsetInerToBase.x),
					(float) (locationPoints[3].getY() - offsetInterToOuter.y - offsetInerToBase.y));
			legLinesOuter[4].lineTo((float) (locationPoints[3].getZ() + offsetInterToOuter.x - offsetInerToBase.x * 2),
					(float) (locationPoints[3].getY() - offsetInterToOuter.y - offsetInerToBase.y * 2));
			legLinesOuter[4].lineTo((float) (locationPoints[3].getZ() - offsetInterToOuter.x - offsetInerToBase.x * 2),
					(float) (locationPoints[3].getY() + offsetInterToOuter.y - offsetInerToBase.y * 2));
			legLinesOuter[4].lineTo((float) (locationPoints[3].getZ() - offsetInterToOuter.x - offsetInerToBase.x),
					(float) (locationPoints[3].getY() + offsetInterToOuter.y - offsetInerToBase.y));

			offsetInterToOuter = CGPointMake(quarterInchPixels * Math.sin(angle) * 1,
					quarterInchPixels * Math.cos(angle) * 1);
			// These lines end 2q beyond point 2 on the point 3 side, which matches the gap the
			// left leg leaves before point 1.
			legLinesOuter[5] = new Path();
			legLinesOuter[5].moveTo((float) (locationPoints[3].getZ() + offsetInterToOuter.x - offsetInerToBase.x * 2),
					(float) (locationPoints[3].getY() - offsetInterToOuter.y - offsetInerToBase.y * 2));
			legLinesOuter[5].lineTo((float) (locationPoints[2].getZ() + offsetInterToOuter.x + offsetInerToBase.x),
					(float) (locationPoints[2].getY() - offsetInterToOuter.y + offsetInerToBase.y));
			legLinesOuter[5].moveTo((float) (locationPoints[3].getZ() - offsetInterToOuter.x - offsetInerToBase.x * 2),
					(float) (locationPoints[3].getY() + offsetInterToOuter.y - offsetInerToBase.y * 2));
			legLinesOuter[5].lineTo((float) (locationPoints[2].getZ() - offsetInterToOuter.x + offsetInerToBase.x),
					(float) (locationPoints[2].getY() + offsetInterToOuter.y + offsetInerToBase.y));
		}

		// Circle of radius q/2 whose centre is shifted q/2 left in screen x, so its rightmost edge
		// touches point 1 whatever the base angle.
		canvas.drawCircle((float) (locationPoints[1].getZ() - quarterInchPixels * .5),
				(float) locationPoints[1].getY(), quarterInchPixels * .5F, mLinePaint);

		canvas.drawCircle((float) (locationPoints[2].getZ() - quarterInchPixels * .5),
				(float) locationPoints[2].getY(), quarterInchPixels * .5F, mLinePaint);

		// Draws only the leg paths that were built.
		for (int pathIndex = 0; pathIndex < 6; pathIndex++)
		{
			if (legLinesOuter[pathIndex] != null)
				canvas.drawPath(legLinesOuter[pathIndex], mLinePaint);
		}

		// Half-width of the band is 8q. The same offset also places the markers below.
		PointF offsetInterToOuter = CGPointMake(quarterInchPixels * Math.sin(angle) * 8,
				quarterInchPixels * Math.cos(angle) * 8);
		// Four corners despite the name: a band 16q wide, running from 2q before point 1 to 2q
		// past point 2. With angle 0 and q = 10 the corners are (z1-20, y1-80), (z2+20, y2-80),
		// (z2+20, y2+80), (z1-20, y1+80).
		Path directionTriangle = new Path();
		directionTriangle.moveTo((float) (locationPoints[1].getZ() + offsetInterToOuter.x - offsetInerToBase.x),
				(float) (locationPoints[1].getY() - offsetInterToOuter.y - offsetInerToBase.y));
		directionTriangle.lineTo((float) (locationPoints[2].getZ() + offsetInterToOuter.x + offsetInerToBase.x),
				(float) (locationPoints[2].getY() - offsetInterToOuter.y + offsetInerToBase.y));
		directionTriangle.lineTo((float) (locationPoints[2].getZ() - offsetInterToOuter.x + offsetInerToBase.x),
				(float) (locationPoints[2].getY() + offsetInterToOuter.y + offsetInerToBase.y));
		directionTriangle.lineTo((float) (locationPoints[1].getZ() - offsetInterToOuter.x - offsetInerToBase.x),
				(float) (locationPoints[1].getY() + offsetInterToOuter.y - offsetInerToBase.y));
		directionTriangle.close();
		canvas.drawPath(directionTriangle, mLinePaint);

		// 0.8 of the 2q step, which is 1.6q along the base.
		PointF reduceOffset = CGPointMake(offsetInerToBase.x * 0.8, offsetInerToBase.y * 0.8);
		// Rectangle resting on the band edge at point 1: 3.2q along the base and 1.6q outward,
		// where (-r.y, r.x) is r turned a quarter turn. With angle 0 and q = 10, r = (16, 0) and
		// the corners are (z1-16, y1+80), (z1-16, y1+96), (z1+16, y1+96), (z1+16, y1+80).
		Path footTriangle = new Path();
		footTriangle.moveTo((float) (locationPoints[1].getZ() - offsetInterToOuter.x - reduceOffset.x),
				(float) (locationPoints[1].getY() + offsetInterToOuter.y - reduceOffset.y));
		footTriangle.lineTo((float) (locationPoints[1].getZ() - offsetInterToOuter.x - reduceOffset.x - reduceOffset.y),
				(float) (locationPoints[1].getY() + offsetInterToOuter.y - reduceOffset.y + reduceOffset.x));
		footTriangle.lineTo((float) (locationPoints[1].getZ() - offsetInterToOuter.x + reduceOffset.x - reduceOffset.y),
				(float) (locationPoints[1].getY() + offsetInterToOuter.y + reduceOffset.y + reduceOffset.x));
		footTriangle.lineTo((float) (locationPoints[1].getZ() - offsetInterToOuter.x + reduceOffset.x),
				(float) (locationPoints[1].getY() + offsetInterToOuter.y + reduceOffset.y));
		footTriangle.close();
		// The fill goes first so the outline drawn after it stays visible; an unlocked marker gets
		// only the outline. A match on either dragged index is enough.
		if (dragedCircle == accumedFoot || dragedPoint == accumedFoot) {
			canvas.drawPath(footTriangle, mLockedPaint);
		}
		canvas.drawPath(footTriangle, mLinePaint);

		// Same rectangle at point 2, tied to index machineIndex*2+1.
		Path footTriangle2 = new Path();
		footTriangle2.moveTo((float) (locationPoints[2].getZ() - offsetInterToOuter.x - reduceOffset.x),
				(float) (locationPoints[2].getY() + offsetInterToOuter.y - reduceOffset.y));
		footTriangle2.lineTo((float) (locationPoints[2].getZ() - offsetInterToOuter.x - reduceOffset.x - reduceOffset.y),
				(float) (locationPoints[2].getY() + offsetInterToOuter.y - reduceOffset.y + reduceOffset.x));
		footTriangle2.lineTo((float) (locationPoints[2].getZ() - offsetInterToOuter.x + reduceOffset.x - reduceOffset.y),
				(float) (locationPoints[2].getY() + offsetInterToOuter.y + reduceOffset.y + reduceOffset.x));
		footTriangle2.lineTo((float) (locationPoints[2].getZ() - offsetInterToOuter.x + reduceOffset.x),
				(float) (locationPoints[2].getY() + offsetInterToOuter.y + reduceOffset.y));
		footTriangle2.close();
		if (dragedCircle == accumedCircle || dragedPoint == accumedCircle) {
			canvas.drawPath(footTriangle2, mLockedPaint);
		}
		canvas.drawPath(footTriangle2, mLinePaint);
	}

	/**
	 * Same layout as the Z–Y view, but getX supplies the vertical screen coordinate and the base
	 * angle. The markers at points 1 and 2 are arcs on both edges of the band, not rectangles.
	 */
	public void drawHorizontalMachine(Canvas canvas, Point3d[] locationPoints, float quarterInchPixels, int machineIndex,
									  int dragedPoint, int dragedCircle) {
		// Base direction from point 0 to point 3, measured as the change in X over the change in
		// Z.
		double angle = Math.atan2((locationPoints[3].getX() - locationPoints[0].getX()),
				(locationPoints[3].getZ() - locationPoints[0].getZ()));

		// Step of 2q along the base, used exactly as in the Z–Y view.
		PointF offsetInnerToSign = CGPointMake(quarterInchPixels * Math.cos(angle) * 2,
				quarterInchPixels * Math.sin(angle) * 2);

		// for drawing dash line in base
		Path baseDashPath = new Path();
		baseDashPath.moveTo((float) locationPoints[0].getZ(), (float) locationPoints[0].getX());
		baseDashPath.lineTo((float) locationPoints[3].getZ(), (float) locationPoints[3].getX());
		baseDashPath.close();
		canvas.drawPath(baseDashPath, mDashPaint);

		// for drawing leg in graph
		int accumedFoot = machineIndex * 2;
		int accumedCircle = machineIndex * 2 + 1;

		Path[] legLinesOuter = new Path[6];
		// As in the Z–Y view, equal Z for points 0 and 1 leaves slots 0 to 2 null.
		if (locationPoints[0].getZ() != locationPoints[1].getZ()) {
			PointF offsetInterToOuter = CGPointMake(quarterInchPixels * Math.sin(angle) * 4,
					quarterInchPixels * Math.cos(angle) * 4);
			legLinesOuter[0] = new Path();
			legLinesOuter[0].moveTo((float) (locationPoints[0].getZ() - offsetInterToOuter.x),
					(float) (locationPoints[0].getX() + offsetInterToOuter.y));
			legLinesOuter[0].lineTo((float) (locationPoints[0].getZ() + offsetInterToOuter.x),
					(float) (locationPoints[0].getX() - offsetInterToOuter.y));
			legLinesOuter[0].lineTo((float) (locationPoints[0].getZ() + offsetInterToOuter.x + offsetInnerToSign.x),
					(float) (locationPoints[0].getX() - offsetInterToOuter.y + offsetInnerToSign.y));
			legLinesOuter[0].lineTo((float) (locationPoints[0].getZ() - offsetInterToOuter.x + offsetInnerToSign.x),
					(float) (locationPoints[0].getX() + offsetInterToOuter.y + offsetInnerToSign.y));
			legLinesOuter[0].close();

			offsetInterToOuter = CGPointMake(quarterInchPixels * Math.sin(angle) * 3,
					quarterInchPixels * Math.cos(angle) * 3);
			legLinesOuter[1] = new Path();
			legLinesOuter[1].moveTo((float) (locationPoints[0].getZ() + offsetInterToOuter.x + offsetInnerToSign.x),
					(float) (locationPoints[0].getX() - offsetInterToOuter.y + offsetInnerToSign.y));
			legLinesOuter[1].lineTo((float) (locationPoints[0].getZ() + offsetInterToOuter.x + offsetInnerToSign.x * 2),
					(float) (locationPoints[0].getX() - offsetInterToOuter.y + offsetInnerToSign.y * 2));
			legLinesOuter[1].lineTo((float) (locationPoints[0].getZ() - offsetInterToOuter.x + offsetInnerToSign.x * 2),
					(float) (locationPoints[0].getX() + offsetInterToOuter.y + offsetInnerToSign.y * 2));
			legLinesOuter[1].lineTo((float) (locationPoints[0].getZ() - offsetInterToOuter.x + offsetInnerToSign.x),
					(float) (locationPoints[0].getX() + offsetInterToOuter.y + offsetInnerToSign.y));
			legLinesOuter[1].close();

			offsetInterToOuter = CGPointMake(quarterInchPixels * Math.sin(angle) * 1,
					quarterInchPixels * Math.cos(angle) * 1);
			legLinesOuter[2] = new Path();
			legLinesOuter[2].moveTo((float) (locationPoints[0].getZ() + offsetInterToOuter.x + offsetInnerToSign.x * 2),
					(float) (locationPoints[0].getX() - offsetInterToOuter.y + offsetInnerToSign.y * 2));
			legLinesOuter[2].lineTo((float) (locationPoints[1].getZ() + offsetInterToOuter.x - offsetInnerToSign.x),
					(float) (locationPoints[1].getX() - offsetInterToOuter.y - offsetInnerToSign.y));
			legLinesOuter[2].moveTo((float) (locationPoints[0].getZ() - offsetInterToOuter.x + offsetInnerToSign.x * 2),
					(float) (locationPoints[0].getX() + offsetInterToOuter.y + offsetInnerToSign.y * 2));
			legLinesOuter[2].lineTo((float) (locationPoints[1].getZ() - offsetInterToOuter.x - offsetInnerToSign.x),
					(float) (locationPoints[1].getX() + offsetInterToOuter.y - offsetInnerToSign.y));
			legLinesOuter[2].close();
		}
		// Right leg mirrored around point 3, stepping against the base direction toward point 2.
		if (locationPoints[3].getZ() != locationPoints[2].getZ()) {
			PointF offsetInterToOuter = CGPointMake(quarterInchPixels * Math.sin(angle) * 4,
					quarterInchPixels * Math.cos(angle) * 4);
			legLinesOuter[3] = new Path();
			legLinesOuter[3].moveTo((float) (locationPoints[3].getZ() - offsetInterToOuter.x),
					(float) (locationPoints[3].getX() + offsetInterToOuter.y));
			legLinesOuter[3].lineTo((float) (locationPoints[3].getZ() + offsetInterToOuter.x),
					(float) (locationPoints[3].getX() - offsetInterToOuter.y));
			legLinesOuter[3].lineTo((float) (locationPoints[3].getZ() + offsetInterToOuter.x - offsetInnerToSign.x),
					(float) (locationPoints[3].getX() - offsetInterToOuter.y - offsetInnerToSign.y));
			legLinesOuter[3].lineTo((float) (locationPoints[3].getZ() - offsetInterToOuter.x - offsetInnerToSign.x),
					(float) (locationPoints[3].getX() + offsetInterToOuter.y - offsetInnerToSign.y));
			legLinesOuter[3].close();

			offsetInterToOuter = CGPointMake(quarterInchPixels * Math.sin(angle) * 3,
					quarterInchPixels * Math.cos(angle) * 3);
			legLinesOuter[4] = new Path();
			legLinesOuter[4].moveTo((float) (locationPoints[3].getZ() + offsetInterToOuter.x - offsetInnerToSign.x),
					(float) (locationPoints[3].getX() - offsetInterToOuter.y - offsetInnerToSign.y));
			legLinesOuter[4].lineTo((float) (locationPoints[3].getZ() + offsetInterToOuter.x - offsetInnerToSign.x * 2),
					(float) (locationPoints[3].getX() - offsetInterToOuter.y - offsetInnerToSign.y * 2));
			legLinesOuter[4].lineTo((float) (locationPoints[3].getZ() - offsetInterToOuter.x - offsetInnerToSign.x * 2),
					(float) (locationPoints[3].getX() + offsetInterToOuter.y - offsetInnerToSign.y * 2));
			legLinesOuter[4].lineTo((float) (locationPoints[3].getZ() - offsetInterToOuter.x - offsetInnerToSign.x),
					(float) (locationPoints[3].getX() + offsetInterToOuter.y - offsetInnerToSign.y));

			offsetInterToOuter = CGPointMake(quarterInchPixels * Math.sin(angle) * 1,
					quarterInchPixels * Math.cos(angle) * 1);
			legLinesOuter[5] = new Path();
			legLinesOuter[5].moveTo((float) (locationPoints[3].getZ() + offsetInterToOuter.x - offsetInnerToSign.x * 2),
					(float) (locationPoints[3].getX() - offsetInterToOuter.y - offsetInnerToSign.y * 2));
			legLinesOuter[5].lineTo((float) (locationPoints[2].getZ() + offsetInterToOuter.x + offsetInnerToSign.x),
					(float) (locationPoints[2].getX() - offsetInterToOuter.y + offsetInnerToSign.y));
			legLinesOuter[5].moveTo((float) (locationPoints[3].getZ() - offsetInterToOuter.x - offsetInnerToSign.x * 2),
					(float) (locationPoints[3].getX() + offsetInterToOuter.y - offsetInnerToSign.y * 2));
			legLinesOuter[5].lineTo((float) (locationPoints[2].getZ() - offsetInterToOuter.x + offsetInnerToSign.x),
					(float) (locationPoints[2].getX() + offsetInterToOuter.y + offsetInnerToSign.y));

		}

		// Circles of radius q/2 whose rightmost edge touches points 1 and 2.
		canvas.drawCircle((float) (locationPoints[1].getZ() - quarterInchPixels * .5),
				(float) locationPoints[1].getX(), quarterInchPixels * .5F, mLinePaint);

		canvas.drawCircle((float) (locationPoints[2].getZ() - quarterInchPixels * .5),
				(float) locationPoints[2].getX(), quarterInchPixels * .5F, mLinePaint);

		for (int pathIndex = 0; pathIndex < 6; pathIndex++)
			if (legLinesOuter[pathIndex] != null)
				canvas.drawPath(legLinesOuter[pathIndex], mLinePaint);

		// for arrow
		PointF offsetInterToOuter = CGPointMake(quarterInchPixels * Math.sin(angle) * 8,
				quarterInchPixels * Math.cos(angle) * 8);
		Path directionTriangle = new Path();
		directionTriangle.moveTo((float) (locationPoints[1].getZ() + offsetInterToOuter.x - offsetInnerToSign.x),
				(float) (locationPoints[1].getX() - offsetInterToOuter.y - offsetInnerToSign.y));
		directionTriangle.lineTo((float) (locationPoints[2].getZ() + offsetInterToOuter.x + offsetInnerToSign.x),
				(float) (locationPoints[2].getX() - offsetInterToOuter.y + offsetInnerToSign.y));
		directionTriangle.lineTo((float) (locationPoints[2].getZ() - offsetInterToOuter.x + offsetInnerToSign.x),
				(float) (locationPoints[2].getX() + offsetInterToOuter.y + offsetInnerToSign.y));
		directionTriangle.lineTo((float) (locationPoints[1].getZ() - offsetInterToOuter.x - offsetInnerToSign.x),
				(float) (locationPoints[1].getX() + offsetInterToOuter.y - offsetInnerToSign.y));
		directionTriangle.close();
		canvas.drawPath(directionTriangle, mLinePaint);

		// foot markers, filled when the foot is locked
		RectF circle1 = new RectF();
		// Radius of each marker arc in quarter-inch units, which gives a bounding square 3.2q
		// wide.
		float level1 = 1.6F;
		// Square centred on the band edge at point 1, at (z1+ox, x1-oy), with no shift along the
		// base. With angle 0 and q = 10 the centre is (z1, x1-80) and the square spans z1±16,
		// x1-96 to x1-64.
		circle1.set((float) (locationPoints[1].getZ() + offsetInterToOuter.x - quarterInchPixels * level1),
				(float) (locationPoints[1].getX() - offsetInterToOuter.y - quarterInchPixels * level1),
				(float) (locationPoints[1].getZ() + offsetInterToOuter.x + quarterInchPixels * level1),
				(float) (locationPoints[1].getX() - offsetInterToOuter.y + quarterInchPixels * level1));
		Path footCircle = new Path();
		// arcTo takes degrees, while the base angle is in radians.
		double angleDegrees = Math.toDegrees(angle);
		// forceMoveTo makes the arc its own contour with no joining line. At angle 0 it starts at
		// 0° and sweeps -180°; Android measures positive sweeps clockwise, so this is the upper
		// half, away from the band.
		footCircle.arcTo(circle1, (float) angleDegrees, (float) -(angleDegrees + 180), true);

		RectF circle2 = new RectF();
		// Square of the same size on the opposite band edge, centred at (z1-ox, x1+oy).
		circle2.set((float) (locationPoints[1].getZ() - offsetInterToOuter.x - quarterInchPixels * level1),
				(float) (locationPoints[1].getX() + offsetInterToOuter.y - quarterInchPixels * level1),
				(float) (locationPoints[1].getZ() - offsetInterToOuter.x + quarterInchPixels * level1),
				(float) (locationPoints[1].getX() + offsetInterToOuter.y + quarterInchPixels * level1));
		Path footCircle2 = new Path();
		// Sweeps +(180 + angle). At angle 0 this runs clockwise through the bottom, which is the
		// half away from the band on this edge.
		footCircle2.arcTo(circle2, (float) angleDegrees, (float) (180 + angleDegrees), true);

		// A fill closes each open arc along its chord, giving half disks at angle 0; the stroke
		// that follows outlines only the arcs.
		if (dragedCircle == accumedFoot || dragedPoint == accumedFoot) {
			canvas.drawPath(footCircle, mLockedPaint);
			canvas.drawPath(footCircle2, mLockedPaint);
		}
		canvas.drawPath(footCircle, mLinePaint);
		canvas.drawPath(footCircle2, mLinePaint);

		// Same pair of arcs on the two band edges at point 2.
		RectF circle3 = new RectF();
		circle3.set((float) (locationPoints[2].getZ() + offsetInterToOuter.x - quarterInchPixels * level1),
				(float) (locationPoints[2].getX() - offsetInterToOuter.y - quarterInchPixels * level1),
				(float) (locationPoints[2].getZ() + offsetInterToOuter.x + quarterInchPixels * level1),
				(float) (locationPoints[2].getX() - offsetInterToOuter.y + quarterInchPixels * level1));
		Path footCircle3 = new Path();
		footCircle3.arcTo(circle3, (float) angleDegrees, (float) -(angleDegrees + 180), true);

		RectF circle4 = new RectF();
		circle4.set((float) (locationPoints[2].getZ() - offsetInterToOuter.x - quarterInchPixels * level1),
				(float) (locationPoints[2].getX() + offsetInterToOuter.y - quarterInchPixels * level1),
				(float) (locationPoints[2].getZ() - offsetInterToOuter.x + quarterInchPixels * level1),
				(float) (locationPoints[2].getX() + offsetInterToOuter.y + quarterInchPixels * level1));
		Path footCircle4 = new Path();
		footCircle4.arcTo(circle4, (float) angleDegrees, (float) (180 + angleDegrees), true);

		// The point 2 arcs follow index machineIndex*2+1.
		if (dragedCircle == accumedCircle || dragedPoint == accumedCircle) {
			canvas.drawPath(footCircle3, mLockedPaint);
			canvas.drawPath(footCircle4, mLockedPaint);
		}
		canvas.drawPath(footCircle3, mLinePaint);
		canvas.drawPath(footCircle4, mLinePaint);
	}
}
