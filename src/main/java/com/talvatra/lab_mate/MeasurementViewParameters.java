/*
 * Describes how one sensor measurement is displayed: units, display minimum and maximum, view
 * number, whether live values are smoothed, calibration type, an optional starting scale and a
 * list of view ranges. Every field is fixed at construction except meterType and color, which can
 * be changed afterwards through their setters. The short constructor fills in defaults, while the
 * long one takes every value from its caller. The class implements Serializable with a fixed
 * serialVersionUID.
 */
package com.talvatra.lab_mate;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * This is a class for sensors' measurement views.
 */
public class MeasurementViewParameters implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String Units;
    private final float Minimum;
    private final float Maximum;
    private final int ViewNumber;
    private final boolean ShouldFilter; // should my real-time data be averaged with previous data points
    private final EnumCalibrationType calibrationType;
    private final boolean isUpperLimit;
    private final float maxStartScale;
    private final float minStartScale;
    private final ArrayList<SensorViewRange> viewRanges;
    private int meterType=0;
    /**
     * color starts at Integer.MIN_VALUE and meterType starts at 0 until their setters are called.
     */
    private int color=Integer.MIN_VALUE;


    public String getMeasuredUnitsName() {
        return this.Units;
    }


    public float getMinimum() {
        return this.Minimum;
    }


    public float getMaximum() {
        return this.Maximum;
    }

    public int getViewNumber() {
        return this.ViewNumber;
    }

    boolean shouldFilterView() {
        return this.ShouldFilter;
    }

    public boolean getIsUpperLimit() {
        return this.isUpperLimit;
    }

    /**
     * Reports a starting scale only when neither bound holds its sentinel; with the short
     * constructor maxStartScale is Float.MAX_VALUE, so this returns false.
     */
    public boolean isExistStartingScale() {

        return this.maxStartScale != Float.MAX_VALUE && this.minStartScale != (-Float.MAX_VALUE);
    }

    public float getMaxStartScale() {
        return this.maxStartScale;
    }

    public float getMinStartScale() {
        return this.minStartScale;
    }

    /**
     * Returns the stored list itself, so changes made by a caller show up in this object.
     */
    public ArrayList<SensorViewRange> getViewRanges() {
        return this.viewRanges;
    }

    /**
     * Fills the remaining fields with defaults: calibration type e_none, isUpperLimit true,
     * sentinel starting-scale bounds and an empty list of view ranges.
     */
    MeasurementViewParameters(String unitsName, float minimum, float maximum, int viewNumber, boolean shouldFilter) {

        this.Units = unitsName;
        this.Minimum = minimum;
        this.Maximum = maximum;
        this.ViewNumber = viewNumber;
        this.ShouldFilter = shouldFilter;
        this.calibrationType = EnumCalibrationType.e_none;
        this.isUpperLimit = true;
        this.maxStartScale = Float.MAX_VALUE;
        this.minStartScale = -Float.MIN_VALUE;
        this.viewRanges = new ArrayList<>();
    }

    /**
     * Stores the views list as passed, without copying it, so the caller and this object share the
     * same list.
     */
    MeasurementViewParameters(
            String unitsName,
            float minimum,
            float maximum,
            int viewNumber,
            boolean shouldFilter,
            EnumCalibrationType enCalibrationType,
            boolean isUpperLimit,
            float maxStartingScale,
            float minStartingScale,
            ArrayList<SensorViewRange> views) {

        this.Units = unitsName;
        this.Minimum = minimum;
        this.Maximum = maximum;
        this.ViewNumber = viewNumber;
        this.ShouldFilter = shouldFilter;
        this.calibrationType = enCalibrationType;
        this.isUpperLimit = isUpperLimit;
        this.maxStartScale = maxStartingScale;
        this.minStartScale = minStartingScale;
        this.viewRanges = views;
    }

    public int getMeterType() {
        return meterType;
    }

    public void setMeterType(int meterType) {
        this.meterType = meterType;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public EnumCalibrationType getCalibrationType() {
        return calibrationType;
    }


}
