/**
 * Holds one unit's battle data: position in pixels, experience whose hundreds give its level, hit
 * points, stats and per-turn flags. A unit is built from a compact level record or copied from
 * another unit. toBytes saves it as a fixed 28-byte block, and loadFrom reads the same layout
 * back. addProgress grows experience with diminishing returns and reports level changes.
 */
public final class PlayerData
{
   public byte  kind;
   public int   x;
   public int   y;
   public byte  missionRole;
   public byte  state;
   public int   exp;
   public byte  moveRange;
   public byte  guardX;
   public byte  guardY;
   public byte  guardUntil;
   public int   hp           = 999;
   public int   mp           = 999;
   public short[] stats;
   public byte  actions      = 0;
   public byte  buffTurns    = 0;
   public byte  turnState    = 0;
   public byte  intent       = 0;
   public boolean dead       = false;
   public byte  side;
   public byte  slot;
   public byte[] nearAllies;
   public byte[] alliesInReach;
   public byte[] nearFoes;
   public byte[] targetsInReach;

   public PlayerData(byte[] record)
   {
      this.kind = record[0];
      // Records store tile coordinates, and a tile is 24 pixels, so tile 3 becomes x 72.
      this.x = record[1] * 24;
      this.y = record[2] * 24;
      this.missionRole = record[3];
      // Records give a level; stored experience is level*100, so exp/100 recovers it.
      this.exp = record[4] * 100;
      this.moveRange = record[5];
      this.guardX = record[6];
      this.guardY = record[7];
      this.guardUntil = record[8];
      this.state = record[9];
   }

   /**
    * Copies only the record fields and side; hp, mp, stats, slot, turn flags, dead and the reach
    * lists keep their defaults.
    */
   public PlayerData(PlayerData other)
   {
      this.kind = other.kind;
      this.x = other.x;
      this.y = other.y;
      this.missionRole = other.missionRole;
      this.exp = other.exp;
      this.moveRange = other.moveRange;
      this.guardX = other.guardX;
      this.guardY = other.guardY;
      this.guardUntil = other.guardUntil;
      this.state = other.state;
      this.side = other.side;
   }

   // Gains shrink by 20% per level above the given one (never below 10%); returns true when the level changes.
   public final boolean addProgress(int base, int rate, int bonus, int level)
   {
      int divisor;
      int lvl = (exp / 100) - level;
      // Each level above the reference level takes 20 points off the divisor. E.g. exp 750 at
      // reference 5 gives 100-40=60, and base 50, rate 120, bonus 10 then add (60+10)*60/100=42,
      // leaving exp 792 at the same level. Levels below the reference raise the divisor above 100.
      if ((divisor = 100 - (lvl * 20)) < 10)
         divisor = 10;
      int oldVal = this.exp;
      this.exp += (base * rate / 100 + bonus) * divisor / 100;
      // Capped at 5000, which is level 50.
      if (this.exp > 5000)
      {
         this.exp = 5000;
      }
      return ((oldVal / 100) != (this.exp / 100));
   }

   public final byte[] toBytes()
   {
      // Layout: byte 0 kind, 1-2 tile x/y, 3 actions, 4 buff turns, 5 turn state, 6 dead flag, 7
      // state. Four-byte ints follow: hp at 8, mp at 12, exp at 16, stats[2] at 20, stats[3] at
      // 24. stats must be set before saving.
      byte[] buf = new byte[28];
      buf[0] = this.kind;
      buf[1] = (byte)(this.x / 24);
      buf[2] = (byte)(this.y / 24);
      buf[3] = this.actions;
      buf[4] = this.buffTurns;
      buf[5] = this.turnState;
      buf[6] = (this.dead ? (byte)1 : (byte)0);
      buf[7] = this.state;
      System.arraycopy(Storage.intToBytes(this.hp), 0, buf, 8, 4);
      System.arraycopy(Storage.intToBytes(this.mp), 0, buf, 12, 4);
      System.arraycopy(Storage.intToBytes(this.exp), 0, buf, 16, 4);
      System.arraycopy(Storage.intToBytes(this.stats[2]), 0, buf, 20, 4);
      System.arraycopy(Storage.intToBytes(this.stats[3]), 0, buf, 24, 4);
      return buf;
   }

   public final void loadFrom(byte[] data, int offset, byte mode, BattleScreen scene)
   {
      // The dead flag is only ever set here, never cleared, and exp is restored in every mode.
      if (data[offset + 6] == 1)
      {
         this.dead = true;
      }
      this.exp = Storage.bytesToInt(data[offset + 16], data[offset + 17], data[offset + 18], data[offset + 19]);
      // Only mode 2 restores the full unit. Stats are first rebuilt for its kind and level, then
      // slots 2 and 3 are overwritten with the saved values, narrowed to short.
      if (mode == 2)
      {
         this.kind = data[offset];
         this.x = data[offset + 1] * 24;
         this.y = data[offset + 2] * 24;
         this.actions = data[offset + 3];
         this.buffTurns = data[offset + 4];
         this.turnState = data[offset + 5];
         this.state = data[offset + 7];
         this.stats = scene.scaledStats(this.kind, this.exp / 100);
         this.hp = Storage.bytesToInt(data[offset + 8], data[offset + 9], data[offset + 10], data[offset + 11]);
         this.mp = Storage.bytesToInt(data[offset + 12], data[offset + 13], data[offset + 14], data[offset + 15]);
         this.stats[2] = (short)Storage.bytesToInt(data[offset + 20], data[offset + 21], data[offset + 22], data[offset + 23]);
         this.stats[3] = (short)Storage.bytesToInt(data[offset + 24], data[offset + 25], data[offset + 26], data[offset + 27]);
      }
   }
}
