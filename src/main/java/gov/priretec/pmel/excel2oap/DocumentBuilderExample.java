/*
 * Plugs a hand-written SSParser and a text-collecting XmlBuilder into an anonymous
 * DocumentBuilderBase. The two overridden steps read the same maps the parser hands out and append
 * elements to the shared TextXmlBuilder, whose text is printed inside a metadata wrapper.
 */
package gov.priretec.pmel.excel2oap;

import gov.priretec.pmel.excel2oap.ifc.SSParser;
import gov.priretec.pmel.excel2oap.ifc.XmlBuilder;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Example: a parser holding one sheet's fields, a plain text XmlBuilder and a DocumentBuilderBase
 * subclass that fills two of the section steps. Prints the document that buildDocument() returns.
 */
public class DocumentBuilderExample {

	static class TextXmlBuilder implements XmlBuilder {
		final StringBuilder text = new StringBuilder();

		/**
		 * Appends one indented line with the value as given, unescaped: element("name", "A.
		 * Smith") adds "  <name>A. Smith</name>" and a newline.
		 */
		void element(String name, String value) {
			text.append("  <").append(name).append('>').append(value).append("</").append(name).append(">\n");
		}
	}

	public static void main(String[] args) {
		final NonNullHashMap<String, String> single = new NonNullHashMap<>();
		// The first argument, when present, is the expocode; NonNullHashMap would reject a null
		// value.
		single.put("expocode", args.length > 0 ? args[0] : "33RO20150525");
		final Map<ElementType, Collection<Map<String, String>>> multi = Map.of(ElementType.INVESTIGATOR,
				List.of(Map.of("name", "A. Smith"), Map.of("name", "B. Jones")));
		SSParser parser = new SSParser() {
			public SpreadSheetKeys getSpreadSheetKeys() { return new SpreadSheetKeys(); }
			public NonNullHashMap<String, String> getSingleFields() { return single; }
			public Map<ElementType, Collection<Map<String, String>>> getMultiItemFields() { return multi; }
		};
		final TextXmlBuilder xml = new TextXmlBuilder();
		DocumentBuilderBase builder = new DocumentBuilderBase(parser, xml) {
			@Override
			protected void addGeneralFields() {
				xml.element("expocode", single.get("expocode"));
			}

			@Override
			protected void addInvestigators() {
				for (Map<String, String> item : multi.get(ElementType.INVESTIGATOR)) {
					xml.element("investigator", item.get("name"));
				}
			}
		};
		// The cast needs buildDocument to return a TextXmlBuilder; any other XmlBuilder ends main
		// with a ClassCastException.
		TextXmlBuilder doc = (TextXmlBuilder)builder.buildDocument();
		System.out.print("<metadata>\n" + doc.text + "</metadata>\n");
	}

}
