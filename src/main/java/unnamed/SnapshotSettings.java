package unnamed;

import java.util.Vector;

/**
 * This class holds settings for snapshot capturing. If no encoding was found,
 * an IllegalStateException will be thrown.
 */
public final class SnapshotSettings
{
	public int width = 0;

	public int height = 0;

	public int viewX = 0;

	public int viewY = 0;

	public String encoding = null;

	public long frameTime = 0;

	public String format = "jpg";

	public boolean fullScreen = false;

	public SnapshotSettings() throws IllegalStateException
	{
		// Every failure, including the deliberate one below, ends as an IllegalStateException
		// without a message.
		try
		{
			// Query the system property for possible encodings
			String encodings = System.getProperty("video.snapshot.encodings");
			// Check if the property does not exist
			if (encodings == null)
			{
				throw new IllegalStateException();
			}
			Util.log("video.snapshot.encodings = " + encodings);
			// Attempt to use our preferred encoding
			try
			{
				// Any failure in chooseEncoding, such as a missing platform property, falls back
				// to the full encodings string.
				encoding = chooseEncoding(encodings);
			}
			// Fall back to the full encodings string
			catch (Exception ex)
			{
				encoding = encodings;
			}
			Util.log("Selected encoding = " + encoding);
		}
		// Could not determine the encoding
		catch (Exception ex)
		{
			throw new IllegalStateException();
		}
	}

	/**
	 * This method will pick the most preferred encoding string out of a supplied
	 * set of possible encoding strings.
	 * 
	 * @param encodings
	 *            String containing all possible encodings
	 * @return Selected encoding string
	 */
	private static String chooseEncoding(String encodings)
	{
		if (System.getProperty("microedition.platform").indexOf("JAVASDK") >= 0)
		{
			// We are in the emulator of Sun's toolkit. Prefer a jpg or jpeg
			// entry from a space-separated list, else take its first item; a
			// single entry yields the empty string.
			if (encodings.indexOf(' ') > 0)
			{
				Vector res = Util.split(encodings, ' ');
				for (int i = 0; i < res.size(); i++)
				{
					String rei = ((String) res.elementAt(i)).toLowerCase();
					if (("jpg".equals(rei)) || ("jpeg".equals(rei)))
					{
						return rei;
					}
				}
				// With no jpg or jpeg entry, the first item is used.
				return (String) res.elementAt(0);
			}
			return "";
		}
		// Exact substring matches only, and portrait 480x640 is tried before landscape.
		if (-1 != encodings.indexOf("encoding=jpeg&width=480&height=640"))
		{
			return "encoding=jpeg&width=480&height=640";
		}
		if (-1 != encodings.indexOf("encoding=jpeg&width=640&height=480"))
		{
			return "encoding=jpeg&width=640&height=480";
		}
		return encodings;
	}
}
