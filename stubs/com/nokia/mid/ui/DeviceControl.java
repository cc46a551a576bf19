/*
 * Stand-in for the Nokia UI API's DeviceControl, which no registry serves. The backlight is the
 * phone's own hardware: the stand-in leaves it as it is.
 */
package com.nokia.mid.ui;

public class DeviceControl
{
    public static void setLights(int num, int level)
    {
    }
}
