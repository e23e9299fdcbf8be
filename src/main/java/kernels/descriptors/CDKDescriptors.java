/*
 * Runs a fixed list of CDK molecular descriptors, plus four carbon connectivity indices, on one
 * molecule. Each result is kept in a map under a short key, as a Descriptor of sub-feature names
 * and Double values. computeAllDescriptors must run first: it prepares the molecule in place, then
 * fills the map through compute and put, and the getters only read that map. A later molecule
 * overwrites the same keys.
 */
package kernels.descriptors;

import java.util.HashMap;

import kernels.descriptors.datatypes.Descriptor;

import org.openscience.cdk.Molecule;
import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.qsar.DescriptorValue;
import org.openscience.cdk.qsar.IMolecularDescriptor;
import org.openscience.cdk.qsar.descriptors.molecular.*;
import org.openscience.cdk.qsar.result.DoubleArrayResult;
import org.openscience.cdk.qsar.result.DoubleResult;
import org.openscience.cdk.qsar.result.IDescriptorResult;
import org.openscience.cdk.qsar.result.IntegerArrayResult;
import org.openscience.cdk.qsar.result.IntegerResult;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;

/**
 * Computes the CDK descriptors of a molecule; each getter gives the last molecule's result.
 */
public class CDKDescriptors
{
	/**
	 * Never cleared: if a descriptor throws, the keys not yet reached keep the previous molecule's
	 * results, and before any run every getter returns null.
	 */
	private HashMap<String, Descriptor> desc = new HashMap<String, Descriptor>();

	// a descriptor that fails throws, so the caller can skip the molecule
	public void computeAllDescriptors(Molecule mol) throws CDKException
	{
		// Atom typing comes first, and aromaticity is perceived on the molecule in place before
		// any descriptor reads it.
		AtomContainerManipulator.percieveAtomTypesAndConfigureAtoms(mol);
		// Daylight aromaticity over all cycles, falling back to cycles of up to six atoms when the
		// full cycle search fails.
		new Aromaticity(Aromaticity.Model.Daylight, Cycles.or(Cycles.all(), Cycles.all(6))).apply(mol);

		// Each call stores under its key or throws, which ends the run, so the carbon indices at
		// the end are computed only when every descriptor above succeeded.
		compute("weightedpath", new WeightedPathDescriptor(), mol);
		compute("zagrebindex", new ZagrebIndexDescriptor(), mol);
		compute("chichain", new ChiChainDescriptor(), mol);
		compute("chicluster", new ChiClusterDescriptor(), mol);
		compute("chipath", new ChiPathDescriptor(), mol);
		compute("chipathcluster", new ChiPathClusterDescriptor(), mol);
		compute("wiener", new WienerNumbersDescriptor(), mol);
		compute("eccconnindex", new EccentricConnectivityIndexDescriptor(), mol);
		compute("laliphaticchain", new LongestAliphaticChainDescriptor(), mol);
		compute("largestchain", new LargestChainDescriptor(), mol);
		compute("largestpisystem", new LargestPiSystemDescriptor(), mol);
		compute("accharge", new AutocorrelationDescriptorCharge(), mol);
		compute("acmass", new AutocorrelationDescriptorMass(), mol);
		compute("bpol", new BPolDescriptor(), mol);
		compute("apol", new APolDescriptor(), mol);
		compute("gravindex", new GravitationalIndexDescriptor(), mol);
		compute("lengthoverbreadth", new LengthOverBreadthDescriptor(), mol);
		compute("momintertia", new MomentOfInertiaDescriptor(), mol);
		compute("whim", new WHIMDescriptor(), mol);
		compute("cpsa", new CPSADescriptor(), mol);
		compute("xlogp", new XLogPDescriptor(), mol);
		compute("ruleoffive", new RuleOfFiveDescriptor(), mol);

		carbonConnectivity(mol);
	}

	// chi0C and chi0vC sum 1/sqrt(d) over the carbons, chi1C and chi1vC 1/sqrt(d1*d2) over the bonds
	// between two carbons; d is the number of heavy-atom neighbours, or for the valence indices 4
	// less the hydrogens on that carbon
	private void carbonConnectivity(Molecule mol)
	{
		double chi0 = 0, chi1 = 0, chi0v = 0, chi1v = 0;
		// Propane with no explicit hydrogens: degrees 1, 2, 1 give chi0 = 1 + 1/sqrt(2) + 1 ≈
		// 2.707, and its two C–C bonds give chi1 = 2/sqrt(2) ≈ 1.414. With 3, 2 and 3 implicit
		// hydrogens the valence degrees are also 1, 2, 1, so chi0v and chi1v match.
		for (IAtom a : mol.atoms()) {
			if (isCarbon(a)) {
				// A carbon with no heavy neighbour has degree 0, and the double division gives
				// Infinity rather than an exception.
				chi0 += 1 / Math.sqrt(degree(mol, a));
				chi0v += 1 / Math.sqrt(valenceDegree(mol, a));
			}
		}
		for (IBond b : mol.bonds()) {
			if (isCarbon(b.getBegin()) && isCarbon(b.getEnd())) {
				chi1 += 1 / Math.sqrt(degree(mol, b.getBegin()) * degree(mol, b.getEnd()));
				chi1v += 1 / Math.sqrt(valenceDegree(mol, b.getBegin()) * valenceDegree(mol, b.getEnd()));
			}
		}
		put("cconnectivityorderzero", "chi0C", chi0, "carbon connectivity index, order 0");
		put("cconnectivityorderone", "chi1C", chi1, "carbon connectivity index, order 1");
		put("valcarbconnoderzero", "chi0vC", chi0v, "carbon valence connectivity index, order 0");
		put("valcarbconnoderone", "chi1vC", chi1v, "carbon valence connectivity index, order 1");
	}

