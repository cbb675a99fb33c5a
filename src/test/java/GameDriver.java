import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Builds Game as GameMidlet does, inside MicroEmulator's headless device with record stores in
 * memory, and drives it through GameLoop's own key, update and paint steps.
 */
public final class GameDriver
{
   /**
    * Headless.main runs only while midlet is null, so the emulator starts once per run and every
    * later driver shares this midlet.
    */
   private static GameMidlet midlet;
   public final Game     game;

   /** A new game on empty record stores. */
   public GameDriver() throws Exception
   {
      this(true);
   }

   /** A new game; with fresh false the record stores of the last game stay, as after a restart. */
   public GameDriver(boolean fresh) throws Exception
   {
      if (midlet == null)
      {
         org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "--resizableDevice", "176", "208", "IdleMidlet" });
         midlet = new GameMidlet();
      }
      if (fresh)
      {
         // MIDP gives null rather than an empty array when no record store exists yet, hence the
         // null check.
         String[] names = RecordStore.listRecordStores();
         for (int i = 0; names != null && i < names.length; i++)
         {
            RecordStore.deleteRecordStore(names[i]);
         }
      }
      game = new Game(midlet, (byte) 0, (short) 44, (short) 3);
      game.getRenderer().setGraphics(Image.createImage(176, 208).getGraphics());
   }

   public void press(int key)
   {
      // Down and up with no update between them: a key held across updates needs handleKeyDown,
      // step and handleKeyUp, as enterPassword does.
      game.handleKeyDown(key);
      game.handleKeyUp(key);
   }

   /** Presses each key, with one update and one paint after it. */
   public void keys(int... codes)
   {
      for (int i = 0; i < codes.length; i++)
      {
         press(codes[i]);
         step(1);
      }
   }

   /** Runs n rounds of one update and one paint, as the game's two threads interleave them. */
   public void step(int n)
   {
      for (int i = 0; i < n; i++)
      {
         game.updateScene();
         game.renderScene();
      }
   }

   public int scene()
   {
      return game.getScene();
   }

   public GameMenu menu()
   {
      return (GameMenu) game.scenes[game.getScene()];
   }

   public BattleScreen battle()
   {
      return (BattleScreen) game.scenes[10];
   }

   /** From the sound prompt through logo and title to the main menu, answering the prompt with key. */
   public void toMainMenu(int soundKey)
   {
      step(1);
      keys(soundKey);
      while (scene() != 3)
      {
         step(1);
      }
      // On scene 3 key 53 leads to the main menu, scene 4.
      keys(53);
   }
}
