package unnamed;

import javax.microedition.lcdui.Image;

/**
 * This class holds a MIDP Image and provides its width and height.
 * 
 */
public final class SizedImage
{
	/**
	 * MIDP image reference
	 */
	public Image image;

	/**
	 * Constructor
	 * 
	 * @param img Source image
	 */
	public SizedImage(Image img)
	{
		image = img;
	}

	public final int getWidth()
	{
		// Both getters read image on each call and throw if it is null.
		return image.getWidth();
	}

	public final int getHeight()
	{
		return image.getHeight();
	}
}
