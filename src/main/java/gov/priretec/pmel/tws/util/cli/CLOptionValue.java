package gov.priretec.pmel.tws.util.cli;

/**
 * The value given on the command line for an option, as handed to an OptionHandler.
 */
public class CLOptionValue {
}
