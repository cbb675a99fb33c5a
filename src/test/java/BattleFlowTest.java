/*
 * Drives the game through GameDriver, sending key codes and stepping update/paint rounds, then
 * checks the scene, phase, action phase and saved records that result. The tests share a driver
 * field that startLegend or the test itself builds. The private helpers depend on one another in a
 * fixed order: move and command leave the unit at the point its command menu is open, endTurn
 * reaches phase 7, and until or toPlayerTurn wait for the next phase. Every wait is bounded, so a
 * stalled battle fails an assertion instead of hanging.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Whole battles played from the main menu with keys, through
 * GameLoop's key handlers and update/paint rounds. To keep battles short an enemy is weakened
 * before a real attack; everything else runs through the game's own code.
 */
public class BattleFlowTest
{
   /**
    * UP to ZERO and STAR are the character codes of the phone's digit, '#' and '*' keys, with '2'
    * as 50 and '#' as 35.
    */
   private static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, HASH = 35, ZERO = 48, STAR = 42, SOFT_R = -7;

   private GameDriver d;

   @Test
   public void legendModePlaysStoryBothStagesAndEndingThenUnlocksFreeBattles() throws Exception
   {
      startLegend();
      assertEquals("Raiders have crossed the ford. Drive them back!", b().levelName);
      toPlayerTurn();
      winStage1();
      assertEquals("The raiders fall back across the river.", b().levelName);
      // '#' confirms the epilogue, and phase 3 is the next stage's story.
      d.keys(HASH);
      until(3);
      assertEquals(2, b().gameState.level);
      assertEquals("The enemy is on our heels. Lead the Lord to the village in the north-east!", b().levelName);
      toPlayerTurn();
      winStage2();
      d.keys(HASH);
      // After the last stage's epilogue the game goes to scene 9, then by itself to the main menu.
      assertEquals(9, d.scene());
      toScene(4);
      assertEquals("Start game", d.menu().menuItems[0]);
      assertEquals(1, b().gameState.freeBattles);
      // The unlock is stored as the first byte of record 2, and a second driver built with false
      // also reports it.
      assertEquals(1, Storage.readRecord("LoeGame", 2)[0]);
      assertEquals(1, new GameDriver(false).battle().gameState.freeBattles);
   }

   @Test
   public void freeBattlesAreLockedUntilLegendModeIsFinishedThenAListedStageIsPlayed() throws Exception
   {
      d = new GameDriver();
      d.toMainMenu(SOFT_R);
      d.keys(FIRE, DOWN, DOWN, FIRE);
      // Free battle is still locked here: the menu stays on screen mode 2 with no left label, and
      // FIRE only returns to scene 4.
      assertEquals(2, d.menu().screenMode);
      assertEquals("", d.menu().leftLabel);
      d.keys(FIRE);
      assertEquals(4, d.scene());
      assertEquals(2, d.menu().screenMode);
      finishLegend();
      d.keys(FIRE, DOWN, DOWN, FIRE);
      assertEquals("Select", d.menu().leftLabel);
      d.keys(DOWN);
      assertEquals("02. Village Road", d.menu().gameState.stageNames[d.menu().selectedIndex]);
      d.keys(FIRE);
      // Scene 10 is the battle; a free battle skips the story scene 8.
      assertEquals(10, d.scene());
      toPlayerTurn();
      assertEquals(1, b().gameState.battleMode);
      assertEquals(2, b().gameState.level);
      winStage2();
      d.keys(HASH);
      // A won free battle goes straight to the main menu, with the run state back at 0.
      assertEquals(4, d.scene());
      assertEquals(0, b().gameState.state);
   }

