package gov.priretec.pmel.tmap.ferret.test.dods;

/**
 * Test that a NetCDF file can be requested using .asc file extension
 */

public class TestAsc extends AbstractTestHTTP {
    /**
     * ID is "asc", the same text as the request extension tested.
     */
    public String getModuleID() {
	return "asc";
    }
}
