/*
 * Form for choosing the ringtone: a Done command, and a ringtone item whose default Browse command
 * opens a BrowserUi file chooser. The chooser reports back through onEvent. On event 1 it stores
 * the chosen file name and the chooser's current path in Settings, saves them and updates the
 * item's text. Every event then returns to the previous screen.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;

public final class ConfigDialog extends Form implements CommandListener, ItemCommandListener, EventHandler {

  private Command doneCommand;
  private Command cancelCommand;
  private Command browseCommand;
  private ScreenHost navigator;
  private StringItem ringtoneItem;
  private BrowserUi chooser = null;

  public ConfigDialog(ScreenHost navigator,
                      String title) {
    super(title);
    this.navigator = navigator;
    try {
      doneCommand = new Command(UiTexts.getText("Done"), Command.SCREEN, 1);
      addCommand(doneCommand);
      // A missing setting shows as empty text rather than null.
      String v = Settings.getRingSignal();
      if (v == null) {
        v = "";
      }
      ringtoneItem = new StringItem(UiTexts.getText("Ringtone") + ":", v );
      browseCommand = new Command(UiTexts.getText("Browse"), Command.ITEM, 0);
      ringtoneItem.setDefaultCommand(browseCommand);
      ringtoneItem.setItemCommandListener(this);
      append(ringtoneItem);
      setCommandListener(this);
      navigator.removeItem(ringtoneItem);
    } catch (Exception ex) {
      Util.log("ConfigDialog.ConfigDialog", ex);
    }
  }

  public void commandAction(Command c,
                            Displayable d) {
    if (c == doneCommand) {
      navigator.handleCommand(112, null, null);
    } else if (c == cancelCommand) {
      navigator.handleCommand(112, null, null);
    }
  }

  public void commandAction(Command c, Item i) {
    if(c.equals(browseCommand)){
      // The chooser is built once and reused; refresh runs on each browse so its listing is
      // current.
      if (chooser == null) {
        chooser = new BrowserUi(this, UiTexts.getText("Choose file"), 2, null, null);
      }
      chooser.refresh();
      navigator.showDisplayable(chooser, false);
    }
  }
  public void onEvent(int eventId, String param, ChatTab caller) {
    // Other event ids skip saving but still go back.
    if(eventId == 1){
      Settings.setRingSignal(param);
      Settings.setRingSignalPath(chooser.getCurrentPath());
      Settings.saveSettings();
      ringtoneItem.setText(param);
    }
    navigator.goBack(false);
  }
}
