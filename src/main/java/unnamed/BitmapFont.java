package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This class implements a pseudo-font which is used for custom rendering of
 * text. The implementation is just a sophisticated method for drawing characters
 * from an image.
 */
public final class BitmapFont extends SkinElement
{
	/**
	 * Image containing text
	 */
	private Image sheet;

	/**
	 * Character map for this font
	 */
	private char[] chars;

	/**
	 * Width of each character in the character map
	 */
	private byte[] widths;

	/**
	 * X offsets for each character
	 */
	private short[] offsets;

	/**
	 * Metrics of this BitmapFont
	 */
	private DrawParams metrics;

	/**
	 * Constructor
	 * 
	 * @param sheet
	 *            Image which contains the characters which will be imaged
	 * @param charMap
	 *            Character map containing the characters to be displayed
	 * @param charWidths
	 *            Width of each supported character
	 */
	public BitmapFont(Image sheet, char[] charMap, byte[] charWidths)
	{
		this.sheet = sheet;
		// The arrays are copied, so later changes by the caller do not affect the font. Mismatched
		// lengths throw here.
		setCharMap(charMap, charWidths);
		metrics = new DrawParams()
		{
			public final int getHeight()
			{
				return BitmapFont.getSheet(BitmapFont.this).getHeight();
			}

			public final int stringWidth(String text)
			{
				return BitmapFont.this.measureText(text);
			}

			public final int getFormat()
			{
				return BitmapFont.getFormat();
			}

			public final int getSheetHeight()
			{
				return BitmapFont.getSheet(BitmapFont.this).getHeight();
			}
		};
		// The result is not used. A null sheet therefore fails here, at construction, rather than
		// at first paint.
		metrics.getHeight();
	}

	public BitmapFont(Image sheet, char[] map, byte[] widths, ImageFilter filter)
	{
		// The filter runs before delegation, so the stored sheet is the filtered image.
		this(filter.filter(sheet), map, widths);
	}

	private void setCharMap(char[] map, byte[] widths)
	{
		if (map.length != widths.length)
		{
			throw new IllegalArgumentException("charMap.length != charWidths.length");
		}
		this.chars = new char[map.length];
		System.arraycopy(map, 0, this.chars, 0, map.length);
		this.widths = new byte[widths.length];
		System.arraycopy(widths, 0, this.widths, 0, this.widths.length);
		// Offsets are running sums of the widths. For example, widths {3,5,4} give offsets
		// {0,3,8}. The sums must fit in a short.
		offsets = new short[this.widths.length];
		short offset = 0;
		for (int i = 0; i < this.widths.length; i++)
		{
			offsets[i] = offset;
			offset += this.widths[i];
		}
	}

	/**
	 * Paints the given string using the given graphics
	 * 
	 * @param g
	 *            ClipGraphics to use
	 * @param r
	 *            Drawing area
	 * @param text
	 *            The text to paint
	 * @param anchor
	 *            Alignment for the image
	 */
	public final void paint(ClipGraphics g, Rectangle r, String text, int anchor)
	{
		Rectangle oldClip = g.getClip();
		g.clipTo(r);
		int drawX, drawY;
		// A width or height of Integer.MIN_VALUE marks r as an anchor point rather than a box, so
		// the text is aligned around (r.x, r.y).
		if (r.width == Integer.MIN_VALUE || r.height == Integer.MIN_VALUE)
		{
			drawX = alignX(r.x, measureText(text), anchor);
			drawY = alignY(r.y, getSheetHeight(), anchor);
		}
		else
		{
			drawX = computeX(r, measureText(text), anchor);
			drawY = computeY(r, getSheetHeight(), anchor);
		}
		drawGlyphs(g, drawX, drawY, text);
		// drawGlyphs narrows the clip to each glyph in turn, so the caller's clip has to be put
		// back here.
		g.clipTo(oldClip);
	}

	/**
	 * RIGHT takes precedence over HCENTER. For example, x 100, length 40 and HCENTER give 80.
	 */
	private static int alignX(int orgX, int len, int anchor)
	{
		int x = orgX;
		if ((anchor & Graphics.RIGHT) != 0)
		{
			x -= len;
		}
		else if ((anchor & Graphics.HCENTER) != 0)
		{
			x -= (len >> 1);
		}
		return x;
	}

