import static org.junit.Assert.*;

import org.junit.Test;

/** The rules the turns rest on, called on the units of a stage loaded by the game. */
public class BattleRulesTest
{
   // stage 1: players Lord, Archer, Sage; enemies Knight (leader), Bowman, Monk
   private static BattleScreen stage(int level) throws Exception
   {
      // A new free battle of the given stage, run until phase 4, then forced to the player's turn
      // without the screens in between.
      GameDriver d = new GameDriver();
      BattleScreen b = d.battle();
      b.gameState.level = (byte) level;
      b.gameState.battleMode = 1;
      b.gameState.state = 2;
      d.game.switchScene((byte) 10);
      while (b.phase != 4)
         d.step(1);
      b.phase = 6;
      return b;
   }

   private static void put(BattleScreen b, PlayerData u, int x, int y)
   {
      // Positions are pixels, 24 per tile; updateOccupancy must follow every move so the grid
      // matches.
      u.x = x * 24;
      u.y = y * 24;
      b.updateOccupancy(u);
   }

   /** The damage is the HP change negated, plus 0 to 4 at random. */
   private static void assertHit(int base, int change)
   {
      // The HP change is negative, so damage is its negation, between base and base + 4.
      assertTrue(base + " expected, got " + -change, -change >= base && -change <= base + 4);
   }

   /** The budget left at (x,y) in the last fillReach, -100 when not reached. */
   private static int at(BattleScreen b, int x, int y)
   {
      // reachMap covers only part of the map, offset by mapOffsetX and mapOffsetY; anything
      // outside counts as not reached.
      int r = y - b.mapOffsetY, c = x - b.mapOffsetX;
      return r < 0 || c < 0 || r >= b.reachMap.length || c >= b.reachMap[0].length ? -100 : b.reachMap[r][c];
   }

   private static String reached(BattleScreen b)
   {
      String s = "";
      for (int y = 0; y < b.terrainMap.length; y++)
         for (int x = 0; x < b.terrainMap[0].length; x++)
            if (at(b, x, y) >= 0)
               s += x + "," + y + " ";
      return s.trim();
   }

   @Test
   public void damageAddsTerrainBonusesOfBothTiles() throws Exception
   {
      BattleScreen b = stage(1);
      PlayerData lord = b.playerUnits[0], knight = b.enemyUnits[0];
      lord.stats[2] = 20;
      knight.stats[3] = 20;
      put(b, lord, 6, 0);   // hill +30%: STR 26
      put(b, knight, 3, 0); // forest +20%: DEF 24
      // STR 26 against DEF 24: 26 + 2 * 2 = 30, and 33 more percent gives 39.
      assertHit(26 + 2 * (26 - 24), b.computeDamage(knight, lord, 0));
      assertHit(30 * 133 / 100, b.computeDamage(knight, lord, 33)); // the flanking modifier
   }

   @Test
   public void classAdvantageAddsTwentyPercentForTheStrongerClassOnly() throws Exception
   {
      BattleScreen b = stage(1);
      PlayerData sage = b.playerUnits[2], bowman = b.enemyUnits[1];
      sage.stats[2] = 30;
      bowman.stats[2] = 30;
      // Dough is stronger against Archer, not the other way round; both on plain
      assertHit((30 + 2 * (30 - 4)) * 120 / 100, b.computeDamage(bowman, sage, 0));
      assertHit(30 + 2 * (30 - 5), b.computeDamage(sage, bowman, 0));
   }

   @Test
   public void damageIsAtLeastTheAttackersLevelBeforeFlanking() throws Exception
   {
      BattleScreen b = stage(1);
      PlayerData lord = b.playerUnits[0], bowman = b.enemyUnits[1];
      lord.exp = 2000;
      lord.stats[2] = 1;
      // Level 20 from 2000 EXP raises a hit of STR 1 to 20; the -50 modifier, applied after,
      // halves it to 10.
      assertHit(20, b.computeDamage(bowman, lord, 0));
      assertHit(10, b.computeDamage(bowman, lord, -50));
   }

