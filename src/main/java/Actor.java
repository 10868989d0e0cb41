/**
 * Plain enemy record: kind, state (0 hides it), cell and pixel position.
 */
public final class Actor {

	public byte kind;
	public int state;
	public int col;
	public int row;
	public int x;
	public int y;

}
