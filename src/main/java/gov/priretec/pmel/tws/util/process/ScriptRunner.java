package gov.priretec.pmel.tws.util.process;

import gov.priretec.pmel.tws.util.Logging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * This class invokes a shell or rscript with the specified which uses the shell executes the script as expressed by 
 * the operating system.
 *  
 * Assumes one input stream; two output streams -- "output" and "error".  The former usually has
 * data intended to be pulled out for something, while the latter is for verbosity not intended 
 * to be consumed 
 * 
 * A wrapper class around Runtime.exec(), folding a command and its arguments into
 * an array. Java parsing of a command string turns out to be harder than one
 * would like, handling spaces, imbedded quotation marks, and so on, so better to
 * just provide the list of args in an array.
 *
 */
public class ScriptRunner {
	private File scriptFile;
	private int exitValue;
	private Process process;
	private StreamGobbler outputGobbler;
	private StreamGobbler errorGobbler;
	private OutputStream outputStream;
	private OutputStream errorStream;
	private File outputFile;
	private File errorFile;
	private static File DEV_NULL = new File("/dev/null");
	private static Logger logger = Logging.getLogger(ScriptRunner.class);

	/**
	 * Output and error files to /dev/null
	 *
	 * @param script file
	 */
	public ScriptRunner(File script) {
		this(script, null, null);
	}

	/**
	 * Streams set later take precedence over these files in runScript.
	 */
	public ScriptRunner(File script, File output, File error) {
		this.scriptFile = script;
		setOutputFile(output);
		setErrorFile(error);
	}

	public ScriptRunner(File script, OutputStream output) {
		this.scriptFile = script;
		setOutputStream(output);
		// Stderr goes to /dev/null when output is routed to a stream, unless setErrorStream says otherwise.
		setErrorFile(null);
	}

	public void setOutputFile(File file) {
		logger.debug("output file: "+file);
		// A null target sends output to /dev/null, which exists only on Unix-like systems.
		this.outputFile = file != null? file: DEV_NULL;
	}

	public void setOutputStream(OutputStream os) {
		this.outputStream = os;
	}

	public void setErrorStream(OutputStream os) {
		this.errorStream = os;
	}

	public void setErrorFile(File file) {
		logger.debug("error file: "+file);
		this.errorFile = file != null? file: DEV_NULL;
	}

	/**
	 * @return exit value of the script; check gobblers for error messages.
	 */
	public int exitValue() {
		return exitValue;
	}

	/**
	 * Blocks until the script exits and returns its exit code; the script file itself is the
	 * executable, so it has to be runnable directly.
	 */
	public int runScript(String[] args) throws Exception {
		logger.info("running script " + scriptFile + " with args " + Arrays.asList(args));
		InputStream pOut = null;
		InputStream pErr = null;
		try {
			Runtime rt = Runtime.getRuntime();
			// The script path goes first and the args follow, e.g. args {"a","b"} gives
			// {path,"a","b"}; passing an array avoids the shell splitting on spaces or quotes.
			String[] command = new String[1 + args.length];
			command[0] = scriptFile.getPath();
			System.arraycopy(args, 0, command, 1, args.length);
			process = rt.exec(command);
			pOut = process.getInputStream();
			// Try-with-resources closes only the files opened here; a stream the caller supplied
			// stays open for further runs.
			// A caller-supplied stream takes precedence over outputFile; the null check on
			// outputFile only matters if the stream constructor left it unset, since the file
			// setters map null to /dev/null.
			try (OutputStream outFile = this.outputStream != null ? null : new FileOutputStream(this.outputFile != null ? this.outputFile : DEV_NULL);  // /dev/null
				 OutputStream errFile = this.errorStream != null ? null : new FileOutputStream(this.errorFile != null ? this.errorFile : DEV_NULL);){
				OutputStream out = this.outputStream != null ? this.outputStream : outFile;
				OutputStream err = this.errorStream != null ? this.errorStream : errFile;
				// Both outputs are drained on their own threads, because a process can stall once
				// a pipe buffer fills if nobody reads it.
				outputGobbler = new StreamGobbler(pOut, "stdout", out);
				outputGobbler.start();
				pErr = process.getErrorStream();
				errorGobbler = new StreamGobbler(pErr, "stderr", err);
				errorGobbler.start();
				// The try block ends only after the process exits and the gobblers are joined, so the output streams stay open
				// while the gobblers write to them.
				exitValue = process.waitFor();
				outputGobbler.join();
				errorGobbler.join();
			}
		} finally {
			try {
				// If exec fails or an output file fails to open, the gobblers are still null.
				if (outputGobbler != null) {
					outputGobbler.close();
				}
				if (errorGobbler != null) {
					errorGobbler.close();
				}
				if (pOut != null) {
					pOut.close();
				}
				if (pErr != null) {
					pErr.close();
				}
			} catch (Exception ex) {
				logger.debug(ex, ex);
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

	public String toString() {
		return this.scriptFile +", "+this.outputFile+", "+this.errorFile;
	}

	/**
	 * For testing.
	 */
	public static void main(String[] args) {
		try {
			PropertyConfigurator.configure("/Users/devuser/project/log4j.properties");
			ScriptRunner sr = new ScriptRunner(new File("bin/mkjar"), File.createTempFile("twtest_", ".log"), File.createTempFile("twtest_", ".err"));
			int result = sr.runScript(new String[]{"one/two", "sanfran"});
			System.out.println("result: "+result);
		} catch (Exception e) {
			logger.warn(e, e);
		}

	}
}
