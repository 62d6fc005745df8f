/*
 * Base for a named text painter: paints a string into bounds and exposes its draw parameters.
 */
package unnamed;

public abstract class SkinElement {
	public abstract void paint(ClipGraphics graphics, Rectangle bounds, String text, int anchor);

	public abstract DrawParams getParams();
}
