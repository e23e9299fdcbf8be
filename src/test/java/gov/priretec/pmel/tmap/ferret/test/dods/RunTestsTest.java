/*
 * Runs the RunTests program against a local DODS stub server that serves resources/dods/data,
 * capturing what it prints to standard output. The server starts once on a port the system picks
 * and stops after all tests. The output is cut down to one "pass" or "FAIL" line per module. One
 * case checks that the shipped answers all pass, one checks that edited copies of the answers make
 * some modules fail, and one checks that a file the server lacks makes all seven fail. A final
 * case calls addExtensionToURL directly.
 */
package gov.priretec.pmel.tmap.ferret.test.dods;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.dods.DodsServer;

class RunTestsTest {

    static HttpServer server;
    static String url;

    @BeforeAll
    static void start() throws Exception {
	// Port 0 lets the system choose a free port. The port actually bound is read back for url.
	server = DodsServer.start(0, new File("resources/dods/data"));
	url = "http://localhost:" + server.getAddress().getPort() + "/";
    }

    @AfterAll
    static void stop() {
	server.stop(0);
    }

    static String run(String file, String expected) {
	PrintStream out = System.out;
	ByteArrayOutputStream buf = new ByteArrayOutputStream();
	// Autoflush on the buffer's stream keeps each println in buf. The original stream is restored
	// in finally, so a throwing main cannot leave later tests writing into the buffer.
	System.setOut(new PrintStream(buf, true));
	try {
	    RunTests.main(new String[] { url, file, expected });
	} finally {
	    System.setOut(out);
	}
	// Drops everything from the first ": " to the end of each line, so "pass TestAsc: details"
	// becomes "pass TestAsc". The "." does not match newlines, so the lines stay separate.
	return buf.toString().replaceAll(": .*", "");
    }

    @Test
    void allModulesPassOnTheShippedFile() {
	assertEquals("pass TestAsc\npass TestDir\npass TestInfo\npass TestNone\npass TestTHREDDS\npass TestVer\npass TestXML\n",
		     run("small.nc", "resources/dods/expected"));
    }

    @Test
    void changedExpectedAnswersFail(@TempDir Path dir) throws Exception {
	// The expected answers are copied to a temp folder so that the edits below never touch the
	// shipped files.
	for (File f : new File("resources/dods/expected").listFiles())
	    Files.copy(f.toPath(), dir.resolve(f.getName()));
	// exact: a line left out; not exact: some of the lines pass, a line the listing lacks fails
	Files.writeString(dir.resolve("small.nc.asc"),
			  Files.readString(dir.resolve("small.nc.asc")).replace("Dataset: small.nc\n", ""));
	// A shortened info answer is still expected to pass.
	Files.writeString(dir.resolve("small.nc.info"), "Float32 temp[time = 2][lat = 3];\n");
	// A directory answer naming a file that is absent from the server listing is expected to fail.
	Files.writeString(dir.resolve("small.nc.dir"), "other.nc\n");
	assertEquals("FAIL TestAsc\nFAIL TestDir\npass TestInfo\npass TestNone\npass TestTHREDDS\npass TestVer\npass TestXML\n",
		     run("small.nc", dir.toString()));
    }

    @Test
    void everyModuleFailsForAFileTheServerLacks() {
	assertEquals("FAIL TestAsc\nFAIL TestDir\nFAIL TestInfo\nFAIL TestNone\nFAIL TestTHREDDS\nFAIL TestVer\nFAIL TestXML\n",
		     run("missing.nc", "resources/dods/expected"));
    }

    @Test
    void extensionGoesBeforeTheConstraintExpression() {
	TestAsc m = new TestAsc();
	// The extension goes before the '?', keeping the constraint expression after it.
	assertEquals("f.nc.asc?temp,lat", m.addExtensionToURL("f.nc?temp,lat", "asc"));
	assertEquals("f.nc.asc", m.addExtensionToURL("f.nc", "asc"));
	// An empty extension returns the URL unchanged.
	assertEquals("f.nc", m.addExtensionToURL("f.nc", ""));
    }
}
