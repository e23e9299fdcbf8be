/*
 * Declares the options every TwsCLCommand receives, a service URL, a verbose switch and a no-op
 * switch, and gathers them into standardOptions in that order.
 */
package gov.priretec.pmel.tws.client.cli;

import gov.priretec.pmel.tws.util.cli.CLOption;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TwsCLOptions {
    public static CLOption opt_noop =  CLOption.builder()
            .name("No-op")
            .flag("x")
            .longFlag("noop")
            .requiresValue(false)
            .description("Do not perform requested operation.  Output options and parameters and exit.")
            .requiredOption(false)
            .build();
    /**
     * No requiresValue call is made here, so this option keeps the builder's default for that
     * setting. Its defaultValue is human-readable text rather than a URL.
     */
    public static CLOption opt_target = CLOption.builder()
            .name("Service URL")
            .flag("u")
            .longFlag("url")
            .description("Web Service target URL (not including request components.)")
            .defaultValue("Service target as configured in .props files")
            .requiredOption(false)
            .build();
    public static CLOption opt_verbose = CLOption.builder()
            .name("verbose")
            .flag("v")
            .requiresValue(false)
            .description("Verbose output.")
            .requiredOption(false)
            .build();
    /**
     * A mutable list in a non-final public field that is passed to every TwsCLCommand constructor,
     * so any change to it is seen by commands constructed afterwards.
     */
    public static List<CLOption> standardOptions = new ArrayList<CLOption>(Arrays.asList(opt_target,opt_verbose,opt_noop));

}
