/*
 * Reassembles the byte stream from one Bluetooth peer into frames made of a one-byte version, a
 * two-byte big-endian header length, a JSON header and, optionally, a body. handleData appends
 * each incoming chunk to a cycle buffer, and readData consumes every complete field that is
 * buffered while advancing a state machine. A "datatransfer" header with a positive body-length
 * collects that many bytes and posts progress notifications. When the body is complete, it is
 * loaded as an experiment, or an error is posted if the sensor does not match. A zero body-length
 * header instead carries a peer identifier, which goes to the listener and to BluetoothHandler.
 */
package fourier.milab.ui.p2p;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import fourier.milab.ui.common.data.experiment.MiLABXDataBranch;
import fourier.milab.ui.common.data.experiment.MiLABXDataFolder;
import fourier.milab.ui.common.data.experiment.MiLABXDataHandler;
import fourier.milab.ui.common.data.experiment.MiLABXDataManager;
import fourier.milab.ui.export.mib.MiLABXFilePersister;
import fourier.milab.ui.quickstart.views.NotificationsFragment;
import fourier.milab.ui.utils.CycleBuffer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.Random;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class P2PSessionHandler {
    CycleBuffer mBuffer;
    BluetoothDevice remoteDevice;
    /**
     * Frame fields in the order they arrive. After a header that has no body, or after a completed
     * body, the state returns to Version.
     */
    enum ReadingState {
        Version,
        HeaderLength,
        HeaderData,
        MIBFILE
    }
    P2PDataHeaderMessage.P2PSensor mP2PSensor;
    final int BUFFER_SIZE = 1024 * 200;
    ByteBuffer buffer;
    ByteArrayOutputStream outputStream;
    ByteArrayInputStream inputStream;
    FileOutputStream fileOutputStream;

    CycleBuffer mibBuffer;
    byte[] regBuffer;
    ReadingState state = ReadingState.Version;
    /**
     * Number of buffered bytes the current state needs before it can advance. It starts at 1 for
     * the version byte.
     */
    private int nextReadingSize = 1;
    int readPosition = 0;
    int writePosition = 0;
    int mibSize = 0;
    long mibReceiverSize = 0;

    Context mContext;
    public P2PSessionHandler(Context context, BluetoothDevice device) {
        mContext = context;
        buffer = ByteBuffer.allocate(BUFFER_SIZE);
        regBuffer = new byte[BUFFER_SIZE];
        // The cycle buffer holds 1024 * 200 = 204800 bytes of not-yet-parsed input.
        mBuffer = new CycleBuffer(BUFFER_SIZE);
        remoteDevice = device;
    }
    private int generateChannelID() {
        final Random rand = new Random();
        return rand.nextInt(1000);
    }

    public interface P2PSessionHandlerListener {
        void peerIdentifierRecieve(BluetoothDevice remotePeer, String peerIdentifier);
    }
    P2PSessionHandlerListener listener = null;
    public void setListener(P2PSessionHandlerListener listener) {
        this.listener = listener;
    }

    /**
     * Chunks may split or join frames arbitrarily, so parsing always works from the buffered total
     * rather than from this chunk alone.
     */
    public void handleData(byte[] bytes) {
        mBuffer.writeData(bytes);

        this.writePosition += bytes.length;

        this.readData();
    }
    String mNotificationID;
    String mGroupName;

    private void createNotification(){

        // Keeps the first 20 characters of a random UUID string as the notification key. Later
        // progress and error notifications reuse this key.
        this.mNotificationID = this.createUniqId(20);
        NotificationsFragment.SignleNotification data = new NotificationsFragment.SignleNotification(
                this.mNotificationID,
                this.mGroupName);
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.postNotification(MiLABXDataManager.Notifications.StartP2PReceiveFile.toString(), data);
    }
    /**
     * A UUID string is 36 characters long, so a length above 36 makes substring throw.
     */
    public static String createUniqId(int length) {
        UUID uuid = UUID.randomUUID();
        return uuid.toString().substring(0, length);
    }
    private void updateNotification() {
        NotificationsFragment.SignleNotification data = new NotificationsFragment.SignleNotification(this.mNotificationID, this.mGroupName);
        // The float division keeps the fraction. For example, 51200 of 204800 bytes gives 0.25 *
        // 100 = 25, where integer division would give 0.
        int percentage = (int)(((float)this.outputStream.size() / this.mibSize) * 100);
        data.setCurrentProgress(percentage);

        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.postNotification(MiLABXDataManager.Notifications.UpdateP2PReceiveFile.toString(), data);
    }

    private void createErrorNotification() {
        NotificationsFragment.SignleNotification data = new NotificationsFragment.SignleNotification(this.mNotificationID, this.mGroupName);
        data.setStatus(NotificationsFragment.ShareStatus.sensorNotCompatible);
        // The error uses the start-notification name and is distinguished by its
        // sensorNotCompatible status.
        MiLABXDataHandler.AppData.getEventHandler().defaulNotiftCenter.postNotification(MiLABXDataManager.Notifications.StartP2PReceiveFile.toString(), data);
    }
    private void readData() {
        if(this.state == ReadingState.MIBFILE) {
            // While receiving a body, a read takes whatever is buffered, up to the remaining
            // length. Partial bodies are therefore drained chunk by chunk. An empty buffer gives
            // 0, which skips the loop.
            this.nextReadingSize = Math.min(this.mibSize - this.outputStream.size(), this.mBuffer.size());
        }
        // The zero check stops the loop when no bytes are wanted, so it cannot spin reading empty
        // arrays.
        while (this.nextReadingSize <= this.mBuffer.size() && this.nextReadingSize != 0) {
            byte[] readData = new byte[this.nextReadingSize];
            this.mBuffer.readData(readData);
            this.readPosition += this.nextReadingSize;

            String name = new String(readData);
            switch (state) {
                case Version:


                    // The version byte is consumed without being checked.
                    this.state = ReadingState.HeaderLength;
                    this.nextReadingSize = 2;
                    break;

                case HeaderLength:
                    this.state = ReadingState.HeaderData;
                    // Big-endian length. For example, bytes 0x01 and 0x2C give 256 + 44 = 300
                    // header bytes to read next.
                    this.nextReadingSize = ((readData[0] & 0xFF) << 8) + (readData[1] & 0xFF);
                    break;
                case HeaderData:
                    try {
                        JSONObject dict = new JSONObject(new String(readData));
                        String type = (String) dict.get("type");
                        if (type.equals("identity")) {
                            this.state = ReadingState.Version;
                            this.nextReadingSize = 1;

                        } else if (type.equals("datatransfer")) {
                            this.mibSize = (int) dict.get("body-length");


                            if (this.mibSize > 0) {
                                JSONObject jsonObject = (JSONObject) dict.get("extra");
                                this.mGroupName = jsonObject.getString("GroupName");
                                JSONObject sensorJson = jsonObject.getJSONObject("Sensors");

                                this.mP2PSensor = new P2PDataHeaderMessage.P2PSensor(sensorJson);

                                this.state = ReadingState.MIBFILE;
                                // If the whole body is already buffered, the next iteration reads
                                // it in one go. Otherwise the loop exits, and the next handleData
                                // recomputes the size at the top.
                                this.nextReadingSize = this.mibSize;
                                // Each body gets a fresh stream. updateNotification and the
                                // completion check measure progress by its size.
                                this.outputStream = new ByteArrayOutputStream();
                                this.createNotification();
                            } else {
                                JSONObject jsonObject = (JSONObject) dict.get("extra");
                                String peerIdentifier = jsonObject.getString("PeerIdentifier");
                                if(this.listener != null) {
                                    this.listener.peerIdentifierRecieve(this.remoteDevice, peerIdentifier);
                                }
                                P2PPeer data = new P2PPeer(this.remoteDevice, peerIdentifier, new P2PBleManager(this.mContext));
                                BluetoothHandler.sharedInstance(null).updatePeer(data);


                                this.state = ReadingState.Version;
                                this.nextReadingSize = 1;
                            }
                        }
                    } catch (JSONException e) {
                        // Malformed JSON or a non-string "type" escapes to the caller as an
                        // unchecked exception, leaving the state at HeaderData.
                        throw new RuntimeException(e);
                    }

                    break;
                case MIBFILE:
                    this.outputStream.write(readData, 0, readData.length);
                    this.updateNotification();
                    // The body is complete only at exact equality. The reads at the top never take
                    // more than the remaining length.
                    if (this.outputStream.size() == this.mibSize) {
                        this.finishReadMibData();
                        // Bytes after the body belong to the next frame. They are copied out
                        // because resetSession replaces the buffer, then written back so the loop
                        // keeps parsing them from the Version state.
                        byte[] pending = new byte[this.mBuffer.size()];
                        if (pending.length > 0) {
                            this.mBuffer.readData(pending);
                        }
                        this.resetSession();
                        if (pending.length > 0) {
                            this.mBuffer.writeData(pending);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Replaces the buffer and reparses from a version byte. readPosition and writePosition keep
     * their totals.
     */
    void resetSession(){
        this.mBuffer = new CycleBuffer(this.BUFFER_SIZE);
        this.mibSize = 0;
        this.state = ReadingState.Version;
        this.nextReadingSize = 1;
        this.mGroupName = "";
    }

    private void finishReadMibData() {
        byte[] byMibData = this.outputStream.toByteArray();

        // Only the first folder's first branch of the active experiment is compared with the
        // received sensor.
        MiLABXDataFolder folderByShareMode = MiLABXDataHandler.AppData.getActiveExperiment().getFolderAtIndex(0);
        MiLABXDataBranch firstBranch = folderByShareMode.getBranchAtIndex(0);
        // The mismatch check applies only to share-to-compare folders. Either a different user
        // sensor id or a different measurement index rejects the file.
        if (folderByShareMode.getIsFromShareToCompare() && ((firstBranch.getConnectedSensorParameters().getUserSensorId().getVal() != this.mP2PSensor.mId)|| (firstBranch.getMeasurementIndex() != this.mP2PSensor.mMeasurement))){
            this.createErrorNotification();
        } else {
            // The loaded experiment is named after the header's GroupName plus the export file
            // extension.
            String filename = String.format("%s.%s", this.mGroupName, MiLABXFilePersister.MIE_EXPORT_FILE_EXTENSION);

            MiLABXDataHandler.AppData.loadExternalExperiment(new ByteArrayInputStream(byMibData), filename);
        }
    }
}
