package gov.priretec.pmel.tws.util.process;

import gov.priretec.pmel.tws.util.Logging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import org.apache.log4j.Logger;

public class ScriptRunner {
	
	private static Logger logger = Logging.getLogger(ScriptRunner.class);
	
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
	
	@Override
	public String toString() {
		return scriptFile + ", " + outputFile + ", " + errorFile;
	}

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
	public ScriptRunner(File script, OutputStream out) {
		this.scriptFile = script;
		setOutputStream(out);
		setErrorFile(null);
	}

	public void setOutputFile(File outputFile) {
		logger.debug("output file: " + outputFile);
		// A null target sends output to /dev/null, which exists only on Unix-like systems.
		this.outputFile = outputFile != null ? outputFile : DEV_NULL; 
	}
	
	public void setOutputStream(OutputStream out) {
		this.outputStream = out;
	}

	
	public void setErrorStream(OutputStream err) {
		this.errorStream = err;
	}
	
	public void setErrorFile(File errorFile) {
		logger.debug("error file: " + errorFile);
		this.errorFile = errorFile != null ? errorFile : DEV_NULL;
	}
	
	public int exitValue() {
		return exitValue;
	}

	public int runScript(String[] args) throws Exception {
		logger.info("running script " + scriptFile + " with args " + Arrays.asList(args));
		InputStream pOut = null, pErr = null;
		try {
			Runtime rt = Runtime.getRuntime();
			//  Put together a command with the script as the first argument
			//  followed by the arguments passed in.
			String[] command = new String[args.length + 1];
			command[0] = scriptFile.getPath();
			System.arraycopy(args,  0,  command,  1, args.length);
			// Each array element is passed as one argument with no shell parsing, so arguments
			// containing spaces stay intact; the script must be executable itself.
			process = rt.exec(command);	
			pOut = process.getInputStream();
			// The try-with-resources closes whichever stream is used, so a caller-supplied stream
			// from setOutputStream or setErrorStream is closed once the script exits.
			try (OutputStream fos = (outputStream != null ? outputStream : new FileOutputStream(outputFile != null ? outputFile : DEV_NULL))) {
				try (OutputStream errout = (errorStream != null ? errorStream : new FileOutputStream(errorFile != null ? errorFile : DEV_NULL))) {
					outputGobbler = new StreamGobbler(pOut, "stdout", fos);
					outputGobbler.start();
					pErr = process.getErrorStream();
					errorGobbler = new StreamGobbler(pErr, "stderr", errout);
					errorGobbler.start();
					// Both gobblers drain stdout and stderr concurrently while waiting; a child
					// that fills an unread pipe buffer would otherwise block and waitFor would
					// never return.
					exitValue = process.waitFor();
				} 
			} 
		} finally {
			// Failures while closing are swallowed so they cannot mask an exception from exec or
			// waitFor; if exec throws, the gobblers are still null and the first close call ends
			// this block.
			try {
				outputGobbler.close();
				errorGobbler.close();
				if ( pOut != null ) pOut.close();
				if ( pErr != null ) pErr.close();
			} catch (Exception ex) {}
		}
		return exitValue;
	}
	public File getErrorFile() {
		return errorFile;
	}
	public File getOutputFile() {
		return outputFile;
	}
	public StreamGobbler getOutputStream() {
		return outputGobbler;
	}
	public StreamGobbler getErrorStream() {
		return errorGobbler;
	}
	public Process getProcess() {
		return process;
	}
	
	public int getExitValue() {
		return exitValue;
	}
	
	public static void main(String[] args) {

		try {
			ScriptRunner sr = new ScriptRunner(new File("bin/run_most"), File.createTempFile("twtest_", ".log"), File.createTempFile("twtest_", ".err"));
			int result = sr.runScript(new String[] {"one/two", "sanfran"});
			System.out.println("result: " + result);
		} catch (Exception ex) {
			logger.warn(ex, ex);
		}
	}

}
