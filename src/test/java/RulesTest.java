import static org.junit.Assert.*;

import java.lang.reflect.Field;

import com.nokia.mid.sound.Sound;

import org.junit.Test;

public class RulesTest
{
   @Test
   public void battleSaveRestoresUnitsAndTurnAndStageSaveKeepsExp() throws Exception
   {
      GameDriver d = new GameDriver();
      // Jumps straight to scene 10, the battle, bypassing the menus.
      d.game.switchScene((byte) 10);
      d.step(2); // stage 1 set up by the battle's first updates
      BattleScreen b = d.battle();
      PlayerData w = b.playerUnits[1];
      w.x = 48;
      w.hp = 300;
      w.mp = 3;
      w.exp = 5000;
      w.actions = 2;
      w.buffTurns = 3;
      w.turnState = 2;
      w.stats[2] = 99;
      w.stats[3] = -7;
      PlayerData e = b.enemyUnits[0];
      e.hp = 0;
      e.turnState = 3;
      e.dead = true;
      b.turnNumber = 9;
      b.saveState((byte) 2);
      b.playerUnits[1].x = 0;
      b.saveState((byte) 1); // a turn end's save must not overwrite the battle save
      b.loadLevel(1); // the stage as it starts again
      b.turnNumber = 1;
      b.loadState((byte) 2);
      w = b.playerUnits[1];
      assertArrayEquals(new int[] { 48, 300, 3, 5000, 2, 3, 2, 99, -7 }, new int[] { w.x, w.hp, w.mp, w.exp, w.actions, w.buffTurns, w.turnState, w.stats[2], w.stats[3] });
      // stats[0] is not one of the values set above; it must equal scaledStats for level 50,
      // matching the unit's 5000 EXP.
      assertEquals(b.scaledStats(w.kind, 50)[0], w.stats[0]);
      e = b.enemyUnits[0];
      assertTrue(e.hp == 0 && e.turnState == 3 && e.dead);
      assertEquals(9, b.turnNumber);

      b.saveState((byte) 1); // between stages only EXP and the knocked-out mark go on
      b.loadLevel(1);
      b.loadState((byte) 1);
      assertEquals(5000, b.playerUnits[1].exp);
   }

   @Test
   public void exportedPasswordDigitsSumTo44Mod45ForAnEmptyAndAFullTeam() throws Exception
   {
      GameDriver d = new GameDriver();
      d.game.switchScene((byte) 4);
      GameMenu m = d.menu();
      // Runs twice: level 0, an empty team, then level 50, a full one; each of the 11 kinds keeps
      // its EXP as four bytes at 26 + kind * 28, written as level * 100.
      for (int level = 0; level <= 50; level += 50)
      {
         byte[] team = Storage.readRecord("LoeGame", 2);
         for (int kind = 0; kind < 11; kind++)
         {
            System.arraycopy(Storage.intToBytes(level * 100), 0, team, 26 + kind * 28, 4);
         }
         Storage.setRecord("LoeGame", 2, team);
         // Screen mode 4 with index 1 puts the menu on Export team, so onFireKey builds
         // passwordDigits from the record just written.
         m.screenMode = 4;
         m.selectedIndex = 1;
         m.onFireKey(); // Export team
         int sum = 0;
         for (int i = 0; i < 13; i++)
         {
            sum += m.passwordDigits[i];
         }
         assertEquals(44, sum % 45);
      }
   }

