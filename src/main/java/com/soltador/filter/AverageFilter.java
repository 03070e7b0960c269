/*
 * Averages the most recent values held in a fixed-size ring buffer; setCapacity or setDuration
 * must run before addValue, since they allocate the buffer and set the wrap-around size.
 */
package com.soltador.filter;

public class AverageFilter implements IFilter {

    private int mCapacity;
    private int mIterator;
    private double[] mRawValues;

    private double mFilteredValues;

    @Override
    public void addValue(double raw) {
        mRawValues[mIterator] = raw;
        mIterator = (mIterator + 1) % mCapacity;
    }

    @Override
    public double filter() {
        // Divides by the full capacity, so slots not yet written count as zeros: with capacity 4
        // and only 8.0 added, the result is 2.0.
        mFilteredValues = 0;
        for (int i = 0; i < mCapacity; i++) {
            mFilteredValues += mRawValues[i];
        }
        mFilteredValues /= mCapacity;
        return mFilteredValues;
    }

    @Override
    public void resetValues() {
        mRawValues = new double[mCapacity];
        mIterator=0;
    }

    @Override
    public void setCapacity(int capacity) {
        this.mCapacity = capacity;
        resetValues();
    }

    @Override
    public void setDuration(float seconds, int frequency) {
        // For 0.5 s at 10 Hz this gives 5 slots, and never fewer than one.
        this.mCapacity = Math.max(1, Math.round(seconds * frequency));
        resetValues();
    }
}
