/*
 * Computes descriptors of molecules from resources/small.sdf both through computeDescriptors and
 * by running SuperMolecularDescriptor as a thread. It checks that the nine blocks, the flat name
 * and value arrays, and known values for phenol and ethanol all agree.
 */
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
		return molecule(1);
	}

	/**
	 * Opens a new reader on each call and skips index records, so index 0 is the first record
	 * (ethanol) and index 1 is phenol.
	 */
	private static Molecule molecule(int index) throws Exception {
		IteratingMDLReader r = new IteratingMDLReader(new FileReader("resources/small.sdf"), DefaultChemObjectBuilder.getInstance());
		for (int i = 0; i < index; i++) {
			r.next();
		}
		return r.next();
	}

	private static Map<String, Double> features(Molecule mol) throws Exception {
		SuperMolecularDescriptor s = new SuperMolecularDescriptor();
		s.computeDescriptors(mol);
		Map<String, Double> v = new HashMap<String, Double>();
		// Names and values are paired by position, which relies on both arrays listing features in
		// the same order.
		for (int i = 0; i < s.getAllFeatureNames().length; i++) {
			v.put(s.getAllFeatureNames()[i], s.getAllFeatureValues()[i]);
		}
		return v;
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
				// Each descriptor's size must equal its count of subfeature names, and n sums
				// these sizes to give the expected length of the flat arrays.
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
		// Phenol, C6H5OH, has 13 atoms once hydrogens are counted: 6 C, 1 O and 6 H.
		assertEquals(13.0, v.get("NumberOfAtoms"));
		assertEquals(6.0, v.get("NumberOfC"));
		assertEquals(1.0, v.get("NumberOfO"));
		assertEquals(6.0, v.get("AromaticBonds"));
		assertEquals(1.0, v.get("AromaticOHGroups"));
		assertEquals(0.0, v.get("AliphaticOHGroups"));
		assertEquals(94.11, v.get("MolecularWeight"), 0.01);
	}

	@Test
	void carbonConnectivityIndicesCountCarbonsAndTheirHydrogensOnly() throws Exception {
		Map<String, Double> ethanol = features(molecule(0));
		// Degrees count all heavy neighbours, but only carbons and C-C bonds are summed: CH3 has
		// degree 1 and CH2 has degree 2, so chi0C = 1 + 1/sqrt(2) = 1.7071 and chi1C = 1/sqrt(1*2)
		// = 0.7071.
		assertEquals(1.7071, ethanol.get("chi0C"), 1e-4);
		assertEquals(0.7071, ethanol.get("chi1C"), 1e-4);
		// aromatic CH: 2 heavy neighbours, valence degree 3; C-OH: 3 and 4
		Map<String, Double> phenol = features(phenol());
		assertEquals(1 / Math.sqrt(3) + 5 / Math.sqrt(2), phenol.get("chi0C"), 1e-9);
		// Of the six ring bonds, two touch C-OH and contribute 1/sqrt(3*2) each, and four join CH
		// pairs and contribute 1/sqrt(2*2) = 0.5 each.
		assertEquals(2 / Math.sqrt(6) + 2, phenol.get("chi1C"), 1e-9);
		assertEquals(0.5 + 5 / Math.sqrt(3), phenol.get("chi0vC"), 1e-9);
		// These are the same bonds with valence degrees: 2/sqrt(4*3) plus four times 1/sqrt(3*3).
		assertEquals(2 / Math.sqrt(12) + 4 / 3.0, phenol.get("chi1vC"), 1e-9);
	}
}
