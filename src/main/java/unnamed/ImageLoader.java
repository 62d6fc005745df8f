package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Icons from the jar's /icons folder, kept once loaded; null for a missing icon.
 */
public final class ImageLoader {
	private static Hashtable cache = new Hashtable();

	public static Image loadImage(String name) {
		Image img = (Image) cache.get(name);
		if (img == null) {
			try {
				img = Image.createImage("/icons/" + name + ".png");
				cache.put(name, img);
			} catch (Exception e) {
				Util.log("No icon " + name);
			}
		}
		return img;
	}

	public static void preload(String name) {
		loadImage(name);
	}
}
