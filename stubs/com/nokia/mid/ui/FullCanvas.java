// Plain stand-in for the Nokia UI API class com.nokia.mid.ui.FullCanvas, a device API
// that no package registry serves: a Canvas that uses the whole screen (MIDP 2.0 full-screen mode).
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
   protected FullCanvas()
   {
      setFullScreenMode(true);
   }
}
