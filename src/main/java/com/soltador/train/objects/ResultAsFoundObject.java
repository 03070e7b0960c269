/*
 * Plain holder for the as-found values (horizontal offset and angle, vertical angle and offset)
 * plus an integer state, each with a getter and a setter that does no checking.
 */
package com.soltador.train.objects;

public class ResultAsFoundObject {

	// As found calculated values
	private double horizontalOffsetAsFound;
	/**
	 * Like the other doubles here, this reads 0.0 until set, which cannot be told apart from a
	 * real zero.
	 */
	private double horizontalAngleAsFound;
	private double verticalAngleAsFound;
	private double verticalOffsetAsFound;
	/**
	 * Any int is accepted and 0 is returned if it was never set.
	 */
	private int result_state_as_found;
	
	public double getHorizontalOffsetAsFound() {
		return horizontalOffsetAsFound;
	}
	public void setHorizontalOffsetAsFound(double horizontalOffsetAsFound) {
		this.horizontalOffsetAsFound = horizontalOffsetAsFound;
	}
	public double getHorizontalAngleAsFound() {
		return horizontalAngleAsFound;
	}
	public void setHorizontalAngleAsFound(double horizontalAngleAsFound) {
		this.horizontalAngleAsFound = horizontalAngleAsFound;
	}
	public double getVerticalAngleAsFound() {
		return verticalAngleAsFound;
	}
	public void setVerticalAngleAsFound(double verticalAngleAsFound) {
		this.verticalAngleAsFound = verticalAngleAsFound;
	}
	public double getVerticalOffsetAsFound() {
		return verticalOffsetAsFound;
	}
	public void setVerticalOffsetAsFound(double verticalOffsetAsFound) {
		this.verticalOffsetAsFound = verticalOffsetAsFound;
	}
	public int getResult_state_as_found() {
		return result_state_as_found;
	}
	public void setResult_state_as_found(int result_state_as_found) {
		this.result_state_as_found = result_state_as_found;
	}
			
	
}
