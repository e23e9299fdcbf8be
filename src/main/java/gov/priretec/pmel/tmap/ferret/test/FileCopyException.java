package gov.priretec.pmel.tmap.ferret.test;

import java.io.IOException;

/**
 * Subclass of IOException for testing
 */


class FileCopyException extends IOException {
    /**
     * Carries only a message; no underlying cause is attached.
     */
    public FileCopyException(String msg) {
	super(msg);
    }
}
