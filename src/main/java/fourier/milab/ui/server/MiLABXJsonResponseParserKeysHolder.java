package fourier.milab.ui.server;

/**
 * Base of MiLABXJsonResponseParser.
 */
public class MiLABXJsonResponseParserKeysHolder {
}
