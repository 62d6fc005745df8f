/*
 * Stand-in for the JSR-75 PIM API (not served by MicroEmulator): a phone book contact (see PIMItem).
 */
package javax.microedition.pim;

public class Contact extends PIMItem {
    public static final int FORMATTED_NAME = 105;
    public static final int NAME = 106;
    public static final int NAME_FAMILY = 0;
    public static final int NAME_GIVEN = 1;
    public static final int TEL = 115;
}
