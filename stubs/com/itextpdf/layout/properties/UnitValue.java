/* Stand-in for iText 7's com.itextpdf.layout.properties.UnitValue (iText is AGPL and not used): a length in points
   or in percent. */
package com.itextpdf.layout.properties;

public class UnitValue {
    public static final int POINT = 1;
    public static final int PERCENT = 2;

    /**
     * These are final here, so a value never changes; iText's UnitValue has setValue and
     * setUnitType.
     */
    private final int unitType;
    private final float value;

    public UnitValue(int unitType, float value) {
        this.unitType = unitType;
        this.value = value;
    }

    public static UnitValue createPercentValue(float value) {
        return new UnitValue(PERCENT, value);
    }

    /** Relative widths turned into percentages of their sum. */
    public static UnitValue[] createPercentArray(float[] values) {
        float sum = 0;
        for (float v : values) {
            sum += v;
        }
        UnitValue[] result = new UnitValue[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = createPercentValue(sum == 0 ? 0 : values[i] * 100 / sum);
        }
        return result;
    }

    public float getValue() {
        return value;
    }

    public boolean isPercentValue() {
        return unitType == PERCENT;
    }
}
