package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Greedy word wrap by pixel width. Each line is added to the caller's Vector as a substring of the
 * text.
 */
public final class TextWrapper {
    public static final class ImageSpan {
        public int index;
        public int length;
        public Image image;
        /**
         * Offset in pixels from the start of the line.
         */
        public int x; // Horizontal position in the line
    }

    public int lineStart = 0;
    public int pos = 0;

    public int lineWidth = 0;
    public int lineLength = 0;

    public int wordWidth = 0;
    public int wordLength = 0;

    public int charWidth = 0;

    public DrawParams measurer = null;

    public String text = null;
    public Vector lines = null;
    public int maxWidth = 0;

    // Fields for image support
    public Hashtable images; // Image placeholder map
    public Vector imageRuns; // Line metadata for images
    public Vector currentRuns; // Runs for current line
    public ImageSpan pendingImage = null; // Currently processing image span

    /**
     * Resets the scan state and appends lines to the given Vector without clearing it.
     */
    public final void wrap(DrawParams measurer,
            String text,
            int maxWidth,
            Vector lines) {
        this.measurer = measurer;
        this.text = text;
        this.lines = lines;
        this.maxWidth = maxWidth;

        lineStart = 0;
        pos = 0;

        lineWidth = 0;

        wordWidth = 0;
        wordLength = 0;

        charWidth = 0;

        int size = text.length();
        for (int i = 0; i < size; i++) {
            char c = text.charAt(i);
            switch (c) {
                case '\r':
                case '\n':
                    flushWord();
                    handleBreak(c);
                    break;
                case '\t':
                case ' ':
                    flushWord();
                    handleBreak(c);
                    break;
                default:
                    // Each char is measured alone, so a word's width is the sum of its single-char
                    // widths.
                    charWidth = measurer.stringWidth(String.valueOf(c));

                    wordLength++;
                    wordWidth += charWidth;
            }
        }
        flushWord();

        // The last line is added only if it has width, so text ending in a line break gets no
        // empty trailing line.
        if (lineWidth > 0) {
            addLine(lineStart, pos);
        }
    }

    /**
     * Wraps text with image placeholders, tracking image positions.
     * 
     * @param measurer   Draw parameters for text measurement
     * @param text       The text containing image placeholders
     * @param maxWidth   Maximum width for wrapping
     * @param lines      Output vector for wrapped lines
     * @param images     Hashtable mapping placeholder strings to Image objects
     * @param imageRuns  Output vector for image run metadata (parallel to lines)
     */
    public final void wrapWithImages(DrawParams measurer,
            String text,
            int maxWidth,
            Vector lines,
            Hashtable images,
            Vector imageRuns) {
        this.measurer = measurer;
        this.text = text;
        this.lines = lines;
        this.maxWidth = maxWidth;
        this.images = images;
        this.imageRuns = imageRuns;

        lineStart = 0;
        pos = 0;
        lineWidth = 0;
        lineLength = 0;
        wordWidth = 0;
        wordLength = 0;
        charWidth = 0;

        // Pre-scan text to find all image placeholder positions
        int size = text.length();
        int i = 0;

        // Build a list of image positions in the text
        Vector imageSpans = new Vector();
        // All placeholder positions are collected before wrapping starts.
        insertImageMarkers(imageSpans);

        // Image spans are already sorted by index
        Enumeration e = imageSpans.elements();
        int nextImageIndex = -1;
        if (e.hasMoreElements()) {
            pendingImage = (ImageSpan) e.nextElement();
            nextImageIndex = pendingImage.index;
        }

        // Reset currentRuns for this paragraph
        currentRuns = new Vector();

        i = 0;
        while (i < size) {
            char c = text.charAt(i);

            // Check if this is an image placeholder start
            if (i == nextImageIndex) {
                // Flush any pending word before image
                flushWord();

                // Set up word length for image (placeholder length in visual terms)
                wordLength = pendingImage.length;
                wordWidth = pendingImage.image.getWidth();

                // Flush image as if it were a word
                flushImage();

                // Reset and move past placeholder
                wordLength = 0;
                wordWidth = 0;
                // Skips the placeholder's characters, so they are never measured as text.
                i += pendingImage.length;

                // Get next image span, past those that overlap this one
                pendingImage = null;
                nextImageIndex = -1;
                // Spans that start inside the placeholder just consumed are skipped, so
                // overlapping markers draw only the first image.
                while (nextImageIndex < i && e.hasMoreElements()) {
                    pendingImage = (ImageSpan) e.nextElement();
                    nextImageIndex = pendingImage.index;
                }
                continue;
            }

            // Normal character processing
            switch (c) {
                case '\r':
                case '\n':
                    flushWord();
                    handleBreak(c);
                    i++;
                    break;
                case '\t':
                case ' ':
                    flushWord();
                    handleBreak(c);
                    i++;
                    break;
                default:
                    charWidth = measurer.stringWidth(String.valueOf(c));
                    wordLength++;
                    wordWidth += charWidth;
                    i++;
            }
        }
        flushWord();

        if (lineWidth > 0) {
            addLine(lineStart, pos);
        }
    }

