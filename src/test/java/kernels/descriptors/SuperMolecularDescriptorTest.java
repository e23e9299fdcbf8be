package kernels.descriptors;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kernels.descriptors.datatypes.Descriptor;
import kernels.descriptors.datatypes.DescriptorBlock;

import org.junit.jupiter.api.Test;
import org.openscience.cdk.DefaultChemObjectBuilder;
import org.openscience.cdk.Molecule;
import org.openscience.cdk.io.iterator.IteratingMDLReader;

class SuperMolecularDescriptorTest {

	private static Molecule phenol() throws Exception {
		IteratingMDLReader r = new IteratingMDLReader(new FileReader("resources/small.sdf"), DefaultChemObjectBuilder.getInstance());
		r.next();
		return r.next();
	}

	@Test
	void callAndThreadGiveNineBlocksWhoseNamesAndValuesLineUp() throws Exception {
		SuperMolecularDescriptor call = new SuperMolecularDescriptor();
		call.computeDescriptors(phenol());
		SuperMolecularDescriptor thread = new SuperMolecularDescriptor();
		thread.setMolecule(phenol());
		thread.start();
		thread.join();

		DescriptorBlock[] blocks = { call.getDescConstitutionalDescriptors(), call.getDescTopologicalDescriptors(),
				call.getDescConnectivityIndices(), call.getDescAutocorrelation2D(), call.getDescTopologicalChargeIndizes(),
				call.getDescGeometricalDescriptors(), call.getDescWHIMDescriptors(), call.getDescFunctionalGroups(),
				call.getDescMolecularProperties() };
		int n = 0;
		for (DescriptorBlock b : blocks) {
			for (Descriptor d : b.getDescriptors()) {
				assertEquals(d.getSubfeature_name().length, d.getSize(), d.getDescriptor_description());
				n += d.getSize();
			}
		}
		String[] names = call.getAllFeatureNames();
		Double[] values = call.getAllFeatureValues();
		assertEquals(n, names.length);
		assertEquals(n, values.length);
		assertEquals(n, new HashSet<String>(Arrays.asList(names)).size(), "ARFF attribute names must differ");
		assertArrayEquals(names, thread.getAllFeatureNames());
		assertArrayEquals(values, thread.getAllFeatureValues());

		Map<String, Double> v = new HashMap<String, Double>();
		for (int i = 0; i < n; i++) {
			v.put(names[i], values[i]);
		}
		assertEquals(13.0, v.get("NumberOfAtoms"));
		assertEquals(6.0, v.get("NumberOfC"));
		assertEquals(1.0, v.get("NumberOfO"));
		assertEquals(6.0, v.get("AromaticBonds"));
		assertEquals(1.0, v.get("AromaticOHGroups"));
		assertEquals(0.0, v.get("AliphaticOHGroups"));
		assertEquals(94.11, v.get("MolecularWeight"), 0.01);
		// the merged connectivity indices come from ChiPathDescriptor
		assertEquals(v.get("SP-0"), v.get("chi0C"));
		assertEquals(v.get("SP-1"), v.get("chi1C"));
		assertEquals(v.get("VP-0"), v.get("chi0vC"));
		assertEquals(v.get("VP-1"), v.get("chi1vC"));
	}
}
