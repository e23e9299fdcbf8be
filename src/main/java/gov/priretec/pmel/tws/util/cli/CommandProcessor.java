package gov.priretec.pmel.tws.util.cli;

/**
 * Marker for the classes that carry out a command; a CLCommand names its handler class.
 */
public interface CommandProcessor {
}
