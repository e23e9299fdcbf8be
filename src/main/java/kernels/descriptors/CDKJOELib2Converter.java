package kernels.descriptors;

import joelib2.molecule.BasicConformerMolecule;

import org.openscience.cdk.Molecule;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IBond;

/**
 * Copies a CDK molecule, atom by atom and bond by bond, into a JOELib2 molecule.
 */
public class CDKJOELib2Converter
{
	public static joelib2.molecule.Molecule convert(Molecule mol)
	{
		joelib2.molecule.Molecule joe_mol = new BasicConformerMolecule();
		for (IAtom atom : mol.atoms()) {
			joe_mol.addAtom(atom.getAtomicNumber(), atom.getPoint3d(), atom.getFormalCharge(),
					atom.getImplicitHydrogenCount());
		}
		for (IBond bond : mol.bonds()) {
			// Atoms were added in mol's iteration order, so each indexOf position matches that
			// atom's position in joe_mol.
			joe_mol.addBond(mol.indexOf(bond.getBegin()), mol.indexOf(bond.getEnd()), bond.getOrder().numeric());
		}
		return joe_mol;
	}
}
