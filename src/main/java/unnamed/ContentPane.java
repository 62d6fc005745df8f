package unnamed;

/**
 * A fill painter: paints the inside of a rectangle.
 */
public abstract class ContentPane {
	public abstract void paint(ClipGraphics g, Rectangle bounds);
}
