// Plain stand-in for the Nokia UI API class com.nokia.mid.ui.DirectUtils, a device API
// that no package registry serves: only the member the game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils
{
   public static DirectGraphics getDirectGraphics(Graphics g)
   {
      return new DirectGraphics(g);
   }
}
