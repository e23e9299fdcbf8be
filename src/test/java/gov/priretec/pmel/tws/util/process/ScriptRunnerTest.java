/*
 * Tests three ways of running an external program: ScriptRunner with output files or caller
 * streams, ScriptRunner2, which can also feed standard input, and ProcessRunner. Scripts are bash
 * files written to a temporary folder and made executable, and the tests expect bin/echoer to copy
 * its input to its output. A stream that pauses before keeping each write catches any runner that
 * returns before its output has been copied.
 */
package gov.priretec.pmel.tws.util.process;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScriptRunnerTest {

    @TempDir
    Path dir;

    /**
     * The path is relative, so tests using it must run from the project folder.
     */
    static final File ECHOER = new File("bin/echoer");

    /** Keeps bytes only after a pause, so a runner that does not wait for its copier sees nothing. */
    static class SlowStream extends OutputStream {
        /**
         * close only records the call, so tests can check that runners leave the caller's streams
         * open.
         */
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        boolean closed;
        @Override public void close() { closed = true; }
        @Override public void write(int b) { write(new byte[] {(byte) b}, 0, 1); }
        @Override public void write(byte[] b, int off, int len) {
            try { Thread.sleep(300); } catch (InterruptedException e) { }
            bytes.write(b, off, len);
        }
        String text() { return bytes.toString(StandardCharsets.UTF_8); }
    }

    File script(String body) throws IOException {
        // nanoTime gives each script its own name in the shared temp folder.
        Path p = dir.resolve("s" + System.nanoTime());
        Files.writeString(p, "#!/bin/bash\n" + body + "\n");
        p.toFile().setExecutable(true);
        return p.toFile();
    }

    @AfterAll
    static void removeErrFile() {
        new File("test.err").delete(); // ProcessRunner writes stderr to the working folder
    }

    @Test
    void scriptRunnerPassesArgumentsWritesFilesAndReturnsExitCode() throws Exception {
        File out = dir.resolve("o").toFile(), err = dir.resolve("e").toFile();
        // Because $1 is quoted, "a b" arrives as one argument; runScript returns the exit code 3
        // and fills both files.
        ScriptRunner sr = new ScriptRunner(script("echo \"[$1]\" \"[$2]\"; echo oops >&2; exit 3"), out, err);
        assertEquals(3, sr.runScript(new String[] {"a b", "c"}));
        assertEquals("[a b] [c]\n", Files.readString(out.toPath()));
        assertEquals("oops\n", Files.readString(err.toPath()));
    }

    @Test
    void scriptRunnerWaitsForItsOutputStreams() throws Exception {
        SlowStream out = new SlowStream(), err = new SlowStream();
        // Each write waits 300 ms, so matching text here shows runScript waited for both copiers.
        ScriptRunner sr = new ScriptRunner(script("echo out; echo err >&2"), out);
        sr.setErrorStream(err);
        assertEquals(0, sr.runScript(new String[0]));
        assertEquals("out\n", out.text());
        assertEquals("err\n", err.text());
        assertFalse(out.closed || err.closed); // the caller's streams stay open
    }

    @Test
    void scriptRunner2FeedsInputAndClosesIt() {
        SlowStream out = new SlowStream();
        ScriptRunner2 sr = new ScriptRunner2(ECHOER, out);
        // The call runs in another thread and fails after 20 s, so a runner that never ends the
        // input fails instead of hanging.
        assertTimeoutPreemptively(Duration.ofSeconds(20), () -> assertEquals(0,
                sr.runScript(new String[0], new ByteArrayInputStream("one\ntwo\n".getBytes()))));
        assertEquals("one\ntwo\n", out.text());
        assertFalse(out.closed);
    }

    @Test
    void scriptRunner2WithoutInputEndsTheScriptsInput() throws Exception {
        File out = dir.resolve("o").toFile();
        // With null input, cat must see end of input at once, so only end reaches the file.
        ScriptRunner2 sr = new ScriptRunner2(script("cat; echo end"), out, null);
        assertTimeoutPreemptively(Duration.ofSeconds(20), () -> assertEquals(0, sr.runScript(new String[0], null)));
        assertEquals("end\n", Files.readString(out.toPath()));
    }

    @Test
    void processRunnerPumpsInputAndOutputBeforeReturning() {
        SlowStream out = new SlowStream();
        ProcessRunner pr = new ProcessRunner(ECHOER, out, new ByteArrayInputStream("x\ny\n".getBytes()));
        assertTimeoutPreemptively(Duration.ofSeconds(20), () -> pr.runIt(new String[0]));
        assertEquals("x\ny\n", out.text());
    }

    @Test
    void processRunnerRedirectStartsTheScript() throws Exception {
        Path mark = dir.resolve("ran");
        // Polls up to ten seconds for the marker, so the test passes even if redirectIt returns
        // while the script still runs.
        new ProcessRunner(script("cat; touch " + mark), null, null).redirectIt(new String[0]);
        for (int i = 0; i < 100 && !Files.exists(mark); i++) {
            Thread.sleep(100);
        }
        assertTrue(Files.exists(mark));
    }
}
