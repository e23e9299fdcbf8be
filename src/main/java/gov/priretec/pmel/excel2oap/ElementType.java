package gov.priretec.pmel.excel2oap;

/**
 * The kinds of element that a spreadsheet holds as several items each.
 */
public enum ElementType {
	/**
	 * Key of the per-item fields an SSParser returns; it maps to one map per item.
	 */
	INVESTIGATOR
}
