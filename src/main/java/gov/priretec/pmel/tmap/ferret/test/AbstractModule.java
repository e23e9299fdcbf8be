package gov.priretec.pmel.tmap.ferret.test;

/**
 * Base of every test module: each module names itself by its ID.
 */
public abstract class AbstractModule {

    /**
     * The ID is also the request extension that AbstractTestHTTP adds to the NetCDF file name.
     */
    public abstract String getModuleID();
}
