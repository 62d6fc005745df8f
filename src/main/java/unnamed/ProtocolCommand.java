/*
 * Represents one protocol message written as a single XML-like element whose tag is a two-letter
 * code, such as <MS>hello</MS>. parse reads the first tag and the text up to the next '<'. It maps
 * the tag to a type index through the short codes and then the full names, and it unescapes the
 * body. toXml writes the short-code form with the body escaped. A tag that matches neither table
 * keeps the raw input so it can be sent on unchanged, while a missing tag becomes an ERROR
 * element. The two name tables run parallel to the type constants, index for index.
 */
package unnamed;

public final class ProtocolCommand {

    public static final int REGISTER = 0;
    public static final int CONNECT = 1;
    public static final int INSTALLING = 2;
    public static final int DOWLOADING = 3;
    public static final int CONNECTED = 4;
    public static final int DISCONNECT = 5;
    public static final int BUSY = 6;
    public static final int LATE = 7;
    public static final int ISTYPING = 8;
    public static final int MESSAGE = 9;
    public static final int ATTACHMENTNAME = 10;
    public static final int ACCEPT = 11;
    public static final int ATTACHMENTSENT = 12;
    public static final int ATTACHMENTRECIEVED = 13;
    public static final int VERSION = 14;
    public static final int UPDATING = 15;
    public static final int PHONE = 16;
    public static final int CHAT = 17;
    public static final int ADDCLIENT = 18;
    public static final int SEARCH = 19;
    public static final int VERIFY = 20;
    public static final int BLOCK = 21;
    public static final int UNBLOCK = 22;
    public static final int DATA = 23;
    public static final int PRESENCE = 24;
    public static final int POPUPS = 25;
    public static final int CONFIRMATION = 26;
    public static final int WWW = 27;
    public static final int REPEATMSG = 28;
    public static final int TO = 29;
    public static final int ATTACHMENTNAME_THUMB = 30;

    public static final int SPREAD = 31;

    public static final int SESSION_PARAMETER = 32;

    /**
     * Indexed by type, so fullNames[MESSAGE] is "MESSAGE"; used by parse and toString. Both tables
     * hold 33 entries, matching the constants 0 to 32.
     */
    private static final String[] fullNames = {
        "REGISTER",
        "CONNECT",
        "INSTALLING",
        "DOWNLOADING",
        "CONNECTED",
        "DISCONNECT",
        "BUSY",
        "LATE",
        "ISTYPING",
        "MESSAGE",
        "ATTACHMENTNAME",
        "ACCEPT",
        "ATTACHMENTSENT",
        "ATTACHMENTRECIEVED",
        "VERSION",
        "UPDATING",
        "PHONE",
        "CHAT",
        "ADDCLIENT",
        "SEARCH",
        "VERIFY",
        "BLOCK",
        "UNBLOCK",
        "DATA",
        "PRESENCE",
        "POPUPS",
        "CONFIRMATION",
        "WWW",
        "REPEATMSG",
        "TO",
        "ATTACHMENTNAME_THUMB",
        "SPREAD",
        "SESSION_PARAMETER"

    };

    /**
     * These are the tags toXml writes, index for index with fullNames; "MS" is type 9.
     */
    private static final String[] shortCodes = {
        "RG",
        "CN",
        "IN",
        "DW",
        "CD",
        "DS",
        "BS",
        "LT",
        "TP",
        "MS",
        "AN",
        "AC",
        "AS",
        "AR",
        "VR",
        "UP",
        "PH",
        "CH",
        "AD",
        "SE",
        "VE",
        "BL",
        "UB",
        "DT",
        "PR",
        "PO",
        "CM",
        "WW",
        "RM",
        "TO",
        "AT",
        "SP",
        "SR"
    };

    /**
     * Holds a constant from 0 to 32, or UNKNOWN_TAG, or NO_TAG.
     */
    public int type;
    private String data;
    /**
     * Set only by the private constructor, for commands whose tag was not recognised.
     */
    private String savedCommand;

    /**
     * Means a tag was present but found in neither table; toXml and toString then return
     * savedCommand.
     */
    public static final int NO_TAG = -2;
    /**
     * Means no tag could be read; toXml and toString then produce an ERROR element.
     */
    public static final int UNKNOWN_TAG = -1;

    public ProtocolCommand(int type, String data) {
        this.type = UNKNOWN_TAG;
        this.data = "";

        // UNKNOWN_TAG is accepted here but NO_TAG is not, because that kind needs a saved command.
        if ((type < UNKNOWN_TAG) || (type >= fullNames.length)) {
            throw new IllegalArgumentException("Unknown command");
        }

        this.type = type;
        // Null data is stored as an empty string, so toXml and escape need no null check.
        this.data = data != null ? data : "";
    }

    private ProtocolCommand(String data, String unknonwSavedCommand) {
        this.type = UNKNOWN_TAG;
        this.data = "";

        if (unknonwSavedCommand == null) {
            throw new IllegalArgumentException(
                    "unknonwSavedCommand data must exist");
        }

        this.type = NO_TAG;
        this.data = data != null ? data : "";
        this.savedCommand = unknonwSavedCommand;
    }

    public String getData() {
        return data;
    }

    public boolean isContentCommand() {
        return (type == ISTYPING) ||
            (type == MESSAGE) ||
            (type == ATTACHMENTNAME) ||
            (type == ATTACHMENTSENT) ||
            (type == ATTACHMENTRECIEVED) ||
            (type == CONFIRMATION);
    }

