/*
 * Sampling rate choices, each with a display label that toString returns. fromValue(String)
 * matches that label, and fromValue(int) matches the position in declaration order. Both scan
 * values() in order and throw IllegalArgumentException when nothing matches.
 */
package com.talvatra.lab_mate;

public enum EnumExperimentRate {
    RATE_CODE_MANUAL("manual sampling"),
    RATE_CODE_EVERY_1_HOUR("every 1 hour"),
    RATE_CODE_EVERY_30_MINUTES("every 30 min"),
    RATE_CODE_EVERY_10_MINUTES("every 10 min"),
    RATE_CODE_EVERY_1_MINUTE("every 1 min"),
    RATE_CODE_EVERY_10_SECONDS("every 10 sec"),
    RATE_CODE_EVERY_1_SECOND("every 1 sec"),
    RATE_CODE_10_PER_SECOND("10 samples/sec"),
    RATE_CODE_25_PER_SECOND("25 samples/sec"),
    RATE_CODE_50_PER_SECOND("50 samples/sec"),
    RATE_CODE_100_PER_SECOND("100 samples/sec"),
    RATE_CODE_500_PER_SECOND("500 samples/sec"),
    RATE_CODE_1000_PER_SECOND("1,000 samples/sec"),
    RATE_CODE_10000_PER_SECOND("10,000 samples/sec"),
    RATE_CODE_50000_PER_SECOND("50,000 samples/sec"),
    RATE_CODE_MAX_RATE("RATE_CODE_MAX_RATE");

    private final String value;


    private EnumExperimentRate(String value) {
        this.value = value;
    }

    /**
     * Matching is exact and case-sensitive: "every 1 min" gives RATE_CODE_EVERY_1_MINUTE, while
     * "Every 1 min" or null throws.
     */
    public static EnumExperimentRate fromValue(String value) throws IllegalArgumentException {
        if (value != null) {
            for (EnumExperimentRate rate : EnumExperimentRate.values()) {
                if (rate.value.equals(value)) {
                    return rate;
                }
            }
        }

        throw new IllegalArgumentException("Invalid rate: " + value);
    }

    /**
     * Matches by ordinal, so reordering the constants changes the mapping. For example, 0 gives
     * RATE_CODE_MANUAL, 15 gives RATE_CODE_MAX_RATE, and 16 throws.
     */
    public static EnumExperimentRate fromValue(final int nVal) throws IllegalArgumentException {
        for (EnumExperimentRate rate : EnumExperimentRate.values()) {
            if (rate.ordinal() == nVal) {
                return rate;
            }
        }

        throw new IllegalArgumentException("Invalid rate: " + nVal);
    }
    @Override
    public String toString() {
        return value;
    }
}
