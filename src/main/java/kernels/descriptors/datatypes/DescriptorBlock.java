/*
 * Groups Descriptor objects under a block id; the id can change later, but the array is set only
 * by the constructor.
 */
package kernels.descriptors.datatypes;

public class DescriptorBlock {
	//Block name or id
    private String str_id;
    private Descriptor[] desc;
    
    public DescriptorBlock(String block_id, Descriptor[] d){
        str_id = block_id;
        desc = d;
    }
    
    public String getStr_id() {
		return str_id;
	}

	public void setStr_id(String str_id) {
		this.str_id = str_id;
	}

	public Descriptor[] getDescriptors(){
        return desc;
    }
    
}
