/*
 * Declares an empty final class with no fields or methods, in the same package.
 */
package com.talvatra.lab_mate;

public final class CSensorsInfo$$ExternalSyntheticBackport0 {
}
