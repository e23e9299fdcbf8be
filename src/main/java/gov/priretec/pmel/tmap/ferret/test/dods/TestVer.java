package gov.priretec.pmel.tmap.ferret.test.dods;

/**
 * Test that the .ver request for a NetCDF file works properly.
 */


public class TestVer extends AbstractTestHTTP {
    /**
     * No constructor, so exactCompare keeps the value inherited from AbstractTestHTTP.
     */
    public String getModuleID() { return "ver"; }
}
