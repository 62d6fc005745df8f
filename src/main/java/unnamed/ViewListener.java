package unnamed;

/**
 * This interface specifies a listener which receives notifications about UI
 * events.
 */
public interface ViewListener
{
	/**
	 * This is called when an item has changed and is to be shown again.
	 * 
	 * @param item
	 *            The changed item
	 */
	public void itemChanged(ChatSession item);

	/**
	 * This is called when the bounds have changed.
	 * 
	 * @param x
	 *            X coordinate
	 * @param y
	 *            Y coordinate
	 * @param width
	 *            Width
	 * @param height
	 *            Height
	 */
	public void boundsChanged(int x, int y, int width, int height);

	/**
	 * This is called when the selection has moved to another item.
	 * 
	 * @param item
	 *            The selected item
	 */
	public void selectionChanged(ChatSession item);

	/**
	 * This is called when the activation state has changed.
	 * 
	 * @param isNowActive
	 *            New activation state
	 */
	public void onActiveChanged(boolean isNowActive);
}
