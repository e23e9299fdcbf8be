/*
 * Runs OpenDragon.main on copies of resources/small.sdf in a temporary folder, then checks the
 * ARFF and attribute-value files written beside the input and the ARFF string that
 * convertSD2WEKAString returns. The helpers pull out lines by prefix and the data rows after
 * @DATA, so each assertion works on single lines.
 */
package kernels.descriptors;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OpenDragonTest {

	@TempDir
	Path dir;

	private static List<String> lines(String text, String prefix) {
		List<String> r = new ArrayList<String>();
		for (String l : text.split("\n")) {
			if (l.startsWith(prefix)) {
				r.add(l);
			}
		}
		return r;
	}

	// the data rows after @DATA, comments left out
	private static List<String> rows(String arff) {
		// The +6 skips the marker and its newline; if @DATA is missing, indexOf gives -1 and the
		// text from index 5 onward is taken instead.
		String data = arff.substring(arff.indexOf("@DATA\n") + 6);
		List<String> r = new ArrayList<String>();
		for (String l : data.split("\n")) {
			if (!l.startsWith("%")) {
				r.add(l);
			}
		}
		return r;
	}

	private Path sdf(String name, String text) throws Exception {
		Path p = dir.resolve(name);
		Files.writeString(p, text);
		return p;
	}

	@Test
	void writesAttributeValueAndArffFilesWithEveryFeature() throws Exception {
		Path sdf = sdf("set.sdf", Files.readString(Path.of("resources/small.sdf")));
		OpenDragon.main(sdf.toString(), "BP");

		String arff = Files.readString(dir.resolve("set.oddescriptors.arff"));
		List<String> att = Files.readAllLines(dir.resolve("set.lp.oddescriptors.att"));
		List<String> attributes = lines(arff, "@ATTRIBUTE ");
		assertEquals("@ATTRIBUTE NumberOfAtoms NUMERIC ", attributes.get(0));
		assertEquals("@ATTRIBUTE BP NUMERIC", attributes.get(attributes.size() - 1));
		List<String> rows = rows(arff);
		assertEquals(6, rows.size());
		assertEquals(6, att.size());
		assertTrue(arff.contains("% NAME OF MOLECULE 2: phenol\n"));
		String[] labels = { "78.4", "181.7", "115.2", "210.9", "118.1", "189.0" };
		for (int i = 0; i < 6; i++) {
			String[] fields = rows.get(i).split(", ");
			// Every row has one field per attribute with the label last, and the matching .att
			// line starts with that same label followed by feature 1.
			assertEquals(attributes.size(), fields.length);
			assertEquals(labels[i], fields[fields.length - 1]);
			assertTrue(att.get(i).startsWith(labels[i] + " 1:"), att.get(i));
		}
		// Phenol, the second row, has 13.0 as its first feature, the atom count named by the first
		// attribute; the .att line carries the same values tab-separated with 1-based indices.
		assertTrue(rows.get(1).startsWith("13.0, 0.0, 0.0, 6.0, "), rows.get(1));
		assertTrue(att.get(1).startsWith("181.7 1:13.0\t 2:0.0\t 3:0.0\t 4:6.0\t"), att.get(1));
	}

	@Test
	void wekaStringHoldsTheMoleculeNamesAndTheSameData() throws Exception {
		Path sdf = sdf("set.sdf", Files.readString(Path.of("resources/small.sdf")));
		OpenDragon.main(sdf.toString(), "BP");
		List<String> fileRows = rows(Files.readString(dir.resolve("set.oddescriptors.arff")));

		String arff = OpenDragon.convertSD2WEKAString(new File(sdf.toString()), "BP");
		List<String> attributes = lines(arff, "@ATTRIBUTE ");
		assertEquals("@ATTRIBUTE mol_name STRING", attributes.get(0));
		assertEquals("@ATTRIBUTE label NUMERIC", attributes.get(attributes.size() - 1));
		List<String> rows = rows(arff);
		List<String> names = Arrays.asList("ethanol", "phenol", "pyridine", "nitrobenzene", "acetic acid", "dimethyl sulfoxide");
		assertEquals(6, rows.size());
		for (int i = 0; i < 6; i++) {
			// Each string row is the quoted molecule name followed by exactly the row written to
			// the file, so both outputs share feature order and number formatting.
			assertEquals("\"" + names.get(i) + "\", " + fileRows.get(i), rows.get(i));
		}
	}

	@Test
	void missingLabelWarnsOnceAndWritesQuestionMarksAndAFailingMoleculeIsSkipped() throws Exception {
		// The lookbehind splits after each $$$$ line and keeps that terminator, so the records can
		// be joined again unchanged.
		String[] rec = Files.readString(Path.of("resources/small.sdf")).split("(?<=\\$\\$\\$\\$\n)");
		// without 3D coordinates the molecule's descriptors cannot be computed
		String flat = rec[0].replaceFirst("ethanol", "flat").replaceAll("(?m)^(.{20}).{10}( [A-Z].*)$", "$1    0.0000$2");
		Path sdf = sdf("mixed.sdf", rec[0] + flat + rec[4]);

		Capture c = new Capture(() -> OpenDragon.main(sdf.toString(), "NOPE"));

		// Splitting gives one more piece than there are occurrences, so 2 means the warning was
		// printed exactly once.
		assertEquals(2, c.err.split("WARNING: Specified label NOPE was not found", -1).length);
		assertTrue(c.err.contains("Skipping molecule: (2) flat\n"), c.err);
		assertTrue(c.err.contains("Total number of molecules skipped due to errors: 1\n"), c.err);
		assertTrue(c.out.contains("\nSequence of skipped instances:\n2\n"), c.out);
		String arff = Files.readString(dir.resolve("mixed.oddescriptors.arff"));
		// Molecules keep their input numbering, so the skipped second record leaves a gap between
		// 1 and 3.
		assertEquals(Arrays.asList("% NAME OF MOLECULE 1: ethanol", "% NAME OF MOLECULE 3: acetic acid"), lines(arff, "% NAME"));
		List<String> rows = rows(arff);
		assertEquals(2, rows.size());
		for (String row : rows) {
			assertTrue(row.endsWith(", ?"), row);
		}
		for (String line : Files.readAllLines(dir.resolve("mixed.lp.oddescriptors.att"))) {
			assertTrue(line.startsWith("? 1:"), line);
		}
	}
}
