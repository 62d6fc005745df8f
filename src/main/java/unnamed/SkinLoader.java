/*
 * Builds a skin from a package of named entries. loadSkin reads each entry, keeps images by name,
 * sets other bytes aside, and passes the last XML entry to loadDefinition. loadDefinition walks
 * the root's children in order and fills public tables of border, fill and text painters, icons,
 * shaders and scrollbars. Because of that order, an element can only use painters or shaders
 * defined above it. Images come from the package first, otherwise from class resources through the
 * caching getImage. Any parse failure is printed and rethrown as a RuntimeException.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/*
 * Class for loading skins.
 * A skin package holds images, raw data and a xml skin definition. The definition describes:
 * 		-Border, fill and text painters (system or bitmap fonts)
 * 		-Shaders: color operations applied to an image when it's being loaded in memory
 * 		-Icons, clones of painters and scrollbars
 */

public class SkinLoader {
	/**
	 * Keys here are package entry names, resource paths or icon names; getImage also caches
	 * resource images here.
	 */
	public Hashtable images = new Hashtable();
	public Hashtable textFonts = new Hashtable();
	public Hashtable borderPainters = new Hashtable();
	public Hashtable fillPainters = new Hashtable();
	public Hashtable shaders = new Hashtable();
	public Hashtable scrollBars = new Hashtable();
	
	/**
	 * Holds package entries that are neither images nor XML, such as the bitmap font definitions
	 * that parseBitmapFont reads. It is emptied after a definition loads.
	 */
	private Hashtable rawData = new Hashtable();
	public int revision;
	
	// loadDefinition() Load a XML skin description file
	public final void loadDefinition(String xml) {
		XmlElement xmlRoot = new XmlElement();
		try {
			xmlRoot.parse(xml);
			
			Vector children = xmlRoot.children;
			
			for (int u = 0; u < children.size(); u++) {
				XmlElement xmlEl = (XmlElement) children.elementAt(u);
				// Top-level tags are compared in lower case here, while children inside elements
				// are matched by exact, case-sensitive tag.
				String tag = xmlEl.tag.toLowerCase();
				
				// Paintables
				if (tag.equals("borderpainter")) {
					String border_workmode = xmlEl.getAttribute("workmode");
					if (border_workmode == null)
						throw new Exception("No workmode defined for element at line:" + xmlEl.line);
					
					String l_workmode = border_workmode.toLowerCase();
					TiledBorderPainter tbp = null;
						
					// Workmode "none" skips the element. Any other unknown workmode also adds
					// nothing, because tbp stays null.
					if (l_workmode.equals("tiled")) tbp = parseTiledBorder(xmlEl);
					else if (l_workmode.equals("none"))
						continue;
						
					if (tbp != null) borderPainters.put(xmlEl.getAttribute("name"), tbp);
				}
					
				else if (tag.equals("fillpainter")) {
					String fill_workmode = xmlEl.getAttribute("workmode");
					if (fill_workmode == null)
						throw new Exception("No workmode defined for element at line:" + xmlEl.line);
					
					String l_workmode = fill_workmode.toLowerCase();
					TiledFillPainter tfp = null;
						
					if (l_workmode.equals("tiled")) tfp = parseTiledFill(xmlEl);
					if (tfp != null) fillPainters.put(xmlEl.getAttribute("name"), tfp);
				}
				
				else if (tag.equals("textpainter")) {
					String text_workmode = xmlEl.getAttribute("workmode");
					if (text_workmode == null)
						throw new Exception("No workmode defined for element at line:" + xmlEl.line);
					
					String l_workmode = text_workmode.toLowerCase();
					SkinElement font = null;
						
					if (l_workmode.equals("systemfont")) font = parseSystemFont(xmlEl);
					else if (l_workmode.equals("bitmapfont")) font = parseBitmapFont(xmlEl);
					if (font != null) textFonts.put(xmlEl.getAttribute("name"), font);
				}
				
				// Images
				else if (tag.equals("icon")) {
					String name = xmlEl.getAttribute("name");
					if (name == null)
						throw new Exception("No name defined for element at line:" + xmlEl.line);
					
					String src = xmlEl.getAttribute("src");
					if (src == null)
						throw new Exception("No src defined for element at line:" + xmlEl.line);
					
					// Get the image
					Image img = getImage(src);
					
					// Apply the shader
					if (xmlEl.getChildCount() != 0) {
						XmlElement shader = (XmlElement) xmlEl.children.elementAt(0);
						ImageFilter filt = parseShaderChain(shader);
						img = filt.filter(img);
					} else
						images.remove(src);
					
					// With a child, that first child is used as the shader chain, and the filtered
					// image is stored under the icon name while the source stays cached under src.
					// Without a child, the src entry is removed and the unfiltered image lives on
					// under the icon name only.
					images.put(name, img);
				}
				
				// Shaders
				else if (tag.equals("shader")) {
					String shader_workmode = xmlEl.getAttribute("workmode");
					if (shader_workmode == null)
						throw new Exception("No workmode defined for element at line:" + xmlEl.line);
					
					String l_workmode = shader_workmode.toLowerCase();
					ImageFilter shader = null;
					
					// Single shaders
					if (l_workmode.equals("transparency")) shader = parseTransparency(xmlEl);
					else if (l_workmode.equals("colorize")) shader = parseColorize(xmlEl);
					// Stored by name so that later ApplyShader nodes can link this shader into
					// chains.
					if (shader != null) shaders.put(xmlEl.getAttribute("name"), shader);
				}
				
				// Clone patterns
				else if (tag.equals("clone")) {
					parseClone(xmlEl);
				}
				
				// Scrollbars
				else if (tag.equals("scrollbar")) {
					String scrollbar_workmode = xmlEl.getAttribute("workmode");
					if (scrollbar_workmode == null)
						throw new Exception("No workmode defined for element at line:" + xmlEl.line);
					
					String l_workmode = scrollbar_workmode.toLowerCase();
					ScrollBar sb = null;
					
					if (l_workmode.equals("vertical")) sb = parseScrollBar(xmlEl);
					if (sb != null) scrollBars.put(xmlEl.getAttribute("name"), sb);
				}
			}
			
			// Cleanup shaders
			Enumeration enumeration = shaders.elements();
			// Chains are built by writing next on the shared shader objects themselves, so the
			// links are reset here after every element has been parsed.
			while (enumeration.hasMoreElements()) {
				ImageFilter filt = (ImageFilter) enumeration.nextElement();
				
				filt.next = null;
			}
			
			// Raw entries are read only by private parsing methods, so they are released once
			// parsing is done.
			rawData.clear();
		} catch (Exception ex) {
			ex.printStackTrace();
			// The cause survives only as its text inside the RuntimeException.
			throw new RuntimeException(ex.toString());
		}
	}
	
