/*
 * Declares the services a screen calls on its host: numbered command events, showing screens,
 * alerts, progress and contacts, moving between displayables, item focus and removal, and
 * connection and restriction queries.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;

public interface ScreenHost {
	boolean isConnected();
	void handleCommand(int event, String param, ChatTab parent);
	void showScreen(String title, ChatTab page, Callback callback);
	void showAlert(String alert);
	void markActivity(boolean active);
	void focusItem(Item item);
	void showProgress(int percent, int kind, ChatTab page, String name);
	Displayable goBack(boolean consume);
	Displayable getCurrentScreen();
	void showDisplayable(Displayable displayable, boolean consume);
	void removeItem(Item item);
	void showContact(ContactInfo contact, ChatTab parent);
	boolean isRestricted();
}
