package com.nokia.mid.ui;

/**
 * Stand-in for the phone's Nokia UI API DeviceControl. There is no backlight here; it keeps the
 * level last asked for, as the device would.
 */
public class DeviceControl {
    public static int lightLevel = -1;

    public static void setLights(int num, int level) {
        lightLevel = level;
    }
}