	/**
	 * Processes a clone element's children in order: a ShadersChain sets the shader for the items
	 * groups that follow it, and each items group is cloned with that shader. A failure in either
	 * is printed and skipped rather than aborting the skin.
	 */
	private void parseClone(XmlElement cloneXml) {
		Vector children = cloneXml.children;
		ImageFilter shader = null;
		
		for (int u = 0; u < children.size(); u++) {
			XmlElement xmlEl = (XmlElement) children.elementAt(u);
			
			if (xmlEl.tag.equals("ShadersChain"))
				try {
					shader = parseShaderChain(xmlEl);
				} catch (Exception e) {
					e.printStackTrace();
				}
			else if (xmlEl.tag.equals("items"))
				try {
					cloneItems(xmlEl, shader);
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
	}
	
	/**
	 * Copies each referenced tiled border or fill painter with the given shader and stores the
	 * copy under the group's name, so with several items in one group the last match wins.
	 * References that are missing or of another painter kind are skipped. A group without a name
	 * throws, and parseClone prints that error.
	 */
	private void cloneItems(XmlElement cloneXml, ImageFilter shader) {
		Vector children = cloneXml.children;
		
		String name = cloneXml.getAttribute("name", null);
		if (name == null)
			throw new IllegalArgumentException("No name for clone object !");
		
		for (int u = 0; u < children.size(); u++) {
			XmlElement xmlEl = (XmlElement) children.elementAt(u);
			String src = xmlEl.getAttribute("src", null);
			
			if (xmlEl.tag.equals("CloneBorderPainter")) {
				ListPainter lp = (ListPainter) borderPainters.get(src);
				if (!(lp instanceof TiledBorderPainter)) continue;
				
				TiledBorderPainter tbp = new TiledBorderPainter((TiledBorderPainter) lp, shader);
				borderPainters.put(name, tbp);
			}
			
			else if (xmlEl.tag.equals("CloneFillPainter")) {
				ContentPane fp = (ContentPane) fillPainters.get(src);
				if (!(fp instanceof TiledFillPainter)) continue;
				
				TiledFillPainter tfp = new TiledFillPainter((TiledFillPainter) fp, shader);
				fillPainters.put(name, tfp);
			}
		}
	}
	
	// loadSkin() Load a data skin package
	public final void loadSkin(InputStream data) {
		DataInputStream dins = new DataInputStream(data);
		
		String definition = null;
		
		try {
			// The end of the package is detected only through available() returning 0.
			while (dins.available() != 0) {
				// Each entry is a one-byte name length, the name bytes in the default charset, a
				// four-byte big-endian data length, then the data. readByte is signed, so a name
				// longer than 127 bytes gives a negative length and aborts the load.
				int nameLength = dins.readByte();
				byte[] nameBytes = new byte[nameLength];
				dins.readFully(nameBytes);
				
				String name = new String(nameBytes);
				int dataLength = dins.readInt();
				byte[] dataBytes = new byte[dataLength];
				dins.readFully(dataBytes);
				
				// Bitmaps
				if (name.toLowerCase().endsWith(".png") || name.toLowerCase().endsWith(".jpg")) {
					Image img = Image.createImage(dataBytes, 0, dataLength);
					images.put(name, img);
				} else if (name.toLowerCase().endsWith(".xml"))
					definition = new String(dataBytes, "utf-8");
				else
					rawData.put(name, dataBytes);
			}
			
			dins.close();
			
			// A package without any .xml entry fails here, before anything is parsed.
			if (definition == null) throw new Exception("No xml definition of skin found.");
			loadDefinition(definition);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new RuntimeException(ex.toString());
		}
	}
	
	// clear() Clears all arrays as well as cached images
	public final void clear() {
		images.clear();
		textFonts.clear();
		borderPainters.clear();
		fillPainters.clear();
		shaders.clear();
		scrollBars.clear();
		rawData.clear();
	}

	/**
	 * Links the shaders named by the chain's ApplyShader children through their next fields and
	 * returns the first, or null for a missing or empty chain. The linked filters are the same
	 * objects stored in shaders, and getShader throws for any child with another tag.
	 */
	private ImageFilter parseShaderChain(XmlElement shaderChain) throws Exception {
		if (shaderChain == null || shaderChain.getChildCount() == 0) return null;
		
		Vector children = shaderChain.children;
		
		ImageFilter first = getShader((XmlElement) children.elementAt(0));
		first.next = null;
		ImageFilter last = first;
			
		for (int u = 1; u < children.size(); u++) {
			XmlElement xmlEl = (XmlElement) children.elementAt(u);
			ImageFilter shader = getShader(xmlEl);
			last.next = shader;
			last = shader;
		}
		
		return first;
	}
	
	// parseScrollBar() Parse the xml definition of the skin scrollbar
	private ScrollBar parseScrollBar(XmlElement sbXml) throws Exception {
		// Painters are looked up by the bgborder, sliderborder, brfill and sliderfill attributes,
		// and arrows by arrowup and arrowdown. Names not found give null parts.
		ImageFilter shader = parseShaderChain(findChild(sbXml, "ShadersChain"));
		
		ListPainter border = (ListPainter) borderPainters.get(sbXml.getAttribute("bgborder"));
		ListPainter sliderBorder = (ListPainter) borderPainters.get(sbXml.getAttribute("sliderborder"));
		ContentPane sbfill = (ContentPane) fillPainters.get(sbXml.getAttribute("brfill"));
		ContentPane sliderfill = (ContentPane) fillPainters.get(sbXml.getAttribute("sliderfill"));
		Image arrowUp = getImage(sbXml.getAttribute("arrowup"));
		Image arrowDown = getImage(sbXml.getAttribute("arrowdown"));
		
		if (shader == null)
			return new ScrollBar(arrowUp, arrowDown, sliderBorder, sliderfill, border, sbfill);
		else
			throw new Exception("Not supported yet");
	}
	
	// parseBitmapFont() Parses a bitmap font definition
	private BitmapFont parseBitmapFont(XmlElement bitmapXml) throws Exception {
		// Get the shader if any
		ImageFilter shader = parseShaderChain(findChild(bitmapXml, "ShadersChain"));
		
		// Get the image
		Image fontImg = getImage(bitmapXml.getAttribute("src"));
		if (fontImg == null) throw new Exception("No font image found.");
		
		// Get the characters offsets/widths
		byte[] fontDef = (byte[]) rawData.get(bitmapXml.getAttribute("def"));
		if (fontDef == null) throw new Exception("No font definition found.");
		
		ByteArrayInputStream bain = new ByteArrayInputStream(fontDef);
		DataInputStream dins = new DataInputStream(bain);
		
		// The definition holds a two-byte character count, four bytes that are skipped, count
		// two-byte characters, then count one-byte widths. For count 3 that is 2 + 4 + 6 + 3 = 15
		// bytes.
		short count = dins.readShort();
		dins.readInt();
		
		char[] chars = new char[count];
		for (int u = 0; u < count; u++) {
			chars[u] = dins.readChar();
		}
		
		byte[] charWidths = new byte[count];
		dins.read(charWidths, 0, count);

		if (shader == null) return new BitmapFont(fontImg, chars, charWidths);
		else return new BitmapFont(fontImg, chars, charWidths, shader); 
	}
	
	// parseSystemFont() Creates a systemFont Class, apply modifiers...
	private static SystemFontPainter parseSystemFont(XmlElement sysFontXml) throws Exception {
		// Every attribute is optional; missing ones leave a plain, small, proportional font in
		// color 0.
		String faceStr = sysFontXml.getAttribute("FontFace");
		String styleStr = sysFontXml.getAttribute("FontStyle");
		String sizeStr = sysFontXml.getAttribute("FontSize");
		String colorStr = sysFontXml.getAttribute("Color");
		
		// Process modifiers
		int face = Font.FACE_PROPORTIONAL;
		int style = Font.STYLE_PLAIN;
		int size = Font.SIZE_SMALL;
		int color = 0;
		
		// FACE
		if (faceStr != null) {
			String lCaps = faceStr.toLowerCase();
			
			if (lCaps.equals("proportional")) face = Font.FACE_PROPORTIONAL;
			else if (lCaps.equals("monospace")) face = Font.FACE_MONOSPACE;
			else if (lCaps.equals("system")) face = Font.FACE_SYSTEM;
		}
		
		// STYLE
		if (styleStr != null) {
			String lCaps = styleStr.toLowerCase();
			
			// Style words combine, so "bold italic" gives STYLE_BOLD | STYLE_ITALIC.
			if (lCaps.indexOf("bold") >= 0) style |= Font.STYLE_BOLD;
			if (lCaps.indexOf("italic") >= 0) style |= Font.STYLE_ITALIC;
			if (lCaps.indexOf("underlined") >= 0) style |= Font.STYLE_UNDERLINED;
		}
		
		// SIZE
		if (sizeStr != null) {
			String lCaps = sizeStr.toLowerCase();
			
			// Size names must match exactly after lowercasing; any other value keeps SIZE_SMALL.
			if (lCaps.equals("large")) size = Font.SIZE_LARGE;
			if (lCaps.equals("medium")) size = Font.SIZE_MEDIUM;
			else if (lCaps.equals("small")) size = Font.SIZE_SMALL;
		}
		
		// COLOR
		if (colorStr != null) color = Integer.parseInt(colorStr, 16);
		
		// The color was read as hexadecimal without a prefix, so "FF0000" gives 16711680. A
		// non-hex value throws NumberFormatException and aborts the definition.
		return new SystemFontPainter(Font.getFont(face, style, size), color);
	}
	
	// parseTiledBorder() Parses a border definition
	private TiledBorderPainter parseTiledBorder(XmlElement borderXml) throws Exception {
		ImageFilter shader = parseShaderChain(findChild(borderXml, "ShadersChain"));
		Image[] images = new Image[8];
		
		Vector children = borderXml.children;
		// Positions map to slots 0 to 7, clockwise from north. Unmatched positions are ignored,
		// and slots left unset stay null.
		String[] dirNames = {"n", "ne", "e", "se", "s", "sw", "w", "nw"};
		
		for (int u = 0; u < children.size(); u++) {
			XmlElement xmlEl = (XmlElement) children.elementAt(u);
			
			if (xmlEl.tag.equals("Image")) {
				// An Image child without a position attribute throws at this call.
				String dir = xmlEl.getAttribute("position").toLowerCase();
				
				for (int i = 0; i < dirNames.length; i++)
					if (dir.equals(dirNames[i]))
						images[i] = getImage(xmlEl.getAttribute("src"));
			}
		}

		if (shader == null) return new TiledBorderPainter(images);
		else return new TiledBorderPainter(images, shader);
	}
	
	// parseTiledFill() Parse a fill definition
	private TiledFillPainter parseTiledFill(XmlElement fillXml) throws Exception {
		ImageFilter shader = parseShaderChain(findChild(fillXml, "ShadersChain"));
		
		// Only the first Image child is used as the fill pattern.
		XmlElement imageXml = findChild(fillXml, "Image");
		if (imageXml == null)
			throw new Exception("No fill pattern on " + fillXml.line);
		
		Image fillImg = getImage(imageXml.getAttribute("src"));
		if (shader == null) return new TiledFillPainter(fillImg);
		else return new TiledFillPainter(fillImg, shader);
	}
	
	// parseTransparency() Parses a transparency shader
	private ImageTintFilter parseTransparency(XmlElement filterXml) throws Exception {
		XmlElement transpXml = findChild(filterXml, "Transparency");
		if (transpXml == null)
			throw new Exception("No transparency data at " + filterXml.line);
		
		return new ImageTintFilter(transpXml.getIntAttribute("Value", 128));
	}
	
	// parseColorize() Parses a colorize ramp
	private ImageColorizeFilter parseColorize(XmlElement filterXml) {
		// The special attribute selects kind 1 for colorize, 2 for desaturate and 0 otherwise.
		int kind = 0;
		
		String sKind = filterXml.getAttribute("special");
		if (sKind != null) {
			String lCaps = sKind.toLowerCase();
			if(lCaps.equals("colorize")) kind = 1;
			if(lCaps.equals("desaturate")) kind = 2;
		}
		
		XmlElement levelXml = findChild(filterXml, "ColorLevel");

		int redLevel, greenLevel, blueLevel;
		
		// Without a ColorLevel child all three levels are 255. Without a ColorRamp child, the
		// filter is built from the levels and kind alone.
		if (levelXml == null) {
			redLevel = 255; greenLevel = 255; blueLevel = 255;
		} else {
			redLevel = levelXml.getIntAttribute("red", 255);
			greenLevel = levelXml.getIntAttribute("green", 255);
			blueLevel = levelXml.getIntAttribute("blue", 255);
		}
		
		XmlElement colFilterXml = findChild(filterXml, "ColorRamp");
		if (colFilterXml == null) return new ImageColorizeFilter(redLevel, greenLevel, blueLevel, kind);
		
		int redFilterLevel = colFilterXml.getIntAttribute("red", 0);
		int greenFilterLevel = colFilterXml.getIntAttribute("green", 0);
		int blueFilterLevel = colFilterXml.getIntAttribute("blue", 0);
		
		return new ImageColorizeFilter(redLevel, greenLevel, blueLevel, kind, redFilterLevel, greenFilterLevel, blueFilterLevel);
	}
	
	/**
	 * Returns the first direct child whose tag matches exactly, case included. It returns null for
	 * a null parent, a null name or no match.
	 */
	private static XmlElement findChild(XmlElement parent, String name) {
		if (parent == null || name == null) return null;
		
		Vector children = parent.children;
		
		for (int u = 0; u < children.size(); u++) {
			XmlElement el = (XmlElement) children.elementAt(u);
			if (el.tag.equals(name)) return el;
		}
			
		return null;
	}
	
	// Image Utility Functions **************************************************
	
	// getImage() get an image from the cache, or load it
	public final Image getImage(String src) {
		// A cache hit skips loading. A failed resource load is swallowed and returns null without
		// caching anything, so a later call tries again.
		Image img = (Image) images.get(src);
		if (img != null) return img;
		
		InputStream in = null;
		try {
			img = Image.createImage(in = getClass().getResourceAsStream(src));
			images.put(src, img);
			in.close();
		} catch (Exception ex) {
		}
		
		return img;
	}
	
	/**
	 * Returns the stored shader named by an ApplyShader node, or null when that name is unknown.
	 * Any other node tag throws.
	 */
	public final ImageFilter getShader(XmlElement xmlEl) throws Exception {
		if (!xmlEl.tag.equals("ApplyShader"))
			throw new Exception("Illegal node type !");
		
		return (ImageFilter) shaders.get(xmlEl.getAttribute("name"));
	}

	// End Image Utility Functions **********************************************
}
