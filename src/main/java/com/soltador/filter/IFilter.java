package com.soltador.filter;

/**
 * A filter over a buffer of raw samples: values are added one at a time and filter() returns the
 * filtered result of the buffer.
 */
public interface IFilter {

    /**
     * Adds one raw sample to the buffer.
     */
    void addValue(double raw);

    /**
     * Returns the filtered value of the samples currently in the buffer.
     */
    double filter();

    /**
     * Empties the buffer.
     */
    void resetValues();

    /**
     * Sets the number of samples the buffer holds and resets it.
     */
    void setCapacity(int capacity);

    /**
     * Sizes the buffer for seconds of data arriving at frequency samples per second and resets it.
     */
    void setDuration(float seconds, int frequency);
}
