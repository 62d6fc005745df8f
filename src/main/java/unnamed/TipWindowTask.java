/*
 * Timer task that moves an offset by step on each tick, reverses direction and pauses for 20 ticks
 * at either bound, and notifies the tip window after every move. A step of 0 leaves it idle.
 */
package unnamed;

import java.util.TimerTask;

public final class TipWindowTask extends TimerTask {
    private int travelLimit;
    private int margin;
    private int offset;
    private int pauseTicks = 0;
    private int step;
    private ContactListView tipWindow;

    public final void run() {
        try {
            if (this.step == 0) {
                return;
            }
            // Each pending pause tick consumes one run without moving.
            if (pauseTicks != 0) {
                pauseTicks--;
                return;
            }
            this.offset += step;
            if (this.offset < travelLimit - margin - 10)
            {
                this.step = -this.step;
                pauseTicks = 20;
            }
            if (this.offset >= 0)
            {
                this.step = -this.step;
                pauseTicks = 20;
            }
            // An offset below -margin jumps to +margin.
            if (this.offset<-margin) {
                offset = margin;
            }
            tipWindow.notifyListener();
        } catch (Exception e) {
            Util.log("Error in TipWindow:run", e);
        }
    }

}
