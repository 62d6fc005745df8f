/*
 * Picks a writable folder for saving media by probing candidate folders in order and returning the
 * first one whose FileConnection reports canWrite. Type 1 maps to graphics and type 2 to tones
 * through the fileconn.dir properties; any other type uses a fixed c:/other/ path. The candidates
 * are the category path moved onto the memory card root, the same path with "/MSSEMC/Media files"
 * inserted, the folder itself, Others/ under the card root, the card root, and c:/. If none is
 * writable, it returns null.
 */
package unnamed;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class MediaDirs {
    /*******************************************************************
     * Get a writable directory for storing media of the given type.   *
     *******************************************************************/
    public static String getMediaDir (int type)
    {
        String category = null;
        switch (type)
        {
        case 1:
            category = "graphics";
            break;
        case 2:
            category = "tones";
            break;
        }

        String folder = null;

        // Try category
        String deviceRoot = null;
        if (category != null)
        {
            folder = System.getProperty("fileconn.dir." + category);
            if (folder == null) {
                // A second property spelling is tried when the first one is unset.
                folder = System.getProperty("filconn.dir." + category);
            }
        }
        else
        {
            folder = "file:///c:/other/";
        }

        // Try the category folder under the memory card root
        if ((deviceRoot = System.getProperty("fileconn.dir.memorycard")) != null && folder != null)
        {
            String testFolder = deviceRoot + folder.substring(deviceRoot.length());
            if (isWritable(testFolder)) {
                return testFolder;
            }
            testFolder = Util.replaceOnce(testFolder, deviceRoot, deviceRoot + "/MSSEMC/Media files");
            if (isWritable(testFolder)) {
                return testFolder;
            }
        }

        // Use final folder name
        if (isWritable(folder)) {
            return folder;
        }

        // Use the 'Others' subfolder in root
        if (isWritable(deviceRoot + "Others/")) {
            return deviceRoot + "Others/";
        }
        
        // Use root
        if (isWritable(deviceRoot)) {
            return deviceRoot;
        }
        
        // Use C:/
        if (isWritable("file:///c:/")) {
            return "file:///c:/";
        } else {
            return null;
        }
    }

    private static boolean isWritable (String folder)
    {
        // Any exception, including one from a null or malformed folder, counts as not writable.
        try {
            FileConnection fc = (FileConnection) Connector.open (folder);
            boolean writable = fc.canWrite();
            fc.close();

            return writable;
        } catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Opens and closes a connection to c:/ once; errors are only logged.
     */
    public static void preloadFileConnector() {
        Util.log("forceClassLoad");
        try {
            FileConnection fip = (FileConnection) Connector.open("file:///c:/");
            fip.close();
        } catch (Exception e) {
            Util.log("Error in forceClassLoad", e);
        }
    }


}
