package fourier.milab.ui.export.csv;

/**
 * Class with properties to build csv format.
 */
public class CSVProperties {
    /**
     * Separator and marker strings for assembling CSV text by hand.
     */
    public static final String NEW_LINE = "\n";
    public static final String COMMA = ",";
    public static final String APOSTROPHE = "'";
    public static final String BRACKET_OPEN = "{";
    public static final String BRACKET_CLOSE = "}";
}
