package gov.priretec.pmel.tws.util.process;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Scanner;

/**
 * Runs a script with no arguments, pumping its stdout to the given stream, its stderr to a file
 * and the given input into its stdin, each on its own thread.
 */
public class ProcessRunner {

	private File _script;
	private OutputStream _outputStream;
	private InputStream _inputStream;

	public ProcessRunner(File script, OutputStream output, InputStream input) {
		_script = script;
		_outputStream = output;
		_inputStream = input;
	}
	
	public void redirectIt(String[] args) throws IOException {
		String[] commands = new String[1];
		commands[0] = _script.getPath();
		ProcessBuilder builder = new ProcessBuilder(commands);
		builder.redirectError(new File("test.err"));
		// Nothing is pumped into the script here, so its stdin is closed at once.
		builder.start().getOutputStream().close();
	}
	public void runIt(String[] args) throws IOException {
		// Create run arguments for the child process
		String[] commands = new String[1];
		commands[0] = _script.getPath();
		ProcessBuilder builder = new ProcessBuilder(commands);
		// Create a process for the exec
		Process process = builder.start();
		OutputStream stdin = process.getOutputStream();
		InputStream stdout = process.getInputStream();
		InputStream stderr = process.getErrorStream();
		// These readers close when the block exits, which is after waitFor returns and the
		// output pump threads finish.
		try ( BufferedReader pOut = new BufferedReader(new InputStreamReader(stdout));
		      BufferedWriter pIn = new BufferedWriter(new OutputStreamWriter(stdin));
		      BufferedReader pErr = new BufferedReader(new InputStreamReader(stderr))) {
			Thread oThread = new Thread( () -> {						
							// This writer is flushed, not closed, so a caller passing System.out keeps it.
							try {
								BufferedWriter output = new BufferedWriter(new OutputStreamWriter(_outputStream));
								String read = null;
								while ((read = pOut.readLine()) != null) {
									output.write(read);
									output.newLine();
									output.flush();
								}

							} catch (IOException ex) {
								ex.printStackTrace();
							}
						});
			oThread.start();
			Thread eThread = new Thread(() -> {			
				// Stderr always goes to "test.err" in the working directory, replaced on each run.
				try (BufferedWriter error = new BufferedWriter(new FileWriter("test.err"))) {
					String read = null;
					while ((read = pErr.readLine()) != null) {
						error.write(read);
						error.newLine();
						error.flush();
					}

				} catch (IOException ex) {
					ex.printStackTrace();
				}
			});
			eThread.start();
			Thread iThread = new Thread(() -> {			
				try ( Scanner scanner = new Scanner(_inputStream)) {
					String line = null;
					while (scanner.hasNextLine()) {
						line = scanner.nextLine();
						pIn.write(line);
						pIn.newLine();
						pIn.flush();
					}
					// Closing stdin signals end of input to the child; without it a script that
					// reads until end of input never exits.
					pIn.close();
					
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			});
			iThread.start();

			try {
				System.out.println("Waiting");
				// The child is awaited, then the output pump threads, so no output is in flight
				// when this returns.
				int result = process.waitFor();
				oThread.join();
				eThread.join();
				System.out.println("result: " + result);
				
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * The fos and bais streams are built but unused; input actually comes from "test.in".
	 */
	public static void main(String[] args) throws IOException {
		FileOutputStream fos = null;
		ByteArrayInputStream bais = null;
		try {
			File script = new File("bin/echoer");
			fos = new FileOutputStream("test.out");
			bais = new ByteArrayInputStream("Hey! Hey!\nYou! You!\nGet off of my cloud!\n".getBytes("UTF-8"));
			FileInputStream fis = new FileInputStream("test.in");
			ProcessRunner pr = new ProcessRunner(script, System.out, fis);
			pr.runIt(args);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (fos != null) {
				fos.close();
			}
		}
	}
	
}
