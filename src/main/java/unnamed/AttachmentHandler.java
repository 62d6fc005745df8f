/*
 * Moves chat attachments between the device and an HTTP server on a worker thread, in one of two
 * modes: mode 1 uploads a local file, and mode 2 asks the server where a received file lives and
 * then fetches it. The mode and fields that run reads are set by setUpload followed by
 * acceptUpload(true), or by startReceive alone, so they are in place before the thread starts.
 * Download progress and completion come back through onDownloadEvent. There the downloading flag
 * separates the first request, which returns a URL line, from the second transfer, which saves the
 * file. Results and failures go to the host as numeric commands together with the chat tab.
 */
package unnamed;

public final class AttachmentHandler implements Runnable, DownloadListener {

    /**
     * Selects the job run performs: 1 uploads and 2 downloads; any other value makes run do
     * nothing.
     */
    private int mode;

    private String localPath;

    public String fileName;

    private String sessionId;

    private int width, height;

    private ScreenHost host;

    /**
     * Picks FileHttpDownload over HttpDownload for the first request, and adds the resolved local
     * path to the reply processUrl sends for stub URLs.
     */
    private boolean useLegacyDownload;

    /**
     * Holds the legacy first request, and later the file-saving transfer created in
     * downloadAndSave; saveReady reads its filePath and title.
     */
    private FileHttpDownload download;

    private HttpDownload httpTask;

    /**
     * True while the request that yields the URL runs; downloadAndSave clears it so later events
     * belong to the file transfer.
     */
    private boolean downloading;

    private ChatTab tab;

    public AttachmentHandler(ScreenHost host, boolean useLegacyDownload, ChatTab tab) {
        this.host = host;
        this.useLegacyDownload = useLegacyDownload;
        this.tab = tab;
    }

    public final void setUpload(String localPath,
            String fileName, String sessionId) {
        // Only stores the job; nothing is sent until acceptUpload(true) starts the thread.
        mode = 1;
        this.localPath = localPath;
        this.fileName = fileName;
        this.sessionId = sessionId;
    }

    public final void acceptUpload(boolean accept) {
        Util.log("SERC_IM::acceptUpload" + " filename:" + fileName + " sessionID:" +
                sessionId);
        // A refusal starts no thread and tells the host nothing.
        if (accept) {
            new Thread(this).start();
        }
    }

    public final void startReceive(String fileName, String sessionId, int width,
            int height) {
        mode = 2;
        this.fileName = fileName;
        this.sessionId = sessionId;
        this.width = width;
        this.height = height;
        // Unlike an upload, a receive starts at once without a confirmation step.
        new Thread(this).start();
    }

    public final void run() {
        switch (mode) {
            case 1:
                uploadAttachment(localPath, fileName, sessionId);
                break;
            case 2:
                startDownload(fileName, sessionId, width, height);
                break;
        }
    }

    private void uploadAttachment(String path, String uploadFile, String session) {
        Util.log("doSendAttachemnt - uploading file " +
                uploadFile + " in " + path);
        try {
            // Upload file to HTTP server
            HttpUploader httpFileUploader = new HttpUploader();
            // Passes this handler as listener, so upload progress arrives through onEvent.
            long upload = httpFileUploader.upload(this, Settings.getUploadUrl(),
                    uploadFile, path, session, 0, 0);

            // Check the return value of the upload
            if (upload > 0) {
                // Reached only on a positive result; the host gets command 116 with path and name
                // joined by '|', e.g. "dir|a.jpg".
                host.handleCommand(116, path + "|" + uploadFile, tab);
            } else {
                // A zero or negative result alerts the user, resets the tab status and sends
                // command 138 with the file name.
                host.showAlert(UiTexts.getText("Error sending attachment " + "" +
                        uploadFile));
                tab.setStatus(1, false);
                host.handleCommand(138, uploadFile, tab);
            }
        } catch (Exception e) {
            // An exception sends the same command 138 as a failed result, but without the alert or
            // the status change.
            host.handleCommand(138, uploadFile, tab);
            Util.log("Error in HandleAttachment.doSendAttachemnt", e);
        }
    }

    /**
     * Upload progress callback: only event code -1 is acted on, passing 1 where download progress
     * passes 0; other codes are ignored.
     */
    public final void onEvent(int eventCode, int value) {
        switch (eventCode) {
            case -1:
                host.showProgress(value,
                        1,
                        tab,
                        fileName);
                break;
            default:
                break;
        }
    }

    /**
     * Always false, so no transfer is stopped through this check.
     */
    public final boolean isCancelled() {
        return false;
    }

