/*
 * Shows one or two lines of text in a form with a single OK command, and reports the OK press to a
 * ScreenHost under the command id given at construction. Two forms count as equal when their
 * titles and item texts match.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

public final class MessageForm 
extends Form implements CommandListener {
    
    private ScreenHost listener;
    private Command okCommand;
    /**
     * Passed back to the listener unchanged, so one host can tell several message forms apart.
     */
    private int commandId;
    
    public MessageForm(ScreenHost listener, int commandId, 
                String title, String message, int layout) {
        this(listener, commandId, title, message, layout, null, 0);
    }
    
    public MessageForm(ScreenHost listener, int commandId, 
            String title, String message, int layout, String  
            message2, int layout2) {
        super(title);
        this.listener = listener;
        this.commandId = commandId;
        StringItem si = new StringItem("", message);
        // Only layout value 2 centres the text; any other value keeps the default layout.
        if (layout == 2) {
            si.setLayout(Item.LAYOUT_CENTER);
        }

        append(si);

        // A null second message means the form holds a single item.
        if (message2 != null) {
            si = new StringItem("", message2);
            if (layout2 == 2) {
                si.setLayout(Item.LAYOUT_CENTER);
            }
            append(si);
        }
        
        // The label is looked up through UiTexts under the key "OK".
        okCommand = new Command(UiTexts.getText("OK"),
                Command.BACK,
                1);
        addCommand(okCommand);

        setCommandListener(this);
        
    }
           
        
    
    public void commandAction(Command command, 
            Displayable displayable) {
        if (command == okCommand) {
            // Both extra arguments are null; only the id tells the host which form was closed.
            listener.handleCommand(commandId, null, null);
        }
    }  
    
    public boolean equals (Object o) {
        if (o == null) {
            return false;
        }
        if (!(o instanceof MessageForm)) {
            return false;
        }
        
        MessageForm form = (MessageForm)o;
        // Equality ignores commandId, listener and layouts: only the title, the item count and
        // each item's text are compared.
        if (!(form.getTitle().equals(getTitle()))) {
            return false;
        }
        
        if (form.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!(form.get(i) instanceof StringItem)) {
                return false;
            }
            if (!((StringItem)form.get(i)).getText().equals(
                    ((StringItem)get(i)).getText())) {
                return false;
            }
        }
        return true;
        
    }

}
