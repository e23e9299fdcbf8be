/*
 * Computes a fixed table of named JOELib2 features for one molecule and stores each one as a
 * single-value Descriptor in a map keyed by feature name. The getters read from that map. The map
 * starts empty, so computeAllDescriptors must run before any getter returns something other than
 * null. Each later call replaces the stored entries under the same keys, so the instance reflects
 * only the latest molecule. The FEATURES table drives both the calculation and the description
 * text, and every getter's key string matches one of its 42 names.
 */
package kernels.descriptors;

import java.util.HashMap;

import joelib2.feature.FeatureCalculator;
import joelib2.molecule.Molecule;

import kernels.descriptors.datatypes.Descriptor;

/**
 * Computes the JOELib2 descriptors of a molecule; each getter gives the last molecule's result.
 */
public class JOELib2Descriptors
{
	// feature name, description
	private static final String[][] FEATURES = {
		{ "NumberOfAtoms", "number of atoms, hydrogens included" },
		{ "NumberOfB", "number of boron atoms" },
		{ "NumberOfBr", "number of bromine atoms" },
		{ "NumberOfC", "number of carbon atoms" },
		{ "NumberOfCl", "number of chlorine atoms" },
		{ "NumberOfF", "number of fluorine atoms" },
		{ "NumberOfHal", "number of halogen atoms" },
		{ "NumberOfI", "number of iodine atoms" },
		{ "NumberOfN", "number of nitrogen atoms" },
		{ "NumberOfO", "number of oxygen atoms" },
		{ "NumberOfP", "number of phosphorus atoms" },
		{ "NumberOfS", "number of sulfur atoms" },
		{ "FractionRotatableBonds", "fraction of rotatable bonds" },
		{ "NumberOfBonds", "number of bonds, those to hydrogens included" },
		{ "HeavyBonds", "number of bonds between heavy atoms" },
		{ "AromaticBonds", "number of aromatic bonds" },
		{ "MolecularWeight", "molecular weight" },
		{ "HeteroCycles", "number of rings holding a hetero atom" },
		{ "KierShape1", "Kier shape index, order 1" },
		{ "KierShape2", "Kier shape index, order 2" },
		{ "KierShape3", "Kier shape index, order 3" },
		{ "TopologicalDiameter", "topological diameter" },
		{ "GraphShapeCoefficient", "graph shape coefficient" },
		{ "GeometricalDiameter", "geometrical diameter" },
		{ "GeometricalRadius", "geometrical radius" },
		{ "HBA1", "hydrogen bond acceptors" },
		{ "HBA2", "hydrogen bond acceptors (N and O atoms)" },
		{ "HBD1", "hydrogen bond donors" },
		{ "HBD2", "hydrogen bond donors (hydrogens on N and O)" },
		{ "AcidicGroups", "number of acidic groups" },
		{ "BasicGroups", "number of basic groups" },
		{ "HydrophobicGroups", "number of hydrophobic groups" },
		{ "AliphaticOHGroups", "number of aliphatic OH groups" },
		{ "AromaticOHGroups", "number of aromatic OH groups" },
		{ "NO2Groups", "number of NO2 groups" },
		{ "OSOGroups", "number of OSO groups" },
		{ "SO2Groups", "number of SO2 groups" },
		{ "SOGroups", "number of SO groups" },
		{ "MolarRefractivity", "molar refractivity" },
		{ "LogP", "octanol/water partition coefficient" },
		{ "PolarSurfaceArea", "topological polar surface area" },
		{ "GlobalTopologicalChargeIndex", "global topological charge index" } };

	/**
	 * Holds one Descriptor per FEATURES row, keyed by column 0. Each computeAllDescriptors call
	 * replaces entries rather than merging into them.
	 */
	private HashMap<String, Descriptor> desc = new HashMap<String, Descriptor>();

	/**
	 * If calc.calculate throws partway through, the features before the failing one already hold
	 * the new molecule's values, while later ones still hold the previous molecule's values or are
	 * absent.
	 */
	public void computeAllDescriptors(Molecule mol) throws InstantiationException, IllegalAccessException, ClassNotFoundException
	{
		// One calculator is built per molecule and reused for every feature in the loop below.
		FeatureCalculator calc = new FeatureCalculator(mol);
		// Walks the table in order, so the map ends with exactly the 42 names listed above.
		for (int i = 0; i < FEATURES.length; i++) {
			// A new Descriptor is made for each feature, so a Descriptor a caller got from an
			// earlier call keeps its old value instead of being overwritten.
			Descriptor d = new Descriptor();
			d.setDescriptor_description(FEATURES[i][1]);
			// Name and value arrays are parallel and have length one: index 0 of the value array
			// is the calculator's result for the name at index 0.
			d.setSubfeature_name(new String[] { FEATURES[i][0] });
			d.setSubfeature_value(new Double[] { calc.calculate(FEATURES[i][0]) });
			// The put replaces any entry left by a previous molecule under the same name.
			desc.put(FEATURES[i][0], d);
		}
	}

