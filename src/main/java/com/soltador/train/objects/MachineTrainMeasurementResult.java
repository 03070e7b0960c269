/*
 * Adds foot-position calculations to a measurement result for a machine train, leaving Cursor and
 * Parcel construction to MeasurementResult. Each foot value extends the measured offset along the
 * measured angle over a distance taken from the train, so the results depend on which train is
 * passed in.
 */
package com.soltador.train.objects;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.soltador.objects.MeasurementResult;

public class MachineTrainMeasurementResult extends MeasurementResult {

	public static final Parcelable.Creator<MachineTrainMeasurementResult> CREATOR = new Parcelable.Creator<MachineTrainMeasurementResult>() {
		@Override
		public MachineTrainMeasurementResult createFromParcel(Parcel parcel) {
			return new MachineTrainMeasurementResult(parcel);
		}

		@Override
		public MachineTrainMeasurementResult[] newArray(int i) {
			return new MachineTrainMeasurementResult[i];
		}
	};

	public MachineTrainMeasurementResult() {
		super();
	}

	public MachineTrainMeasurementResult(Cursor c) {
		super(c);
	}

	public MachineTrainMeasurementResult(Parcel parcel) {
		super(parcel);
	}

	/**
	 * Offset plus angle times (CToM + MToF1); offset 0.05, angle 0.001 and lengths 100 and 200
	 * give 0.05 + 0.001 × 300 = 0.35.
	 */
	public double getHorizontalFrontFoot(MachineTrain machine) {
		return getHorizontalOffset() + getHorizontalAngle() * (machine.getLengthCToM() + machine.getLengthMToF1());
	}

	/**
	 * Same line, one F1ToF2 further out; with F1ToF2 400 the example above gives 0.05 + 0.001 ×
	 * 700 = 0.75.
	 */
	public double getHorizontalRearFoot(MachineTrain machine) {
		return getHorizontalOffset() + getHorizontalAngle()
				* (machine.getLengthCToM() + machine.getLengthMToF1() + machine.getLengthF1ToF2());
	}

	/**
	 * Vertical counterpart of getHorizontalFrontFoot, using the vertical offset and angle over the
	 * same distances.
	 */
	public double getVerticalFrontFoot(MachineTrain machine) {
		return getVerticalOffset() + getVerticalAngle() * (machine.getLengthCToM() + machine.getLengthMToF1());
	}

	public double getVerticalRearFoot(MachineTrain machine) {
		return getVerticalOffset()
				+ getVerticalAngle() * (machine.getLengthCToM() + machine.getLengthMToF1() + machine.getLengthF1ToF2());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Adds no fields of its own, which is why the Parcel constructor only calls super(parcel).
		super.writeToParcel(dest, flags);
	}

}
