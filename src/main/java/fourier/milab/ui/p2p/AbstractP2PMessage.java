package fourier.milab.ui.p2p;

import org.json.JSONObject;

/**
 * Common header fields of the JSON messages exchanged between peers: message id, length of the
 * body that follows the JSON in the same frame, and the message type.
 */
public abstract class AbstractP2PMessage {

    String mId;
    /**
     * Length of the body that follows the JSON in the same frame.
     */
    long mBodyLength;
    String mType;

    /**
     * Builds the header as JSON for sending.
     */
    public abstract JSONObject makeJson();
}
