/*
 * Runs the game logic on its own thread while the GameScreen thread repaints, and both dispatch to
 * the current entry of the scene table. Every call that touches the current scene is synchronized
 * on this object. Updates, painting, key events and suspension therefore never overlap, and a
 * switchScene in a subclass cannot change the scene in the middle of a call. The scene table must
 * be filled before start, and both loops end once stop sets finished.
 */
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public abstract class GameLoop implements Runnable
{
   protected byte      sceneIndex;
   protected Scene[] scenes;
   private GameScreen  screen;
   private ImageCache  renderer;
   private static Random random;
   private int   frameDelay  = 40;
   private MIDlet midlet;
   protected boolean finished;
   protected boolean paused;

   public GameLoop(MIDlet mt, short imageCount, short soundCount)
   {
      this.midlet = mt;
      this.renderer = new ImageCache(imageCount);
      this.screen = new GameScreen(this);
      // The SoundManager constructor stores itself in a static field, so the new instance needs no
      // reference here.
      new SoundManager(soundCount);
   }

   public final void start()
   {
      new Thread(this).start();
      new Thread(this.screen).start();
      Display.getDisplay(this.midlet).setCurrent(this.screen);
   }

   public abstract void switchScene(byte index);

   protected final synchronized void suspendScene()
   {
      this.scenes[this.sceneIndex].suspend();
   }

   protected final synchronized void renderScene()
   {
      this.scenes[this.sceneIndex].paint(this.renderer);
   }

   protected final synchronized void handleKeyUp(int keyCode)
   {
      this.scenes[this.sceneIndex].onKeyReleased(keyCode);
   }

   protected final synchronized void handleKeyDown(int keyCode)
   {
      this.scenes[this.sceneIndex].onKeyPressed(keyCode);
   }

   protected final synchronized void updateScene()
   {
      this.scenes[this.sceneIndex].update();
   }

   public final void setFrameDelay(int delayMs)
   {
      this.frameDelay = delayMs;
   }

   /**
    * Sleeps for whatever is left of frameDelay after the update; e.g. a 300 ms delay and a 120 ms
    * update give a 180 ms sleep. While paused it only sleeps, and after stop it asks the MIDlet to
    * be destroyed.
    */
   public final void run()
   {
      while (!finished)
      {
         long t = System.currentTimeMillis();
         if (!this.paused)
         {
            updateScene();
         }
         t = (System.currentTimeMillis() - t);
         try
         {
            if (t < frameDelay)
            {
               Thread.sleep(frameDelay - t);
            }
         }
         catch (Exception e)
         {
         }
      }
      this.midlet.notifyDestroyed();
   }

   public final GameScreen getScreen()
   {
      return this.screen;
   }

   public final ImageCache getRenderer()
   {
      return this.renderer;
   }

   public final int getScene()
   {
      return this.sceneIndex;
   }

   // Returns a random value in the range [0, max).
   public static final int nextRandom(int max)
   {
      // Seeded once from the clock on first use and shared by all callers.
      if (random == null)
      {
         random = new Random(System.currentTimeMillis());
      }
      int rand;
      do {
         // Nonzero remainders lie in 1..max, so returning rand-1 gives 0..max-1; e.g. max 3 yields
         // 0, 1 or 2.
         rand = (Math.abs(random.nextInt()) % (max+1));
      } while(rand == 0);
      return rand - 1;
   }

   public final void stop()
   {
      this.finished = true;
   }
}
