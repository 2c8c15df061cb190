/*
 * Immutable per-field result of a profiling run, written to JSON through its getters by
 * StatisticsManager.
 */
package com.pb.spectrum.profiling.common.stats;

public class Statistics {

    private String fieldName;
    /**
     * Documents having a value in the field.
     */
    private long count;
    /**
     * Total records minus count, e.g. 4 − 3 = 1 for age in the test.
     */
    private long missing;
    /**
     * From a cardinality aggregation, so approximate for large value sets.
     */
    private long distinct;
    /**
     * min and max are null for keyword fields.
     */
    private Double min;
    private Double max;

    public Statistics(String fieldName, long count, long missing, long distinct, Double min, Double max) {
        this.fieldName = fieldName;
        this.count = count;
        this.missing = missing;
        this.distinct = distinct;
        this.min = min;
        this.max = max;
    }

    public String getFieldName() {
        return fieldName;
    }

    public long getCount() {
        return count;
    }

    public long getMissing() {
        return missing;
    }

    public long getDistinct() {
        return distinct;
    }

    public Double getMin() {
        return min;
    }

    public Double getMax() {
        return max;
    }
}
