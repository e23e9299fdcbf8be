/*
 * Defines an HTTP test module identified by the string "xml".
 */
package gov.priretec.pmel.tmap.ferret.test.dods;

public class TestXML extends AbstractTestHTTP {

    public String getModuleID() {
	return "xml";
    }

}
