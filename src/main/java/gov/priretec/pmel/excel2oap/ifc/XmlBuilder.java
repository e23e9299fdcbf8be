package gov.priretec.pmel.excel2oap.ifc;

/**
 * The XML document that an OaDocumentBuilder fills; the caller hands in its implementation.
 */
public interface XmlBuilder {

}
