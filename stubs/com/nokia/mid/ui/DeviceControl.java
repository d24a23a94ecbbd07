/*
 * Lets backlight calls run off the phone, where each call only writes its two arguments to
 * standard output.
 */
package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's backlight control, which no package registry serves. A phone
 * sets its backlight here; this one only prints the level it was asked to set.
 */
public class DeviceControl {

    public static void setLights(int num, int level) {
        System.out.println("DeviceControl: light " + num + " set to " + level);
    }
}