	private static int alignY(int orgY, int len, int anchor)
	{
		int y = orgY;
		if ((anchor & Graphics.BOTTOM) != 0)
		{
			y -= len;
		}
		else if ((anchor & Graphics.VCENTER) != 0)
		{
			y -= (len >> 1);
		}
		return y;
	}

	/**
	 * Computes the X coordinate of the left edge or the center depending on
	 * anchor
	 * 
	 * @param r
	 *            Drawing area
	 * @param len
	 *            The length of the string (from measureText)
	 * @param anchor
	 *            Content alignment setting
	 */
	private static int computeX(Rectangle r, int len, int anchor)
	{
		// LEFT is checked first, and no horizontal flag behaves like LEFT. For example, x 10,
		// width 100, length 40 and HCENTER give 40.
		int drawX = r.x;
		if ((anchor & Graphics.LEFT) != 0)
		{
			drawX = r.x;
		}
		else if ((anchor & Graphics.RIGHT) != 0)
		{
			drawX = r.x + r.width - len;
		}
		else if ((anchor & Graphics.HCENTER) != 0)
		{
			drawX = r.x + ((r.width - len) >> 1);
		}
		return drawX;
	}

	/**
	 * Computes the y coordinate of the top or the center depending on anchor
	 * 
	 * @param r
	 *            Drawing area
	 * @param len
	 *            The height of the glyphs
	 * @param anchor
	 *            Alignment setting
	 */
	private static int computeY(Rectangle r, int len, int anchor)
	{
		// TOP is checked first, and no vertical flag behaves like TOP.
		int drawY = r.y;
		if ((anchor & Graphics.TOP) != 0)
		{
			drawY = r.y;
		}
		else if ((anchor & Graphics.BOTTOM) != 0)
		{
			drawY = r.y + r.height - len;
		}
		else if ((anchor & Graphics.VCENTER) != 0)
		{
			drawY = r.y + ((r.height - len) >> 1);
		}
		return drawY;
	}

	/**
	 * Draws all glyphs
	 * 
	 * @param g
	 *            Graphics to use
	 * @param x
	 *            Start X coordinate of the string
	 * @param y
	 *            Y coordinate (top of the string)
	 * @param text
	 *            The string to image
	 */
	private void drawGlyphs(ClipGraphics g, int x, int y, String text)
	{
		int length = text.length();
		char[] textChars = new char[text.length()];
		text.getChars(0, text.length(), textChars, 0);
		// Window for one glyph: it is as high as the sheet, and its width is set per character.
		Rectangle il = new Rectangle(x, y, 0, getSheetHeight());
		for (int i = 0; i < length; i++)
		{
			int charIndex = charIndex(textChars[i]);
			il.width = widths[charIndex];
			g.clipTo(il);
			// Shifts the sheet left by the glyph's offset so its column lands at il.x; the clip
			// hides the neighbouring glyphs.
			g.drawImage(sheet, (il.x - offsets[charIndex]), il.y, Graphics.TOP | Graphics.LEFT);
			il.x += il.width;
		}
	}

	/**
	 * Finds the index of a character c in the charMap, or 0 if it is missing
	 * 
	 * @param c
	 *            The character to find
	 */
	private int charIndex(char c)
	{
		int length = chars.length;
		for (int i = 0; i < length; i++)
		{
			if (chars[i] == c)
			{
				return i;
			}
		}
		// A character missing from the map is drawn and measured as the first entry. An empty map
		// makes callers throw ArrayIndexOutOfBoundsException.
		return 0;
	}

	/**
	 * Attains the associated DrawParams object.
	 * 
	 * @return The associated DrawParams object.
	 */
	public final DrawParams getParams()
	{
		return metrics;
	}

	public final int measureText(String text)
	{
		char[] textChars = new char[text.length()];
		text.getChars(0, text.length(), textChars, 0);
		int w = 0;
		for (int i = 0; i < textChars.length; i++)
		{
			w += widths[charIndex(textChars[i])];
		}
		return w;
	}

	private int getSheetHeight()
	{
		return sheet.getHeight();
	}

	public static int getFormat()
	{
		return 1;
	}

	public static Image getSheet(BitmapFont font)
	{
		return font.sheet;
	}
}
