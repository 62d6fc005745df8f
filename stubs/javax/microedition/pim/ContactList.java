/*
 * Stand-in for the JSR-75 PIM API (not served by MicroEmulator): the phone book, read from the file named by the
 * system property pim.contacts (for example -Dpim.contacts=/path/contacts.txt), one contact a line as
 * "name<TAB>number" in UTF-8. With the property unset or the file missing the phone book is empty. It supports the
 * fields TEL (115) and FORMATTED_NAME (105); items(match) gives the contacts whose number contains match's number.
 */
package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;

public class ContactList implements PIMList {
    private Vector contacts = new Vector();

    ContactList() {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(
                    new FileInputStream(System.getProperty("pim.contacts")), "UTF-8"));
            String line;
            while ((line = in.readLine()) != null) {
                int tab = line.indexOf('\t');
                if (tab > 0) {
                    Contact contact = new Contact();
                    contact.name = line.substring(0, tab);
                    contact.number = line.substring(tab + 1).trim();
                    contacts.addElement(contact);
                }
            }
            in.close();
        } catch (Exception e) {
        }
    }

    public Contact createContact() {
        return new Contact();
    }

    public Enumeration items() {
        return contacts.elements();
    }

    public Enumeration items(PIMItem matchingItem) {
        Vector found = new Vector();
        for (int i = 0; i < contacts.size(); i++) {
            PIMItem contact = (PIMItem) contacts.elementAt(i);
            if (contact.number.indexOf(matchingItem.number) >= 0) {
                found.addElement(contact);
            }
        }
        return found.elements();
    }

    public boolean isSupportedField(int field) {
        return field == Contact.FORMATTED_NAME || field == Contact.TEL;
    }

    public boolean isSupportedArrayElement(int stringArrayField, int arrayElement) {
        return false;
    }

    /**
     * Empty here; in JSR-75, later calls on a closed list throw PIMException.
     */
    public void close() {
    }
}
