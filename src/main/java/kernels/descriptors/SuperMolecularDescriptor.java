/*
 * Computes a fixed set of molecular descriptors for one CDK molecule by converting it to a JOELib2
 * molecule and running both the JOELib2 and the CDK descriptor sets. It then exposes the results
 * as named blocks and as flat name and value arrays. The work runs either synchronously through
 * computeDescriptors, which passes exceptions on, or as a thread through setMolecule followed by
 * start, where run only prints them. The two descriptor holders keep the latest results, so each
 * block getter and both flattening methods report the molecule computed last and must be called
 * after a computation. The nine blocks are read in the same order by both flattening methods,
 * which fixes the column order of the flat arrays.
 */
package kernels.descriptors;

import java.util.Vector;

import kernels.descriptors.datatypes.Descriptor;
import kernels.descriptors.datatypes.DescriptorBlock;

import org.openscience.cdk.Molecule;
import org.openscience.cdk.exception.CDKException;

/**
 * Use this class as entry point to overall descriptor creation.
 */
public class SuperMolecularDescriptor extends Thread
{

	/**
	 * Created once per instance and reused: each computation overwrites the held results, so one
	 * instance can serve many molecules in turn, provided reads follow the matching computation.
	 */
	private JOELib2Descriptors joe_desc = new JOELib2Descriptors();
	private CDKDescriptors cdk_desc = new CDKDescriptors();

	/**
	 * Written by computeDescriptors and setMolecule and read by run, which uses it in the thread's
	 * own execution.
	 */
	private Molecule mol;

	// exceptions are passed on to the caller
	public void computeDescriptors(Molecule mol) throws CDKException, InstantiationException, IllegalAccessException, ClassNotFoundException
	{
		this.mol = mol;
		// converting Molecule format
		// The converted copy feeds JOELib2, while the CDK molecule itself goes to the CDK step.
		joelib2.molecule.Molecule joe_mol = CDKJOELib2Converter.convert(this.mol);

		// If this JOELib2 step throws, the CDK step below is not reached and cdk_desc still holds
		// whatever the previous computation left.
		joe_desc.computeAllDescriptors(joe_mol);

		cdk_desc.computeAllDescriptors(this.mol);
	}

	public void setMolecule(Molecule mol)
	{
		this.mol = mol;
	}

	/**
	 * Unlike computeDescriptors, a JOELib2 failure here does not stop the CDK step, and neither
	 * failure reaches the code that started the thread, which can only see that the thread is no
	 * longer alive.
	 */
	@Override
	public void run()
	{

		// converting Molecule format
		// Needs setMolecule before start.
		joelib2.molecule.Molecule joe_mol = CDKJOELib2Converter.convert(this.mol);

		// run() cannot throw checked exceptions, so they are only printed
		try {
			joe_desc.computeAllDescriptors(joe_mol);
		} catch (InstantiationException e1) {
			e1.printStackTrace();
		} catch (IllegalAccessException e1) {
			e1.printStackTrace();
		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
		}

		// A CDK failure leaves cdk_desc with its earlier results, so later getters may mix this
		// molecule's JOELib2 values with older CDK ones.
		try {
			cdk_desc.computeAllDescriptors(this.mol);
		} catch (CDKException e) {
			e.printStackTrace();
		}
	}

	// helper function - extract all names from all descriptors
	private Vector<String[]> getNamesFromDescriptorBlock(Descriptor[] d)
	{
		Vector<String[]> v = new Vector<String[]>();
		for (int i = 0; i < d.length; i++) {
			// A descriptor without names still yields a one-element placeholder, so it keeps one
			// column in the flat name list.
			if (d[i].getSubfeature_name() != null) {
				v.add(d[i].getSubfeature_name());
			} else {
				String[] temp = new String[1];
				temp[0] = "no_name_for_descriptor_found";
				v.add(temp);
			}
		}

		return v;
	}

	// same for values
	// get all values from all descriptors
	private Vector<Double[]> getValuesFromDescriptorBlock(Descriptor[] d)
	{
		Vector<Double[]> v = new Vector<Double[]>();
		for (int i = 0; i < d.length; i++) {
			// Value arrays are added as they are, including null ones, with no placeholder as the
			// names get.
			v.add(d[i].getSubfeature_value());
		}
		return v;
	}

