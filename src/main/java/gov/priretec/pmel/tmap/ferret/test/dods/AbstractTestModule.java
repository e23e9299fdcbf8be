package gov.priretec.pmel.tmap.ferret.test.dods;

import gov.priretec.pmel.tmap.ferret.test.AbstractModule;

/**
 * Abstract class for any test that extends the "AbstractModule" class.
 */


public abstract class AbstractTestModule extends AbstractModule {

    public abstract void test(String netCDFFile) throws Exception;

    /**
     * Null or empty extension returns the URL unchanged. Otherwise "." plus the extension goes
     * before the first '?', so "f.nc?temp" with "asc" gives "f.nc.asc?temp". Without a '?', "f.nc"
     * gives "f.nc.asc".
     */
    protected String addExtensionToURL(String strURL, String extension) {
	String dodsPath = strURL;
	if (extension != null && !extension.equals("")) {
	    int ceIndex = dodsPath.indexOf('?');
	    // Does the current URL have a "constraint expression" embeded in it?
	    if (ceIndex >= 0) {
		// Yes -- split at the ce index, append the request extension
		// on the end of the base then tack the constraint
		// expression part back on
		dodsPath = new StringBuffer().append(dodsPath.substring(0, ceIndex))
		    .append(".").append(extension)
		    .append(dodsPath.substring(ceIndex)).toString();
	    } else {
		dodsPath = new StringBuffer().append(dodsPath).append(".")
		    .append(extension).toString();
	    }
	}
	return dodsPath;
    }
	
}
