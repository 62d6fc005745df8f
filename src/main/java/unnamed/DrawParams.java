package unnamed;

/**
 * A font's metrics: line height, text widths and the gap between lines.
 */
public abstract class DrawParams {
	public abstract int getHeight();

	public abstract int stringWidth(String text);

	public int getLineGap() {
		return 0;
	}

	public int getFormat() {
		return 0;
	}

	public int getSheetHeight() {
		return getHeight();
	}
}
