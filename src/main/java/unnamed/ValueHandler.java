package unnamed;

/**
 * Single-method callback that receives an int.
 */
public interface ValueHandler
{
	/**
	 * Receives a value.
	 * 
	 * @param value
	 *            Associated value.
	 */
	public void onValue(int value);
}
