/*
 * Fetches a URL with HTTP GET on its own thread and reports through a DownloadListener. Mode 1
 * keeps the whole body in a byte array that getData returns. Mode 2 streams it into a new file
 * under directory, named from the URL path and made unique. The listener gets event 1 with the
 * declared length and event 2 with a percent after each chunk. It gets event 3 once the length is
 * reached, and event 4 on a non-OK response, an unknown length or any exception.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;

public final class FileHttpDownload implements Runnable {

	/**
	 * In mode 2 the buffer is only the reused chunk buffer, so null is returned.
	 */
	public byte[] getData() {
		if (mode == 1) {
			return buffer;
		} else {
			return null;
		}
	}

	private byte[] buffer;
	/**
	 * Running byte count, updated before each progress event.
	 */
	public int bytesRead;

	private DownloadListener listener;
	private String url;
	private int mode;
	/**
	 * filePath and fileName are set only in mode 2, once the target file is chosen.
	 */
	public String filePath;
	private String directory;
	public String fileName;
	public String title;

	public FileHttpDownload(DownloadListener listener, String url, int mode, String title) {
		this(listener, url, mode, null, title);
	}

	public FileHttpDownload(DownloadListener listener, String url, int mode,
			String directory, String title) {
		this.listener = listener;
		this.url = url;
		this.mode = mode;
		this.directory = directory;
		this.title = title;
	}

	/**
	 * Returns at once; all results arrive through the listener from the new thread.
	 */
	public final void start() {
		new Thread(this).start();
	}

	public final void run() {
		InputStream in = null;
		HttpConnection conn = null;
		FileConnection fconn = null;
		OutputStream out = null;

		try {
			Util.log("Requesting URL " + url);
			conn = (HttpConnection) Connector.open(url);
			conn.setRequestMethod(HttpConnection.GET);
			int response = conn.getResponseCode();
			String tempFileName;

			if (response == HttpConnection.HTTP_OK) {

				if (this.mode == 2) {
					// E.g. a path /media/song.mp3 yields song.mp3 before decoding.
					tempFileName = conn.getFile();
					int index = tempFileName.lastIndexOf('/', tempFileName
							.length()) + 1;
					tempFileName = Util.urlDecode(tempFileName.substring(index, tempFileName
							.length()));
					// only the name's last part: the file stays in the directory
					tempFileName = tempFileName.substring(Math.max(tempFileName.lastIndexOf('/'), tempFileName.lastIndexOf('\\')) + 1);
					fileName = tempFileName;
					// A failure to open or create the directory is only logged, and the download
					// carries on to the file step.
					try {
						fconn = (FileConnection) Connector.open(directory,
								Connector.READ_WRITE);

						if (!fconn.exists()) {
							Util.log(directory);
							Util.log("Creating dir");
							fconn.mkdir();
						}

					} catch (Exception e) {
						e.printStackTrace();
						Util.log("HttpDownload:run::cannot create path:"
								+ directory);
					} finally {
						try {
							fconn.close();
						} catch (Exception fce) {
						}
					}

					// Avoids a doubled slash when directory already ends with one.
					if (directory.endsWith("/")) {
						filePath = directory + tempFileName;
					} else {
						filePath = directory + "/" + tempFileName;
					}
					try {
						fconn = (FileConnection) Connector.open(filePath,
								Connector.READ_WRITE);

						int i = 0;
						// add a counter to the name until it is unused
						while (fconn.exists()) {

							// The counter goes before the last dot, e.g. song.mp3 becomes
							// song(1).mp3, then song(2).mp3; a name with no dot gets it at the
							// end.
							index = tempFileName.lastIndexOf('.');

							if (index < 0) {

								index = tempFileName.length();
							}
							i++;

							filePath = directory + "/"
									+ tempFileName.substring(0, index) + "(" + i
									+ ")"
									+ tempFileName.substring(index);
							fconn.close();
							fconn = (FileConnection) Connector.open(filePath,
									Connector.READ_WRITE);

						}

						Util.log("Downloading " + tempFileName + " to "
								+ filePath);

						fconn.create();

						out = fconn.openOutputStream();

					} catch (Exception e) {
						e.printStackTrace();
						Util.log("HttpDownload:run::cannot create file:"
								+ filePath);
						// Any failure here becomes an IOException, which the outer handler turns
						// into event 4.
						throw new IOException("cannot create file: " + filePath);
					}
				}

				in = conn.openInputStream();
				// read the information from the headers.
				int length = (int) conn.getLength();
				listener.onDownloadEvent(1, length);
				Util.log("HttpDownload:run::Total length: " + length);
				// Without a declared length neither mode can size its buffer or compute progress,
				// so the download ends as failed.
				if (length == -1) {
					listener.onDownloadEvent(4, 0);
					return;
				}
				int tmp = 0;
				bytesRead = 0;
				if (this.mode == 2) {
					// Mode 2 reads 10240-byte chunks until end of stream and writes each straight
					// to the file.
					buffer = new byte[10240];
					while (tmp != -1) {
						tmp = in.read(buffer);
						if (tmp > 0) {
							out.write(buffer, 0, tmp);
							bytesRead += tmp;
							listener.onDownloadEvent(2, bytesRead * 100
									/ length);
						}
					}

				} else if (this.mode == 1) {
					// Mode 1 sizes the array to the declared length and asks for at most 10240
					// bytes or the remainder; e.g. length 25000 reads 10240, 10240, 4520, then a
					// remainder of 0 ends the loop without another read.
					buffer = new byte[length];
					while (tmp != -1) {
						tmp = Math.min(length - bytesRead, 10240);
						if (tmp > 0) {
							tmp = in.read(buffer, bytesRead, tmp);
							if (tmp > 0) {
								bytesRead += tmp;
								listener.onDownloadEvent(2, bytesRead * 100
										/ length);
							}
						} else {
							tmp = -1;
						}
					}
				}
				// A stream that ends short of the declared length counts as a failure.
				if (bytesRead < length) {
					throw new IOException("stream ended after " + bytesRead + " of " + length + " bytes");
				}
				listener.onDownloadEvent(3, 0);
			} else {
				System.out.println("HttpDownload:run::response code not HTTP_OK="
						+ response);
				System.out.println(conn.getResponseMessage());
				listener.onDownloadEvent(4, 0);
			}

		} catch (Exception e) {
			Util.log("Error in HTTPDownload.run", e);
			listener.onDownloadEvent(4, 0);
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				// Only mode 2 opens the file stream and file connection.
				if (this.mode == 2) {
					if (out != null) {
						out.close();
					}
					if (fconn != null) {
						fconn.close();
					}
				}
				if (conn != null) {
					conn.close();
				}
			} catch (Exception ee) {
			}
		}
	}
}