    /**
     * Example: "<ms>hi\060</ms>" gives the name "MS", which matches shortCodes[9], so the result
     * is MESSAGE with data "hi<". "<xyz>a</xyz>" matches neither table and keeps the whole input
     * as savedCommand. command must not be null.
     */
    public static ProtocolCommand parse(String command) {
        int type;

        String name = extractTagName(command);
        String value = extractBody(command);
        type = NO_TAG;

        if ((name == null) || (name.length() <= 0)) {
            type = UNKNOWN_TAG;
        } else {
            name = name.toUpperCase();

            // Short codes are tried first and full names are the fallback, so "MESSAGE" also
            // parses as type 9.
            for (int i = 0; i < shortCodes.length; i++) {
                if (name.equals(shortCodes[i])) {
                    type = i;

                    break;
                }
            }

            if (type == NO_TAG) {
                for (int i = 0; i < fullNames.length; i++) {
                    if (name.equals(fullNames[i])) {
                        type = i;

                        break;
                    }
                }
            }
        }

        ProtocolCommand result = null;

        // type is now a matched index or UNKNOWN_TAG; it stays NO_TAG only for a non-empty name
        // that matched nothing.
        if (type != NO_TAG) {
            result = new ProtocolCommand(type, unescape(value));
        } else {
            result = new ProtocolCommand(unescape(value), command);
        }

        return result;
    }

    private static String extractTagName(String xmlCommand) {
        String result = null;

        // With no '<', startIndex is -1 and null is returned. Otherwise the name is everything
        // between '<' and the next '>', so any attributes become part of it.
        int startIndex = xmlCommand.indexOf("<");
        int endIndex = xmlCommand.indexOf(">", startIndex);

        if ((startIndex >= 0) && (endIndex > 0)) {
            result = xmlCommand.substring(startIndex + 1, endIndex);
        }

        return result;
    }

    private static String extractBody(String xmlCommand) {
        String result = "";

        // The body runs from the first '>' to the following '<'; for "<MS>hi</MS>" that is indices
        // 4 to 6, giving "hi". Input with no '<' after the first '>' yields an empty body.
        int startIndex = xmlCommand.indexOf(">");
        int endIndex = xmlCommand.indexOf("<", startIndex);

        if ((endIndex > 0) && (startIndex > 0)) {
            result = xmlCommand.substring(startIndex + 1, endIndex);
        }

        return result;
    }

    public String toXml() {
        // An unrecognised command is returned exactly as it was parsed, with its body still in
        // escaped form.
        if (type == NO_TAG) {
            return savedCommand;
        } else if (type != UNKNOWN_TAG) {
            return "<" + shortCodes[type] + ">"
                    + escape(data) + "</" + shortCodes[type] + ">";
        } else {
            return "<ERROR>" + escape(data) + "</ERROR>";
        }
    }

    public String toString() {
        if (type == NO_TAG) {
            return savedCommand;
        } else if (type != UNKNOWN_TAG) {
            // Meant for logs: it uses full names, cuts data to 30 characters plus "[...]",
            // replaces '<' with character 7, and does no escaping.
            String shown = data;

            if (shown.length() > 30) {
                shown = data.substring(0, 30) + "[...]";
            }

            return "<" + fullNames[type] + ">" +
                    shown.replace('<', (char) 7) + "</" +
                    fullNames[type] + ">";
        } else {
            return "<ERROR>" + this.data + "</ERROR>";
        }
    }

    private static String escape(String s) {
        StringBuffer toRet = new StringBuffer(s.length() + 16);
        char[] chars = s.toCharArray();
        int copyFrom = 0;
        int len = chars.length;

        for (int i = 0; i < len; i++) {
            char c = chars[i];

            // Control characters below 26 and the three markup characters become a backslash
            // followed by a three-digit decimal code, which unescape reverses.
            if ((c < 26) || (c == '<') || (c == '>') || (c == '\\')) {
                toRet.append(chars, copyFrom, i - copyFrom);
                toRet.append("\\");

                // a zero code counts as one digit so the padding loop ends
                int n = (c == 0) ? 1 : (int) c;

                // we know that number of digits is 3: 000..255

                while ((n *= 10) < 1000) {
                    // Adds one zero for each digit the code lacks: '<' (60) gives one zero and
                    // "\060", code 5 gives "\005", and code 0 (counted as 1) gives "\000".
                    toRet.append('0');
                }

                toRet.append((int) c);

                // Unchanged runs are copied in bulk from copyFrom rather than one character at a
                // time.
                copyFrom = i + 1;
            }
        }

        if (copyFrom < chars.length) {
            toRet.append(chars, copyFrom, chars.length - copyFrom);
        }

        return toRet.toString();
    }

    private static String unescape(String s) {
        StringBuffer toRet = new StringBuffer(s.length());
        int copyFrom = 0;
        int startIndex;

        // Each backslash is expected to be followed by three digits, read as a decimal code; for
        // example "\092" becomes a single backslash.
        while ((startIndex = s.indexOf('\\', copyFrom)) >= 0) {
            toRet.append(s.substring(copyFrom, startIndex));

            try {
                int n = Integer.parseInt(s.substring(startIndex + 1,
                        startIndex + 4));

                // we know that number of digits is 3: 000..255

                char c = (char) n;
                toRet.append(c);
                // Skips past the backslash and its three digits.
                copyFrom = startIndex + 4;
            } catch (RuntimeException nfe) {
                // bad format or too short - just copy the backslash
                // and don't block further processing of
                // the string
                toRet.append(s.charAt(startIndex));

                copyFrom = startIndex + 1;
            }
        }

        if (copyFrom < s.length()) {
            toRet.append(s.substring(copyFrom));
        }

        return toRet.toString();
    }
}
