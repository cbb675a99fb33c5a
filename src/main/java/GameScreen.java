/*
 * Full-screen canvas that paints the current scene and turns system events into game calls. Its
 * own thread repaints every frameDelay ms while the game is not paused, and serviceRepaints makes
 * each paint finish before the next sleep. Visibility changes pause and resume the game.
 * layoutView offsets the fixed play area, and paint fills the border around it.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends FullCanvas implements Runnable
{
   private GameLoop game;
   private int   frameDelay;
   protected static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   private int offsetX;
   private int offsetY;
   private int bgColor;

   protected GameScreen(GameLoop g)
   {
      this.frameDelay = 40;
      this.game = g;
   }

   protected final void hideNotify()
   {
      // Setting paused first keeps the update thread and this repaint loop away from the scene;
      // then the scene is told to suspend.
      this.game.paused = true;
      this.game.suspendScene();
   }

   protected final void showNotify()
   {
      // A show after a hide only resumes. A show without a pause, as on first display, centres the
      // view with a white border.
      if (this.game.paused)
      {
         this.game.paused = false;
      }
      else
      {
         this.layoutView(true, 0xFFFFFF);
      }
   }

   protected final void paint(Graphics g)
   {
      g.setFont(font);
      ImageCache cache = this.game.getRenderer();
      cache.setGraphics(g);
      cache.translate(this.offsetX, this.offsetY);
      this.game.renderScene();
      // The border is painted only when an offset is positive, after undoing the translation and
      // replacing the clip with the whole canvas.
      if ((this.offsetY > 0) || (this.offsetX > 0))
      {
         cache.translate(-this.offsetX, -this.offsetY);
         cache.setClipRect(0, 0, this.getWidth(), this.getHeight());
         cache.setColor(this.bgColor);
      }
      if (this.offsetY > 0)
      {
         cache.fillRect(0, 0, this.game.getScreen().getWidth(), this.offsetY);
         // The bottom band starts below the 208-pixel area; e.g. a 320-pixel-tall screen gives
         // offsetY 56, a top band over rows 0..56 and a bottom band from row 264.
         cache.fillRect(0, 208 + this.offsetY, this.game.getScreen().getWidth(), this.offsetY + 1);
      }
      if (this.offsetX > 0)
      {
         cache.fillRect(0, this.offsetY, this.offsetX, 208);
         cache.fillRect(this.offsetX + 176, this.offsetY, this.offsetX + 1, 208);
      }
   }

   protected final void keyReleased(int keyCode)
   {
      this.game.handleKeyUp(keyCode);
   }

   protected final void keyPressed(int keyCode)
   {
      this.game.handleKeyDown(keyCode);
   }

   // Centers the 176x208 play area on larger screens, filling the border with the given color.
   public final void layoutView(boolean centered, int color)
   {
      if (centered)
      {
         // On screens smaller than the play area the offsets turn negative, and paint then skips
         // the border fill.
         this.offsetX = (this.getWidth() - 176) / 2;
         this.offsetY = (this.getHeight() - 208) / 2;
         this.bgColor = color;
      }
      else
      {
         this.offsetX = 0;
         this.offsetY = 0;
      }
   }

   public final void setFrameDelay(int delayMs)
   {
      this.frameDelay = delayMs;
   }

   public final void run()
   {
      while (!this.game.finished)
      {
         if (!this.game.paused)
         {
            this.repaint();
            this.serviceRepaints();
         }
         try
         {
            Thread.sleep(this.frameDelay);
         }
         catch (Exception e)
         {
         }
      }
   }
}
