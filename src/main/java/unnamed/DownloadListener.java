package unnamed;

/**
 * Receives the progress of an HTTP download: event 1 total length, 2 percent done, 3 done, 4 failed.
 */
public interface DownloadListener {
    public void onDownloadEvent(int event, int value);
}