   @Test
   public void aUnitWithAStateIsHurtOnlyByThatKind() throws Exception
   {
      BattleScreen b = stage(1);
      PlayerData lord = b.playerUnits[0], sage = b.playerUnits[2], knight = b.enemyUnits[0];
      // Only the Lord's kind can hurt the Knight: the Sage's attack, Fire and Seal all fail.
      knight.state = lord.kind;
      assertEquals(0, b.computeDamage(knight, sage, 0));
      assertEquals(0, b.applySkill(knight, sage, b.trickData[0], true));
      b.applySkill(knight, sage, b.trickData[7], true);
      assertEquals(32, knight.hp);
      assertEquals(0, knight.actions);
      assertTrue(b.computeDamage(knight, lord, 0) < 0);
   }

   @Test
   public void damageTricksHitByTheCastersTpAndDrainHealsTheCaster() throws Exception
   {
      BattleScreen b = stage(1);
      PlayerData lord = b.playerUnits[0], sage = b.playerUnits[2], knight = b.enemyUnits[0], bowman = b.enemyUnits[1];
      // Fire takes 30 from the Knight's 32 HP.
      assertEquals(-30, b.applySkill(knight, sage, b.trickData[0], true)); // Fire
      assertEquals(2, knight.hp);
      bowman.hp = 10;
      // Drain moves 9 HP from the Lord to the Bowman, 10 to 19.
      assertEquals(-9, b.applySkill(lord, bowman, b.trickData[10], true)); // Drain
      assertEquals(31, lord.hp);
      assertEquals(19, bowman.hp);
      b.applySkill(lord, bowman, b.trickData[10], true);
      assertEquals(25, bowman.hp); // capped at its maximum
   }

   @Test
   public void healingTricksRestoreTheirShareUpToTheMaximum() throws Exception
   {
      BattleScreen b = stage(1);
      PlayerData lord = b.playerUnits[0], sage = b.playerUnits[2];
      // Each row: trick, HP before, HP after, against a maximum of 40.
      int[][] trickHpAfter = { { 2, 10, 22 }, { 3, 10, 20 }, { 4, 10, 40 }, { 2, 35, 40 }, { 3, 35, 40 } };
      for (int[] t : trickHpAfter)
      {
         lord.hp = t[1];
         b.applySkill(lord, sage, b.trickData[t[0]], true);
         assertEquals("trick " + t[0] + " from " + t[1], t[2], lord.hp);
      }
      lord.mp = 0;
      b.applySkill(lord, sage, b.trickData[5], true); // Focus: 20% of 10 TP
      assertEquals(2, lord.mp);
      lord.mp = 9;
      b.applySkill(lord, sage, b.trickData[5], true);
      assertEquals(10, lord.mp);
   }

   @Test
   public void sealHoldsThreeTurnsAndAwakeFreesTheWarrior() throws Exception
   {
      BattleScreen b = stage(1);
      PlayerData lord = b.playerUnits[0], sage = b.playerUnits[2], bowman = b.enemyUnits[1];
      b.applySkill(lord, bowman, b.trickData[7], true);
      // Seal sets three turns of actions.
      assertEquals(3, lord.actions);
      b.applySkill(lord, sage, b.trickData[6], true);
      assertEquals(0, lord.actions);
      assertEquals(2, lord.turnState); // freed on its own side's turn: it has acted
   }

   @Test
   public void strengthAndDefenceBuffsLastFiveTurnsWithoutStacking() throws Exception
   {
      BattleScreen b = stage(1);
      PlayerData lord = b.playerUnits[0], sage = b.playerUnits[2];
      for (int i = 0; i < 2; i++)
      {
         b.applySkill(lord, sage, b.trickData[8], true); // Rage
         b.applySkill(lord, sage, b.trickData[9], true); // Guard
      }
      // Applied once despite two casts: 12 * 120 / 100 = 14 and 9 * 120 / 100 = 10.
      assertEquals(12 * 120 / 100, lord.stats[2]);
      assertEquals(9 * 120 / 100, lord.stats[3]);
      assertEquals(5, lord.buffTurns);
   }

