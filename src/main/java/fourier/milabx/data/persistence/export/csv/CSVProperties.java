package fourier.milabx.data.persistence.export.csv;

/**
 * Class that holds the required information about a
 * CSV file
 *
 */
public class CSVProperties {
    /**
     * Tokens for composing CSV text; NEW_LINE is a bare line feed.
     */
    public static final String COMMA = ",";
    public static final String BRACKET_OPEN = "{";
    public static final String BRACKET_CLOSE = "}";
    public static final String APOSTROPHE = "'";
    public static final String NEW_LINE = "\n";
}