	private static boolean isCarbon(IAtom a)
	{
		return a.getAtomicNumber() == 6;
	}

	/**
	 * Neighbours with atomic number 1 are explicit hydrogens and are not counted.
	 */
	private static int degree(Molecule mol, IAtom a)
	{
		int d = 0;
		for (IAtom n : mol.getConnectedAtomsList(a)) {
			if (n.getAtomicNumber() > 1) {
				d++;
			}
		}
		return d;
	}

	private static int valenceDegree(Molecule mol, IAtom a)
	{
		Integer implicit = a.getImplicitHydrogenCount();
		// Four, less the implicit hydrogens, less the explicit hydrogen neighbours (all neighbours
		// minus heavy ones); a null implicit count counts as 0. A CH3 carbon whose three hydrogens
		// are implicit gives 4 - 3 - 0 = 1.
		return 4 - (implicit == null ? 0 : implicit) - (mol.getConnectedAtomsList(a).size() - degree(mol, a));
	}

	/**
	 * CDK descriptors report a failure inside the DescriptorValue instead of throwing, so it is
	 * rethrown here with the descriptor's class name. On success the class name becomes the
	 * description, and the result's names and values are stored under the key.
	 */
	private void compute(String key, IMolecularDescriptor d, Molecule mol) throws CDKException
	{
		DescriptorValue dv = d.calculate(mol);
		if (dv.getException() != null) {
			throw new CDKException(d.getClass().getSimpleName() + ": " + dv.getException().getMessage(), dv.getException());
		}
		Descriptor r = new Descriptor();
		r.setDescriptor_description(d.getClass().getSimpleName());
		r.setSubfeature_name(dv.getNames());
		r.setSubfeature_value(values(dv.getValue()));
		desc.put(key, r);
	}

	/**
	 * Stores a single-valued result the same way compute does, with the given text as its
	 * description.
	 */
	private void put(String key, String name, double value, String description)
	{
		Descriptor r = new Descriptor();
		r.setDescriptor_description(description);
		r.setSubfeature_name(new String[] { name });
		r.setSubfeature_value(new Double[] { value });
		desc.put(key, r);
	}

	private static Double[] values(IDescriptorResult res)
	{
		// The array length comes from the result, so a DoubleResult or IntegerResult gives one
		// value; an IntegerArrayResult {3, 5} becomes {3.0, 5.0}.
		Double[] v = new Double[res.length()];
		for (int i = 0; i < v.length; i++) {
			if (res instanceof DoubleArrayResult) {
				v[i] = ((DoubleArrayResult) res).get(i);
			} else if (res instanceof IntegerArrayResult) {
				v[i] = (double) ((IntegerArrayResult) res).get(i);
			} else if (res instanceof DoubleResult) {
				v[i] = ((DoubleResult) res).doubleValue();
			} else {
				v[i] = (double) ((IntegerResult) res).intValue();
			}
		}
		return v;
	}

	/**
	 * Each getter reads one key written by computeAllDescriptors; the getter names differ from the
	 * keys only by the getDesc_ prefix and the C suffix.
	 */
	public Descriptor getDesc_weightedpathC() { return desc.get("weightedpath"); }
	public Descriptor getDesc_valcarbconnoderzeroC() { return desc.get("valcarbconnoderzero"); }
	public Descriptor getDesc_valcarbconnoderoneC() { return desc.get("valcarbconnoderone"); }
	public Descriptor getDesc_zagrebindexC() { return desc.get("zagrebindex"); }
	public Descriptor getDesc_chichainC() { return desc.get("chichain"); }
	public Descriptor getDesc_chiclusterC() { return desc.get("chicluster"); }
	public Descriptor getDesc_chipathC() { return desc.get("chipath"); }
	public Descriptor getDesc_chipathclusterC() { return desc.get("chipathcluster"); }
	public Descriptor getDesc_wienerC() { return desc.get("wiener"); }
	public Descriptor getDesc_cconnectivityorderzeroC() { return desc.get("cconnectivityorderzero"); }
	public Descriptor getDesc_cconnectivityorderoneC() { return desc.get("cconnectivityorderone"); }
	public Descriptor getDesc_eccconnindexC() { return desc.get("eccconnindex"); }
	public Descriptor getDesc_laliphaticchainC() { return desc.get("laliphaticchain"); }
	public Descriptor getDesc_largestchainC() { return desc.get("largestchain"); }
	public Descriptor getDesc_largestpisystemC() { return desc.get("largestpisystem"); }
	public Descriptor getDesc_acchargeC() { return desc.get("accharge"); }
	public Descriptor getDesc_acmassC() { return desc.get("acmass"); }
	public Descriptor getDesc_bpolC() { return desc.get("bpol"); }
	public Descriptor getDesc_apolC() { return desc.get("apol"); }
	public Descriptor getDesc_gravindexC() { return desc.get("gravindex"); }
	public Descriptor getDesc_lengthoverbreadthC() { return desc.get("lengthoverbreadth"); }
	public Descriptor getDesc_momintertiaC() { return desc.get("momintertia"); }
	public Descriptor getDesc_whimC() { return desc.get("whim"); }
	public Descriptor getDesc_cpsaC() { return desc.get("cpsa"); }
	public Descriptor getDesc_xlogpC() { return desc.get("xlogp"); }
	public Descriptor getDesc_ruleoffiveC() { return desc.get("ruleoffive"); }
}
