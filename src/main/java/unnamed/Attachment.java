package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * This class stores information about a media file sent with a chat message.
 */
public final class Attachment
{
	/**
	 * File name of the attachment (for getImage)
	 */
	public String name;

	/**
	 * URL where the file for the attachment can be found
	 */
	public String url;

	/**
	 * thumbnail bytes for this attachment
	 */
	public byte[] thumbBytes;

	/**
	 * image shown for this attachment
	 */
	public Image image;

	/**
	 * state describes how this attachment is being shown. For example if it is
	 * downloading.
	 */
	public int state;

	/**
	 * progress describes download progress from 0 to 100
	 */
	public int progress = 0;

	/**
	 * Built on the first getKey call and never reset, so changing name afterwards does not change
	 * the key.
	 */
	private String cachedKey;

	/**
	 * Constructor. Constructs a new Attachment
	 * 
	 * @param name
	 *            name
	 * @param url
	 *            url
	 */
	public Attachment(String name, String url)
	{
		this.name = name;
		this.url = url;
		this.state = 0;
	}

	/**
	 * Returns this attachment in XML format.
	 * 
	 * @return The XML representation of this attachment.
	 */
	public final String toString()
	{
		String thumb = null;
		// Thumbnails of 2500 bytes or more are left out of the XML entirely; smaller ones are
		// Base64-encoded inline.
		if (thumbBytes != null && thumbBytes.length < 2500)
		{
			thumb = "\t\t<thumb>" + new String(Base64.encode(thumbBytes)) + "</thumb>\n";
		}
		else
		{
			thumb = "";
		}
		return "\t<attachment>\n" + "\t\t<name>" + Util.escapeXml(name) + "</name>\n" + "\t\t<URL>"
				+ Util.escapeXml(url) + "</URL>\n" + thumb + "\t</attachment>\n";
	}

	/**
	 * used to make this attachment show download related stuff in UI.
	 * 
	 * @param state
	 *            new state; values other than 0-3 and 11-13 are ignored
	 */
	public final void setState(int state)
	{
		Util.log("Attachment::setState name:" + name + " state:" + state);
		// The call is logged before the check, so ignored values still show up in the log.
		switch (state)
		{
		case 0:
		case 1:
		case 2:
		case 3:
		case 11:
		case 12:
		case 13:
			this.state = state;
			break;
		default:
		}
	}

	/**
	 * Without an assigned image, this loads by name on every call; the loaded image is not stored
	 * in the image field.
	 */
	public final Image getImage()
	{
		if (image == null)
		{
			return ImageLoader.loadImage(name);
		}
		return image;
	}

	public final String getKey()
	{
		if (cachedKey != null)
		{
			return cachedKey;
		}
		// Joins the object's hash code and the name. For example, hash 4711 and name "a.jpg" give
		// "4711/a.jpg".
		cachedKey = hashCode() + "/" + name;
		return cachedKey;
	}

	/**
	 * Returns the text after the last '/'. For example, "dir/pic.png" gives "pic.png" and "dir/"
	 * gives "". A name with no '/' gives null, not the name itself.
	 */
	public static final String getFileName(String fileAndPath)
	{
		int sep;
		if ((sep = fileAndPath.lastIndexOf('/')) >= 0)
		{
			return fileAndPath.substring(sep + 1);
		}
		return null;
	}

	/**
	 * This method will turn a Vector of attachment paths into a human-readable
	 * string, used for status messages and the like.
	 * 
	 * @param attachments
	 *            Vector of paths selected by the user
	 * @return Human-readable string describing this set of attachments
	 */
	public static String describeAttachments(Vector attachments)
	{
		String res = null;
		// This branch also handles an empty Vector, which gets the plural pictures text because no
		// entry is found that is not a picture.
		if (attachments.size() != 1)
		{
			boolean files = false;
			for (Enumeration en = attachments.elements(); en.hasMoreElements();)
			{
				String path = (String) en.nextElement();
				int kind = BrowserUi.getKind(path);
				if (kind != 1)
				{
					files = true;
					break;
				}
			}
			if (files)
			{
				res = UiTexts.getText("SMStextPersonalWithFiles");
			}
			else
			{
				res = UiTexts.getText("SMStextPersonalWithPictures");
			}
		}
		else
		{
			int singleKind = BrowserUi.getKind((String) attachments.elementAt(0));
			if (singleKind == 1)
			{
				res = UiTexts.getText("SMStextPersonalWithPicture");
			}
			else
			{
				res = UiTexts.getText("SMStextPersonalWithFile");
			}
		}
		return res;
	}

	/**
	 * Converts a message text into a human-readable string describing a set of
	 * attachments by detecting them using a '|' delimiter.
	 * 
	 * @param message
	 *            Message content
	 * @param offline
	 *            whether the offline texts are used for a single attachment
	 * @return Human-readable string describing attachments in a message
	 */
	public static String describeMessage(String message, boolean offline)
	{
		String result = null, part = null;
		int pictures = 0, total = 0, index = 0;
		int pos;
		// Splits on '|' and counts every piece, including empty ones. For example, "a.jpg|b.txt"
		// counts 2, "a|" counts 2, and "" counts 1.
		do
		{

			String sub = message.substring(index);
			pos = sub.indexOf("|");
			if (pos != -1)
			{
				part = sub.substring(0, pos);
				index += pos + 1;
			}
			else
			{
				part = sub.substring(0, sub.length());
			}
			int kind = BrowserUi.getKind(part);
			if (kind == 1)
			{
				pictures++;
			}
			total++;
		}
		while (pos != -1);
		// The offline flag only affects the texts for a single attachment.
		if (total == 1)
		{
			if (pictures == total)
			{
				if (offline)
				{
					result = UiTexts.getText("SMStextPersonalWithPictureOffline");
				}
				else
				{
					result = UiTexts.getText("SMStextPersonalWithPicture");
				}
			}
			else
			{
				if (offline)
				{
					result = UiTexts.getText("SMStextPersonalWithFileOffline");
				}
				else
				{
					result = UiTexts.getText("SMStextPersonalWithFile");
				}
			}
		}
		else
		{
			if (pictures == total)
			{
				result = UiTexts.getText("SMStextPersonalWithPictures");
			}
			else
			{
				result = UiTexts.getText("SMStextPersonalWithFiles");
			}
		}
		return result;
	}

}
