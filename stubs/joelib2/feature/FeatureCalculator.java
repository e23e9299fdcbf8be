/*
 * The constructor perceives atom types and Daylight aromaticity on the molecule's container in
 * place and keeps a copy without hydrogens. calculate then maps each feature name to a CDK
 * descriptor, a SMARTS count, or a graph or geometry computation on one of the two containers, and
 * throws IllegalArgumentException for any name it does not know.
 */
package joelib2.feature;

import javax.vecmath.Point3d;

import joelib2.molecule.Molecule;

import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.graph.PathTools;
import org.openscience.cdk.graph.matrix.AdjacencyMatrix;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.qsar.DescriptorValue;
import org.openscience.cdk.qsar.IMolecularDescriptor;
import org.openscience.cdk.qsar.result.DoubleArrayResult;
import org.openscience.cdk.qsar.result.DoubleResult;
import org.openscience.cdk.qsar.result.IDescriptorResult;
import org.openscience.cdk.qsar.result.IntegerResult;
import org.openscience.cdk.smarts.SmartsPattern;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;

/**
 * Stand-in for JOELib2's feature calculation (JOELib2 is served by no registry): computes a
 * named feature of the molecule it is given, handing on to the served CDK's descriptor classes
 * (looked up by class name) where one computes the quantity.
 */
public class FeatureCalculator
{
	private static final String CDK = "org.openscience.cdk.qsar.descriptors.molecular.";

	private final IAtomContainer mol;
	private final IAtomContainer heavy;

	public FeatureCalculator(Molecule molecule)
	{
		mol = molecule.getAtomContainer();
		try {
			AtomContainerManipulator.percieveAtomTypesAndConfigureAtoms(mol);
			new Aromaticity(Aromaticity.Model.Daylight, Cycles.or(Cycles.all(), Cycles.all(6))).apply(mol);
		} catch (CDKException e) {
			throw new IllegalArgumentException(e);
		}
		heavy = AtomContainerManipulator.removeHydrogens(mol);
	}

	public double calculate(String feature) throws InstantiationException, IllegalAccessException, ClassNotFoundException
	{
		switch (feature) {
		case "NumberOfAtoms":
			return cdk("AtomCountDescriptor", 0, "*");
		case "NumberOfHal":
			return cdk("AtomCountDescriptor", 0, "F") + cdk("AtomCountDescriptor", 0, "Cl")
					+ cdk("AtomCountDescriptor", 0, "Br") + cdk("AtomCountDescriptor", 0, "I");
		case "NumberOfB": case "NumberOfBr": case "NumberOfC": case "NumberOfCl": case "NumberOfF":
		case "NumberOfI": case "NumberOfN": case "NumberOfO": case "NumberOfP": case "NumberOfS":
			return cdk("AtomCountDescriptor", 0, feature.substring("NumberOf".length()));
		case "NumberOfBonds":
			return mol.getBondCount() + AtomContainerManipulator.getImplicitHydrogenCount(mol);
		case "HeavyBonds":
			return heavy.getBondCount();
		case "FractionRotatableBonds":
			return cdk("RotatableBondsCountDescriptor", 0) / calculate("NumberOfBonds");
		case "AromaticBonds":
			return cdk("AromaticBondsCountDescriptor", 0);
		case "MolecularWeight":
			return cdk("WeightDescriptor", 0);
		case "HeteroCycles":
			return heteroCycles();
		case "KierShape1":
			return cdk("KappaShapeIndicesDescriptor", 0);
		case "KierShape2":
			return cdk("KappaShapeIndicesDescriptor", 1);
		case "KierShape3":
			return cdk("KappaShapeIndicesDescriptor", 2);
		case "TopologicalDiameter":
			return PathTools.getMolecularGraphDiameter(heavy);
		case "GraphShapeCoefficient":
			return cdk("PetitjeanShapeIndexDescriptor", 0);
		case "GeometricalDiameter":
			return geometricalEccentricity(true);
		case "GeometricalRadius":
			return geometricalEccentricity(false);
		case "HBA1":
			return cdk("HBondAcceptorCountDescriptor", 0);
		case "HBA2":
			return count("[#7,#8]");
		case "HBD1":
			return cdk("HBondDonorCountDescriptor", 0);
		case "HBD2":
			return hydrogensOn("[#7,#8]");
		case "AcidicGroups":
			return cdk("AcidicGroupCountDescriptor", 0);
		case "BasicGroups":
			return cdk("BasicGroupCountDescriptor", 0);
		case "HydrophobicGroups":
			return count("[#6,Cl,Br,I;!$(*~[#7,#8])]");
		case "AliphaticOHGroups":
			return count("[OX2;H1][CX4]");
		case "AromaticOHGroups":
			return count("[OX2;H1]c");
		case "NO2Groups":
			return count("[#7](~[OX1])~[OX1]");
		case "OSOGroups":
			return count("[#8]-[#16]-[#8]");
		case "SO2Groups":
			return count("[#16](=[OX1])=[OX1]");
		case "SOGroups":
			return count("[#16X3]=[OX1]");
		case "MolarRefractivity":
			return cdk("ALOGPDescriptor", 2);
		case "LogP":
			return cdk("ALOGPDescriptor", 0);
		case "PolarSurfaceArea":
			return cdk("TPSADescriptor", 0);
		case "GlobalTopologicalChargeIndex":
			return globalTopologicalCharge();
		default:
			throw new IllegalArgumentException("unknown feature " + feature);
		}
	}

