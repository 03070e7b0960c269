/*
 * Plain holder for four corrected values (vertical and horizontal angle and offset) plus an
 * integer state; it computes nothing and its setters accept any value.
 */
package com.soltador.train.objects;

public class ResultAsCorrectedObject {

	/**
	 * All four doubles start at 0.0 until a setter runs, so a value that was never set reads the
	 * same as a measured zero.
	 */
	private double verticalAngleAsCorrected;
	private double verticalOffsetAsCorrected;
	private double horizontalAngleAsCorrected;
	private double horizontalOffsetAsCorrected;
	
	/**
	 * Integer state stored exactly as given; no range is checked and it defaults to 0.
	 */
	private int result_state_as_corrected;

	public double getVerticalAngleAsCorrected() {
		return verticalAngleAsCorrected;
	}
	public void setVerticalAngleAsCorrected(double verticalAngleAsCorrected) {
		this.verticalAngleAsCorrected = verticalAngleAsCorrected;
	}
	public double getVerticalOffsetAsCorrected() {
		return verticalOffsetAsCorrected;
	}
	public void setVerticalOffsetAsCorrected(double verticalOffsetAsCorrected) {
		this.verticalOffsetAsCorrected = verticalOffsetAsCorrected;
	}
	public double getHorizontalAngleAsCorrected() {
		return horizontalAngleAsCorrected;
	}
	public void setHorizontalAngleAsCorrected(double horizontalAngleAsCorrected) {
		this.horizontalAngleAsCorrected = horizontalAngleAsCorrected;
	}
	public double getHorizontalOffsetAsCorrected() {
		return horizontalOffsetAsCorrected;
	}
	public void setHorizontalOffsetAsCorrected(double horizontalOffsetAsCorrected) {
		this.horizontalOffsetAsCorrected = horizontalOffsetAsCorrected;
	}
	public int getResult_state_as_corrected() {
		return result_state_as_corrected;
	}
	public void setResult_state_as_corrected(int result_state_as_corrected) {
		this.result_state_as_corrected = result_state_as_corrected;
	}
	
}
