package kernels.descriptors.tools;

/**
 * Values of main constants of the package where they
 * can be changed
 *
 */
public class Constants {
	/**
	 * Shared mutable default; every user sees any change made here.
	 */
	public static double GAMMA = 12.5;
	public static double[] INDIVIDUAL_GAMMA;
}
