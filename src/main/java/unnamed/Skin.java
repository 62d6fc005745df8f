package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class Skin {
	public SkinManager app;
	public TextWrapper textLayout = new TextWrapper();

	public Skin(SkinManager app) {
		this.app = app;
	}

	public final void drawElement(ClipGraphics graphics, Rectangle bounds, String appearance, String skin, int options) {
		SkinElement frame;
		(frame = this.app.getTextPainter(skin)).paint(graphics, bounds, appearance, options);
	}

	public final void drawElementList(ClipGraphics graphics, Rectangle bounds, Vector appearances, String skin, int options) {
		SkinElement frame;
		DrawParams params = (frame = this.app.getTextPainter(skin)).getParams();
		int controlHeight = params.getHeight() + params.getLineGap();
		Rectangle lineBounds = new Rectangle(bounds.x, bounds.y, bounds.width, controlHeight);

		for (int i = 0; i < appearances.size(); ++i) {
			frame.paint(graphics, lineBounds, (String) appearances.elementAt(i), options);
			lineBounds.y += controlHeight;
		}

	}

	public final void drawText(ClipGraphics graphics, Rectangle bounds, String skin) {
		ListPainter palette;
		(palette = this.app.getBorderPainter(skin)).paint(graphics, bounds);
	}

	public final void drawFrame(ClipGraphics graphics, Rectangle bounds, String skin) {
		ContentPane layout;
		(layout = this.app.getFillPainter(skin)).paint(graphics, bounds);
	}

	public final void drawLayered(ClipGraphics graphics, Rectangle bounds, String skin, String appearance) {
		this.getTextStyle(skin);
		this.drawText(graphics, bounds, skin);
		this.drawFrame(graphics, this.getTextBounds(skin, bounds), appearance);
	}

	// Draws the filled part as wide as progress percent; an optional "_e" layout fills the rest.
	public final void drawScaledElement(ClipGraphics graphics, Rectangle bounds, int progress, String skin) {
		this.getTextStyle(skin);
		this.drawText(graphics, bounds, skin);
		Rectangle barBounds;
		int fullWidth = (barBounds = this.getTextBounds(skin, bounds)).width;
		barBounds.width = barBounds.width * progress / 100;
		this.drawFrame(graphics, barBounds, skin);
		if (this.app.getFillPainter(skin + "_e") != null) {
			barBounds.x += barBounds.width;
			barBounds.width = fullWidth - barBounds.width;
			this.drawFrame(graphics, barBounds, skin + "_e");
		}

	}

	public final void drawControl(ClipGraphics graphics, Rectangle bounds, int appearanceIndex, int alignmentX, int alignmentY, String skin) {
		Drawable component;
		(component = this.app.getScrollBar(skin)).paint(graphics, bounds, appearanceIndex, alignmentX, alignmentY);
	}

	public static void drawRawImage(ClipGraphics graphics, int x, int y, Image image, int anchor) {
		graphics.drawImage(image, x, y, anchor);
	}

	public final void drawImage(ClipGraphics graphics, int x, int y, String id, int anchor) {
		graphics.drawImage(this.app.getImage(id), x, y, anchor);
	}

	public final TextStyle getTextStyle(String skin) {
		ListPainter palette;
		return (palette = this.app.getBorderPainter(skin)).getHandle();
	}

	public final DrawParams getDrawParams(String skin) {
		SkinElement frame;
		return (frame = this.app.getTextPainter(skin)).getParams();
	}

	public final Rectangle getTextBounds(String skin, Rectangle bounds) {
		ListPainter palette;
		return (palette = this.app.getBorderPainter(skin)).computeBounds(bounds);
	}

	public final SizedImage loadImage(String id) {
		Image image;
		return (image = this.app.getImage(id)) == null ? null : new SizedImage(image);
	}

	public final ControlStyle getControlStyle(String skin) {
		Drawable component;
		return (component = this.app.getScrollBar(skin)).createLayout();
	}

	public final void layoutText(String skinId, int maxLen, String text, Vector lines) {
		SkinElement frame = this.app.getTextPainter(skinId);
		lines.removeAllElements();
		this.textLayout.wrap(frame.getParams(), text, maxLen, lines);
	}

	public final void layoutTextWithWidths(String skinId, int maxLen, String text, Vector lines, Vector widths) {
		SkinElement frame = this.app.getTextPainter(skinId);
		lines.removeAllElements();
		widths.removeAllElements();
		this.textLayout.wrapWithImages(frame.getParams(), text, maxLen, lines, SkinManager.getInstance().emoticons, widths);
	}
}
