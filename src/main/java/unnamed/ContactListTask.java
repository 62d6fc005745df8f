/*
 * Runs one contact-list job, picked by a one-letter action code from ContactListView, on the
 * shared timer or on a plain thread. 'I' loads contacts and queues a refresh. 'U' sorts, saves and
 * requests presence, then queues 'L', which rebuilds the visible rows, so every refresh ends in a
 * rebuild. 'V' and 'R' open a chat for the view's pendingContact, which must be set before the
 * task starts. Each job works on the view's shared fields, and run logs any exception rather than
 * letting it escape.
 */
package unnamed;

import com.sonyericsson.serc.apps.im.SERC_IM;

import java.util.TimerTask;

public final class ContactListTask extends TimerTask
{

    /**
     * restoreIndex starts at -1, so 'L' keeps the default selection unless a caller sets it above
     * 0. Any code other than I, L, V, R or U makes run do nothing.
     */
    ContactListTask(ContactListView list, char task)
    {
        restoreIndex = -1;
        action = ' ';
        contactList = list;
        action = task;
    }

    public void run()
    {
        try
        {
            switch(action)
            {
            default:
                break;

            case 'I':
            {
                Util.log("Initates contact list");
                // The index file is read only when files are usable and no Contacts.txt exists
                // yet; readContactsFromIndex then writes that file, so later starts skip this
                // step. readDatabase merges the saved data, and refreshContacts queues the 'U'
                // task that sorts, saves and finally rebuilds the rows.
                if(SERC_IM.canUseFiles(true) && !Util.fileExists("Contacts.txt"))
                    contactList.readContactsFromIndex();
                contactList.ready = true;
                contactList.readDatabase();
                contactList.refreshContacts();
                contactList.ready = true;
                break;
            }

            case 'L':
                Util.log("List contacts");
                // Until 'I' has set ready, the list shows only a wait row.
                if(contactList.ready)
                {
                    // Rows are rebuilt under the painter's lock so painting never sees a
                    // half-filled list. The entry row goes first, so row i+1 shows phoneOrder
                    // element i, which is the mapping selectContact relies on.
                    synchronized(contactList.painter.lock)
                    {
                        contactList.removeAllItems(false);
                        contactList.addItemWithDetail(UiTexts.getText("Enter recipient"), UiTexts.getText("Contact list tip"), null);
                        for(int i = 0; i < contactList.phoneOrder.size(); i++)
                        {
                            ContactInfo contact;
                            if((contact = (ContactInfo)contactList.contactsByNumber.get(contactList.phoneOrder.elementAt(i))) != null)
                            {
                                String status = "idle";
                                // Status 2 and 3 use the "connected" image and any other status
                                // shows "idle". Blocked contacts get flag 1, which reserves room
                                // for the call icon and draws it.
                                switch(contact.status)
                                {
                                case 2:
                                case 3:
                                    status = "connected";
                                    break;
                                }
                                ContactItem item = (ContactItem)contactList.addItem(contact.displayName, ImageLoader.loadImage(status), false);
                                if(contact.blocked)
                                    item.addFlags(1);
                            }
                        }

                        // A saved selection is restored only when contacts exist and restoreIndex
                        // points past the entry row.
                        if(contactList.getItemCount() > 1 && restoreIndex > 0)
                            contactList.select(restoreIndex);
                        contactList.updateDeleteCommand();
                    }
                } else
                {
                    synchronized(contactList.painter.lock)
                    {
                        contactList.removeAllItems();
                        contactList.addItem("Please wait - Reformating contact list", null);
                    }
                }
                if(contactList.tabs != null)
                    contactList.tabs.repaintTab(contactList);
                break;

            case 'V':
            {
                Util.log("View chat log");
                ChatTab page = contactList.app.openChat(contactList.pendingContact);
                // History is read only when none is loaded yet. Follow mode is off while the
                // ReadingHistory notice shows and is turned back on once the history is displayed.
                if(contactList.pendingContact.history == null || contactList.pendingContact.history.size() == 0)
                {
                    page.addText('/', UiTexts.getText("ReadingHistory"));
                    page.setFollow(false);
                    try
                    {
                        // Waits 200 ms before loading, or 600 ms when the connection type needs a
                        // phone-book delay and a phone-book search is still pending.
                        long l = 200L;
                        if(ConnectionType.needsPhoneBookDelay() && PhoneBookSearcher.hasPending())
                            l = 600L;
                        Thread.sleep(l);
                    }
                    catch(Exception e)
                    {
                        Util.log("Thread.sleep failed", e);
                    }
                    contactList.pendingContact.loadHistory();
                    page.showHistory(contactList.pendingContact);
                    page.setFollow(true);
                    contactList.tabs.repaintTab(page);
                }
                // After a short pause the contact list is refreshed through a 'U' task.
                try
                {
                    Thread.sleep(200L);
                }
                catch(Exception e) { }
                contactList.refreshContacts();
                break;
            }

            case 'R':
            {
                Util.log("View chat log - reply purpose set");
                // Unlike 'V', the history is loaded before the chat opens, and the chat is opened
                // with the extra true argument and then shown for the contact.
                contactList.pendingContact.loadHistory();
                ChatTab page = contactList.app.openChat(contactList.pendingContact, true);
                contactList.app.showContact(contactList.pendingContact, page);
                try
                {
                    Thread.sleep(200L);
                }
                catch(Exception e)
                {
                    Util.log("Thread.sleep failed", e);
                }
                contactList.refreshContacts();
                break;
            }

            case 'U':
                Util.log("Update contact list");
                // Sorting comes before saving so the file keeps frequency order. requestPresence
                // gets the numbers in that same order and is skipped when there is no app.
                // resetContacts then schedules the 'L' rebuild 100 ms later.
                contactList.sortByFrequency();
                contactList.saveContacts();
                if(contactList.app != null)
                    contactList.app.requestPresence(contactList.getPhoneNumbers());
                Util.log("Update contact list end");
                contactList.resetContacts();
                break;
            }
        }
        catch(Exception e)
        {
            Util.log("Error in ContactList.run", e);
        }
    }

    /**
     * Row that 'L' reselects after rebuilding; only values above 0 are used.
     */
    public int restoreIndex;
    private char action;
    private final ContactListView contactList;

}
