/*
 * Holds one named feature with parallel arrays of subfeature names and values, filled through
 * setters after the empty constructor and read back or printed.
 */
package kernels.descriptors.datatypes;

public class Descriptor {
	
	//Description of the main feature				
    private String descriptor_description;
    private String[] subfeature_name;
    private Double[] subfeature_value;
       
    public Descriptor() {
    }
	
	public String getDescriptor_description() {
		return descriptor_description;
	}
	
	/**
	 * Requires setSubfeature_value to have been called first; the size counts the values array,
	 * not the names.
	 */
	public int getSize(){
		return subfeature_value.length;
	}

	public void setDescriptor_description(String descriptor_description) {
		this.descriptor_description = descriptor_description;
	}

	public String[] getSubfeature_name() {
		return subfeature_name;
	}

	public Double[] getSubfeature_value() {
		return subfeature_value;
	}
	
	public void setSubfeature_name(String[] subfeature_name) {
		this.subfeature_name = subfeature_name;
	}
	
	public void setSubfeature_value(Double[] subfeature_value) {
		this.subfeature_value = subfeature_value;
	}
	
	public void printInfo(){
        System.out.println("MAIN FEATURE DESCRIPTION: " + descriptor_description);
    	// Walks the names and reads values at the same index, so both arrays must be set and
    	// values must be at least as long as names.
    	for(int i = 0; i<subfeature_name.length; i++){
    		System.out.println("SUBFEATURE DESCRIPTION: " + subfeature_name[i]);
    		System.out.println("SUBFEATURE VALUE: " + subfeature_value[i]);
    	}
    }
}
