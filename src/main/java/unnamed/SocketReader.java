/*
 * Reads newline-terminated text messages from an input stream on its own thread, which the
 * constructor starts. Each line, without its newline, is decoded as UTF-8, with the platform
 * default charset as fallback, and passed to the StatusListener's onStatus. End of stream or any
 * exception ends the loop and calls onFinished. Bytes are read one at a time when ConnectionType
 * reports type 2, otherwise in 1024-byte chunks.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public final class SocketReader implements Runnable {
	private StatusListener listener;

	private Thread thread;

	private InputStream input;

	private ByteArrayOutputStream buffer;

	public SocketReader(InputStream in, StatusListener listener) {
		this.input = in;
		this.listener = listener; 

		thread = new Thread(this);
		thread.start();

	}

	public final boolean isRunning() {
		return thread.isAlive();
	}

	public final void run() {
		Util.log("SocketReader.run:" + Thread.currentThread());

		buffer = new ByteArrayOutputStream(2048); 

		try {
			if (ConnectionType.getType() == 2) {
				// Read byte by byte, one message per line
				int ci = 0;
				while (true) {
					if ((ci = input.read()) == '\n') {
						byte[] array = null;
						String message = null;

						array = buffer.toByteArray();
						try {
							message = new String(buffer.toByteArray(), "UTF-8");
						} catch (UnsupportedEncodingException e) {
							Util.log("Socketreader::run:error converting to UTF-8", e);
							message = new String(array);
						} finally {
							// A buffer that grew past 4096 bytes is swapped for a fresh 2048-byte
							// one so the large backing array can be freed; the message is still
							// delivered.
							if (array.length > 4096) {
								buffer = null;
								buffer = new ByteArrayOutputStream(2048);
							}

							listener.onStatus(message);
							message = null;
							array = null;
						}

						// Empties the buffer, whichever one is current, for the next line.
						buffer.reset();
					} else if (ci < 0) {
						throw new Exception("End of the stream has been reached");
					} else {
						buffer.write(ci);
					}
				}
			} else {
				// Read in chunks and split them into lines
				byte[] b = new byte[1024];
				int readed;

				while (true) {
					// Example: a 5-byte chunk of a, b, newline, c, d emits "ab" and keeps "cd" in
					// the buffer until a later chunk brings its newline.
					while ((readed = input.read(b, 0, b.length)) > 0) {
						int offset = 0;
						int pos = indexOfNewline(b, offset, readed);

						while (pos >= 0) {
							buffer.write(b, offset, pos - offset);
							byte[] array = null;
							String message = null;
							array = buffer.toByteArray();
							try {
								message = new String(buffer.toByteArray(), "UTF-8");
							} catch (UnsupportedEncodingException e) {
								Util.log("Socketreader::run:error converting to UTF-8", e);
								message = new String(array);
							} finally {
								if (array.length > 4096) {
									buffer = null;
									buffer = new ByteArrayOutputStream(2048);
								}

								listener.onStatus(message);
								message = null;
								array = null;
							}

							buffer.reset();
							offset = pos + 1;
							// The third argument is a length, so the search covers only the rest
							// of the bytes just read, not stale data past readed.
							pos = indexOfNewline(b, offset, readed - offset);
						}
						buffer.write(b, offset, readed - offset);
					}

					// read returns -1 only at end of stream; that is turned into an exception so
					// the catch calls onFinished.
					if (readed < 0) {
						throw new Exception("End of the stream has been reached");
					}
				}
			}
		} catch (Exception e) {
			Util.log("Error in SocketListner", e);
			listener.onFinished();
		} finally {
			buffer = null; 
		}
	}

	/**
	 * Returns the index of the first newline from offset over length bytes, capped at the array
	 * end, or -1.
	 */
	private static int indexOfNewline(byte[] haystack, int offset, int length) {
		int toIndex = Math.min(offset + length, haystack.length);
		for (int i = offset; i < toIndex; i++) {
			if (haystack[i] == '\n') {
				return i;
			}
		}
		return -1;
	}
}
