package gov.priretec.pmel.tws;

/**
 * Placeholder class for the package.
 */
public class PckgHolder {
}
