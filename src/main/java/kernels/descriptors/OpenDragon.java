package kernels.descriptors;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import org.openscience.cdk.DefaultChemObjectBuilder;
import org.openscience.cdk.Molecule;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.io.iterator.IteratingMDLReader;

import tools.TimeOMat;

/**
 * Computes molecular descriptors for the molecules of an SD file and writes them
 * in ARFF format (see weka) and in an attribute-value format.
 */
public class OpenDragon
{
	// the missing label warning is printed only once
	private static boolean label_warning = false;

	/**
	 * Takes the SD file name and the label property name as two separate strings instead of a
	 * String[] array, so the JVM cannot launch it directly. CDK errors are printed and not
	 * rethrown.
	 */
	public static void main(String sdfile, String label) throws InterruptedException
	{
		try {
			convertSD(sdfile, label);
		} catch (CDKException e) {
			e.printStackTrace();
		}
	}

	
	/** Generates an ARFF file and an attribute-value file
	 * from an SD file.
	 * 
	 * @param sd_file
	 * @param label
	 * @throws CDKException
	 * @throws InterruptedException
	 */
	private static void convertSD(String sd_file, String label)
			throws CDKException, InterruptedException
	{

		
		BufferedReader sdfile = null;
		try {
			// A missing input file ends the whole JVM with status 1, not just this call.
			sdfile = new BufferedReader(new FileReader(new File(sd_file)));
		} catch (FileNotFoundException e) {
			System.err.println("MDL SD file " + sd_file + " was not found. Please check the file name.");
			System.exit(1);
		}

		
		/* create attribute-value and arff file (see weka)*/
		
		String str_t_filename = sd_file.replace(".sdf", "");
		// Every ".sdf" in the path is removed, so "data/set.sdf" gives
		// "data/set.lp.oddescriptors.att" and "data/set.oddescriptors.arff". A name without ".sdf"
		// keeps its full text, e.g. "set.txt.oddescriptors.arff".
		File attFile = new File(str_t_filename + ".lp" + ".oddescriptors.att");
		FileWriter attWriter = null;
		try {
			attWriter = new FileWriter(attFile);
		} catch (IOException e1) {
			e1.printStackTrace();
			System.exit(1);
		}
		File arffFile = new File(str_t_filename + ".oddescriptors" + ".arff");
		FileWriter arffWriter = null;
		try {
			arffWriter = new FileWriter(arffFile);
			// Only comments and @RELATION are written here. The @ATTRIBUTE lines follow after the
			// first molecule whose descriptors compute, because only then are the feature names
			// known.
			arffWriter.append("%\n");
			arffWriter.append("% molecular properties of " + sd_file + "\n");
			arffWriter.append("% this file contains molecular descriptors computed by JOELib2 and the CDK\n");
			arffWriter.append("%\n");
			arffWriter.append("% authors: Alex Sample, Robin Example\n");
			arffWriter.append("% Example University, Exampleland\n");
			arffWriter.append("%\n");
			arffWriter.append("%\n");
			arffWriter.append("@RELATION 'molecule'\n");
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(1);
		}
		
		
		
		IteratingMDLReader myiter = new IteratingMDLReader(sdfile, DefaultChemObjectBuilder.getInstance());

		SuperMolecularDescriptor smd = new SuperMolecularDescriptor();

		TimeOMat tom = new TimeOMat();
		// p counts every molecule read, starting at 1 and including skipped ones, so the numbers
		// in messages and in m_skipped match positions in the SD file.
		int p = 0;
		boolean headerWritten = false;
		int n_error = 0;
		ArrayList<Integer> m_skipped = new ArrayList<Integer>();
		
		while (myiter.hasNext()) {
			p++;
			
			Molecule mol = (Molecule) myiter.next();
			
			
			try{
				// Only probes for the label: a missing property makes get return null and toString
				// throw. label_warning is static, so the warning appears once per JVM, not once
				// per file.
				mol.getProperties().get(label).toString();
			}catch (Exception e){
				if (!label_warning){
					System.err.println("WARNING: Specified label " + label + " was not found, please check this.");
					label_warning = true;
				}
			}

			
			System.out.println("> Processing molecule:\t" + p);

			try {
				smd.computeDescriptors(mol);
			} catch (Exception e) {
				// skip molecules whose descriptors cannot be computed
				System.err
						.println("An error occurred while computing the descriptors. Skipping molecule: ("
								+ p + ") " + mol.getProperties().get("Title"));
				m_skipped.add(p);
				n_error++;
				continue;
			}
			
			/* Init feature names in Weka format once, using the first
			 * successfully processed molecule.*/
			if (headerWritten == false) {
				String[] desc = smd.getAllFeatureNames();
				try {
					for (int j = 0; j < desc.length; j++) {
						arffWriter.append("@ATTRIBUTE " + desc[j] + " NUMERIC " + "\n");
					}
					// The label is the last column, so every data row below ends with it after all
					// feature values.
					arffWriter.append("@ATTRIBUTE " + label + " NUMERIC\n");
					arffWriter.append("@DATA\n");
				} catch (IOException e) {
					e.printStackTrace();
				}
				headerWritten = true;
			}
			
			/** Do not forget that a bad molecule may be not supported by the descriptor computation and
			 * so this could produce null values. But this is handled by catching the exception. (no need to break regularity)*/
			Double[] values;
			try{
				values = smd.getAllFeatureValues();
			} catch (Exception e){
				// Dropped without a message and not counted in n_error or m_skipped.
				continue;
			}
			try {
				/* add targets to instance*/
				try {
					// Each att line starts with the label, or "?" when the property is missing,
					// followed by " index:value" pairs.
					attWriter.append(mol.getProperties().get(label).toString());
				} catch (RuntimeException e) {
					attWriter.append("?");
				}
				
				/* loop over molecule descriptors and write them into the att 
				 and arff file*/
				arffWriter.append("% NAME OF MOLECULE " + p + ": " +  mol.getProperty("Title") + "\n");
				for (int j = 0; j < values.length; j++) {
					// Double.equals, unlike ==, treats NaN as equal to NaN, so this comparison
					// does detect NaN.
					if(!(values[j].equals(Double.NaN))){
						// Indices are 1-based and NaN values are left out of the att line, so a
						// gap in the indices marks a missing value. The ARFF row writes "?"
						// instead to keep its columns aligned. Values keep four decimals: 3.14159
						// * 10000 = 31415.9, rounded to 31416, divided back to 3.1416.
						attWriter.append( " " + (j + 1) + ":" + Math.round((values[j]) * 10000.0 )/(10000.0) + "\t");
						arffWriter.append((Math.round((values[j]) * 10000.0 ))/(10000.0) + ", ");
					}
					else{
						arffWriter.append(" ?, ");
					}
				}
				attWriter.append("\n");
				
				/* Write also label information int the arff*/
				try{
					arffWriter.append(mol.getProperties().get(label).toString());
				}catch (Exception e){
					arffWriter.append("?");
				}
				arffWriter.append("\n");
				
			} catch (Exception e) {
				e.printStackTrace();
				System.err.println("Something went wrong while writing the ARFF and LIBSVM file.");
			}

		}

		try {
			attWriter.close();
			arffWriter.close();
			myiter.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		
		
		tom.stopTimeOMat();
		
		/* print warning in case that are skipped molecules*/
		if (n_error > 0){
			System.err.println("Total number of molecules skipped due to errors: " + n_error);
			System.out.println("\nSequence of skipped instances:");
			for (int i = 0; i < m_skipped.size();i++){
				System.out.println(m_skipped.get(i));
			}
		}

	}
	
	
	
	/** Computes the descriptors of all molecules in an SD file and
	 * returns them as a String in ARFF format.
	 * 
	 * @param f
	 * @param label
	 * @throws CDKException
	 * @throws InterruptedException
	 */
	public static String convertSD2WEKAString(File f, String label)
			throws CDKException, InterruptedException
	{

		// Builds the whole ARFF text in memory; nothing is written to disk.
		BufferedReader sdfile = null;


		

		try {
			// A missing file exits the JVM with status 1.
			sdfile = new BufferedReader(new FileReader(f));
		} catch (FileNotFoundException e) {
			System.err.println("File not found");
			System.exit(1);
		}

		StringBuffer sb = new StringBuffer();
		try {
			// write header with information about the file used.
			sb.append("%\n");
			// getCanonicalPath may throw IOException; then the remaining header lines, including
			// @RELATION, are not appended.
			sb.append("% molecular properties of " + f.getCanonicalPath() + "\n");
			sb.append("% this file contains molecular descriptors computed using JOELib2 and the CDK\n");
			sb.append("%\n");
			sb.append("% author: Alex Sample\n");
			sb.append("% Example University, Exampleland\n");
			sb.append("%\n");
			sb.append("%\n");
			sb.append("@RELATION 'molecule'\n");
		} catch (IOException e) {
			e.printStackTrace();
		}

		IteratingMDLReader myiter = new IteratingMDLReader(sdfile,
				DefaultChemObjectBuilder.getInstance());

		SuperMolecularDescriptor smd = new SuperMolecularDescriptor();

		int p = 0;

		boolean headerWritten = false;
		while (myiter.hasNext()) {
			
			// p is printed before it is incremented, so numbering here starts at 0, unlike
			// convertSD.
			System.out.println("> descriptors of mol_i:" + p);
			p++;
			Molecule mol = (Molecule) myiter.next();

			try {
				smd.computeDescriptors(mol);
			} catch (Exception e) {
				// skip molecules whose descriptors cannot be computed
				System.err
				.println("An error occurred while computing the descriptors. Skipping molecule: "
						+ mol.getProperties().get("Title"));
				// Skipped molecules are neither counted nor reported beyond this message.
				continue;

			}

			/* Init feature names in Weka format once, using the first
			 * successfully processed molecule.*/
			if (headerWritten == false) {
				// Column order differs from convertSD: a leading mol_name STRING column, then the
				// features, then a column always named "label" whatever the label argument is.
				sb.append("@ATTRIBUTE mol_name STRING\n");
				String[] desc = smd.getAllFeatureNames();
				for (int j = 0; j < desc.length; j++) {
					sb.append("@ATTRIBUTE " + desc[j] + " NUMERIC "
							+ "\n");
				}
				sb.append("@ATTRIBUTE label NUMERIC\n");
				sb.append("@DATA\n");
				headerWritten = true;
			}
			
			/** Do not forget that a bad molecule may be not supported by the descriptor computation and
			 * so this could produce null values. But this is handled by catching the exception. (no need to break regularity)*/
			Double[] values;
			try{
				values = smd.getAllFeatureValues();
			} catch (Exception e){
				// Dropped without a message.
				continue;
			}
			try {
				
				/* add name of molecule in quotas */
				sb.append("\"" + mol.getProperty("Title") + "\"" + ", ");

				/* single descriptors */
				for (int j = 0; j < values.length; j++) {
					if(!values[j].equals(Double.NaN)){
						sb.append((Math.round((values[j]) * 10000.0 ))/(10000.0) + ", ");
					}
					else{
						if (j < values.length-1){
							sb.append(" ?, ");
						}
						else{
							// the label still follows the last descriptor
							sb.append(" ?, ");
						}
					}
				}
				
				/* add targets to instance*/
				try{
					sb.append(mol.getProperties().get(label).toString());
				}catch (Exception e){
					sb.append("?");
				}
				
				
				
				sb.append("\n");
				
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		try {
			myiter.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return sb.toString();
	}

}
