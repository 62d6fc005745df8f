/*
 * Builds a titled form showing optional text, with an optional centered logo above it, while
 * carrying a caller's object and label for later use.
 */
package unnamed;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;

public final class ContentForm extends Form
{
	public Object data;

	public String label;

	public ContentForm(String title, String text, Object data, String label)
	{
		super(title);
		if (text != null)
		{
			this.append(text);
		}
		this.data = data;
		this.label = label;
	}

	public ContentForm(String title, String text, Object data, String label, Image logo)
	{
		super(title);
		// A null logo or text simply adds no item.
		if (logo != null)
		{
			this.append(new ImageItem(null, logo, ImageItem.LAYOUT_CENTER, null));
		}
		if (text != null)
		{
			this.append(text);
		}
		this.data = data;
		this.label = label;
	}
}
