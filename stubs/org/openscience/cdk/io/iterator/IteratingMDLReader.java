package org.openscience.cdk.io.iterator;

import java.io.Reader;

import org.openscience.cdk.Molecule;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IChemObjectBuilder;

/**
 * Stand-in for org.openscience.cdk.io.iterator.IteratingMDLReader of older CDK releases, which no
 * served CDK has: reads the records of an SD file with the served IteratingSDFReader and hands
 * each out as a Molecule, the record's title under the "Title" property.
 */
public class IteratingMDLReader extends IteratingSDFReader {

	public IteratingMDLReader(Reader in, IChemObjectBuilder builder) {
		super(in, builder);
	}

	@Override
	public Molecule next() {
		IAtomContainer record = super.next();
		Molecule mol = new Molecule(record);
		mol.setProperties(record.getProperties());
		mol.setProperty("Title", record.getTitle());
		return mol;
	}
}
