package org.openscience.cdk;

import org.openscience.cdk.interfaces.IAtomContainer;

/**
 * Stand-in for org.openscience.cdk.Molecule of older CDK releases, which no served CDK has:
 * a molecule is an atom container of the served CDK.
 */
public class Molecule extends AtomContainer {

	public Molecule(IAtomContainer container) {
		super(container);
	}
}
