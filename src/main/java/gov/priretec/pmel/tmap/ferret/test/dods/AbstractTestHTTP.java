package gov.priretec.pmel.tmap.ferret.test.dods;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A module that requests a NetCDF file from the server with the module's ID as
 * the request extension and checks the answer against the expected one, which
 * is the file of the expected answers' folder named as the request.
 */
public abstract class AbstractTestHTTP extends AbstractTestModule {

    /** True: the answer must equal the expected one; false: it must hold each line of it. */
    protected boolean exactCompare = true;
    /** URL of the server, ending in "/"; the requested file is added to it. */
    protected String serverURL;
    /** Folder of the expected answers. */
    protected File expectedDir;

    public void test(String netCDFFile) throws Exception {
	// The same request string names the expected file, so each expected answer must be stored
	// under it.
	String request = addExtensionToURL(netCDFFile, getModuleID());
	String answer;
	// serverURL is joined with no separator, so it must end in "/".
	try (InputStream in = new URL(serverURL + request).openStream()) {
	    // ISO-8859-1 maps each byte to one char, so any bytes decode and compare unchanged.
	    answer = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
	}
	String expected = new String(Files.readAllBytes(new File(expectedDir, request).toPath()),
				     StandardCharsets.ISO_8859_1);
	if (exactCompare) {
	    if (!answer.equals(expected))
		throw new Exception(request + ": the answer differs from the expected one");
	} else {
	    // Lines are trimmed, so indentation and a trailing \r don't matter. Line order isn't
	    // checked, and a blank expected line always matches.
	    for (String line : expected.split("\n")) {
		if (!answer.contains(line.trim()))
		    throw new Exception(request + ": the answer lacks \"" + line.trim() + "\"");
	    }
	}
    }
}
