/*
 * Stand-in for the JSR-75 PIM API (not served by MicroEmulator): the list members PhoneBookSearcher calls.
 */
package javax.microedition.pim;

import java.util.Enumeration;

public interface PIMList {
    Enumeration items();

    Enumeration items(PIMItem matchingItem);

    boolean isSupportedField(int field);

    boolean isSupportedArrayElement(int stringArrayField, int arrayElement);

    void close();
}
