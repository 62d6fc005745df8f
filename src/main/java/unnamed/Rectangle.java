/*
 * Mutable box holding a position and a size, with a copy constructor and a text form for logging.
 */
package unnamed;

public final class Rectangle {
    public int x;
    public int y;
    public int width;
    public int height;

    public Rectangle (int x, int y, int width, int height)
    {
        // Integer.MIN_VALUE is refused for x or y. Width and height are not checked, and the copy
        // constructor skips this check.
        if (x == Integer.MIN_VALUE || y == Integer.MIN_VALUE) {
            throw new IllegalArgumentException ("NA param not allowed as X or Y argument");
        } else {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }
    }

    public Rectangle(Rectangle r)
    {
        this.x = r.x;
        this.y = r.y;
        this.width = r.width;
        this.height = r.height;
    }

    public String toString()
    {
        return "x: " + this.x + ' ' + "y: " + this.y + ' ' + "w: " + this.width + ' ' + "h: " + this.height;
    }
}
