/**
 * What the scenes share for a run: the menus set it up, the battle reads and saves it.
 */
public final class GameState
{
   /** Run state: 0 idle, 1 battle running, 2 new battle, 3 load saved battle, 4 back from settings, 5 resume, 6 paused, 7 left a battle that can be resumed */
   public byte     state;
   /** Stage number, from 1 */
   public byte     level;
   /** 0 Legend mode, 1 Free battle */
   public byte     battleMode;
   public byte     freeBattles;
   public byte     saveStage;
   public byte     saveFlag;
   public byte     lastSelection;
   /** The Settings value */
   public byte     difficulty;
   /** The difficulty of the run in progress */
   public byte     savedDifficulty;
   public String[] stageNames;
   public BitmapFont font;

   public GameState()
   {
      // font strip image 42: 5 pixels high, 3 wide for the space and 5 for every other glyph
      char[] glyphs = " !#%'()*+,-./0123456789:?@ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".toCharArray();
      byte[] advances = new byte[glyphs.length];
      for (int i = 0; i < advances.length; i++)
      {
         // The space is glyph 0, so it alone gets the narrower advance of 3; every other glyph
         // advances 5.
         advances[i] = (byte) (i == 0 ? 3 : 5);
      }
      // Strip image 42 with glyphs 5 pixels high; advances must stay index-aligned with glyphs,
      // one entry per character.
      this.font = new BitmapFont((short) 42, advances, (byte) 5, glyphs);
   }
}
