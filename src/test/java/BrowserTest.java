import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * displayURL looks its commands up on the PATH of its JVM, so each case runs it in a headless child
 * JVM whose PATH is a temp folder of fake commands (and "which", which the lookup runs).
 */
class BrowserTest {

    @TempDir
    Path bin;

    /** Entry point of the child JVM. */
    public static void main(String[] args) {
        Browser.displayURL(args[0]);
    }

    private void fake(String name, String script) throws Exception {
        Path p = Files.writeString(bin.resolve(name), "#!/bin/sh\n" + script + "\n");
        p.toFile().setExecutable(true);
    }

    private String displayURL(String url) throws Exception {
        Assumptions.assumeTrue(System.getProperty("os.name").startsWith("Linux") && new File("/usr/bin/which").canExecute());
        // PATH holds only the temp folder, so which must be copied in for the lookup to run.
        Files.copy(Paths.get("/usr/bin/which"), bin.resolve("which")).toFile().setExecutable(true);
        // The child runs with the same class path so it can load BrowserTest and Browser.
        ProcessBuilder pb = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"), "BrowserTest", url);
        pb.environment().put("PATH", bin.toString());
        // This way, stack traces from the child reach the returned text.
        pb.redirectErrorStream(true);
        Process p = pb.start();
        // Reading all output before waitFor keeps the child from blocking on a full pipe.
        String out = new String(p.getInputStream().readAllBytes());
        p.waitFor();
        return out;
    }

    @Test
    void triesCommandsInOrderUntilOneExitsZero() throws Exception {
        String log = bin.resolve("log").toString();
        // fails the "-remote" form, as today's firefox does, and takes the plain one
        fake("firefox", "echo \"firefox $*\" >> " + log + "\n[ \"$1\" = -remote ] && exit 1\nexit 0");
        // Must never run: the log checks that the plain firefox form ended the search.
        fake("xterm", "echo \"xterm $*\" >> " + log);
        fake("lynx", "exit 0");
        String out = displayURL("http://localhost:8000/a.html");
        // The third argument is the child's output, shown on failure.
        assertEquals("firefox -remote openURL(http://localhost:8000/a.html)\nfirefox http://localhost:8000/a.html\n",
                     Files.readString(bin.resolve("log")), out);
        assertFalse(out.contains("failed"), out);
    }

    @Test
    void noBrowserCommandShowsDialog() throws Exception {
        fake("xterm", "exit 0"); // xterm without lynx is no browser
        String out = displayURL("http://localhost:8000/");
        // the error dialog is what a headless JVM cannot show
        assertTrue(out.contains("java.awt.HeadlessException"), out);
    }
}
