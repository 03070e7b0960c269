package com.soltador.filter;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FilterTest {

    @Test
    public void trimMeanDropsTheEdgesOfTheSortedBuffer() {
        // Window 2, edge 1: buffer of 4. 1, 100, 2, 3 sorted 1 2 3 100 -> mean of 2 and 3 = 2.5.
        TrimMeanFilter filter = new TrimMeanFilter(2, 1);
        for (double value : new double[]{1, 100, 2, 3}) {
            filter.addValue(value);
        }
        assertEquals(2.5, filter.filter(), 1e-12);
        // The ring buffer overwrites the oldest (1): 50 100 2 3 sorted 2 3 50 100 -> (3 + 50) / 2.
        filter.addValue(50);
        assertEquals(26.5, filter.filter(), 1e-12);

        // 2 s at 10 Hz: 20 samples, window 10, edges 5. Samples 1..20 keep 6..15 -> 10.5.
        filter = new TrimMeanFilter(2f, 10);
        for (int i = 1; i <= 20; i++) {
            filter.addValue(i);
        }
        assertEquals(10.5, filter.filter(), 1e-12);

        // Prefilled with 7, one outlier is trimmed away.
        filter = new TrimMeanFilter(0.4f, 10, 7.0);
        filter.addValue(1000);
        assertEquals(7.0, filter.filter(), 1e-12);
    }

    @Test
    public void averageIsOverTheWholeRingBuffer() {
        AverageFilter filter = new AverageFilter();
        filter.setCapacity(4);
        // Empty slots count as 0: 4 / 4 = 1.
        filter.addValue(4);
        assertEquals(1.0, filter.filter(), 1e-12);
        filter.addValue(2);
        filter.addValue(3);
        filter.addValue(7);
        // (4 + 2 + 3 + 7) / 4 = 4
        assertEquals(4.0, filter.filter(), 1e-12);
        // 10 replaces the oldest (4): (10 + 2 + 3 + 7) / 4 = 5.5
        filter.addValue(10);
        assertEquals(5.5, filter.filter(), 1e-12);

        // 0.5 s at 10 Hz keeps 5 values.
        filter.setDuration(0.5f, 10);
        for (int i = 1; i <= 6; i++) {
            filter.addValue(i);
        }
        // 6 replaced 1: (6 + 2 + 3 + 4 + 5) / 5 = 4
        assertEquals(4.0, filter.filter(), 1e-12);
    }
}
