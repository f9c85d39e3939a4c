/*
 * Declares an empty public class with no fields or methods.
 */
package fourier.milabx;

public class DataBindingInfo {
}
