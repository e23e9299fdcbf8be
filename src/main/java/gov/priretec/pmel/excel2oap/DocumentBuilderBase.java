package gov.priretec.pmel.excel2oap;

import gov.priretec.pmel.excel2oap.ifc.OaDocumentBuilder;
import gov.priretec.pmel.excel2oap.ifc.SSParser;
import gov.priretec.pmel.excel2oap.ifc.XmlBuilder;

import java.util.Collection;
import java.util.Map;

public class DocumentBuilderBase implements OaDocumentBuilder {

	protected XmlBuilder xmlBuilder;
	protected SpreadSheetKeys ssKeys;
	private NonNullHashMap<String, String> singleFields;
	private Map<ElementType,Collection<Map<String,String>>> multiFields;
	
	/**
	 * The parser's keys and field maps are fetched once, here, so the parser must already hold
	 * them when this builder is made.
	 */
	public DocumentBuilderBase(final SSParser parser, final XmlBuilder xmlBuilder) {
		this.xmlBuilder = xmlBuilder;
		this.ssKeys = parser.getSpreadSheetKeys();
		this.singleFields = parser.getSingleFields();
		this.multiFields = parser.getMultiItemFields();
	}

	@Override
	public XmlBuilder buildDocument() {
		addGeneralFields();
		addDataSubmitter();
		addInvestigators();
		addFundings();
		addPlatforms();
		addVariables();
		return xmlBuilder;
	}

	/**
	 * Add the basic header fields to the xmlBuilder
	 */
	protected void addGeneralFields() {
		/* do nothing */
	}

	/**
	 * Add the elements related to the data submitter to the xmlBuilder
	 */
	protected void addDataSubmitter() {
		/* do nothing */
	}

	/**
	 * Add the elements related to the investigators on this cruise to the xmlBuilder
	 */
	protected void addInvestigators() {
		/* do nothing */
	}

	/**
	 * Add the elements related to the funding this cruise to the xmlBuilder
	 */
	protected void addFundings() {
		/* do nothing */
	}

	/**
	 * Add the elements related to the platforms known to be used on this cruise to the xmlBuilder
	 */
	protected void addPlatforms() {
		/* do nothing */
	}

	/**
	 * Add the elements related to the variables collected on this cruise to the xmlBuilder
	 */
	protected void addVariables() {
		/* do nothing */
	}

}
