/*
 * Runs the central side of a peer-to-peer link over one BLE characteristic. Once the required
 * service is found, it enables indications and notifications, and passes every incoming packet to
 * a per-device P2PSessionHandler; peer identifiers that the handler reports are forwarded to the
 * registered listeners. After connectToDevice succeeds, it writes a pair of identity frames.
 * sendFileToDevice stores the file, group and sensor in fields that sendDataMessage then reads.
 * Each outgoing frame is a type byte of 1, a two-byte big-endian header length, a JSON header and
 * an optional body, and frames are split into chunks sized from the negotiated MTU.
 */
package fourier.milab.ui.p2p;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Base64;

import androidx.annotation.NonNull;

import fourier.milab.ui.MiLABXSharedPreferences;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import no.nordicsemi.android.ble.BleManager;
import no.nordicsemi.android.ble.callback.AfterCallback;
import no.nordicsemi.android.ble.callback.DataReceivedCallback;
import no.nordicsemi.android.ble.callback.FailCallback;
import no.nordicsemi.android.ble.callback.SuccessCallback;
import no.nordicsemi.android.ble.data.Data;

public class P2PBleManager extends BleManager implements P2PSessionHandler.P2PSessionHandlerListener{


    /**
     * Listeners are notified in the order they were added, and each one receives send results and
     * peer identifiers.
     */
    private ArrayList<P2PManagerListener> mListeners = new ArrayList<>();

    /**
     * Receives the outcome of file transfers and the identifiers that peers announce.
     */
    public interface P2PManagerListener{
        void onSuccessToSendData();
        void onFailedToSendData();
        void updateIdentifier(BluetoothDevice device, String nameId);
    }

    /**
     * Set when the service is discovered and cleared when services are invalidated; every write in
     * this class targets it.
     */
    BluetoothGattCharacteristic bluetoothGattCharacteristic;

    /**
     * Together with the two fields below, these are the inputs of the next file transfer:
     * sendFileToDevice stores them and sendDataMessage reads them.
     */
    String mGroupName;

    P2PDataHeaderMessage.P2PSensor mSensorData;

    Uri fileToSend;


    // Session handlers

    private HashMap<BluetoothDevice, P2PSessionHandler> sessions = new HashMap<>();

    /**
     * Constructor.
     *
     * @param context the context.
     */
    public P2PBleManager(@NonNull final Context context) {
        super(context);

    }

    public P2PBleManager(@NonNull Context context, @NonNull Handler handler) {
        super(context, handler);
    }

    /**
     * Returning false makes the library reject the device. True is returned only when the service
     * is present, after the enable requests have been queued.
     */
    @Override
    protected boolean isRequiredServiceSupported(@NonNull BluetoothGatt gatt) {

        final BluetoothGattService service = gatt.getService(BluetoothHandler.SERVICE_UUID);
        if (service != null) {
            bluetoothGattCharacteristic = service.getCharacteristic(BluetoothHandler.CHARACTERISTIC_UUID);

            // Indications and notifications from the same characteristic feed the same per-device
            // session, so a peer may use either delivery mode.
            setIndicationCallback(bluetoothGattCharacteristic) .with(new DataReceivedCallback() {
                @Override public void onDataReceived(BluetoothDevice device, Data data) {

                    // A session is created on the first packet from a device and reused for later
                    // packets, so any state the handler keeps between packets stays separate for
                    // each device.
                    if(sessions.get(device) == null){
                        sessions.put(device, new P2PSessionHandler(getContext(), device));
                    }

                    P2PSessionHandler session = sessions.get(device);

                    // The listener is set again on every packet, so peer identifiers from any
                    // session come back to this manager.
                    session.setListener(P2PBleManager.this);

                    session.handleData(data.getValue());
                }
            });
            // The data callback above is registered before enabling is queued, so the first
            // indication already has a handler.
            enableIndications(bluetoothGattCharacteristic).enqueue();

            setNotificationCallback(bluetoothGattCharacteristic) .with(new DataReceivedCallback() {
                @Override public void onDataReceived(BluetoothDevice device, Data data) {

                    if(sessions.get(device) == null){
                        sessions.put(device, new P2PSessionHandler(getContext(), device));
                    }

                    P2PSessionHandler session = sessions.get(device);

                    session.setListener(P2PBleManager.this);

                    session.handleData(data.getValue());

                }
            });
            enableNotifications(bluetoothGattCharacteristic).enqueue();


            return true;
        }

        return false;
    }

    @Override
    protected void onServicesInvalidated() {
        super.onServicesInvalidated();
        // Cleared so that a characteristic from a lost connection is not reused; the next service
        // discovery sets it again.
        bluetoothGattCharacteristic = null;
    }

    @Override
    protected void initialize() {
        super.initialize();



        // Asks for a 517-byte ATT MTU, the largest Bluetooth allows. The chunk size later derived
        // from getMtu() follows whatever value the peer accepts.
        requestMtu(517)
                .then(new AfterCallback() {
                    @Override
                    public void onRequestFinished(@NonNull BluetoothDevice device) {


                    }
                })
                .enqueue();

    }

