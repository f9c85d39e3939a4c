/*
 * Routes each launch to either the terms-of-use screen or the splash screen, then closes itself.
 * The choice is made in onResume from a boolean in private shared preferences that defaults to
 * true, so a fresh install sees the terms first.
 */
package fourier.milabx;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import fourier.milab.ui.MiLABXBaseActivity;
import fourier.milab.ui.MiLABXSplashActivity;
import fourier.milab.ui.MiLABXTermsOfUseActivity;

public class LaunchActivity extends MiLABXBaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_milabx_launch);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // определяем ранее ли стартовали приложение...
        SharedPreferences preferences = getSharedPreferences(getString(R.string.key_shared_prefs), Context.MODE_PRIVATE);
        // A missing key reads as true, so the terms keep showing until false is stored under this
        // key.
        boolean displayTermsOfConditions = preferences.getBoolean("displayTermsOfConditions", true);
        if (displayTermsOfConditions) {
            // выводим условия лицензионного соглашения
            Intent intent = new Intent(this, MiLABXTermsOfUseActivity.class);
            startActivity(intent);
        } else {
            // выводим экран приветствия
            Intent intent = new Intent(this, MiLABXSplashActivity.class);
            startActivity(intent);
        }
        // Called after startActivity in both branches, so pressing back from the next screen does
        // not return to this one.
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected boolean isApplyEdgeToEdge() {
        return false;
    }
}
