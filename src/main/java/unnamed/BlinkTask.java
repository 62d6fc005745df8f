/*
 * While the owning contact list is visible, the timer calls run, which sets the list's tab name to
 * "SERC IM " plus the count given at construction and asks it to repaint. Once the deadline
 * passes, run does this one last time and cancels itself. ContactListView.setVisibleOn passes
 * visibility changes in through setRunning.
 */
package unnamed;

import java.util.TimerTask;

import javax.microedition.lcdui.Font;

public final class BlinkTask extends TimerTask {

    // read by the timer's thread
    private volatile boolean running;
    /**
     * Absolute end time in milliseconds: the given duration after construction, plus any time
     * spent hidden.
     */
    private volatile long deadline;
    private long pausedAt;
    private boolean toggled;
    private String label;
    private final ContactListView owner;

    /**
     * running starts true, so setRunning(visible) returns at once for a visible tab and, for a
     * hidden one, records the pause start right away.
     */
    BlinkTask(ContactListView owner, int cnt, int duration, boolean visible) {
        this.owner = owner;
        running = true;
        label = (new StringBuffer()).append("").append(cnt).toString();
        deadline = System.currentTimeMillis() + duration;
        setRunning(visible);
        Font.getDefaultFont();
    }

    // Pausing stops the countdown; resuming pushes the deadline back by the paused time.
    synchronized void setRunning(boolean r) {
        if (running == r) {
            return;
        }
        running = r;
        if (running && pausedAt != Long.MIN_VALUE) {
            deadline += System.currentTimeMillis() - pausedAt;
            pausedAt = Long.MIN_VALUE;
        } else if (!running) {
            pausedAt = System.currentTimeMillis();
        }
    }

    public void run() {
        try {
            // Exceptions are swallowed below, so a failing repaint cannot end the shared timer
            // thread that runs other tasks too.
            if (running && System.currentTimeMillis() > deadline) {
                cancel();
                toggled = false;
                owner.setName((new StringBuffer()).append("SERC IM ").append(label).toString());
                owner.notifyListener();
                return;
            }
            if (running) {
                owner.notifyListener();
                owner.setName((new StringBuffer()).append("SERC IM ").append(label).toString());
                toggled = !toggled;
            }
        } catch (Exception exception) {
        }
    }
}
