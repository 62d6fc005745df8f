package unnamed;

public interface MessageHandler
{
    public void onStatus(int iid, String text);
    public void onCode(int code);
}