   @Test
   public void progressShrinks20PercentPerLevelAboveNeverBelow10AndCapsAt5000()
   {
      // base 40 at rate 50% plus bonus 10 is a full gain of 30
      int[][] expAndGain = { { 100, 30 }, { 200, 24 }, { 500, 6 }, { 600, 3 }, { 2000, 3 } };
      // The last argument is the unit's level from its EXP: at 200 (one level above 1) the gain of
      // 30 drops by 6 to 24, at 500 by 24 to 6, and from 600 the 10% floor of 3 applies.
      for (int[] c : expAndGain)
      {
         PlayerData p = unit(c[0]);
         assertFalse(p.addProgress(40, 50, 10, 1));
         assertEquals(c[0] + c[1], p.exp);
      }
      PlayerData p = unit(90);
      // 90 + 30 = 120 crosses 100, so addProgress returns true.
      assertTrue(p.addProgress(40, 50, 10, 0));
      assertEquals(120, p.exp);
      p = unit(4990);
      // 4990 plus a gain is held at 5000 and still returns true; at 5000 nothing is added and it
      // returns false.
      assertTrue(p.addProgress(40, 50, 10, 49));
      assertEquals(5000, p.exp);
      assertFalse(p.addProgress(40, 50, 10, 50));
      assertEquals(5000, p.exp);
   }

   @Test
   public void wrapLinesBreaksAtSpacesAtNewlinesAndInsideTooLongWords()
   {
      // the game's font: 5 pixels a glyph, 3 a space
      assertLines("AAA BBB CCC", 30, "AAA", "BBB", "CCC");
      assertLines("AB\n\nCD", 100, "AB", "", "CD");
      // 20 pixels hold four 5-pixel glyphs, so the eight-letter word is split after four.
      assertLines("ABCDEFGH", 20, "ABCD", "EFGH");
      // a word that fits stays on its line when the space after it overflows
      assertLines("Apply attack only", 60, "Apply attack", "only");
      // "AAAA" is 20 pixels and fits; only the space after it overflows.
      assertLines("AAAA BBBB", 20, "AAAA", "BBBB");
   }

   @Test
   public void soundPlaysOneTrackStopsAndOffSilencesAndPersists() throws Exception
   {
      new GameDriver();
      SoundManager.stopAll(); // whatever an earlier game left on
      SoundManager.setSoundOn(true);
      SoundManager.playSound(0, true);
      assertTrue(playing(0));
      SoundManager.playSound(1, true);
      assertFalse(playing(0));
      assertTrue(playing(1));
      SoundManager.stopSound(1);
      assertFalse(playing(1));
      SoundManager.playSound(2, false);
      SoundManager.setSoundOn(false);
      assertFalse(playing(2));
      SoundManager.playSound(0, true);
      assertFalse(playing(0));
      // Forces the in-memory flag back to On, so the next assertion proves the startup reads Off
      // from the kept record stores.
      field(SoundManager.class, "soundOn").setBoolean(null, true); // a new run starts with the default
      new GameDriver(false);
      assertFalse(SoundManager.isSoundOn());
   }

   @Test
   public void intBytesRoundTripIncludingHighBytesAndNegatives()
   {
      // Includes values whose lower bytes have the high bit set, to catch sign extension when
      // bytes are recombined.
      int[] values = { 0, 127, 128, 255, 5000, 0x7f80ff00, -1, -5000, Integer.MIN_VALUE };
      for (int v : values)
      {
         byte[] b = Storage.intToBytes(v);
         assertEquals(v, Storage.bytesToInt(b[0], b[1], b[2], b[3]));
      }
   }

   private static PlayerData unit(int exp)
   {
      PlayerData p = new PlayerData(new byte[10]);
      p.exp = exp;
      return p;
   }

   private static void assertLines(String text, int width, String... expected)
   {
      // Lines are trimmed so that only where the breaks fall is compared.
      String[] lines = new GameState().font.wrapLines(text.toCharArray(), width);
      for (int i = 0; i < lines.length; i++)
      {
         lines[i] = lines[i].trim();
      }
      assertArrayEquals(text, expected, lines);
   }

   private static boolean playing(int track) throws Exception
   {
      Sound s = ((Sound[]) field(SoundManager.class, "sounds").get(null))[track];
      // A null entry means that track was never created, which counts as not playing.
      return s != null && field(Sound.class, "state").getInt(s) == Sound.SOUND_PLAYING;
   }

   private static Field field(Class<?> c, String name) throws Exception
   {
      Field f = c.getDeclaredField(name);
      f.setAccessible(true);
      return f;
   }
}
