package gov.priretec.pmel.tmap.ferret.test.dods;

/**
 * Test a request for a NetCDF file without any extension.
 */

public class TestNone extends AbstractTestHTTP {
    public TestNone() {
	exactCompare = false;
    }
    /**
     * Empty ID, since this module requests the file with no extension.
     */
    public String getModuleID() { return ""; }
}
