public final class PlayerData
{
   public byte  kind;
   public int   x;
   public int   y;
   public byte  direction;
   public byte  state;
   public int   value;
   public byte  speed;
   public byte  armor;
   public byte  range;
   public byte  cooldown;
   public int   maxHp        = 999;
   public int   maxMp        = 999;
   public short[] stats;
   public byte  buffA        = 0;
   public byte  buffB        = 0;
   public byte  buffC        = 0;
   public byte  buffD        = 0;
   public boolean saved      = false;
   public byte  level;
   public byte  tier;
   public byte[] bytesA;
   public byte[] bytesB;
   public byte[] bytesC;
   public byte[] bytesD;

   public PlayerData(byte[] players)
   {
      this.kind = players[0];
      this.x = players[1] * 24;
      this.y = players[2] * 24;
      this.direction = players[3];
      this.value = players[4] * 100;
      this.speed = players[5];
      this.armor = players[6];
      this.range = players[7];
      this.cooldown = players[8];
      this.state = players[9];
   }

   public PlayerData(PlayerData other)
   {
      this.kind = other.kind;
      this.x = other.x;
      this.y = other.y;
      this.direction = other.direction;
      this.value = other.value;
      this.speed = other.speed;
      this.armor = other.armor;
      this.range = other.range;
      this.cooldown = other.cooldown;
      this.state = other.state;
      this.level = other.level;
   }

   // Gains shrink by 20% per level above the given one (never below 10%); returns true when the level changes.
   public final boolean addProgress(int base, int rate, int bonus, int level)
   {
      int divisor;
      int lvl = (value / 100) - level;
      if ((divisor = 100 - (lvl * 20)) < 10)
         divisor = 10;
      int oldVal = this.value;
      this.value += (base * rate / 100 + bonus) * divisor / 100;
      if (this.value > 5000)
      {
         this.value = 5000;
      }
      return ((oldVal / 100) != (this.value / 100));
   }

   public final byte[] toBytes()
   {
      byte[] buf = new byte[28];
      buf[0] = this.kind;
      buf[1] = (byte)(this.x / 24);
      buf[2] = (byte)(this.y / 24);
      buf[3] = this.buffA;
      buf[4] = this.buffB;
      buf[5] = this.buffC;
      buf[6] = (this.saved ? (byte)1 : (byte)0);
      buf[7] = this.state;
      System.arraycopy(Storage.intToBytes(this.maxHp), 0, buf, 8, 4);
      System.arraycopy(Storage.intToBytes(this.maxMp), 0, buf, 12, 4);
      System.arraycopy(Storage.intToBytes(this.value), 0, buf, 16, 4);
      System.arraycopy(Storage.intToBytes(this.stats[2]), 0, buf, 20, 4);
      System.arraycopy(Storage.intToBytes(this.stats[3]), 0, buf, 24, 4);
      return buf;
   }

   public final void loadFrom(byte[] data, int offset, byte mode, BattleScreen scene)
   {
      if (data[offset + 6] == 1)
      {
         this.saved = true;
      }
      this.value = Storage.bytesToInt(data[offset + 16], data[offset + 17], data[offset + 18], data[offset + 19]);
      if (mode == 2)
      {
         this.kind = data[offset];
         this.x = data[offset + 1] * 24;
         this.y = data[offset + 2] * 24;
         this.buffA = data[offset + 3];
         this.buffB = data[offset + 4];
         this.buffC = data[offset + 5];
         this.state = data[offset + 7];
         this.stats = scene.scaledStats(this.kind, this.value / 100);
         this.maxHp = Storage.bytesToInt(data[offset + 8], data[offset + 9], data[offset + 10], data[offset + 11]);
         this.maxMp = Storage.bytesToInt(data[offset + 12], data[offset + 13], data[offset + 14], data[offset + 15]);
         this.stats[2] = (short)Storage.bytesToInt(data[offset + 20], data[offset + 21], data[offset + 22], data[offset + 23]);
         this.stats[3] = (short)Storage.bytesToInt(data[offset + 24], data[offset + 25], data[offset + 26], data[offset + 27]);
      }
   }
}
