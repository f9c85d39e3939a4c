/*
 * Keeps one record per tracked package (package name, version and a true/false flag, joined by
 * '#') in the caller's private SharedPreferences, alongside a "market_apps" string set naming the
 * packages to track. The constructor fills defaultData with three built-in packages and their
 * fallback records. loadPreferences seeds the set and any missing record from those defaults, then
 * parses each stored record into an AppData kept in marketApps. savePreferences writes marketApps
 * back for every package still listed in the stored set.
 */
package fourier.libversion;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

class MarketAppsData {
    static final String MILAB_PACKAGE_NAME = "fourier.milab";
    static final String MILAB_PACKAGE_DEFAULT_DATA = "fourier.milab#1.77.41#false";
    static final String MILABX_PACKAGE_NAME = "fourier.milabx";
    static final String MILABX_PACKAGE_DEFAULT_DATA = "fourier.milabx#2.0.1#true";
    static final String EINSTEINWOLRD_PACKAGE_NAME = "com.talvatra.einsteindesktop";
    static final String EINSTEINWOLRD_PACKAGE_DATA = "com.talvatra.einsteindesktop#2.17.03#true";

    /**
     * Fallback record for each built-in package, keyed by package name; MarketVersionManager also
     * walks this map's key set to order its dialogs.
     */
    HashMap<String, String> defaultData = new HashMap<>();
    /**
     * Filled by loadPreferences; MarketVersionManager reads and updates the entries in place
     * before they are saved again.
     */
    HashMap<String, AppData> marketApps = new HashMap<>();

    MarketAppsData() {
        defaultData.put(MILAB_PACKAGE_NAME, MILAB_PACKAGE_DEFAULT_DATA);
        defaultData.put(MILABX_PACKAGE_NAME, MILABX_PACKAGE_DEFAULT_DATA);
        defaultData.put(EINSTEINWOLRD_PACKAGE_NAME, EINSTEINWOLRD_PACKAGE_DATA);
    }

    void loadPreferences(Context ctx, String packageName) {
        SharedPreferences pref;
        SharedPreferences.Editor editor;

        pref = ctx.getSharedPreferences(packageName, Context.MODE_PRIVATE);
        // The preferences file is named by the packageName argument, so loading and saving must
        // pass the same name to reach the same data.
        Set<String> marketAppsPackgeNames = pref.getStringSet("market_apps", new HashSet<String>());

        editor = pref.edit();
        // An absent or empty set is seeded with the three built-in packages and committed, so a
        // first run always has something to track.
        if (marketAppsPackgeNames == null || marketAppsPackgeNames.size() == 0) {
            if (marketAppsPackgeNames == null) {
                marketAppsPackgeNames = new HashSet<>();
            }
            marketAppsPackgeNames.add(MILAB_PACKAGE_NAME);
            marketAppsPackgeNames.add(MILABX_PACKAGE_NAME);
            marketAppsPackgeNames.add(EINSTEINWOLRD_PACKAGE_NAME);
            editor.putStringSet("market_apps", marketAppsPackgeNames);
            editor.commit();
        }

        for (String appPackageName : marketAppsPackgeNames) {
            String appVersionData = pref.getString(appPackageName, "");
            AppData appData = new MarketAppsData.AppData();
            // A listed package with no stored record gets its default record, which is persisted
            // at once so the next load reads it from preferences.
            if (appVersionData == null || appVersionData.isEmpty()) {
                appVersionData = defaultData.get(appPackageName);
                editor.putString(appPackageName, appVersionData);
                editor.commit();
            }
            appData.fromString(appVersionData);
            // Entries are replaced by package name on each load; nothing is removed from
            // marketApps.
            marketApps.put(appPackageName, appData);
        }
    }

    void savePreferences(Context ctx, String packageName) {
        SharedPreferences pref;
        SharedPreferences.Editor editor;

        pref = ctx.getSharedPreferences(packageName, Context.MODE_PRIVATE);
        Set<String> marketAppsPackgeNames = pref.getStringSet("market_apps", new HashSet<String>());

        // With no tracked set stored, nothing is written.
        if (marketAppsPackgeNames == null || marketAppsPackgeNames.size() == 0) {
            return;
        }

        for (String appPackageName : marketAppsPackgeNames) {
            AppData appData = marketApps.get(appPackageName);
            // Packages listed in preferences but never loaded are skipped rather than overwritten.
            if (appData == null)
                continue;
            editor = pref.edit();
            editor.putString(appPackageName, appData.toString());
            editor.commit();
        }
    }

    /**
     * Only packageName, appVersion and ignoreUpdate survive a save or load; the other fields are
     * runtime state set by MarketVersionManager.
     */
    static class AppData {
        String packageName;
        String appName = "";
        String appVersion;
        boolean shouldUpgrade = false;
        boolean ignoreUpdate;
        String versionFromMarket = "";
        boolean isInstalled = true;

        public AppData() {
        }

        public void fromString(String str) {
            String[] fields = str.split("#");
            // Any record that does not split into exactly three fields leaves the object
            // untouched; "a#1.0#" also splits into 2, since split drops trailing empty parts.
            if (fields != null && fields.length != 3)
                return;
            packageName = fields[0];
            appVersion = fields[1];
            // Only the exact lowercase text "true" sets the flag; "TRUE" gives false.
            ignoreUpdate = (fields[2].compareTo("true") == 0);
        }

        @Override
        public String toString() {
            // Produces the same '#' format that fromString reads, so a saved record loads back
            // into the same three fields.
            return packageName + "#" + appVersion + "#" + (ignoreUpdate ? "true" : "false");
        }

        boolean shouldUpgrade() {
            return shouldUpgrade;
        }
    }
}
