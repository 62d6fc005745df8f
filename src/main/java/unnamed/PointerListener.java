package unnamed;

public interface PointerListener
{
    public abstract void pointerPressed(int i, int j);

    public abstract void pointerReleased(int i, int j);

    public abstract void pointerDragged(int i, int j);
}
