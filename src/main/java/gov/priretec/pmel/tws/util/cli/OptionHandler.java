/*
 * Callback that handles one option value and signals rejection through CLOptionException.
 */
package gov.priretec.pmel.tws.util.cli;

public interface OptionHandler {
	void handleOption(CLOptionValue value) throws CLOptionException;
}
