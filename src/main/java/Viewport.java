/**
 * Plain record of an id, a value and a grid position.
 */
public final class Viewport {

	public int id = 0;
	public int value;
	public int col;
	public int row;
	
}
