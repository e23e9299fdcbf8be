package gov.priretec.pmel.tmap.ferret.test.dods;

/** 
 * Test that the .thredds request for a NetCDF file works properly.
 */


public class TestTHREDDS extends AbstractTestHTTP {
    /**
     * No constructor, so exactCompare keeps the value inherited from AbstractTestHTTP.
     */
    public String getModuleID() {
	return "thredds";
    }
}
