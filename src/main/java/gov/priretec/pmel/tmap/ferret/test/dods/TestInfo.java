package gov.priretec.pmel.tmap.ferret.test.dods;

/**
 * Test that the .info request for a NetCDF file works properly.
 */


public class TestInfo extends AbstractTestHTTP {
    /**
     * The .info output is not compared exactly, so exactCompare is cleared.
     */
    public TestInfo() {
	exactCompare = false;
    }
    public String getModuleID() { return "info"; }
}
