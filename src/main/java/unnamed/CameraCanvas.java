/*
 * Drives a camera screen through blank, viewfinder, review, idle and error states. Each show
 * method sets the title, the visible commands and the state code, then requests a repaint.
 * Opening, starting and capturing, and the stop on error, are deferred: a method stores a pending
 * action code, and paint runs it once after the frame is drawn. Results come back through onResult
 * with the Integer tag that was passed, 1 for open and 2 for capture. Bytes stored through
 * setPhotoData are decoded, scaled to the screen and shown for review. Send saves them to a
 * numbered file and hands its name to the ScreenHost, cancel reports without a file, and both then
 * go idle.
 */
package unnamed;

import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CameraCanvas extends Canvas implements CommandListener, Palette {
	private Image buffer;

	private Graphics bufferGraphics;

	private int width;

	private int height;

	private Command captureCommand;

	private Command sendCommand;

	private Command cancelCommand;

	private ScreenHost callback;

	private SnapshotSettings settings;

	/**
	 * Screen state: 0 before startCamera, 1 blank, 2 viewfinder, 3 review, 4 idle, 5 error; keys,
	 * commands and paint all branch on it.
	 */
	private int state;

	private Image photo = null;

	private byte[] photoData = null;

	private Viewfinder viewfinder = null;

	/**
	 * When true, going idle stops and closes the viewfinder and drops it, so the next startCamera
	 * opens a new one.
	 */
	private boolean ownsViewfinder = true;

	/**
	 * Viewfinder call to run at the end of the next paint: 1 open, 2 start, 3 stop, 4 capture, 0
	 * nothing; paint resets it to 0 so each request runs once.
	 */
	private int pendingAction = 0;

	/**
	 * Passed back to the host with every send or cancel report.
	 */
	private ChatTab returnTarget;

	public CameraCanvas(ScreenHost host, SnapshotSettings snapshotSettings, ChatTab returnScreen) {
		super();
		Util.log("Camera: Constructor");
		setTitle(UiTexts.getText("Starting camera..."));
		width = this.getWidth();
		height = this.getHeight();
		// The off-screen buffer is sized once, from the canvas size at construction.
		buffer = Image.createImage(width, height);
		bufferGraphics = buffer.getGraphics();
		callback = host;

		captureCommand = new Command(UiTexts.getText("Capture"), Command.SCREEN, 2);
		sendCommand = new Command(UiTexts.getText("Send"), Command.SCREEN, 1);
		cancelCommand = new Command(UiTexts.getText("Cancel"), Command.BACK, 1);
		setCommandListener(this);

		// A null settings object is replaced by a default SnapshotSettings, so later reads of
		// settings do not meet null.
		if (snapshotSettings == null) {
			snapshotSettings = new SnapshotSettings();
		}

		settings = snapshotSettings;
		setFullScreenMode(settings.fullScreen);
		state = 0;
		returnTarget = returnScreen;
	}

	public final void keyPressed(int keyCode) {
		// Key -26 captures in the viewfinder and returns to the viewfinder from review; key -25
		// acts only in review, returning to the viewfinder. Both reuse commandAction with the
		// capture command.
		switch (keyCode) {
			case -26:
				if (state == 2 || state == 3) {
					commandAction(captureCommand, this);
				}
				break;
			case -25:
				if (state == 3) {
					commandAction(captureCommand, this);
				}
				break;
			default:
				Util.log("Camera: Key = " + keyCode);
		}
	}

	/**
	 * On the first call, or after idle dropped the viewfinder, a new Viewfinder is made, the
	 * screen goes blank and the next paint opens it; onResult with tag 1 then moves to viewfinder
	 * or error. With a viewfinder already held, the screen switches to the viewfinder at once and
	 * the next paint starts it.
	 */
	public final void startCamera() {
		Util.log("Camera: update()");
		boolean hadViewfinder = true;
		if (viewfinder == null) {
			hadViewfinder = false;
			viewfinder = new Viewfinder(this, settings);
			pendingAction = 1;
			showBlank("Starting camera...");
		}
		if (hadViewfinder) {
			showViewfinder();
		}
	}

	/**
	 * Clears any photo and leaves only Cancel; the next paint stops the viewfinder.
	 */
	private void showError() {
		Util.log("Camera: gotoInvalid()");
		setTitle(UiTexts.getText("Error in camera..."));
		pendingAction = 3;
		state = 5;
		photo = null;
		photoData = null;
		removeCommand(captureCommand);
		removeCommand(sendCommand);
		addCommand(cancelCommand);
		repaint();
	}

	/**
	 * Drops any earlier photo and queues a start, so the next paint starts the viewfinder preview.
	 */
	private void showViewfinder() {
		Util.log("Camera: gotoViewfinder()");
		setTitle(UiTexts.getText("Camera"));
		pendingAction = 2;
		state = 2;
		photo = null;
		photoData = null;
		addCommand(captureCommand);
		removeCommand(sendCommand);
		addCommand(cancelCommand);
		repaint();
	}

	/**
	 * Keeps the decoded photo for paint to draw and offers Capture (back to the viewfinder), Send
	 * and Cancel.
	 */
	private void showReview() {
		Util.log("Camera: gotoReview()");
		setTitle(UiTexts.getText("Camera"));
		state = 3;
		addCommand(captureCommand);
		addCommand(sendCommand);
		addCommand(cancelCommand);
		repaint();
	}

	/**
	 * Removes all commands so no further command can arrive from this screen.
	 */
	private void showIdle() {
		Util.log("Camera: gotoIdle()");
		state = 4;
		photo = null;
		photoData = null;
		removeCommand(captureCommand);
		removeCommand(sendCommand);
		removeCommand(cancelCommand);
		if (ownsViewfinder) {
			viewfinder.stop(null);
			viewfinder.close(null);
			viewfinder = null;
		}
		repaint();
	}

	/**
	 * A null title leaves the current title unchanged; used while the camera opens and while a
	 * capture is pending.
	 */
	private void showBlank(String title) {
		Util.log("Camera: gotoBlank(" + title + ")");
		if (title != null) {
			setTitle(UiTexts.getText(title));
		}
		state = 1;
		removeCommand(captureCommand);
		removeCommand(sendCommand);
		removeCommand(cancelCommand);
		repaint();
	}

	/**
	 * Draws into the buffer and copies it to the screen in one drawImage, with the clip keeping a
	 * one-pixel border black. Only review with a photo draws anything beyond the black fill. The
	 * pending action runs after the copy, and also when there is no buffer graphics.
	 */
	public final void paint(Graphics g) {
		Util.log("Camera: Paint(" + state + ")");
		int subState = 0;
		if (bufferGraphics != null) {
			bufferGraphics.setColor(0);
			bufferGraphics.fillRect(0, 0, width, height);
			bufferGraphics.setClip(1, 1, width - 2, height - 2);

			switch (state) {
				case 1: // Blank screen
					subState = 1;
					break;
				case 2: // Viewfinder (before taking photo)
					subState = 2;
					// Show the Viewfinder black and with the dimensions as selected from the settings
					bufferGraphics.setColor(0);
					bufferGraphics.fillRect(settings.viewX, settings.viewY, settings.height, settings.width);
					break;
				case 3: // Review (after taking photo)
					// Review without a photo is painted as the error screen.
					if (photo != null) {
						subState = 3;
					} else {
						subState = 5;
					}
					break;
				case 5: // Error
					subState = 5;
					break;
				default: // Idle (not active)
					subState = 4;
					break;
			}

			switch (subState) {
				case 1:
					break;
				case 2:
					break;
				case 3: // Display the captured image
					if (photo != null) {
						bufferGraphics.drawImage(photo, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
					}

					break;
				case 4:
					break;
				case 5:
					break;
			}
			g.drawImage(buffer, 0, 0, Graphics.LEFT | Graphics.TOP);
		}
		dispatchPendingAction();
	}

	private void dispatchPendingAction() {
		switch (pendingAction) {
			case 1:
				// These Integer tags come back as the param of onResult, which branches on them.
				viewfinder.open(new Integer(1), this);
				break;
			case 2:
				viewfinder.start(null);
				break;
			case 3:
				viewfinder.stop(null);
				break;
			case 4:
				viewfinder.capture(new Integer(2));
				break;
		}
		pendingAction = 0;
	}

	public final void commandAction(Command comm, Displayable disp) {
		if (comm == cancelCommand) {
			cancel();
		} else if (comm == captureCommand) {
			// In the viewfinder, Capture takes a picture; in any other state it returns to the
			// viewfinder.
			if (state == 2) {
				retake();
			} else {
				showViewfinder();
			}
		} else if (comm == sendCommand) {
			sendPhoto();
		}
	}

	/**
	 * Blanks the screen and queues a capture for the next paint; onResult with tag 2 then shows
	 * the review or the error screen.
	 */
	private void retake() {
		photo = null;
		photoData = null;
		pendingAction = 4;
		showBlank(null);
	}

	/**
	 * Writes the bytes to a new numbered file and reports code 133 with the file name, which is
	 * null if saving failed, then goes idle.
	 */
	private void sendPhoto() {
		if (photoData == null) {
			Util.log("Whate!!!");
		}
		String fileName = savePhoto(photoData, settings.format);
		callback.handleCommand(133, fileName, returnTarget);
		showIdle();
	}

	/**
	 * Reports code 112 with no file to the host and goes idle, which releases the viewfinder.
	 */
	private void cancel() {
		photo = null;
		photoData = null;
		callback.handleCommand(112, null, returnTarget);
		showIdle();
	}

	public static String getStoragePath() {
		return MediaDirs.getMediaDir(1);
	}

	/**
	 * Nearest-neighbour downscale that keeps the aspect ratio: the larger of the two
	 * source-to-screen ratios is the step, and each target pixel takes the source pixel at
	 * floor(index * step) in both axes. For a 240x320 screen and a 960x640 source, dX is 4 and dY
	 * is 2, so the step is 4 and the result is 240x160, built from rows and columns 0, 4, 8 and so
	 * on. Only a source smaller in both directions is returned unchanged.
	 */
	private Image scaleToScreen(Image photoSource) {
		int sourceWidth = photoSource.getWidth();
		int sourceHeight = photoSource.getHeight();
		Util.log("width:" + width + " height:" + height);
		Util.log("sourceWidth:" + sourceWidth + " sourceHeight:" + sourceHeight);
		// check if the source image is smaller than screen
		if (sourceWidth < width && sourceHeight < height) {
			Util.log("Source image smaller than screen");
			return photoSource;
		} else {
			int scaledWidth;
			int scaledHeight;
			int scaleIndexX[];
			int sourceRGB[] = null;
			int scaledRGB[];
			float dX;
			float dY;
			float fAspect;

			// One source row is fetched at a time, so only one row of source pixels is held as
			// ints.
			sourceRGB = new int[sourceWidth];
			dX = (float) sourceWidth / width;
			dY = (float) sourceHeight / height;
			fAspect = Math.max(dX, dY);
			Util.log("dX:" + dX + " dY:" + dY);
			scaledWidth = (int) Math.floor(sourceWidth / fAspect);
			scaledHeight = (int) Math.floor(sourceHeight / fAspect);
			Util.log("scaledWidth:" + scaledWidth + " scaledHeight:" + scaledHeight);
			scaledRGB = new int[scaledWidth * scaledHeight];
			// One index table serves both the x and the y direction
			scaleIndexX = new int[Math.max(scaledWidth, scaledHeight)];
			float f = 0.0F;
			for (int i = 0; i < scaleIndexX.length; i++) {
				scaleIndexX[i] = (int) Math.floor(f);
				f += fAspect;
			}

			int index = 0;
			for (int y = 0; y < scaledHeight; y++) {
				photoSource.getRGB(sourceRGB, 0, sourceWidth, 0, scaleIndexX[y], sourceWidth, 1);
				for (int x = 0; x < scaledWidth; x++) {
					scaledRGB[(index++)] = sourceRGB[scaleIndexX[x]];
				}
			}
			return Image.createRGBImage(scaledRGB, scaledWidth, scaledHeight, false);
		}
	}

	/**
	 * Tries dsc00001, dsc00002 and so on with the given extension in the storage directory,
	 * closing each connection that names an existing file, then creates the first free one and
	 * writes the bytes. Returns the bare file name without the directory, or null if any step
	 * throws, after closing what was opened.
	 */
	private String savePhoto(byte[] imageData, String format) {
		FileConnection fc = null;
		OutputStream os = null;
		String storagePath = getStoragePath();
		String fileName = "dsc";
		int counter = 1;
		fileName += padNumber(counter) + "." + format;

		try {
			fc = (FileConnection) Connector.open(storagePath + fileName, Connector.READ_WRITE);
			while (fc.exists()) {
				fileName = "dsc";
				fileName += padNumber(++counter) + "." + format;
				fc.close();
				fc = (FileConnection) Connector.open(storagePath + fileName, Connector.READ_WRITE);
			}

			Util.log("Camera: Store photo in " + storagePath + fileName);
			fc.create();
			os = fc.openOutputStream();
			os.write(imageData);
			fc.close();
			os.close();
			return fileName;
		} catch (Exception e) {
			Util.log("Camera: Photo storing failed!", e);
			try {
				if (os != null) {
					os.close();
				}
				if (fc != null) {
					fc.close();
				}
			} catch (Exception ce) {
			}
			return null;
		}
	}

	/**
	 * Left-pads with zeros to five digits: 42 becomes 00042; a value with five or more digits is
	 * returned as is.
	 */
	private static String padNumber(int sourceValue) {
		final int padWidth = 5;
		String returnValue;
		returnValue = new Integer(sourceValue).toString();
		int length = returnValue.length();

		for (int i = 0; i < padWidth - length; i++) {
			returnValue = "0" + returnValue;
		}
		return returnValue;
	}

	/**
	 * Bytes stored here are what onResult with tag 2 decodes and what sendPhoto saves.
	 */
	public final void setPhotoData(byte[] photoData) {
		this.photoData = photoData;
	}

	/**
	 * param is the Integer tag given with a viewfinder call: 1 answers the open, with res telling
	 * success; 2 answers a capture, where res is not read and success depends on photo data being
	 * present.
	 */
	public final void onResult(Object param, boolean res) {
		switch (((Integer) param).intValue()) {
			case 1:
				if (res) {
					showViewfinder();
				} else {
					showError();
				}
				break;
			case 2:
				if (photoData != null) {
					photo = Image.createImage(photoData, 0, photoData.length);
					photo = scaleToScreen(photo);
				}
				if (photo != null) {
					showReview();
				} else {
					showError();
				}
		}
	}
}
