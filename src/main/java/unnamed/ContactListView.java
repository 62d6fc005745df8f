/*
 * Contact list tab that keeps contacts in a Hashtable keyed by phone number, plus a Vector,
 * phoneOrder, that fixes display and save order; both are guarded mostly by the painter's lock.
 * Loading, saving and rebuilding rows run as ContactListTask jobs on the shared timer, and opening
 * chats runs on new threads, so most methods here only schedule work. A 'U' refresh sorts by
 * frequency, saves and then schedules an 'L' rebuild. Contacts persist as tab-separated lines
 * named Contacts.txt, kept in a file when files are usable and in settings otherwise. The Select
 * and Delete commands, and a blink task started on spread-count changes, follow the tab's
 * visibility.
 */
package unnamed;

import com.sonyericsson.serc.apps.im.SERC_IM;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ContactListView extends Slider implements CommandListener, ChatSession, SpreadCountListener {

    TabView tabs;
    SERC_IM app;
    /**
     * Display and save order, with one number per contact; each number is a key into
     * contactsByNumber.
     */
    Vector phoneOrder = new Vector();
    /**
     * Can hold several keys for one ContactInfo, because findPotentialMatch stores each looked-up
     * variant of a number as an extra key that phoneOrder never gets.
     */
    Hashtable contactsByNumber = new Hashtable();
    ContactInfo pendingContact;
    /**
     * Set by the 'I' task; until then 'L' shows only a wait row.
     */
    boolean ready = false;
    private String title;
    private boolean initialized;
    private TipWindowTask pendingTask;
    private CommandWithListener selectCommand;
    private CommandWithListener deleteCommand;
    /**
     * Drawn by the painter on rows whose item has flag 1, which 'L' sets for blocked contacts.
     */
    static final Image callIcon = ImageLoader.loadImage("call_not_answered");
    /**
     * Replaced on each spread-count change; its countdown pauses while the tab is hidden.
     */
    private BlinkTask blinkTask;
    /**
     * True between setVisibleOn with true and setVisibleOn with false; updateDeleteCommand does
     * nothing while it is false.
     */
    private boolean active;

    public ContactListView(SERC_IM app, String name)
    {
        super(null);
        super.painter = new SliderPainter(SkinManager.getInstance().skin) {

            // Every row is cast to ContactItem, so rows must come from this class's addItem
            // overrides. The call icon goes into the room updateHeight reserved: iconHeight above
            // the y returned by the base painter, shifted right by the width of the row's own icon
            // when it has one.
            public int paintRow(ClipGraphics clip, Rectangle bounds, int row)
            {
                int y = super.paintRow(clip, bounds, row);
                ContactItem item = (ContactItem)ContactListView.this.items.elementAt(row);
                if(item.iconHeight != 0)
                {
                    Rectangle iconBounds = skin.getInnerBounds("CtxSel", bounds);
                    if(item.icon != null)
                    {
                        iconBounds.x += item.icon.getWidth();
                        iconBounds.width -= item.icon.getWidth();
                    }
                    iconBounds.y += y - item.iconHeight;
                    if((item.flags & 1) != 0)
                        clip.drawImage(callIcon, iconBounds.x, iconBounds.y, Graphics.TOP | Graphics.LEFT);
                }
                
                return y;
            }
        };
        super.detailLines = 3;
        setName(name);
        this.app = app;
        tabs = null;
        ImageLoader.loadImage("contacts");
        selectCommand = new CommandWithListener(this, UiTexts.getText("Select"), Command.ITEM, 1);
        deleteCommand = new CommandWithListener(this, UiTexts.getText("Delete"), Command.ITEM, 3);
        // Row 0 is the entry row, and selectContact and updateDeleteCommand treat index 0 as that
        // row rather than as a contact.
        addItemWithDetail(UiTexts.getText("Enter recipient"), UiTexts.getText("Contact list tip"), null);
        initialized = true;
    }

    /**
     * Looks up the number as an exact key first, then through findPotentialMatch, and otherwise
     * creates a new contact and appends it to phoneOrder. Only a new contact or a name change sets
     * dirty, which queues a 'U' refresh that sorts, saves and rebuilds.
     */
    public ContactInfo getContact(String phoneNo, String name)
    {
        Util.log((new StringBuffer())
            .append("ContactList::getContact phoneNo:")
            .append(phoneNo)
            .append(" name:")
            .append(name)
            .toString());
        // A null number returns before any Hashtable access, since a null key would throw.
        if(phoneNo == null)
            return null;
        boolean dirty = false;
        ContactInfo contact;
        synchronized(super.painter.lock)
        {
            if(contactsByNumber.containsKey(phoneNo))
                contact = (ContactInfo)contactsByNumber.get(phoneNo);
            else
            if((contact = findPotentialMatch(phoneNo)) == null)
            {
                contact = new ContactInfo(phoneNo, name);
                contactsByNumber.put(phoneNo, contact);
                phoneOrder.addElement(phoneNo);
                dirty = true;
            }
            String displayName;
            // A display name that is missing, empty or numeric per Util.isNumeric gives way to a
            // non-empty given name. For example, a contact saved under its own number takes the
            // sender's name.
            if(((displayName = contact.displayName) == null || displayName.equals("") || Util.isNumeric(displayName)) && name != null && !name.equals(""))
            {
                contact.displayName = name;
                dirty = true;
            }
        }
        if(dirty)
            Util.getSharedTimer().schedule(new ContactListTask(this, 'U'), 100L);
        return contact;
    }

    /**
     * Compares name with each contact's avatar field, not its display name, and returns the first
     * hit in Hashtable enumeration order, or null. Alias keys make a contact come up more than
     * once, which only repeats the same comparison. This method locks the Hashtable itself rather
     * than the painter's lock.
     */
    public ContactInfo findContactByName(String name)
    {
        ContactInfo contact = null;
        if(name != null)
            synchronized(contactsByNumber)
            {
                Enumeration e = contactsByNumber.elements();
                do
                {
                    if(!e.hasMoreElements())
                        break;
                    ContactInfo aContact;
                    if(name.equals((aContact = (ContactInfo)e.nextElement()).avatar))
                    {
                        contact = aContact;
                        break;
                    }
                } while(true);
            }
        return contact;
    }

    /**
     * Builds one line per contact in phoneOrder order: number, tab, display name, tab, and M when
     * blocked, e.g. "123\tAnn\tM\n". Unlike saveContacts it has no frequency column. Numbers with
     * no entry in contactsByNumber are skipped.
     */
    public String exportContacts()
    {
        String exportedContacts = "";
        synchronized(super.painter.lock)
        {
            for(int i = 0; i < phoneOrder.size(); i++)
            {
                ContactInfo contact = (ContactInfo)contactsByNumber.get(phoneOrder.elementAt(i));
                if(contact != null)
                {
                    String blocked = "";
                    if(contact.blocked)
                        blocked = "M";
                    exportedContacts = (new StringBuffer())
                        .append(exportedContacts)
                        .append(contact.phoneNo)
                        .append('\t')
                        .append(contact.displayName)
                        .append('\t')
                        .append(blocked)
                        .append('\n')
                        .toString();
                }
            }

        }
        return exportedContacts;
    }

    /**
     * Collects each contact's own phoneNo in phoneOrder order under the lock. findPotentialMatch
     * may have switched that number to a '+' form, so it can differ from the phoneOrder key it was
     * read through.
     */
    public String[] getPhoneNumbers()
    {
        Vector v = new Vector();
        synchronized(super.painter.lock)
        {
            for(int i = 0; i < phoneOrder.size(); i++)
            {
                ContactInfo contact = (ContactInfo)contactsByNumber.get(phoneOrder.elementAt(i));
                if(contact != null)
                    v.addElement(contact.phoneNo);
            }

        }
        String numbers[] = new String[v.size()];
        v.copyInto(numbers);
        v.removeAllElements();
        return numbers;
    }

    /**
     * Tries an exact lookup, then a fuzzy one, and ignores unknown numbers. The tables are read
     * without the painter's lock. Nothing is rescheduled here, and rows pick their status image
     * during the 'L' rebuild.
     */
    public void updateContactStatus(String phoneNo, int status)
    {
        ContactInfo contact;
        if((contact = (ContactInfo)contactsByNumber.get(phoneNo)) == null)
            contact = findPotentialMatch(phoneNo);
        if(contact != null)
            contact.setStatus(status);
    }

    /**
     * Starts loading after 10 ms on the shared timer; the 'I' task ends by queuing a refresh.
     */
    public void initContacts()
    {
        Util.log("ContactList.init");
        Util.getSharedTimer().schedule(new ContactListTask(this, 'I'), 10L);
    }

    /**
     * Schedules only an 'L' rebuild of the rows, without sorting or saving.
     */
    public void resetContacts()
    {
        Util.log("ContactList.reset");
        Util.getSharedTimer().schedule(new ContactListTask(this, 'L'), 100L);
    }

    /**
     * The 'U' task sorts, saves and requests presence, then schedules the 'L' rebuild a further
     * 100 ms later.
     */
    public void refreshContacts()
    {
        Util.getSharedTimer().schedule(new ContactListTask(this, 'U'), 100L);
    }

    /**
     * Row 0 asks for a recipient, and row i opens phoneOrder element i-1. Selecting a contact
     * clears its blocked flag, so its call icon goes away at the next rebuild. The 'V' task runs
     * on its own thread so its sleeps do not hold up the shared timer. A number with no map entry
     * makes the blocked write throw, and the catch logs it.
     */
    public void selectContact()
    {
        if(getSelectedIndex() < 0)
            return;
        if(getSelectedIndex() == 0)
        {
            app.askForRecipient();
            return;
        }
        try
        {
            synchronized(super.painter.lock)
            {
                pendingContact = (ContactInfo)contactsByNumber.get(phoneOrder.elementAt(getSelectedIndex() - 1));
                pendingContact.blocked = false;
            }
            (new Thread(new ContactListTask(this, 'V'))).start();
        }
        catch(Exception e)
        {
            Util.log("Error in ContactList.select", e);
        }
    }

    /**
     * Purpose 1 runs the reply job 'R', and any other value runs the plain view job 'V'.
     * pendingContact is set first because the task reads it. A null contact is ignored.
     */
    public void openChatLog(ContactInfo contact, int purpose)
    {
        if(contact == null)
            return;
        try
        {
            pendingContact = contact;
            char cmd = 'V';
            if(purpose == 1)
                cmd = 'R';
            (new Thread(new ContactListTask(this, cmd))).start();
        }
        catch(Exception e)
        {
            Util.log("Error in ContactList.view", e);
        }
    }

    /**
     * Removes the number only from phoneOrder; the ContactInfo and its keys stay in
     * contactsByNumber. The refresh then saves without it and rebuilds the rows. On row 0 the
     * index becomes -1, which throws and is logged; updateDeleteCommand keeps Delete hidden on
     * that row.
     */
    public void deleteContact()
    {
        if(getSelectedIndex() < 0)
            return;
        try
        {
            synchronized(super.painter.lock)
            {
                phoneOrder.removeElementAt(getSelectedIndex() - 1);
            }
            refreshContacts();
        }
        catch(Exception e)
        {
            Util.log("Error in ContactList.clear", e);
        }
    }

    public void commandAction(Command c, Displayable d)
    {
        Util.log((new StringBuffer())
            .append("ContactList::commandAction c:")
            .append(c.getLabel())
            .append(" d:")
            .append(d)
            .toString());
        // Any pending tip task is cancelled before the command is handled.
        if(pendingTask != null)
        {
            pendingTask.cancel();
            pendingTask = null;
        }
        try
        {
            if(c == selectCommand)
                selectContact();
            else
            if(c == deleteCommand)
                deleteContact();
        }
        catch(Exception e)
        {
            Util.log("Error in ContactList.commandAction", e);
        }
    }

    public void setSize(int w, int h)
    {
        sizeChanged(w, h);
    }

    public String getName()
    {
        return title;
    }

    public void setName(String name)
    {
        title = name;
        if(tabs != null)
            tabs.repaintTab(this);
    }

    public void setTabs(TabView tabs)
    {
        this.tabs = tabs;
    }

    public void updateLayout()
    {
    }

    public boolean hasStatus(int flag)
    {
        return false;
    }

    public void keyPressed(int keyCode)
    {
        // Key code -5 goes through commandAction as Select, so the tip cancel runs for it too.
        if(keyCode == -5)
            commandAction(selectCommand, null);
    }

    public void keyReleased(int keyCode)
    {
    }

    public void keyRepeated(int keyCode)
    {
    }

    /**
     * Showing adds Select and leaves Delete to updateDeleteCommand; hiding removes both. With a
     * null displayable, only the blink task's pause state changes.
     */
    public void setVisibleOn(Displayable d, boolean visible)
    {
        if(d != null)
            if(visible)
            {
                d.addCommand(selectCommand);
                active = true;
                updateDeleteCommand();
            } else
            {
                d.removeCommand(selectCommand);
                d.removeCommand(deleteCommand);
                active = false;
            }
        if(blinkTask != null)
            blinkTask.setRunning(visible);
    }

    public void updateCommands()
    {
        Util.log("ContactList::updateMenuCommandVisibility");
    }

    /**
     * Reads saved contacts from the Contacts.txt setting and, when files are usable, from the
     * Contacts.txt file, with the file data placed first. The setting is removed and saved at
     * once, so that data lives only in memory until saveContacts writes it again, to the file when
     * files are usable.
     */
    void readDatabase()
    {
        Util.log("BEGIN ContactList.readDatabase");
        String contactsFile;
        if((contactsFile = Settings.getSetting("Contacts.txt")) != null)
        {
            Settings.replaceSetting("Contacts.txt", null);
            Settings.saveSettings();
        }
        if(SERC_IM.canUseFiles(true))
        {
            System.out.println("reading from filesystem");
            String fileData = Util.readFile("Contacts.txt");
            if(contactsFile != null)
                contactsFile = (new StringBuffer())
                    .append(fileData)
                    .append(contactsFile)
                    .toString();
            else
                contactsFile = fileData;
        }
        // phoneOrder is rebuilt from the saved lines, but contactsByNumber keeps what it already
        // holds, such as contacts from readContactsFromIndex.
        if(contactsFile != null && contactsFile.length() > 0)
            try
            {
                Vector lines = Util.split(contactsFile, '\n');
                String blocked = String.valueOf('M');
                synchronized(super.painter.lock)
                {
                    phoneOrder.removeAllElements();
                    Enumeration e = lines.elements();
                    do
                    {
                        if(!e.hasMoreElements())
                            break;
                        Vector values = Util.split((String)e.nextElement(), '\t');
                        // Each line holds number, name, frequency and an optional M for blocked,
                        // e.g. "123\tAnn\t4\tM". Lines with fewer than three fields are skipped. A
                        // frequency that is not an integer throws and ends parsing at that line,
                        // leaving the earlier lines applied.
                        if(values.size() >= 3)
                        {
                            String phoneNo = (String)values.elementAt(0);
                            if(!contactsByNumber.containsKey(phoneNo))
                            {
                                ContactInfo contact = new ContactInfo(phoneNo, (String)values.elementAt(1), Integer.parseInt((String)values.elementAt(2)));
                                if(values.size() == 4 && ((String)values.elementAt(3)).equals(blocked))
                                    contact.blocked = true;
                                contactsByNumber.put(phoneNo, contact);
                                Util.log((new StringBuffer())
                                    .append("readDatabase phoneNo:")
                                    .append(phoneNo)
                                    .append(" contact:")
                                    .append(contact)
                                    .toString());
                            } else
                            {
                                // A known number adds the saved frequency to its current one and
                                // can set blocked, but never clears it.
                                ContactInfo contact = (ContactInfo)contactsByNumber.get(phoneNo);
                                if(values.size() == 4 && ((String)values.elementAt(3)).equals(blocked))
                                    contact.blocked = true;
                                contact.frequency += Integer.parseInt((String)values.elementAt(2));
                            }
                            // Duplicate lines keep the number's first position.
                            if(!phoneOrder.contains(phoneNo))
                                phoneOrder.addElement(phoneNo);
                        }
                    } while(true);
                }

            }
            catch(Exception e)
            {
                Util.log("Error in ContactList.readDatabase", e);
            }
        Util.log("END ContactList.readDatabase");
    }

    /**
     * Insertion sort into a new Vector by descending frequency. Each contact goes after every
     * entry whose frequency is equal or higher, so ties keep their old order: frequencies a=2,
     * b=5, c=2 give b, a, c. Every phoneOrder number must be a key in contactsByNumber, since a
     * null contact throws. The new Vector then replaces phoneOrder.
     */
    void sortByFrequency()
    {
        synchronized(super.painter.lock)
        {
            Vector newPhoneOrder = new Vector();
            for(int i = 0; i < phoneOrder.size(); i++)
            {
                ContactInfo contact = (ContactInfo)contactsByNumber.get(phoneOrder.elementAt(i));
                int index = 0;
                do
                {
                    if(index >= newPhoneOrder.size())
                        break;
                    ContactInfo temp = (ContactInfo)contactsByNumber.get(newPhoneOrder.elementAt(index));
                    if(contact.frequency > temp.frequency)
                        break;
                    index++;
                } while(true);
                newPhoneOrder.insertElementAt(contact.phoneNo, index);
            }

            phoneOrder = newPhoneOrder;
        }
    }

    public void notifyListener()
    {
        if(tabs != null)
            tabs.repaintTab(this);
    }

    /**
     * Writes one line per contact in phoneOrder order: number, tab, name, tab, frequency, tab, M
     * when blocked, newline, which is the format readDatabase parses. The buffer starts at 35
     * characters per contact. This method locks this object, not the painter's lock. An empty list
     * writes nothing, so earlier saved data stays. Without file access the setting is cleared, set
     * again and saved.
     */
    public void saveContacts()
    {
        StringBuffer output = new StringBuffer(phoneOrder.size() * 35);
        synchronized(this)
        {
            for(int i = 0; i < phoneOrder.size(); i++)
            {
                ContactInfo contact;
                if((contact = (ContactInfo)contactsByNumber.get(phoneOrder.elementAt(i))) != null)
                {
                    output.append(contact.phoneNo);
                    output.append('\t');
                    output.append(contact.displayName);
                    output.append('\t');
                    output.append(contact.frequency);
                    output.append('\t');
                    if(contact.blocked)
                        output.append('M');
                    output.append('\n');
                }
            }

            if(output.length() > 0)
            {
                String outputString = output.toString();
                if(SERC_IM.canUseFiles(true))
                    Util.writeFile("Contacts.txt", outputString, null, false);
                else
                {
                    Settings.replaceSetting("Contacts.txt", null);
                    Settings.replaceSetting("Contacts.txt", outputString);
                    Settings.saveSettings();
                }
            }
        }
    }

    /**
     * Rebuilds both tables from dbindex.txt when files are usable. A line with more than three tab
     * fields gives a number in field 3 and a name in field 1. Each line adds 1 to the matching
     * contact's frequency, so frequency counts lines per number. A number that matches an earlier
     * one through findPotentialMatch merges into that contact.
     */
    void readContactsFromIndex()
    {
        Util.log("BEGIN ContactList.readContactsFromDatabaseIndex");
        if(!SERC_IM.canUseFiles(true))
        {
            Util.log("END ContactList.readContactsFromDatabaseIndex");
            return;
        }
        try
        {
            Vector lines = Util.split(Util.readFile("dbindex.txt"), '\n');
            synchronized(super.painter.lock)
            {
                contactsByNumber.clear();
                phoneOrder.removeAllElements();
                Enumeration e = lines.elements();
                do
                {
                    if(!e.hasMoreElements())
                        break;
                    Vector values = Util.split((String)e.nextElement(), '\t');
                    if(values.size() > 3)
                    {
                        String phoneNo = (String)values.elementAt(3);
                        ContactInfo contact;
                        if(contactsByNumber.containsKey(phoneNo))
                        {
                            contact = (ContactInfo)contactsByNumber.get(phoneNo);
                        } else
                        if((contact = findPotentialMatch(phoneNo)) == null)
                        {
                            contact = new ContactInfo(phoneNo, (String)values.elementAt(1));
                            contactsByNumber.put(phoneNo, contact);
                            phoneOrder.addElement(phoneNo);
                        }
                        String displayName;
                        // The first name seen is kept; later lines only fill in an empty one.
                        if((displayName = contact.displayName) == null || displayName.equals(""))
                            contact.displayName = (String)values.elementAt(1);
                        contact.frequency++;
                    }
                } while(true);
                // Backs up the folder, then sorts and saves under the lock, which writes
                // Contacts.txt whenever any contact was found.
                Util.backupFolder();
                sortByFrequency();
                saveContacts();
            }
        }
        catch(Exception e)
        {
            Util.log("Error in ContactList.readContactsFromDatabaseIndex", e);
        }
        Util.log("END ContactList.readContactsFromDatabaseIndex");
    }

    // Numbers longer than seven digits are matched on their longest common tail,
    // unless both carry a '+' prefix; all others must be equal.
    ContactInfo findPotentialMatch(String phoneNo)
    {
        ContactInfo potentialMatch = null;
        int matchIndex = 0;
        synchronized(super.painter.lock)
        {
            try
            {
                Util.log((new StringBuffer())
                    .append("Searching ContactList for ")
                    .append(phoneNo)
                    .toString());
                // The last seven characters, or the whole number when it is shorter, form the tail
                // that a long number must share.
                String endOfPhoneNo;
                if(phoneNo.length() < 7)
                    endOfPhoneNo = phoneNo;
                else
                    endOfPhoneNo = phoneNo.substring(phoneNo.length() - 7);
                int longest = 0;
                int index = 0;
                do
                {
                    if(index >= phoneOrder.size())
                        break;
                    String savedPhoneNo = (String)phoneOrder.elementAt(index);
                    // Otherwise only an exact match counts, and the first exact match ends the
                    // scan at once, while tail matches keep scanning for a longer one.
                    if(phoneNo.length() > 7 && savedPhoneNo.length() > 7 && (!phoneNo.startsWith("+") || !savedPhoneNo.startsWith("+")))
                    {
                        if(savedPhoneNo.endsWith(endOfPhoneNo))
                        {
                            // Counts shared trailing characters beyond the tail, stopping at a
                            // mismatch or at the end of the shorter number. Example: +46123456789
                            // against 0123456789 shares the tail 3456789 and grows to 9 shared
                            // characters, then fails at '6' versus '0'.
                            int equal = 7;
                            do
                            {
                                if(phoneNo.length() <= equal || savedPhoneNo.length() <= equal)
                                    break;
                                equal++;
                                if(phoneNo.charAt(phoneNo.length() - equal) != savedPhoneNo.charAt(savedPhoneNo.length() - equal))
                                {
                                    equal--;
                                    break;
                                }
                            } while(true);
                            // The longest shared tail wins; on a tie, the earlier phoneOrder entry
                            // stays.
                            if(longest < equal)
                            {
                                longest = equal;
                                potentialMatch = (ContactInfo)contactsByNumber.get(phoneOrder.elementAt(index));
                                matchIndex = index;
                                Util.log("Found one possible name");
                            }
                        }
                    } else
                    if(phoneNo.compareTo(savedPhoneNo) == 0)
                    {
                        potentialMatch = (ContactInfo)contactsByNumber.get(phoneOrder.elementAt(index));
                        matchIndex = index;
                        Util.log("Found perfect match");
                        break;
                    }
                    index++;
                } while(true);
            }
            catch(Exception e)
            {
                Util.log("Error in ContactList.potentialMatch", e);
            }
            if(potentialMatch != null)
            {
                Util.log((new StringBuffer())
                    .append("potentialMatch: Found ")
                    .append(potentialMatch.phoneNo)
                    .toString());
                // When the looked-up number starts with '+' and the match does not, the contact's
                // number and its phoneOrder entry switch to the '+' form; in the example above the
                // contact becomes +46123456789. The old key stays in contactsByNumber.
                if(phoneNo.startsWith("+"))
                    if(!potentialMatch.phoneNo.startsWith("+"))
                    {
                        potentialMatch.phoneNo = phoneNo;
                        phoneOrder.setElementAt(phoneNo, matchIndex);
                    }
                // The looked-up number is stored as an extra key, so the next lookup of that
                // number finds the contact directly.
                contactsByNumber.put(phoneNo, potentialMatch);
            } else
            {
                Util.log("potentialMatch: No match!");
            }
        }
        return potentialMatch;
    }

    /**
     * Returns early without tabs, without displayables, or while inactive. Otherwise Delete is
     * added to every displayable only when a contact row (not row 0) is selected, files are usable
     * and the list holds more than the entry row; in every other case it is removed.
     */
    void updateDeleteCommand()
    {
        Displayable screens[];
        if(tabs == null || (screens = tabs.displayables) == null || !active)
            return;
        for(int i = 0; i < screens.length; i++)
            if(getSelectedIndex() == 0 || !SERC_IM.canUseFiles(true) || getItemCount() <= 1)
                screens[i].removeCommand(deleteCommand);
            else
                screens[i].addCommand(deleteCommand);
    }

    public void pointerReleased(int x, int y)
    {
        // Delete is updated only when the tap changed the selection.
        int selected = getSelectedIndex();
        super.pointerReleased(x, y);
        if(getSelectedIndex() != selected)
            updateDeleteCommand();
    }

    /**
     * Cancels any earlier blink and starts a new one that runs at once and then every 700 ms, for
     * 10 seconds of visible time. It starts paused when the tab is not active.
     */
    public void onSpreadCountChanged(int cnt)
    {
        if(blinkTask != null)
            blinkTask.cancel();
        blinkTask = new BlinkTask(this, cnt, 10000, active);
        Util.getSharedTimer().schedule(blinkTask, 0L, 700L);
    }

    public int getStatusIcon()
    {
        return 3;
    }

    public boolean handleEvent(int eventType, int eventValue, int modifier, int eventArray[])
    {
        // The first four slots are always set to 0, 0, width and height, so eventArray needs at
        // least four entries.
        eventArray[0] = 0;
        eventArray[1] = 0;
        eventArray[2] = getWidth();
        eventArray[3] = getHeight();
        int index = getSelectedIndex();
        boolean consumed = false;
        // Returns true only through the !initialized branch; handled Up and Down still return
        // false.
        if(!initialized)
        {
            initialized = true;
            consumed = true;
        } else
        {
            switch(eventType)
            {
            case Canvas.DOWN:
                // Down past the last row wraps to 0, and Up before row 0 wraps to the last row.
                // The painter is unfrozen before the selection moves.
                if(++index >= getItemCount())
                    index = 0;
                super.painter.setFrozen(false);
                select(index);
                if(tabs != null)
                    tabs.repaintTab(this);
                break;

            case Canvas.UP:
                if(--index < 0)
                    index = getItemCount() - 1;
                super.painter.setFrozen(false);
                select(index);
                if(tabs != null)
                    tabs.repaintTab(this);
                break;

            case Canvas.RIGHT:
            case Canvas.LEFT:
            case 3:
            case 4:
            default:
                consumed = false;
                break;
            }
        }
        // Delete visibility is rechecked after every event.
        updateDeleteCommand();
        return consumed;
    }

    public void paintClient(ClipGraphics c, Rectangle bounds)
    {
        super.paint(c, bounds);
    }

    /**
     * Passing false for update skips the repaint; 'L' does this while adding many rows and
     * repaints once at the end.
     */
    public SliderItem addItem(String text, Image image, boolean update)
    {
        ContactItem item = new ContactItem(this, image, text, null);
        synchronized(super.painter.lock)
        {
            super.items.addElement(item);
        }
        if(update)
            notifyListener();
        return item;
    }

    /**
     * Always repaints after adding, unlike addItem with update false.
     */
    public SliderItem addItemWithDetail(String text, String detail, Image image)
    {
        ContactItem item = new ContactItem(this, image, text, detail);
        synchronized(super.painter.lock)
        {
            super.items.addElement(item);
        }
        notifyListener();
        return item;
    }
}
