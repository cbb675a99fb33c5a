import java.io.DataInputStream;

public final class BattleScreen implements BattleUnitBase
{
   public GameState gameState;

   public int scrollX;
   public int scrollY;
   public int flags;
   public int height;
   
   public int frameCount;
   public int cursorX;
   public int cursorY;
   public byte commandIndex;
   public byte[][] actionTable2 = new byte[][]{
      { 0, 2, 3, 4 },
      { 0, 1, 2, 3, 4 },
      { 3, 4 },
      { 1, 3, 4 }
   };
   public byte[] activeOptions = actionTable2[0];
   
   
   public byte actionCounter;
   public byte phase;
   public int lastActionFrame;
   public byte mapLoaded;
   public byte cancelCount = 0;
   
   public byte counterByte;
   
   // 테이블 데이타 ("/#" 리소스에서 읽음)
   public int [] cellSize;
   public int [] sizeY;
   public byte [] palette;
   public String [] paletteNames;
   public byte [][] frameData;
   public int [][] frameIndices;
   public byte [][] effectFrames;
   public String [] terrainNames;
   public byte [][] attackRange;
   public String [] effectNames;
   public int [][] unitStats;
   public byte [][] defenseTable;
   public byte [][] attackTable;
   public byte [][] blockGrid;
   public byte [] codeBytes;
   public byte [] codeMirror;
   public String[] trickNames;
   public byte [][] actionTable;
   public String [] actionNames;
   
   // 레벨 데이타 ("/" + 레벨번호 리소스에서 읽음)
   public String levelName;
   public String endingText;
   public byte mapFlag;
   public byte exitMode;
   public int mapLeft;
   public int mapTop;
   public int maxX;
   public int maxY;
   
   public short randomSeed;
   public byte [][] terrainMap;
   public short [][][] effectPositions;
   public byte [][] altCells = null;
   public PlayerData [] enemyUnits;
   public PlayerData [] playerUnits;
   public PlayerData [] actorsB;
   public PlayerData [] actorsC;
   
