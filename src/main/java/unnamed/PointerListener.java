/*
 * Callbacks for pointer press, release and drag at x and y.
 */
package unnamed;

public interface PointerListener
{
    public abstract void pointerPressed(int x, int y);

    public abstract void pointerReleased(int x, int y);

    public abstract void pointerDragged(int x, int y);
}
