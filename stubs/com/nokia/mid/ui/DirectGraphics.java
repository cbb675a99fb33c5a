// Plain stand-in for the Nokia UI API type com.nokia.mid.ui.DirectGraphics, a device API
// that no package registry serves: a class wrapping MIDP 2.0 Graphics, only the members the game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics
{
   public static final int FLIP_HORIZONTAL = 8192;
   public static final int FLIP_VERTICAL = 16384;

   private final Graphics g;

   DirectGraphics(Graphics g)
   {
      this.g = g;
   }

   // MIDP 2.0 Graphics has no alpha colour; the alpha byte is dropped.
   public void setARGBColor(int argb)
   {
      g.setColor(argb & 0xFFFFFF);
   }

   // manipulation 0 draws plainly, FLIP_HORIZONTAL mirrors left-right, FLIP_VERTICAL mirrors top-bottom.
   public void drawImage(Image img, int x, int y, int anchor, int manipulation)
   {
      int transform = Sprite.TRANS_NONE;
      // Combined flags or rotations draw unflipped here, unlike Nokia's DirectGraphics.
      if (manipulation == FLIP_HORIZONTAL)
      {
         transform = Sprite.TRANS_MIRROR;
      }
      else if (manipulation == FLIP_VERTICAL)
      {
         transform = Sprite.TRANS_MIRROR_ROT180;
      }
      if (anchor == 0)
      {
         anchor = Graphics.TOP | Graphics.LEFT;
      }
      g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
   }
}
