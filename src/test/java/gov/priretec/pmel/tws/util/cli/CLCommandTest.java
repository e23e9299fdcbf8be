/*
 * Tests the generic command-line command: building it from options and an argument, the usage line
 * and detailed help it prints, lookup of options by name and by flag, and refusal of an option
 * whose short or long flag is already taken.
 */
package gov.priretec.pmel.tws.util.cli;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class CLCommandTest {

    /**
     * URL has both flags and a default, FILE only a long flag, and VERBOSE a short flag with no
     * value, covering the usage forms -u <value>, --file <value> and -v.
     */
    static final CLOption URL = CLOption.builder().name("url").flag("u").longFlag("url")
            .description("service URL").defaultValue("http://localhost").build();
    static final CLOption FILE = CLOption.builder().name("file").longFlag("file").description("input").build();
    static final CLOption VERBOSE = CLOption.builder().name("verbose").flag("v").requiresValue(false)
            .description("talk more").build();

    @Test
    void builtCommandPrintsUsageAndDetail() {
        // The choice needs URL and FILE together, or VERBOSE instead, and it is listed at the end
        // of the detail after an asterisk.
        CLCommand cmd = CLCommand.builder().name("push").command("tws push").description("push results")
                .argument("target").option(URL).option(FILE).option(VERBOSE)
                .requiredOptionChoice(OptionChoice.builder().option(URL).option(FILE).alternateOption(VERBOSE).build())
                .build();
        assertEquals("push  :  push results\n\ttws push [target]  -u <value> --file <value> -v", cmd.usageString());
        String detail = cmd.usageDetail();
        // Names in the detail are padded to the longest one, verbose, before the colon.
        assertTrue(detail.startsWith(cmd.usageString() + "\n  Options:\n  url     : -u, --url <value>"), detail);
        assertTrue(detail.contains("\n  file    : --file <value>"), detail);
        assertTrue(detail.contains("\n  verbose : -v "), detail);
        assertTrue(detail.endsWith("\n* Either [ url and file ] OR [ verbose ] is required\n"), detail);
        assertSame(FILE, cmd.getOptionByName("file"));
    }

    @Test
    void twoOptionsWithOneFlagAreRefused() {
        CLOption other = CLOption.builder().name("user").flag("u").build();
        // A shared -u is refused at build time and a shared long flag when added later, while a
        // free flag is added and keyed by its dash form.
        assertThrows(IllegalStateException.class,
                () -> CLCommand.builder().name("c").command("c").option(URL).option(other).build());
        CLCommand cmd = CLCommand.builder().name("c").command("c").option(FILE).build();
        CLOption sameLong = CLOption.builder().name("f2").longFlag("file").build();
        assertThrows(IllegalStateException.class, () -> cmd.addOption(sameLong));
        cmd.addOption(VERBOSE);
        assertSame(VERBOSE, cmd.optionFlagMap().get("-v"));
    }

    @Test
    void commandNeedsNameAndCommand() {
        // An empty name is refused like an absent command, and both raise NullPointerException.
        assertThrows(NullPointerException.class, () -> CLCommand.builder().name("").command("c").build());
        assertThrows(NullPointerException.class, () -> CLCommand.builder().name("n").build());
    }
}
