package fourier.milab.ui.p2p;

import org.json.JSONObject;

/**
 * First message a peer sends on a new connection: its identifier (an encoded public key), with
 * no body after the JSON.
 */
public class IdentityMessage extends AbstractP2PMessage {

    static final String IDENTIFIER_JSON_ATT = "identifier";

    String mIdentifier;

    /**
     * The int body length is kept in the long header field.
     */
    public IdentityMessage(String id, String identifier, int bodyLength, String type) {
        mId = id;
        mIdentifier = identifier;
        mBodyLength = bodyLength;
        mType = type;
    }

    /**
     * A failing put is only printed; the JSON built up to that point is still returned.
     */
    public JSONObject makeJson() {

        JSONObject json = new JSONObject();

        try {
            json.put("id", mId);
            json.put(IDENTIFIER_JSON_ATT, mIdentifier);
            // The key is "body-length", not the Java field name.
            json.put("body-length", mBodyLength);
            json.put("type", mType);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return json;
    }
}
