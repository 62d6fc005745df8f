package unnamed;

/**
 * The size of a skin control and the layout of its parts for a position, range and visible length.
 */
public abstract class ControlStyle {
	public abstract int getWidth();

	public abstract int getHeight();

	public abstract void fillLayout(Rectangle bounds, int position, int range, int visible, int[] out);
}