   @Test
   public void battleEndsByTheStageRuleWithExpAndLevelUpsAndDefeatOffersRetryOrMainMenu() throws Exception
   {
      startLegend();
      toPlayerTurn();
      PlayerData lord = b().playerUnits[0];
      // The Lord moves off its start tile (1,2) and waits, with 1 HP; the Bowman without TP must
      // shoot it.
      move(1, 2, 3, 2);
      command("Wait");
      lord.hp = 1;
      b().enemyUnits[1].mp = 0; // no TP for tricks: the Bowman shoots the Lord instead
      endTurn();
      until(17);
      assertEquals(0, lord.hp);
      // Phase 17 is defeat and phase 19 the "Retry?" prompt; '#' retries the stage from its story.
      until(19);
      d.keys(HASH);
      until(3);
      lord = b().playerUnits[0];
      assertEquals(lord.stats[0], lord.hp);
      // The retry restores the Lord's full HP and its start tile (1,2), at 24 pixels per tile.
      assertEquals(24, lord.x);
      assertEquals(48, lord.y);
      toPlayerTurn();
      approachKnight();
      lord.exp = 190; // level 1 with 90 EXP: the kill's EXP makes level 2
      int hp = lord.stats[0];
      attackKnight();
      // The kill raises exp from 190 past 200, so actionPhase 9 shows the level-up mark in slot 4,
      // the acting unit.
      assertEquals(9, b().actionPhase);
      assertEquals(1, b().levelUpFlags[4]);
      assertEquals(2, lord.exp / 100);
      assertTrue(lord.exp % 100 > 0);
      assertTrue(lord.stats[0] > hp);
      until(16);
      until(18);
      d.keys(HASH);
      until(3);
      toPlayerTurn();
      // Stage 2 has objective -2, so the Lord's wait on (5,0) does not end the battle yet.
      assertEquals(-2, b().objective);
      move(1, 0, 5, 0);
      command("Wait");
      assertEquals(6, b().phase);
      // Item 3 of the * menu asks its question in actionPhase 18; '#' confirms it and leads to the
      // retry prompt, whose '0' is the main menu.
      star(3);
      d.keys(HASH);
      until(19);
      d.keys(ZERO);
      assertEquals(4, d.scene());
      assertEquals("Start game", d.menu().menuItems[0]);
   }

   @Test
   public void starMenuAndPauseMenuOpenTheirScreensAndResumeTheBattle() throws Exception
   {
      startLegend();
      toPlayerTurn();
      star(1);
      // Each * menu item opens its own action phase (15, 17, 18, 20), and '#' or '0' goes back to
      // the * menu in action phase 14.
      assertEquals(15, b().actionPhase);
      d.keys(HASH);
      assertEquals(14, b().actionPhase);
      d.keys(ZERO);
      star(2);
      assertEquals(17, b().actionPhase);
      assertEquals("Defeat the enemy leader, or all of his men.", b().endingText);
      d.keys(ZERO);
      star(3);
      assertEquals(18, b().actionPhase);
      d.keys(ZERO);
      assertEquals(14, b().actionPhase);
      assertEquals(6, b().phase);
      d.keys(ZERO);
      star(4);
      assertEquals(20, b().actionPhase);
      // Item 4 saves: the second byte of record 1 is then 1.
      assertEquals(1, Storage.readRecord("LoeGame", 1)[1]);
      d.keys(HASH); // back to the * menu, whose first item resumes
      d.keys(HASH);
      assertEquals(0, b().actionPhase);
      endTurn();
      toPlayerTurn();
      assertEquals(2, b().turnNumber);

      d.keys(SOFT_R);
      // The right soft key pauses with state 6, and '#' resumes with state 1.
      assertEquals(6, b().gameState.state);
      d.keys(HASH);
      assertEquals(1, b().gameState.state);
      d.keys(SOFT_R, DOWN, HASH);
      assertEquals(5, d.scene());
      d.keys(SOFT_R);
      assertEquals(10, d.scene());
      // Returning from Settings (scene 5) marks state 4, which becomes 1 once phase 6 is reached
      // again.
      assertEquals(4, b().gameState.state);
      until(6);
      assertEquals(1, b().gameState.state);
      d.keys(SOFT_R, DOWN, DOWN, HASH);
      assertEquals(4, d.scene());
      // Leaving for the main menu marks state 7, so its first item reads "Resume game", and FIRE
      // comes back on turn 2.
      assertEquals(7, b().gameState.state);
      assertEquals("Resume game", d.menu().menuItems[0]);
      d.keys(FIRE);
      until(6);
      assertEquals(1, b().gameState.state);
      assertEquals(2, b().turnNumber);
   }

   private BattleScreen b()
   {
      return d.battle();
   }

   /** A new game from the sound prompt: Start game, Legend mode, the story (scene 8), then stage 1's story. */
   private void startLegend() throws Exception
   {
      // Starting from the sound prompt, the right soft key answers it; FIRE, DOWN, FIRE then picks
      // Start game and Legend mode.
      d = new GameDriver();
      d.toMainMenu(SOFT_R);
      d.keys(FIRE, DOWN, FIRE);
      assertEquals(8, d.scene());
      d.keys(FIRE);
      until(3);
   }

   private void finishLegend()
   {
      // From the locked free-battle screen, '0' goes back, UP returns to Legend mode and FIRE
      // starts it.
      d.keys(ZERO, UP, FIRE);
      assertEquals(8, d.scene());
      d.keys(FIRE);
      toPlayerTurn();
      winStage1();
      d.keys(HASH);
      toPlayerTurn();
      winStage2();
      d.keys(HASH);
      toScene(4);
   }

