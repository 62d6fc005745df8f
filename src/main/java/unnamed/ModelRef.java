package unnamed;

/**
 * This class holds a reference to a Skin object.
 */
public final class ModelRef
{
	/**
	 * Reference to the skin
	 */
	public Skin skin;

	/**
	 * Constructor sets the skin reference to the given object
	 * 
	 * @param skin
	 *            Skin reference
	 */
	public ModelRef(Skin skin)
	{
		// The skin is stored as given; null is accepted.
		this.skin = skin;
	}
}