   @Test
   public void previewsChangeNothing() throws Exception
   {
      BattleScreen b = stage(1);
      PlayerData lord = b.playerUnits[0], sage = b.playerUnits[2];
      lord.hp = 20;
      lord.mp = 5;
      for (int i = 0; i < b.trickData.length; i++)
      {
         int r = b.applySkill(lord, sage, b.trickData[i], false);
         // With false nothing on either unit may change; the return value still tells the effect.
         String s = lord.hp + " " + lord.mp + " " + lord.actions + lord.buffTurns + lord.turnState + " " + lord.stats[2] + " " + lord.stats[3] + " " + lord.exp + " " + sage.mp + " " + sage.exp;
         assertEquals(b.trickNames[i], "20 5 001 12 9 100 30 100", s);
         assertEquals(b.trickNames[i], new int[] { -30, -30, 12, 10, 40, 2, 0, 0, 0, 0, -30 }[i], r);
      }
   }

   @Test
   public void moveReachPaysTerrainCosts() throws Exception
   {
      BattleScreen b = stage(1);
      // The third argument 1 fills a move reach, 3 an attack reach, as these tests use it.
      b.fillReach(new int[] { 1, 2 }, (byte) 4, (byte) 1, (byte) 0); // the Lord, MOVE 4
      // The starting tile keeps the whole budget of 4.
      assertEquals(4, at(b, 1, 2));
      assertEquals(3, at(b, 0, 2)); // village 1
      assertEquals(1, at(b, 3, 1)); // three plains
      assertEquals(1, at(b, 2, 3)); // plain 1 + forest 2
      assertEquals(0, at(b, 3, 4));
      assertEquals(-100, at(b, 3, 0)); // four away, but behind forest
      assertEquals(-100, at(b, 4, 2)); // river
   }

   @Test
   public void moveReachStopsNextToEnemiesAndNeverPassesThem() throws Exception
   {
      BattleScreen b = stage(1);
      put(b, b.enemyUnits[1], 1, 1);
      b.fillReach(new int[] { 1, 2 }, (byte) 4, (byte) 1, (byte) 0);
      // The enemy's tile is never entered, and tiles next to it are reached with 0 left, so paths
      // end there.
      assertEquals(-100, at(b, 1, 1));
      assertEquals(0, at(b, 0, 1));
      assertEquals(0, at(b, 2, 1));
      assertEquals(-100, at(b, 1, 0));
      assertEquals(-100, at(b, 0, 0));
      assertEquals(2, at(b, 3, 2));
   }

   @Test
   public void attackReachCodes() throws Exception
   {
      BattleScreen b = stage(1);
      // Code 0: the four neighbours; 1: the eight around; 2: exactly two tiles away in a straight
      // line.
      String[] cells = { "3,1 2,2 4,2 3,3", "2,1 3,1 4,1 2,2 4,2 2,3 3,3 4,3", "3,0 1,2 5,2 3,4" };
      for (int code = 0; code < 3; code++)
      {
         b.fillReach(new int[] { 3, 2 }, (byte) code, (byte) 3, (byte) 0);
         assertEquals("code " + code, cells[code], reached(b));
      }
      // the reach follows the level tier: an Archer from level 2 on reaches code 3 (up to 2 away)
      PlayerData archer = b.playerUnits[1];
      // The tier is exp / 100: 199 is still level 1.
      archer.exp = 199;
      assertEquals(2, b.attackReach(archer));
      archer.exp = 200;
      assertEquals(3, b.attackReach(archer));
   }

   @Test
   public void aiPicksHealForTheWoundedAnOffensiveTrickOrNone() throws Exception
   {
      BattleScreen b = stage(1);
      PlayerData knight = b.enemyUnits[0], bowman = b.enemyUnits[1], monk = b.enemyUnits[2];
      assertEquals(2, b.chooseAction(monk, (byte) 0)); // Heal
      assertEquals(0, b.chooseAction(monk, (byte) 2)); // Fire
      assertEquals(6, b.chooseAction(monk, (byte) 1)); // Awake
      assertEquals(7, b.chooseAction(bowman, (byte) 2)); // Seal
      assertEquals(-1, b.chooseAction(knight, (byte) 2));
      assertEquals(-1, b.chooseAction(knight, (byte) 0));
      assertEquals(8, b.chooseAction(knight, (byte) 4)); // Rage
      monk.exp = 300;
      knight.exp = 200;
      assertEquals(4, b.chooseAction(monk, (byte) 0)); // Restore outranks Heal and Aid
      assertEquals(9, b.chooseAction(knight, (byte) 4)); // Guard outranks Rage
   }

