/*
 * Stand-in for Nokia's UI API backlight control (not served by MicroEmulator): it keeps the last level set
 * (0 off to 100) in lightLevel.
 */
package com.nokia.mid.ui;

public class DeviceControl {
    public static int lightLevel;

    public static void setLights(int num, int level) {
        lightLevel = level;
    }
}