    /**
     * The sessionId goes in as the folder parameter and only the file name is URL-encoded, e.g.
     * "...?filename=<encoded name>&folder=s1&width=120&height=160". The reply body is handled by
     * processUrl when state 3 arrives.
     */
    private void startDownload(String fileName, String folder, int width, int height) {
        // Set before the request starts, so its completion event goes to processUrl and not to
        // saveReady.
        downloading = true;
        if (useLegacyDownload) {
            download = new FileHttpDownload(this,
                    Settings.getDownloadUrl() + "?filename=" + Util.urlEncode(fileName) + "&folder=" + folder + "&width=" + width + "&height=" + height, 1, fileName);
            download.start();
        } else {
            httpTask = new HttpDownload(this,
                    Settings.getDownloadUrl() + "?filename=" + Util.urlEncode(fileName) + "&folder=" + folder + "&width=" + width + "&height=" + height);
            httpTask.start();
        }
    }

    /**
     * Parses the server reply: keeps the text before the first CR, or before the first LF if there
     * is no CR, then splits off anything after the first '|' as a stub. Without a stub the file is
     * fetched and saved; with one the host gets command 117 describing the remote file.
     */
    private void processUrl(String urlString) {
        int index = urlString.indexOf('\r');
        if (index < 0) {
            index = urlString.indexOf('\n');
        }
        // Uses > 0, not >= 0, so a reply that starts with a line break is kept whole.
        if (index > 0) {
            urlString = urlString.substring(0, index);
        }
        index = urlString.indexOf('|');
        String stub = null;
        if (index > 0) {
            stub = urlString.substring(index + 1);
            urlString = urlString.substring(0, index);
        }
        // Lower-case only the file name part of the URL
        String dest = urlString.substring(urlString.lastIndexOf('/') + 1).toLowerCase();
        String urlToLower = urlString.substring(0, urlString.lastIndexOf('/') + 1) + dest;
        Util.log("Got URL '" + urlString + "'");
        Util.log("Got URLToLower '" + urlToLower + "'");
        Util.log("Got URLstub '" + stub + "'");
        // The stub branch passes the URL in its original case, not the lower-cased one.
        if (stub == null) {
            downloadAndSave(fileName, urlToLower);
        } else {
            String title = fileName;
            // The legacy reply includes the resolved local path; the other leaves that field
            // empty, which produces "||/" in the message.
            if (useLegacyDownload) {
                host.handleCommand(117,
                        stub + "|" + urlString + "|" + BrowserUi.resolvePath(fileName) + "|/" + fileName
                        + "|" + title, tab);
            } else {
                host.handleCommand(117,
                        stub + "|" + urlString + "|" + "|/" + fileName
                        + "|" + title, tab);
            }
        }
    }

    /**
     * Runs when the file-saving transfer completes and reports the saved path and title to the
     * host as command 117.
     */
    private void saveReady() {
        Util.log("Ready saving " + download.filePath);
        host.handleCommand(117,
                download.filePath + "|" + download.title, tab);
    }

    /**
     * Shared callback for both transfers: state 2 is progress, 3 completion and 4 failure, and 1
     * is ignored. The downloading flag decides which transfer an event belongs to.
     */
    public final void onDownloadEvent(int state, int progress) {
        try {
            switch (state) {
                case 1:
                    break;
                case 2:
                    // progress update
                    if (!downloading) {
                        host.showProgress(progress, 0, tab, fileName);
                    }
                    break;
                case 3:
                    // transfer complete
                    if (downloading) {
                        if (useLegacyDownload) {
                            // The reply bytes become a string in the platform default encoding,
                            // cut at bytesRead.
                            processUrl(new String(download.getData(), 0, download.bytesRead));
                        } else {
                            processUrl(new String(httpTask.data, 0, httpTask.bytesRead));
                        }
                    } else {
                        saveReady();
                    }
                    break;
                case 4:
                    Util.log("Error downloading file");
                    host.showAlert(UiTexts.getText("Error recieving attachment"));
                    // Command 117 with a null argument reports the failure, using the same command
                    // as a finished save.
                    host.handleCommand(117, null, tab);
                    break;
            }
        } catch (Exception e) {
            // Any exception while handling an event, including one from processUrl, is reported as
            // command 112 with "error".
            Util.log("CheckUpdates.HTTPDownloadEvent", e);
            host.handleCommand(112, "error", tab);
        }
    }

    /**
     * Resolves the local target from the name and clears downloading, so the coming events reach
     * saveReady. The save always uses FileHttpDownload, whatever useLegacyDownload says.
     */
    private void downloadAndSave(String nativeName, String urlToFile) {
        localPath = BrowserUi.resolvePath(nativeName);
        Util.log("Downloading and saving " + nativeName + " in " + localPath);
        downloading = false;
        download = new FileHttpDownload(this, urlToFile, 2, localPath, nativeName);
        download.start();
    }

}
