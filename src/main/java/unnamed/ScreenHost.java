package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;

public interface ScreenHost {
	boolean isConnected();
	void handleCommand(int event, String param, ChatTab parent);
	void showScreen(String title, ChatTab page, Callback callback);
	void showAlert(String alert);
	void setBusy(boolean sl);
	void addItem(Item item);
	void showMenu(int event, int id, ChatTab page, String name);
	Displayable getScreen(boolean consume);
	Displayable getCurrentScreen();
	void showDisplayable(Displayable displayable, boolean consume);
	void removeItem(Item item);
	void showContact(ContactInfo contact, ChatTab parent);
	boolean isRestricted();
}