   //////////////////////////////////////////
   //////////////////////////////////////////
   //////////////////////////////////////////
   public final void loadTables()
      {
      try
      {
      DataInputStream is = Storage.openResource("/#");
      counterByte = is.readByte();
      cellSize = new int[2];
      cellSize [0] = is.readByte();
      cellSize [1] = is.readByte();
      sizeY = new int[2];
      sizeY [0] = is.readByte();
      sizeY [1] = is.readByte();
      // Every count is one signed byte, so a list holds at most 127 entries. A negative count
      // throws, and the empty catch leaves the tables partly loaded.
      palette = new byte[is.readByte()];
      for (int i = 0; i < palette.length; ++i)
         {
         palette[i] = is.readByte();
         }
      // The names are read before the 4-byte entries, and both use the same count.
      frameData = new byte [is.readByte()][];
      paletteNames = new String[frameData.length];
      for (int i = 0; i < paletteNames.length; ++i)
         {
         paletteNames[i] = is.readUTF();
         }
      for (int i = 0 ; i < frameData.length; ++i)
         {
         frameData[i] = new byte [4];
         for (int j = 0; j < 4; ++j)
            {
            frameData[i][j] = is.readByte();
            }
         }
      frameIndices = new int[is.readByte()][];
      for (int i = 0; i < frameIndices.length; ++i)
      {
      frameIndices[i] = new int[4];
      for (int j = 0; j < 4; ++j)
         {
         frameIndices[i][j] = is.readByte();
         }
      }
      effectFrames = new byte[is.readByte()][];
      for (int i = 0; i < effectFrames.length; ++i)
      {
      effectFrames[i] = new byte[4];
      for (int j = 0; j < effectFrames[i].length; ++j)
         {
         effectFrames[i][j] = is.readByte();
         }
      }
      attackRange = new byte [is.readByte()][];
      terrainNames = new String[attackRange.length];
      for (int i = 0; i < terrainNames.length; ++i)
         {
         terrainNames[i] = is.readUTF();
         }
      for (int i = 0; i < attackRange.length; ++i)
         {
         attackRange[i] = new byte[2];
         for (int j = 0; j < 2; ++j)
            {
            attackRange[i][j] = is.readByte();
            }
         }
      unitStats = new int [is.readByte()][];
      effectNames = new String[unitStats.length];
      for (int i = 0; i < effectNames.length; ++i)
         {
         effectNames[i] = is.readUTF();
         }
      for (int i = 0; i < unitStats.length; ++i)
      {
      unitStats[i] = new int[8];
      for (int j = 0; j < 8; ++j)
         {
         unitStats[i][j] = is.readByte();
         }
      }
      // defenseTable has one row per unitStats entry, with palette.length + 1 columns. palette
      // must therefore be read first.
      defenseTable = new byte [unitStats.length][];
      for (int i = 0; i < defenseTable.length; ++i)
      {
      defenseTable[i] = new byte[palette.length + 1];
      for (int j = 0; j < defenseTable[i].length; ++j)
         {
         defenseTable[i][j] = is.readByte();
         }
      }
      attackTable = new byte [unitStats.length][];
      blockGrid = new byte[unitStats.length][];
      // For each entry, the attack list comes first, then a blockGrid list of the same length.
      for (int i = 0; i < unitStats.length; ++i)
      {
      attackTable[i] = new byte[is.readByte()];
      for (int j = 0; j < attackTable[i].length; ++j)
         {
         attackTable[i][j] = is.readByte();
         }
      blockGrid[i] = new byte[attackTable[i].length];
      for (int j = 0; j < blockGrid[i].length; ++j)
         {
         blockGrid[i][j] = is.readByte();
         }
      }
      codeBytes = new byte[is.readByte()];
      for (int i = 0; i < codeBytes.length; ++i)
      {
      codeBytes[i] = is.readByte();
      }
      // codeMirror has the same length as codeBytes and is read right after it.
      codeMirror = new byte[codeBytes.length];
      for (int i = 0; i < codeMirror.length; ++i)
      {
      codeMirror[i] = is.readByte();
      }
      actionTable = new byte[is.readByte()][];
      trickNames = new String[actionTable.length];
      actionNames = new String[actionTable.length];
      // The names come first, then the 4-byte rows, then the action names. All three are sized by
      // the same count.
      for (int i = 0; i < trickNames.length; ++i)
      {
      trickNames[i] = is.readUTF();
      }
      for (int i = 0; i < actionTable.length; ++i)
      {
      actionTable[i] = new byte[4];
      for (int j = 0; j < 4; ++j)
         {
         actionTable[i][j] = is.readByte();
         }
      }
      for (int i = 0; i < actionNames.length; ++i)
      {
      actionNames[i] = is.readUTF();
      }
      is.close();
      System.gc();
      }
      catch (Exception ex)
      {
      }
      }
   public final void loadLevel(int levelNumber)
      {
      try
      {
      DataInputStream is;
      is = (Storage.openResource("/" + levelNumber));
      // The first two strings and the short read below are skipped, but they must still be read to
      // keep the stream aligned.
      is.readUTF();
      is.readUTF();
      levelName = is.readUTF();
      endingText = is.readUTF();
      
      mapFlag = is.readByte();
      exitMode = is.readByte();
      
      mapLeft  = is.readByte();
      mapTop   = is.readByte();
      maxX     = is.readByte();
      maxY     = is.readByte();
      
      randomSeed = is.readShort();
      is.readShort();
      
      // The width is read before the row count. Each row holds width bytes.
      byte width = (byte)is.readByte();
      terrainMap = new byte[is.readByte()][];
      for (int i = 0; i < terrainMap.length; ++i)
         {
         terrainMap[i] = new byte[width];
         }
      for (int i = 0; i < terrainMap.length; ++i)
         {
         for (int j = 0; j < terrainMap[i].length; ++j)
            {
            terrainMap[i][j] = is.readByte();
            }
         }
      // effectFrames from loadTables fixes how many position lists are read, so loadTables must
      // run before loadLevel.
      effectPositions = new short [effectFrames.length][][];
      for (int i = 0; i < effectPositions.length; ++i)
      {
      effectPositions[i] = new short[is.readByte()][];
      for (int j = 0; j < effectPositions[i].length; ++j)
         {
         effectPositions[i][j] = new short[2];
         effectPositions[i][j][0] = is.readShort();
         effectPositions[i][j][1] = is.readShort();
         }
      }
      altCells = new byte [is.readByte()][];
      for (int i = 0; i < altCells.length; ++i) 
         {
         altCells[i] = new byte[2];
         }
      for (int i = 0; i < altCells.length; ++i)
      {
      altCells[i][0] = is.readByte();
      altCells[i][1] = is.readByte();
      }
      // 유닛 생성용 10바이트 버퍼
      byte [] sideBuffer = new byte[10];
      // Player records are only 3 bytes: bytes 0, 3 and 9 of the buffer. The other bytes of the
      // buffer are still zero here because nothing has written to it yet.
      playerUnits = new PlayerData [is.readByte()];
      for (int i = 0; i < playerUnits.length; ++i)
      {
      sideBuffer[0] = (byte)is.readByte();
      sideBuffer[3] = (byte)is.readByte();
      sideBuffer[9] = (byte)is.readByte();
      playerUnits[i] = new PlayerData(sideBuffer);
      playerUnits[i].level = 0;
      if (playerUnits[i].state == -6)
         {
         playerUnits[i].buffC = 4;
         }
      }
      int count = 0;
      actorsB = new PlayerData [is.readByte()];
      for (int i = 0; i < actorsB.length; ++i)
      {
      // actorsB records use all 10 bytes, which overwrites everything left in the buffer by the
      // player records.
      for (int j = 0; j < sideBuffer.length; ++j)
         {
         sideBuffer[j] = (byte)is.readByte();
         }
      actorsB[i] = new PlayerData(sideBuffer);
      actorsB[i].level = 1;
      if (actorsB[i].state == -4)
         {
         ++count;
         }
      }
      // state가 -4인 유닛을 복사해 둔다
      enemyUnits = new PlayerData [count];
      count = 0;
      for (int i = 0; i < actorsB.length; ++i)
         {
         if (actorsB[i].state == -4)
            {
            enemyUnits[count++] = new PlayerData(actorsB[i]);
            }
         }
      if (enemyUnits.length > 0)
      {
      PlayerData[] temp = actorsB;
      // One extra actor is added for each state -4 unit. Every extra one is a copy of the first
      // such unit with buffC set to 4.
      actorsB = new PlayerData [temp.length + enemyUnits.length * 1];
      System.arraycopy(temp, 0, actorsB, 0, temp.length);
      for (int i = temp.length; i < actorsB.length; ++i)
         {
         actorsB[i] = new PlayerData(enemyUnits[0]);
         actorsB[i].buffC = 4;
         }
      }
      actorsC = new PlayerData [is.readByte()];
      for (int i = 0; i < actorsC.length; ++i)
      {
      // actorsC records have 9 bytes. The tenth byte is always set to -5.
      for (int j = 0; j < sideBuffer.length - 1; ++j)
         {
         sideBuffer[j] = (byte)is.readByte();
         }
      sideBuffer[9] = (byte)-5;
      actorsC[i] = new PlayerData(sideBuffer);
      actorsC[i].level = 2;
      }
      is.close();
      System.gc();
      }
      catch (Exception ex)
      {
      }
      }
   //////////////////////////////////////////
   //////////////////////////////////////////
   //////////////////////////////////////////
   // 유닛의 값으로 쓸 수 있는 행동 중 우선순위가 가장 높은 것을 고른다
   public final byte chooseAction(PlayerData battler, byte destSide)
      {
      int maxCriticalValue = 0;
      // Stays -1 when no listed action matches destSide.
      byte action = (byte)-1;
      int actionRating = 0;
      int index = 0;
      // The row is picked by the first attackRange byte of the battler's kind. attackTable and
      // blockGrid rows are read together and have the same length.
      for (int i = 0; i < blockGrid[attackRange[battler.kind][0]].length; ++i)
         {
         // An action is skipped until the battler's value, in hundreds, reaches the threshold
         // stored in blockGrid. Example: value 250 gives 2, so any threshold above 2 is skipped.
         if (battler.value / 100 < blockGrid[attackRange[battler.kind][0]][i])
            {
            continue;
            }
         index = attackTable[attackRange[battler.kind][0]][i];
         switch (actionTable[index][2])
            {
            case 0:
            case 6:
            case 9:
               if (2 != destSide && 3 != destSide) break;
               if (actionTable[index][2] == 6)
                  {
                  actionRating = 5;
                  }
               else if (actionTable[index][2] == 9)
                  {
                  actionRating = 4;
                  }
               else 
                  {
                  actionRating = 3;
                  }
               // For destSide 3, actionTable[index][1] must be 1. For destSide 2, it must be 0. A
               // later action with an equal rating does not replace the first one chosen.
               if ((actionTable[index][1] == ((3 == destSide) ? 1 : 0)) && (maxCriticalValue < actionRating))
                  {
                  maxCriticalValue = actionRating;
                  action = (byte)index;
                  }
               break;
               
            case 1:
            case 2:
            case 3:
               if (0 != destSide) break;
               if (actionTable[index][2] == 3)
                  {
                  actionRating = 5;
                  }
               else
                  {
                  actionRating = 4; 
                  }
               if ((actionTable[index][1] == 0) && (maxCriticalValue < actionRating))
                  {
                  maxCriticalValue = actionRating;
                  action = (byte)index;
                  }
               break;
             
            case 5:
               if (1 != destSide || actionTable[index][1] != 0) break;
               // A type 5 action that targets side 0 returns at once when destSide is 1. It wins
               // even over a higher-rated action found earlier in the scan.
               return (byte)index;

            case 7:
            case 8:
               if (4 != destSide) break;
               if (actionTable[index][2] == 8) 
                  {
                  actionRating = 5;
                  }
               else
                  {
                  actionRating = 4;
                  }
               if (maxCriticalValue < actionRating) 
                  {
                  maxCriticalValue = actionRating;
                  action = (byte)index;
                  }
               break;
            default:
               break;
            }
         }
      return action;
      }
   // mapFlag 조건에 따라 phase를 16 또는 17로 바꾼다
   public final void updateMode()
   {
   boolean vacancyFlag = false;
   switch (mapFlag)
      {
      case -3:
         for (int i = 0; i < actorsB.length; ++i)
            {
            // A unit whose hp percentage is above its direction threshold resets the flag and
            // stops the scan. Example: hp 60 with baseStats[0] 80 is 75, which is above a
            // threshold of 50.
            if (actorsB[i].direction > 0 && actorsB[i].hp * 100 / actorsB[i].baseStats[0] > actorsB[i].direction)
               {
               vacancyFlag = false;
               break;
               }
            if (actorsB[i].direction > 0)
               {
               vacancyFlag = true;
               }
            }
         break;

      case -2:
         for (int i = 0; i < playerUnits.length; ++i) 
            {
            // A tile coordinate is the pixel position divided by 24. The bounds are inclusive on
            // all four sides.
            if (((playerUnits[i].direction == -4) || (playerUnits[i].direction == -3))
               && (playerUnits[i].x / 24 >= mapLeft)
               && (playerUnits[i].x / 24 <= maxX)
               && (playerUnits[i].y / 24 >= mapTop)
               && (playerUnits[i].y / 24 <= maxY))
               {
               vacancyFlag = true;
               break;
               }
            }
         for (int i = 0; i < actorsC.length; ++i)
            {
            if (((actorsC[i].direction == -4) || (actorsC[i].direction == -3))
               && (actorsC[i].x / 24 >= mapLeft)
               && (actorsC[i].x / 24 <= maxX)
               && (actorsC[i].y / 24 >= mapTop)
               && (actorsC[i].y / 24 <= maxY))
               {
               vacancyFlag = true;
               break;
               }
            }
         break;
         
      case -1:
         for (int i = 0; i < actorsB.length; ++i)
            {
            if ((actorsB[i].direction == -1) || (actorsB[i].direction == -3))
               {
               if (actorsB[i].buffC == 4 || actorsB[i].buffC == 3) 
                  {
                  vacancyFlag = true;
                  break;
                  }
               }
            else if ((actorsB[i].direction == -2) || (actorsB[i].direction == -4))
               {
               if (actorsB[i].buffC == 0 || actorsB[i].buffC == 1 || actorsB[i].buffC == 2)
                  {
                  vacancyFlag = false;
                  break;
                  }
               }
            // A direction of -2 or -4 sets the flag after the check above. A later unit can still
            // clear it and stop the scan.
            if (actorsB[i].direction == -2 || actorsB[i].direction == -4)
               {
               vacancyFlag = true;
               }
            }
         break;
         
      default:
         // For mapFlag values of 0 or more, the flag is set once actionCounter goes past mapFlag.
         if (actionCounter > mapFlag)
            {
            vacancyFlag = true;
            }
         break;
      }
   // Phase 16 takes priority. The playerUnits and actorsC checks run only when the mapFlag check
   // did not set the flag.
   if (vacancyFlag == false)
      {
      for (int i = 0; i < playerUnits.length; ++i)
         {
         if ((playerUnits[i].direction == -1) || (playerUnits[i].direction == -3))
            {
            if (playerUnits[i].buffC == 4 || playerUnits[i].buffC == 3) 
               {
               vacancyFlag = true;
               break;
               }
            }
         else if ((playerUnits[i].direction == -2) || (playerUnits[i].direction == -4))
            {
            if (playerUnits[i].buffC == 0 || playerUnits[i].buffC == 1 || playerUnits[i].buffC == 2)
               {
               vacancyFlag = false;
               break;
               }
            }
            if (playerUnits[i].direction == -2 || playerUnits[i].direction == -4)
               {
               vacancyFlag = true;
               }
         }
      if (vacancyFlag == false)
         {
         for (int i = 0; i < actorsC.length; ++i)
            {
            if ((actorsC[i].direction == -1) || (actorsC[i].direction == -3))
               {
               if (actorsC[i].buffC == 4 || actorsC[i].buffC == 3) 
                  {
                  vacancyFlag = true;
                  break;
                  }
               }
            else if ((actorsC[i].direction == -2) || (actorsC[i].direction == -4))
               {
               if (actorsC[i].buffC == 0 || actorsC[i].buffC == 1 || actorsC[i].buffC == 2)
                  {
                  vacancyFlag = false;
                  break;
                  }
               }
            if (actorsC[i].direction == -2 || actorsC[i].direction == -4)
               {
               vacancyFlag = true;
               }
            }
         }
      if (vacancyFlag == true)
         {
         phase = 17;
         lastActionFrame = frameCount;
         }
      }
   else
      {
      phase = 16;
      lastActionFrame = frameCount;
      }
   // This runs after the mode update. If no player unit with state -5 and buffC 1 still has buffA
   // at 0 or below, the map is marked unloaded and phase 7 begins.
   if (phase == 6) 
      {
      boolean escFlag = false;
      for (int i = 0; i < playerUnits.length; ++i) 
         {
         if (playerUnits[i].buffA > 0) continue;
         if (playerUnits[i].state != -5) continue;
         if (playerUnits[i].buffC != 1) continue;
         escFlag = true;
         break;
         }
      if (escFlag == false)
         {
         mapLoaded = 0;
         phase = 7;
         }
      }
   }
   
