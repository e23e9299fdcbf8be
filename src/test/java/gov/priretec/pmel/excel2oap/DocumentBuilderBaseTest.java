/*
 * Checks that DocumentBuilderBase reads keys, single fields and multi-item fields from its parser
 * during construction. It also checks that buildDocument calls the six add steps in a fixed order
 * and returns the XmlBuilder it was given. Recording stubs for the parser and for each step append
 * their names to one shared list, so the list shows both which calls happened and their order. A
 * second case checks that NonNullHashMap rejects null keys and values, including through putAll.
 */
package gov.priretec.pmel.excel2oap;

import static org.junit.jupiter.api.Assertions.*;

import gov.priretec.pmel.excel2oap.ifc.SSParser;
import gov.priretec.pmel.excel2oap.ifc.XmlBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class DocumentBuilderBaseTest {

	@Test
	void readsParserAtConstructionAndRunsStepsInOrder() {
		List<String> calls = new ArrayList<>();
		SpreadSheetKeys keys = new SpreadSheetKeys();
		// Each stub method records its name before returning, so `calls` captures the order in
		// which the base class calls them.
		SSParser parser = new SSParser() {
			public SpreadSheetKeys getSpreadSheetKeys() { calls.add("keys"); return keys; }
			public NonNullHashMap<String, String> getSingleFields() { calls.add("single"); return new NonNullHashMap<>(); }
			public Map<ElementType, Collection<Map<String, String>>> getMultiItemFields() { calls.add("multi"); return new HashMap<>(); }
		};
		XmlBuilder xml = new XmlBuilder() { };
		DocumentBuilderBase builder = new DocumentBuilderBase(parser, xml) {
			protected void addGeneralFields() { calls.add("general"); }
			protected void addDataSubmitter() { calls.add("submitter"); }
			protected void addInvestigators() { calls.add("investigators"); }
			protected void addFundings() { calls.add("fundings"); }
			protected void addPlatforms() { calls.add("platforms"); }
			protected void addVariables() { calls.add("variables"); }
		};
		// Right after construction, only the three parser reads have happened; no add step has run
		// yet.
		assertEquals(List.of("keys", "single", "multi"), calls);
		assertSame(keys, builder.ssKeys);
		// buildDocument hands back the very builder object passed to the constructor.
		assertSame(xml, builder.buildDocument());
		assertEquals(List.of("keys", "single", "multi", "general", "submitter", "investigators", "fundings",
				"platforms", "variables"), calls);
	}

	@Test
	void nonNullHashMapRefusesNulls() {
		NonNullHashMap<String, String> map = new NonNullHashMap<>();
		// A null value and a null key are each refused with NullPointerException.
		assertThrows(NullPointerException.class, () -> map.put("k", null));
		assertThrows(NullPointerException.class, () -> map.put(null, "v"));
		Map<String, String> withNull = new HashMap<>();
		withNull.put("k", null);
		// putAll checks the entries it copies too, so one null value makes it throw; the map is
		// still empty afterwards.
		assertThrows(NullPointerException.class, () -> map.putAll(withNull));
		assertTrue(map.isEmpty());
	}
}
