package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Wraps a Graphics that other ClipGraphics may share. Because of that sharing, every draw
 * reapplies this object's base clip, current clip, color and font.
 */
public final class ClipGraphics
{
	// The base Graphics object
	private Graphics g;

	// Clip region for the base Graphics object
	private Rectangle baseClip;

	// Clip region to apply to the Graphics object when painting
	private Rectangle clip;

	// Color
	private int color;

	// Font
	private Font font;

	/**
	 * Constructor.
	 * 
	 * @param g
	 *            the base Graphics object.
	 */
	public ClipGraphics(Graphics g)
	{
		this.g = g;
		// The clip at construction becomes the base clip, which bounds every later clip.
		baseClip = new Rectangle(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
		clip = new Rectangle(baseClip);
		color = g.getColor();
		font = g.getFont();
	}

	/**
	 * Constructor.
	 * 
	 * @param cg
	 *            the ClipGraphics object to copy.
	 * @param clip
	 *            the clip region to apply to the base clip region of
	 *            <code>cg</code>, or null if the base clip region of
	 *            <code>cg</code> is to be copied.
	 */
	public ClipGraphics(ClipGraphics cg, Rectangle clip)
	{
		// The underlying Graphics is shared with cg, not copied.
		g = cg.g;
		if (clip == null)
		{
			baseClip = new Rectangle(cg.baseClip);
		}
		else
		{
			// Side effect: this leaves the shared Graphics clipped to cg's base clip intersected
			// with the given clip.
			g.setClip(cg.baseClip.x, cg.baseClip.y, cg.baseClip.width, cg.baseClip.height);
			g.clipRect(clip.x, clip.y, clip.width, clip.height);
			// The new base clip is the intersection as computed by Graphics; disjoint rectangles
			// give an empty base clip.
			baseClip = new Rectangle(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
		}
		this.clip = new Rectangle(baseClip);
		color = cg.color;
		font = cg.font;
	}

	/**
	 * Attains the current clip region.
	 * 
	 * @return the current clip region.
	 */
	public final Rectangle getClip()
	{
		// Returns a copy, so callers cannot change the internal clip through it.
		return new Rectangle(clip);
	}

	/**
	 * Attains the X coordinate of the origin of the clip rectangle.
	 * 
	 * @return the X coordinate of the origin of the clip rectangle.
	 */
	public final int getClipX()
	{
		return clip.x;
	}

	/**
	 * Attains the Y coordinate of the origin of the clip rectangle.
	 * 
	 * @return the Y coordinate of the origin of the clip rectangle.
	 */
	public final int getClipY()
	{
		return clip.y;
	}

	/**
	 * Attains the width of the clip rectangle.
	 * 
	 * @return the width of the clip rectangle.
	 */
	public final int getClipWidth()
	{
		return clip.width;
	}

	/**
	 * Attains the height of the clip rectangle.
	 * 
	 * @return the height of the clip rectangle.
	 */
	public final int getClipHeight()
	{
		return clip.height;
	}

	/**
	 * Draws the specified image by using the anchor point. The image can be
	 * drawn in different positions relative to the anchor point by passing the
	 * appropratie position constants. When the source image contains transparent
	 * pixels, the corresponding pixels in the destination image must be left
	 * untouched.
	 * 
	 * @param img
	 *            the specified image to be drawn.
	 * @param x
	 *            the X coordinate of the anchor point.
	 * @param y
	 *            the Y coordinate of the anchor point.
	 * @param anchor
	 *            the anchor point for positioning the image.
	 */
	public final void drawImage(Image img, int x, int y, int anchor)
	{
		// The clip is reapplied because another user of the shared Graphics may have changed it
		// since the last draw.
		g.setClip(baseClip.x, baseClip.y, baseClip.width, baseClip.height);
		g.clipRect(clip.x, clip.y, clip.width, clip.height);
		g.drawImage(img, x, y, anchor);
	}

	/**
	 * Draws the specified String using the current font and color, clipped to
	 * the current clip region.
	 * 
	 * @param str
	 *            the String is to be drawn.
	 * @param x
	 *            the X coordinate of the anchor point.
	 * @param y
	 *            the Y coordinate of the anchor point.
	 * @param anchor
	 *            the anchor point for positioning the text.
	 */
	public final void drawString(String str, int x, int y, int anchor)
	{
		g.setClip(baseClip.x, baseClip.y, baseClip.width, baseClip.height);
		g.clipRect(clip.x, clip.y, clip.width, clip.height);
		// Color and font are reapplied for the same reason as the clip; a shared Graphics may hold
		// another object's values.
		g.setColor(color);
		g.setFont(font);
		g.drawString(str, x, y, anchor);
	}

	/**
	 * Draws the specified region from the specified source image to the
	 * location specified using a given anchor point. The image can be drawn in
	 * different positions relative to the anchor point by passing the
	 * appropriate position constants. When the source region contains
	 * transparent pixels, the corresponding pixels in the destination image
	 * must be left untouched.
	 * 
	 * @param src
	 *            the source image to be drawn.
	 * @param x_src
	 *            the X coordinate of the upper left corner of the source
	 *            image.
	 * @param y_src
	 *            the Y coordinate of the upper left corner of the source
	 *            image.
	 * @param width
	 *            width of the source image.
	 * @param height
	 *            height of the source image.
	 * @param transform
	 *            transform to be applied to the region of the source image.
	 * @param x_dest
	 *            the X coordinate of the anchor point in the destination
	 *            drawing area.
	 * @param y_dest
	 *            the Y coordinate of the anchor point in the destination
	 *            drawing area.
	 * @param anchor
	 *            the anchor point for positioning the region of the source
	 *            image relative to the destination drawing area.
	 */
	public final void drawImageRegion(Image src, int x_src, int y_src, int width, int height, int transform,
			int x_dest, int y_dest, int anchor)
	{
		g.setClip(baseClip.x, baseClip.y, baseClip.width, baseClip.height);
		g.clipRect(clip.x, clip.y, clip.width, clip.height);
		g.drawRegion(src, x_src, y_src, width, height, transform, x_dest, y_dest, anchor);
	}

	/**
	 * Fills the specified rectangle with the current color. If either width or
	 * height is zero, nothing is drawn.
	 * 
	 * @param x
	 *            the X coordinate of the top left corner of the rectangle to
	 *            be filled.
	 * @param y
	 *            the Y coordinate of the top left corner of the rectangle to
	 *            be filled.
	 * @param width
	 *            the width of the rectangle to be filled.
	 * @param height
	 *            the height of the rectangle to be filled.
	 */
	public final void fillRect(int x, int y, int width, int height)
	{
		g.setClip(baseClip.x, baseClip.y, baseClip.width, baseClip.height);
		g.clipRect(clip.x, clip.y, clip.width, clip.height);
		// Only the color is reapplied here, since filling does not use the font.
		g.setColor(color);
		g.fillRect(x, y, width, height);
	}

	/**
	 * Retrieves the current color.
	 * 
	 * @return the current color
	 */
	private int readColor()
	{
		return g.getColor();
	}

	/**
	 * Retrieves the current font.
	 * 
	 * @return the current font
	 */
	private Font readFont()
	{
		return g.getFont();
	}

	/**
	 * Resets the clip region to the base clip region.
	 */
	public final void resetClip()
	{
		// The clip is updated in place; getClip hands out copies, so no caller holds this object.
		g.setClip(baseClip.x, baseClip.y, baseClip.width, baseClip.height);
		clip.x = baseClip.x;
		clip.y = baseClip.y;
		clip.width = baseClip.width;
		clip.height = baseClip.height;
	}

	/**
	 * Clips the specified rectangle.
	 * 
	 * @param x
	 *            the X coordinate of the origin of the clip rectangle.
	 * @param y
	 *            the Y coordinate of the origin of the clip rectangle.
	 * @param width
	 *            the width of the clip rectangle.
	 * @param height
	 *            the height of the clip rectangle.
	 * @see #clipTo(Rectangle)
	 */
	public final void clipToBounds(int x, int y, int width, int height)
	{
		clipTo(new Rectangle(x, y, width, height));
	}

	/**
	 * Clips the specified rectangle.
	 * 
	 * @param r
	 *            the rectangle to clip to.
	 * @see #clipToBounds(int, int, int, int)
	 */
	public final void clipTo(Rectangle r)
	{
		// Replaces the current clip with r intersected with the base clip, rather than with the
		// current clip, so nested calls do not accumulate. For example, base (0,0,100,100) and r
		// (50,50,100,100) give (50,50,50,50).
		g.setClip(baseClip.x, baseClip.y, baseClip.width, baseClip.height);
		g.clipRect(r.x, r.y, r.width, r.height);
		clip.x = g.getClipX();
		clip.y = g.getClipY();
		clip.width = g.getClipWidth();
		clip.height = g.getClipHeight();
	}

	/**
	 * Sets the current color specified by the RGB color.
	 * 
	 * @param color
	 *            the new RGB color to be used for drawing.
	 */
	public final void setColor(int color)
	{
		// Both are set, so later draws reapply this color after someone else has changed it.
		g.setColor(color);
		this.color = color;
	}

	/**
	 * Sets the specified <code>font</code> as the current font.
	 * 
	 * @param font
	 *            the new font.
	 */
	public final void setFont(Font font)
	{
		g.setFont(font);
		this.font = font;
	}
}
