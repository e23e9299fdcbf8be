package gov.priretec.pmel.excel2oap.ifc;

/**
 * Implementations fill an XmlBuilder section by section and return it from buildDocument.
 */
public interface OaDocumentBuilder {

	/**
	 *  Adds all the elements of the document. 
	 *  Each document should implement its own methods for adding the different sections and these 
	 *  should be called in the correct order here.
	 *  
	 *  @return the completed XmlBuilder representing the complete xml document
	 */
	public XmlBuilder buildDocument();
	
}
