/*
 * A full-screen canvas that fetches a picture and shows the download's progress. startThumbnail
 * loads an image into memory for display, and startDownload saves an original file to a directory.
 * The download object calls back through onDownloadEvent, which updates progress, state and the
 * thumbnail and requests repaints; paint draws only from those fields. Releasing a soft key passes
 * a numeric command to the ScreenHost with the ChatTab.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageViewCanvas extends Canvas implements DownloadListener, Palette {

	private ScreenHost handler;
	private ChatTab parent;
	
	private HttpDownload thumbDownload;
	private FileHttpDownload originalDownload;
	private boolean showSave;
	
	private final String dismissLabel = UiTexts.getText("DismissPict");
	private final String saveLabel = UiTexts.getText("Save");
	private final String doneLabel = UiTexts.getText("Done");
	private Image thumbnail;
	
	private Font font;
	private int textY;
	private int saveX;
	private int buttonY;
	private int leftMargin;
	private int width, height;
	
	/**
	 * Holds the percent complete reported by download event 2. paint only draws it while the state
	 * is downloading.
	 */
	private int progress;
	private int mode;
	private static final int MODE_THUMB = 1;
	private static final int MODE_ORIGINAL = 2;
	
	/**
	 * Decides which labels and messages paint shows. After a failure it is ST_NOTHING, which hides
	 * every soft-key label.
	 */
	private int state = 0;
	private static final int ST_NOTHING = 0;
	private static final int ST_DOWNLOADING = 1;
	private static final int ST_DISPLAYING = 2;
	private static final int ST_FINISHED = 3;
	
	/**
	 * Holds the key code currently held down, or 0 after release. paint draws the matching
	 * soft-key label in black instead of dark grey.
	 */
	private int pressedKey;
	
	//_____________ Constructor
	
	public ImageViewCanvas(ScreenHost chatHost, boolean showSave, ChatTab myChatTab) { 
		parent = myChatTab;
		handler = chatHost;
		this.showSave = showSave;
		setFullScreenMode(true);
		
		width = getWidth(); height = getHeight();
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		
		int saveLength = font.stringWidth(saveLabel);
		
		leftMargin = 4;
		textY = 20;
		
		// The labels sit 4 pixels above the bottom edge, and the Save label ends 4 pixels from the
		// right edge.
		buttonY = height - 4 - font.getHeight();
		saveX = width - 4 - saveLength;		
	}
	
	//_____________ Protocol
	
	public void startThumbnail(String src) {
		mode = MODE_THUMB;
		
		thumbDownload = new HttpDownload(this, src);
		thumbDownload.start();
		state = ST_DOWNLOADING;
		
		repaint();
	}
	
	public void startDownload(String src, String directory) {
		mode = MODE_ORIGINAL;
		
		// The saved file keeps the name as given, but the request URL lowercases only the name:
		// for .../Pics/IMG.JPG the request goes to .../Pics/img.jpg.
		String originalName = src.substring(src.lastIndexOf('/') + 1);
		String lowerCaseUrl = src.substring(0, src.lastIndexOf('/') + 1) + originalName.toLowerCase();
		
		originalDownload = new FileHttpDownload(this, lowerCaseUrl, mode, directory, originalName);
		originalDownload.start();
		state = ST_DOWNLOADING;
		
		repaint();
	}
	
	public void resetProgress() {
		progress = 0;
	}
	
	public void clearThumbnail() {
		thumbnail = null;
	}
	
	//_____________ Methods
	
	// paint() Paint the image as well as the missing parts
	public void paint(Graphics gr) {
		
		gr.setColor(0xF0F0F0);
		gr.fillRect(0, 0, width, height);
		
		if (thumbnail != null) {
			// Centers the image. An image larger than the canvas gets negative offsets and is
			// clipped on both sides.
			int drawX = (width - thumbnail.getWidth()) / 2;
			int drawY = (height - thumbnail.getHeight()) / 2;
			
			gr.drawImage(thumbnail, drawX, drawY, 0);
		}
		
		String message = null;
		if (state == ST_DOWNLOADING && mode == MODE_THUMB) message = UiTexts.getText("Downloading thumbnail");
		else if (state == ST_DOWNLOADING && mode == MODE_ORIGINAL) message = UiTexts.getText("Downloading original picture"); 
		
		if (message != null) {
			gr.setFont(font);
			
			// Text wraps at 80 percent of the width. Each line is drawn twice: a light copy one
			// pixel down and right, then the dark one on top.
			Vector lines = Util.wrapText(message, "", font, getWidth() * 80/100);
			Enumeration enumeration = lines.elements();
			int drawY = textY;
			int centerX = getWidth() / 2;
			
			while (enumeration.hasMoreElements()) {
				String line = (String) enumeration.nextElement();
				
				gr.setColor(0xF0F0F0);
				gr.drawString(line, centerX + 1, drawY + 1, Graphics.TOP | Graphics.HCENTER);
				gr.setColor(0x1C1C1C);
				gr.drawString(line, centerX, drawY, Graphics.TOP | Graphics.HCENTER);
				
				drawY += font.getHeight();
			}
		}
		
		if (progress > 0 && state == ST_DOWNLOADING) {
			gr.setColor(0xAAAAAA);
			// Fills 19-pixel squares every 20 pixels up to the progress share of the width. At 50
			// percent on a 240-wide screen the limit is 120, so squares start at x = 1, 21, 41,
			// 61, 81 and 101.
			int limit = (width * progress) / 100, x = 1;
			
			while (x < limit) {
				gr.fillRect(x, 1, 19, 19);
				x += 20;
			}
		}
		
		gr.setFont(font);
		gr.setColor(0xF0F0F0);
		
		if (state == ST_DOWNLOADING)
			gr.drawString(dismissLabel, leftMargin + 1, buttonY + 1, 0);
		else if (state == ST_FINISHED || state == ST_DISPLAYING)
			gr.drawString(doneLabel, leftMargin + 1, buttonY + 1, 0);
			
		if (state == ST_DISPLAYING && showSave)
			gr.drawString(saveLabel, saveX + 1, buttonY + 1, 0);
		
		// -6 is the left soft key
		if (pressedKey == -6)
			gr.setColor(0);
		else
			gr.setColor(0x1C1C1C);
		
		if (state == ST_DOWNLOADING)
			gr.drawString(dismissLabel, leftMargin, buttonY, 0);
		else if (state == ST_FINISHED || state == ST_DISPLAYING)
			gr.drawString(doneLabel, leftMargin, buttonY, 0);
		
		if (state == ST_DISPLAYING && showSave) {
			// -7 is the right soft key
			if (pressedKey == -7)
				gr.setColor(0);
			else
				gr.setColor(0x1C1C1C);
	
			gr.drawString(saveLabel, saveX, buttonY, 0);
		}
	}

	//_____________ Event Handling
	
	public void keyPressed(int code) {
		pressedKey = code;
		repaint();
	}
	
	public void keyReleased(int code) {
		pressedKey = 0;
		
		// The left soft key leaves the view, sending 112 for a thumbnail or 121 with the saved
		// path otherwise. The right key acts only while a thumbnail is displayed, sending 119.
		if (code == -6) {
			if (mode == MODE_THUMB)
				handler.handleCommand(112, null, parent);
			else
				handler.handleCommand(121, originalDownload.filePath, parent);
		}
		else if (code == -7 && state == ST_DISPLAYING)
			handler.handleCommand(119, null, parent);
	}

	//_____________ DownloadListener implementation
	
	public void onDownloadEvent(int event, int param) {
		// Handles four event codes: 1 total length, 2 progress percent, 3 completion and 4
		// failure.
		if (event == 1) {
			Util.log("Total length = " + param);
		}
		
		else if (event == 2) {
			Util.log("Downloaded http chunk. " + param + "% completed.");
			this.progress = param;
			this.repaint();
		}
		
		else if (event == 3) {
			if (mode == MODE_THUMB) {
				Util.log("Downloaded http complete. Total: " + thumbDownload.bytesRead);
				thumbnail = Image.createImage(thumbDownload.data, 0, thumbDownload.bytesRead);
				state = ST_DISPLAYING;
				repaint();
			}
			else if (mode == MODE_ORIGINAL) {
				Util.log("Downloaded http complete. Total: " + originalDownload.bytesRead);
				state = ST_FINISHED;
				repaint();
				// The host receives the file path and file name joined by '|'.
				handler.handleCommand(120, originalDownload.filePath + "|" + originalDownload.fileName, parent);
			}
		}
		
		else if (event == 4) {
			// On failure the thumbnail is replaced by a screen-sized image carrying the failure
			// text, so paint shows it instead of a picture.
			thumbnail = Image.createImage(width, height);
			Graphics gr = thumbnail.getGraphics();
			
			gr.setColor(0xF0F0F0);
			gr.fillRect(0, 0, width, height);
			gr.setColor(0x1C1C1C);
			gr.drawString(UiTexts.getText("Download failed"), 10, 10, 0);
			
			state = ST_NOTHING;
			repaint();
		}
	}
}
