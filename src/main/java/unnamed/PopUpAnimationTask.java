/*
 * Timer task that performs one PopUp animation step per run and discards any exception, so the
 * shared timer thread keeps running.
 */
package unnamed;

import java.util.TimerTask;

public final class PopUpAnimationTask extends TimerTask
{
    private final PopUp popUp;

    public PopUpAnimationTask(PopUp popUp)
    {
        this.popUp = popUp;
    }

    public final void run()
    {
        try
        {
            PopUp.stepFromTimer(popUp);
        }
        catch(Exception e) { }
    }
}
