/*
 * Application class that adds nothing beyond the MiLABXApplication base startup.
 */
package fourier.milabx;

import fourier.milab.ui.MiLABXApplication;

public class App extends MiLABXApplication {

    @Override
    public void onCreate() {
        super.onCreate();
    }

}
