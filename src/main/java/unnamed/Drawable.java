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
	 * @param position
	 *            Position of the visible part within the range
	 * @param range
	 *            Range the position moves in
	 * @param visible
	 *            Length of the visible part
	 */
	public abstract void paint(ClipGraphics g, Rectangle r, int position, int range, int visible);

	/**
	 * Every concrete subclass must supply this alongside paint; null is not excluded here.
	 */
	public abstract ControlStyle createLayout();
}