	/**
	 * Each getter returns null until computeAllDescriptors has run. After that, it returns the
	 * Descriptor stored by the latest call.
	 */
	public Descriptor getNumberOfAtoms() { return desc.get("NumberOfAtoms"); }
	public Descriptor getNumberOfB() { return desc.get("NumberOfB"); }
	public Descriptor getNumberOfBr() { return desc.get("NumberOfBr"); }
	public Descriptor getNumberOfC() { return desc.get("NumberOfC"); }
	public Descriptor getNumberOfCl() { return desc.get("NumberOfCl"); }
	public Descriptor getNumberOfF() { return desc.get("NumberOfF"); }
	public Descriptor getNumberOfHal() { return desc.get("NumberOfHal"); }
	public Descriptor getNumberOfI() { return desc.get("NumberOfI"); }
	public Descriptor getNumberOfN() { return desc.get("NumberOfN"); }
	public Descriptor getNumberOfO() { return desc.get("NumberOfO"); }
	public Descriptor getNumberOfP() { return desc.get("NumberOfP"); }
	public Descriptor getNumberOfS() { return desc.get("NumberOfS"); }
	public Descriptor getFractionRotatableBonds() { return desc.get("FractionRotatableBonds"); }
	public Descriptor getNumberOfBonds() { return desc.get("NumberOfBonds"); }
	public Descriptor getHeavyBonds() { return desc.get("HeavyBonds"); }
	public Descriptor getAromaticBonds() { return desc.get("AromaticBonds"); }
	public Descriptor getMolecularWeight() { return desc.get("MolecularWeight"); }
	public Descriptor getHeteroCycles() { return desc.get("HeteroCycles"); }
	public Descriptor getKierShape1() { return desc.get("KierShape1"); }
	public Descriptor getKierShape2() { return desc.get("KierShape2"); }
	public Descriptor getKierShape3() { return desc.get("KierShape3"); }
	public Descriptor getTopologicalDiameter() { return desc.get("TopologicalDiameter"); }
	public Descriptor getGraphShapeCoefficient() { return desc.get("GraphShapeCoefficient"); }
	public Descriptor getGeometricalDiameter() { return desc.get("GeometricalDiameter"); }
	public Descriptor getGeometricalRadius() { return desc.get("GeometricalRadius"); }
	public Descriptor getHBA1() { return desc.get("HBA1"); }
	public Descriptor getHBA2() { return desc.get("HBA2"); }
	public Descriptor getHBD1() { return desc.get("HBD1"); }
	public Descriptor getHBD2() { return desc.get("HBD2"); }
	public Descriptor getAcidicGroups() { return desc.get("AcidicGroups"); }
	public Descriptor getBasicGroups() { return desc.get("BasicGroups"); }
	public Descriptor getHydrophobicGroups() { return desc.get("HydrophobicGroups"); }
	public Descriptor getAliphaticOHGroups() { return desc.get("AliphaticOHGroups"); }
	public Descriptor getAromaticOHGroups() { return desc.get("AromaticOHGroups"); }
	public Descriptor getNO2Groups() { return desc.get("NO2Groups"); }
	public Descriptor getOSOGroups() { return desc.get("OSOGroups"); }
	public Descriptor getSO2Groups() { return desc.get("SO2Groups"); }
	public Descriptor getSOGroups() { return desc.get("SOGroups"); }
	public Descriptor getMolarRefractivity() { return desc.get("MolarRefractivity"); }
	public Descriptor getLogP() { return desc.get("LogP"); }
	public Descriptor getPolarSurfaceArea() { return desc.get("PolarSurfaceArea"); }
	/**
	 * A getter's key must equal a FEATURES name exactly; a key with no matching name would always
	 * give null.
	 */
	public Descriptor getGlobalTopologicalChargeIndex() { return desc.get("GlobalTopologicalChargeIndex"); }
}
