package unnamed;

public abstract class ListPainter {

    public abstract void paint(ClipGraphics clipgraphics, Rectangle rectangle);

    public abstract TextStyle getHandle();

    public abstract Rectangle computeBounds(Rectangle rectangle);
}
