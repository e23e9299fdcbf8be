package gov.priretec.pmel.tws.util.process;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Runs one script as a child process, sending its stdout and stderr to files or a stream; unset
 * destinations default to /dev/null.
 */
public class ScriptRunner {
    private File scriptFile;
    private int exitValue;
    private Process process;
    private StreamGobbler outputGobbler;
    private StreamGobbler errorGobbler;
    private OutputStream outputStream;
    private File outputFile;
    private File errorFile;
    private static File DEV_NULL = new File("/dev/null");

    @Override
    public String toString() {
    		return scriptFile + ", " + outputFile + ", " + errorFile;
    }

    /**
     * ScriptRunner constructor.
     * 
     */
    public ScriptRunner(File script) {
			this(script, null, null);
    }
    /**
     * ScriptRunner constructor.
     * @param script
     * @param output
     * @param error
     */
    public ScriptRunner(File script, File output, File error) {
        scriptFile = script;
        setOutputFile(output);
        setErrorFile(error);
    }
	  /**
	 * @param outputStreamArg
	 */
	public ScriptRunner(File script, OutputStream outputStreamArg) {
        scriptFile = script;
		setOutputStream(outputStreamArg);
		// Stderr always goes to /dev/null when output is routed to a stream.
		setErrorFile(null);
	}
	public void setOutputFile(File file) {
    	outputFile = file != null ? file : DEV_NULL;
    }
    
    public void setOutputStream(OutputStream os) {
    	outputStream = os;
    }
    
    public void setErrorFile(File file) {
    	errorFile = file != null ? file : DEV_NULL;
    }

    public int exitValue() {
        return exitValue;
    }

    public int runScript(String[] args) throws Exception {
        System.out.println("running script "+scriptFile+" with args "+Arrays.asList(args));
        InputStream pOut = null;
        InputStream pErr = null;
        try {
            Runtime rt = Runtime.getRuntime();
            /*
             * Execute script directly, with the script path as first element.
             */
            String[] command = new String[args.length + 1];
            command[0] = scriptFile.getPath();
            System.arraycopy(args, 0, command, 1, args.length);
            // The script is executed directly rather than through a shell, so it must be
            // executable on its own and arguments are passed verbatim without shell expansion.
            process = rt.exec(command);
            /*
             * Gobble stdout
             */
            pOut = process.getInputStream();
            // A caller-supplied stream takes precedence over outputFile; the null check on
            // outputFile only matters if the stream constructor left it unset, since the file
            // setters map null to /dev/null.
            OutputStream out = outputStream != null ? outputStream : new FileOutputStream(outputFile != null ? outputFile : DEV_NULL);
            outputGobbler = new StreamGobbler(pOut, "stdout", out);
            outputGobbler.start();
            /*
             * Gobble stderr
             */
            pErr = process.getErrorStream();
            errorGobbler = new StreamGobbler(pErr, "stderr", new FileOutputStream(errorFile));
            errorGobbler.start();
            // Blocks until the script exits; both streams are drained by separate gobbler threads
            // first so a full pipe buffer cannot stall the child.
            exitValue = process.waitFor();
        } finally {
            try {
				// Each gobbler is null until its stream is set up, so if exec or opening an output
				// file fails, close() throws here and the catch below skips the remaining closes.
				outputGobbler.close();
				errorGobbler.close();
				// make sure input stream is closed.
				if ( pOut != null ) {
					pOut.close();
				}
				if ( pErr != null ) {
					pErr.close();
				}
			} catch (Exception e) {
			}
        }
        // Holds the previous run's value if waitFor was never reached.
        return exitValue;
    }

    public File getErrorFile() {
        return errorFile;
    }

    public File getOutputFile() {
        return outputFile;
    }

	/**
	 * Get the stdout stream gobbler.
	 * @return stdout
	 */
	public StreamGobbler getOutputStream() {
		return outputGobbler;
	}
	
	/**
	 * @return stderr stream gobbler
	 */
	public StreamGobbler getErrorStream() {
		return errorGobbler;
	}

	/**
	 * @return {@link Process}
	 */
	public Process getProcess() {
		return process;
	}
	/**
	 * @return exit value
	 */
	public int getExitValue() {
		return exitValue;
	}

    /**
     * For testing.
     */
    public static void main(String[] args) {
        try {
            ScriptRunner sr = new ScriptRunner(new File("bin/run_most"),
            		File.createTempFile("twtest_", ".log"), File.createTempFile("twtest_", ".err"));
            int result = sr.runScript(new String[] {"one/two", "sanfran"});
            System.out.println("result: "+result);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