    /**
     * Inserts image marker positions into the vector, sorted by index.
     */
    private void insertImageMarkers(Vector result) {
        // With no image map, the span list stays empty and the text wraps as plain text.
        if (images == null || result == null) {
            return;
        }

        Enumeration e = images.keys();
        while (e.hasMoreElements()) {
            String marker = (String) e.nextElement();
            Image imgData = (Image) images.get(marker);

            // Find all occurrences of this marker in text
            int searchStart = 0;
            int idx;
            // Finds every non-overlapping occurrence of this marker. Spans with equal index keep
            // arrival order, because insertion needs a strictly greater index.
            while ((idx = text.indexOf(marker, searchStart)) >= 0) {
                ImageSpan span = new ImageSpan();
                span.image = imgData;
                span.index = idx;
                span.length = marker.length();

                // Insert sorted by index
                boolean inserted = false;
                for (int j = 0; j < result.size(); j++) {
                    ImageSpan existing = (ImageSpan) result.elementAt(j);
                    if (existing.index > span.index) {
                        result.insertElementAt(span, j);
                        inserted = true;
                        break;
                    }
                }
                if (!inserted) {
                    result.addElement(span);
                }

                searchStart = idx + marker.length();
            }
        }
    }

    /**
     * Flushes an image as if it were a word.
     */
    private void flushImage() {
        if (wordLength > 0 && pendingImage != null) {
            if (lineWidth + wordWidth <= maxWidth) {
                // Image fits on current line
                pendingImage.index = lineLength; // Position in current line
                pendingImage.x = lineWidth; // X position in pixels
                currentRuns.addElement(pendingImage);

                pos += wordLength;
                lineWidth += wordWidth;
                lineLength += wordLength;
            } else {
                // Image needs new line
                addLine(lineStart, pos);

                // Image goes on new line
                pendingImage.index = 0;
                pendingImage.x = 0;
                currentRuns.addElement(pendingImage);

                lineWidth = wordWidth;
                lineLength = wordLength;
                pos += wordLength;
            }
        }
    }

    private void flushWord() {
        if (wordLength > 0) {
            // A word that fits is appended. One wider than the whole line is split per char.
            // Otherwise it moves to a new line.
            if (lineWidth + wordWidth <= maxWidth) {
                pos += wordLength;
                lineWidth += wordWidth;
                lineLength += wordLength;
            } else if (wordWidth > maxWidth) {
                // force split
                int start = pos;
                int end = pos + wordLength;
                for (; start < end; start++) {
                    charWidth = measurer.stringWidth(String.valueOf(text.charAt(
                            start)));

                    if (lineWidth + charWidth > maxWidth) {
                        // Handle line break
                        addLine(lineStart, pos);
                    }

                    lineWidth += charWidth;
                    lineLength++;
                    pos++;
                }
            } else {
                addLine(lineStart, pos);

                lineWidth = wordWidth;
                lineLength = wordLength;
                pos += wordLength;
            }
        }
    }

    private void handleBreak(char c) {
        int width = measurer.stringWidth(String.valueOf(c));

        switch (c) {
            case '\r':
            case '\n':
                // the '\n' of a "\r\n" ends the line that its '\r' ended
                if (c == '\r' || pos == 0 || text.charAt(pos - 1) != '\r') {
                    addLine(lineStart, pos);
                }
                pos++;
                lineStart = pos;
                break;
            case '\t':
            case ' ':
                // A space that fits counts toward the line. One that does not ends the line and is
                // dropped, because lineStart moves past it.
                if (lineWidth + width <= maxWidth) {
                    lineWidth += width; // add breaks to line width
                    lineLength++;
                    pos++;
                } else {
                    addLine(lineStart, pos);
                    pos++;
                    lineStart = pos;
                }
                break;
        }

        wordLength = 0;
        wordWidth = 0;
    }

    private void addLine(int start, int end) {
        int textLen = text.length();
        // Clamps end so the last line cannot run past the text.
        if (end > textLen) {
            end = textLen;
        }

        lines.addElement(text.substring(start, end));

        // The next line starts where this one ended.
        lineStart = end;
        pos = lineStart;

        lineWidth = 0;
        lineLength = 0;

        // Store image runs for this line
        if (imageRuns != null) {
            // Keeps imageRuns parallel to lines, with one entry per line and null where a line has
            // no image.
            if (currentRuns.size() > 0) {
                imageRuns.addElement(currentRuns);
            } else {
                imageRuns.addElement(null); // No images on this line
            }
            // Reset for next line
            currentRuns = new Vector();
        }
    }

}
