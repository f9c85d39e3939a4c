/*
 * Acts as a second phone for the app's share-to-compare service over Robolectric's Bluetooth LE
 * shadows. `inRange` builds that phone's own run by exporting a made-up experiment with the app's
 * exporter. The constructor hooks GATT connections to the device, and `advertise` makes a scan
 * find it. `accept` publishes the service and puts `Forwarder` in front of the app's callback. The
 * app's writes then pass through `received`, which reassembles frames across chunks, and `answer`
 * replies by posting notifications. Tests read `receivedHeaders` and `receivedRun` afterwards.
 */
package fourier.milab.ui.p2p;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.talvatra.lab_mate.ConnectedSensorParameters;
import com.talvatra.lab_mate.EnumExperimentRate;
import com.talvatra.lab_mate.EnumSensors;
import com.talvatra.lab_mate.LabmatesHandler;
import com.talvatra.lab_mate.MeasurementViewParameters;

import fourier.milab.ui.common.data.experiment.MiLABXDataBranch;
import fourier.milab.ui.common.data.experiment.MiLABXDataFolder;
import fourier.milab.ui.common.data.experiment.MiLABXDataHandler;
import fourier.milab.ui.common.data.experiment.MiLABXDataManager;
import fourier.milab.ui.common.data.experiment.MiLABXExperiment;
import fourier.milab.ui.export.LabFilesTestSupport;
import fourier.milab.ui.export.mib.MiLABXFilePersister;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Stands in for a second phone running the app's share-to-compare service, reached over
 * Robolectric's BLE shadows. It advertises the service, accepts the connection, reads the framed
 * messages the app writes (1, JSON length as two bytes, JSON, then body-length bytes of body) and
 * answers by notifications: its identity and public name after the app's identity, and its own
 * run after the app's run.
 */
public class StandInPeer {

    /**
     * The standard Client Characteristic Configuration descriptor (0x2902), which the app writes
     * to switch notifications on.
     */
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    final BluetoothDevice device;
    final String publicName;
    private final byte[] ownRun;
    private final String ownGroupName;
    private final JSONObject ownSensor;

    private BluetoothGatt gatt;
    private BluetoothGattCallback appCallback;
    private BluetoothGattCharacteristic characteristic;
    /**
     * Holds the bytes of a frame that has only partly arrived, between one write and the next.
     */
    private final ByteArrayOutputStream incoming = new ByteArrayOutputStream();

    /**
     * Every header the app sent, in arrival order; `receivedRun` keeps the body of the latest
     * message that had one.
     */
    final List<JSONObject> receivedHeaders = new ArrayList<>();
    byte[] receivedRun;

    /**
     * @param ownRun the .mie file this phone shares back, with the group name and sensor
     *               ({id, Measurement, Channel, SubChannel}) it announces for it
     */
    StandInPeer(String address, String publicName, byte[] ownRun, String ownGroupName, JSONObject ownSensor) {
        this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        this.publicName = publicName;
        this.ownRun = ownRun;
        this.ownGroupName = ownGroupName;
        this.ownSensor = ownSensor;
        ShadowBluetoothDevice shadowDevice = shadowOf(device);
        shadowDevice.setName(publicName);
        // From here on, an app connection to this address calls `accept` with the new GATT object.
        shadowDevice.setGattConnectionInterceptor(this::accept);
    }

