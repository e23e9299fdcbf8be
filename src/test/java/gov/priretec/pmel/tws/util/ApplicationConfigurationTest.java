/*
 * Tests the static application configuration. A module's properties are loaded from a directory
 * given as a system property or as a File, or from a config folder on the class path. Environment
 * files, host files and system properties are layered over the module file, and {name} variables
 * are replaced. Typed getters with defaults and the reload policies are also checked. The
 * configuration is process-wide static state, so each test starts and ends by clearing it and the
 * system properties the tests set.
 */
package gov.priretec.pmel.tws.util;

import static org.junit.jupiter.api.Assertions.*;

import gov.priretec.pmel.tws.util.config.Configuration;
import gov.priretec.pmel.tws.util.config.ConfigurationProperty;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ApplicationConfigurationTest {

    @TempDir
    Path dir;

    /**
     * Parent folders are created so names with a folder part, such as config/cp.properties, can be
     * written.
     */
    private File write(String name, String text) throws Exception {
        File f = dir.resolve(name).toFile();
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), text);
        return f;
    }

    /** Rewrites a loaded file and dates it after its load, so a reload check sees it as changed. */
    private void change(File f, String text) throws Exception {
        Files.writeString(f.toPath(), text);
        // Dating the file five seconds ahead makes the change visible even when the rewrite falls
        // within the timestamp resolution of the first write.
        f.setLastModified(System.currentTimeMillis() + 5000);
    }

    /**
     * Runs both before and after each test, because the configuration and system properties are
     * JVM-wide and would otherwise leak between tests.
     */
    @BeforeEach
    @AfterEach
    void clear() {
        System.clearProperty("configuration_dir");
        System.clearProperty("mod.d");
        ApplicationConfiguration.ClearConfiguration();
    }

    @Test
    void loadsModuleFromConfigurationDirWithEnvHostOverridesAndVariables() throws Exception {
        // The host file is named after the local host, so the test is skipped when no host name is
        // found.
        String host = ApplicationConfiguration.getHostName();
        Assumptions.assumeTrue(host != null);
        // Expected layering: the Dev file named by mod.env beats the host file for mod.a, the host
        // file still supplies mod.b, and the system property beats the file for mod.d. {base}
        // becomes /srv, giving /srv/sub, and the unknown {nope} leaves mod.u without a value.
        write("mod.props", "mod.env=Dev\nmod.base=/srv\nmod.root={base}/sub\nmod.u={nope}/x\n"
                + "mod.a=default\nmod.b=default\nmod.c=default\nmod.d=default\n");
        write("Dev.mod.props", "mod.a=dev\n");
        write(host + ".mod.props", "mod.b=host\nmod.a=host\n");
        System.setProperty("configuration_dir", dir.toString());
        System.setProperty("mod.d", "cli");
        ApplicationConfiguration.Initialize("mod");
        assertEquals("dev", ApplicationConfiguration.getProperty("mod.a"));
        assertEquals("host", ApplicationConfiguration.getProperty("mod.b"));
        assertEquals("default", ApplicationConfiguration.getProperty("mod.c"));
        assertEquals("cli", ApplicationConfiguration.getProperty("mod.d"));
        assertEquals("/srv/sub", ApplicationConfiguration.getProperty("mod.root"));
        assertNull(ApplicationConfiguration.getOptionalProperty("mod.u"));
        assertEquals("mod", ApplicationConfiguration.getApplicationName());
    }

    @Test
    void loadsPropertiesFileFromConfigOnTheClassPathOnFirstRequest() throws Exception {
        write("config/cp.properties", "cp.x=from class path\n");
        // A second copy of the class is loaded with the platform loader as parent, so its static
        // state is fresh and it sees the temp folder only through the class path.
        URL classes = ApplicationConfiguration.class.getProtectionDomain().getCodeSource().getLocation();
        try (URLClassLoader loader = new URLClassLoader(new URL[] { classes, dir.toUri().toURL() },
                ClassLoader.getPlatformClassLoader())) {
            Class<?> ac = loader.loadClass(ApplicationConfiguration.class.getName());
            // The two-argument getProperty is called reflectively with a null default and no
            // Initialize, so the lookup itself must load config/cp.properties.
            Object value = ac.getMethod("getProperty", String.class, String.class).invoke(null, "cp.x", null);
            assertEquals("from class path", value);
        }
    }

    @Test
    void typedGettersAndDefaults() throws Exception {
        // typ.bad is not a number, so the int getter falls back to 3. For a missing key, the
        // one-argument getter throws while the two-argument form returns its default.
        write("typ.props", "typ.n=7\ntyp.x=2.5\ntyp.flag=true\ntyp.bad=abc\n");
        ApplicationConfiguration.Initialize(dir.toFile(), "typ");
        assertEquals(7, ApplicationConfiguration.getProperty("typ.n", 0));
        assertEquals(3, ApplicationConfiguration.getProperty("typ.bad", 3));
        assertEquals(2.5, ApplicationConfiguration.getProperty("typ.x", 0.0));
        assertTrue(ApplicationConfiguration.getProperty("typ.flag", false));
        assertEquals("dflt", ApplicationConfiguration.getProperty("typ.none", "dflt"));
        assertThrows(ApplicationConfiguration.PropertyNotFoundException.class,
                () -> ApplicationConfiguration.getProperty("typ.missing"));

        // Each lookup reports its source: UNSPECIFIED with no value or default, DEFAULT when the
        // default is used, CLI when a system property is set. The default first given for k2 is
        // kept, so a later lookup with another default still gets d.
        Configuration c = new Configuration();
        assertEquals(ConfigurationProperty.UNSPECIFIED, c.getConfigProperty("k", null).source());
        assertEquals(ConfigurationProperty.DEFAULT, c.getConfigProperty("k2", "d").source());
        assertEquals("d", c.getPropertyValue("k2", "other"));
        assertEquals("z", c.getPropertyValue("absent", "z"));
        System.setProperty("h1.k3", "v");
        try {
            assertEquals(ConfigurationProperty.CLI, c.getConfigProperty("h1.k3", "d").source());
        } finally {
            System.clearProperty("h1.k3");
        }
    }

    @Test
    void reloadPolicyAlwaysRereadsAndNeverKeepsTheLoadedValue() throws Exception {
        // ALWAYS rereads on each request; after the reload the Dev file still wins for rel.e, and
        // {v} takes the new rel.v, giving 2/u.
        File always = write("rel.props", "rel.v=1\nrel.env=Dev\nrel.e=file\nrel.u={v}/u\nconfig.reload.policy=ALWAYS\n");
        write("Dev.rel.props", "rel.e=dev\n");
        ApplicationConfiguration.Initialize(dir.toFile(), "rel");
        assertEquals("1", ApplicationConfiguration.getProperty("rel.v"));
        change(always, "rel.v=2\nrel.env=Dev\nrel.e=file\nrel.u={v}/u\nconfig.reload.policy=ALWAYS\n");
        assertEquals("2", ApplicationConfiguration.getProperty("rel.v"));
        // the env file still wins and variables are still replaced after the reload
        assertEquals("dev", ApplicationConfiguration.getProperty("rel.e"));
        assertEquals("2/u", ApplicationConfiguration.getProperty("rel.u"));

        ApplicationConfiguration.ClearConfiguration();
        // With no policy line the loaded value 1 is kept, while getLatestProperty reads the
        // changed file and gives 2.
        File never = write("nev.props", "nev.v=1\n");
        ApplicationConfiguration.Initialize(dir.toFile(), "nev");
        change(never, "nev.v=2\n");
        assertEquals("1", ApplicationConfiguration.getProperty("nev.v"));
        assertEquals("2", ApplicationConfiguration.getLatestProperty("nev.v"));
    }

    @Test
    void periodicPolicyReloadsAtTheConfiguredInterval() throws Exception {
        // PERIODIC with interval 1 rereads in the background; the loop polls every 100 ms for up
        // to four seconds before the final check.
        File f = write("per.props", "per.v=1\nconfig.reload.policy=PERIODIC\nconfig.reload.interval=1\n");
        ApplicationConfiguration.Initialize(dir.toFile(), "per");
        // the reloaded file sets NEVER, which also stops the reloader thread
        change(f, "per.v=2\nconfig.reload.policy=NEVER\n");
        long end = System.currentTimeMillis() + 4000;
        while (!"2".equals(ApplicationConfiguration.getProperty("per.v")) && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertEquals("2", ApplicationConfiguration.getProperty("per.v"));
    }

    @Test
    void missingModuleOrConfigurationDirIsRefused() throws Exception {
        // A module with no props file is refused, and so is a configuration_dir naming a folder
        // that does not exist.
        assertThrows(ApplicationConfiguration.ConfigurationException.class,
                () -> ApplicationConfiguration.Initialize(dir.toFile(), "nosuch"));
        ApplicationConfiguration.ClearConfiguration();
        System.setProperty("configuration_dir", dir.resolve("absent").toString());
        assertThrows(ApplicationConfiguration.ConfigurationException.class,
                () -> ApplicationConfiguration.Initialize("mod"));
    }
}
