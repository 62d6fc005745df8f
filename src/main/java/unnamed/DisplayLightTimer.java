/*
 * Keeps the display backlight on while the user is active, using a repeating task on the shared
 * timer. markActivity records the time and, if no task exists, schedules one to run every 15
 * seconds after a 10 ms delay. While the last activity is within 60 seconds, the task sets the
 * lights again. Otherwise it cancels itself, clears lightTask and switches the lights off.
 * stopTimer zeroes the timestamp and cancels the task, and the next markActivity schedules a new
 * one.
 */
package unnamed;

import com.nokia.mid.ui.DeviceControl;

import java.util.TimerTask;

import javax.microedition.lcdui.Display;

public final class DisplayLightTimer {

    private long lastActivityTime;
    private TimerTask lightTask;

    public DisplayLightTimer(Display display) {
        markActivity();
    }

    public synchronized final void markActivity()
    {
        lastActivityTime = System.currentTimeMillis();

        //start the listener the first time we have some activity
        if (lightTask == null) {

            lightTask = new TimerTask() {
                public final void run() {
                    try {
                        // Zero means stopTimer has run; in that case the task only logs.
                        if (lastActivityTime > 0) {
                            long inactiveTime = System.currentTimeMillis() - lastActivityTime;
                            // keep the backlight on while there was activity in the last minute
                            if (inactiveTime <= 60000) {

                                if (ConnectionType.needsLightReset()) {
                                    DeviceControl.setLights(0, 0);
                                }

                                if (ConnectionType.getType() == 2) {
                                    DeviceControl.setLights(0, 99);
                                } else {
                                    DeviceControl.setLights(0, 100);
                                }
                            } else {
                                // lightTask is cleared under the same lock that markActivity
                                // checks it under, so the next activity reliably schedules a new
                                // task.
                                synchronized (DisplayLightTimer.this) {
                                    cancel();
                                    lightTask = null;
                                }
                                if (ConnectionType.needsLightReset()) {
                                    DeviceControl.setLights(0, 100);
                                    DeviceControl.setLights(0, 0);
                                } else {
                                    if (ConnectionType.getType() == 2) {
                                        DeviceControl.setLights(0, 99);
                                        DeviceControl.setLights(0, 0);
                                    }
                                }
                            }
                        } else {
                            Util.log("DisableLightOff: startTime not set");
                        }

                    } catch (Exception e) {
                        Util.log("Error in DisableLightOff", e);
                    }
                }
            };

            //we check it every 15 seconds
            Util.getSharedTimer().schedule(lightTask, 10, 15000);
        }
    }
    
    public synchronized final void stopTimer() {
        lastActivityTime = 0;
        if (lightTask != null) {
            lightTask.cancel();
            lightTask = null;
        }
    }
	
}
