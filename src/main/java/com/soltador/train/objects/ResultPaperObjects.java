/*
 * Bundles what one result sheet needs: a vertical and a horizontal bitmap, the machine train, a
 * coupling name and number, a gap flag, and a ratio and offset for each direction. Every field is
 * set and read through plain accessors, with no checks and no derived values, so keeping the
 * fields consistent with each other is up to whoever fills the object.
 */
package com.soltador.train.objects;

import android.graphics.Bitmap;

public class ResultPaperObjects {

	/**
	 * Bitmaps are held by reference, so a change or recycle made to the same Bitmap elsewhere
	 * shows up here too.
	 */
	private Bitmap verticalBitmap;
	private Bitmap horizontalBitmap;
	private MachineTrain machine;
	private String couplingName;
	private boolean usesGap;
	/**
	 * Coupling number kept separately from couplingName; nothing here ties the two together or
	 * checks the number's range.
	 */
	private int coupling;
	
	/**
	 * Ratio and offset for each direction are independent doubles that default to 0.0.
	 */
	private double verticalRatio;
	private double verticalOffset;
	private double horizontalRatio;
	private double horizontalOffset;
	
	public Bitmap getVerticalBitmap() {
		return verticalBitmap;
	}
	public void setVerticalBitmap(Bitmap verticalBitmap) {
		this.verticalBitmap = verticalBitmap;
	}
	public Bitmap getHorizontalBitmap() {
		return horizontalBitmap;
	}
	public void setHorizontalBitmap(Bitmap horizontalBitmap) {
		this.horizontalBitmap = horizontalBitmap;
	}
	public MachineTrain getMachine() {
		return machine;
	}
	public void setMachine(MachineTrain machine) {
		this.machine = machine;
	}
	public String getCouplingName() {
		return couplingName;
	}
	public void setCouplingName(String couplingName) {
		this.couplingName = couplingName;
	}
	public int getCoupling() {
		return coupling;
	}
	public void setCoupling(int coupling) {
		this.coupling = coupling;
	}
	public double getVerticalRatio() {
		return verticalRatio;
	}
	public void setVerticalRatio(double verticalRatio) {
		this.verticalRatio = verticalRatio;
	}
	public double getVerticalOffset() {
		return verticalOffset;
	}
	public void setVerticalOffset(double verticalOffset) {
		this.verticalOffset = verticalOffset;
	}
	public double getHorizontalRatio() {
		return horizontalRatio;
	}
	public void setHorizontalRatio(double horizontalRatio) {
		this.horizontalRatio = horizontalRatio;
	}
	public double getHorizontalOffset() {
		return horizontalOffset;
	}
	public void setHorizontalOffset(double horizontalOffset) {
		this.horizontalOffset = horizontalOffset;
	}
	public boolean isUsesGap() {
		return usesGap;
	}
	public void setUsesGap(boolean usesGap) {
		this.usesGap = usesGap;
	}
	
	
}
