package joelib2.molecule;

import javax.vecmath.Point3d;

import org.openscience.cdk.interfaces.IAtomContainer;

/**
 * Stand-in for JOELib2's molecule type (JOELib2 is served by no registry): atoms with their
 * coordinates, charges and hydrogens, joined by bonds of an order.
 */
public interface Molecule
{
	/** Adds an atom and returns its index; coordinates may be null. */
	int addAtom(int atomicNumber, Point3d coordinates, int formalCharge, int implicitHydrogens);

	/** Joins the atoms at two indices with a bond of order 1 to 6. */
	void addBond(int begin, int end, int order);

	/** The atoms and bonds as a container of the served CDK, which the features hand on to. */
	IAtomContainer getAtomContainer();
}
