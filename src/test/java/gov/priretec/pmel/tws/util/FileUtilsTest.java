/*
 * Tests the file helpers: copying files, reading them whole or as lines joined by a separator,
 * finding the locale-specific variant of a resource on disk or on the class path, deleting folder
 * trees, and a content loader that rereads its file after a change.
 */
package gov.priretec.pmel.tws.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileUtilsTest {

    @TempDir
    Path dir;

    @Test
    void readCopyFindAndDelete() throws Exception {
        File in = Files.writeString(dir.resolve("in.txt"), "one\r\ntwo\n").toFile();
        File copy = dir.resolve("out.txt").toFile();
        FileUtils.copyFile(in, copy);
        assertArrayEquals(Files.readAllBytes(in.toPath()), FileUtils.readContent(copy));
        // Each line is followed by the separator and one more separator comes at the end, with
        // CRLF read as one line end, so "one\r\ntwo\n" becomes one|two||.
        assertEquals("one\ntwo\n\n", FileUtils.readFully(copy));
        assertEquals("one|two||", FileUtils.readFully(copy, "|"));

        Path sub = Files.createDirectories(dir.resolve("tree/a/b"));
        String base = dir.resolve("tree/msgs.properties").toString();
        Files.writeString(Path.of(base), "");
        // For fr_CA the most specific file present wins: the base file, then msgs_fr once it
        // exists, then msgs_fr_CA; a missing resource throws FileNotFoundException.
        assertEquals(new File(base), FileUtils.findResource(base, Locale.CANADA_FRENCH));
        Files.writeString(dir.resolve("tree/msgs_fr.properties"), "");
        assertEquals(dir.resolve("tree/msgs_fr.properties").toFile(), FileUtils.findResource(base, Locale.CANADA_FRENCH));
        Files.writeString(dir.resolve("tree/msgs_fr_CA.properties"), "");
        assertEquals(dir.resolve("tree/msgs_fr_CA.properties").toFile(), FileUtils.findResource(base, Locale.CANADA_FRENCH));
        assertThrows(FileNotFoundException.class, () -> FileUtils.findResource(dir.resolve("none.txt").toString(), Locale.UK));

        Files.writeString(sub.resolve("f"), "x");
        // A nonempty nested tree is removed, and a second call on the now missing folder must not
        // throw.
        FileUtils.deleteDir(dir.resolve("tree").toFile());
        assertFalse(Files.exists(dir.resolve("tree")));
        FileUtils.deleteDir(dir.resolve("tree").toFile());
    }

    @Test
    void findResourceLooksOnTheClassPath() throws Exception {
        // A relative name is found on the class path, here this test's own compiled class.
        File f = FileUtils.findResource("gov/priretec/pmel/tws/util/FileUtilsTest.class", Locale.ROOT);
        assertTrue(f.isFile());
    }

    @Test
    void contentLoaderReadsAgainAfterTheFileChanges() throws Exception {
        Path p = Files.writeString(dir.resolve("c.txt"), "first");
        FileContentLoader loader = new FileContentLoader(p.toString());
        assertEquals("first", loader.getContent());
        Files.writeString(p, "é second");
        // Dating the file ahead makes the loader see a change. The non-ASCII text has more bytes
        // than characters, and standard error is captured to show no warning is printed for it.
        p.toFile().setLastModified(System.currentTimeMillis() + 2000);
        PrintStream err = System.err;
        ByteArrayOutputStream warned = new ByteArrayOutputStream();
        System.setErr(new PrintStream(warned, true));
        try {
            assertEquals(new String(Files.readAllBytes(p), Charset.defaultCharset()), loader.getContent());
        } finally {
            System.setErr(err);
        }
        assertEquals("", warned.toString()); // a fully read file is not reported as cut short
    }
}
