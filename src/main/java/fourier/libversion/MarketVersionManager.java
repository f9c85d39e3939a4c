/*
 * Checks the tracked companion apps for newer store versions and offers each upgrade in a dialog.
 * checkForUpdates loads the stored records, fills each app's installed version and label from
 * PackageManager, then starts a background task. That task fetches the store page of each app
 * whose ignoreUpdate is true, takes the text beside "Current Version" and sets shouldUpgrade when
 * it is newer. When the task finishes, it posts START to a static handler that forwards to the
 * singleton. START resets upgradeIndex, each CONTINUE advances it, and every other message code
 * saves the records. marketAppsData, context and upgradeIndex are shared across these steps, so
 * the calls must stay in this order.
 */
package fourier.libversion;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;

import java.util.Set;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class MarketVersionManager {
    /**
     * Posted after each app is handled, whether it was skipped or a button was pressed. Any code
     * other than these two (handleAppUpgrade sends -1) ends the walk and saves.
     */
    private final static int UPGRADE_STATE_CONTINUE = 2;
    private final static int START_UPGRADE_SECTION = 1;
    /**
     * A single static handler for all messages; it forwards to the singleton instance.
     */
    private static Handler upgrdeHandler = new VersionUpgradeHandler();
    private static MarketVersionManager instance = null;
    Context context = null;
    private MarketAppsData marketAppsData = new MarketAppsData();
    private AlertDialog mUpgradeDialog;
    /**
     * Position in the key order of defaultData; reset by START and advanced by CONTINUE.
     */
    private int upgradeIndex = 0;

    /**
     * Start of the store page address; the package name and "&hl=en" follow it.
     */
    static String marketPageUrl = "https://play.google.com/store/apps/details?id=";

    private MarketVersionManager() {
    }

    /**
     * Compares dotted versions part by part as numbers, so "2.10.0" is newer than "2.9.0";
     * a missing part counts as 0 and a part that is not a number is compared as text.
     */
    static int compareVersions(String first, String second) {
        String[] a = first.trim().split("\\.");
        String[] b = second.trim().split("\\.");
        // Example: "1.2" vs "1.2.0" pads the third part to "0" and returns 0. "2.0.1" vs "2.0.10"
        // compares 1 with 10 and is negative. "1.0b" vs "1.0a" fails to parse "0b", so the text
        // comparison makes it positive.
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            String x = i < a.length ? a[i] : "0";
            String y = i < b.length ? b[i] : "0";
            int result;
            try {
                // Long.compare cannot overflow the way subtraction could; a part too large for a
                // long throws and falls back to the text comparison.
                result = Long.compare(Long.parseLong(x), Long.parseLong(y));
            } catch (NumberFormatException e) {
                result = x.compareToIgnoreCase(y);
            }
            if (result != 0)
                return result;
        }
        return 0;
    }

    void handleAppUpgrade() {
        // Once every loaded app has been visited, -1 reaches the default branch of handleMessage,
        // which saves the records.
        if (upgradeIndex >= marketAppsData.marketApps.size()) {
            upgrdeHandler.sendEmptyMessage(-1);
            return;
        }
        // The array is rebuilt on each call. Because defaultData is not modified, HashMap keeps
        // the same iteration order, so index 0 always names the same package during a walk.
        Set<String> apps = marketAppsData.defaultData.keySet();
        final MarketAppsData.AppData appData = marketAppsData.marketApps.get(apps.toArray()[upgradeIndex]);
        // Apps that are not flagged post CONTINUE at once, so the walk moves on without showing a
        // dialog.
        if (appData == null || !appData.shouldUpgrade) {
            upgrdeHandler.sendEmptyMessage(UPGRADE_STATE_CONTINUE);
            return;
        }


        // The format string receives the store version first and the app label second.
        final String message = String.format(this.context.getString(R.string.message_format_for_installed_app_update),
                appData.versionFromMarket,
                appData.appName);
        if (appData.isInstalled) {
            // Not cancelable, so only a button press posts CONTINUE; this shows one dialog at a
            // time. The installed and not-installed branches set the same three buttons.
            mUpgradeDialog = new AlertDialog.Builder(context)
                    .setCancelable(false)
                    .setNegativeButton(R.string.dialog_cancel_btn, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            upgrdeHandler.sendEmptyMessage(UPGRADE_STATE_CONTINUE);
                        }
                    })
                    .setNeutralButton(R.string.dialog_other_btn, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            upgrdeHandler.sendEmptyMessage(UPGRADE_STATE_CONTINUE);
                            // Clearing ignoreUpdate is persisted at the end of the walk. Because
                            // doInBackground only fetches apps with the flag set, this app is not
                            // checked on later runs.
                            appData.ignoreUpdate = false;
                        }
                    })
                    .setPositiveButton(R.string.dialog_update_btn, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The update button opens the app's market: details link through an
                            // ACTION_VIEW intent and then moves on to the next app.
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appData.packageName)));
                            upgrdeHandler.sendEmptyMessage(UPGRADE_STATE_CONTINUE);
                        }
                    }).create();
        } else {
            mUpgradeDialog = new AlertDialog.Builder(context)
                    .setCancelable(false)
                    .setNegativeButton(R.string.dialog_cancel_btn, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            upgrdeHandler.sendEmptyMessage(UPGRADE_STATE_CONTINUE);
                        }
                    })
                    .setNeutralButton(R.string.dialog_other_btn, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            upgrdeHandler.sendEmptyMessage(UPGRADE_STATE_CONTINUE);
                            appData.ignoreUpdate = false;
                        }
                    })
                    .setPositiveButton(R.string.dialog_update_btn, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appData.packageName)));
                            upgrdeHandler.sendEmptyMessage(UPGRADE_STATE_CONTINUE);
                        }
                    }).create();
        }
        if (appData.appName != null) {
            mUpgradeDialog.setTitle(appData.appName);
        }
        mUpgradeDialog.setMessage(message);
        // The icon is picked by label, ignoring case; any other label leaves the dialog without an
        // icon.
        if (appData.appName.equalsIgnoreCase("milab")) {
            mUpgradeDialog.setIcon(context.getResources().getDrawable(R.drawable.milab_launcher));
        } else if (appData.appName.equalsIgnoreCase("milab x")) {
            mUpgradeDialog.setIcon(context.getResources().getDrawable(R.drawable.milabx_launcher));
        } else if (appData.appName.equalsIgnoreCase("einstein world")) {
            mUpgradeDialog.setIcon(context.getResources().getDrawable(R.drawable.einsteinworld_launcher));
        }
        try {
            // If showing fails, no button can post CONTINUE, so the walk stops at this app and the
            // save in the default branch is never reached.
            mUpgradeDialog.show();
        } catch (WindowManager.BadTokenException e) {
            // The screen that started the check is gone, so no dialog is shown on it.
            e.printStackTrace();
            mUpgradeDialog = null;
        }
    }

    /**
     * Lazily creates the single shared instance; synchronized so concurrent first calls cannot
     * create two.
     */
    public static synchronized MarketVersionManager shareInstance() {
        if (instance == null)
            instance = new MarketVersionManager();
        return instance;
    }

    public void handleMessage(Message msg) {
        switch (msg.what) {
            case START_UPGRADE_SECTION: {
                upgradeIndex = 0;
                handleAppUpgrade();
            }
            break;
            case UPGRADE_STATE_CONTINUE: {
                upgradeIndex++;
                handleAppUpgrade();
            }
            break;
            default: {
                // Saves into the preferences file named by this app's own package, the same file
                // that checkForUpdates loaded.
                marketAppsData.savePreferences(context, context.getPackageName());
            }
        }
    }

    /**
     * Returns true only when the package is found and its ApplicationInfo is enabled; a missing
     * package logs and returns false.
     */
    private boolean isAppInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        PackageInfo info;
        try {
            info = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
            return ai.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    public void checkForUpdates(Context context) {
        this.context = context;
        // Records must be loaded first, because the loop below and the background task iterate
        // over marketApps.
        marketAppsData.loadPreferences(context, context.getPackageName());
        PackageManager pm = context.getPackageManager();
        for (MarketAppsData.AppData appData : marketAppsData.marketApps.values()) {
            PackageInfo info;
            try {
                info = pm.getPackageInfo(appData.packageName, PackageManager.GET_ACTIVITIES);
            } catch (PackageManager.NameNotFoundException e) {
                // A missing app gets a fixed label and version "1.0.0". For example, a store
                // version of "2.0.1" compares as newer and flags it.
                appData.isInstalled = false;
                if (appData.packageName.equalsIgnoreCase(MarketAppsData.EINSTEINWOLRD_PACKAGE_NAME)) {
                    appData.appName = "Einstein World";
                } else if (appData.packageName.equalsIgnoreCase(MarketAppsData.MILABX_PACKAGE_NAME)) {
                    appData.appName = "MiLAB X";
                } else if (appData.packageName.equalsIgnoreCase(MarketAppsData.MILAB_PACKAGE_NAME)) {
                    appData.appName = "MiLAB";
                }
                appData.appVersion = "1.0.0";
                continue;
            }
            if (info == null) {
                appData.isInstalled = false;
                continue;
            }
            // The installed versionName replaces the version read from preferences, and that value
            // is what gets saved later.
            appData.appVersion = info.versionName;
            appData.isInstalled = true;

            try {
                appData.appName = (String) pm.getApplicationLabel(pm.getApplicationInfo(appData.packageName, PackageManager.GET_META_DATA));
            } catch (PackageManager.NameNotFoundException e) {
                if (appData.packageName.equalsIgnoreCase(MarketAppsData.EINSTEINWOLRD_PACKAGE_NAME)) {
                    appData.appName = "Einstein World";
                } else if (appData.packageName.equalsIgnoreCase(MarketAppsData.MILABX_PACKAGE_NAME)) {
                    appData.appName = "MiLAB X";
                } else if (appData.packageName.equalsIgnoreCase(MarketAppsData.MILAB_PACKAGE_NAME)) {
                    appData.appName = "MiLAB";
                }
            }
        }
        // Store pages are fetched off the main thread; the dialogs start only after the task
        // completes.
        new ForceUpdateAsync(context).execute();
    }

    public class ForceUpdateAsync extends AsyncTask<String, String, JSONObject> {
        private Context context;

        public ForceUpdateAsync(Context con) {
            context = con;

        }

        @Override
        protected JSONObject doInBackground(String... arg0) {
            for (MarketAppsData.AppData appData : marketAppsData.marketApps.values()) {
                // Only apps whose ignoreUpdate is true are fetched; the others keep shouldUpgrade
                // false.
                if (!appData.ignoreUpdate)
                    continue;
                Document doc = null;
                try {
                    // Blocking GET of the store page for this package in English, with a 30 second
                    // timeout.
                    doc = Jsoup
                            .connect(
                                    marketPageUrl
                                            + appData.packageName
                                            + "&hl=en")
                            .timeout(30000)
                            .userAgent(
                                    "Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
                            .referrer("http://www.google.com").get();
                    if (doc != null) {
                        // Each sibling's text overwrites versionFromMarket, so the last sibling of
                        // the last match wins. With no match the value stays "", and
                        // compareVersions("", "1.0.0") compares "" with "1" as text, which is
                        // negative, so no upgrade is flagged.
                        Elements infoElementList = doc.getElementsContainingOwnText("Current Version");
                        for (Element infoElement : infoElementList) {
                            Elements sibilingList = infoElement
                                    .siblingElements();
                            if (sibilingList == null)
                                continue;
                            for (Element ownItem : sibilingList) {
                                appData.versionFromMarket = ownItem.text();
                            }
                        }
                    }
                    if (appData != null) {
                        // milab is never flagged for upgrade
                        if (appData.packageName.compareToIgnoreCase(MarketAppsData.MILAB_PACKAGE_NAME) == 0) {
                            continue;
                        }

                        // Example: a store version of "2.1.0" against an installed "2.0.9"
                        // compares 1 with 0 in the second part, which is positive, so the app is
                        // flagged.
                        if (appData.versionFromMarket != null && compareVersions(appData.versionFromMarket, appData.appVersion) > 0)
                            appData.shouldUpgrade = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure in fetching or parsing clears the flag for this app only; the
                    // loop goes on to the next app.
                    appData.shouldUpgrade = false;
                }
            }
            // The returned object carries no data; onPostExecute only uses the fact that the task
            // has completed.
            return new JSONObject();

        }

        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            // Runs on the main thread once all fetches are done and starts the dialog walk at
            // index 0.
            upgrdeHandler.sendEmptyMessage(START_UPGRADE_SECTION);
        }
    }

    private static class VersionUpgradeHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Relies on shareInstance having already created the singleton, since the handler
            // holds no instance of its own.
            instance.handleMessage(msg);
        }
    }
}
