/*
 * Abstract base type that declares no fields or methods.
 */
package com.talvatra.lab_mate;

public abstract class SensorValues {
}
