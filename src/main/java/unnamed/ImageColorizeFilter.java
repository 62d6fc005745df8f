/*
 * Builds a recoloured copy of an image: applyFilter copies its ARGB pixels into an int array, runs
 * one per-pixel transform chosen by mode, and wraps the array in a new image with alpha processing
 * on. The constructors range-check the per-channel scales and optional offsets that the transforms
 * read, and none of the transforms alters a pixel's alpha.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ImageColorizeFilter extends ImageFilter {
    private int redScale;
    private int greenScale;
    private int blueScale;
    private int redOffset;
    private int greenOffset;
    private int blueOffset;
    private boolean applyOffset;
    /**
     * Selects the transform: 0 scales channels, 1 replaces the colour, 2 averages to gray; any
     * other value returns an unmodified copy.
     */
    private int mode;
    
    
    /**
     * Offsets are zeroed and disabled, so only the scales matter.
     */
    public ImageColorizeFilter(int redScale, int greenScale, int blueScale, int mode) {
    	setScale(redScale, greenScale, blueScale);
    	this.mode = mode;
    	setOffset(0, 0, 0, false);
    }

    public ImageColorizeFilter(int redScale, int greenScale, int blueScale, int mode,
			int redOffset, int greenOffset, int blueOffset) {
    	setScale(redScale, greenScale, blueScale);
    	this.mode = mode;
    	setOffset(redOffset, greenOffset, blueOffset, true);
	}
    
	/**
	 * Each scale must lie in -255..255, else IllegalArgumentException is thrown before any field
	 * changes.
	 */
	private void setScale(int redScale, int greenScale, int blueScale) {
		if (redScale < -255 || redScale > 255 || greenScale < -255 || greenScale > 255
				|| blueScale < -255 || blueScale > 255)
			throw new IllegalArgumentException("Value exced limits [-255,255]");
		this.redScale = redScale;
		this.greenScale = greenScale;
		this.blueScale = blueScale;
	}

	private void setOffset(int redOffset, int greenOffset, int blueOffset, boolean apply) {
		if (redOffset < -255 || redOffset > 255 || greenOffset < -255 || greenOffset > 255
				|| blueOffset < -255 || blueOffset > 255)
			throw new IllegalArgumentException("Value exced limits [-255,255]");
		this.redOffset = redOffset;
		this.greenOffset = greenOffset;
		this.blueOffset = blueOffset;
		this.applyOffset = apply;
	}

	public final Image applyFilter(Image image) {
        if (image == null)
            throw new NullPointerException();

        int size = image.getWidth() * image.getHeight();

        int[] buffer = new int[size];
        image.getRGB(buffer, 0, image.getWidth(), 0, 0, image.getWidth(), image
                .getHeight());

        switch (mode) {
        case 0:
        		applyScale(buffer);
        		break;
        case 1:
        		fillColor(buffer);
        		break;
        case 2:
        		applyGrayscale(buffer);
        		break;
        }


        return Image.createRGBImage(buffer, image.getWidth(), image.getHeight(), true);
    }
    
	/**
	 * Every pixel whose RGB is not pure black takes one colour and keeps its alpha; black pixels
	 * stay black. With offsets, each channel is offset plus scale clamped to 0..255, so offset 100
	 * and scale 50 give 150.
	 */
	private void fillColor(int[] buffer) {
		int color;
		if(applyOffset) {
			color = clamp(redOffset + redScale) << 16 | clamp(greenOffset + greenScale) << 8 | clamp(blueOffset + blueScale);
			for (int i = buffer.length - 1; i >= 0; i--) {
				if((buffer[i] & 0x00FFFFFF) != 0)
					buffer[i] = buffer[i] & 0xFF000000 | color;
			}
		} else {
			color = redScale << 16 | greenScale << 8 | blueScale;
			for (int i = buffer.length - 1; i >= 0; i--) {
				if((buffer[i] & 0x00FFFFFF) != 0)
					buffer[i] = buffer[i] & 0xFF000000 | color;
			}
		} 
	}

	/**
	 * Shifts each scale by 255 so it becomes a multiplier over 256: scale 0 gives 255, turning
	 * channel 200 into 200*255>>8 = 199, and scale 255 gives 510, turning 200 into 398, clamped to
	 * 255. An enabled offset is added after scaling.
	 */
	private void applyScale(int[] buffer) {
		redScale += 255;
		greenScale += 255;
		blueScale += 255;
		if(applyOffset) {
			for (int i = buffer.length - 1; i >= 0; i--) {
				int color = buffer[i];
				int b = color & 0x000000FF;
				
				buffer[i] = color & 0xFF000000
						| clamp(redOffset + (((color & 0x00FF0000) >> 16) * redScale >> 8)) << 16
						| clamp(greenOffset + (((color & 0x0000FF00) >> 8) * greenScale >> 8)) << 8
						| clamp(blueOffset + (b * blueScale >> 8));
			}
		} else {
			for (int i = buffer.length - 1; i >= 0; i--) {
				int color = buffer[i];
				int b = color & 0x000000FF;
				int r = (color & 0x00FF0000) >> 16;
				
				buffer[i] = color & 0xFF000000
						| clamp(r * redScale >> 8) << 16
						| clamp(((color & 0x0000FF00) >> 8) * greenScale >> 8) << 8 
						| clamp(b * blueScale >> 8);
			}
		} 
		// Undoes the shift so the fields hold the constructor values for the next call.
		redScale -= 255;
		greenScale -= 255;
		blueScale -= 255;
	}

	/**
	 * Writes the plain mean of the three channels to all of them, so r=30, g=60, b=90 gives 60;
	 * with offsets each channel is offset and clamped first, and the scales are not used.
	 */
	private void applyGrayscale(int[] buffer) {
		if(applyOffset) {
			for (int i = buffer.length - 1; i >= 0; i--) {
				int color = buffer[i];
				int b = color & 0x000000FF;
				int g = (color & 0x0000FF00) >> 8;
				
				int c = color & 0xFF000000;
				int r = (color & 0x00FF0000) >> 16;
				r = (clamp(redOffset+r) + clamp(greenOffset+g) + clamp(blueOffset+b)) / 3;
				
				buffer[i] = c | r << 16 | r << 8 | r;
			}
		} else {
			for (int i = buffer.length - 1; i >= 0; i--) {
				int color = buffer[i];
				int b = color & 0x000000FF;
				int g = (color & 0x0000FF00) >> 8;
				
				int c = color & 0xFF000000;
				int r = (color & 0x00FF0000) >> 16;
				r = (r + g + b) / 3;
				
				buffer[i] = c | r << 16 | r << 8 | r;
			}
		} 
	}
	
	private static int clamp(int value) {
		if(value < 0)
			return 0;
		else if(value > 255)
			return 255;
		return value;
	}
}