   /**
    * Stage 1, one enemy turn: the Knight on (3,3) between the Archer on (3,2) with 10 HP and the
    * Lord on (3,4) with 14 HP, DEF 0 and the given missionRole; Bowman and Monk sealed. Its hit
    * (Archer 15..19, Lord 27..31) kills either, and the Archer comes first in its target list.
    */
   private static String knightKills(int lordMissionRole) throws Exception
   {
      GameDriver d = new GameDriver();
      BattleScreen b = d.battle();
      b.gameState.level = 1;
      b.gameState.battleMode = 1;
      b.gameState.state = 2;
      d.game.switchScene((byte) 10);
      while (b.phase != 4)
         d.step(1);
      PlayerData lord = b.playerUnits[0], archer = b.playerUnits[1], knight = b.enemyUnits[0];
      knight.guardUntil = 0; // no longer guards its post
      // Three actions sealed keeps Bowman and Monk from acting.
      b.enemyUnits[1].actions = b.enemyUnits[2].actions = 3;
      put(b, knight, 3, 3);
      put(b, archer, 3, 2);
      put(b, lord, 3, 4);
      archer.hp = 10;
      lord.hp = 14;
      lord.stats[3] = 0;
      lord.missionRole = (byte) lordMissionRole;
      b.phase = 7; // the player's turn ends
      // Phase 13 ends the enemy turn; 600 rounds bound the wait.
      for (int i = 0; i < 600 && b.phase != 13; i++)
         d.step(1);
      assertEquals(13, b.phase);
      // Exactly one of the two may fall.
      assertTrue("one hit, one kill", lord.hp <= 0 ^ archer.hp <= 0);
      return lord.hp <= 0 ? "Lord" : "Archer";
   }

   @Test
   public void aiPrefersAKillAndRanksAMissionRoleMinus5KillLower() throws Exception
   {
      // Of two kills the AI takes the one with more HP, unless it has missionRole -5: then a
      // normal kill found first stays. Not seeing kills, it would take the least HP left: the Lord.
      assertEquals("Lord", knightKills(-2));
      assertEquals("Archer", knightKills(-5));
   }

   private static int end(BattleScreen b)
   {
      // checkObjectives sets phase 16 for a win, 17 for a loss, and leaves 6 otherwise.
      b.checkObjectives();
      return b.phase;
   }

   @Test
   public void enemyLeaderDownOrAllOtherEnemiesDownWins() throws Exception
   {
      BattleScreen b = stage(1);
      // turnState 3 marks a fallen unit for the objective check.
      b.enemyUnits[1].turnState = 3;
      assertEquals(6, end(b));
      b.enemyUnits[2].turnState = 3;
      assertEquals(16, end(b));
      b = stage(1);
      b.enemyUnits[0].turnState = 3;
      assertEquals(16, end(b));
   }

   @Test
   public void lordReachingTheAreaWins() throws Exception
   {
      BattleScreen b = stage(2); // area 6,0 to 7,1
      put(b, b.playerUnits[1], 6, 1); // the Archer cannot take it
      put(b, b.playerUnits[0], 5, 1);
      assertEquals(6, end(b));
      put(b, b.playerUnits[0], 7, 1);
      assertEquals(16, end(b));
   }

   @Test
   public void playerLeaderDownOrAllOtherWarriorsDownLoses() throws Exception
   {
      BattleScreen b = stage(1);
      b.playerUnits[1].turnState = 3;
      assertEquals(6, end(b));
      b.playerUnits[2].turnState = 3;
      assertEquals(17, end(b));
      b = stage(1);
      b.playerUnits[0].turnState = 3;
      assertEquals(17, end(b));
   }
}
