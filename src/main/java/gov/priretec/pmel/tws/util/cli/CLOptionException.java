package gov.priretec.pmel.tws.util.cli;

/**
 * Thrown by an OptionHandler that rejects the value given for an option.
 */
public class CLOptionException extends Exception {
    /**
     * Exception is Serializable, so the version is fixed explicitly.
     */
    private static final long serialVersionUID = 1L;
}
