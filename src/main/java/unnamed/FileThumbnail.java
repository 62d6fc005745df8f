/*
 * Extracts thumbnail images from JPEG and MPEG-4 files for a BrowserUi, one queued file at a time
 * on a background thread. enqueue adds a folder and name and starts a worker if none is running.
 * The worker reads the head entry, passes the result to listener.setThumbnail, even when it is
 * null, and removes the entry. It repeats until the queue empties or stop clears running.
 * readThumbnail finds an embedded JPEG after a second start-of-image marker or inside a covr atom,
 * and decodes it with Image.createImage.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;

public final class FileThumbnail implements Runnable {

	/**
	 * One pending request; folder is joined directly to fileName to form the file URL, so it must
	 * end with a separator.
	 */
	private static final class Entry {

		Entry(String path, String name) {
			this.folder = path;
			this.fileName = name;
		}

		public String fileName;
		public String folder;
	}

	public BrowserUi listener;
	public Vector queue;
	/**
	 * True while a worker thread owns the queue; cleared by stop or by the worker's final locked
	 * check.
	 */
	public boolean running;

	public FileThumbnail(BrowserUi listener) {
		this.listener = listener;
		this.queue = new Vector(4);
	}

	/**
	 * Synchronized with the worker's exit check, so an entry added while a worker is finishing is
	 * still picked up.
	 */
	public final synchronized void enqueue(String path, String fileName) {
		queue.addElement(new Entry(path, fileName));
		Util.log("FileThumbnail adding element " + fileName);
		if (!running) {
			running = true;
			new Thread(this).start();
		}
	}

	/**
	 * Returns the raw bytes from a start-of-image marker through the chosen end marker. It returns
	 * null when the headers differ, no marker appears within the first 512 two-byte reads, or
	 * reading fails.
	 */
	public static byte[] readExifThumbnail(String dir, String fileName) {

		byte[] thumbData = null;
		FileConnection fconn = null;
		DataInputStream in = null;

		try {

			fconn = (FileConnection) Connector.open(dir + fileName,
					Connector.READ);
			in = fconn.openDataInputStream();
			long fileSize = fconn.fileSize();
			//
			// Expected first bytes: 0xffd8
			//
			int lastShort = in.readUnsignedShort();
			if (lastShort == JPEG_SOI) {
				lastShort = in.readUnsignedShort();
				if (lastShort == JPEG_APP1) {
					// Skips the APP1 segment length, then reads four bytes to compare with
					// ASCII_ExifString.
					lastShort = in.readUnsignedShort();
					lastShort = in.readInt();
					boolean bigEndian = true;
					int thumbEOIMarker;
					if (lastShort == ASCII_ExifString) {
						in.skip(2);/* \0\0 */
						lastShort = in.readUnsignedShort();
						if (lastShort == 0x4949) { /* II */
							bigEndian = false;
						}
						in.skip(2); /* tiff tag mark */
						// The byte order mark decides which form of the end marker ends the copy.
						if (bigEndian) {
							thumbEOIMarker = JPEG_EOI;
						} else {
							thumbEOIMarker = JPEG_EOI_SWAPPED;
						}
						ByteArrayOutputStream baos = new ByteArrayOutputStream(
								2048);
						DataOutputStream baosOut = new DataOutputStream(baos);
						boolean eoiFound = false;
						int searchOffset = 0;
						// Each step reads two bytes, so markers are matched only at even offsets
						// from here.
						while (searchOffset < 512 && searchOffset < fileSize) {
							lastShort = in.readUnsignedShort();
							if (lastShort == JPEG_SOI) {
								baosOut.writeShort(lastShort);
								// Copies every short up to and including the end marker; reaching
								// end of file first throws, and the method returns null.
								do {
									lastShort = in.readUnsignedShort();
									baosOut.writeShort(lastShort);
								} while (lastShort != thumbEOIMarker);

								eoiFound = true;
								break;

							} else if (lastShort == JPEG_SOI_SWAPPED) {
								baosOut.writeShort(lastShort);
								do {
									lastShort = in.readUnsignedShort();
									baosOut.writeShort(lastShort);
								} while (lastShort != thumbEOIMarker);

								eoiFound = true;
								break;
							}
							searchOffset++;
						}

						if (eoiFound) {
							thumbData = baos.toByteArray();
							if (thumbData.length == 0) {
								thumbData = null;
							}
						}

					}

				}
			}

		} catch (Exception ex) {

			Util.log("FileThumbnail.getThumbnailfromEXIFData", ex);

		} finally {
			try {
				in.close();
			} catch (Exception ex) {
			}
			try {
				fconn.close();
			} catch (Exception ex) {
			}
		}
		return thumbData;
	}

	/**
	 * Returns the decoded thumbnail, or null when the format is not recognised, no embedded image
	 * is found, or decoding fails.
	 */
	private static Image readThumbnail(String path, String fileName) {
		Image thumb = null;
		DataInputStream in = null;
		FileConnection fconn = null;
		int skipThumbOffset = 0;
		boolean thumbnailFound = false;
		try {
			fconn = (FileConnection) Connector.open(path + fileName,
					Connector.READ);
			in = fconn.openDataInputStream();

			long fileSize = fconn.fileSize();
			long currentAtomSize = 0;

			byte[] currentAtomType = new byte[4];
			in.read(currentAtomType);
			
			// The first four bytes serve both checks: the JPEG test uses the value Util.readShort
			// takes from them, and the MPEG-4 branch reuses them as the first atom's size.
			int firstShort = Util.readShort(currentAtomType);
			Util.log("First short = " + firstShort);
			if (firstShort == JPEG_SOI) {	// JPEG Image
				Util.log("JPEG identified");
				// Counts the bytes consumed so the stream can later be reopened and skipped to the
				// embedded image; e.g. a second marker on the third read gives 4 + 6 - 2 = 8.
				skipThumbOffset += 4;		
				for(int i=0; i < 512 && i < fileSize; i++){
					firstShort = in.readUnsignedShort();
					skipThumbOffset += 2;
					if (firstShort == JPEG_SOI) {
						// step back so the offset points at this marker
						skipThumbOffset -= 2;
						thumbnailFound = true;
						break;
					}
				}
					
			}
			else {	// MPEG4: look for a cover atom
				// An atom starts with a 4-byte size and a 4-byte type, and the size includes these
				// 8 header bytes, hence skipping size - 8.
				currentAtomSize = Util.readInt(currentAtomType);
				in.read(currentAtomType);
				
				String name = new String(currentAtomType);
				if (name.compareTo("ftyp") == 0){
		            Util.log("MPEG4 identified");
					long result = Util.skipFully(in, currentAtomSize - 8);
					
		            // Find cover
		            while (result != -1 && thumbnailFound != true) {
		            
		                if (result != -1) {
		                    result = in.read(currentAtomType);
		                }
		
		                if (result != -1) {
		                	currentAtomSize = Util.readInt(currentAtomType);
		                    result  = in.read(currentAtomType);
		                }
		
		                if (result != -1) {
		                    String currentAtomName = new String(currentAtomType);
		                    Util.log("Atom found: " + currentAtomName + " " +currentAtomSize );
		                    // Container atoms are entered by reading the next header at once
		                    // instead of skipping their body; meta has 4 more bytes before its
		                    // children.
		                    if (isContainerAtom(currentAtomName)) {
		                        if( currentAtomName.compareTo("meta") == 0){
		                            Util.skipFully(in, 4);
		                        }
		                        continue;
		                    }
		                    // skipThumbOffset stays 0 here, so the image is decoded from the
		                    // current stream position without reopening.
		                    if (currentAtomName.compareTo("covr") == 0) {
		                       thumbnailFound = true;
		                       // skip the header bytes in front of the cover image
		                       Util.skipFully(in, 4 + 4 + 8);
		                       break;
		                    } 
		                    else {
		                        
		                        result = Util.skipFully(in, currentAtomSize - 8);
		                    } 
		                }
		            }
				}
			}
							
			if(thumbnailFound) {
				Util.log("Extracting thumbnail");
				// A JPEG scan has already read past the embedded marker, so the stream is reopened
				// and skipped forward by the counted bytes.
				if  (skipThumbOffset > 0){
					in.close();
					in = fconn.openDataInputStream();
					long totalBytesSkipped = Util.skipFully(in, skipThumbOffset);
					Util.log("Skipped bytes: " + Long.toString(totalBytesSkipped));
				}
				try {
					
					thumb = Image.createImage(in);
					Util.log("Thumbnail extracted " + Integer.toString(thumb.getWidth()) + "," + Integer.toString(thumb.getHeight()));
				} catch (Exception e) {
					Util.log("Thumbnail exception", e);
				} catch (Throwable t) {
					thumb = null;
					Util.log("Thumbnail trowable " + t.getMessage());
				}
			}
			// On an exception the handler below closes the streams instead.
			in.close();
			fconn.close();
		} catch (Exception ex) {
			Util.log("FileBrowser.getThumbnail", ex);
			try {
				in.close();
			} catch (Exception ce) {
			}
			try {
				fconn.close();
			} catch (Exception ce) {
			}
		}
		return thumb;
	}
	/**
	 * Exact match against the four names; any other atom is skipped whole.
	 */
	private static boolean isContainerAtom(String name) {
		
		for(int i=0; i < 4; i++) {
			if (name.compareTo(ATOM_NAMES[i]) == 0) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * After stop the current entry still finishes, and the locked check below then empties the
	 * queue.
	 */
	public final void run() {
		Entry e = null;

		do {
			e = (Entry) queue.elementAt(0);
			Image img = FileThumbnail.readThumbnail(e.folder, e.fileName);
			listener.setThumbnail(e.fileName, img);
			Util.log("FileThumbnail removing element " + e.fileName);
			queue.removeElement(e);

		} while (running && queue.size() > 0);
		synchronized (this) {
			// an entry added since the check above is read by a new worker
			if (running && queue.size() > 0) {
				new Thread(this).start();
				return;
			}
			// Reached after stop or once the queue is empty; clearing drops any requests left
			// after a stop.
			queue.removeAllElements();
			running = false;
		}
	}

	public final void stop() {
		running = false;
	}

	/**
	 * Marker values as read big-endian by readUnsignedShort; the swapped forms match the same two
	 * bytes in reverse order.
	 */
	private static final int JPEG_EOI = 0xffd9;
	private static final int JPEG_EOI_SWAPPED = 0xd9ff;

	private static final int JPEG_SOI_SWAPPED = 0xd8ff;

	private static final int JPEG_SOI = 0xffd8;
	private static final int JPEG_APP1 = 0xffe1;

	// Exif
	private static final int ASCII_ExifString = 0x45786966;

	/**
	 * MPEG-4 atoms searched into for a cover rather than skipped.
	 */
	private static final String ATOM_NAMES[] = {"moov", "udta", "meta", "ilst" };
}
