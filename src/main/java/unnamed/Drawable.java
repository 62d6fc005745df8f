package unnamed;

/**
 * This abstract class marks a class which can be drawn.
 */
public abstract class Drawable
{
	/**
	 * This method paints the drawable using the given ClipGraphics.
	 * 
	 * @param g
	 *            ClipGraphics to use for painting
	 * @param r
	 *            Determines the visible (i.e. actually painted on) region
	 * @param x
	 *            X coordinate
	 * @param y
	 *            Y coordinate
	 * @param anchor
	 *            Specifies the drawing alignment
	 */
	public abstract void paint(ClipGraphics g, Rectangle r, int x, int y, int anchor);

	public abstract ControlStyle createLayout();
}