   // 레코드 구성: 헤더 10바이트 + 유닛마다 28바이트
   public final void saveState(byte slot)
   {
   int playerCount = 0;
   int enemyCount = 0;
   // The buffer has room for 11 fixed player slots, indexed by kind, then one 28-byte slot per
   // actorsB entry and one per actorsC entry. Example: 3 actorsB and 2 actorsC give 10 + 16 * 28 =
   // 458 bytes.
   byte [] buffer = new byte[10 + (11 + actorsB.length + actorsC.length) * 28];
   if (slot == 2) 
      {
      gameState.savedFlag = gameState.defaultFlag;
      }
   gameState.flag = 1;
   for (int i = 0; i < playerUnits.length; ++i)
   {
   if (playerUnits[i].kind == 5) playerCount = i;
   if (playerUnits[i].kind == 6) enemyCount = i;
   }
   // Index 0 also means not found, so a kind 5 or kind 6 unit stored at index 0 is never matched.
   // When both are found, each takes the larger of the two values.
   if (playerCount != 0 && enemyCount != 0)
      {
      if (playerUnits[playerCount].value > playerUnits[enemyCount].value)
         {
         playerUnits[enemyCount].value = playerUnits[playerCount].value;
         } 
      else
         {
         playerUnits[playerCount].value = playerUnits[enemyCount].value;
         }
      }
   buffer[0] = gameState.slot;
   buffer[1] = gameState.savedFlag;
   buffer[2] = gameState.flag;
   buffer[3] = gameState.gold;
   buffer[4] = gameState.energy;
   buffer[5] = gameState.stage;
   buffer[6] = actionCounter;
   buffer[7] = (byte)actorsB.length;
   buffer[8] = (byte)actorsC.length;
   buffer[9] = cancelCount;
   for (int i = 0; i < playerUnits.length; ++i)
   {
   // Player units are placed by kind, not by array index, so each kind must stay within 0..10 or
   // it will overwrite the actorsB area or go past the end of the buffer.
   System.arraycopy(playerUnits[i].toBytes(), 0, buffer, 10 + (playerUnits[i].kind) * 28, 28);
   }
   if (slot == 2)
      {
      for (int i = 0; i < actorsB.length; ++i)
         {
         System.arraycopy(actorsB[i].toBytes(), 0, buffer, 10 + (11 + i) * 28, 28);
         }
      for (int i = 0; i < actorsC.length; ++i)
         {
         System.arraycopy(actorsC[i].toBytes(), 0, buffer, 10 + (11 + actorsB.length + i) * 28, 28);
         }
      }
   if (slot == 2) 
      {
      Storage.setRecord("LoeGame", 1, buffer);
      }
   // Record 2 is written on every save. Record 1 is written only when slot is 2, because only that
   // save fills the actorsB and actorsC sections.
   Storage.setRecord("LoeGame", 2, buffer);
   }
   public final void loadState(byte slot)
   {
   byte [] buffer = null;
   if (!(Storage.recordStoreExists("LoeGame")))
   {
   // 저장소가 없으면 기본값으로 레코드 두 개를 만든다
   buffer = new byte [318];
   gameState.flag = 0;
   gameState.savedFlag = 0;
   gameState.defaultFlag = 1;
   buffer[1] = gameState.savedFlag;
   buffer[2] = gameState.flag;
   buffer[3] = 1;
   buffer[4] = 1;
   Storage.createRecordStore("LoeGame");
   Storage.addRecord("LoeGame", buffer);
   Storage.addRecord("LoeGame", buffer);
   }
   else
   {
   // Any slot other than 1 reads record 1. Slot 1 reads record 2, the one written on every save.
   buffer = Storage.getRecord("LoeGame", slot != 1 ? 1 : 2);
   if (buffer == null) return;
   gameState.slot = buffer[0];
   gameState.savedFlag = buffer[1];
   gameState.flag = buffer[2];
   if (slot != 1)
      {
      gameState.gold = buffer[3];
      gameState.energy = buffer[4];
      gameState.stage = buffer[5];
      actionCounter = buffer[6];
      cancelCount = buffer[9];
      }
   if (slot == 2 || slot == 1)
      {
      if (playerUnits != null)
      {
      for (int i = 0; i < playerUnits.length; ++i)
         {
         // The offsets here must match the layout in saveState: 10-byte header, player slots by
         // kind, then actorsB, then actorsC.
         playerUnits[i].loadFrom(buffer, 10 + playerUnits[i].kind * 28, slot, this);
         }
      }
      if (slot == 2) 
         {
         for (int i = 0; i < actorsB.length; ++i)
            {
            actorsB[i].loadFrom(buffer, 10 + (11 + i) * 28, slot, this);
            }
         for (int i = 0; i < actorsC.length; ++i)
            {
            actorsC[i].loadFrom(buffer, 10 + (11 + actorsB.length + i) * 28, slot, this);
            }
         }
      }
   } 
   System.gc();
   }
}
