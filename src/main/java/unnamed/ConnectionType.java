/*
 * Detects the handset family once, when the class loads, and answers every feature question from
 * that single cached code. Each feature method returns true for only one family, except
 * hasBubbleItem, and getType exposes the raw code.
 */
package unnamed;

/**
 * The device's quirks, from the microedition.platform property: type 1 Sony Ericsson, 2 Nokia, 0 any other
 * (MicroEmulator).
 */
public final class ConnectionType {
    private static final int type;

    static {
        String platform = System.getProperty("microedition.platform");
        // A missing property gives 0. The prefix test is case-sensitive, so "Nokia6300" gives 2
        // but "nokia6300" gives 0.
        type = platform == null ? 0 : platform.startsWith("SonyEricsson") ? 1 : platform.startsWith("Nokia") ? 2 : 0;
    }

    public static int getType() {
        return type;
    }

    public static boolean isMobileMode() {
        return type == 2;
    }

    public static boolean keepsHelpText() {
        return type == 2;
    }

    public static boolean hasBubbleItem() {
        // True whatever type was detected.
        return true;
    }

    public static boolean hasClearCommand() {
        return type == 2;
    }

    public static boolean isAutoSendEnabled() {
        return type == 2;
    }

    public static boolean areShortcutsEnabled() {
        return type == 1;
    }

    public static boolean needsBubbleMargin() {
        return type == 1;
    }

    public static boolean needsLightReset() {
        return type == 1;
    }

    public static boolean needsTabDebounce() {
        return type == 1;
    }

    public static boolean repaintsOnRefresh() {
        return type == 1;
    }

    public static boolean useBoldStatusFont() {
        return type == 1;
    }

    public static boolean needsPhoneBookDelay() {
        return type == 1;
    }
}
