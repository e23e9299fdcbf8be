package kernels.descriptors;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import kernels.descriptors.datatypes.Descriptor;
import kernels.descriptors.datatypes.DescriptorBlock;

import org.openscience.cdk.DefaultChemObjectBuilder;
import org.openscience.cdk.Molecule;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.io.iterator.IteratingMDLReader;

import tools.TimeOMat;


/**
 * descriptor case study
 */
public class RunOpenDragon
{
	public static void main(String[] args) throws InterruptedException
	{
		try {
			readSD();
		} catch (CDKException e) {
			e.printStackTrace();
		}
	}

	private static void readSD() throws CDKException, InterruptedException
	{

		BufferedReader sdfile = null;

		try {
			// Relative to the working directory.
			sdfile = new BufferedReader(new FileReader(new File("./resources/small.sdf")));
		} catch (FileNotFoundException e) {
			System.err.println("File not found");
			System.exit(1);
		}

		IteratingMDLReader myiter = new IteratingMDLReader(sdfile,
				DefaultChemObjectBuilder.getInstance());

		// One slot, so at most one background thread runs.
		SuperMolecularDescriptor[] smd = new SuperMolecularDescriptor[1];

		TimeOMat tom = new TimeOMat();

		int p = 1;
		while (myiter.hasNext()) {
			// Only the first molecule goes to a started thread. Its results are read once that
			// thread ends, before the slot is replaced.
			if (smd[0] == null) {
				for (int i = 0; i < smd.length; i++) {
					smd[i] = new SuperMolecularDescriptor();
					smd[i].setMolecule((Molecule) myiter.next());
					smd[i].start();
				}
			}

			for (int i = 0; i < smd.length; i++) {
				// A finished or never-started thread is not alive. Replacements are never started,
				// so every pass after the one reading the first thread computes synchronously here. While
				// that thread runs, the outer loop spins without reading molecules.
				if (!smd[i].isAlive()) {
					System.out.println("> descriptors of mol_i:" + p);
					p++;

					// the first pass prints the finished thread's own results
					if (p > 2) {
						smd[i] = new SuperMolecularDescriptor();
						try{
						smd[i].computeDescriptors((Molecule) myiter.next());
						}catch(Exception e){
							System.out.println("Error in RunOpenDragon!");
							continue;
						}
					}
					
					DescriptorBlock db_autocorr2d = smd[i].getDescAutocorrelation2D();
					
					Descriptor []d = db_autocorr2d.getDescriptors();
					System.out.println("descriptor 0: " + d[0].getDescriptor_description());
					String [] name = d[0].getSubfeature_name();
					Double [] value = d[0].getSubfeature_value();
					
					for (int j = 0; j < name.length; j++){
						System.out.print("entry: " + j + ": " + name[j] + "value: " + value[j] + "\n");
					}
				}

			}

		}

		// wait until all threads have finished
		for (int i = 0; i < smd.length; i++) {
			// Busy-waits until the thread ends.
			while (smd[i].isAlive()) {

			}
		}

		try {
			myiter.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		tom.stopTimeOMat();
	}
	

}
