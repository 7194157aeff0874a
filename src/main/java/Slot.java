/**
 * Numbered slot that starts disabled until enabled is set.
 */
public class Slot {
	int index;
	boolean enabled;
	
	public Slot(int index){
		this.index = index;
		enabled = false;
	}
}
