package gov.priretec.pmel.excel2oap;

/**
 * The keys a spreadsheet was read with, as handed out by an SSParser.
 */
public class SpreadSheetKeys {

}
