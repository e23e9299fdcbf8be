/*
 * Tests use this to inspect console output. The original streams are restored in finally even when
 * the call throws, but out and err are filled only after the call returns normally.
 */
package kernels.descriptors;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** Runs a call with System.out and System.err captured. */
class Capture {
	interface Call {
		void run() throws Exception;
	}

	String out;
	String err;

	Capture(Call call) throws Exception {
		PrintStream oldOut = System.out, oldErr = System.err;
		ByteArrayOutputStream o = new ByteArrayOutputStream(), e = new ByteArrayOutputStream();
		System.setOut(new PrintStream(o, true));
		System.setErr(new PrintStream(e, true));
		try {
			call.run();
		} finally {
			System.setOut(oldOut);
			System.setErr(oldErr);
		}
		out = o.toString();
		err = e.toString();
	}
}
