package unnamed;

import java.util.TimerTask;

public final class ChatViewRefreshTask extends TimerTask {
    private final ChatView owner;

    private ChatViewRefreshTask(ChatView owner) {
        this.owner = owner;
    }

    public final void run() {
        try {
            ChatView.tickTyping(owner);
        } catch (Exception e) {
            return;
        }
    }

    public ChatViewRefreshTask(ChatView chatView, ChatViewRefreshTaskArg arg) {
        this(chatView);
    }
}
