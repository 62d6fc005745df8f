/*
 * Loads the current skin and its emoticon images and shares them through a lazily created single
 * instance. loadStartupSkin measures the full-screen width with a throwaway splash canvas, then
 * loads the skin path last stored in Settings, preferring a small variant on narrow screens and
 * falling back to the bundled default. Each load rebuilds the emoticon icons and the text-to-icon
 * table, records the path back in Settings, wraps the manager in a new Skin and passes it to every
 * registered DataListener. Lookup methods read the painter, font and scroll bar tables held in the
 * inherited fields.
 */
package unnamed;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SkinManager extends SkinLoader {
	public Hashtable emoticons;

	public static SkinManager instance;

	private Vector listeners = new Vector();

	private String skinPath;

	public Skin skin;

	private int screenWidth;

	public static boolean initialized = false;

	public static Class ownerClass;

	/**
	 * Creates the instance on first use, locking on ownerClass, which defaults to
	 * SkinManager.class; once initialized is set the lock is skipped.
	 */
	public static SkinManager getInstance() {
		if (!initialized) {
			Class cls = null;
			if (ownerClass == null) {
				cls = SkinManager.class;
				ownerClass = cls;
			} else {
				cls = ownerClass;
			}

			synchronized (cls) {
				if (instance == null) {
					instance = new SkinManager();
				}
				initialized = true;
			}
		}

		return instance;
	}

	/**
	 * Adding a listener already present (by equals) does nothing.
	 */
	public final void addListener(DataListener l) {
		synchronized (this) {
			if (!listeners.contains(l)) {
				listeners.addElement(l);
			}
		}
	}

	/**
	 * The splash canvas is not shown here; it is built so screenWidth is read in full-screen mode
	 * before the skin is chosen, since loadSkin uses it to pick a small variant.
	 */
	public final void loadStartupSkin() {
		Displayable splashScreen = new Canvas() {
			public Image splash;

			{
				setFullScreenMode(true);

				try {
					// Screens 176 pixels wide or less get the small splash; a failed load is only
					// logged and leaves splash null.
					if (getWidth() <= 176) {
						splash = Image.createImage("/skins/splash_small.png");
					} else {
						splash = Image.createImage("/skins/splash.png");
					}
				} catch (Exception e) {
					Util.log(e.getMessage(), e);
				}
				setFullScreenMode(true);
			}

			public final void paint(Graphics g) {
				// The fixed 1000x1000 area covers the whole screen on any display up to that size.
				g.setClip(0, 0, 1000, 1000);
				g.setColor(0);
				g.fillRect(0, 0, 1000, 1000);
				g.drawImage(splash, this.getWidth() / 2, this.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
			}
		};

		screenWidth = splashScreen.getWidth();
		splashScreen.getHeight();

		loadSkin(Settings.getLastSkin());
	}

	/**
	 * Shows a splash canvas built the same way as in loadStartupSkin.
	 */
	public final void showSplashOn(Display display) {
		display.setCurrent(new Canvas() {
			public Image splash;

			{
				setFullScreenMode(true);

				try {
					if (getWidth() <= 176) {
						splash = Image.createImage("/skins/splash_small.png");
					} else {
						splash = Image.createImage("/skins/splash.png");
					}
				} catch (Exception e) {
					Util.log(e.getMessage(), e);
				}
				setFullScreenMode(true);
			}

			public final void paint(Graphics g) {
				g.setClip(0, 0, 1000, 1000);
				g.setColor(0);
				g.fillRect(0, 0, 1000, 1000);
				g.drawImage(splash, this.getWidth() / 2, this.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
			}
		});
	}

	private void loadSkin(String path) {
		InputStream is = null;
		try {
			if (path == null) {
				path = "/skins/default.ski";
			}
			// Small screens prefer a "_small" variant of the skin
			if (screenWidth != 0 && screenWidth <= 176) {
				// For "/skins/blue.ski" the small name becomes "/skins/blue_small.ski"; if that
				// resource is missing the original path is tried.
				int p = path.indexOf(".ski");
				if (p <= 0) {
					p = path.length() - 1;
				}
				String smallSkin = path.substring(0, p) + "_small";
				if (p <= path.length() - 1) {
					smallSkin += path.substring(p);
				}
				is = getClass().getResourceAsStream(smallSkin);
				if (is == null) {
					is = getClass().getResourceAsStream(path);
				}
			} else {
				is = getClass().getResourceAsStream(path);
			}
			// If neither name exists, the default skin path is used.
			if (is == null) {
				path = "/skins/default.ski";
				is = getClass().getResourceAsStream(path);
			}
			Util.log("Using skin:" + path);
			System.err.println("Using skin:" + path);
			// Icons are loaded after clear() and before the skin stream is read; mapEmoticons runs
			// last and looks the icons up by name.
			clear();
			loadEmoticonIcons();
			loadSkin(is);
			skinPath = path;
			Settings.setLastSkin(skinPath);
			mapEmoticons();
		} catch (Exception e) {
			e.printStackTrace();
			if (!"/skins/default.ski".equals(path)) {
				loadSkin((String) null);
			}
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
		}
		// Runs after both success and failure, so when the default was retried the listeners are
		// notified by the nested call and again here.
		skin = createSkin();
		notifyListeners(skin);
	}

	/**
	 * Creates the lookup tables that the loader fills, with small initial capacities.
	 */
	public SkinManager() {
		images = new Hashtable(20);
		textFonts = new Hashtable(10);
		borderPainters = new Hashtable(10);
		fillPainters = new Hashtable(10);
	}

	public final Drawable getScrollBar(String name) {
		return (Drawable) scrollBars.get(name);
	}

	/**
	 * All listeners receive the same ModelRef, in registration order, while the manager's lock is
	 * held, so addListener waits until they return.
	 */
	private void notifyListeners(Skin skin) {
		synchronized (this) {
			ModelRef ref = new ModelRef(skin);
			DataListener l;
			for (int i = 0; i < listeners.size(); i++) {
				l = (DataListener) listeners.elementAt(i);
				l.onSkinChanged(ref);
			}
		}
	}

	private Skin createSkin() {
		return new Skin(this);
	}

	public final SkinElement getTextPainter(String name) {
		return (SkinElement) textFonts.get(name);
	}

	public final ListPainter getBorderPainter(String name) {
		return (ListPainter) borderPainters.get(name);
	}

	public final ContentPane getFillPainter(String name) {
		return (ContentPane) fillPainters.get(name);
	}

	/**
	 * Each row pairs the name used as the image key with the icon file under /icons; an icon that
	 * fails to load is logged and skipped while the rest still load.
	 */
	private void loadEmoticonIcons() {
		String[][] images = {{"Angry", "iangry"}, {"Crying", "icrying"}, {"Embarassed", "iemb"},
							 {"Happy", "ihappy"}, {"Kiss", "ikiss"}, {"Sad", "isad"},
							 {"Squiggle", "isqu"}, {"Sun", "isun"}, {"Surprissed", "isur"},
							 {"Tongue", "iton"}, {"VHappy", "ivhappy"}, {"Wink", "iwink"}};
		Image image = null;

		for (int i = 0; i < images.length; i++) {
			try {
				image = Image.createImage("/icons/" + images[i][1] + ".png");
				this.images.put(images[i][0], image);
			} catch (Exception e) {
				System.out.println("/icons/" + images[i][1] + ".png");
				Util.log("Exception while loading emot icons!");
				Util.log("Could not load file: " + images[i][1]);
			}
		}
	}

	/**
	 * Each row gives an icon name and the text codes that show it, so ":)" and ":-)" both map to
	 * the Happy image. The table is reused and emptied first on later loads.
	 */
	private void mapEmoticons() {
		String[][] emotIcons = {{"Angry", ":@", ":-@"}, {"Crying", ":'("}, {"Embarassed", ":$", ":-$"},
								{"Happy", ":)", ":-)"}, {"Kiss", ":-*", ":*"}, {"Sad", ":<", ":-<", ":(", ":-("},
								{"Squiggle", ":S", ":-S"}, {"Sun", "B-)", "B)"}, {"Surprissed", ":-O", ":-o"},
								{"Tongue", ":P", ":p", ":-p", ":-P"}, {"VHappy", ":d", ":D", ":-d", ":-D"},
								{"Wink", ";)", ";-)"}};
		Image image = null;

		if (emoticons == null) {
			emoticons = new Hashtable();
		} else {
			emoticons.clear();
		}

		for (int i = 0; i < emotIcons.length; i++) {
			image = getImage(emotIcons[i][0]);
			for (int t = 1; t < emotIcons[i].length; t++) {
				emoticons.put(new String(emotIcons[i][t]), image);
			}
		}
	}

	public final int getScreenWidth() {
		return screenWidth;
	}

	private static Class loadClass(String val) {
		try {
			return Class.forName(val);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

}
