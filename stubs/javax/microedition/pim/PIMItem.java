/*
 * Stand-in for the JSR-75 PIM API (not served by MicroEmulator): a phone book entry with one name
 * (FORMATTED_NAME, 105) and one number (TEL, 115), and the item members PhoneBookSearcher calls.
 */
package javax.microedition.pim;

public class PIMItem {
    public static final int ATTR_NONE = 0;

    String name;
    String number;

    public int countValues(int field) {
        return (field == Contact.TEL ? number : name) != null ? 1 : 0;
    }

    /**
     * Ignores index, unlike JSR-75, which throws IndexOutOfBoundsException.
     */
    public String getString(int field, int index) {
        return field == Contact.TEL ? number : name;
    }

    public String[] getStringArray(int field, int index) {
        return null;
    }

    public int getAttributes(int field, int index) {
        return 0;
    }

    public void addString(int field, int attributes, String value) {
        if (field == Contact.TEL) {
            number = value;
        } else {
            name = value;
        }
    }
}