	// collect *all* feature *names*
	public String[] getAllFeatureNames()
	{
		// The nine blocks hold 68 descriptors in all, each possibly with several subfeatures. The
		// order here matches getAllFeatureValues, so position j in both arrays refers to the same
		// subfeature when each descriptor's name and value arrays have equal length.
		Vector<String[]> v = new Vector<String[]>();

		// constitutional originally:
		v.addAll(getNamesFromDescriptorBlock(getDescConstitutionalDescriptors().getDescriptors()));
		// topological originally:
		v.addAll(getNamesFromDescriptorBlock(getDescTopologicalDescriptors().getDescriptors()));
		// connectivity originally:
		v.addAll(getNamesFromDescriptorBlock(getDescConnectivityIndices().getDescriptors()));

		v.addAll(getNamesFromDescriptorBlock(getDescAutocorrelation2D().getDescriptors()));

		// topological charge originally:
		v.addAll(getNamesFromDescriptorBlock(getDescTopologicalChargeIndizes().getDescriptors()));

		// geometrical originally:
		v.addAll(getNamesFromDescriptorBlock(getDescGeometricalDescriptors().getDescriptors()));
		// whim originally:
		v.addAll(getNamesFromDescriptorBlock(getDescWHIMDescriptors().getDescriptors()));
		// functional groups originally:
		v.addAll(getNamesFromDescriptorBlock(getDescFunctionalGroups().getDescriptors()));
		// molecular properties originally:
		v.addAll(getNamesFromDescriptorBlock(getDescMolecularProperties().getDescriptors()));

		// Two passes: the first sums array lengths to size the result, the second copies in order.
		// For example, name arrays of lengths 3, 1 and 2 give s = 6, and t runs from 0 to 5.
		int s = 0;
		for (int i = 0; i < v.size(); i++) {
			s += (v.get(i)).length;
		}
		String[] r = new String[s];

		int t = 0;
		for (int i = 0; i < v.size(); i++) {
			for (int j = 0; j < (v.get(i)).length; j++) {
				r[t] = v.get(i)[j];
				t++;
			}
		}

		return r;
	}

	// same for values
	public Double[] getAllFeatureValues()
	{
		Vector<Double[]> v = new Vector<Double[]>();

		// constitutional originally:
		v.addAll(getValuesFromDescriptorBlock(getDescConstitutionalDescriptors().getDescriptors()));
		// topological originally:
		v.addAll(getValuesFromDescriptorBlock(getDescTopologicalDescriptors().getDescriptors()));
		// connectivity originally:
		v.addAll(getValuesFromDescriptorBlock(getDescConnectivityIndices().getDescriptors()));
		
		v.addAll(getValuesFromDescriptorBlock(getDescAutocorrelation2D().getDescriptors()));
		
		// topological charge originally:
		v.addAll(getValuesFromDescriptorBlock(getDescTopologicalChargeIndizes().getDescriptors()));
		// geometrical originally:
		v.addAll(getValuesFromDescriptorBlock(getDescGeometricalDescriptors().getDescriptors()));
		// whim originally:
		v.addAll(getValuesFromDescriptorBlock(getDescWHIMDescriptors().getDescriptors()));
		// functional groups originally:
		v.addAll(getValuesFromDescriptorBlock(getDescFunctionalGroups().getDescriptors()));
		// molecular properties originally:
		v.addAll(getValuesFromDescriptorBlock(getDescMolecularProperties().getDescriptors()));

		// The size counts only non-null value arrays.
		int s = 0;
		for (int i = 0; i < v.size(); i++) {
			if (v.get(i) != null) {
				s += (v.get(i)).length;
			}
		}
		Double[] r = new Double[s];

		int t = 0;
		for (int i = 0; i < v.size(); i++) {
			for (int j = 0; j < (v.get(i)).length; j++) {
				r[t] = v.get(i)[j];
				t++;
			}
		}

		return r;
	}

	/**
	 * Prints each descriptor's size and description followed by its subfeature names, then the
	 * total number of subfeature names in the array.
	 */
	private void printDescArray(Descriptor[] desc)
	{
		int t = 0;
		for (int i = 0; i < desc.length; i++) {
			System.out.println("\t" + i + ": " + desc[i].getSize() + " "
					+ desc[i].getDescriptor_description());
			for (int j = 0; j < (desc[i].getSubfeature_name()).length; j++) {
				System.out.println("\t\t" + desc[i].getSubfeature_name()[j]);
			}
			t = t + (desc[i].getSubfeature_name()).length;
		}
		System.out.println("=> Number of Descriptors: " + t);
	}

	/**
	 * All eighteen entries come from the JOELib2 results.
	 */
	public DescriptorBlock getDescConstitutionalDescriptors()
	{
		Descriptor[] d = new Descriptor[18];

		d[0] = joe_desc.getNumberOfAtoms();
		d[1] = joe_desc.getNumberOfB();
		d[2] = joe_desc.getNumberOfBr();
		d[3] = joe_desc.getNumberOfC();
		d[4] = joe_desc.getNumberOfCl();
		d[5] = joe_desc.getNumberOfF();
		d[6] = joe_desc.getNumberOfHal();
		d[7] = joe_desc.getNumberOfI();
		d[8] = joe_desc.getNumberOfN();
		d[9] = joe_desc.getNumberOfO();
		d[10] = joe_desc.getNumberOfP();
		d[11] = joe_desc.getNumberOfS();
		d[12] = joe_desc.getFractionRotatableBonds();
		d[13] = joe_desc.getNumberOfBonds();
		d[14] = joe_desc.getHeavyBonds();
		d[15] = joe_desc.getAromaticBonds();
		d[16] = joe_desc.getMolecularWeight();
		d[17] = joe_desc.getHeteroCycles();
		
		return new DescriptorBlock("CONSTITUTATIONAL DESCRIPTORS",d);
	}

