package com.soltador.calculation.calibration;

/**
 * Base of the alignment part of a unit's calibration record: PsdData for the laser units,
 * ProximityData for the TKSA 11.
 */
public abstract class AlignmentData {
    public abstract int getTimestamp();
}
