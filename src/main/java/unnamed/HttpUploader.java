/*
 * Sends one local file to a URL as a multipart/form-data POST, with a Folder field and a
 * FileUpload part, streaming the file in 10 KB chunks. Progress, cancellation, size limits and
 * time limits are reported through the AttachmentHandler. Failures are turned into handler event
 * codes rather than thrown. The HTTP response code is read in the finally block and decides
 * whether the byte count or -1 is returned.
 */
package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;

/*************************************************************************
 * This class is used for upload media files to the web site via http    *
 *************************************************************************/

public final class HttpUploader {

	/**
	 * Reset to 0 in finally; it stays 0 when the response code cannot be read, which makes upload
	 * return -1.
	 */
	private int responseCode;


	/*************************************************
	 * Uploads a local file as multipart form data.
	 * Returns the number of bytes sent, or -1 when
	 * the server did not answer with 200.
	 **************************************************/
	public final long upload(AttachmentHandler handler, String url, String fileName, String localPath, String folder, long maxSize, long maxTime) {

		FileConnection fcin = null;
		OutputStream httpOut = null;
		InputStream httpIn = null;
		HttpConnection httpConn = null;
		long totalWrite = 0;

		try {
			fcin = (FileConnection) Connector.open(localPath + fileName, Connector.READ);
			if (fcin.exists()) {
				httpConn = (HttpConnection) Connector.open(url);
				httpConn.setRequestMethod(HttpConnection.POST);
				httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=----------6rut5qo6qknXizirW20q54");
				httpOut = httpConn.openOutputStream();
				String header = ("------------6rut5qo6qknXizirW20q54\r\n") + "Content-Disposition: form-data; name=\"Folder\"\r\n\r\n" + "{folder}\r\n" + "------------6rut5qo6qknXizirW20q54\r\n" + "Content-Disposition: form-data; name=\"FileUpload\"; filename=\"{file}\"\r\n" + "Content-Type: application/octet-stream\r\n\r\n";

				// The file name and folder replace the placeholders exactly as given, without
				// escaping.
				header = Util.replace(header, "{file}", fileName);
				header = Util.replace(header, "{folder}", folder);

				httpOut.write(header.getBytes());
				httpIn = fcin.openInputStream();
				long fileSize = fcin.fileSize();
				// The size check happens after the header has already been sent. A maxSize of 0 or
				// less disables it.
				if (maxSize > 0 && fileSize > maxSize) {
					throw new MaxSizeException();
				}
				byte buffer[] = new byte[10240];
				// The loop is bounded by the reported file size. A read returning 0 simply loops
				// again.
				while (totalWrite < fileSize) {
					int readed = httpIn.read(buffer, 0, buffer.length);
					if (readed > 0) {

						Util.log("Sent: " + readed + " bytes");
						if (handler != null && handler.isCancelled()) {
							break;
						}
						// maxTime is compared with currentTimeMillis, so it is an absolute
						// deadline and not a duration.
						if (maxTime > 0 && System.currentTimeMillis() > maxTime) {
							throw new MaxTimeException();
						}
						httpOut.write(buffer, 0, readed);
						totalWrite += readed;
						if (handler != null) {
							// -1: progress update in percent
							handler.onEvent(-1, (int) ((totalWrite * 100) / fileSize));
						}
					} else if (readed < 0) {
						// the file ended before its size was reached
						break;
					}
				}
				// When the upload is cancelled, the closing boundary is not written.
				if (handler == null || handler.isCancelled() == false) {
					Util.log("Wrote: " + totalWrite + " bytes");
					String footer = "\r\n--" + "----------6rut5qo6qknXizirW20q54" + "--";
					httpOut.write(footer.getBytes());
				}
			} else {
				Util.log(fileName + " does not exist");
			}

		} catch (MaxTimeException t) {
			Util.log("HTTPUpload.upload - maxtime", t);
			if (handler != null) {
				// Event codes used here: 2 for the time limit, 3 for the size limit, 1 for any
				// other error.
				handler.onEvent(2, 0);
			}
		} catch (MaxSizeException s) {
			Util.log("HTTPUpload.upload - maxsize", s);
			if (handler != null) {
				handler.onEvent(3, 0);
			}
		} catch (Exception e) {
			Util.log("HTTPUpload.upload - other error", e);
			if (handler != null) {
				handler.onEvent(1, 0);
			}
		} finally {
			responseCode = 0;
			try {
				// A stream left null by an earlier failure throws here, and the empty catch
				// absorbs it like any close error.
				httpOut.close();
			} catch (Exception e) {
			}

			try {
				httpIn.close();
			} catch (Exception e1) {
			}

			try {
				fcin.close();
			} catch (Exception e1) {
			}
			try {
				// The response code is requested only after the output is closed, so it reflects
				// the complete body sent.
				responseCode = httpConn.getResponseCode();
				Util.log("HTTP response code: " + responseCode);
				httpConn.close();
			} catch (Exception e) {
			}
		}

		Util.log("Ready seding, status = " + responseCode);

		// A cancelled or partial upload still returns totalWrite if the server answers 200.
		if (responseCode == HttpConnection.HTTP_OK) {
			return totalWrite;
		} else {
			return -1;
		}

	}
}