	@SuppressWarnings("deprecation")
	private double cdk(String descriptor, int index, Object... params)
			throws InstantiationException, IllegalAccessException, ClassNotFoundException
	{
		IMolecularDescriptor d = (IMolecularDescriptor) Class.forName(CDK + descriptor).newInstance();
		d.initialise(mol.getBuilder());
		try {
			if (params.length > 0) {
				d.setParameters(params);
			}
		} catch (CDKException e) {
			throw new IllegalArgumentException(e);
		}
		DescriptorValue dv = d.calculate(mol);
		if (dv.getException() != null) {
			throw new IllegalStateException(descriptor + ": " + dv.getException().getMessage(), dv.getException());
		}
		IDescriptorResult r = dv.getValue();
		if (r instanceof DoubleArrayResult) {
			return ((DoubleArrayResult) r).get(index);
		} else if (r instanceof DoubleResult) {
			return ((DoubleResult) r).doubleValue();
		}
		return ((IntegerResult) r).intValue();
	}

	// distinct matches of a SMARTS pattern
	private double count(String smarts)
	{
		return SmartsPattern.create(smarts).matchAll(mol).countUnique();
	}

	// hydrogens, implicit and explicit, on the atoms that match
	private double hydrogensOn(String smarts)
	{
		int n = 0;
		for (int[] match : SmartsPattern.create(smarts).matchAll(mol)) {
			IAtom atom = mol.getAtom(match[0]);
			n += atom.getImplicitHydrogenCount();
			for (IAtom nb : mol.getConnectedAtomsList(atom)) {
				if (nb.getAtomicNumber() == 1) {
					n++;
				}
			}
		}
		return n;
	}

	// smallest rings holding an atom other than carbon
	private double heteroCycles()
	{
		int n = 0;
		for (int[] ring : Cycles.sssr(heavy).paths()) {
			for (int i : ring) {
				if (heavy.getAtom(i).getAtomicNumber() != 6) {
					n++;
					break;
				}
			}
		}
		return n;
	}

	// largest (diameter) or smallest (radius) of the atoms' greatest distances to another atom
	private double geometricalEccentricity(boolean diameter)
	{
		double result = diameter ? 0.0 : Double.MAX_VALUE;
		for (IAtom a : mol.atoms()) {
			Point3d p = a.getPoint3d();
			if (p == null) {
				throw new IllegalStateException("molecule has no 3D coordinates");
			}
			double ecc = 0.0;
			for (IAtom b : mol.atoms()) {
				ecc = Math.max(ecc, p.distance(b.getPoint3d()));
			}
			result = diameter ? Math.max(result, ecc) : Math.min(result, ecc);
		}
		return result;
	}

	// Galvez: sum over topological distances k of the mean charge terms |CT_ij| of the atom pairs
	// at distance k, where CT = M - M^T and M = A D*, D* holding 1/d^2 off the diagonal
	private double globalTopologicalCharge()
	{
		int n = heavy.getAtomCount();
		if (n < 2) {
			return 0.0;
		}
		int[][] a = AdjacencyMatrix.getMatrix(heavy);
		int[][] d = PathTools.computeFloydAPSP(a);
		double[][] m = new double[n][n];
		for (int i = 0; i < n; i++) {
			for (int j = 0; j < n; j++) {
				for (int k = 0; k < n; k++) {
					if (k != j && a[i][k] == 1) {
						m[i][j] += 1.0 / ((double) d[k][j] * d[k][j]);
					}
				}
			}
		}
		double sum = 0.0;
		for (int i = 0; i < n; i++) {
			for (int j = i + 1; j < n; j++) {
				sum += Math.abs(m[i][j] - m[j][i]);
			}
		}
		return sum / (n - 1);
	}
}
