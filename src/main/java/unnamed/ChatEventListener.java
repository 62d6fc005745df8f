package unnamed;

/**
 * This interface specifies a set of key event handlers. It is implemented by
 * controls which want to process the incoming key events.
 */
public interface ChatEventListener
{
	/**
	 * This is invoked when a key has been pressed.
	 * 
	 * @param keyCode
	 *            Code of the key
	 */
	public void keyPressed(int keyCode);

	/**
	 * This is invoked when a key has been repeated as it is being held
	 * continuously.
	 * 
	 * @param keyCode
	 *            Code of the key
	 */
	public void keyRepeated(int keyCode);

	/**
	 * This is invoked when a key has been released.
	 * 
	 * @param keyCode
	 *            Code of the key
	 */
	public void keyReleased(int keyCode);
}
