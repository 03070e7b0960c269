package com.soltador.calculation.calibration;

/**
 * A measuring unit's calibration record: production data, the accelerometer calibration and the
 * alignment (detector) calibration. Tksa11/Tksa51/Tksa71CalibrationData decode it.
 */
public abstract class CalibrationData {
    public abstract ProductionData getProductionData();

    public abstract void setProductionData(ProductionData productionData);

    public abstract AccelerometerData getAccelerometerData();

    public abstract void setAccelerometerData(AccelerometerData accelerometerData);

    public abstract AlignmentData getAlignmentData();

    public abstract void setAlignmentData(AlignmentData alignmentData);

    public abstract void print();

    public abstract boolean doesTimestampsMatch(CalibrationData that);
}
