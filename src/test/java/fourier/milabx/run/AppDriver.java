package fourier.milabx.run;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.compose.ui.platform.ViewRootForTest;
import androidx.compose.ui.semantics.AccessibilityAction;
import androidx.compose.ui.semantics.SemanticsActions;
import androidx.compose.ui.semantics.SemanticsConfigurationKt;
import androidx.compose.ui.semantics.SemanticsNode;
import androidx.compose.ui.semantics.SemanticsProperties;
import androidx.compose.ui.text.AnnotatedString;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.test.core.app.ApplicationProvider;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.material.navigation.NavigationView;
import com.talvatra.lab_mate.EnumSensors;
import com.talvatra.standin.ShadowStandInUsbDeviceConnection;
import com.talvatra.standin.ShadowStandInUsbManager;
import com.talvatra.standin.StandInBle;
import com.talvatra.standin.StandInLogger;
import com.talvatra.standin.StandInUsb;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import fourier.milab.ui.MiLABXApplication;
import fourier.milab.ui.utils.Print.StandInPrintService;
import fourier.milabx.LaunchActivity;
import workbookserver.WorkbookStandInServer;

/**
 * Runs the app in Robolectric from LaunchActivity, as its host and as the person using it: prints each screen it
 * reaches (activity, then the visible views with their id names and texts) and takes the steps given in the
 * system property "steps", separated by ';':
 * tap:ID | tap:text=TEXT | tap:desc=DESCRIPTION | longtap:ID | touch:ID@X,Y | drag:ID@X,Y>X,Y |
 * doubletap:ID@X,Y | pinch:ID@X,Y>X,Y+X,Y>X,Y | type:ID=TEXT | action:ID=ACTION | back | menu:ID | drawer:ID |
 * edge:left|right | scroll:ID | scrollup:ID | pick:FILE | wait:SECONDS | screen | gps:LAT,LON (ID#N: the Nth view
 * shown with that id). The host is a tablet (landscape 1280x800 dp, no phone radio, touch screen, Bluetooth on, external
 * storage mounted) whose screen is drawn at each frame; popup windows and dialogs are printed and touched over the
 * activity. Implicit intents go to the app's own activity that takes them.
 * The stand-in workbook/promo server runs on this machine and the app is pointed at it; the stand-in logger
 * (temperature on channel 1, light on channel 2) is plugged in over USB, or switched on over BLE with -Dlogger=ble.
 * Started by the README's run command; not part of the test suite (its name ends in neither Test nor Tests).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land", shadows = {ShadowStandInUsbManager.class, ShadowStandInUsbDeviceConnection.class,
        AppDriver.ShadowTabletTelephony.class, StandInPrintService.class, ShadowFilmingMediaRecorder.class})
public class AppDriver {

    // The activities started, top first. The launch activity stays at the bottom.
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /** The intent that started each activity of the stack for a result. */
    private final java.util.Map<Activity, Intent> requests = new java.util.HashMap<>();
    private Application app;
    /** The activity waiting for another app's answer (a file picker), and what it asked for. */
    private Activity asking;
    private Intent asked;
    private Canvas frame;
    // The wall-clock time up to which the main looper's clock has been advanced.
    private long ticked = System.currentTimeMillis();

    private static WorkbookStandInServer server;

    /** Runs before the app starts, so that the app reads the stand-in server's address at its start. */
    @BeforeClass
    public static void startServer() throws Exception {
        server = WorkbookStandInServer.start(new FileInputStream("stubs/workbookserver/seed.json"));
        System.setProperty(MiLABXApplication.SERVER_URL_PROPERTY, server.baseUrl());
        System.setProperty(MiLABXApplication.PROMO_URL_PROPERTY, server.promoUrl());
        System.setProperty("milabx.promo.images", server.promoImageBaseUrl());
    }

    /** The tablet has no phone radio, whichever context asks; a phone (-Dphone) has one. */
    @Implements(TelephonyManager.class)
    public static class ShadowTabletTelephony extends ShadowTelephonyManager {
        @Implementation
        @Override
        protected int getPhoneType() {
            // Any value of -Dphone, even empty, means a phone.
            return System.getProperty("phone") != null ? TelephonyManager.PHONE_TYPE_GSM : TelephonyManager.PHONE_TYPE_NONE;
        }
    }

    /**
     * A matrix set from itself stays as it is, as Android's does: Robolectric's legacy matrix cleared itself first, so
     * the chart's own zoom matrix (refreshed from itself at each zoom) stayed unzoomed and the chart took no zoom out.
     */
    @Implements(android.graphics.Matrix.class)
    public static class ShadowSelfSetMatrix extends org.robolectric.shadows.ShadowLegacyMatrix {
        @org.robolectric.annotation.RealObject
        private android.graphics.Matrix self;

        @Implementation
        @Override
        protected void set(android.graphics.Matrix src) {
            // Copying a matrix onto itself leaves it unchanged; any other source is copied.
            if (src != self) super.set(src);
        }
    }

    /** The tablet's state before the app starts: Bluetooth (with BLE) on, external storage mounted. */
    @Before
    public void tablet() {
        Application context = ApplicationProvider.getApplicationContext();
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // -Dphone: a phone's screen instead (and a phone radio, ShadowTabletTelephony)
        if (System.getProperty("phone") != null) org.robolectric.RuntimeEnvironment.setQualifiers("w411dp-h891dp-normal-port");
        // the person touches the screen, so it is in touch mode (lists keep no selection, rows scroll freely)
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
    }

    @Test
    @Config(shadows = ShadowSelfSetMatrix.class)
    public void run() throws Exception {
        app = ApplicationProvider.getApplicationContext();
        // Every permission the manifest requests is granted up front, so no permission request
        // stops a step.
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
        // A MAJOR.MINOR pair, "5.117" giving 5 and 117. A value without a dot has no second part
        // and fails here.
        String[] firmware = System.getProperty("logger.firmware", "5.117").split("\\.");
        StandInLogger logger = new StandInLogger(link).firmware(Integer.parseInt(firmware[0]), Integer.parseInt(firmware[1])).battery(80, false);
        for (String plug : System.getProperty("logger.sensors", "1:EN_TEMP_MINUS_40_PLUS_140_C,2:EN_LIGHT_600_LUX").split(",")) {
            // CHANNEL:SENSOR[=LOW-HIGH]: a raw signal swinging between LOW and HIGH, slower on higher channels
            String[] p = plug.trim().split("[:=-]");
            // The parts are split on ':', '=' and '-', so p is {CHANNEL, SENSOR[, LOW[, HIGH]]}. A
            // LOW without a HIGH gives a flat signal, and with neither the range is 1000 to 3000.
            // '-' is a separator, so LOW and HIGH can't be written negative.
            int channel = Integer.parseInt(p[0]), low = p.length > 2 ? Integer.parseInt(p[2]) : 1000, high = p.length > 3 ? Integer.parseInt(p[3]) : p.length > 2 ? low : 3000;
            EnumSensors sensor = EnumSensors.valueOf(p[1]);
            // sin swings between -1 and 1, so the signal stays within LOW..HIGH and sits at the
            // middle where sin is 0 (2000 for the defaults). Dividing t by the channel stretches
            // the period on higher channels.
            logger.sensor(channel, sensor.getVal(), EnumSensors.isSensorUsing16bitData(sensor),
                    t -> (int) Math.round(low + (high - low) * (1 + Math.sin(t / channel)) / 2)).ranges(channel, rangesInTables(sensor.getVal()));
        }
        if (System.getProperty("logger.stored") != null) {
            String[] stored = System.getProperty("logger.stored").split(",");
            logger.storedRun(Integer.parseInt(stored[0]), Integer.parseInt(stored[1]));
        }
        // the tablet's own devices: a back camera, and a GPS receiver reporting once a second a position that the step gps: moves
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
        // -Dpeer: the second phone of share to compare is in Bluetooth range, with its own run of the logger's first sensor
        if (System.getProperty("peer") != null) {
            // Only ':' and '=' split here: first[0] is the channel and first[1] the sensor name,
            // even when a "=LOW-HIGH" follows. Unlike above, the default lists only the first
            // sensor.
            String[] first = System.getProperty("logger.sensors", "1:EN_TEMP_MINUS_40_PLUS_140_C").split(",")[0].trim().split("[:=]");
            fourier.milab.ui.p2p.StandInPeer.inRange("Dana's phone", "Group B", EnumSensors.valueOf(first[1]), Integer.parseInt(first[0])).advertise();
        }
        // The logger is plugged in or powered on only after its firmware, sensors and stored run
        // are set.
        if (usb != null) usb.attach(app, logger, "LabmateIIN");
        else ble.powerOn(app, logger);
        try {
            // setup() takes the activity through create, start, resume and visible.
            stack.push(Robolectric.buildActivity(LaunchActivity.class).setup());
            settle(1);
            printScreen();
            for (String step : System.getProperty("steps", "").split(";")) {
                // Empty parts are skipped, so an unset "steps" or a trailing ';' does nothing.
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
        // Only the first ':' splits, so the argument may hold more of them.
        String verb = step.contains(":") ? step.substring(0, step.indexOf(':')) : step;
        String arg = step.contains(":") ? step.substring(step.indexOf(':') + 1) : "";
        switch (verb) {
            case "tap":
                if (arg.startsWith("text=")) tapLabel(arg.substring(5), false);
                else if (arg.startsWith("desc=")) tapLabel(arg.substring(5), true);
                else tap(find(arg));
                break;
            case "longtap":
                find(arg).performLongClick();
                break;
            case "touch":
            case "drag": {
                View v = find(arg.substring(0, arg.indexOf('@')));
                String[] points = arg.substring(arg.indexOf('@') + 1).split(">");
                // Only the first and last points are used: touch:ID@X,Y presses and lifts at one
                // point, and a drag's middle points are ignored.
                touch(v, point(points[0]), point(points[points.length - 1]));
                break;
            }
            case "doubletap": {
                // two taps at that point 0.1 s apart (a double tap is two within 0.3 s)
                View v = find(arg.substring(0, arg.indexOf('@')));
                long down = SystemClock.uptimeMillis();
                // Four events for i = 0..3: the event times are down+0, +50, +100 and +150 ms
                // (down, up, down, up). The gesture's down time is i / 2 * 100 with integer
                // division, so 0, 0, 100, 100. Each tap's down time is therefore its own
                // ACTION_DOWN.
                for (int i = 0; i < 4; i++)
                    fingers(v, down + i / 2 * 100L, down + 50L * i, i % 2 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP,
                            point(arg.substring(arg.indexOf('@') + 1)));
                break;
            }
            case "pinch": {
                // two fingers, each from its first point to its second: down one after the other, moved together, up
                View v = find(arg.substring(0, arg.indexOf('@')));
                String[] a = arg.substring(arg.indexOf('@') + 1, arg.indexOf('+')).split(">"), b = arg.substring(arg.indexOf('+') + 1).split(">");
                // The pointer index goes in the action's index bits, so ACTION_POINTER_DOWN |
                // second and ACTION_POINTER_UP | second are about pointer 1, the second finger.
                int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                long down = SystemClock.uptimeMillis();
                fingers(v, down, down, MotionEvent.ACTION_DOWN, along(a, 0));
                // At i = 0 the second finger comes down with both fingers at their first points.
                // At i = 1..10 both move i/10 of the way, 20 ms apart, so moves run from down+40
                // to down+220 ms. The second finger lifts at 240 ms and the first at 260 ms.
                for (int i = 0; i <= 10; i++)
                    fingers(v, down, down + 20L * (i + 1), i == 0 ? MotionEvent.ACTION_POINTER_DOWN | second : MotionEvent.ACTION_MOVE, along(a, i / 10f), along(b, i / 10f));
                fingers(v, down, down + 240, MotionEvent.ACTION_POINTER_UP | second, along(a, 1), along(b, 1));
                fingers(v, down, down + 260, MotionEvent.ACTION_UP, along(a, 1));
                break;
            }
            case "type": {
                String id = arg.substring(0, arg.indexOf('=')), text = arg.substring(arg.indexOf('=') + 1);
                View v = findOrNull(id);
                if (v != null) ((EditText) v).setText(text);
                else composeAction(id, SemanticsActions.INSTANCE.getSetText(), new AnnotatedString(text, java.util.Collections.emptyList()));
                break;
            }
            case "action": {
                // the keyboard's action key (Done, Search, Go, Next, Send) on that field
                String id = arg.substring(0, arg.indexOf('=')), action = arg.substring(arg.indexOf('=') + 1);
                ((TextView) find(id)).onEditorAction(EditorInfo.class.getField("IME_ACTION_" + action.toUpperCase()).getInt(null));
                break;
            }
            case "back": {
                // roots().get(0) is the topmost window. When it is a dialog or popup, the key
                // events go to it rather than to the activity.
                View window = roots().get(0);
                if (window != top().getWindow().getDecorView()) {
                    window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                } else if (top() instanceof androidx.activity.ComponentActivity)
                    ((androidx.activity.ComponentActivity) top()).getOnBackPressedDispatcher().onBackPressed();
                else top().onBackPressed();
                break;
            }
            case "menu":
                shadowOf(top()).clickMenuItem(idOf(arg));
                break;
            case "drawer": {
                NavigationView nav = firstOf(top().getWindow().getDecorView(), NavigationView.class);
                if (nav == null) throw new IllegalArgumentException("no drawer on this screen");
                nav.getMenu().performIdentifierAction(idOf(arg), 0);
                break;
            }
            case "edge":
                // Any argument other than "left" means the right edge.
                openDrawer("left".equals(arg) ? Gravity.LEFT : Gravity.RIGHT);
                break;
            case "scroll":
            case "scrollup": {
                View v = find(arg);
                // 1 scrolls down and -1 up, each step by one height of the view (a page).
                int down = "scroll".equals(verb) ? 1 : -1;
                // a frame around a list (MultiLevelListView) scrolls the list inside it
                if (!(v instanceof AbsListView) && !v.canScrollVertically(down) && firstOf(v, AbsListView.class) != null)
                    v = firstOf(v, AbsListView.class);
                if (v instanceof AbsListView) ((AbsListView) v).scrollListBy(down * v.getHeight());
                else v.scrollBy(0, down * v.getHeight());
                break;
            }
            case "pick": {
                // another app (a file manager) answers the app's request with the file named
                if (asking == null) throw new IllegalArgumentException("no app was asked for a file");
                // An absolute file Uri with read permission granted, as a file manager's answer
                // carries.
                Intent answer = new Intent().setData(Uri.fromFile(new File(arg).getAbsoluteFile())).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shadowOf(asking).receiveResult(asked, Activity.RESULT_OK, answer);
                // Cleared so that a second pick without a new request fails.
                asking = null;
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
        // A surface is given once per TextureView, only when it has none and is attached. Its
        // listener hears of it as a real display's would tell it.
        if (v instanceof android.view.TextureView && !((android.view.TextureView) v).isAvailable() && v.isAttachedToWindow()) {
            android.view.TextureView view = (android.view.TextureView) v;
            // 0 is the texture name given to the SurfaceTexture.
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
            // Entries without "Ranges" are skipped. The first entry with that sensor id and ranges
            // wins, and none gives an empty array.
            org.json.JSONArray ranges = sensors.getJSONObject(i).optJSONArray("Ranges");
            if (sensors.getJSONObject(i).getInt("LabMateSensorID") == sensorId && ranges != null) {
                int[] ids = new int[ranges.length()];
                for (int r = 0; r < ids.length; r++) ids[r] = ranges.getJSONObject(r).getInt("RangeId");
                return ids;
            }
        }
        return new int[0];
    }

    /** The tablet's GPS fix (with -Dgps). */
    private android.location.Location gps;

    /** The tablet's GPS receiver moves to LATITUDE,LONGITUDE. */
    private void moveGps(String position) {
        gps = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        // The position is "LATITUDE,LONGITUDE", for example "10.5,20.25".
        gps.setLatitude(Double.parseDouble(position.split(",")[0]));
        gps.setLongitude(Double.parseDouble(position.split(",")[1]));
        // Accuracy in metres.
        gps.setAccuracy(5);
        reportGps();
    }

    /** The GPS reports its fix to the location manager of the application and of each activity (one a context). */
    private void reportGps() {
        gps.setTime(System.currentTimeMillis());
        // The elapsed-realtime time is set along with the wall time, so the fix reads as current
        // on both clocks.
        gps.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        List<android.content.Context> contexts = new ArrayList<>(List.of(app));
        for (ActivityController<? extends Activity> activity : stack) contexts.add(activity.get());
        for (android.content.Context context : contexts)
            shadowOf((android.location.LocationManager) context.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(new android.location.Location(gps));
    }

    /** Lets the app's threads and the main looper run for the given time, following activity starts and finishes. */
    private void settle(double seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        // do/while: even wait:0 runs one frame, following activities and drawing once.
        do {
            // between frames the main looper runs at once what the app's threads post to it, as a device's waits on its queue
            for (long frameEnd = System.currentTimeMillis() + 20; System.currentTimeMillis() < frameEnd; ) {
                Thread.sleep(1);
                // the looper's clock keeps up with real time, however long a frame took
                long now = System.currentTimeMillis();
                // At least 1 ms even when no wall time passed, so the looper's clock always moves
                // forward and delayed posts come due.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(1, now - ticked)));
                ticked = now;
            }
            followActivities();
            draw();
            giveSurfaces(top().getWindow().getDecorView());
            // gps.getTime() is wall-clock time set in reportGps, so the fix is repeated about once
            // a wall-clock second.
            if (gps != null && System.currentTimeMillis() - gps.getTime() >= 1000) reportGps();
        } while (System.currentTimeMillis() < end);
    }

    /** Draws the windows on the screen, as a device's frame does, so that what views do in onDraw happens. */
    private void draw() {
        View screen = top().getWindow().getDecorView();
        // Before the first layout the decor view has no size, and a bitmap of width 0 can't be
        // made.
        if (screen.getWidth() == 0) return;
        // The canvas is made again only when the screen's size changes (for example with -Dphone
        // qualifiers).
        if (frame == null || frame.getWidth() != screen.getWidth() || frame.getHeight() != screen.getHeight())
            frame = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        // each frame starts blank: the legacy canvas records each drawing (and its bitmap describes it); kept from frame
        // to frame, the record made each frame longer than the one before (the weather station's, over 0.1 s in a minute)
        shadowOf(frame).resetCanvasHistory();
        for (View window : windows()) draw(window);
    }

    /**
     * Compose content is measured and laid out as its frame would (lazy lists compose their rows then) but left
     * undrawn: Robolectric's legacy graphics can't make the bitmaps it draws into.
     */
    private void draw(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        // A Compose root is only measured and laid out. A subtree without one is drawn whole. A
        // group with a Compose root somewhere inside is entered child by child, so its own
        // background is not drawn.
        if (v instanceof ViewRootForTest) {
            ((ViewRootForTest) v).measureAndLayoutForTest();
        } else if (firstOf(v, ViewRootForTest.class) == null) {
            v.computeScroll();
            v.draw(frame);
        } else {
            // v is a ViewGroup here, since the ViewRootForTest found by firstOf is a descendant
            // and not v itself.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) draw(((ViewGroup) v).getChildAt(i));
        }
    }

    private void followActivities() {
        // Each start is recorded twice: with its request code for the activity, and for the application.
        ShadowActivity.IntentForResult next = shadowOf(top()).getNextStartedActivityForResult();
        Intent started = shadowOf(app).getNextStartedActivity();
        Intent resolved = started;
        // Only an intent with no component is resolved. When no activity of the app's own package
        // takes it, resolved keeps a null component and the intent is printed as going to another
        // app.
        if (started != null && started.getComponent() == null) {
            // as Android resolves an implicit intent: the app's own activity whose filter takes it
            for (ResolveInfo info : app.getPackageManager().queryIntentActivities(started, 0))
                if (info.activityInfo.packageName.equals(app.getPackageName())) {
                    resolved = new Intent(started).setClassName(info.activityInfo.packageName, info.activityInfo.name);
                    break;
                }
        }
        if (resolved != null && resolved.getComponent() != null) {
            try {
                Class<? extends Activity> cls = Class.forName(resolved.getComponent().getClassName()).asSubclass(Activity.class);
                // The covered activity is paused and stopped before the new one is set up, as
                // Android does.
                stack.peek().pause().stop();
                stack.push(Robolectric.buildActivity(cls, resolved).setup());
                // A plain startActivity is recorded with request code -1, so only real requests
                // are kept. The intent kept is the one as started, not the resolved copy, so the
                // result matches what the asking activity recorded.
                if (next != null && next.requestCode >= 0) requests.put(top(), started);
            } catch (ClassNotFoundException e) {
                System.out.println("(started outside the app: " + started + ")");
            }
        } else if (started != null) {
            System.out.println("(intent to another app: " + started + extras(started) + ")");
            if (next != null && next.requestCode >= 0) {
                asking = top();
                asked = started;
            }
        }
        // The bottom activity is never popped, even when finishing, so top() always has an
        // activity. A finished activity's result reaches the one below before that one resumes.
        // One that is itself finishing is not resumed, and the loop pops it next.
        while (top().isFinishing() && stack.size() > 1) {
            ActivityController<? extends Activity> done = stack.pop();
            Intent request = requests.remove(done.get());
            ShadowActivity finished = shadowOf(done.get());
            done.pause().stop().destroy();
            if (request != null)
                shadowOf(top()).receiveResult(request, finished.getResultCode(), finished.getResultIntent());
            if (!top().isFinishing()) stack.peek().restart().start().resume();
        }
    }

    /** An intent's extras (name=value; an intent in them, a chooser's, with its own). */
    private static String extras(Intent intent) {
        if (intent.getExtras() == null) return "";
        StringBuilder text = new StringBuilder(" extras:");
        // Sorted names keep the printed line the same from run to run.
        for (String name : new java.util.TreeSet<>(intent.getExtras().keySet()))
            text.append(' ').append(name).append('=').append(extra(intent.getExtras().get(name))).append(';');
        return text.toString();
    }

    /** An extra's value as printed: a file Uri by its path, each item of a list or array so. */
    private static Object extra(Object value) {
        // A file Uri prints as its path; lists and arrays print each item by the same rules.
        if (value instanceof Uri && "file".equals(((Uri) value).getScheme())) return ((Uri) value).getPath();
        if (value instanceof Intent) return "(" + value + extras((Intent) value) + ")";
        if (value instanceof Object[]) value = java.util.Arrays.asList((Object[]) value);
        if (!(value instanceof List)) return value;
        List<Object> items = new ArrayList<>();
        for (Object item : (List<?>) value) items.add(extra(item));
        return items;
    }

    /**
     * The windows on the screen, bottom first: the top activity's, then its dialogs and the popups over them
     * (those whose window token is the activity's or one of theirs).
     */
    private List<View> windows() {
        View screen = top().getWindow().getDecorView();
        List<View> windows = new ArrayList<>(List.of(screen));
        // A popup's or dialog's token is the window token of the window it belongs to. Each added
        // window's token joins the set, so popups over dialogs are found, provided their parent
        // window is listed before them.
        Set<IBinder> tokens = new HashSet<>(java.util.Arrays.asList(screen.getWindowToken(), top().getWindow().getAttributes().token));
        for (View window : WindowManagerGlobal.getInstance().getWindowViews())
            if (window != screen && window.getVisibility() == View.VISIBLE && tokens.contains(params(window).token)) {
                windows.add(window);
                tokens.add(window.getWindowToken());
            }
        return windows;
    }

    private static WindowManager.LayoutParams params(View window) {
        return (WindowManager.LayoutParams) window.getLayoutParams();
    }

    private static boolean isPopup(View window) {
        // Popup windows are the sub-window types, attached to another window's token.
        return params(window).type >= WindowManager.LayoutParams.FIRST_SUB_WINDOW && params(window).type <= WindowManager.LayoutParams.LAST_SUB_WINDOW;
    }

    /** The windows a touch can reach, top first: the popups down to the first dialog, or down to the activity's. */
    private List<View> roots() {
        // The walk goes top down and stops after the first window that isn't a popup, so nothing
        // under a dialog is touched or searched.
        List<View> windows = windows(), roots = new ArrayList<>();
        for (int i = windows.size() - 1; i >= 0; i--) {
            roots.add(windows.get(i));
            if (!isPopup(windows.get(i))) break;
        }
        return roots;
    }

    /** The id with that name, the app's or the platform's; 0 when there is none. */
    private int idNamed(String name) {
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        // The app's id name wins over a platform id of the same name.
        return id != 0 ? id : app.getResources().getIdentifier(name, "id", "android");
    }

    private int idOf(String name) {
        int id = idNamed(name);
        if (id == 0) throw new IllegalArgumentException("no id named " + name);
        return id;
    }

    /**
     * The view with that id name (the app's, or the platform's where a framework dialog's view has it), the one on the
     * screen where several share it, or with ID#N the Nth of them shown (counted as printed); null when there is none.
     */
    private View findOrNull(String name) {
        String idName = name.replaceAll("#.*", "");
        int nth = name.contains("#") ? Integer.parseInt(name.substring(name.indexOf('#') + 1)) : 0, id = idNamed(idName),
                platform = app.getResources().getIdentifier(idName, "id", "android");
        // An array so the lambda can count. Only views that are shown reach the test, because of
        // the && in onScreen, and they are counted top window first in view order.
        int[] seen = {0};
        // A platform id (such as a framework dialog's button) matches too. When the name is the
        // platform's only, id equals platform.
        return id == 0 ? null : onScreen(v -> (v.getId() == id || platform != 0 && v.getId() == platform) && (nth == 0 || ++seen[0] == nth));
    }

    private View find(String name) {
        View v = findOrNull(name);
        if (v == null) throw new IllegalArgumentException("no view " + name + " on this screen");
        return v;
    }

    /** The first view shown that matches, in the top window first; one within the screen's bounds before one outside. */
    private View onScreen(java.util.function.Predicate<View> matches) {
        View outside = null;
        for (View root : roots())
            for (View v : views(root))
                if (v.isShown() && matches.test(v)) {
                    // getGlobalVisibleRect is false for a view clipped out entirely (for example
                    // scrolled off), which is kept only as a last resort.
                    if (v.getGlobalVisibleRect(new Rect())) return v;
                    if (outside == null) outside = v;
                }
        return outside;
    }

    /** A tap on a view: the nearest clickable view around it takes it; a list row that isn't clickable is an item click. */
    private static void tap(View v) {
        // Climbs to the nearest clickable ancestor, stopping at a child of an AdapterView. For
        // example, a TextView in a list row ends at the row layout, whose click becomes an item
        // click.
        while (!v.isClickable() && v.getParent() instanceof View && !(v.getParent() instanceof AdapterView))
            v = (View) v.getParent();
        if (!v.isClickable() && v.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v.getParent();
            int position = list.getPositionForView(v);
            list.performItemClick(v, position, list.getItemIdAtPosition(position));
        } else {
            v.performClick();
        }
    }

    /** Taps the view showing that text (or with that content description), or the Compose element with it. */
    private void tapLabel(String label, boolean description) {
        View v = onScreen(view -> description ? label.contentEquals(String.valueOf(view.getContentDescription()))
                : view instanceof TextView && label.contentEquals(((TextView) view).getText()));
        if (v != null) tap(v);
        else composeAction(label, SemanticsActions.INSTANCE.getOnClick(), null);
    }

    private static float[] point(String fractions) {
        String[] xy = fractions.split(",");
        return new float[]{Float.parseFloat(xy[0]), Float.parseFloat(xy[1])};
    }

    /**
     * A finger on the view's window: down at one point of the view (fractions of its size), moving to the other
     * and held there a moment, then up.
     */
    private static void touch(View v, float[] from, float[] to) {
        int[] at = new int[2];
        // The points are placed in window coordinates and sent to the root view, as the screen's
        // touches arrive.
        v.getLocationInWindow(at);
        long down = SystemClock.uptimeMillis();
        // a finger's moves come a few pixels apart, so a view takes the drag before a pager around it would
        int moves = (int) Math.ceil(Math.hypot((to[0] - from[0]) * v.getWidth(), (to[1] - from[1]) * v.getHeight()) / 4);
        // i = 0 is the down, 1..moves are the moves, and moves + 1 is the up at the end point, 100
        // ms later than the moves' pace.
        for (int i = 0; i <= moves + 1; i++) {
            // Math.max keeps the division defined when moves is 0. Math.min holds the up at the
            // end point.
            float f = Math.min(1f, (float) i / Math.max(1, moves));
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i <= moves ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
            MotionEvent event = MotionEvent.obtain(down, down + 20L * i + (action == MotionEvent.ACTION_UP ? 100 : 0), action,
                    at[0] + (from[0] + f * (to[0] - from[0])) * v.getWidth(), at[1] + (from[1] + f * (to[1] - from[1])) * v.getHeight(), 0);
            v.getRootView().dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /** The point that fraction of the way from a finger's first point to its second (X,Y>X,Y). */
    private static float[] along(String[] points, float fraction) {
        float[] from = point(points[0]), to = point(points[1]);
        return new float[]{from[0] + fraction * (to[0] - from[0]), from[1] + fraction * (to[1] - from[1])};
    }

    /** One event of the fingers on the view's window, at those points of the view (fractions of its size). */
    private static void fingers(View v, long down, long time, int action, float[]... points) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[points.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
        for (int i = 0; i < points.length; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            ids[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = at[0] + points[i][0] * v.getWidth();
            coords[i].y = at[1] + points[i][1] * v.getHeight();
            coords[i].pressure = 1;
        }
        // A touchscreen finger event with pressure 1 and precision 1, so views take it as a real
        // touch.
        MotionEvent event = MotionEvent.obtain(down, time, action, points.length, ids, coords, 0, 0, 1, 1, 0, 0, android.view.InputDevice.SOURCE_TOUCHSCREEN, 0);
        v.getRootView().dispatchTouchEvent(event);
        event.recycle();
    }

    /** A swipe in from that edge of the screen: opens the drawer there, unless it is locked shut. */
    private void openDrawer(int side) {
        for (DrawerLayout drawers : viewsOf(top().getWindow().getDecorView(), DrawerLayout.class))
            for (int i = 0; i < drawers.getChildCount(); i++) {
                View drawer = drawers.getChildAt(i);
                // START and END are resolved to LEFT and RIGHT by the layout direction before
                // comparing with side.
                int gravity = Gravity.getAbsoluteGravity(((DrawerLayout.LayoutParams) drawer.getLayoutParams()).gravity, drawers.getLayoutDirection());
                if ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == side && drawers.getDrawerLockMode(drawer) != DrawerLayout.LOCK_MODE_LOCKED_CLOSED) {
                    drawers.openDrawer(drawer);
                    return;
                }
            }
        throw new IllegalArgumentException("no drawer at that edge of this screen");
    }

    /** The view and all inside it, in the order they are printed. */
    private static List<View> views(View v) {
        List<View> all = new ArrayList<>(List.of(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all.addAll(views(((ViewGroup) v).getChildAt(i)));
        return all;
    }

    private static <T> List<T> viewsOf(View v, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (View view : views(v)) if (type.isInstance(view)) found.add(type.cast(view));
        return found;
    }

    private static <T> T firstOf(View v, Class<T> type) {
        List<T> found = viewsOf(v, type);
        return found.isEmpty() ? null : found.get(0);
    }

    // ---- Compose screens: texts and actions through the semantics tree ----

    @SuppressWarnings("unchecked")
    private void composeAction(String label, Object key, Object argument) {
        SemanticsNode node = null;
        for (View root : roots())
            for (ViewRootForTest compose : viewsOf(root, ViewRootForTest.class))
                if (node == null) node = nodeWith(compose.getSemanticsOwner().getUnmergedRootSemanticsNode(), label, key);
        if (node == null) throw new IllegalArgumentException("nothing named " + label + " on this screen");
        // Never null: nodeWith returns only nodes whose configuration holds the key.
        AccessibilityAction<?> action = (AccessibilityAction<?>) SemanticsConfigurationKt.getOrNull(node.getConfig(),
                (androidx.compose.ui.semantics.SemanticsPropertyKey<Object>) key);
        Object function = action.getAction();
        // A click action takes no argument. A set-text action takes the AnnotatedString.
        if (argument == null) ((kotlin.jvm.functions.Function0<Boolean>) function).invoke();
        else ((kotlin.jvm.functions.Function1<Object, Boolean>) function).invoke(argument);
    }

    @SuppressWarnings("unchecked")
    private static SemanticsNode nodeWith(SemanticsNode node, String label, Object key) {
        // A node showing the label hands the action to itself or its nearest ancestor that has it
        // (text inside a clickable element). With no such ancestor the search goes on in its
        // children.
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

    /** How many of the toasts shown are printed. */
    private int toastsPrinted;

    private void printScreen() {
        StringBuilder out = new StringBuilder("== screen: " + top().getClass().getName() + "\n");
        for (View window : windows()) {
            if (window != top().getWindow().getDecorView()) out.append(isPopup(window) ? "== popup:\n" : "== dialog:\n");
            printViews(window, out);
        }
        List<android.widget.Toast> toasts = shadowOf(app).getShownToasts();
        // toastsPrinted persists across screens, so each toast is printed once, on the screen
        // after it appears.
        for (; toastsPrinted < toasts.size(); toastsPrinted++)
            out.append("== toast: ").append((String) ReflectionHelpers.getField(shadowOf(toasts.get(toastsPrinted)), "text")).append('\n');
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
                // getResourceEntryName throws for ids that have no resource entry.
                id = v.getResources().getResourceEntryName(v.getId());
            } catch (RuntimeException ignored) {
                // ids made at run time have no name
            }
        }
        CharSequence text = v instanceof TextView ? ((TextView) v).getText() : null;
        // A content description is printed, in brackets, only for a view without children and
        // without text of its own.
        if ((text == null || text.length() == 0) && v.getContentDescription() != null && !(v instanceof ViewGroup))
            text = "[" + v.getContentDescription() + "]";
        // the pdfviewer stand-in, and the app's fourier.libpdf.PDFView built on it
        if (v instanceof com.github.barteksc.pdfviewer.PDFView)
            text = "[" + ((com.github.barteksc.pdfviewer.PDFView) v).getPageCount() + " pages]";
        if (v.getTag() instanceof GoogleMap) text = describe((GoogleMap) v.getTag());
        if (v instanceof fourier.chart.charts.Chart && ((fourier.chart.charts.Chart<?>) v).getData() != null)
            text = describe((fourier.chart.charts.Chart<?>) v);
        // A view is printed when it shows text, or when it has a named id and is clickable or a
        // TextView.
        if (text != null && text.length() > 0 || id != null && (v.isClickable() || v instanceof TextView)) {
            out.append("  ").append(id != null ? id : "-").append(" (").append(v.getClass().getSimpleName()).append(")");
            if (text != null && text.length() > 0) out.append(": ").append(text.toString().replace('\n', ' '));
            if (v instanceof android.widget.Checkable && ((android.widget.Checkable) v).isChecked()) out.append(" [checked]");
            // the chart's highlight that a run's film moves (the playback's seek bar)
            if (v instanceof fourier.chart.charts.Chart && ((fourier.chart.charts.Chart<?>) v).mSyncHighlighted != null)
                out.append(" [highlighted x ").append(((fourier.chart.charts.Chart<?>) v).mSyncHighlighted.getX()).append(']');
            out.append('\n');
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printViews(((ViewGroup) v).getChildAt(i), out);
    }

    /** What the map stand-in holds: its map type, its markers (title at position) and its polylines (points, ends). */
    private static String describe(GoogleMap map) {
        StringBuilder text = new StringBuilder("[map type " + map.getMapType() + "; markers:");
        for (Marker marker : map.getMarkers())
            text.append(' ').append(marker.getTitle()).append(" at ").append(marker.getPosition()).append(';');
        text.append(" polylines:");
        for (Polyline line : map.getPolylines()) {
            List<com.google.android.gms.maps.model.LatLng> points = line.getPoints();
            text.append(' ').append(points.size()).append(" points");
            if (!points.isEmpty()) text.append(" from ").append(points.get(0)).append(" to ").append(points.get(points.size() - 1));
            text.append(';');
        }
        return text.append(']').toString();
    }

    /**
     * What a chart draws: the x range it shows, then each line's name, its number of points, its last point, the y
     * range it shows of the line's axis and its colour.
     */
    private static String describe(fourier.chart.charts.Chart<?> chart) {
        StringBuilder text = new StringBuilder("[chart:");
        fourier.chart.charts.BarLineChartBase<?> axes = chart instanceof fourier.chart.charts.BarLineChartBase ? (fourier.chart.charts.BarLineChartBase<?>) chart : null;
        fourier.chart.utils.ViewPortHandler shown = chart.getViewPortHandler();
        // The visible x range is printed only for charts with axes (BarLineChartBase).
        if (axes != null) text.append(" x ").append(axes.getLowestVisibleX()).append(" to ").append(axes.getHighestVisibleX()).append(';');
        for (fourier.chart.interfaces.datasets.IDataSet<?> set : chart.getData().getDataSets()) {
            if (set.getLabel() != null) text.append(' ').append(set.getLabel());
            text.append(' ').append(set.getEntryCount()).append(" points");
            if (set.getEntryCount() > 0) {
                fourier.chart.data.Entry last = set.getEntryForIndex(set.getEntryCount() - 1);
                text.append(", last (").append(last.getX()).append(", ").append(last.getY()).append(')');
            }
            if (axes != null)
                text.append(", y ").append((float) axes.getValuesByTouchPoint(shown.contentLeft(), shown.contentBottom(), set.getAxisDependency(), set.getIndexInAxisList()).y)
                        .append(" to ").append((float) axes.getValuesByTouchPoint(shown.contentLeft(), shown.contentTop(), set.getAxisDependency(), set.getIndexInAxisList()).y);
            // The colour is given as 8 hex digits of ARGB, an opaque red printing as #FFFF0000.
            text.append(String.format(", colour #%08X;", set.getColor()));
        }
        return text.append(']').toString();
    }
}