    /**
     * Retries up to three times, 100 ms apart. On success the identity frames are written; on
     * failure nothing is reported to listeners.
     */
    public void connectToDevice(BluetoothDevice device){
        connect(device).
                retry(3, 100).
                done(new SuccessCallback() {
                    @Override
                    public void onRequestCompleted(@NonNull BluetoothDevice device) {



                        sendIdentityMessage();

                    }
                }).
                fail(new FailCallback() {
                    @Override
                    public void onRequestFailed(@NonNull BluetoothDevice device, int status) {

                    }
                }).enqueue();

    }

    /**
     * Stores the transfer inputs and sends at once. A second call replaces the fields, but the
     * first message has already been built and queued by then.
     */
    public void sendFileToDevice(BluetoothDevice device, Uri fileUri, String groupName, P2PDataHeaderMessage.P2PSensor sensorData){

        fileToSend = fileUri;

        mGroupName = groupName;

        mSensorData = sensorData;

        sendDataMessage();

    }

    private void sendIdentityMessage(){

        String identifier;

        try {
            // A fresh RSA key pair is made on every call, and only the Base64 text of the public
            // key is sent; Base64.DEFAULT inserts line breaks into that text. If generation fails,
            // the literal pubkey is sent instead.
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
            KeyPair kp = kpg.generateKeyPair();
            Key pub = kp.getPublic();
            byte[] encodedPublicKey = pub.getEncoded();
            encodedPublicKey = Base64.encode(encodedPublicKey, Base64.DEFAULT);
            String name = new String(encodedPublicKey);
            identifier = name;
        } catch (Exception e){
            identifier = "pubkey";
        }

        JSONObject identityjson = new IdentityMessage(P2PSessionHandler.createUniqId(20), identifier, 0, "identity").makeJson();
        byte[] identityBinary = identityjson.toString().getBytes();
        // The frame is type byte 1, the header length's high byte, its low byte, then the JSON.
        // For a 300-byte JSON, the first three bytes are 1, 0x01, 0x2C; only the low 16 bits of
        // the length are kept.
        byte[] identityMessage = new byte[3 + identityBinary.length];
        identityMessage[0] = 1;

        identityMessage[1] = (byte)(identityBinary.length >> 8 & 0xff);

        identityMessage[2] = (byte)(identityBinary.length & 0xff);

        System.arraycopy(identityBinary, 0, identityMessage, 3, identityBinary.length);

        // The announced name is the saved P2P public name, or the adapter name when the saved name
        // is empty.
        String deviceName = MiLABXSharedPreferences.getP2PPublicName(getContext());
        if(deviceName.isEmpty()){
            deviceName = BluetoothAdapter.getDefaultAdapter().getName();
        }


        // The second frame is a datatransfer header with body length 0, carrying only the sender
        // name in its extra block, with an empty group and no sensors.
        P2PDataHeaderMessage.ExtraP2PData extra = new P2PDataHeaderMessage.ExtraP2PData("",deviceName, null);

        JSONObject datajson = new P2PDataHeaderMessage(P2PSessionHandler.createUniqId(20), "pubkey" , 0, extra.makeJson()).makeJson();
        byte[] dataBinary = datajson.toString().getBytes();

        byte[] dataMessage = new byte[3 + dataBinary.length];
        dataMessage[0] = 1;

        dataMessage[1] = (byte)(dataBinary.length >> 8 & 0xff);

        dataMessage[2] = (byte)(dataBinary.length & 0xff);

        System.arraycopy(dataBinary, 0, dataMessage, 3, dataBinary.length);

        // Both frames are joined and chunked as one stream, so a frame can straddle two writes;
        // the length fields, not the write boundaries, mark where a frame ends.
        byte[] finalMessage = new byte[identityMessage.length + dataMessage.length];
        System.arraycopy(identityMessage, 0, finalMessage, 0, identityMessage.length);
        System.arraycopy(dataMessage, 0, finalMessage, identityMessage.length, dataMessage.length);

        // Each write is capped at 500 bytes and at the current MTU minus the 3-byte ATT header.
        // For example, a 1203-byte message with chunk size 500 is sent as 500, 500 and 203 bytes.
        final int chunkSize = Math.min(500, getMtu() - 3);

        for(int i = 0; i < finalMessage.length; i += chunkSize){

            final int currentChunkSize = Math.min(chunkSize, finalMessage.length - i);
            byte[] data = new byte[currentChunkSize];

            System.arraycopy(finalMessage, i, data, 0, currentChunkSize);

            // Writes without response are queued in loop order, and no completion or failure is
            // reported for the identity frames.
            writeCharacteristic(bluetoothGattCharacteristic, data, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE)
                    .enqueue();

        }
    }

