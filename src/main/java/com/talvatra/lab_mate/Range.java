/*
 * Pairs a range name with a numeric id, stored as two package-visible fields with no behaviour.
 */
package com.talvatra.lab_mate;

public class Range {
    String RangeName;
    int RangeId;
}
