package unnamed;

import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

public final class FileBrowser implements Runnable {
    public BrowserUi listener;
    public String rootPath, currentPath;
    public FileConnection connection;

    public FileBrowser(
            BrowserUi listener) {
        this.listener = listener;
        rootPath = "file:///";
        currentPath = withTrailingSlash(rootPath);
    }

    public final synchronized boolean isRoot() {
        return rootPath.equals(currentPath);
    }

    public final void goUp() {
        int lastSlash = currentPath.lastIndexOf('/', currentPath.length() - 2);
        if (lastSlash > rootPath.length() - 2) {
            currentPath = currentPath.substring(0, lastSlash + 1);
            currentPath = withTrailingSlash(currentPath);
            openConnection();
        }
    }

    public final void enterDirectory(String directory) {
        // The name is appended as given; a slash is added only if it is missing.
        currentPath += directory;
        currentPath = withTrailingSlash(currentPath);
        openConnection();
    }

    public final void setPath(String uri) {
        if (uri != null) {
            // A null uri returns to the root.
            currentPath = withTrailingSlash(uri);
        } else {
            currentPath = rootPath;
        }
        openConnection();
    }

    /**
     * Resolves the name against the current directory and returns 0 if the file cannot be opened
     * or sized.
     */
    public final long fileSize(String fileName) {
        long size = 0;
        FileConnection fconn = null;
        try {
            fconn = (FileConnection) Connector.open(currentPath + fileName, Connector.READ);
            size = fconn.fileSize();
            fconn.close();
        } catch (Exception ex) {
            Util.log("FileBrowser.fileSize", ex);
            try {
                fconn.close();
            } catch (Exception ce) {
            }
        }

        return size;
    }

    public final void startListing() {
        new Thread(this).start();
    }

    /**
     * Returns null if listing throws, and that null is passed on to showFiles.
     */
    private Enumeration getFiles() {
        Enumeration files = null;
        if (isRoot()) {
            files = FileSystemRegistry.listRoots();
        } else {
            // Reopens first, so the listing matches the current path.
            openConnection();
            try {
                files = connection.list();
            } catch (Exception ex) {
                Util.log("FileBrowser.getFiles", ex);
            }
        }
        return files;
    }

    public final void run() {
        listener.showFiles(getFiles());
    }


    private void openConnection() {
        try {
            // The previous connection is closed before a new one is assigned.
            if (connection != null) {
                connection.close();
            }
            if (!isRoot()) {
                connection = (FileConnection) Connector.open(
                        currentPath,
                        Connector.READ);
            } else {
                connection = null;
            }
        } catch (Exception ex) {
            Util.log("FileBrowser.openFC", ex);
        }
    }

    private static String withTrailingSlash(String s) {
        return (s.endsWith("/") ? s : (s + "/"));
    }
}
