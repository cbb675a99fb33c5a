import static org.junit.Assert.*;

import org.junit.Test;

/** A battle round driven by keys from the main menu: the player's turn, then the AI sides'. */
public class TurnTest
{
   /** Main menu, Start game, Legend mode, the story skipped: stage 1 at its first player turn. */
   private static GameDriver legend() throws Exception
   {
      GameDriver d = new GameDriver();
      d.toMainMenu(-7);
      d.keys(53, 56, 53, -6);
      assertEquals(10, d.scene());
      // Waits for phase 3 however long the opening runs. The four keys after it then lead to phase
      // 6, the player's turn.
      while (d.battle().phase != 3)
         d.step(1);
      d.keys(53, 53, 53, 53); // stage text, mini-map, mission, first help text
      d.step(8);
      assertEquals(6, d.battle().phase);
      return d;
   }

   /** Steps until the phase is one of the given ones; returns the phases passed on the way. */
   private static String stepUntil(GameDriver d, int... phases)
   {
      String seen = "";
      // 600 rounds bound the wait, so a stuck phase fails with the phases passed instead of
      // hanging.
      for (int i = 0; i < 600; i++)
      {
         int p = d.battle().phase;
         // Each phase is recorded once per run of it, so the string lists changes, such as "6 7".
         if (!seen.endsWith(" " + p))
            seen += " " + p;
         for (int q : phases)
            if (p == q)
               return seen.trim();
         d.step(1);
      }
      throw new AssertionError("stalled after" + seen);
   }

   @Test
   public void playerTurn() throws Exception
   {
      GameDriver d = legend();
      BattleScreen b = d.battle();
      PlayerData lord = b.playerUnits[0], archer = b.playerUnits[1], sage = b.playerUnits[2], knight = b.enemyUnits[0];
      knight.x = knight.y = 3 * 24; // the enemy leader on (3,3), two moves from the Lord on (1,2)
      // After a unit is moved by hand, updateOccupancy makes the map layers match its new tile.
      b.updateOccupancy(knight);

      d.keys(53, 53); // select the Lord, Move
      d.keys(54, 54, 54, 54, 53); // (5,2) is river, out of reach: refused
      assertEquals(4, b.actionPhase);
      // Positions are in pixels at 24 per tile: x 24 is column 1 and 72 is column 3.
      assertEquals(24, lord.x);
      d.keys(52, 52, 53); // (3,2)
      d.step(4);
      assertEquals(6, b.actionPhase);
      assertEquals(3 * 24, lord.x);
      d.keys(48); // undo
      assertEquals(4, b.actionPhase);
      assertEquals(24, lord.x);
      assertEquals(0, b.playerLayer[2][1]);
      d.keys(54, 54, 53);
      d.step(10);
      assertEquals("Attack", b.commandNames[b.activeOptions[b.menuCursor]]);
      d.keys(53, 53); // Attack the leader the cursor is put on
      d.step(20);
      assertEquals(0, b.actionPhase);
      // The Knight starts with 32 HP, and one attack takes 22 to 26.
      assertTrue(knight.hp <= 32 - 22 && knight.hp >= 32 - 26);
      assertEquals(2, lord.turnState);

      d.keys(57); // 9: the Archer
      assertEquals(archer.y, b.cursorY);
      d.keys(53, 52); // select, left to the last command
      d.keys(53);
      assertEquals(13, b.actionPhase); // Status of the Archer
      assertEquals(1, b.targetIndices[0]);
      d.keys(48, 54, 54, 53); // back, right twice to Wait
      assertEquals(2, archer.turnState);

      d.keys(57, 53, 54, 53); // 9: the Sage; Tricks
      assertEquals(10, b.actionPhase);
      sage.mp = 8;
      d.keys(56, 53); // Heal costs 30% of 30 TP
      assertEquals(1, b.unaffordableTrick); // not enough TP
      assertEquals(10, b.actionPhase);
      sage.mp = 30;
      d.keys(53, 53); // Heal, on the Sage itself
      assertEquals("6 7", stepUntil(d, 7)); // everyone has acted: the turn ends
      // Heal costs 30% of 30 TP, which is 9, so 30 - 9 = 21.
      assertEquals(21, sage.mp);
   }

   @Test
   public void enemyTurnMovesAndAttacksThenThePlayerPlays() throws Exception
   {
      GameDriver d = legend();
      BattleScreen b = d.battle();
      PlayerData bowman = b.enemyUnits[1], sage = b.playerUnits[2];
      d.keys(42, 50, 53); // *, up to the last item: End turn
      // Phases 7 to 14 run the enemy side, and phase 21 waits for a key before the next player
      // turn.
      assertEquals("7 8 12 13 14 21", stepUntil(d, 21));
      assertEquals(3 * 24, bowman.x); // from (5,3) to (3,4): the Sage in reach
      assertTrue(sage.hp <= 28 - 14 && sage.hp >= 28 - 18);
      assertEquals(2, b.turnNumber);
      d.keys(53);
      assertEquals(6, b.phase);
      assertEquals(1, sage.turnState); // can act again
   }

   @Test
   public void alliedTurnComesBeforeTheEnemyTurn() throws Exception
   {
      GameDriver d = new GameDriver();
      d.toMainMenu(-7);
      BattleScreen b = d.battle();
      b.gameState.freeBattles = 1;
      d.keys(53, 56, 56, 53, 56, 53); // Start game, Free battles, stage 2
      stepUntil(d, 4);
      d.keys(53, 53); // mini-map, mission
      d.step(8);
      PlayerData militia = b.allyUnits[0], knight = b.enemyUnits[0];
      d.keys(42, 50, 53);
      // The allied side runs in phases 9 and 10, between 8 and the enemy's 12.
      assertEquals("7 8 9", stepUntil(d, 9));
      assertEquals("9 10", stepUntil(d, 10));
      assertEquals(3 * 24, militia.x); // from (2,4) next to the Knight on (3,5)
      assertTrue(knight.hp < 32);
      assertEquals("10 11 12 13 14 6", stepUntil(d, 6));
      assertEquals(0, knight.x); // the wounded Knight fell back to (0,5)
      assertEquals(2, b.turnNumber);
   }
}
