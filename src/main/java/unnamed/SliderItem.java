package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * A row of a Slider: an icon, a text line and a detail text wrapped to the
 * row's width.
 */
public class SliderItem {
	public Image icon;
	public int height;
	String text;
	String detail;
	Vector lines = new Vector();
	final Slider slider;

	public SliderItem(Slider slider, Image image, String text, String detail) {
		this.slider = slider;
		icon = image;
		this.text = text;
		this.detail = detail;
		updateHeight();
	}

	public void updateHeight() {
		SliderPainter p = slider.painter;
		// Measures against a 1000-pixel-tall row. The difference from t.height is the skin's
		// vertical padding, which is added back when the height is computed.
		Rectangle t = p.textBounds(new Rectangle(0, 0, slider.getWidth() - 6, 1000), this);
		lines.removeAllElements();
		if (detail != null)
			p.skin.layoutText("CtxDetail", t.width, detail, lines);
		// At most detailLines detail lines count toward the height. A taller icon sets the height
		// instead.
		int h = p.skin.getDrawParams("CtxText").getHeight() + Math.min(lines.size(), slider.detailLines) * p.lineHeight("CtxDetail");
		if (icon != null && icon.getHeight() > h)
			h = icon.getHeight();
		// For example, with 8 px of padding, t.height is 992 and height = h + 8.
		height = h + 1000 - t.height;
	}
}
