/*
 * Abstract painter contract: paint within bounds, supply insets, and compute bounds.
 */
package unnamed;

public abstract class ListPainter {

    public abstract void paint(ClipGraphics g, Rectangle bounds);

    public abstract TextStyle getInsets();

    public abstract Rectangle computeBounds(Rectangle bounds);
}
