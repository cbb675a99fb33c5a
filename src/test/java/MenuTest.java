import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest
{
   @Test
   public void startAsksForSoundThenShowsLogoTitleAndMainMenu() throws Exception
   {
      GameDriver d = new GameDriver();
      d.step(2);
      assertEquals(0, d.scene());
      assertEquals("Yes", d.menu().leftLabel);
      // Key -7 leaves sound off and stores that choice as 0 in record 1 of GameEffect.
      d.keys(-7);
      assertFalse(SoundManager.isSoundOn());
      assertEquals(0, Storage.readRecord("GameEffect", 1)[0]);
      assertEquals(1, d.scene());
      // Scene 1 lasts exactly 52 rounds and scene 2 exactly 27, so these counts follow the game's
      // timing.
      d.step(52);
      assertEquals(2, d.scene());
      d.step(27);
      assertEquals(3, d.scene());
      d.keys(53);
      assertEquals(4, d.scene());
      assertEquals("Start game", d.menu().menuItems[0]);
   }

   @Test
   public void mainMenuMovesThroughItemsAndExitStopsTheLoop() throws Exception
   {
      GameDriver d = new GameDriver();
      d.toMainMenu(-7);
      GameMenu m = d.menu();
      // The fifth down here and the fourth up below push past the ends and stay put: the menu
      // stops at its ends rather than wrapping.
      d.keys(56, 56, 56, 56, 56);
      assertEquals("About", m.menuItems[m.selectedIndex]);
      d.keys(50);
      assertEquals("Instructions", m.menuItems[m.selectedIndex]);
      d.keys(50, 50, 50, 50);
      assertEquals("Start game", m.menuItems[m.selectedIndex]);
      d.keys(53, -7); // into the Start game list and Back: no exit from there
      // Back from the Start game list only returns to mode 0. A second -7 on the main menu is what
      // sets finished.
      assertEquals(0, m.screenMode);
      assertFalse(d.game.finished);
      assertEquals("Exit", m.rightLabel);
      d.keys(-7);
      assertTrue(d.game.finished);
   }

   @Test
   public void settingsStepDifficultyToggleSoundAndConfirmGoesBack() throws Exception
   {
      GameDriver d = new GameDriver();
      d.toMainMenu(-7);
      d.keys(56, 56, 53);
      assertEquals(5, d.scene());
      GameMenu s = d.menu();
      assertEquals("Easy", s.menuItems[0]);
      d.keys(54, 54); // Normal is the top until free battles are unlocked
      assertEquals("Normal", s.menuItems[0]);
      d.keys(52);
      assertEquals("Easy", s.menuItems[0]);
      s.gameState.freeBattles = 1; // as after finishing Legend mode
      d.keys(54, 54);
      assertEquals("Hard", s.menuItems[0]);
      // Key 56 moves to the sound row, and each 53 toggles both the label and the game's sound
      // flag.
      d.keys(56, 53);
      assertEquals("On", s.menuItems[1]);
      assertTrue(SoundManager.isSoundOn());
      d.keys(53);
      assertEquals("Off", s.menuItems[1]);
      assertFalse(SoundManager.isSoundOn());
      d.keys(-7); // Confirm
      assertEquals(4, d.scene());
      // Confirm returns with the main menu cursor still on Settings.
      assertEquals("Settings", d.menu().menuItems[d.menu().selectedIndex]);
   }

   @Test
   public void instructionsScrollToTheirEndAndStopAboutFits() throws Exception
   {
      GameDriver d = new GameDriver();
      d.toMainMenu(-7);
      d.keys(56, 56, 56, 53);
      assertEquals(6, d.scene());
      GameMenu m = d.menu();
      // 100 presses are more than the text needs, so the scroll must stop at the end rather than
      // run on.
      for (int i = 0; i < 100; i++)
      {
         d.keys(56);
      }
      // the last line rests on the bottom of the text area (top 35, bottom 30 above the screen's)
      assertEquals(m.screenHeight - 30, 35 + 9 * m.menuItems.length + m.scrollOffset);
      for (int i = 0; i < 100; i++)
      {
         d.keys(50);
      }
      assertEquals(0, m.scrollOffset);
      d.keys(-7, 56, 53);
      assertEquals(7, d.scene());
      // About fits in the text area, so downs leave it unscrolled.
      d.keys(56, 56);
      assertEquals(0, d.menu().scrollOffset);
      assertTrue(35 + 9 * d.menu().menuItems.length <= m.screenHeight - 30);
   }

   @Test
   public void saveInBattleIsOfferedAfterRestartResumesAndCanBeErased() throws Exception
   {
      GameDriver d = new GameDriver();
      d.toMainMenu(-7);
      startLegendBattle(d);
      d.keys(53, 53, 54, 53); // first warrior: Move one tile right
      d.step(1);
      d.keys(53); // Wait
      d.keys(42, 56, 56, 56, 56, 53); // * menu: Save
      assertEquals(20, d.battle().actionPhase);
      d.keys(-6, 56, 53); // main menu, Start game
      assertEquals("Load game: Stage 1", d.menu().legendItems[0]);

      // With fresh false the record stores stay, so this new game sees the battle save as after a
      // restart.
      d = new GameDriver(false);
      d.toMainMenu(-7);
      d.keys(53);
      assertEquals("Load game: Stage 1", d.menu().legendItems[0]);
      d.keys(53);
      d.step(2);
      assertEquals(10, d.scene());
      assertEquals(48, d.battle().playerUnits[0].x); // where it moved to, not its start at 24
      assertEquals(2, d.battle().playerUnits[0].turnState); // and it has acted this turn

      d = new GameDriver(false);
      d.toMainMenu(-7);
      d.keys(53, 56, 56, 56, 53, -6); // Start game, Erase save, Yes
      assertEquals("---", d.menu().legendItems[0]);
      // A further restart shows the erase reached the record store, not only the menu.
      d = new GameDriver(false);
      d.toMainMenu(-7);
      d.keys(53);
      assertEquals("---", d.menu().legendItems[0]);
   }

   @Test
   public void exportedPasswordImportsOnAnEmptyGameAndAChangedOneIsInvalid() throws Exception
   {
      GameDriver d = new GameDriver();
      byte[] team = Storage.readRecord("LoeGame", 2);
      // Each of the 11 kinds has a 28-byte block in record 2, with its EXP as an int at offset 26.
      // Kind k gets (4k+2)×100, so kind 10 gets 4200.
      for (int kind = 0; kind < 11; kind++)
      {
         System.arraycopy(Storage.intToBytes((kind * 4 + 2) * 100), 0, team, 26 + kind * 28, 4);
      }
      Storage.setRecord("LoeGame", 2, team);
      d.toMainMenu(-7);
      d.keys(56, 53, 56, 53); // Password, Export team
      String password = d.menu().passwordText;
      assertEquals(13, password.length());

      // A fresh game has empty stores, so the import must rebuild record 2 byte for byte.
      d = new GameDriver();
      d.toMainMenu(-7);
      d.keys(56, 53, 53); // Password, Import team
      enterPassword(d, password);
      // Mode 8 follows a valid import and mode 7 an invalid one.
      assertEquals(8, d.menu().screenMode);
      assertArrayEquals(team, Storage.readRecord("LoeGame", 2));

      d.keys(-7, 53); // Back, Import team
      String alphabet = new String(d.menu().passwordAlphabet);
      // This moves the first character one place on in the 45-character alphabet, with the last
      // wrapping to the first. That changes the digit sum, so the import must fail.
      enterPassword(d, alphabet.charAt((alphabet.indexOf(password.charAt(0)) + 1) % 45) + password.substring(1));
      assertEquals(7, d.menu().screenMode);

      // a typed twelfth digit of 44 packs past a long: the high part is dropped, levels stay 0..50
      d.keys(-7, -7, 53); // Back, Back, Import team
      char[] typed = new char[13];
      java.util.Arrays.fill(typed, alphabet.charAt(0));
      typed[11] = alphabet.charAt(44);
      enterPassword(d, new String(typed));
      assertEquals(8, d.menu().screenMode);
      team = Storage.readRecord("LoeGame", 2);
      for (int kind = 0; kind < 11; kind++)
      {
         int exp = Storage.bytesToInt(team[26 + kind * 28], team[27 + kind * 28], team[28 + kind * 28], team[29 + kind * 28]);
         assertTrue(exp + "", exp >= 0 && exp <= 5000);
      }
   }

   /** From the main menu into Legend mode's first battle, up to the player's first move. */
   private static void startLegendBattle(GameDriver d)
   {
      d.keys(53, 56, 53, 53); // Start game, Legend mode, skip the story
      d.step(17);
      d.keys(53, 53, 53, 53); // through the opening pages to the player's turn
      d.step(8);
   }

   /** Holds down (or up, the shorter way) on each character until it shows, then moves right; then Confirm. */
   private static void enterPassword(GameDriver d, String password)
   {
      String alphabet = new String(d.menu().passwordAlphabet);
      for (int i = 0; i < password.length(); i++)
      {
         // The alphabet has 45 characters. Indexes up to 22 are reached going down in steps
         // rounds, later ones going up in 45 - steps rounds; index 44 takes one round up.
         int steps = alphabet.indexOf(password.charAt(i));
         int key = steps > 22 ? 50 : 56;
         d.game.handleKeyDown(key);
         d.step(key == 50 ? 45 - steps : steps);
         d.game.handleKeyUp(key);
         d.keys(54);
      }
      d.keys(-6);
   }
}
