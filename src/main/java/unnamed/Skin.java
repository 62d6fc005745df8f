/*
 * Draws skin elements by name: each call asks the manager for the named text, border, fill or
 * scroll-bar painter, or an image, and hands it the graphics and bounds. Border painters also
 * supply insets and an inner rectangle, which layered and progress drawing then fill. Text
 * wrapping is done by one shared wrapper into vectors the caller supplies, which are cleared
 * first.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class Skin {
	public SkinManager manager;
	public TextWrapper textLayout = new TextWrapper();

	public Skin(SkinManager manager) {
		this.manager = manager;
	}

	public final void drawElement(ClipGraphics graphics, Rectangle bounds, String text, String name, int anchor) {
		this.manager.getTextPainter(name).paint(graphics, bounds, text, anchor);
	}

	/**
	 * Stacks the lines downward, one row per line of the element's height plus its line gap; e.g.
	 * height 12 and gap 2 put lines at y, y+14, y+28. The loop does not stop at bounds.height.
	 */
	public final void drawElementList(ClipGraphics graphics, Rectangle bounds, Vector lines, String name, int anchor) {
		SkinElement painter;
		DrawParams params = (painter = this.manager.getTextPainter(name)).getParams();
		int controlHeight = params.getHeight() + params.getLineGap();
		Rectangle lineBounds = new Rectangle(bounds.x, bounds.y, bounds.width, controlHeight);

		for (int i = 0; i < lines.size(); ++i) {
			painter.paint(graphics, lineBounds, (String) lines.elementAt(i), anchor);
			lineBounds.y += controlHeight;
		}

	}

	public final void drawBorder(ClipGraphics graphics, Rectangle bounds, String name) {
		this.manager.getBorderPainter(name).paint(graphics, bounds);
	}

	public final void drawFill(ClipGraphics graphics, Rectangle bounds, String name) {
		this.manager.getFillPainter(name).paint(graphics, bounds);
	}

	/**
	 * The border is drawn first, then the fill goes into the inner rectangle the border painter
	 * derives from bounds.
	 */
	public final void drawLayered(ClipGraphics graphics, Rectangle bounds, String border, String fill) {
		this.getBorderInsets(border);
		this.drawBorder(graphics, bounds, border);
		this.drawFill(graphics, this.getInnerBounds(border, bounds), fill);
	}

	// Draws the filled part as wide as progress percent; an optional "_e" fill painter fills the rest.
	public final void drawProgress(ClipGraphics graphics, Rectangle bounds, int progress, String name) {
		this.getBorderInsets(name);
		this.drawBorder(graphics, bounds, name);
		Rectangle barBounds;
		int fullWidth = (barBounds = this.getInnerBounds(name, bounds)).width;
		// Example: inner width 200 and progress 30 give a 60-wide bar; the "_e" fill then starts
		// 60 further right with width 140.
		barBounds.width = barBounds.width * progress / 100;
		this.drawFill(graphics, barBounds, name);
		if (this.manager.getFillPainter(name + "_e") != null) {
			barBounds.x += barBounds.width;
			barBounds.width = fullWidth - barBounds.width;
			this.drawFill(graphics, barBounds, name + "_e");
		}

	}

	public final void drawControl(ClipGraphics graphics, Rectangle bounds, int position, int range, int visible, String name) {
		this.manager.getScrollBar(name).paint(graphics, bounds, position, range, visible);
	}

	public static void drawRawImage(ClipGraphics graphics, int x, int y, Image image, int anchor) {
		graphics.drawImage(image, x, y, anchor);
	}

	public final void drawImage(ClipGraphics graphics, int x, int y, String id, int anchor) {
		graphics.drawImage(this.manager.getImage(id), x, y, anchor);
	}

	public final TextStyle getBorderInsets(String name) {
		return this.manager.getBorderPainter(name).getInsets();
	}

	public final DrawParams getDrawParams(String name) {
		return this.manager.getTextPainter(name).getParams();
	}

	public final Rectangle getInnerBounds(String border, Rectangle bounds) {
		return this.manager.getBorderPainter(border).computeBounds(bounds);
	}

	/**
	 * Returns null when the manager has no image under id, so callers must check before reading
	 * sizes.
	 */
	public final SizedImage loadImage(String id) {
		Image image;
		return (image = this.manager.getImage(id)) == null ? null : new SizedImage(image);
	}

	public final ControlStyle getControlStyle(String name) {
		return this.manager.getScrollBar(name).createLayout();
	}

	/**
	 * Clears lines before wrapping, so the vector holds only this text's lines afterwards.
	 */
	public final void layoutText(String name, int maxWidth, String text, Vector lines) {
		SkinElement painter = this.manager.getTextPainter(name);
		lines.removeAllElements();
		this.textLayout.wrap(painter.getParams(), text, maxWidth, lines);
	}

	/**
	 * Emoticon images come from the SkinManager singleton rather than this skin's manager;
	 * imageRuns is cleared together with lines.
	 */
	public final void layoutTextWithImages(String name, int maxWidth, String text, Vector lines, Vector imageRuns) {
		SkinElement painter = this.manager.getTextPainter(name);
		lines.removeAllElements();
		imageRuns.removeAllElements();
		this.textLayout.wrapWithImages(painter.getParams(), text, maxWidth, lines, SkinManager.getInstance().emoticons, imageRuns);
	}
}
