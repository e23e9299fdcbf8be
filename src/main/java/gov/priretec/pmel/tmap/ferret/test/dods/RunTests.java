package gov.priretec.pmel.tmap.ferret.test.dods;

import java.io.File;

/**
 * Runs the seven modules on one NetCDF file and prints a pass or fail line for each.
 * Arguments: server URL (ending in "/"), NetCDF file, folder of expected answers.
 */
public class RunTests {

    public static void main(String[] args) {
	AbstractTestHTTP[] modules = { new TestAsc(), new TestDir(), new TestInfo(), new TestNone(),
				       new TestTHREDDS(), new TestVer(), new TestXML() };
	// Every module gets the same three arguments, and a failure is printed while the loop goes on.
	// Fewer than three arguments throw before the first module runs.
	for (AbstractTestHTTP module : modules) {
	    module.serverURL = args[0];
	    module.expectedDir = new File(args[2]);
	    try {
		module.test(args[1]);
		System.out.println("pass " + module.getClass().getSimpleName());
	    } catch (Exception e) {
		System.out.println("FAIL " + module.getClass().getSimpleName() + ": " + e);
	    }
	}
    }
}
