/*
 * Holds one labelled band of a sensor view: a float minimum and maximum, plus a colour and a title
 * kept as strings. The constructor sets all four, and each one can later be replaced through its
 * own setter.
 */
package com.talvatra.lab_mate;

import java.io.Serializable;

public class SensorViewRange implements Serializable   {

	private float mMin;
	private float mMax;
	private String mColor;
	private String mTitle;

public SensorViewRange(float aMin, float aMax, String aColor, String aTitle){
this.mMin = aMin;
this.mMax = aMax;
this.mColor = aColor;
this.mTitle = aTitle;
}
public float getMin() {
return this.mMin;
}
public void setMin(float aMin) {
this.mMin = aMin;
}

public float getMax() {
return this.mMax;
}

public void setMax(float aMax) {
this.mMax = aMax;
}

public String getColor() {
return this.mColor;
}
public void setColor(String aColor) {
this.mColor = aColor;
}

public String getTitle() {
return this.mTitle;
}

public void setTitle(String aTitle) {
this.mTitle = aTitle;
}

};
