/*
 * Describes one measurement a sensor provides: name, id, calibration type, an ordered list of
 * display views, a list of sensor pairs and a view index. Views are appended through addView,
 * while the pairs list is replaced as a whole. Setters are package-private except setViewIndex.
 */
package com.talvatra.lab_mate;

import java.util.ArrayList;

/**
 * This is a class for sensors' measurement parameters.
 */
public class SensorMeasurementParameters {
    private static final long serialVersionUID = 1L;
    private String Name;
    private int viewIndex=0;

    /**
     * The list is final and only grows through addView; getViews returns this same list.
     */
    private final ArrayList<MeasurementViewParameters> Views = new ArrayList<>();

    private ArrayList<SensorPairsParameters> measurementPairs = new ArrayList<>();
    private EnumCalibrationType CalibrationType;
    private int measurementId;

    public String getName() {
        return this.Name;
    }

    public EnumCalibrationType getCalibrationType() {
        return CalibrationType;
    }

    public ArrayList<MeasurementViewParameters> getViews() {
        return this.Views;
    }

    /**
     * Returns null when the index is at or past the end, for example index 2 with two views. A
     * negative index still reaches ArrayList.get, which throws.
     */
    public MeasurementViewParameters getViewAtIndex(int index) {
        return this.Views.size() > index ? this.Views.get(index) : null;
    }

    public ArrayList<SensorPairsParameters> getMeasurementPairs() {
        return measurementPairs;
    }

    public int getMeasurementId() {
        return measurementId;
    }


    SensorMeasurementParameters(EnumCalibrationType calibrationType) {
        this.CalibrationType = calibrationType;
    }

    void setName(String name) {
        Name = name;
    }

    void setMeasurementID(int measId) {
        this.measurementId = measId;
    }
    void setCalibrationType(EnumCalibrationType calibrationType) {
        this.CalibrationType = calibrationType;
    }

    void setCalibrationType(String name) {
        Name = name;
    }

    void addView(MeasurementViewParameters view) {
        this.Views.add(view);
    }

    /**
     * Keeps the caller's list itself rather than a copy.
     */
    void setMeasurementPairs(ArrayList<SensorPairsParameters> measurementPairs) {
        this.measurementPairs = measurementPairs;
    }

    public int getViewIndex() {
        return viewIndex;
    }

    /**
     * No check is made against the number of views; viewIndex starts at 0.
     */
    public void setViewIndex(int viewIndex) {
        this.viewIndex = viewIndex;
    }
}
