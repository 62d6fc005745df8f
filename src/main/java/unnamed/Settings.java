/*
 * Keeps the application's persistent key/value settings in a private record store named
 * "Settings", cached in a static Hashtable that is loaded on first use. Every accessor loads the
 * table if needed and then reads or changes it. Some changes are written back at once through
 * saveSettings, while others stay in memory until a later save. A save rewrites the whole store as
 * one record: entries are separated by character 3, and within each entry the key and value are
 * separated by character 30. The upload and download URLs are plain static fields and are never
 * stored.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class Settings {
    
    /**
     * Null until loadSettings runs; after that it is the live cache that every accessor reads and
     * writes.
     */
    private static Hashtable settings = null;
    /**
     * Held only in memory; set by setServiceUrls and lost on restart.
     */
    private static String uploadUrl = null;
    private static String downloadUrl = null;

    public static void setServiceUrls(String uploadUrl, String downloadUrl) {
        Settings.uploadUrl = uploadUrl;
        Settings.downloadUrl = downloadUrl;
    }

    /**
     * Removes only the record store; the in-memory table stays as it is, so a later save recreates
     * the store from it.
     */
    public static void deleteSettings() {
        try {
            RecordStore.deleteRecordStore("Settings");
        } catch (Exception e) {
            Util.log("Settings.deleteSettings",e);
        }
    }

    /**
     * Synchronized, with the null check inside, so that concurrent first calls load the store only
     * once.
     */
    private static synchronized void loadSettings() {
        // another thread may have loaded them while this one waited
        if (settings != null) {
            return;
        }
        Hashtable loaded = new Hashtable();

        RecordStore rs = null;

        try {
            // The store is created if it is absent, so a first run yields an empty table rather
            // than an error.
            rs = RecordStore.openRecordStore("Settings", true, 
                    RecordStore.AUTHMODE_PRIVATE, false);
            RecordEnumeration e = rs.enumerateRecords(
                    null, null, false);
            while (e.hasNextElement()) {
                int id = e.nextRecordId();
                byte[] bytes = rs.getRecord(id);
                String s = new String(bytes);
                // A record such as PhoneNumber<30>123<3>FirstBoot<30>false splits into two
                // entries, and each entry then splits into a key and a value.
                Vector records = split(s, (char)3);
                for (int i = 0; i < records.size(); i++) {
                    String record = (String)records.elementAt(i);
                    Vector pair = split(record, (char)30);
                    // An entry without character 30 has only one part, so elementAt(1) throws; the
                    // catch below logs it and keeps the entries read so far.
                    loaded.put(pair.elementAt(0),
                                 pair.elementAt(1));
                }
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            Util.log("Settings.readSettings", e);
        } finally {
            try {
                // This also runs after the normal close above; an error from that second close is
                // ignored.
                if (rs != null) rs.closeRecordStore();
            } catch (Exception e) {

            }
        }
        // shown to the other threads only once filled
        settings = loaded;
    }

    public static synchronized void saveSettings() {
        // Requires settings to be loaded already; each caller in this class loads it first.
        StringBuffer sb = new StringBuffer(settings.size() * 30);
        Enumeration keys = settings.keys();
        while (keys.hasMoreElements()) {
            String key = (String)keys.nextElement();
            // Character 3 goes only between entries. Keys and values must not themselves contain
            // character 3 or 30, or they would split wrongly on load.
            if (sb.length() > 0) {
                sb.append((char)3);
            }
            sb.append(key).append((char)30).append(settings.get(key));
        }

        String s = sb.toString();

        RecordStore rs = null;

        try {
            // Remove old store
            try {
                // Deleting and recreating the store leaves exactly one record, which loadSettings
                // reads back; a missing store is not an error here.
                RecordStore.deleteRecordStore("Settings");
            } catch (RecordStoreNotFoundException e2) {}

            rs = RecordStore.openRecordStore("Settings", true, 
                    RecordStore.AUTHMODE_PRIVATE, true);

            // Uses the platform default encoding, as loadSettings does when it rebuilds the
            // string.
            byte[] bytes = s.getBytes();
            rs.addRecord(bytes, 0, bytes.length);

            rs.closeRecordStore();
        } catch (Exception e) {
            Util.log("Settings.writeSettings", e);
        } finally {
            try {  
                if (rs != null) rs.closeRecordStore();
            } catch (Exception e) {};

            Util.log("Settings.writeSettings completed");
        }
    }

    public static String getUploadUrl() {
        return uploadUrl;
    }

    public static String getDownloadUrl() {
        return downloadUrl;
    }

    /**
     * Returns true until clearFirstBoot has stored the FirstBoot key; the stored value itself is
     * never checked.
     */
    public static boolean isFirstBoot() {
        if (settings == null) {
            loadSettings();
        }
        if (settings.containsKey("FirstBoot")) {
          return false;
        }
        return true;
    }

    public static void clearFirstBoot() {
        if (settings == null) {
            loadSettings();
        }
        settings.put("FirstBoot", "false");
        saveSettings();
    }

    /**
     * Returns true while FirstSend is unset. With clearFlag true, that call also records and saves
     * the flag, so later calls return false.
     */
    public static boolean isFirstSend(boolean clearFlag) {
        if (settings == null) {
            loadSettings();
        }
        if (settings.containsKey("FirstSend")) {
          return false;
        }
        if (clearFlag) {
            settings.put("FirstSend", "false");
            saveSettings();
        }
        return true;
    }

    /**
     * Returns true exactly once, because the first call stores and saves the flag.
     */
    public static boolean isFirstManualStart() {
        if (settings == null) {
            loadSettings();
        }
        if (settings.containsKey("FirstManualStart")) {
          return false;
        }
        settings.put("FirstManualStart", "false");
        saveSettings();
        return true;
    }

    /**
     * The id is kept in memory only and reaches the store with the next saveSettings call. A null
     * id throws, because Hashtable rejects null values.
     */
    public static void setSessionId(String sessionId) {
        if (settings == null) {
            loadSettings();
        }
        settings.put("SessionID", sessionId);
    }

    public static String getSessionId() {
        if (settings == null) {
            loadSettings();
        }
        String result = null;
        if (settings.containsKey("SessionID")) {
          result = (String)settings.get("SessionID");
        }
        return result;
    }

    public static void clearSessionId() {
        if (settings == null) {
            loadSettings();
        }
        settings.remove("SessionID");
        saveSettings();
    }

    public static void setIntroText(String introText) {
        if (settings == null) {
            loadSettings();
        }
        settings.put("IntroText", introText);
    }

    public static String getIntroText() {
        if (settings == null) {
            loadSettings();
        }
        String result = null;
        if (settings.containsKey("IntroText")) {
          result = (String)settings.get("IntroText");
        }
        return result;
    }

    public static void clearIntroText() {
        if (settings == null) {
            loadSettings();
        }
        settings.remove("IntroText");
        saveSettings();
    }

    /**
     * Unlike most setters, this one saves immediately, and a null argument removes the key instead
     * of throwing.
     */
    public static void setInvitationAttachmentNames(String attachments) {
        if (settings == null) {
            loadSettings();
        }
        if (attachments == null) {
            settings.remove("InvitationAttachmentNames");
        } else {
            settings.put("InvitationAttachmentNames", attachments);
        }
        saveSettings();
    }

    public static String getInvitationAttachmentNames() {
        if (settings == null) {
            loadSettings();
        }
        String result = null;
        if (settings.containsKey("InvitationAttachmentNames")) {
            result = (String)settings.get("InvitationAttachmentNames");
        }
        return result;
    }

    public static void setPhoneNumber(String number) {
        if (settings == null) {
            loadSettings();
        }
        settings.put("PhoneNumber", number);
    }

    public static String getPhoneNumber() {
        if (settings == null) {
            loadSettings();
        }
        String result = null;
        if (settings.containsKey("PhoneNumber")) {
          result = (String)settings.get("PhoneNumber");
        }
        return result;
    }

    public static void clearPhoneNumber() {
        if (settings == null) {
            loadSettings();
        }
        settings.remove("PhoneNumber");
        saveSettings();
    }

    public static void setMyPhoneNumber(String number) {
        if (settings == null) {
            loadSettings();
        }
        // A number without a leading '+' is stored only when none is stored yet, so "+12345"
        // replaces "012345" but not the other way round. An empty number throws at charAt(0).
        if ((number.charAt(0) != '+') &&
             (settings.get("MyPhoneNumber") != null)) {
             return;
        }
        settings.put("MyPhoneNumber", number);
    }

    public static String getMyPhoneNumber() {
        if (settings == null) {
            loadSettings();
        }
        // Defaults to an empty string rather than null, unlike the other getters.
        String result = "";
        if (settings.containsKey("MyPhoneNumber")) {
          result = (String)settings.get("MyPhoneNumber");
        }
        return result;
    }

    public static void setRingSignal(String signal) {
        if (settings == null) {
            loadSettings();
        }
        settings.put("RingSignal", signal);
    }

    public static String getRingSignal() {
        if (settings == null) {
            loadSettings();
        }
        String result = null;
        if (settings.containsKey("RingSignal")) {
          result = (String)settings.get("RingSignal");
        }
        return result;
    }

    public static void setRingSignalPath(String path) {
        if (settings == null) {
            loadSettings();
        }
        settings.put("RingSignalPath", path);
    }

    public static String getRingSignalPath() {
        if (settings == null) {
            loadSettings();
        }
        String result = null;
        if (settings.containsKey("RingSignalPath")) {
          result = (String)settings.get("RingSignalPath");
        }
        return result;
    }
    
    public static String getSetting(String key) {
        if (settings == null) {
            loadSettings();
        }
        return (String)settings.get(key);
    }
    
    /**
     * Returns the previous value or null. A null value removes the key, since Hashtable cannot
     * hold null. The change is not saved.
     */
    public static String replaceSetting(String key, String value) {
        if (settings == null) {
            loadSettings();
        }

        String result = (String)settings.get(key);

        if (value == null) {
            settings.remove(key);
        } else {
            settings.put(key, value);
        }

        return result;
    }
    
    public static String getLastSkin() {
        if (settings == null) {
            loadSettings();
        }
        return (String)settings.get("LastSkin");
    }
    
    public static void setLastSkin(String skin) {
        if (settings == null) {
            loadSettings();
        }
        settings.put("LastSkin", skin);
    }

    /**
     * Splits on every delimiter and keeps empty pieces: "a,,b" split on ',' gives "a", "" and "b",
     * and an empty string gives one empty piece.
     */
    private static Vector split(String str, char delim) {

        Vector result = new Vector();

        int i = 0;

        while (true) {
            int index = str.indexOf(delim, i);

            if (index < 0) {
                break;
            } else {
                result.addElement(str.substring(i, index));
            }

            i = index + 1;
        }

        result.addElement(str.substring(i));
        return result;
    }

}
