// Plain stand-in for the Nokia UI API class com.nokia.mid.ui.DeviceControl, a device API
// that no package registry serves. There is no vibra device here, so startVibra does nothing.
package com.nokia.mid.ui;

public class DeviceControl
{
   public static void startVibra(int freq, long duration)
   {
   }
}
