/*
 * Runs RunOpenDragon.main with no arguments and checks its console output for resources/small.sdf:
 * six descriptor blocks, the first matching a direct computation on ethanol, followed by the timer
 * lines.
 */
package kernels.descriptors;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.openscience.cdk.DefaultChemObjectBuilder;
import org.openscience.cdk.io.iterator.IteratingMDLReader;

class RunOpenDragonTest {

	@Test
	void printsAutocorrelationOfTheMoleculesThenTheTimer() throws Exception {
		String out = new Capture(() -> RunOpenDragon.main(new String[0])).out;

		// small.sdf holds six molecules; the first one's, from the thread, come first
		assertEquals(6, out.split("> descriptors of mol_i:", -1).length - 1);
		assertEquals(6, out.split("descriptor 0: AutocorrelationDescriptorCharge\n", -1).length - 1);
		SuperMolecularDescriptor ethanol = new SuperMolecularDescriptor();
		ethanol.computeDescriptors(new IteratingMDLReader(new FileReader("resources/small.sdf"), DefaultChemObjectBuilder.getInstance()).next());
		assertTrue(out.startsWith("> descriptors of mol_i:1\ndescriptor 0: AutocorrelationDescriptorCharge\nentry: 0: ATSc1value: "
				+ ethanol.getDescAutocorrelation2D().getDescriptors()[0].getSubfeature_value()[0] + "\n"), out);
		Matcher m = Pattern.compile("entry: (\\d): ATSc(\\d)value: (\\S+)\n").matcher(out);
		int entries = 0;
		while (m.find()) {
			assertEquals(Integer.parseInt(m.group(1)) + 1, Integer.parseInt(m.group(2)));
			assertFalse(Double.isNaN(Double.parseDouble(m.group(3))));
			entries++;
		}
		// 30 entries over six molecules means five per molecule, and the loop above checks that
		// entry i names ATSc(i+1).
		assertEquals(30, entries);
		// (?s) lets .* cross line breaks, and the two timer lines must end the output.
		assertTrue(out.matches("(?s).*\\[TIME-O-MAT\\] TIME: [0-9.]+ ms\n\\[TIME-O-MAT\\] That is approximately: \\d+ min\n"), out);
	}
}
