package joelib2.molecule;

import javax.vecmath.Point3d;

import org.openscience.cdk.Atom;
import org.openscience.cdk.AtomContainer;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;

/**
 * Stand-in for JOELib2's BasicConformerMolecule (JOELib2 is served by no registry): keeps its atoms
 * and bonds in an atom container of the served CDK.
 */
public class BasicConformerMolecule implements Molecule
{
	private IAtomContainer container = new AtomContainer();

	public int addAtom(int atomicNumber, Point3d coordinates, int formalCharge, int implicitHydrogens)
	{
		IAtom atom = new Atom(atomicNumber, implicitHydrogens, formalCharge);
		atom.setPoint3d(coordinates);
		container.addAtom(atom);
		return container.getAtomCount() - 1;
	}

	public void addBond(int begin, int end, int order)
	{
		container.addBond(begin, end, IBond.Order.values()[order - 1]);
	}

	public IAtomContainer getAtomContainer()
	{
		return container;
	}
}
