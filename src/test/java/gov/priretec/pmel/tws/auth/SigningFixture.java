/*
 * Sets up, once per JVM in the static initializer, a temp folder holding several things: a PKCS12
 * key store with two RSA key pairs made by the JDK's keytool, PEM exports of their certificates,
 * and two properties files. One properties file names the certificates folder, and the other holds
 * a random HMAC client secret. Tests get keys through privateKey and publicKey and point
 * ApplicationConfiguration at the folder with configure. A shutdown hook deletes the folder when
 * the JVM exits. A failure anywhere in setup surfaces as ExceptionInInitializerError on first use
 * of the class.
 */
package gov.priretec.pmel.tws.auth;

import gov.priretec.pmel.tws.util.ApplicationConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

/**
 * Keys, certificates (made with keytool) and a configuration folder, made once per test JVM in a
 * temp folder, since HttpRequestValidator keeps the certificates folder it first reads.
 */
public class SigningFixture {
    public static final String CLIENT = "alice";
    public static final String EXPIRED = "expired";
    public static final String HMAC_CLIENT = "hmac-client";
    public static final File DIR;
    /**
     * keytool is given only -storepass, so the same password also unlocks each key in privateKey.
     */
    private static final char[] PASS = "test-pass".toCharArray();
    private static final KeyStore KEYS;

    static {
        try {
            DIR = Files.createTempDirectory("tws-signing").toFile();
            // The hook is registered right after the folder is created, so the folder is deleted
            // at exit even if a later setup step throws.
            Runtime.getRuntime().addShutdownHook(new Thread(SigningFixture::deleteDir));
            File certs = new File(DIR, "certs");
            certs.mkdir();
            File store = new File(DIR, "keys.p12");
            // Valid for 30 days from now.
            keytool(store, "-genkeypair", "-alias", CLIENT, "-validity", "30");
            // Starts 30 days ago with a one-day validity, so it expired about 29 days ago.
            keytool(store, "-genkeypair", "-alias", EXPIRED, "-startdate", "-30d", "-validity", "1");
            for (String alias : new String[] {CLIENT, EXPIRED}) {
                // -rfc writes the certificate as PEM text.
                keytool(store, "-exportcert", "-rfc", "-alias", alias, "-file", new File(certs, alias + ".crt").getPath());
            }
            Files.writeString(new File(DIR, "tws.props").toPath(), "tws.pkauth.certificates_dir=" + certs.getPath() + "\n");
            // The secret is a new UUID for each JVM, so tests read it back from the configuration
            // rather than hard-coding it.
            Files.writeString(new File(DIR, "ws.props").toPath(), "ws.client." + HMAC_CLIENT + "=" + UUID.randomUUID() + "\n");
            KEYS = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(store)) {
                KEYS.load(in, PASS);
            }
        } catch (Exception ex) {
            throw new ExceptionInInitializerError(ex);
        }
    }

    private static void keytool(File store, String... args) throws Exception {
        // Uses the keytool of the JDK that runs the tests.
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/keytool"));
        cmd.addAll(Arrays.asList(args));
        // For -genkeypair, args[2] is the alias, since callers pass "-genkeypair", "-alias", name
        // first. The alias becomes the certificate's CN.
        if (args[0].equals("-genkeypair")) {
            cmd.addAll(List.of("-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=" + args[2]));
        }
        cmd.addAll(List.of("-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", new String(PASS)));
        // Merged output is read to the end before waitFor, so keytool cannot block on a full pipe.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        // A nonzero exit throws with keytool's output in the message.
        if (p.waitFor() != 0) {
            throw new IllegalStateException("keytool failed: " + out);
        }
    }

    private static void deleteDir() {
        try (var paths = Files.walk(DIR.toPath())) {
            // Reverse order visits children before their folders, so each folder is empty when its
            // delete runs. Failures are ignored.
            paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        } catch (Exception ignore) {
        }
    }

    public static PrivateKey privateKey(String alias) throws Exception {
        // KeyStore.getKey returns null for an alias not in the store, so an unknown alias gives
        // null here.
        return (PrivateKey) KEYS.getKey(alias, PASS);
    }

    public static java.security.PublicKey publicKey(String alias) throws Exception {
        return KEYS.getCertificate(alias).getPublicKey();
    }

    /** Points ApplicationConfiguration at the fixture folder (module "tws" loaded afresh). */
    public static void configure() throws Exception {
        // configuration_dir is set only for the ReInitialize call, then restored to its earlier
        // value or cleared if there was none.
        String before = System.getProperty("configuration_dir");
        System.setProperty("configuration_dir", DIR.getPath());
        try {
            ApplicationConfiguration.ReInitialize("tws");
        } finally {
            if (before == null) {
                System.clearProperty("configuration_dir");
            } else {
                System.setProperty("configuration_dir", before);
            }
        }
    }

    public static int port(Server server) {
        // Reads the first connector's local port, which after start is the port actually bound
        // when 0 was requested.
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }
}