    private void sendDataMessage(){

        // Only the URI's path is used, so the URI has to point to a local file.
        File file = new File(fileToSend.getPath());

        try {
            FileInputStream fis = new FileInputStream(file);

            // The whole file is loaded into memory, and its length is cast to int and sent as the
            // header's body length.
            int bytes_length = (int) file.length();

            byte[] media_byte_array = new byte[bytes_length];
            fis.read(media_byte_array);

            Map<String, String> fileMetadata = new HashMap<String, String>();

            P2PDataHeaderMessage.P2PSensor sensorData = mSensorData;

            // The sender is identified by the adapter name followed by its address, unlike the
            // identity frame, which uses the saved public name.
            String peerIdentifier = BluetoothAdapter.getDefaultAdapter().getName() + BluetoothAdapter.getDefaultAdapter().getAddress();


            P2PDataHeaderMessage.ExtraP2PData extra = new P2PDataHeaderMessage.ExtraP2PData(mGroupName, peerIdentifier, sensorData.makeJson());

            JSONObject datajson = new P2PDataHeaderMessage(P2PSessionHandler.createUniqId(20), "sha256" , bytes_length, extra.makeJson()).makeJson();
            byte[] dataBinary = datajson.toString().getBytes();

            // The framing matches the identity frames, but the file bytes follow the JSON header
            // directly and are counted only by body-length inside it. For example, a 200-byte
            // header and a 1000-byte file give 3 + 200 + 1000 = 1203 bytes.
            byte[] dataMessage = new byte[3 + dataBinary.length + bytes_length];
            dataMessage[0] = 1;

            dataMessage[1] = (byte)(dataBinary.length >> 8 & 0xff);

            dataMessage[2] = (byte)(dataBinary.length & 0xff);

            System.arraycopy(dataBinary, 0, dataMessage, 3, dataBinary.length);
            System.arraycopy(media_byte_array, 0, dataMessage, 3 + dataBinary.length, bytes_length);


            final int chunkSize = Math.min(500, getMtu() - 3);

            for(int i = 0; i < dataMessage.length; i += chunkSize){

                final int currentChunkSize = Math.min(chunkSize, dataMessage.length - i);
                // Captured by the callbacks, this is true only for the chunk that ends at the last
                // byte, such as offset 1000 of a 1203-byte message with chunk size 500.
                final boolean isLastChunk = i + currentChunkSize >= dataMessage.length;
                byte[] data = new byte[currentChunkSize];

                System.arraycopy(dataMessage, i, data, 0, currentChunkSize);

                // Each chunk can fail on its own, so one transfer may report several failures, one
                // for each failed chunk.
                writeCharacteristic(bluetoothGattCharacteristic, data, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE)
                        .fail(new FailCallback() {
                            @Override
                            public void onRequestFailed(@NonNull BluetoothDevice device, int status) {

                                // Only the first listener is told about the failure
                                for(P2PManagerListener listener: mListeners){
                                    listener.onFailedToSendData();
                                    break;
                                }


                            }
                        })
                        .done(new SuccessCallback() {
                            @Override
                            public void onRequestCompleted(@NonNull BluetoothDevice device) {

                                // Success is reported to every listener once, after the last
                                // chunk has been written.
                                if(isLastChunk){
                                    for(P2PManagerListener listener: mListeners){
                                        listener.onSuccessToSendData();
                                    }
                                }
                            }
                        })
                        .enqueue();

            }
        } catch (FileNotFoundException e) {
            // A missing file is rethrown unchecked. A read error is only logged, and because
            // reading happens before any write, nothing is sent or reported in that case.
            throw new RuntimeException(e);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void sendPeerIdentytyMessage(){

    }

    /**
     * Duplicates are not checked, so a listener added twice is told twice of each success and
     * identifier.
     */
    public void addListeners(P2PManagerListener listener){
        mListeners.add(listener);
    }

    /**
     * Removes one occurrence, matched with equals.
     */
    public void removeListeners(P2PManagerListener listener){
        mListeners.remove(listener);
    }

    // Session Handler Listener Methods

    @Override
    public void peerIdentifierRecieve(BluetoothDevice device, String nameId) {

        // Called by a session handler when a peer's identifier arrives; every listener receives it
        // together with the device it came from.
        if( mListeners != null ) {
            for (P2PManagerListener listener : mListeners) {
                listener.updateIdentifier(device, nameId);
            }
        }
    }

    /**
     * The channel ID and name used by createP2PNotificationChannel.
     */
    static final String P2P_CHANNEL_ID = "fourier.milbex.P2PNotification" ;
    static final String P2P_CHANNEL_NANE ="P2PCHANELNAME";

    public static void createP2PNotificationChannel(Context context){
        // Channels exist only from API 26, so on older versions this does nothing. Creating a
        // channel again with the same ID does not add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = P2P_CHANNEL_NANE;
            String description = "description";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(P2P_CHANNEL_ID, name, importance);
            channel.setDescription(description);
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }
}
