/*
 * Opens a URL in an external browser by building a list of shell command templates for the current
 * operating system and trying them one at a time. defaultCommands picks the templates from the
 * os.name property and, on systems other than Windows and Mac, probes for each browser with which.
 * displayURL fills {0} in each template with the URL, starts the command, waits about two seconds
 * and stops at the first command that has exited with status 0. When no template is available, an
 * error dialog is shown instead.
 */
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Vector;

import javax.swing.JOptionPane;

public class Browser {

   public static void displayURL(String url) {
        String[] cmds;
        boolean browserFound = false;

        cmds = defaultCommands();

        // Both cases are checked because defaultCommands returns null, not an empty array, when it
        // finds nothing.
        if (cmds == null || cmds.length == 0) {
            JOptionPane.showMessageDialog(null, "Period04 failed to find a HTML-Browser!\n\n" +
                                                "Please install a HTML-Browser in order to use Period04-Help.\n" +
                                                "If an existent Browser was not found, please\n" +
                                                "report this Bug on the Period04 Webpage:\n" +
                                                "http://www.analysis-tools.example/help\n\n" +
                                                "Meanwhile you can have a look at the Help HTML-Files\n" +
                                                "which are situated in the Period04 installation directory.",
                                                "Error opening Browser", JOptionPane.ERROR_MESSAGE);
            return;
        }
        Process p = null;
        try {
            Object[] messageArguments = new Object[1];
            messageArguments[0] = url;
            // Templates are tried in the order defaultCommands lists them, and the loop ends as
            // soon as one counts as a success.
            for (int i = 0; i < cmds.length && !browserFound; i++) {
                try {
                    // MessageFormat replaces {0} with the URL, so "firefox {0}" with
                    // "help/index.html" becomes "firefox help/index.html".
                    String command = MessageFormat.format(cmds[i], messageArguments);
                    p = Runtime.getRuntime().exec(command);
                    // Two one-second sleeps give the started process about two seconds before its
                    // exit status is read. An interruption is ignored and the loop simply
                    // continues.
                    for (int j = 0; j < 2; j++) {
                        try {
                            Thread.currentThread().sleep(1000);
                        } catch (InterruptedException ex) {
                        }
                    }
                    // Only an exit status of 0 counts as success, and a non-zero status moves on
                    // to the next template. Because the catch below sits outside the loop, a
                    // process that is still running ends the whole search without printing
                    // "failed".
                    if (p.exitValue() == 0) {
                        browserFound = true;
                    }
                } catch (IOException e) {
                    // A command that cannot be started is only logged, and the loop goes on to the
                    // next template.
                    System.err.println("warning " + e.getMessage());
                }
            }
            if (!browserFound) {
                System.err.println("failed");
            }
        }
        // exitValue() throws this while the started process is still running
        catch (IllegalThreadStateException ex) { }
    }

    public static String[] defaultCommands() {
        String[] cmds = null;
        // Windows gets a single fixed template and no probing.
        if (System.getProperty("os.name").startsWith("Windows")) {
            cmds = new String[1];
            cmds[0] = "rundll32 url.dll,FileProtocolHandler {0}";
        } else if (System.getProperty("os.name").startsWith("Mac")) {
            Vector v = new Vector();
            try {
                // An exit status of 0 from which means the program was found. Any exception is
                // swallowed and leaves the list empty.
                if (Runtime.getRuntime().exec("which open").waitFor() == 0) {
                    v.add("open {0}");
                }
            } catch (IOException e) {
            } catch (InterruptedException e) { }
            // An empty result becomes null so the caller's null check applies.
            if (v.size() == 0) { cmds = null; } else {
                cmds = (String[])v.toArray(new String[0]);
            }
        } else {
            // Each probe has its own try block, so a failed probe does not stop the later ones.
            // The probe order also sets the order in which displayURL tries the commands.
            Vector v = new Vector();
            try {
                if (Runtime.getRuntime().exec("which firefox").waitFor() == 0) {
                    // The -remote form is added before the plain launch, so displayURL tries it
                    // first.
                    v.add("firefox -remote openURL({0})");
                    v.add("firefox {0}");
                }
            } catch (IOException e) {
            } catch (InterruptedException e) { }
            try {
                if (Runtime.getRuntime().exec("which firebird").waitFor() == 0) {
                    v.add("firebird -remote openURL({0})");
                    v.add("firebird {0}");
                }
            } catch (IOException e) {
            } catch (InterruptedException e) { }
            try {
                if (Runtime.getRuntime().exec("which mozilla").waitFor() == 0) {
                    v.add("mozilla -remote openURL({0})");
                    v.add("mozilla {0}");
                }
            } catch (IOException e) {
            } catch (InterruptedException e) { }
            try {
                if (Runtime.getRuntime().exec("which opera").waitFor() == 0) {
                    v.add("opera -remote openURL({0})");
                    v.add("opera {0}");
                }
            } catch (IOException e) {
            } catch (InterruptedException e) { }
            try {
                if (Runtime.getRuntime().exec("which galeon").waitFor() == 0) {
                    v.add("galeon {0}");
                }
            } catch (IOException e) {
            } catch (InterruptedException e) { }
            try {
                if (Runtime.getRuntime().exec("which konqueror").waitFor() == 0) {
                    v.add("konqueror {0}");
                }
            } catch (IOException e) {
            } catch (InterruptedException e) { }
            try {
                if (Runtime.getRuntime().exec("which netscape").waitFor() == 0) {
                    v.add("netscape -remote openURL({0})");
                    v.add("netscape {0}");
                }
            } catch (IOException e) {
            } catch (InterruptedException e) { }
            try {
                // lynx is only added when xterm is also present, because it is started inside
                // xterm.
                if (Runtime.getRuntime().exec("which xterm").waitFor() == 0) {
                    if (Runtime.getRuntime().exec("which lynx").waitFor() == 0) {
                        v.add("xterm -e lynx {0}");
                    }
                }
            } catch (IOException e) {
            } catch (InterruptedException e) { }
            if (v.size() == 0) { cmds = null; } else {
                cmds = (String[])v.toArray(new String[0]);
            }
        }
        return cmds;
    }
}
