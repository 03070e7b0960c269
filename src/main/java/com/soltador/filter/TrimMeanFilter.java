package com.soltador.filter;

import java.util.Arrays;

/**
 * Trimmed mean over a ring buffer. The buffer is sorted, mEdgeSize values are dropped at each end,
 * and the remaining mWindowSize values are averaged.
 */
public class TrimMeanFilter implements IFilter {
    private static final float EDGE_PERCENTAGE = 0.25f;

    private int mCapacity;
    private int mEdgeSize;
    private int mIterator;
    private int mWindowSize;

    private double mFilteredValue;
    private double[] mRawValues;
    private double[] mSortedValues;

    /*
     * Constructors
     */

    public TrimMeanFilter(int windowSize, int edgeSize) {
        setSize(windowSize, edgeSize);
    }

    public TrimMeanFilter(float duration, int frequency) {
        setDuration(duration, frequency);
    }

    public TrimMeanFilter(float duration, int frequency, double initValue) {
        setDuration(duration, frequency);
        // Prefilling the buffer keeps early results from being pulled toward 0 by empty slots.
        Arrays.fill(mRawValues, initValue);
    }

    /*
     * Public methods
     */

    @Override
    public void addValue(double values) {
        if (mRawValues == null) {
            return;
        }
        mRawValues[mIterator] = values;
        mIterator = (mIterator + 1) % mCapacity;
    }

    @Override
    public double filter() {
        mSortedValues = mRawValues.clone();
        Arrays.sort(mSortedValues);
        // Keeps sorted indices [edge, edge + window). For example, with edge 2 and window 4 in a
        // buffer of 8, indices 2 to 5 remain.
        mSortedValues = Arrays.copyOfRange(mSortedValues, mEdgeSize, mWindowSize + mEdgeSize);

        double sum = 0.0;
        for (double i : mSortedValues) {
            sum += i;
        }
        // Divides by the number of kept values, not by the full buffer size.
        mFilteredValue = sum / mWindowSize;
        return mFilteredValue;
    }

    /**
     * Resets raw data
     */
    @Override
    public void resetValues() {
        mRawValues = new double[mCapacity];
        mIterator = 0;
    }

    /**
     * Resets raw data
     * @param initValue Value every buffer slot is filled with.
     */
    public void resetValues(double initValue) {
        resetValues();
        Arrays.fill(mRawValues, initValue);
    }

    /**
     * Sets the size of the FIFO value buffer.
     *
     * @param capacity Capacity of the buffer.
     */
    @Override
    public void setCapacity(int capacity) {
        this.mCapacity = capacity;
        // setSize recomputes mCapacity from the window and edges. A capacity of 10 gives window 5
        // and edges 2, which makes a buffer of 9.
        setSize(Math.max(1, Math.round(capacity / 2)), Math.round(capacity / 4));
    }

    /**
     * Sets the sizes of the values after sorting.
     * <p>
     * edgeSize.....windowSize.....edgeSize
     * <p>
     * (edgeSize*2)+windowSize = original value array size
     *
     * @param windowSize Number of sorted values that are averaged
     * @param edgeSize   Number of values dropped at each end of the sorted buffer
     */
    public void setSize(int windowSize, int edgeSize) {
        this.mWindowSize = windowSize;
        this.mEdgeSize = edgeSize;
        this.mCapacity = windowSize + (edgeSize * 2);
        resetValues();
    }

    /**
     * Set size of values.
     * <p>
     * The window takes half of the values, each edge a quarter.
     *
     * @param seconds   Duration
     * @param frequency Data per second
     */
    @Override
    public void setDuration(float seconds, int frequency) {
        seconds = seconds * frequency;
        // For example, 2 s at 10 Hz is 20 samples, which gives window 10, edges 5 each and a
        // buffer of 20. The window is never below 1.
        setSize(Math.max(1, Math.round(seconds * (1 - 2 * EDGE_PERCENTAGE))), Math.round(seconds * EDGE_PERCENTAGE));
    }

}
