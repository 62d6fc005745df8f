/*
 * One-shot timer task that triggers the PopUp's next show-or-hide transition and discards any
 * exception.
 */
package unnamed;

import java.util.TimerTask;

public final class PopUpNextTask extends TimerTask
{
    private final PopUp popUp;

    public PopUpNextTask(PopUp popUp)
    {
        this.popUp = popUp;
    }

    public final void run()
    {
        try
        {
            PopUp.startFromTimer(popUp);
        }
        catch(Exception e) { }
    }
}
