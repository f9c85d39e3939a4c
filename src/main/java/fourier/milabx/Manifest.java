/*
 * Holds a permission name string as a constant in a nested static class.
 */
package fourier.milabx;

public final class Manifest 
{
    public static final class permission 
    {
        public static final String MAPS_RECEIVE="fourier.milabx.permission.MAPS_RECEIVE";
    }
}
