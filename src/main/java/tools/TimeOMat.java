/*
 * Times elapsed wall-clock milliseconds since construction or reset and prints them.
 */
package tools;

public class TimeOMat {
	private long start;
	private String strClass = "[TIME-O-MAT] ";
	
	public TimeOMat(){
		start = System.currentTimeMillis();
	}
	
	public void stopTimeOMat(){
		long stop = System.currentTimeMillis();
		double t = stop - start;
		System.out.println(strClass + "TIME: " + t + " ms");
		// Converts to minutes: 90000 ms gives 1.5, which Math.round makes 2.
		System.out.println(strClass + "That is approximately: "+ Math.round((t/1000.0/3600.0)*60.0) + " min");
	}
	
	public void reset(){
		start = System.currentTimeMillis();
	}
}
