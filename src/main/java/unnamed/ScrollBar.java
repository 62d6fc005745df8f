package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollBar extends Drawable {
	private ControlStyle pixels = new ControlStyle() {
		public final int getHeight() {
			return upImage.getHeight();
		}

		public final int getWidth() {
			return upImage.getWidth();
		}

		public final void fillLayout(Rectangle bounds, int a, int c, int b,
				int[] out) {
			relayout(ScrollBar.this, bounds, a, c, b);
			System.arraycopy(layout, 0, out, 0, layout.length);
		}
	};

	private Image upImage;

	private Image downImage;

	private ListPainter thumbSection;

	private ContentPane thumbBody;

	private ListPainter trackSection;

	private ContentPane trackBody;

	private int[] layout;

	public ScrollBar(Image pixmap, Image pixmap0, ListPainter handle,
			ContentPane theme, ListPainter handle0, ContentPane theme0) {
		upImage = pixmap;
		downImage = pixmap0;
		thumbSection = handle;
		thumbBody = theme;
		trackSection = handle0;
		trackBody = theme0;
		layout = new int[12];
	}

	public final void paint(ClipGraphics g, Rectangle bounds, int a, int c,
			int b) {
		Rectangle clip = g.getClip();
		g.clipTo(bounds);
		computeLayout(bounds, a, c, b);
		int i = layout[3];
		int j = layout[4];
		int k = layout[7];
		int l = layout[8];
		int thumbPos = layout[11];
		int m = layout[2];
		
		// Draw up arrow if there are more items up
		if (a > 0) {
			g.drawImage(upImage, bounds.x + (bounds.width >> 1), i, Graphics.BOTTOM | Graphics.HCENTER);
		}
		
		// Draw down arrow if there are more items down
		if (a < c) {
			g.drawImage(downImage, bounds.x + (bounds.width >> 1), i + j, Graphics.TOP | Graphics.HCENTER);
		}
		
		// Draw track
		Rectangle trackBounds = new Rectangle(bounds.x, i, bounds.width, j);
		trackSection.paint(g, trackBounds);
		Rectangle inner = trackSection.computeBounds(trackBounds);
		trackBody.paint(g, inner);
		
		// Draw thumb
		Rectangle thumbBounds = new Rectangle(bounds.x + k, thumbPos, bounds.width - k - l, m);
		thumbSection.paint(g, thumbBounds);
		inner = thumbSection.computeBounds(thumbBounds);
		thumbBody.paint(g, inner);
		g.clipTo(clip);
	}

	private void computeLayout(Rectangle bounds, int a, int c, int b) {
		if (b > c) {
			b = c;
		}
		if (a > c) {
			a = c;
		}
		if (a < 0) {
			a = 0;
		}
		int i = pixels.getHeight();
		int lthh = thumbSection.getHandle().getTop()
				+ thumbSection.getHandle().getBottom(); // Minimum thumb length
		layout[0] = i;
		layout[1] = lthh;
		int lth = bounds.height - (i << 1); // Track height
		layout[3] = i + bounds.y; // y position of top end of track
		layout[4] = lth;
		int trackTop = trackSection.getHandle().getTop();
		int trackBottom = trackSection.getHandle().getBottom();
		int trackLeft = trackSection.getHandle().getLeft();
		int trackRight = trackSection.getHandle().getRight();
		layout[5] = trackTop;
		layout[6] = trackBottom;
		layout[7] = trackLeft;
		layout[8] = trackRight;
		layout[9] = layout[3] + trackTop; // y position of top of thumb track region
		int lttt = lth - (trackTop + trackBottom); // Length of track through which the thumb
									// can move
		layout[10] = lttt; 
		int lt = 0; // Thumb length
		if (c + b != 0) {
			lt = b * lttt / (c + b);
		}
		// Thumb length must be at least as large as thumb's built-in length
		if (lt < lthh) {
			lt = lthh;
		}
		layout[2] = lt;
		if (c != 0) {
			layout[11] = layout[9] + (a * (lttt - lt)) / c;
		} else {
			layout[11] = layout[9];
		}
	}

	public final ControlStyle createLayout() {
		return pixels;
	}

	public static Image getUpImage(ScrollBar x0) {
		return x0.upImage;
	}

	public static void relayout(ScrollBar x0, Rectangle bounds, int a, int c, int b) {
		x0.computeLayout(bounds, a, c, b);
	}

	public static int[] getLayout(ScrollBar x0) {
		return x0.layout;
	}
}
