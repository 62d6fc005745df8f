package unnamed;

/**
 * Callback that receives an event code, a text and the ChatTab that raised the event.
 */
public interface EventHandler {
    public void onEvent(int eventCode, String text, ChatTab source);
}
