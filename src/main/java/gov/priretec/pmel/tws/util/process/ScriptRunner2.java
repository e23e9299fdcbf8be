/*
 * Runs a script file as a child process with the given arguments and copies its stdout and stderr
 * into caller-supplied streams or files, which default to /dev/null, through two StreamGobbler
 * threads. An optional InputStream is fed to the script's stdin on a separate thread. Destinations
 * are set through constructors and setters before runScript is called. runScript stores the
 * process, the gobblers and the exit code in fields, which the getters expose afterwards, and each
 * run replaces them.
 */
package gov.priretec.pmel.tws.util.process;

import gov.priretec.pmel.tws.util.Logging;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Arrays;

import org.apache.log4j.Logger;

public class ScriptRunner2 {
    
    private static Logger logger = Logging.getLogger(ScriptRunner2.class);

    private File scriptFile;
    private int exitValue;
    private Process process;
    private StreamGobbler outputGobbler;
    private StreamGobbler errorGobbler;
    private OutputStream outputStream;
    private OutputStream errorStream;
    private File outputFile;
    private File errorFile;

    @Override
    public String toString() {
        return this.scriptFile + ", " + this.outputFile + ", " + this.errorFile;
    }

    /**
     * Shared default sink for output and error files, so a run with no destination discards that
     * stream; it is a Unix device path.
     */
    private static File DEV_NULL = new File("/dev/null");
    
    public ScriptRunner2(File script) {
    	this(script, null, null);
    }
    
    public ScriptRunner2(File script, File output, File error) {
    	scriptFile = script;
    	setOutputFile(output);
    	setErrorFile(error);
    }
    /**
     * No output file is set here, so outputFile stays null and runScript falls back to DEV_NULL if
     * the given stream is also null.
     */
    public ScriptRunner2(File script, OutputStream output) {
		scriptFile = script;
    	setOutputStream(output);    	
    	setErrorFile(null);    	
    }
    public void setOutputFile(File file) {
        logger.debug("output file: " + file);
        // A null file means discard, so outputFile is never null after this setter.
        outputFile = (file != null) ? file : DEV_NULL;
    }

    /**
     * A non-null stream takes precedence over the output file in runScript; passing null restores
     * the file.
     */
    public void setOutputStream(OutputStream os) {
    	outputStream = os;
    }
    public void setErrorStream(OutputStream os) {
    	errorStream = os;
    }
    /**
     * Like setOutputFile, a null file maps to DEV_NULL so errors are discarded.
     */
    public void setErrorFile(File file) {
        logger.debug("error file: " + file);
        errorFile = (file != null) ? file : DEV_NULL;
    }

    /**
     * Holds 0 until a runScript call has awaited its process, and keeps the last run's code
     * afterwards.
     */
    public int exitValue() {
    	return exitValue;
    }
    public int runScript(String[] args, InputStream input) throws Exception {
       logger.info("running script "+scriptFile+" with args "+Arrays.asList(args));
       BufferedWriter pInput = null;
       InputStream pOut = null;
       InputStream pErr = null;
       try {
    	   Runtime rt = Runtime.getRuntime();
    	   // Args must be non-null; for example, args {"a", "b"} gives the command {scriptPath,
    	   // "a", "b"}.
    	   String [] command = new String[args.length+1];
    	   command[0] = scriptFile.getPath();
    	   System.arraycopy(args,0,command,1,args.length);
    	   process = rt.exec(command);
    	   pInput = new BufferedWriter(new OutputStreamWriter(process.getOutputStream())); 
    	   pOut = process.getInputStream();

           // Try-with-resources closes only the files opened here; a stream the caller supplied
           // stays open for further runs.
           try (OutputStream outFile = (outputStream != null) ?
    			   null : 
    			   new FileOutputStream((outputFile != null) ? outputFile : DEV_NULL);
        		OutputStream errFile = (errorStream != null) ? 
        		   null: new FileOutputStream((errorFile != null) ? errorFile : DEV_NULL)){
        	   // Exactly one of the caller's stream and the opened file is non-null, and that one
        	   // is used.
        	   OutputStream out = (outputStream != null) ? outputStream : outFile;
        	   OutputStream err = (errorStream != null) ? errorStream : errFile;
        	   outputGobbler = new StreamGobbler(pOut, "stdout", out);
        	   outputGobbler.start();
        	   pErr = process.getErrorStream();
        	   errorGobbler = new StreamGobbler(pErr, "stderr", err);
        	   errorGobbler.start();
        	   // Stdin is closed after the input is written (at once when there is none), so a
        	   // script that reads until end of input sees its end.
        	   if (input != null) {
        		   // The lambda needs an effectively final reference, and pInput is reassigned, so
        		   // it is copied into a final local.
        		   final BufferedWriter lpInput = pInput;
        		   Thread iThread = new Thread(() -> {	
        			   System.out.println("Starting");
        			   try (BufferedReader stdIn = new BufferedReader(new InputStreamReader(input))) {
        				   String line = null;
        				   while ((line = stdIn.readLine()) != null) {
        					   System.out.println("Writing: "+line);
        					   lpInput.write(line);
        					   lpInput.newLine();
        					   lpInput.flush();
        					   Thread.yield();
        				   }			
        				   lpInput.close();
        			   } catch( Exception ex) {
        				   ex.printStackTrace();
        			   }  finally {
        				   System.out.println("closing");
        			   }
        		   });
        		   iThread.start();
        	   } else {
        		   pInput.close();
        	   }
        	   System.out.println("Here");
        	   // Returns once the child exits; the gobblers may still be copying, so they are joined
        	   // before the out and err streams close.
        	   exitValue = process.waitFor();
        	   outputGobbler.join();
        	   errorGobbler.join();
        	   System.out.println("done:"+exitValue);
           }   
       } finally {
           // Cleanup failures are only logged at debug level, so they do not replace the exit code
           // or an exception already propagating.
           try {
        	   // If exec throws or an output file fails to open, the gobblers were never created.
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
       // The same value stays available through exitValue() and getExitValue().
       return exitValue;
    }
    
    public File getErrorFile() {
        return errorFile;
    }
    public File getOutputFile() {
        return outputFile;        
    }
    /**
     * Returns the stdout gobbler of the last run rather than a stream; it is null before the first
     * run.
     */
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

    /**
     * Sends three lines to bin/echoer's stdin and writes the script's output to test1.out and its
     * errors to test1.err.
     */
    public static void main(String[] args) {
    	try {
    		ScriptRunner2 sr = new ScriptRunner2(new File("bin/echoer"), new File("test1.out"), new File("test1.err"));
    		ByteArrayInputStream bais = new ByteArrayInputStream("Hey! Hey!\nYou! You!\nGet off of my cloud!\n".getBytes("UTF-8"));
    		int result = sr.runScript(new String[]{}, bais);
    		System.out.println("result: "+result);
    	} catch (Exception e) {
    		e.printStackTrace();
			logger.warn(e,e);
		}
    }
    
    
}
