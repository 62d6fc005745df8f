package unnamed;

/**
 * The insets of a border painter: the space its edges take on each side.
 */
public final class TextStyle {
	private int top;
	private int bottom;
	private int left;
	private int right;

	/**
	 * Arguments are in the order top, bottom, left, right, not clockwise.
	 */
	public TextStyle(int top, int bottom, int left, int right) {
		this.top = top;
		this.bottom = bottom;
		this.left = left;
		this.right = right;
	}

	public final int getTop() {
		return top;
	}

	public final int getBottom() {
		return bottom;
	}

	public final int getLeft() {
		return left;
	}

	public final int getRight() {
		return right;
	}
}
