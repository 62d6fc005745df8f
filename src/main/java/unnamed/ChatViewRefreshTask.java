/*
 * Timer task that calls the owning ChatView's typing poll each tick and swallows exceptions, so
 * they cannot stop the Timer thread.
 */
package unnamed;

import java.util.TimerTask;

public final class ChatViewRefreshTask extends TimerTask {
    private final ChatView owner;

    public ChatViewRefreshTask(ChatView owner) {
        this.owner = owner;
    }

    public final void run() {
        try {
            owner.updateTyping();
        } catch (Exception e) {
            return;
        }
    }
}
