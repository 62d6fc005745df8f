/*
 * Stand-in for the JSR-75 PIM API (not served by MicroEmulator): a read-only phone book with the members
 * PhoneBookSearcher calls, read from the contacts file named by the system property pim.contacts (see
 * ContactList). openPIMList opens it whatever the list type and mode.
 */
package javax.microedition.pim;

public class PIM {
    public static final int CONTACT_LIST = 1;
    public static final int READ_ONLY = 1;

    public static PIM getInstance() {
        return new PIM();
    }

    /**
     * Ignores both arguments; JSR-75 throws PIMException for unsupported types.
     */
    public PIMList openPIMList(int pimListType, int mode) {
        return new ContactList();
    }
}
