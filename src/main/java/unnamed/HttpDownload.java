/*
 * Fetches a URL with HTTP GET on its own thread into the public data array. The listener gets
 * event 1 with the declared length, event 2 with a percent after each read and event 3 when all
 * bytes arrived. It gets event 4 on a non-OK response, an unknown length, a short stream or an
 * exception.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpDownload implements Runnable {

	/**
	 * Sized to the declared length; fully filled only once event 3 is sent.
	 */
	public byte[] data;
	public int bytesRead;

	public DownloadListener listener;
	public String url;

	public HttpDownload(DownloadListener listener, String url) {
		this.listener = listener;
		this.url = url;
	}

	public final void start() {
		new Thread(this).start();
	}

	public final void run() {
		InputStream in = null;
		HttpConnection conn = null;
		try {
			Util.log("Requesting URL " + url);
			conn = (HttpConnection) Connector.open(url);
			conn.setRequestMethod(HttpConnection.GET);
			int response = conn.getResponseCode();
			if (response == HttpConnection.HTTP_OK) {
				in = conn.openInputStream();
				// read the information from the headers.
				int length = (int) conn.getLength();
				listener.onDownloadEvent(1, length);
				Util.log("Total length: " + length);
				if (length == -1) {
					listener.onDownloadEvent(4, 0);
					return;
				}
				int tmp = 0;
				bytesRead = 0;
				data = new byte[length];
				while (tmp != -1) {
					// Each read asks for at most 10240 bytes or the remainder; e.g. length 15000
					// reads 10240 then 4760, and a zero remainder ends the loop without reading
					// again.
					tmp = Math.min(length - bytesRead, 10240);
					if (tmp > 0) {
						tmp = in.read(data, bytesRead, tmp);
						if (tmp > 0) {
							bytesRead += tmp;
							listener.onDownloadEvent(2, bytesRead * 100
									/ length);
						}
					} else {
						tmp = -1;
					}
				}
				if (bytesRead < length) {
					throw new IOException("stream ended after " + bytesRead + " of " + length + " bytes");
				}
				listener.onDownloadEvent(3, 0);
			} else {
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
				if (conn != null) {
					conn.close();
				}
			} catch (Exception ee) {
			}
		}
	}
}
