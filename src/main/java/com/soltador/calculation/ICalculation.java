package com.soltador.calculation;

/**
 * A measurement calculation that a LaserMeasurementManager drives: it takes the distances of the
 * machine, the readings of the stationary (S) and movable (M) units at each measuring position and
 * live readings, and gives the offsets, angles and feet corrections.
 */
public interface ICalculation
{
	ICalculation init();

	void restartMeasurement();

	/**
	 * @param ldsOfs distance from the stationary unit to the coupling center
	 * @param ldmOfs distance from the movable unit to the coupling center
	 * @param frontFootOfs distance from the movable unit to the front foot
	 * @param backFootOfs distance from the movable unit to the back foot
	 */
	void setLDSOfs(double ldsOfs, double ldmOfs, double frontFootOfs, double backFootOfs);

	void setValuesForSC(double sYPos, double mYPos, double rollS, double rollM);

	void setLiveValuesForS(double sYPos, double mYPos, double rollS, double rollM);

	void calculateOffsetsAndAngles();

	int getMeasureState();

	double getStationaryPos(int index);

	double getMovablePos(int index);

	double getRoll(int index);

	double getHorizontalAngle();

	double getVerticalAngle();

	double getHorizontalOffset();

	double getVerticalOffset();

	double getHorizontalRatio();

	double getVerticalRatio();

	double getFrontFootMove();

	double getBackFootMove();

	double getFrontFootShims();

	double getBackFootShims();

	double getHorizontalAngleLive();

	double getVerticalAngleLive();

	double getHorizontalOffsetLive();

	double getVerticalOffsetLive();

	double getHorizontalRatioLive();

	double getVerticalRatioLive();

	double getFrontFootMoveLive();

	double getBackFootMoveLive();

	double getFrontFootShimsLive();

	double getBackFootShimsLive();
}
