package gov.priretec.pmel.excel2oap.ifc;

import gov.priretec.pmel.excel2oap.ElementType;
import gov.priretec.pmel.excel2oap.NonNullHashMap;
import gov.priretec.pmel.excel2oap.SpreadSheetKeys;

import java.util.Collection;
import java.util.Map;

/**
 * A spreadsheet parser: gives the keys it read the sheet with, the single-valued fields and
 * the fields that repeat per element (one map per item).
 */
public interface SSParser {

	public SpreadSheetKeys getSpreadSheetKeys();

	/**
	 * Keys are field names, and put on this map rejects null keys and values.
	 */
	public NonNullHashMap<String, String> getSingleFields();

	/**
	 * One map per item under each element type, e.g. two investigators give a collection of two
	 * maps.
	 */
	public Map<ElementType, Collection<Map<String, String>>> getMultiItemFields();

}
