/*
 * Command that carries its own CommandListener; dispatch passes a command and displayable straight
 * to that listener.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public class CommandWithListener extends Command {

    private CommandListener listener;

    public CommandWithListener(CommandListener listener, String name, int commandType, int priority) {
        super(name, commandType, priority);
        this.listener = listener;
    }

    /**
     * Forwards whatever command it is given, which need not be this one.
     */
    public final void dispatch(Command cmd, Displayable displayable) {
        listener.commandAction(cmd, displayable);
    }

}
