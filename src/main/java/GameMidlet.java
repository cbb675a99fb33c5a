/*
 * MIDlet entry point that starts the game once, at scene 0 with 44 image and 3 sound slots; later
 * startApp calls do nothing.
 */
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet
{
   private boolean started = false;

   public final void startApp()
   {
      if (!this.started)
      {
         new Game(this, (byte) 0, (short) 44, (short) 3).start();
         this.started = true;
      }
   }

   public final void pauseApp()
   {
   }

   public final void destroyApp(boolean unconditional)
   {
   }
}