	/**
	 * Mixes JOELib2 and CDK results, so both descriptor steps must have run for this block to
	 * describe a single molecule.
	 */
	public DescriptorBlock getDescTopologicalDescriptors()
	{
		Descriptor[] d = new Descriptor[9];

		d[0] = joe_desc.getKierShape1();
		d[1] = joe_desc.getKierShape2();
		d[2] = joe_desc.getKierShape3();
		d[3] = cdk_desc.getDesc_weightedpathC();
		d[4] = joe_desc.getTopologicalDiameter();
		d[5] = joe_desc.getGraphShapeCoefficient();
		d[6] = cdk_desc.getDesc_valcarbconnoderzeroC();
		d[7] = cdk_desc.getDesc_valcarbconnoderoneC();
		d[8] = cdk_desc.getDesc_zagrebindexC();
		
		return new DescriptorBlock("topological descriptors",d);
	}

	/**
	 * All eleven entries come from the CDK results.
	 */
	public DescriptorBlock getDescConnectivityIndices()
	{
		Descriptor[] d = new Descriptor[11];

		d[0] = cdk_desc.getDesc_chichainC();
		d[1] = cdk_desc.getDesc_chiclusterC();
		d[2] = cdk_desc.getDesc_chipathC();
		d[3] = cdk_desc.getDesc_chipathclusterC();
		d[4] = cdk_desc.getDesc_wienerC();
		d[5] = cdk_desc.getDesc_cconnectivityorderzeroC();
		d[6] = cdk_desc.getDesc_cconnectivityorderoneC();
		d[7] = cdk_desc.getDesc_eccconnindexC();
		d[8] = cdk_desc.getDesc_laliphaticchainC();
		d[9] = cdk_desc.getDesc_largestchainC();
		d[10] = cdk_desc.getDesc_largestpisystemC();
		
		return new DescriptorBlock("connectivity indices",d);
		
	}
	
	
	
	// gets only by CDK
	public DescriptorBlock getDescAutocorrelation2D()
	{
		// RunOpenDragon reads this block directly and prints the subfeature names and values of
		// entry 0.
		Descriptor[] d = new Descriptor[2];

		d[0] = cdk_desc.getDesc_acchargeC();
		d[1] = cdk_desc.getDesc_acmassC();
	
		return new DescriptorBlock("2D-Autocorrelation",d);	
	}
	

	public DescriptorBlock getDescTopologicalChargeIndizes()
	{
		// Two CDK entries; the block's label is the one given in the constructor call below.
		Descriptor[] d = new Descriptor[2];

		d[0] = cdk_desc.getDesc_bpolC();
		d[1] = cdk_desc.getDesc_apolC();

		return new DescriptorBlock("topological charge indices",d);			
	}

	public DescriptorBlock getDescGeometricalDescriptors()
	{
		// Three CDK entries followed by two JOELib2 entries.
		Descriptor[] d = new Descriptor[5];

		d[0] = cdk_desc.getDesc_gravindexC();
		d[1] = cdk_desc.getDesc_lengthoverbreadthC();
		d[2] = cdk_desc.getDesc_momintertiaC();
		d[3] = joe_desc.getGeometricalDiameter();
		d[4] = joe_desc.getGeometricalRadius();
		
		return new DescriptorBlock("geometrical descriptors",d);
	}

	public DescriptorBlock getDescWHIMDescriptors()
	{
		// A single CDK entry, whose subfeatures make up the whole block.
		Descriptor[] d = new Descriptor[1];

		d[0] = cdk_desc.getDesc_whimC();
		
		return new DescriptorBlock("WHIM descriptors",d);
	}

	public DescriptorBlock getDescFunctionalGroups()
	{
		// All thirteen entries come from the JOELib2 results.
		Descriptor[] d = new Descriptor[13];

		d[0] = joe_desc.getHBA1();
		d[1] = joe_desc.getHBA2();
		d[2] = joe_desc.getHBD1();
		d[3] = joe_desc.getHBD2();
		d[4] = joe_desc.getAcidicGroups();
		d[5] = joe_desc.getBasicGroups();
		d[6] = joe_desc.getHydrophobicGroups();
		d[7] = joe_desc.getAliphaticOHGroups();
		d[8] = joe_desc.getAromaticOHGroups();
		d[9] = joe_desc.getNO2Groups();
		d[10] = joe_desc.getOSOGroups();
		d[11] = joe_desc.getSO2Groups();
		d[12] = joe_desc.getSOGroups();
		
		return new DescriptorBlock("functional groups",d);
	}

	public DescriptorBlock getDescMolecularProperties()
	{
		// Four JOELib2 entries followed by three CDK entries; as the last block read, these fill
		// the final columns of the flat arrays.
		Descriptor[] d = new Descriptor[7];

		
		d[0] = joe_desc.getMolarRefractivity();
		d[1] = joe_desc.getLogP();
		d[2] = joe_desc.getPolarSurfaceArea();
		d[3] = joe_desc.getGlobalTopologicalChargeIndex();

		d[4] = cdk_desc.getDesc_cpsaC();
		d[5] = cdk_desc.getDesc_xlogpC();
		d[6] = cdk_desc.getDesc_ruleoffiveC();
		
		return new DescriptorBlock("molecular properties",d);
	}

}
