/*
 * Static drawing and text layout helpers for a Surface and a MIDP Font. The shape routines build
 * every figure from one-pixel spans drawn with Surface.fillColorRect, so each row can carry its
 * own fill, outline and shadow colours; drawEllipse hands every row to drawRoundRectEdge. wrapText
 * works apart from the drawing code: it splits a string into lines that fit a pixel width and uses
 * trimRange to drop trailing blanks.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class CanvasUtil {
	/**
	 * Paints a span: the outermost column on each side in outlineColor, the next column inward in
	 * shadowColor, and the interior from x+2 to x+w-3 in fillColor; a fillColor of 0 skips the
	 * interior, leaving what is underneath.
	 */
	private static void drawRoundRectEdge(Surface g, int x, int y, int w, int h, int fillColor,
			int outlineColor, int shadowColor) {
		if (fillColor != 0) {
			g.fillColorRect(x + 2, y, w - 4, h, fillColor);
		}
		g.fillColorRect(x, y, 1, h, outlineColor);
		g.fillColorRect(x + w - 1, y, 1, h, outlineColor);
		g.fillColorRect(x + 1, y, 1, h, shadowColor);
		g.fillColorRect(x + w - 2, y, 1, h, shadowColor);
	}

	/**
	 * Solid rectangle with corners cut in two steps: with w=10 the first row covers x+2..x+7, the
	 * second x+1..x+8 and the body the full width, mirrored at the bottom; the body height is h-4.
	 */
	public static void drawRoundRect(Surface g, int x, int y, int w, int h, int color) {
		g.fillColorRect(x + 2, y, w - 4, 1, color);
		g.fillColorRect(x + 1, y + 1, w - 2, 1, color);
		g.fillColorRect(x, y + 2, w, h - 4, color);
		g.fillColorRect(x + 1, y + h - 2, w - 2, 1, color);
		g.fillColorRect(x + 2, y + h - 1, w - 4, 1, color);
	}

	/**
	 * Draws an ow by oh ellipse stretched to w by h by inserting straight sections, using the
	 * integer midpoint method in two passes: first the side rows where every step moves one row,
	 * then the rows near the top and bottom where every step moves one column.
	 */
	public static void drawEllipse(Surface g, int x, int y, int w, int h, int ow, int oh,
			int fillColor, int outlineColor, int shadowColor) {
		int a = ow >> 1;
		int b = oh >> 1;
		int xc = x + (ow >> 1);
		int yc = y + (oh >> 1);
		int gw = w;
		int twoASq = 2 * a * a;
		int twoBSq = 2 * b * b;
		int x1 = a;
		int y1 = 0;
		int e2 = b * b * (1 - 2 * a);
		int aSq = a * a;
		int e1 = 0;
		int b2a = twoBSq * a;
		int a2b = 0;
		// Straight middle band, starting b rows below y and h+1-oh rows high.
		drawRoundRectEdge(g, x, y + b, w, h + 1 - oh, fillColor, outlineColor, shadowColor);
		y1 = y1 + 1;
		e1 = e1 + twoASq;
		a2b = a2b + aSq;
		int s = aSq + twoASq;
		if ((2 * a2b + e2) > 0) {
			w -= 2;
			x1 = x1 - 1;
			b2a -= twoBSq;
			a2b += e2;
			e2 += twoBSq;
		}
		while (b2a >= e1) {
			drawRoundRectEdge(g, xc - x1, yc + y1 + h - oh, w, 1, fillColor, outlineColor, shadowColor);
			drawRoundRectEdge(g, xc - x1, yc - y1, w, 1, fillColor, outlineColor, shadowColor);
			y1++;
			e1 += twoASq;
			a2b += s;
			s += twoASq;
			if ((2 * a2b + e2) > 0) {
				w -= 2;
				x1 = x1 - 1;
				b2a -= twoBSq;
				a2b += e2;
				e2 += twoBSq;
			}
		}
		y1 = y1 - 1;
		x1 = 0;
		int y2 = b;
		a2b = b * b;
		e2 = a * a * (1 - 2 * b);
		e1 = 0;
		while (y2 > y1) {
			x1 = x1 + 1;
			e1 = e1 + a2b;
			a2b = a2b + twoBSq;
			if ((2 * e1 + e2) > 0) {
				int rowFill = fillColor;
				int rowOutline = outlineColor;
				int rowShadow = shadowColor;
				// The outermost top and bottom rows are drawn wholly in outlineColor, and the row
				// just inside them is filled with shadowColor, which forms the curved border.
				if (y2 == b) {
					rowShadow = outlineColor;
					rowFill = outlineColor;
				} else if (y2 == b - 1) {
					rowFill = shadowColor;
				}
				int dx = x1 - 1;
				h = h - 1;
				drawRoundRectEdge(g, xc - dx, y + h--, 2 * dx + gw - ow, 1, rowFill, rowOutline,
						rowShadow);
				drawRoundRectEdge(g, xc - dx, y, 2 * dx + gw - ow, 1, rowFill, rowOutline,
						rowShadow);
				y = y + 1;
				y2--;
				e1 = e1 + e2;
				e2 = e2 + twoASq;
			}
		}
	}

	/**
	 * Draws a triangle of rows upward from row y+rows-1, each row one pixel further right and two
	 * pixels narrower; the row count comes from width (width 5 gives rows 5, 3 and 1 wide), and
	 * rows only places the base. Non-positive width or rows draws nothing.
	 */
	public static void drawTaperedRows(Surface gr, int x, int y, int width, int rows,
			int color) {
		if ((width <= 0) || (rows <= 0)) {
			return;
		}
		int xpos = x;
		int ypos = y + rows - 1;
		int numRows = width;
		do {
			gr.fillColorRect(xpos++, ypos--, numRows, 1, color);
			numRows -= 2;
		} while (numRows > 0);
	}

	private static boolean isWhitespace(char c) {
		switch (c) {
		case ' ':
		case '\t':
		case '\n':
		case '\r':
			return true;
		default:
			return false;
		}
	}

	private static String trimRange(String source, int first, int last) {
		while ((first < last) && isWhitespace(source.charAt(last - 1))) {
			last--;
		}
		return source.substring(first, last);
	}

	/**
	 * Spaces add width but never cause a break and only set lastGap, the index after the space; a
	 * newline always ends a line; any other character that would push past lineLength breaks the
	 * line unless it is still empty. With lineLength 30 and 6-pixel characters, "ab cd ef" reaches
	 * 36 at the second space, so 'e' breaks and the result is "ab cd", "ef".
	 */
	public static String[] wrapText(int lineLength, String line, Font font) {
		Vector strings = new Vector(5);
		char lastChar = ' ';
		int lineStart = 0;
		int lastGap = 0;
		int i = 0;
		int lineWidth = 0;
		for (i = 0; i < line.length(); i++) {
			lastChar = line.charAt(i);
			if (lastChar == ' ') {
				lastGap = i + 1;
				lineWidth += font.charWidth(lastChar);
			} else if (lastChar == '\n') {
				int width = i - lineStart;
				lastGap = i + 1;
				if (width >= 0) {
					strings.addElement(trimRange(line, lineStart, i));
				} else {
					strings.addElement(new String(""));
				}
				lineStart = i + 1;
				lineWidth = 0;
			} else {
				int charWidth = font.charWidth(lastChar);
				int width = i - lineStart;
				if ((lineWidth + charWidth) > lineLength && width != 0) {
					if (i > lastGap) {
						if (i + 1 < line.length()) {
							int lastOne = i + 1;
							char nextChar;
							do {
								nextChar = line.charAt(lastOne);
								if (isWhitespace(nextChar)) {
									break;
								}
								lastOne++;
							} while (lastOne < line.length());
						}
						// Breaks at the last space on this line and carries the partial word over,
						// re-measuring from lastGap up to the current character.
						if (lastGap > lineStart) {
							strings.addElement(trimRange(line, lineStart, lastGap));
							lineStart = lastGap;
							lineWidth = font.substringWidth(line, lineStart, i - lineStart) + charWidth;
						} else {
							strings.addElement(trimRange(line, lineStart, i));
							lineStart = i;
							lineWidth = charWidth;
						}
					} else {
						if (width >= 0) {
							strings.addElement(trimRange(line, lineStart, i));
							lineStart = i;
							lineWidth = charWidth;
						} else {
							strings.addElement(new String(""));
							lineStart = i;
							lineWidth = charWidth;
						}
					}
				} else {
					lineWidth += charWidth;
				}
			}
		}
		if (i - lineStart > 0) {
			strings.addElement(trimRange(line, lineStart, i));
		}
		String[] stringArray = new String[strings.size()];
		for (int j = 0; j < strings.size(); j++) {
			stringArray[j] = (String) strings.elementAt(j);
		}
		return stringArray;
	}
}
