/** 
 * Holds a series of path co-ordinates.
 */
public final class Path extends Entity {
    /**
     * Draws nothing. It only carries xs and ys, with count entries.
     */
    public final void paint() {
    }

	//array of path co-ordinates
	public int xs[] = null,
			   ys[] = null;
	//number of path co-ordinates
	public int count = 0;
	

}
