/*
 * Builds the JSON header of a datatransfer frame: id, sha256, body-length, a fixed type and an
 * extra object. ExtraP2PData fills that extra object with the group name, the peer identifier and,
 * when given, sensor details. P2PSensor both writes and reads those sensor details under the id,
 * Measurement, Channel and SubChannel keys. The key constants are shared so that writing and
 * parsing use the same names.
 */
package fourier.milab.ui.p2p;

import java.util.Iterator;

import org.json.JSONObject;

public class P2PDataHeaderMessage extends AbstractP2PMessage{

    static final String SENSOR_CHANNEL_ATT =  "Channel";
    static final String SENSOR_SUB_CHANNEL_ATT =  "SubChannel";
    static final String Sensor_MEASUREMENT_ATT =  "Measurement";
    static final String SENSOR_ID_ATT = "id";
    static final String EXTRA_SENSOR_ATT = "Sensors";
    static final String EXTRA_GROUP_NAME_ATT = "GroupName";
    static final String EXTRA_PEER_IDENTIFIER_ATT = "PeerIdentifier";
    static final String EXTRA_JSON_ATT = "extra";
    static final String SHA256_JSON_ATT = "sha256";
    static final String EXTRA_HEADER_GROUP_NAME = "GroupName";


    String mSha256;
    org.json.JSONObject mExtra;

    /**
     * The type is always datatransfer. bodyLength counts the payload bytes that follow the header
     * in a frame, and is 0 for the identity header.
     */
    public P2PDataHeaderMessage( String id, String sha, long bodyLength, org.json.JSONObject extra){
        mId = id;
        mBodyLength = bodyLength;
        mType = "datatransfer";
        mSha256 = sha;
        mExtra = extra;
    }

    /**
     * Put errors are only logged, so a partly filled object may be returned. A null extra leaves
     * the extra key out, because JSONObject.put removes a key when given null.
     */
    public org.json.JSONObject makeJson(){

        org.json.JSONObject json = new org.json.JSONObject();

        try {
            json.put("id", mId);
            json.put("sha256", mSha256);
            json.put("body-length", mBodyLength);
            json.put("type", mType);
            json.put(EXTRA_JSON_ATT, mExtra );
        } catch (Exception e){
            e.printStackTrace();
        }

        return json;
    }

    public static class P2PSensor{

        int mId;
        int mMeasurement;
        int mChannel;
        int mSubChannel;

        public P2PSensor(int id, int measurement, int channel, int subChannel){
            mId = id;
            mMeasurement = measurement;
            mChannel = channel;
            mSubChannel = subChannel;
        }

        /**
         * Each string has to be a decimal integer: Integer.valueOf turns "12" into 12 but throws
         * NumberFormatException for "x".
         */
        public P2PSensor(String id, String measurement, String channel, String subChannel){
            mId = Integer.valueOf(id);
            mMeasurement = Integer.valueOf(measurement);
            mChannel = Integer.valueOf(channel);
            mSubChannel = Integer.valueOf(subChannel);
        }

        public org.json.JSONObject makeJson(){

            JSONObject sensor = new JSONObject();
            try{
                sensor.put(SENSOR_ID_ATT, mId);
                sensor.put(Sensor_MEASUREMENT_ATT, mMeasurement);
                sensor.put(SENSOR_CHANNEL_ATT, mChannel);
                sensor.put(SENSOR_SUB_CHANNEL_ATT, mSubChannel);
            } catch (Exception e){
                e.printStackTrace();
            }

            return sensor;
        }

        /**
         * Reads whichever known keys are present, in any order; unknown keys are ignored and
         * absent ones stay 0. A value that is not an Integer throws inside the loop, which
         * silently ends parsing and leaves any fields not yet read at 0.
         */
        public P2PSensor(JSONObject sensorData){

            try {
                Iterator<String> keys = sensorData.keys();

                while(keys.hasNext()) {
                    String key = keys.next();

                    switch(key){

                        case P2PDataHeaderMessage.SENSOR_ID_ATT:
                            mId = (Integer) sensorData.get(key);
                            break;
                        case P2PDataHeaderMessage.SENSOR_CHANNEL_ATT:
                            mChannel = (Integer) sensorData.get(key);
                            break;
                        case P2PDataHeaderMessage.Sensor_MEASUREMENT_ATT:
                            mMeasurement = (Integer) sensorData.get(key);
                            break;
                        case P2PDataHeaderMessage.SENSOR_SUB_CHANNEL_ATT:
                            mSubChannel = (Integer) sensorData.get(key);
                            break;

                    }
                }
            } catch (Exception e){

            }
        }
    }

    static class ExtraP2PData{

        String mGroupName;
        String mPeerIdentifier;
        JSONObject mSensors;

        public ExtraP2PData(String groupName, String peerIdentifier, JSONObject sensor){

            mGroupName = groupName;
            mPeerIdentifier = peerIdentifier;
            mSensors = sensor;
        }

        public JSONObject makeJson(){

            org.json.JSONObject json = new org.json.JSONObject();

            try {
                json.put(EXTRA_GROUP_NAME_ATT, mGroupName);
                json.put(EXTRA_PEER_IDENTIFIER_ATT, mPeerIdentifier);

                // Sensors is written only when one is given, so the identity header carries just
                // GroupName and PeerIdentifier.
                if(mSensors != null) {
                    json.put(EXTRA_SENSOR_ATT, mSensors);
                }

            } catch (Exception e){
                e.printStackTrace();
            }

            return json;

        }
    }
}
