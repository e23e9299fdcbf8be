package gov.priretec.pmel.tmap.ferret.test.dods;

/**
 * Test that the .dir request for a NetCDF file works properly.
 */


public class TestDir extends AbstractTestHTTP {
    /**
     * The .dir output is not compared exactly, so exactCompare is cleared.
     */
    public TestDir() {
	exactCompare = false;
    }
    public String getModuleID() { return "dir"; }
}
