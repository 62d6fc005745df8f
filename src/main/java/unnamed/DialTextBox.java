/*
 * Phone-number entry screen with Cancel and Dial commands labelled through UiTexts; it reports the
 * user's choice to its ScreenHost as a numbered command event.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class DialTextBox extends TextBox implements CommandListener {
	private ScreenHost host;
	private Command cancelCommand;
	private Command dialCommand;

	public DialTextBox(ScreenHost host, String title, String number) {
		// Input is limited to 100 characters with the phone-number constraint.
		super(title, number, 100, TextField.PHONENUMBER);
		try {
			this.host = host;
			cancelCommand = new Command(UiTexts.getText("Cancel"), Command.BACK, 1);
			dialCommand = new Command(UiTexts.getText("Dial"), Command.OK, 1);
			addCommand(cancelCommand);
			addCommand(dialCommand);
			setCommandListener(this);
		} catch (Throwable e) {
			Util.log("Error in PhoneBook");
		}
	}

	public final void commandAction(Command c, Displayable d) {
		// Both commands are removed whichever one fires, so the box offers no further commands
		// afterwards.
		removeCommand(cancelCommand);
		removeCommand(dialCommand);
		if (c == cancelCommand) {
			host.handleCommand(112, null, null);
		} else if (c == dialCommand) {
			// an empty number is treated like cancel
			if (getString().trim().length() == 0) {
				host.handleCommand(112, null, null);
			} else {
				// Only the trimmed text is passed on.
				host.handleCommand(104,
						getString().trim(), null);
			}
		}
	}
}