    /**
     * A phone in range for the run command (-Dpeer), with its own run of the sensor on the
     * logger's channel: a slow swing across the sensor's range, 25 samples a second (the lab's
     * default rate) for ten seconds, exported by the app's own share-to-compare export before
     * the app starts.
     */
    public static StandInPeer inRange(String publicName, String groupName, EnumSensors sensor, int channel) throws Exception {
        // The sensor table loads in the background, so this waits until the sensor's info exists
        // before reading its range.
        LabmatesHandler.loadSensorHash(fourier.milab.ui.MiLABXApplication.sharedInstance());
        LabFilesTestSupport.waitFor(() -> LabmatesHandler.getSensorInfo(sensor) != null);
        MeasurementViewParameters range = LabmatesHandler.getSensorInfo(sensor).getMeasurement(0).getViewAtIndex(0);
        MiLABXExperiment theirs = new MiLABXExperiment();
        MiLABXDataFolder run = theirs.getFolderAtIndex(0);
        run.setSamplingRate(EnumExperimentRate.RATE_CODE_25_PER_SECOND);
        MiLABXDataBranch branch = new MiLABXDataBranch(run, new ConnectedSensorParameters(channel, 0, sensor.getVal(), 0, 1f, 0, null, 0f), 0, 0, MiLABXDataBranch.EnumDataOrigen.EXTERNAL_SENSOR);
        // 251 samples, i = 0 to 250, at i/25 s span 0 to 10 s. Each value is min + (max − min) ×
        // (0.5 + 0.3 sin(i/75)), so it stays between 20 % and 80 % of the sensor's range and
        // starts at the midpoint.
        for (int i = 0; i <= 250; i++)
            branch.getData().add(i / 25f, (float) (range.getMinimum() + (range.getMaximum() - range.getMinimum()) * (0.5 + 0.3 * Math.sin(i / 75.0))));
        run.addBranch(branch);
        branch.setShareGroupName(groupName);
        theirs.setExperimentName(groupName);
        theirs.setIsShareToCompare(true);
        // The export options are a static shared with the app, so they are switched to 0x1 only
        // for this export and restored afterwards.
        int options = MiLABXFilePersister.exportOptions;
        MiLABXFilePersister.exportOptions = 0x1;
        // Starts the export and waits for the finish-share notification. The returned Intent's
        // first stream URI gives the path of the exported file.
        Intent exported = LabFilesTestSupport.awaitNotification(MiLABXDataManager.Notifications.FinishShareExperimentFromArchiveNotification.toString(), Intent.class,
                () -> MiLABXDataHandler.Database.prepareForExport(theirs));
        MiLABXFilePersister.exportOptions = options;
        byte[] file = java.nio.file.Files.readAllBytes(new java.io.File(exported.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0).getPath()).toPath());
        // The sensor JSON carries the sensor id, measurement 0, the channel and subchannel 0,
        // matching the branch built above.
        return new StandInPeer("00:11:22:33:AA:BB", publicName, file, groupName, new P2PDataHeaderMessage.P2PSensor(sensor.getVal(), 0, channel, 0).makeJson());
    }

    /**
     * Advertises the service, so a scan for it finds this phone.
     */
    public void advertise() {
        // Advertising data carries a 128-bit UUID little-endian: the low 64 bits first, each long
        // byte-reversed, which gives the 16 bytes in the reverse order of the UUID's text form.
        byte[] uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(BluetoothHandler.SERVICE_UUID.getLeastSignificantBits())
                .putLong(BluetoothHandler.SERVICE_UUID.getMostSignificantBits()).array();
        // Two AD structures, 21 bytes in all: flags (length 2, type 0x01, value 0x06) and a
        // complete list of 128-bit service UUIDs (length 17, type 0x07, then the 16 UUID bytes).
        byte[] advertisement = new byte[3 + 2 + 16];
        advertisement[0] = 2;
        advertisement[1] = 0x01;
        advertisement[2] = 0x06;
        advertisement[3] = 17;
        advertisement[4] = 0x07;
        System.arraycopy(uuid, 0, advertisement, 5, 16);
        // A fixed signal strength of −50 dBm and timestamp 0; a scan filtered on the service UUID
        // will match this record.
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement), -50, 0);
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(result);
    }

    private void accept(BluetoothGatt connection) {
        gatt = connection;
        BluetoothGattService service = new BluetoothGattService(BluetoothHandler.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // One characteristic serves both directions: the app writes without response, and answers
        // come back as notifications.
        characteristic = new BluetoothGattCharacteristic(BluetoothHandler.CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        // Gives the app's notification-enabling descriptor write a target on this characteristic.
        characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE | BluetoothGattDescriptor.PERMISSION_READ));
        service.addCharacteristic(characteristic);
        ShadowBluetoothGatt shadowGatt = shadowOf(connection);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(characteristic);
        // The app's own callback is kept and `Forwarder` installed in its place, so every app
        // write passes through this peer first.
        appCallback = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new Forwarder());
        // Posted to the main looper, so the connection is reported only after the app's connect
        // call has returned with its GATT object.
        new Handler(Looper.getMainLooper()).post(() -> shadowGatt.notifyConnection(device.getAddress()));
    }

    /**
     * Hands every callback on to the app, keeping what the app writes.
     */
    private class Forwarder extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            appCallback.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            appCallback.onServicesDiscovered(g, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            appCallback.onMtuChanged(g, mtu, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            appCallback.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic written, int status) {
            // The chunk is read before the app's callback runs, so nothing the app then does with
            // the same characteristic can change what is kept here.
            byte[] chunk = written.getValue();
            appCallback.onCharacteristicWrite(g, written, status);
            received(chunk);
        }
    }

    /**
     * Appends the chunk, then takes every complete frame from the front. A frame is one type byte,
     * a big-endian two-byte JSON length, the JSON, and `body-length` bytes of body. A frame cut
     * off at either length check stops the loop, and the unused tail is carried over to the next
     * chunk.
     */
    private void received(byte[] chunk) {
        incoming.write(chunk, 0, chunk.length);
        byte[] buffer = incoming.toByteArray();
        int used = 0;
        while (buffer.length - used >= 3) {
            // Bytes 1 and 2 are high and low; for example, 0x01 0x2C gives a 300-byte header.
            int headerLength = ((buffer[used + 1] & 0xff) << 8) + (buffer[used + 2] & 0xff);
            if (buffer.length - used < 3 + headerLength)
                break;
            JSONObject header;
            try {
                header = new JSONObject(new String(buffer, used + 3, headerLength, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A header that is not valid JSON fails the test at once.
                throw new AssertionError(e);
            }
            // Missing `body-length` reads as 0, so such a frame ends right after its JSON.
            int bodyLength = header.optInt("body-length");
            if (buffer.length - used < 3 + headerLength + bodyLength)
                break;
            byte[] body = Arrays.copyOfRange(buffer, used + 3 + headerLength, used + 3 + headerLength + bodyLength);
            used += 3 + headerLength + bodyLength;
            answer(header, body);
        }
        // Keeps only the unconsumed bytes, which begin the next frame.
        incoming.reset();
        incoming.write(buffer, used, buffer.length - used);
    }

    /**
     * Every header is recorded. An identity message gets two replies, this phone's identity and
     * its public name; any other message with a non-empty body counts as the app's run and is
     * answered with this phone's own run. Bodiless non-identity messages get no reply.
     */
    private void answer(JSONObject header, byte[] body) {
        receivedHeaders.add(header);
        if ("identity".equals(header.optString("type"))) {
            JSONObject identity = new IdentityMessage("peer-identity", "peer-key", 0, "identity").makeJson();
            JSONObject name = new P2PDataHeaderMessage("peer-name", "pubkey", 0,
                    new P2PDataHeaderMessage.ExtraP2PData("", publicName, null).makeJson()).makeJson();
            notifyApp(frame(identity, new byte[0]));
            notifyApp(frame(name, new byte[0]));
        } else if (body.length > 0) {
            receivedRun = body;
            JSONObject run = new P2PDataHeaderMessage("peer-run", "sha256", ownRun.length,
                    new P2PDataHeaderMessage.ExtraP2PData(ownGroupName, publicName, ownSensor).makeJson()).makeJson();
            notifyApp(frame(run, ownRun));
        }
    }

    /**
     * Builds the same layout `received` parses. The two length bytes hold up to 65535 bytes of
     * JSON; for example, 300 gives 0x01, 0x2C.
     */
    private static byte[] frame(JSONObject header, byte[] body) {
        byte[] json = header.toString().getBytes(StandardCharsets.UTF_8);
        ByteBuffer frame = ByteBuffer.allocate(3 + json.length + body.length);
        frame.put((byte) 1).put((byte) (json.length >> 8)).put((byte) json.length).put(json).put(body);
        return frame.array();
    }

    /**
     * Sends a message in chunks of at most 500 bytes, as the app does, after the current
     * callback returns.
     */
    private void notifyApp(byte[] message) {
        // Posting defers the sending until the current callback has returned. A 1200-byte message
        // then goes out as chunks of 500, 500 and 200 bytes.
        new Handler(Looper.getMainLooper()).post(() -> {
            for (int i = 0; i < message.length; i += 500) {
                byte[] chunk = Arrays.copyOfRange(message, i, Math.min(message.length, i + 500));
                characteristic.setValue(chunk);
                // Calls the app's callback in the form that receives the value directly, with the
                // characteristic also set to the same chunk for code that reads it from there.
                appCallback.onCharacteristicChanged(gatt, characteristic, chunk);
            }
        });
    }
}