   /** Confirms the story, mini-map, mission and help screens until the player's turn takes keys. */
   private void toPlayerTurn()
   {
      for (int i = 0; b().phase != 6; i++)
      {
         assertTrue("stalled in phase " + b().phase, i < 1000);
         int p = b().phase;
         // Phases 3, 4, 5 and 21 wait for '#', and every other phase runs on by itself.
         if (p == 3 || p == 4 || p == 5 || p == 21)
            d.keys(HASH);
         else
            d.step(1);
      }
      // After phase 6 is reached, eight more rounds run before the caller sends keys.
      d.step(8);
   }

   /** Stage 1: the Lord walks to the enemy leader in two turns and fells it. */
   private void winStage1()
   {
      approachKnight();
      attackKnight();
      until(16);
      until(18);
   }

   private void approachKnight()
   {
      move(1, 2, 3, 1);
      command("Wait");
      endTurn();
      toPlayerTurn();
      move(3, 1, 5, 1);
   }

   private void attackKnight()
   {
      // With 1 HP the Knight dies to any hit, which keeps the battle short.
      b().enemyUnits[0].hp = 1;
      command("Attack");
      // Action phase 7 waits for the target to be confirmed, and action phase 8 lasts while the
      // attack plays out.
      assertEquals(7, b().actionPhase);
      d.keys(FIRE);
      for (int i = 0; b().actionPhase == 8; i++)
      {
         assertTrue(i < 100);
         d.step(1);
      }
      assertEquals(0, b().enemyUnits[0].hp);
   }

   /** Stage 2: the Lord walks into the north-east corner in two turns. */
   private void winStage2()
   {
      // Two turns of walking take the Lord into the north-east village; phase 16 is victory, and
      // 18 shows the epilogue.
      move(1, 0, 5, 0);
      command("Wait");
      endTurn();
      toPlayerTurn();
      move(5, 0, 6, 0);
      command("Wait");
      assertEquals(16, b().phase);
      until(18);
      assertEquals("The Lord reached the village safely.", b().levelName);
   }

   private void move(int x, int y, int toX, int toY)
   {
      cursorTo(x, y);
      d.keys(FIRE);
      command("Move");
      cursorTo(toX, toY);
      d.keys(FIRE);
      // Action phase 6 is reached once the walk ends, and the next command call finds the unit's
      // command menu there.
      for (int i = 0; b().actionPhase != 6; i++)
      {
         assertTrue("move stalled in action " + b().actionPhase, i < 100);
         d.step(1);
      }
   }

   private void cursorTo(int x, int y)
   {
      // The cursor is kept in pixels, 24 per tile, and moves along x first, then y, one key per
      // tile; for example, (1,2) to (3,1) takes RIGHT, RIGHT, UP.
      for (int i = 0; b().cursorX != x * 24 || b().cursorY != y * 24; i++)
      {
         assertTrue(i < 20);
         d.keys(b().cursorX < x * 24 ? RIGHT : b().cursorX > x * 24 ? LEFT : b().cursorY < y * 24 ? DOWN : UP);
      }
   }

   /** Steps the unit's command menu right to the named command and confirms it. */
   private void command(String name)
   {
      // RIGHT steps the menu one command at a time; if the name is missing, it fails after six
      // presses.
      for (int i = 0; !name.equals(b().commandNames[b().activeOptions[b().menuCursor]]); i++)
      {
         assertTrue(name + " not offered", i < 6);
         d.keys(RIGHT);
      }
      d.keys(FIRE);
   }

   /** Opens the * menu and confirms its item. */
   private void star(int item)
   {
      d.keys(STAR);
      assertEquals(14, b().actionPhase);
      // DOWN steps from the first item, so star(4) presses it four times.
      for (int i = 0; i < item; i++)
         d.keys(DOWN);
      d.keys(HASH);
   }

   private void endTurn()
   {
      // UP from the first item of the * menu reaches the item that ends the turn, which is phase
      // 7.
      d.keys(STAR, UP, HASH);
      assertEquals(7, b().phase);
   }

   private void until(int phase)
   {
      for (int i = 0; b().phase != phase; i++)
      {
         assertTrue("phase " + b().phase + " never became " + phase, i < 1000);
         d.step(1);
      }
   }

   private void toScene(int scene)
   {
      for (int i = 0; d.scene() != scene; i++)
      {
         assertTrue(i < 1000);
         d.step(1);
      }
   }
}
