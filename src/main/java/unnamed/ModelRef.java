package unnamed;

/**
 * This class holds a reference to a Skin object.
 */
public final class ModelRef
{
	/**
	 * Reference to the model
	 */
	public Skin model;

	/**
	 * Constructor sets the model reference to the given object
	 * 
	 * @param model
	 *            Model reference
	 */
	public ModelRef(Skin model)
	{
		this.model = model;
	}
}
