/*
 * Draws a vertical scrollbar from up and down arrow images and framed track and thumb sections,
 * sizing the thumb by the visible share of the content. computeLayout fills the shared layout
 * array; paint reads it back, and the ControlStyle from createLayout copies it out for callers.
 * Each call overwrites the previous layout.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollBar extends Drawable {
	/**
	 * Reports the arrow image size as the control size; fillLayout needs an out array of at least
	 * 12 ints.
	 */
	private ControlStyle style = new ControlStyle() {
		public final int getHeight() {
			return upImage.getHeight();
		}

		public final int getWidth() {
			return upImage.getWidth();
		}

		public final void fillLayout(Rectangle bounds, int position, int range, int visible,
				int[] out) {
			computeLayout(bounds, position, range, visible);
			System.arraycopy(layout, 0, out, 0, layout.length);
		}
	};

	private Image upImage;

	private Image downImage;

	private ListPainter thumbSection;

	private ContentPane thumbBody;

	private ListPainter trackSection;

	private ContentPane trackBody;

	/**
	 * Slots: 0 arrow height, 1 minimum thumb length, 2 thumb length, 3 track top y, 4 track
	 * height, 5 to 8 track insets top, bottom, left, right, 9 top of thumb travel, 10 travel
	 * length, 11 thumb y.
	 */
	private int[] layout;

	public ScrollBar(Image upImage, Image downImage, ListPainter thumbSection,
			ContentPane thumbBody, ListPainter trackSection, ContentPane trackBody) {
		this.upImage = upImage;
		this.downImage = downImage;
		this.thumbSection = thumbSection;
		this.thumbBody = thumbBody;
		this.trackSection = trackSection;
		this.trackBody = trackBody;
		layout = new int[12];
	}

	public final void paint(ClipGraphics g, Rectangle bounds, int position, int range,
			int visible) {
		// Saves the caller's clip so it can be restored once drawing within bounds is done.
		Rectangle clip = g.getClip();
		g.clipTo(bounds);
		computeLayout(bounds, position, range, visible);
		int trackY = layout[3];
		int trackHeight = layout[4];
		int trackLeft = layout[7];
		int trackRight = layout[8];
		int thumbPos = layout[11];
		int thumbLength = layout[2];
		
		// Draw up arrow if there are more items up
		if (position > 0) {
			// The up arrow's bottom touches the track top, and the down arrow's top touches the
			// track bottom.
			g.drawImage(upImage, bounds.x + (bounds.width >> 1), trackY, Graphics.BOTTOM | Graphics.HCENTER);
		}
		
		// Draw down arrow if there are more items down
		if (position < range) {
			g.drawImage(downImage, bounds.x + (bounds.width >> 1), trackY + trackHeight, Graphics.TOP | Graphics.HCENTER);
		}
		
		// Draw track
		Rectangle trackBounds = new Rectangle(bounds.x, trackY, bounds.width, trackHeight);
		trackSection.paint(g, trackBounds);
		Rectangle inner = trackSection.computeBounds(trackBounds);
		trackBody.paint(g, inner);
		
		// Draw thumb
		Rectangle thumbBounds = new Rectangle(bounds.x + trackLeft, thumbPos, bounds.width - trackLeft - trackRight, thumbLength);
		// The thumb is narrowed by the track's left and right insets.
		thumbSection.paint(g, thumbBounds);
		inner = thumbSection.computeBounds(thumbBounds);
		thumbBody.paint(g, inner);
		g.clipTo(clip);
	}

	private void computeLayout(Rectangle bounds, int position, int range, int visible) {
		// Clamps visible to range and position to 0..range before sizing.
		if (visible > range) {
			visible = range;
		}
		if (position > range) {
			position = range;
		}
		if (position < 0) {
			position = 0;
		}
		int arrowHeight = style.getHeight();
		int lthh = thumbSection.getInsets().getTop()
				+ thumbSection.getInsets().getBottom(); // Minimum thumb length
		layout[0] = arrowHeight;
		layout[1] = lthh;
		int lth = bounds.height - (arrowHeight << 1); // Track height
		layout[3] = arrowHeight + bounds.y; // y position of top end of track
		layout[4] = lth;
		int trackTop = trackSection.getInsets().getTop();
		int trackBottom = trackSection.getInsets().getBottom();
		int trackLeft = trackSection.getInsets().getLeft();
		int trackRight = trackSection.getInsets().getRight();
		layout[5] = trackTop;
		layout[6] = trackBottom;
		layout[7] = trackLeft;
		layout[8] = trackRight;
		layout[9] = layout[3] + trackTop; // y position of top of thumb track region
		int lttt = lth - (trackTop + trackBottom); // Length of track through which the thumb
									// can move
		layout[10] = lttt; 
		int lt = 0; // Thumb length
		// The thumb takes visible/(range+visible) of the travel, but no less than the thumb's
		// vertical insets. Example: height 100, arrows 10, track insets 2 and 2 give travel 76.
		// Range 300 and visible 100 give a thumb of 19, and position 150 gives an offset of
		// 150*57/300 = 28.
		if (range + visible != 0) {
			lt = visible * lttt / (range + visible);
		}
		// Thumb length must be at least as large as thumb's built-in length
		if (lt < lthh) {
			lt = lthh;
		}
		layout[2] = lt;
		// With zero range the thumb sits at the top of its travel.
		if (range != 0) {
			layout[11] = layout[9] + (position * (lttt - lt)) / range;
		} else {
			layout[11] = layout[9];
		}
	}

	public final ControlStyle createLayout() {
		return style;
	}
}
