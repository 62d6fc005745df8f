/*
 * Declares two callbacks for an id: confirmed with a name, or timed out.
 */
package unnamed;

public interface MessageHandler
{
    public void onConfirmed(int id, String name);
    public void onTimedOut(int id);
}
