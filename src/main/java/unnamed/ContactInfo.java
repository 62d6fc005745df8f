/*
 * Keeps one contact's identity, presence status and chat bubbles, and stores the bubbles in a
 * per-contact file named after the phone number plus ".txt". A new bubble enters through
 * appendMessage, which adds it both to the unsaved list and to the shown history. saveConversation
 * writes the unsaved bubbles and empties that list. loadHistory rebuilds the history from the file
 * and puts the unsaved bubbles back after it, and buildXml wraps the history in a bubblelist
 * document. Both lists are changed only while holding the instance's lock.
 */
package unnamed;

import com.sonyericsson.serc.apps.im.SERC_IM;

import java.util.Vector;

/**************************************************************
 * Holds one sinlge contact informaton and all the on-the-fly *
 * ui-state-related details as well                           *
 **************************************************************/
public final class ContactInfo
{
    public String name;
    public String phoneNo = null;
    public String displayName = null;
    public String avatar = null;
    /**
     * Bubbles currently shown. It is null until loadHistory or appendMessage fills it, and
     * clearHistory sets it back to null.
     */
    public Vector history = null;
    /**
     * Bubbles appended since the last save. saveHistory empties it when it is passed this list.
     */
    private Vector messages = new Vector();
    public int frequency = 0;
    public boolean blocked = false;
    public int status = 0;
    public String statusText;
    public String statusMessage;

    public ContactInfo(String phoneNo, String displayName)
    {
        this(phoneNo, displayName, 0);
    }

    public ContactInfo(String phoneNo, String displayName, int frequency)
    {
        this.phoneNo = phoneNo;
        // A null or empty display name falls back to the phone number, so ("555", "") gives
        // displayName "555".
        if (displayName != null
            && !displayName.equals(""))
        {
            this.displayName = displayName;
        }
        else
        {
            this.displayName = phoneNo;
        }

        this.frequency = frequency;
    }

    public final void setStatus(int status)
    {
        // Values outside 0..3 are ignored and the previous status is kept.
        if (status >= 0 && status <= 3)
        {
            this.status = status;
        }
    }

    public final void clearHistory()
    {
        history = null;
    }
    
    public final String buildXml() {
        // The initial capacity assumes about 128 characters per bubble. With a null history it
        // starts at 0 and grows as needed.
        StringBuffer sb = new StringBuffer(this.history == null ? 0 : this.history.size() * 128);
        sb.append("<?xml version=\"1.0\" encoding=\"iso-8859-1\"?>\n");
        sb.append("<bubblelist>\n");
        if (this.history != null) {
            for (int i = 0; i < this.history.size(); i++) {
                // Each element is appended through its toString, so the document holds whatever
                // text the bubbles render.
                sb.append(this.history.elementAt(i));
            }
        }

        sb.append("</bubblelist>");

        return sb.toString();
    }

    /********************************************************************
     * Read the histoy to memory and overwrite any older history!         *
     ********************************************************************/
    public final void loadHistory() {

        // Only when the file system may be used
        if (SERC_IM.canUseFiles(true)) {
            try {

                String buffer = Util.readFileRange(phoneNo + ".txt", 15000, -1);
                if (buffer != null) {
                    synchronized (this) {
                        this.history = ChatLogParser.parse(buffer);
                        if (this.history == null) {
                            // a chat log that cannot be read: the unsaved bubbles are still shown
                            this.history = new Vector();
                        }
                        // The unsaved bubbles are added after the parsed log so that replacing
                        // history does not drop them.
                        for (int i = 0; i < messages.size(); i++) {
                            this.history.addElement(messages.elementAt(i));
                        }
                    }

                    // A log without the XML declaration is parsed a second time and passed to
                    // saveHistory with clear false. That separate list, not history, gets its
                    // bubbles marked complete and emptied.
                    if (!buffer.startsWith("<?xml")) {
                        saveHistory(ChatLogParser.parse(buffer), false);
                    }
                }

            } catch (Exception e) {
                Util.log("Error in readHistory", e);
                // Setting history to null here lets the check below replace it with an empty
                // vector, so history is never null after loadHistory returns.
                this.history = null;
            }
        }

        if (this.history == null) {
            this.history = new Vector();
        }
    }

    public final void appendMessage(ChatBubble bubble) {
        Util.log("BEGIN Contact.appendToConversation");
        
        // Bubbles already flagged complete are dropped and reach neither list.
        if (bubble.complete) {
            return;
        }
        
        synchronized (this) {
            messages.addElement(bubble);
            if (this.history == null) {
                this.history = new Vector();
            }
            this.history.addElement(bubble);

        }
        Util.log("END Contact.appendToConversation");
    }

    public final int getMessageCount() {
        return messages.size();
    }
    
    public final void saveConversation() {
        Util.log("BEGIN public Contact.saveConversation");
        saveHistory(this.messages, true);
        Util.log("END public Contact.saveConversation");
    }
    
    /**
     * Writes only the bubbles that are not yet complete, then marks every bubble complete and
     * removes them all from the given vector, so a second call with the same list writes nothing.
     * When files may not be used, nothing is written and the list is kept.
     */
    public final void saveHistory(Vector messages, boolean clear) {

        Util.log("Saves the chat log minne " + Runtime.getRuntime().freeMemory());

        // Only when the file system may be used
        if (SERC_IM.canUseFiles(true)) {
            synchronized (this) {
                StringBuffer sb = null;

                // Use compact XML format of bubbles
                sb = new StringBuffer(messages.size() * 128);

                for (int i = 0; i < messages.size(); i++) {
                    ChatBubble b = (ChatBubble) messages.elementAt(i);
                    // Save only changes
                    if (!b.complete) {
                        sb.append(b);
                    }
                    // Skipped bubbles are marked too, so each bubble is written at most once.
                    b.markComplete();
                    b.resetLastModified();
                }
                Util.writeFile(phoneNo + ".txt", sb.toString(), "<?xml version=\"1.0\" encoding=\"iso-8859-1\"?>\n", clear);
                messages.removeAllElements();
            }
        }

        Util.log("END Contact.saveConversation");
    }

    public final String toString()
    {
        return super.toString() + "phoneNo:" + phoneNo;
    }
}
