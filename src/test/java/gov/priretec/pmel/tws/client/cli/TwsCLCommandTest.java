/*
 * Checks that a command from the TWS command builder gains the standard URL, verbose and no-op
 * options besides its own name, command, description and argument, in both its usage line and its
 * detailed help.
 */
package gov.priretec.pmel.tws.client.cli;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TwsCLCommandTest {

    @Test
    void builtCommandCarriesTheStandardOptionsInItsUsage() {
        TwsCLCommand command = TwsCLCommand.twsCommandBuilder()
                .name("list").command("twslist").description("List messages").argument("eid").build();
        String usage = command.usageString();
        // The usage line gives the name and description, then a tab, then the command with its
        // argument in brackets.
        assertTrue(usage.startsWith("list  :  List messages\n\ttwslist [eid] "), usage);
        assertTrue(usage.contains("-u <value>") && usage.contains("-v") && usage.contains("-x"), usage);
        String detail = command.usageDetail();
        assertTrue(detail.contains("-u, --url <value>") && detail.contains("-x, --noop") && detail.contains("Verbose output."), detail);
    }
}
