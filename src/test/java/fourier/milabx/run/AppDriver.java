package fourier.milabx.run;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.compose.ui.platform.ViewRootForTest;
import androidx.compose.ui.semantics.AccessibilityAction;
import androidx.compose.ui.semantics.SemanticsActions;
import androidx.compose.ui.semantics.SemanticsConfigurationKt;
import androidx.compose.ui.semantics.SemanticsNode;
import androidx.compose.ui.semantics.SemanticsProperties;
import androidx.compose.ui.text.AnnotatedString;
import androidx.test.core.app.ApplicationProvider;

import com.google.android.material.navigation.NavigationView;
import com.talvatra.lab_mate.EnumSensors;
import com.talvatra.standin.ShadowStandInUsbDeviceConnection;
import com.talvatra.standin.ShadowStandInUsbManager;
import com.talvatra.standin.StandInBle;
import com.talvatra.standin.StandInLogger;
import com.talvatra.standin.StandInUsb;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileInputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import fourier.milab.ui.MiLABXApplication;
import fourier.milabx.LaunchActivity;
import workbookserver.WorkbookStandInServer;

/**
 * Runs the app in Robolectric from LaunchActivity, as its host and as the person using it: prints each screen it
 * reaches (activity, then the visible views with their id names and texts) and takes the steps given in the
 * system property "steps", separated by ';':
 * tap:ID | tap:text=TEXT | longtap:ID | type:ID=TEXT | back | menu:ID | drawer:ID | scroll:ID | wait:SECONDS | screen.
 * The stand-in workbook/promo server runs on this machine and the app is pointed at it; the stand-in logger
 * (temperature on channel 1, light on channel 2) is plugged in over USB, or switched on over BLE with -Dlogger=ble.
 * Started by the README's run command; not part of the test suite (its name ends in neither Test nor Tests).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowStandInUsbManager.class, ShadowStandInUsbDeviceConnection.class})
public class AppDriver {

    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final java.util.Map<Activity, Integer> requestCodes = new java.util.HashMap<>();
    private Application app;
    private Dialog shownDialog;

    private static WorkbookStandInServer server;

    /** Runs before the app starts, so that the app reads the stand-in server's address at its start. */
    @BeforeClass
    public static void startServer() throws Exception {
        server = WorkbookStandInServer.start(new FileInputStream("stubs/workbookserver/seed.json"));
        System.setProperty(MiLABXApplication.SERVER_URL_PROPERTY, server.baseUrl());
        System.setProperty(MiLABXApplication.PROMO_URL_PROPERTY, server.promoUrl());
        System.setProperty("milabx.promo.images", server.promoImageBaseUrl());
    }

    @Test
    public void run() throws Exception {
        app = ApplicationProvider.getApplicationContext();
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions);
        StandInUsb usb = null;
        StandInBle ble = null;
        StandInLogger.Link link;
        if ("ble".equals(System.getProperty("logger"))) {
            ble = new StandInBle("LMII-1234", "00:11:22:33:44:55");
            link = ble.link();
        } else {
            usb = new StandInUsb();
            link = usb.link();
        }
        String[] firmware = System.getProperty("logger.firmware", "5.117").split("\\.");
        StandInLogger logger = new StandInLogger(link).firmware(Integer.parseInt(firmware[0]), Integer.parseInt(firmware[1])).battery(80, false);
        for (String plug : System.getProperty("logger.sensors", "1:EN_TEMP_MINUS_40_PLUS_140_C,2:EN_LIGHT_600_LUX").split(",")) {
            // CHANNEL:SENSOR[=LOW-HIGH]: a raw signal swinging between LOW and HIGH, slower on higher channels
            String[] p = plug.trim().split("[:=-]");
            int channel = Integer.parseInt(p[0]), low = p.length > 2 ? Integer.parseInt(p[2]) : 1000, high = p.length > 3 ? Integer.parseInt(p[3]) : p.length > 2 ? low : 3000;
            EnumSensors sensor = EnumSensors.valueOf(p[1]);
            logger.sensor(channel, sensor.getVal(), EnumSensors.isSensorUsing16bitData(sensor),
                    t -> (int) Math.round(low + (high - low) * (1 + Math.sin(t / channel)) / 2)).ranges(channel, rangesInTables(sensor.getVal()));
        }
        if (System.getProperty("logger.stored") != null) {
            String[] stored = System.getProperty("logger.stored").split(",");
            logger.storedRun(Integer.parseInt(stored[0]), Integer.parseInt(stored[1]));
        }
        // the tablet's own devices: a back camera, and a GPS receiver at a position that the step gps: moves
        if (System.getProperty("camera") != null) {
            shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA_ANY, true);
            android.hardware.Camera.CameraInfo back = new android.hardware.Camera.CameraInfo();
            back.facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
            back.orientation = 90;
            org.robolectric.shadows.ShadowCamera.addCameraInfo(0, back);
        }
        if (System.getProperty("gps") != null) {
            shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_LOCATION_GPS, true);
            moveGps(System.getProperty("gps"));
        }
        if (usb != null) usb.attach(app, logger, "LabmateIIN");
        else ble.powerOn(app, logger);
        try {
            stack.push(Robolectric.buildActivity(LaunchActivity.class).setup());
            settle(1);
            printScreen();
            for (String step : System.getProperty("steps", "").split(";")) {
                if (step.isBlank()) continue;
                System.out.println("\n> " + step.trim());
                perform(step.trim());
                settle(1);
                printScreen();
            }
        } finally {
            if (usb != null) usb.detach();
            if (ble != null) ble.powerOff();
            server.stop();
        }
    }

    private Activity top() {
        return stack.peek().get();
    }

    private void perform(String step) throws Exception {
        String verb = step.contains(":") ? step.substring(0, step.indexOf(':')) : step;
        String arg = step.contains(":") ? step.substring(step.indexOf(':') + 1) : "";
        switch (verb) {
            case "tap":
                if (arg.startsWith("text=")) tapText(arg.substring(5));
                else find(arg).performClick();
                break;
            case "longtap":
                find(arg).performLongClick();
                break;
            case "type": {
                String id = arg.substring(0, arg.indexOf('=')), text = arg.substring(arg.indexOf('=') + 1);
                View v = findOrNull(id);
                if (v != null) ((EditText) v).setText(text);
                else composeAction(id, SemanticsActions.INSTANCE.getSetText(), new AnnotatedString(text, java.util.Collections.emptyList()));
                break;
            }
            case "back":
                if (dialog() != null) dialog().onBackPressed();
                else if (top() instanceof androidx.activity.ComponentActivity)
                    ((androidx.activity.ComponentActivity) top()).getOnBackPressedDispatcher().onBackPressed();
                else top().onBackPressed();
                break;
            case "menu":
                shadowOf(top()).clickMenuItem(idOf(arg));
                break;
            case "drawer": {
                NavigationView nav = firstOf(top().getWindow().getDecorView(), NavigationView.class);
                if (nav == null) throw new IllegalArgumentException("no drawer on this screen");
                nav.getMenu().performIdentifierAction(idOf(arg), 0);
                break;
            }
            case "scroll": {
                View v = find(arg);
                if (v instanceof android.widget.AbsListView) ((android.widget.AbsListView) v).scrollListBy(v.getHeight());
                else v.scrollBy(0, v.getHeight());
                break;
            }
            case "wait":
                settle(Double.parseDouble(arg));
                break;
            case "screen":
                break;
            case "gps":
                moveGps(arg);
                break;
            default:
                throw new IllegalArgumentException("unknown step " + step);
        }
    }

    /** The tablet's display gives each shown TextureView its surface, as its hardware drawing does (the camera's preview). */
    private static void giveSurfaces(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof android.view.TextureView && !((android.view.TextureView) v).isAvailable() && v.isAttachedToWindow()) {
            android.view.TextureView view = (android.view.TextureView) v;
            android.graphics.SurfaceTexture surface = new android.graphics.SurfaceTexture(0);
            view.setSurfaceTexture(surface);
            if (view.getSurfaceTextureListener() != null)
                view.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, view.getWidth(), view.getHeight());
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) giveSurfaces(((ViewGroup) v).getChildAt(i));
    }

    /** The sensor tables' ranges of a sensor (sensorsinfo.json), which the logger switches between. */
    private static int[] rangesInTables(int sensorId) throws Exception {
        org.json.JSONArray sensors = new org.json.JSONArray(new String(java.nio.file.Files.readAllBytes(
                java.nio.file.Paths.get("src/main/assets/sensorsinfo.json")), java.nio.charset.StandardCharsets.UTF_8));
        for (int i = 0; i < sensors.length(); i++) {
            org.json.JSONArray ranges = sensors.getJSONObject(i).optJSONArray("Ranges");
            if (sensors.getJSONObject(i).getInt("LabMateSensorID") == sensorId && ranges != null) {
                int[] ids = new int[ranges.length()];
                for (int r = 0; r < ids.length; r++) ids[r] = ranges.getJSONObject(r).getInt("RangeId");
                return ids;
            }
        }
        return new int[0];
    }

    /** The tablet's GPS receiver reports a fix at LATITUDE,LONGITUDE. */
    private void moveGps(String position) {
        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(Double.parseDouble(position.split(",")[0]));
        fix.setLongitude(Double.parseDouble(position.split(",")[1]));
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf((android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    /** Lets the app's threads and the main looper run for the given time, following activity starts and finishes. */
    private void settle(double seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        do {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            followActivities();
            giveSurfaces(top().getWindow().getDecorView());
        } while (System.currentTimeMillis() < end);
    }

    private void followActivities() {
        // Each start is recorded twice: with its request code for the activity, and for the application.
        ShadowActivity.IntentForResult next = shadowOf(top()).getNextStartedActivityForResult();
        Intent started = shadowOf(app).getNextStartedActivity();
        if (started != null && started.getComponent() != null) {
            try {
                Class<? extends Activity> cls = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
                stack.peek().pause().stop();
                stack.push(Robolectric.buildActivity(cls, started).setup());
                requestCodes.put(top(), next != null ? next.requestCode : -1);
            } catch (ClassNotFoundException e) {
                System.out.println("(started outside the app: " + started + ")");
            }
        } else if (started != null) {
            System.out.println("(intent to another app: " + started + ")");
        }
        while (top().isFinishing() && stack.size() > 1) {
            ActivityController<? extends Activity> done = stack.pop();
            Integer requestCode = requestCodes.remove(done.get());
            ShadowActivity finished = shadowOf(done.get());
            done.pause().stop().destroy();
            if (requestCode != null && requestCode >= 0)
                shadowOf(top()).receiveResult(new Intent().setComponent(done.get().getComponentName()), finished.getResultCode(), finished.getResultIntent());
            if (!top().isFinishing()) stack.peek().restart().start().resume();
        }
    }

    private Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    private View root() {
        return dialog() != null ? dialog().getWindow().getDecorView() : top().getWindow().getDecorView();
    }

    private int idOf(String name) {
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        if (id == 0) id = app.getResources().getIdentifier(name, "id", "android");
        if (id == 0) throw new IllegalArgumentException("no id named " + name);
        return id;
    }

    private View findOrNull(String name) {
        return root().findViewById(idOf(name));
    }

    private View find(String name) {
        View v = findOrNull(name);
        if (v == null) throw new IllegalArgumentException("no view " + name + " on this screen");
        return v;
    }

    private void tapText(String text) {
        View v = withText(root(), text);
        if (v != null) {
            while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
            if (v.getParent() instanceof android.widget.AdapterView) {
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
            } else {
                v.performClick();
            }
        } else {
            composeAction(text, SemanticsActions.INSTANCE.getOnClick(), null);
        }
    }

    private static View withText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = withText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    private static <T> T firstOf(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = firstOf(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    // ---- Compose screens: texts and actions through the semantics tree ----

    @SuppressWarnings("unchecked")
    private void composeAction(String label, Object key, Object argument) {
        ViewRootForTest compose = firstOf(root(), ViewRootForTest.class);
        SemanticsNode node = compose == null ? null : nodeWith(compose.getSemanticsOwner().getUnmergedRootSemanticsNode(), label, key);
        if (node == null) throw new IllegalArgumentException("nothing named " + label + " on this screen");
        AccessibilityAction<?> action = (AccessibilityAction<?>) SemanticsConfigurationKt.getOrNull(node.getConfig(),
                (androidx.compose.ui.semantics.SemanticsPropertyKey<Object>) key);
        Object function = action.getAction();
        if (argument == null) ((kotlin.jvm.functions.Function0<Boolean>) function).invoke();
        else ((kotlin.jvm.functions.Function1<Object, Boolean>) function).invoke(argument);
    }

    @SuppressWarnings("unchecked")
    private static SemanticsNode nodeWith(SemanticsNode node, String label, Object key) {
        if (composeTexts(node).contains(label)) {
            for (SemanticsNode n = node; n != null; n = n.getParent())
                if (SemanticsConfigurationKt.getOrNull(n.getConfig(), (androidx.compose.ui.semantics.SemanticsPropertyKey<Object>) key) != null)
                    return n;
        }
        for (SemanticsNode child : node.getChildren()) {
            SemanticsNode found = nodeWith(child, label, key);
            if (found != null) return found;
        }
        return null;
    }

    private static List<String> composeTexts(SemanticsNode node) {
        List<String> texts = new ArrayList<>();
        List<AnnotatedString> text = SemanticsConfigurationKt.getOrNull(node.getConfig(), SemanticsProperties.INSTANCE.getText());
        if (text != null) for (AnnotatedString t : text) texts.add(t.getText());
        AnnotatedString edit = SemanticsConfigurationKt.getOrNull(node.getConfig(), SemanticsProperties.INSTANCE.getEditableText());
        if (edit != null) texts.add(edit.getText());
        List<String> description = SemanticsConfigurationKt.getOrNull(node.getConfig(), SemanticsProperties.INSTANCE.getContentDescription());
        if (description != null) texts.addAll(description);
        return texts;
    }

    private static void printComposeTree(SemanticsNode node, StringBuilder out) {
        List<String> texts = composeTexts(node);
        if (!texts.isEmpty()) out.append("  ").append(String.join(" | ", texts)).append('\n');
        for (SemanticsNode child : node.getChildren()) printComposeTree(child, out);
    }

    // ---- Printing ----

    private String lastToast;

    private void printScreen() {
        StringBuilder out = new StringBuilder("== screen: " + top().getClass().getName() + "\n");
        printViews(top().getWindow().getDecorView(), out);
        if (dialog() != null) {
            out.append("== dialog:\n");
            printViews(dialog().getWindow().getDecorView(), out);
        }
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(lastToast)) out.append("== toast: ").append(toast).append('\n');
        lastToast = toast;
        System.out.print(out);
    }

    private void printViews(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof ViewRootForTest) {
            printComposeTree(((ViewRootForTest) v).getSemanticsOwner().getUnmergedRootSemanticsNode(), out);
            return;
        }
        String id = null;
        if (v.getId() != View.NO_ID) {
            try {
                id = v.getResources().getResourceEntryName(v.getId());
            } catch (RuntimeException ignored) {
                // ids made at run time have no name
            }
        }
        CharSequence text = v instanceof TextView ? ((TextView) v).getText() : null;
        if ((text == null || text.length() == 0) && v.getContentDescription() != null && !(v instanceof ViewGroup))
            text = "[" + v.getContentDescription() + "]";
        if (text != null && text.length() > 0 || id != null && (v.isClickable() || v instanceof TextView)) {
            out.append("  ").append(id != null ? id : "-").append(" (").append(v.getClass().getSimpleName()).append(")");
            if (text != null && text.length() > 0) out.append(": ").append(text.toString().replace('\n', ' '));
            out.append('\n');
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printViews(((ViewGroup) v).getChildAt(i), out);
    }
}
