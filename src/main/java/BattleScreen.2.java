import java.io.DataInputStream;

/**
 * Battle controller driven once per frame through updateBattle; the phase byte selects the turn
 * stage and actionPhase the step inside the current unit's command.
 */
public final class BattleScreen implements BattleUnitBase {
    public GameState board;
    public int scrollX;
    public int scrollY;
    public int flags;
    public int height;
    public int frameCount;

    public int cursorX;
    public int cursorY;
    public byte actionPhase;
    public byte menuCursor;
    public byte commandIndex;

    /**
     * Each row lists indices into actionNames2, so a row with fewer entries hides the missing
     * commands from the unit menu.
     */
    public byte[][] actionTable2 = { { 0, 2, 3, 4 }, { 0, 1, 2, 3, 4 }, { 3, 4 }, { 1, 3, 4 } };

    public String[] actionNames2 = { "Move", "Attack", "Tricks", "Wait", "Status" };
    /**
     * Starts as the first row of actionTable2; the move-finished step swaps in row 2 or 3, so the
     * menu shows only entries listed in the current row.
     */
    public byte[] activeOptions = actionTable2[0];
    public String[] menuItems = { "Resume game", "Mini-map", "Mission", "Retreat", "Save", "End turn" };

    public int lastKey;
    public int lastInput;
    public int mapHeightTiles;

    public int effectStartFrame;
    public int idleStartFrame;

    public byte actionCounter;
    public int activeUnitIndex;
    public int[] damageValues;
    public byte[] attackOptions;
    public byte[][] cachedMap;
    public byte[][] movePath;

    public int mapOffsetX;

    public int enemyTotal;
    public boolean canMove;

    public byte[] targetIndices;
    public byte[] targetSides;

    public int[] targetPosition;
    public int[] attackTargetPosition;

    public int attackValue;
    public byte[][] layerOne;
    public byte[][] attackMap;
    public byte phase;

    public int lastActionFrame;
    public int commandStartTick;
    public int deathTick;
    public int hitTick;
    public int animFrame;
    public byte mapLoaded;
    public byte colCount;
    public int[] animSequence;
    public byte cancelCount = 0;
    public byte[][] attackRange;
    public int[][] unitStats;
    public byte[][] actionTable;

    public String levelName;
    public short randomSeed;
    public byte[][] terrainMap;

    public byte[][] altCells = (byte[][]) null;
    public PlayerData[] enemyUnits;
    public PlayerData[] playerUnits;
    public PlayerData[] actorsB;
    public PlayerData[] actorsC;

    /**
     * Advances the battle by one step for the current phase. Groups default to the player side and
     * are reassigned below for the phases that run a different side.
     */
    public final void updateBattle() {
        PlayerData[] activeGroup = this.playerUnits;
        PlayerData[] targetGroup = this.actorsB;
        PlayerData[] friendlyGroup = this.playerUnits;
        PlayerData[] enemyGroup = this.actorsC;
        byte[][] ownMap = layerOne;
        byte[][] otherMap = attackMap;
        int unitIndex = 0;

        // Phase 9 runs actorsC and phase 12 runs actorsB against playerUnits. The occupancy maps
        // swap with the side, so ownMap is always the acting side's layer.
        switch (phase) {
            case 9:
                activeGroup = this.actorsC;
                friendlyGroup = this.actorsC;
                break;
            case 12:
                activeGroup = this.actorsB;
                targetGroup = this.playerUnits;
                friendlyGroup = this.actorsB;
                ownMap = attackMap;
                otherMap = layerOne;
                break;
            default:
                break;
        }

        switch (phase) {
            case 0:
                animFrame = 0;
                phase = 1;
                return;
            case 1:
                // States 4 and 5 skip the full level setup and resume straight into the saved
                // phase in case 2.
                if (board.state != 4 && board.state != 5) {
                    // References are dropped before System.gc so the old level's arrays can be
                    // collected before loadLevel allocates the new ones.
                    terrainMap = (byte[][]) null;
                    this.playerUnits = null;
                    this.actorsC = null;
                    this.actorsB = null;
                    System.gc();
                    loadTables();
                    loadLevel((int) board.level);
                    cancelCount = 0;
                    actionCounter = 1;

                    // Occupancy layers are sized from terrainMap, with -1 meaning an empty tile.
                    // Every row is filled to the length of row 0, so the maps must be rectangular.
                    layerOne = new byte[terrainMap.length][];
                    for (int levelIndex = 0; levelIndex < layerOne.length; levelIndex++) {
                        layerOne[levelIndex] = new byte[terrainMap[levelIndex].length];
                        for (int playerIndex = 0; playerIndex < layerOne[0].length; playerIndex++) {
                            layerOne[levelIndex][playerIndex] = -1;
                        }
                    }

                    attackMap = new byte[terrainMap.length][];
                    for (int levelIndex = 0; levelIndex < attackMap.length; levelIndex++) {
                        attackMap[levelIndex] = new byte[terrainMap[levelIndex].length];
                        for (int playerIndex = 0; playerIndex < attackMap[0].length; playerIndex++) {
                            attackMap[levelIndex][playerIndex] = -1;
                        }
                    }

                    // Tile coordinates are scaled by 24 to pixels. altCells must not have more
                    // entries than playerUnits.
                    for (int index2 = 0; index2 < altCells.length; index2++) {
                        this.playerUnits[index2].x = altCells[index2][0] * 24;
                        this.playerUnits[index2].y = altCells[index2][1] * 24;
                    }
                    if (board.turn == 1) {
                        loadState((byte) 1);
                    }
                    // This is a running sum of player values. It is divided by playerUnits.length
                    // below, so an empty player roster would divide by zero.
                    int averageLevel = 0;
                    for (int index2 = 0; index2 < this.playerUnits.length; index2++) {
                        this.playerUnits[index2].tier = (byte) index2;
                        if (this.playerUnits[index2].buffC != 4) {
                            this.playerUnits[index2].buffC = 1;
                        }
                        // On turn 0, and for units in state -6 that fall below the floor, value is
                        // raised to randomSeed / 10.
                        if (board.turn == 0 || this.playerUnits[index2].state == -6 && this.playerUnits[index2].value < randomSeed / 10) {
                            this.playerUnits[index2].value = randomSeed / 10;
                        }
                        computeUnitDefense(this.playerUnits[index2]);
                        // A unit marked saved starts at half of stats[0]. For example, stats[0] =
                        // 80 gives maxHp 40, and the flag is then cleared.
                        this.playerUnits[index2].maxHp = this.playerUnits[index2].stats[0] / (this.playerUnits[index2].saved ? 2 : 1);
                        averageLevel += this.playerUnits[index2].value;
                        this.playerUnits[index2].saved = false;
                    }

                    // Difficulty shifts enemy value: 0 gives -200, 2 gives +100, 3 gives +200, and
                    // any other value leaves it unchanged.
                    int levelBalanceOffset = 0;
                    switch (board.difficulty) {
                        case 0:
                            levelBalanceOffset = -200;
                            break;
                        case 2:
                            levelBalanceOffset = 100;
                            break;
                        case 3:
                            levelBalanceOffset = 200;
                            break;
                        default:
                            break;
                    }
                    for (int index2 = 0; index2 < this.actorsB.length; index2++) {
                        this.actorsB[index2].tier = (byte) index2;
                        if (this.actorsB[index2].buffC != 4) {
                            this.actorsB[index2].buffC = 0;
                        }
                        // Enemies are scaled by how far the player average is above the seed
                        // floor. For example, an average of 500 with randomSeed 3000 and
                        // difficulty 2 gives +100 for the gap (500 - 300) plus 100 more, so +200.
                        // Negative results are clamped to 0 below.
                        this.actorsB[index2].value = this.actorsB[index2].value + (averageLevel / this.playerUnits.length - randomSeed / 10) + levelBalanceOffset;
                        if (this.actorsB[index2].value < 0) {
                            this.actorsB[index2].value = 0;
                        }
                        computeUnitDefense(this.actorsB[index2]);
                        this.actorsB[index2].bytesA = new byte[this.actorsB.length];
                        // Indices 16 and up in these lists address actorsC, so the list needs 16
                        // extra slots beyond the actorsC count.
                        this.actorsB[index2].bytesC = new byte[16 + this.actorsC.length];
                    }
                    for (int index2 = 0; index2 < this.enemyUnits.length; index2++) {
                        this.enemyUnits[index2].value = this.enemyUnits[index2].value + (averageLevel / this.playerUnits.length - randomSeed / 10) + levelBalanceOffset;
                        if (this.enemyUnits[index2].value < 0) {
                            this.enemyUnits[index2].value = 0;
                        }
                    }
                    // actorsC gets no difficulty offset and is not clamped at 0, unlike the other
                    // two hostile groups.
                    for (int index2 = 0; index2 < this.actorsC.length; index2++) {
                        this.actorsC[index2].tier = (byte) index2;
                        this.actorsC[index2].buffC = 0;
                        this.actorsC[index2].value = this.actorsC[index2].value + (averageLevel / this.playerUnits.length - randomSeed / 10);
                        computeUnitDefense(this.actorsC[index2]);
                        this.actorsC[index2].bytesA = new byte[16 + this.actorsC.length];
                        this.actorsC[index2].bytesC = new byte[this.actorsB.length];
                    }

                    // Saved unit state is applied after the arrays exist and before they are reset
                    // to -1 below.
                    if (board.state == 3) {
                        loadState((byte) 2);
                    }
                    for (int unitIndex2 = 0; unitIndex2 < this.actorsB.length; unitIndex2++) {
                        for (int index2 = 0; index2 < this.actorsB[unitIndex2].bytesC.length; index2++) {
                            this.actorsB[unitIndex2].bytesC[index2] = -1;
                        }
                        for (int index2 = 0; index2 < this.actorsB[unitIndex2].bytesA.length; index2++) {
                            this.actorsB[unitIndex2].bytesA[index2] = -1;
                        }
                    }
                    for (int unitIndex2 = 0; unitIndex2 < this.actorsC.length; unitIndex2++) {
                        for (int index2 = 0; index2 < this.actorsC[unitIndex2].bytesC.length; index2++) {
                            this.actorsC[unitIndex2].bytesC[index2] = -1;
                        }
                        for (int index2 = 0; index2 < this.actorsC[unitIndex2].bytesA.length; index2++) {
                            this.actorsC[unitIndex2].bytesA[index2] = -1;
                        }
                    }
                    // Occupancy is written only after every unit's position is final.
                    for (int index2 = 0; index2 < this.playerUnits.length; index2++) {
                        updateOccupancy(this.playerUnits[index2]);
                    }
                    for (int index2 = 0; index2 < this.actorsB.length; index2++) {
                        updateOccupancy(this.actorsB[index2]);
                    }
                    for (int index2 = 0; index2 < this.actorsC.length; index2++) {
                        updateOccupancy(this.actorsC[index2]);
                    }

                    // The cursor is centred in the view, with 59 pixels reserved at the bottom and
                    // one 24-pixel tile subtracted.
                    cursorX = (flags - 24) / 2;
                    this.cursorY = (this.height - 59 - 24) / 2;
                    this.scrollX = 0;
                    this.scrollY = 0;
                    this.actionPhase = 0;
                    moveCursor(new int[]{this.playerUnits[0].x, this.playerUnits[0].y});
                    saveState((byte) 1);
                }
                phase = 2;
                return;
            case 2:
                // The intro waits until animFrame passes 16, which is counted outside this method,
                // before the turn starts.
                if (animFrame > 16) {
                    if (board.state != 4 && board.state != 5) {
                        SoundManager.playSound(1, true);
                        if (board.mission == 0) {
                            phase = 3;
                        } else {
                            phase = 4;
                            actionPhase = 15;
                        }
                    } else {
                        // On resume, colCount holds the phase that was saved. Phase 12 is the
                        // enemy turn, so it plays sound 2.
                        phase = colCount;
                        if (phase == 12) {
                            SoundManager.playSound(2, true);
                        } else {
                            SoundManager.playSound(1, true);
                        }
                    }
                    lastActionFrame = frameCount;
                    board.state = 1;
                    return;
                }
                return;
            case 6:
                break;
            // Turn handoff. Recovery is applied to the side that just finished (enemyGroup), then
            // AI intents are planned for the side about to act.
            case 8:
            case 11:
            case 14:
                lastActionFrame = frameCount;
                saveState((byte) 1);
                switch (phase) {
                    case 8:
                        if (this.actorsC.length == 0) {
                            activeGroup = this.actorsB;
                            targetGroup = this.playerUnits;
                            ownMap = attackMap;
                            otherMap = layerOne;
                            SoundManager.playSound(2, true);
                        } else {
                            activeGroup = this.actorsC;
                            targetGroup = this.actorsB;
                            ownMap = layerOne;
                            otherMap = attackMap;
                        }
                        enemyGroup = this.playerUnits;
                        break;
                    case 11:
                        enemyGroup = this.actorsC;
                        activeGroup = this.actorsB;
                        targetGroup = this.playerUnits;
                        ownMap = attackMap;
                        otherMap = layerOne;
                        SoundManager.playSound(2, true);
                        break;
                    case 14:
                        actionCounter++;
                        enemyGroup = this.actorsB;
                        activeGroup = this.playerUnits;
                        break;
                    default:
                        break;
                }

                // Turn-end recovery; terrain 10 and 11 restores extra hp and mp
                for (int index2 = 0; index2 < enemyGroup.length; index2++) {
                    if (enemyGroup[index2].buffC != 3 && enemyGroup[index2].buffC != 4 && enemyGroup[index2].state != -2 && enemyGroup[index2].state != -1) {
                        if (terrainMap[enemyGroup[index2].y / 24][enemyGroup[index2].x / 24] == 10 || terrainMap[enemyGroup[index2].y / 24][enemyGroup[index2].x / 24] == 11) {
                            enemyGroup[index2].maxHp += enemyGroup[index2].stats[0] * 20 / 100;
                            enemyGroup[index2].maxMp += enemyGroup[index2].stats[1] * 15 / 100;
                        }
                        enemyGroup[index2].maxMp += enemyGroup[index2].stats[1] * 10 / 100;
                        if (enemyGroup[index2].maxHp > enemyGroup[index2].stats[0]) {
                            enemyGroup[index2].maxHp = enemyGroup[index2].stats[0];
                        }
                        if (enemyGroup[index2].maxMp > enemyGroup[index2].stats[1]) {
                            enemyGroup[index2].maxMp = enemyGroup[index2].stats[1];
                        }
                        if (enemyGroup[index2].buffA > 0) {
                            enemyGroup[index2].buffA--;
                        }
                        if (enemyGroup[index2].buffB > 0) {
                            enemyGroup[index2].buffB--;
                            if (enemyGroup[index2].buffB == 0) {
                                // When buffB runs out, stats are rebuilt from kind and value /
                                // 100, which reverts the temporary change.
                                enemyGroup[index2].stats = scaledStats(enemyGroup[index2].kind, enemyGroup[index2].value / 100);
                            }
                        }
                    }
                }

                // The player turn (14) is not AI-planned.
                if (phase != 14) {
                    int unitIndex4 = 0;
                    int unitIndex5 = 0;
                    Object unitsA = null;
                    Object unitsB = null;

                    // Plan each unit's intent and the list of units it can reach this turn
                    for (int index2 = 0; index2 < activeGroup.length; index2++) {
                        // buffD holds the AI intent. 2 means held by buffA, 3 means keep position
                        // until cooldown, 1 comes from unit type -3, 5 means heal itself, 6 means
                        // retreat to a rest tile, and 4 means wait.
                        activeGroup[index2].buffD = 0;
                        if (activeGroup[index2].buffC != 3 && activeGroup[index2].buffC != 4) {
                            if (activeGroup[index2].buffA > 0) {
                                activeGroup[index2].buffD = 2;
                            } else if (activeGroup[index2].armor >= 0 && activeGroup[index2].range >= 0
                                    && activeGroup[index2].cooldown > actionCounter
                                    && activeGroup[index2].maxHp == activeGroup[index2].stats[0]) {
                                activeGroup[index2].buffD = 3;
                            } else if (unitStats[attackRange[activeGroup[index2].kind][0]][7] == -3) {
                                activeGroup[index2].buffD = 1;
                            } else if (activeGroup[index2].maxHp != activeGroup[index2].stats[0] && activeGroup[index2].maxHp
                                    + computeDamage(activeGroup[index2], targetGroup[0], scoreMove(targetGroup[0], new int[]{activeGroup[index2].x / 24, activeGroup[index2].y / 24})) <= 0) {
                                int canUseSkill = 0;
                                byte damageValue = chooseAction(activeGroup[index2], (byte) 0);
                                // A skill cost is actionTable[i][0] percent of max mp. For
                                // example, 25 with stats[1] = 40 needs 10 mp.
                                if (-1 != damageValue && activeGroup[index2].maxMp >= actionTable[damageValue][0] * activeGroup[index2].stats[1] / 100) {
                                    canUseSkill = 1;
                                }
                                if (canUseSkill != 0) {
                                    activeGroup[index2].buffD = 5;
                                } else if (terrainMap[activeGroup[index2].y / 24][activeGroup[index2].x / 24] != 10
                                        && terrainMap[activeGroup[index2].y / 24][activeGroup[index2].x / 24] != 11) {
                                    activeGroup[index2].buffD = 6;
                                } else {
                                    activeGroup[index2].buffD = 4;
                                }
                            }

                            // Sized by bytesC.length, so there is one slot per possible target;
                            // the dedup check below keeps tempCount within that.
                            byte[] tempMap = new byte[activeGroup[index2].bytesC.length];
                            int tempCount = 0;
                            // The first pass collects the targets hit from the current tile. The
                            // second pass repeats this from every free tile within move range and
                            // skips ids already added.
                            fillReach(new int[]{activeGroup[index2].x / 24, activeGroup[index2].y / 24}, terrainDefense(activeGroup[index2]), (byte) 3, activeGroup[index2].level);
                            if (this.cachedMap != null) {
                                for (int index3 = 0; index3 < this.cachedMap.length; index3++) {
                                    for (int index4 = 0; index4 < this.cachedMap[0].length; index4++) {
                                        // cachedMap is a window into the map whose origin is
                                        // (mapOffsetX, enemyTotal), and -100 marks a cell outside
                                        // the reach.
                                        if (this.cachedMap[index3][index4] != -100 && otherMap[index3 + this.enemyTotal][index4 + mapOffsetX] != -1) {
                                            tempMap[tempCount++] = otherMap[index3 + this.enemyTotal][index4 + mapOffsetX];
                                        }
                                    }
                                }
                            }
                            // fillReach overwrites cachedMap, so the move map is kept in
                            // tempActionMap before the inner calls replace it.
                            fillReach(new int[]{activeGroup[index2].x / 24, activeGroup[index2].y / 24}, (byte) activeGroup[index2].stats[4], (byte) 1, activeGroup[index2].level);
                            byte[][] tempActionMap = this.cachedMap;
                            int startCol = mapOffsetX;
                            int startRow = this.enemyTotal;
                            if (tempActionMap != null) {
                                for (int index3 = 0; index3 < tempActionMap.length; index3++) {
                                    for (int index4 = 0; index4 < tempActionMap[index3].length; index4++) {
                                        if (tempActionMap[index3][index4] != -100 && ownMap[index3 + startRow][index4 + startCol] == -1) {
                                            fillReach(new int[]{index4 + startCol, index3 + startRow}, terrainDefense(activeGroup[index2]), (byte) 3, activeGroup[index2].level);
                                            if (this.cachedMap != null) {
                                                for (int index5 = 0; index5 < this.cachedMap.length; index5++) {
                                                    for (int index6 = 0; index6 < this.cachedMap[index5].length; index6++) {
                                                        if (this.cachedMap[index5][index6] != -100 && otherMap[index5 + this.enemyTotal][index6 + mapOffsetX] != -1) {
                                                            boolean isDuplicate = false;
                                                            for (int index7 = 0; index7 < tempMap.length && index7 < tempCount; index7++) {
                                                                if (tempMap[index7] == otherMap[index5 + this.enemyTotal][index6 + mapOffsetX]) {
                                                                    isDuplicate = true;
                                                                    break;
                                                                }
                                                            }
                                                            if (!isDuplicate) {
                                                                tempMap[tempCount++] = otherMap[index5 + this.enemyTotal][index6 + mapOffsetX];
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            byte[] tempZone2 = new byte[tempCount];
                            System.arraycopy(tempMap, 0, tempZone2, 0, tempCount);
                            byte[] tempZone2b = new byte[0];
                            byte actionIndex2;
                            // Targets that only the type-2 action reaches are appended after the
                            // normal ones in bytesD.
                            if ((actionIndex2 = chooseAction(activeGroup[index2], (byte) 2)) != -1) {
                                fillReach(new int[]{activeGroup[index2].x / 24, activeGroup[index2].y / 24}, (byte) 4, (byte) 4, activeGroup[index2].level);
                                if (this.cachedMap != null) {
                                    int count = 0;
                                    for (int i7 = 0; i7 < this.cachedMap.length; i7++) {
                                        for (int i8 = 0; i8 < this.cachedMap[0].length; i8++) {
                                            if (this.cachedMap[i7][i8] >= 0 && otherMap[i7 + this.enemyTotal][i8 + mapOffsetX] >= 0) {
                                                boolean bv = false;
                                                for (int i9 = 0; i9 < tempZone2.length; i9++) {
                                                    if (tempZone2[i9] == otherMap[i7 + this.enemyTotal][i8 + mapOffsetX]) {
                                                        bv = true;
                                                        break;
                                                    }
                                                }
                                                if (!bv) {
                                                    count++;
                                                }
                                            }
                                        }
                                    }
                                    tempZone2b = new byte[count];
                                    if (count > 0) {
                                        int i10 = 0;
                                        for (int i11 = 0; i11 < this.cachedMap.length; i11++) {
                                            for (int i12 = 0; i12 < this.cachedMap[0].length; i12++) {
                                                if (this.cachedMap[i11][i12] >= 0 && otherMap[i11 + this.enemyTotal][i12 + mapOffsetX] >= 0) {
                                                    boolean bv2 = false;
                                                    for (int i13 = 0; i13 < tempZone2.length; i13++) {
                                                        if (tempZone2[i13] == otherMap[i11 + this.enemyTotal][i12 + mapOffsetX]) {
                                                            bv2 = true;
                                                            break;
                                                        }
                                                    }
                                                    if (!bv2) {
                                                        tempZone2b[i10++] = otherMap[i11 + this.enemyTotal][i12 + mapOffsetX];
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            activeGroup[index2].bytesD = new byte[tempZone2.length + tempZone2b.length];
                            System.arraycopy(tempZone2, 0, activeGroup[index2].bytesD, 0, tempZone2.length);
                            System.arraycopy(tempZone2b, 0, activeGroup[index2].bytesD, tempZone2.length, tempZone2b.length);
                            // The reach window is cleared so later code does not read a stale
                            // region.
                            this.cachedMap = (byte[][]) null;
                        }
                    }
                }
                // The first unit able to act becomes the active one; if none can, index 0 is used.
                this.activeUnitIndex = -1;
                for (int unitIndex6 = 0; unitIndex6 < enemyGroup.length; unitIndex6++) {
                    // Marks 1 and 2 on the side that finished are reset, so they carry no "acted"
                    // flag into the next turn.
                    if (enemyGroup[unitIndex6].buffC == 2 || enemyGroup[unitIndex6].buffC == 1) {
                        enemyGroup[unitIndex6].buffC = 0;
                    }
                }
                for (int unitIndex6 = 0; unitIndex6 < activeGroup.length; unitIndex6++) {
                    if (activeGroup[unitIndex6].buffC != 3 && activeGroup[unitIndex6].buffC != 4 && activeGroup[unitIndex6].state != -2 && activeGroup[unitIndex6].state != -1) {
                        if (this.activeUnitIndex == -1) {
                            this.activeUnitIndex = unitIndex6;
                        }
                        if (activeGroup[unitIndex6].buffC == 0) {
                            activeGroup[unitIndex6].buffC = 1;
                        }
                    }
                }
                if (this.activeUnitIndex == -1) {
                    this.activeUnitIndex = 0;
                }
                this.actionPhase = 0;
                this.lastActionFrame = frameCount;
                switch (phase) {
                    case 8:
                        if (this.actorsC.length == 0) {
                            phase = 12;
                            SoundManager.playSound(2, true);
                            break;
                        }
                        phase = 9;
                        break;
                    case 11:
                        phase = 12;
                        SoundManager.playSound(2, true);
                        break;
                    case 14:
                        // helpTexts drives a tutorial phase (21) on the first mission, level 1,
                        // while actionCounter is within its length.
                        if (actionCounter <= helpTexts.length && board.mission == 0 && board.level == 1) {
                            phase = 21;
                        } else {
                            phase = 6;
                        }
                        SoundManager.playSound(1, true);
                        moveCursor(new int[]{activeGroup[this.activeUnitIndex].x, activeGroup[this.activeUnitIndex].y});
                        break;
                    default:
                        break;
                }
                updateMode();
                return;
            case 9:
            case 12:
                // AI units wait more than 7 frames between steps so each action stays visible.
                if (board.state == 1 && frameCount - lastActionFrame > 7) {
                    int unitIndex4 = 0;
                    int reachCount = 0;
                    int menuOption = 3;
                    int unitIndex5 = 0;
                    if (actionPhase != 9 && actionPhase != 8 && actionPhase != 12) {
                        boolean nextUnit = false;
                        // A negative commandStartTick means no plan has been made yet for the
                        // current unit. It is set after planning and reset to -1 when moving to
                        // the next unit.
                        if (commandStartTick < 0) {
                            // Skip units that already acted or are out of play
                            while (activeGroup[activeUnitIndex].buffC == 2 || activeGroup[activeUnitIndex].buffC == 4 || activeGroup[activeUnitIndex].buffC == 3
                                    || activeGroup[activeUnitIndex].state == -2 || activeGroup[activeUnitIndex].state == -1) {
                                activeUnitIndex++;
                                // Wrapping past the end ends that side's turn: phase 12 becomes 13
                                // and phase 9 becomes 10.
                                if (activeUnitIndex != activeGroup.length) {
                                    continue;
                                }
                                activeUnitIndex = 0;
                                mapLoaded = 0;
                                if (phase == 12) {
                                    phase = 13;
                                } else if (phase == 9) {
                                    phase = 10;
                                }
                                nextUnit = true;
                                break;
                            }
                            if (nextUnit) {
                                return;
                            }
                            moveCursor(new int[]{activeGroup[activeUnitIndex].x, activeGroup[activeUnitIndex].y});
                            if (activeGroup[activeUnitIndex].buffD != 2) {
                                fillReach(new int[]{activeGroup[activeUnitIndex].x / 24, activeGroup[activeUnitIndex].y / 24}, (byte) 4, (byte) 4, activeGroup[activeUnitIndex].level);
                                if (this.cachedMap != null) {
                                    for (int index5 = 0; index5 < this.cachedMap.length; index5++) {
                                        for (int index6 = 0; index6 < this.cachedMap[0].length; index6++) {
                                            if (this.cachedMap[index5][index6] >= 0 && ownMap[index5 + this.enemyTotal][index6 + mapOffsetX] >= 0) {
                                                reachCount++;
                                            }
                                        }
                                    }
                                    // bytesB lists the units from its own side in the type-4 reach
                                    // and is read by the support checks below.
                                    activeGroup[activeUnitIndex].bytesB = new byte[reachCount];
                                    if (reachCount > 0) {
                                        int index5 = 0;
                                        for (int index6 = 0; index6 < this.cachedMap.length; index6++) {
                                            for (int index7 = 0; index7 < this.cachedMap[0].length; index7++) {
                                                if (this.cachedMap[index6][index7] >= 0 && ownMap[index6 + this.enemyTotal][index7 + mapOffsetX] >= 0) {
                                                    activeGroup[activeUnitIndex].bytesB[index5++] = ownMap[index6 + this.enemyTotal][index7 + mapOffsetX];
                                                }
                                            }
                                        }
                                    }
                                }

                                int[] tempTarget = null;
                                int tileScore = 0;
                                if (activeGroup[activeUnitIndex].buffD == 5) {
                                    this.attackValue = chooseAction(activeGroup[activeUnitIndex], (byte) 0);
                                    this.attackTargetPosition = new int[]{activeGroup[activeUnitIndex].x, activeGroup[activeUnitIndex].y};
                                } else if (activeGroup[activeUnitIndex].buffD == 6) {
                                    fillReach(new int[]{activeGroup[activeUnitIndex].x / 24, activeGroup[activeUnitIndex].y / 24}, (byte) activeGroup[activeUnitIndex].stats[4], (byte) 1, activeGroup[activeUnitIndex].level);
                                    boolean bv3 = false;
                                    if (this.cachedMap != null) {
                                        // Score free tiles by distance from threats; stop at the first free rest tile
                                        loop21:
                                        for (int index5 = 0; index5 < this.cachedMap.length; index5++) {
                                            for (int index6 = 0; index6 < this.cachedMap[index5].length; index6++) {
                                                if (ownMap[index5 + this.enemyTotal][index6 + mapOffsetX] != -1 || this.cachedMap[index5][index6] == -100) {
                                                    continue;
                                                }
                                                // Tile score starts at 0 and adds, for each living
                                                // threat, the tile distance weighted by (100 -
                                                // scoreMove) / 100. The result is cast to byte, so
                                                // large sums wrap.
                                                this.cachedMap[index5][index6] = 0;
                                                for (int index7 = 0; index7 < activeGroup[activeUnitIndex].bytesC.length; index7++) {
                                                    if (activeGroup[activeUnitIndex].bytesC[index7] != -1) {
                                                        // Side 1 ids of 16 and up address actorsC at id -
                                                        // 16; side 2 ids always address actorsB.
                                                        if (activeGroup[activeUnitIndex].level == 1) {
                                                            if (activeGroup[activeUnitIndex].bytesC[index7] >= 16) {
                                                                targetGroup = this.actorsC;
                                                                animFrame = activeGroup[activeUnitIndex].bytesC[index7] - 16;
                                                            } else {
                                                                targetGroup = this.playerUnits;
                                                                animFrame = activeGroup[activeUnitIndex].bytesC[index7];
                                                            }
                                                        } else if (activeGroup[activeUnitIndex].level == 2) {
                                                            targetGroup = this.actorsB;
                                                            animFrame = activeGroup[activeUnitIndex].bytesC[index7];
                                                        }
                                                        if (targetGroup[animFrame].buffC != 3 && targetGroup[animFrame].buffC != 4 && targetGroup[animFrame].state != -2
                                                                && targetGroup[animFrame].state != -1) {
                                                            this.cachedMap[index5][index6] += (byte) ((Math.abs(targetGroup[animFrame].x - (index6 + mapOffsetX) * 24)
                                                                    + Math.abs(targetGroup[animFrame].y - (index5 + this.enemyTotal) * 24)) / 24
                                                                    * (100 - scoreMove(targetGroup[0], new int[]{index6 + mapOffsetX, index5 + this.enemyTotal}))
                                                                    / 100);
                                                        }
                                                    }
                                                }
                                                if (this.cachedMap[index5][index6] > tileScore) {
                                                    tileScore = this.cachedMap[index5][index6];
                                                    tempTarget = new int[]{index6 + mapOffsetX, index5 + this.enemyTotal};
                                                }
                                                // The first free rest tile (terrain 10 or 11)
                                                // overrides the distance score and ends the search
                                                // at once.
                                                if (this.cachedMap[index5][index6] != -100 && ownMap[index5 + this.enemyTotal][index6 + mapOffsetX] < 0
                                                        && otherMap[index5 + this.enemyTotal][index6 + mapOffsetX] < 0
                                                        && (terrainMap[index5 + this.enemyTotal][index6 + mapOffsetX] == 10 || terrainMap[index5 + this.enemyTotal][index6 + mapOffsetX] == 11)) {
                                                    tempTarget = new int[]{index6 + mapOffsetX, index5 + this.enemyTotal};
                                                    bv3 = true;
                                                    break loop21;
                                                }
                                            }
                                        }
                                        if (tempTarget != null) {
                                            this.targetPosition = tempTarget;
                                        } else {
                                            activeGroup[activeUnitIndex].buffD = 4;
                                        }
                                    }
                                } else {
                                    int canUseSkill = 0;
                                    byte actionIndex3 = chooseAction(activeGroup[activeUnitIndex], (byte) 0);
                                    if (-1 != actionIndex3 && activeGroup[activeUnitIndex].maxMp >= actionTable[actionIndex3][0] * activeGroup[activeUnitIndex].stats[1] / 100) {
                                        canUseSkill = 1;
                                    }
                                    if (canUseSkill != 0) {
                                        // Helps an ally that is retreating (6). It prefers a
                                        // target in bytesA and casts only if that ally is also
                                        // inside the own-side reach bytesB; otherwise it walks
                                        // toward the ally (9).
                                        boolean bv4 = false;
                                        for (int index6 = 0; index6 < activeGroup[activeUnitIndex].bytesA.length; index6++) {
                                            if (activeGroup[activeUnitIndex].bytesA[index6] != -1) {
                                                if (activeGroup[activeUnitIndex].level == 2) {
                                                    if (activeGroup[activeUnitIndex].bytesA[index6] >= 16) {
                                                        friendlyGroup = this.actorsC;
                                                        animFrame = activeGroup[activeUnitIndex].bytesA[index6] - 16;
                                                    } else {
                                                        friendlyGroup = this.playerUnits;
                                                        animFrame = activeGroup[activeUnitIndex].bytesA[index6];
                                                    }
                                                } else if (activeGroup[activeUnitIndex].level == 1) {
                                                    friendlyGroup = this.actorsB;
                                                    animFrame = activeGroup[activeUnitIndex].bytesA[index6];
                                                }
                                                if (friendlyGroup[animFrame].buffC != 3 && friendlyGroup[animFrame].buffC != 4 && friendlyGroup[animFrame].state != -2
                                                        && friendlyGroup[animFrame].state != -1 && friendlyGroup[animFrame].buffD == 6) {
                                                    this.targetPosition = new int[]{friendlyGroup[animFrame].x / 24, friendlyGroup[animFrame].y / 24};
                                                    bv4 = true;
                                                    break;
                                                }
                                            }
                                        }
                                        if (bv4) {
                                            boolean bv5 = false;
                                            for (int index6 = 0; index6 < activeGroup[activeUnitIndex].bytesB.length; index6++) {
                                                if (activeGroup[activeUnitIndex].level == 2) {
                                                    if (activeGroup[activeUnitIndex].bytesB[index6] >= 16) {
                                                        friendlyGroup = this.actorsC;
                                                        animFrame = activeGroup[activeUnitIndex].bytesB[index6] - 16;
                                                    } else {
                                                        friendlyGroup = this.playerUnits;
                                                        animFrame = activeGroup[activeUnitIndex].bytesB[index6];
                                                    }
                                                } else if (activeGroup[activeUnitIndex].level == 1) {
                                                    friendlyGroup = this.actorsB;
                                                    animFrame = activeGroup[activeUnitIndex].bytesB[index6];
                                                }
                                                if (friendlyGroup[animFrame].buffC != 3 && friendlyGroup[animFrame].buffC != 4 && friendlyGroup[animFrame].state != -2
                                                        && friendlyGroup[animFrame].state != -1 && friendlyGroup[animFrame].buffD == 6) {
                                                    this.attackTargetPosition = new int[]{friendlyGroup[animFrame].x, friendlyGroup[animFrame].y};
                                                    // The helped ally is set to wait (4) so that no
                                                    // second unit aims at it.
                                                    friendlyGroup[animFrame].buffD = 4;
                                                    bv5 = true;
                                                    break;
                                                }
                                            }
                                            if (bv5) {
                                                activeGroup[activeUnitIndex].buffD = 7;
                                                this.attackValue = chooseAction(activeGroup[activeUnitIndex], (byte) 0);
                                            } else {
                                                activeGroup[activeUnitIndex].buffD = 9;
                                            }
                                        }
                                    }
                                }
                                if (activeGroup[activeUnitIndex].buffD == 0) {
                                    int canUseSkill = 0;
                                    byte actionChoice;
                                    if ((actionChoice = chooseAction(activeGroup[activeUnitIndex], (byte) 1)) != -1
                                            && activeGroup[activeUnitIndex].maxMp >= actionTable[actionChoice][0] * activeGroup[activeUnitIndex].stats[1] / 100) {
                                        canUseSkill = 1;
                                    }
                                    // Same pattern for allies held by buffA (2) with action kind
                                    // 1, giving intent 8.
                                    if (canUseSkill != 0) {
                                        boolean bv6 = false;
                                        for (int index5 = 0; index5 < activeGroup[activeUnitIndex].bytesA.length; index5++) {
                                            if (activeGroup[activeUnitIndex].bytesA[index5] != -1) {
                                                if (activeGroup[activeUnitIndex].level == 2) {
                                                    if (activeGroup[activeUnitIndex].bytesA[index5] >= 16) {
                                                        friendlyGroup = this.actorsC;
                                                        animFrame = activeGroup[activeUnitIndex].bytesA[index5] - 16;
                                                    } else {
                                                        friendlyGroup = this.playerUnits;
                                                        animFrame = activeGroup[activeUnitIndex].bytesA[index5];
                                                    }
                                                } else if (activeGroup[activeUnitIndex].level == 1) {
                                                    friendlyGroup = this.actorsB;
                                                    animFrame = activeGroup[activeUnitIndex].bytesA[index5];
                                                }
                                                if (friendlyGroup[animFrame].buffC != 3 && friendlyGroup[animFrame].buffC != 4 && friendlyGroup[animFrame].state != -2
                                                        && friendlyGroup[animFrame].state != -1 && friendlyGroup[animFrame].buffD == 2) {
                                                    this.targetPosition = new int[]{friendlyGroup[animFrame].x / 24, friendlyGroup[animFrame].y / 24};
                                                    bv6 = true;
                                                    break;
                                                }
                                            }
                                        }
                                        if (bv6) {
                                            boolean bv7 = false;
                                            for (int index5 = 0; index5 < activeGroup[activeUnitIndex].bytesB.length; index5++) {
                                                if (activeGroup[activeUnitIndex].level == 2) {
                                                    if (activeGroup[activeUnitIndex].bytesB[index5] >= 16) {
                                                        friendlyGroup = this.actorsC;
                                                        animFrame = activeGroup[activeUnitIndex].bytesB[index5] - 16;
                                                    } else {
                                                        friendlyGroup = this.playerUnits;
                                                        animFrame = activeGroup[activeUnitIndex].bytesB[index5];
                                                    }
                                                } else if (activeGroup[activeUnitIndex].level == 1) {
                                                    friendlyGroup = this.actorsB;
                                                    animFrame = activeGroup[activeUnitIndex].bytesB[index5];
                                                }
                                                if (friendlyGroup[animFrame].buffC != 3 && friendlyGroup[animFrame].buffC != 4 && friendlyGroup[animFrame].state != -2
                                                        && friendlyGroup[animFrame].state != -1 && friendlyGroup[animFrame].buffD == 2) {
                                                    this.attackTargetPosition = new int[]{friendlyGroup[animFrame].x, friendlyGroup[animFrame].y};
                                                    friendlyGroup[animFrame].buffD = 4;
                                                    bv7 = true;
                                                    break;
                                                }
                                            }
                                            if (bv7) {
                                                activeGroup[activeUnitIndex].buffD = 8;
                                                this.attackValue = chooseAction(activeGroup[activeUnitIndex], (byte) 1);
                                            } else {
                                                activeGroup[activeUnitIndex].buffD = 9;
                                            }
                                        }
                                    }
                                }

                                // Pick the best attack target among reachable units
                                byte bestTarget = -1;
                                byte bestSide = 0;
                                byte targetIndex = 0;
                                int bestPriority = 0;
                                int bestTargetHp = 0;
                                int bestOption = 0;
                                int bestMove = 0;
                                int bestDamage = 0;
                                int bestInReach = 0;
                                int bestUnitCount = 0;
                                int[] approachTile = null;
                                int resultOption = 3;
                                // Ranking rule: a killing blow gets priority 5 if direction is not
                                // -5 and 4 if it is. Otherwise the target left with the least hp
                                // is chosen (3). Ties go to the first target seen.
                                if (activeGroup[activeUnitIndex].buffD == 0) {
                                    for (int targetSlot = 0; targetSlot < activeGroup[activeUnitIndex].bytesD.length; targetSlot++) {
                                        if (activeGroup[activeUnitIndex].level == 1) {
                                            if (activeGroup[activeUnitIndex].bytesD[targetSlot] >= 16) {
                                                targetGroup = this.actorsC;
                                                targetIndex = (byte) (activeGroup[activeUnitIndex].bytesD[targetSlot] - 16);
                                            } else {
                                                targetGroup = this.playerUnits;
                                                targetIndex = activeGroup[activeUnitIndex].bytesD[targetSlot];
                                            }
                                        } else if (activeGroup[activeUnitIndex].level == 2) {
                                            targetGroup = this.actorsB;
                                            targetIndex = activeGroup[activeUnitIndex].bytesD[targetSlot];
                                        }
                                        if (targetGroup[targetIndex].buffC != 3 && targetGroup[targetIndex].buffC != 4 && targetGroup[targetIndex].state != -2
                                                && targetGroup[targetIndex].state != -1) {
                                            int attackDamage = 0;
                                            int inReach = 0;
                                            fillReach(new int[]{activeGroup[activeUnitIndex].x / 24, activeGroup[activeUnitIndex].y / 24}, terrainDefense(activeGroup[activeUnitIndex]), (byte) 3, activeGroup[activeUnitIndex].level);
                                            if (this.cachedMap != null && targetGroup[targetIndex].x / 24 >= mapOffsetX && targetGroup[targetIndex].x / 24 < mapOffsetX + this.cachedMap[0].length
                                                    && targetGroup[targetIndex].y / 24 >= enemyTotal && targetGroup[targetIndex].y / 24 < enemyTotal + this.cachedMap.length
                                                    && this.cachedMap[targetGroup[targetIndex].y / 24 - enemyTotal][targetGroup[targetIndex].x / 24 - mapOffsetX] != -100) {
                                                // computeDamage returns a change to hp, so it is
                                                // negated into a positive damage value here.
                                                attackDamage = -computeDamage(targetGroup[targetIndex], activeGroup[activeUnitIndex],
                                                        scoreMove(activeGroup[activeUnitIndex], new int[]{targetGroup[targetIndex].x / 24, targetGroup[targetIndex].y / 24}));
                                                inReach = 1;
                                            }
                                            // Unit type -2 does not try an approach move. The
                                            // others look for the nearest free tile from which the
                                            // target is in range.
                                            if (inReach == 0 && unitStats[attackRange[activeGroup[activeUnitIndex].kind][0]][7] != -2) {
                                                int closestDistance = Integer.MAX_VALUE;
                                                fillReach(new int[]{activeGroup[activeUnitIndex].x / 24, activeGroup[activeUnitIndex].y / 24}, (byte) activeGroup[activeUnitIndex].stats[4], (byte) 1,
                                                        activeGroup[activeUnitIndex].level);
                                                byte[][] actionMap = this.cachedMap;
                                                int actionCol = mapOffsetX;
                                                int actionRow = this.enemyTotal;
                                                if (actionMap != null) {
                                                    for (int tileRow = 0; tileRow < actionMap.length; tileRow++) {
                                                        for (int tileCol = 0; tileCol < actionMap[tileRow].length; tileCol++) {
                                                            if (actionMap[tileRow][tileCol] != -100 && ownMap[tileRow + actionRow][tileCol + actionCol] == -1) {
                                                                fillReach(new int[]{tileCol + actionCol, tileRow + actionRow}, terrainDefense(activeGroup[activeUnitIndex]), (byte) 3,
                                                                        activeGroup[activeUnitIndex].level);
                                                                if (this.cachedMap != null && targetGroup[targetIndex].x / 24 >= mapOffsetX
                                                                        && targetGroup[targetIndex].x / 24 < mapOffsetX + this.cachedMap[0].length
                                                                        && targetGroup[targetIndex].y / 24 >= enemyTotal
                                                                        && targetGroup[targetIndex].y / 24 < enemyTotal + this.cachedMap.length
                                                                        && this.cachedMap[targetGroup[targetIndex].y / 24 - enemyTotal][targetGroup[targetIndex].x / 24 - mapOffsetX] != -100) {
                                                                    attackDamage = -computeDamage(targetGroup[targetIndex], activeGroup[activeUnitIndex],
                                                                            scoreMove(activeGroup[activeUnitIndex],
                                                                            new int[]{targetGroup[targetIndex].x / 24, targetGroup[targetIndex].y / 24}));
                                                                    if (closestDistance > Math.abs(tileCol + actionCol - activeGroup[activeUnitIndex].x / 24)
                                                                            + Math.abs(tileRow + actionRow - activeGroup[activeUnitIndex].y / 24)) {
                                                                        closestDistance = Math.abs(tileCol + actionCol - activeGroup[activeUnitIndex].x / 24)
                                                                                + Math.abs(tileRow + actionRow - activeGroup[activeUnitIndex].y / 24);
                                                                        approachTile = new int[]{tileCol + actionCol, tileRow + actionRow};
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                            int skillDamage = 0;
                                            byte skillIndex;
                                            if ((skillIndex = chooseAction(activeGroup[activeUnitIndex], (byte) 2)) != -1) {
                                                fillReach(new int[]{activeGroup[activeUnitIndex].x / 24, activeGroup[activeUnitIndex].y / 24}, (byte) 4, (byte) 4, activeGroup[activeUnitIndex].level);
                                                if (this.cachedMap != null && targetGroup[targetIndex].x / 24 >= mapOffsetX && targetGroup[targetIndex].x / 24 < mapOffsetX + this.cachedMap[0].length
                                                        && targetGroup[targetIndex].y / 24 >= enemyTotal && targetGroup[targetIndex].y / 24 < enemyTotal + this.cachedMap.length
                                                        && this.cachedMap[targetGroup[targetIndex].y / 24 - enemyTotal][targetGroup[targetIndex].x / 24 - mapOffsetX] != -100
                                                        && activeGroup[activeUnitIndex].maxMp >= actionTable[skillIndex][0] * activeGroup[activeUnitIndex].stats[1] / 100) {
                                                    // Skill effect 0 or 9 rates as current mp. Effect 6
                                                    // counts as overwhelming only when the target has no
                                                    // buffA, and any other effect rates 0.
                                                    if (actionTable[skillIndex][2] != 0 && actionTable[skillIndex][2] != 9) {
                                                        if (actionTable[skillIndex][2] == 6 && targetGroup[targetIndex].buffA <= 0) {
                                                            skillDamage = Integer.MAX_VALUE;
                                                        }
                                                    } else {
                                                        skillDamage = activeGroup[activeUnitIndex].maxMp;
                                                    }
                                                    this.attackValue = skillIndex;
                                                }
                                            }
                                            int bestHit;
                                            if ((bestHit = skillDamage > attackDamage ? skillDamage : attackDamage) > 0) {
                                                // maxHp holds current hp here, so the hit kills the
                                                // target when maxHp + bestHit <= 0 in this sign
                                                // convention.
                                                if (targetGroup[targetIndex].maxHp + bestHit <= 0) {
                                                    if (targetGroup[targetIndex].direction != -5) {
                                                        // The current best is looked up again by its side
                                                        // and stored id. For side 1, ids of 16 and up are
                                                        // shifted back into actorsC.
                                                        if (bestTarget == -1 || (bestSide == 1 ? this.actorsB : bestSide == 0 ? this.playerUnits : this.actorsC)[activeGroup[activeUnitIndex].level
                                                                == 1 && bestTarget >= 16 ? bestTarget - 16 : (int) bestTarget].maxHp < targetGroup[targetIndex].maxHp) {
                                                            bestTarget = activeGroup[activeUnitIndex].bytesD[targetSlot];
                                                            bestSide = (byte) targetGroup[0].level;
                                                            this.targetPosition = approachTile;
                                                            bestInReach = inReach;
                                                            bestPriority = 5;
                                                            if (skillDamage > attackDamage) {
                                                                resultOption = 4;
                                                            } else {
                                                                resultOption = 3;
                                                            }
                                                            bestDamage = bestHit;
                                                        }
                                                    } else if (bestPriority < 4 && (bestTarget == -1 || (bestSide == 1 ? this.actorsB
                                                            : bestSide == 0 ? this.playerUnits : this.actorsC)[activeGroup[activeUnitIndex].level == 1 && bestTarget >= 16
                                                            ? bestTarget - 16 : (int) bestTarget].maxHp < targetGroup[targetIndex].maxHp)) {
                                                        bestTarget = activeGroup[activeUnitIndex].bytesD[targetSlot];
                                                        bestSide = (byte) targetGroup[0].level;
                                                        this.targetPosition = approachTile;
                                                        bestInReach = inReach;
                                                        bestPriority = 4;
                                                        if (skillDamage > attackDamage) {
                                                            resultOption = 4;
                                                        } else {
                                                            resultOption = 3;
                                                        }
                                                    }
                                                } else if (bestPriority <= 3 && (bestTarget == -1 || (bestSide == 1 ? this.actorsB
                                                        : bestSide == 0 ? this.playerUnits : this.actorsC)[activeGroup[activeUnitIndex].level == 1 && bestTarget >= 16
                                                        ? bestTarget - 16 : (int) bestTarget].maxHp - bestDamage > targetGroup[targetIndex].maxHp - bestHit)) {
                                                    bestTarget = activeGroup[activeUnitIndex].bytesD[targetSlot];
                                                    bestSide = (byte) targetGroup[0].level;
                                                    this.targetPosition = approachTile;
                                                    bestInReach = inReach;
                                                    bestPriority = 3;
                                                    bestDamage = bestHit;
                                                    if (skillDamage > attackDamage) {
                                                        resultOption = 4;
                                                    } else {
                                                        resultOption = 3;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    if (bestTarget != -1) {
                                        if (activeGroup[activeUnitIndex].level == 1) {
                                            if (bestTarget >= 16) {
                                                targetGroup = this.actorsC;
                                                targetIndex = (byte) (bestTarget - 16);
                                            } else {
                                                targetGroup = this.playerUnits;
                                                targetIndex = bestTarget;
                                            }
                                        } else if (activeGroup[activeUnitIndex].level == 2) {
                                            targetGroup = this.actorsB;
                                            targetIndex = bestTarget;
                                        }
                                        this.attackTargetPosition = new int[]{targetGroup[targetIndex].x, targetGroup[targetIndex].y};
                                        // 12 means skill, 11 means attack in place, and 10 means
                                        // move then attack.
                                        activeGroup[activeUnitIndex].buffD = resultOption == 4 ? (byte) 12 : bestInReach != 0 ? (byte) 11 : (byte) 10;
                                    }
                                }

                                if (activeGroup[activeUnitIndex].buffD == 0 || activeGroup[activeUnitIndex].buffD == 1) {
                                    activeGroup[activeUnitIndex].buffD = 0;
                                    boolean bv9 = false;
                                    this.attackValue = -1;
                                    byte actionChoice;
                                    // The buff skill (kind 4) is used only at full mp and with no
                                    // buffB active.
                                    if (activeGroup[activeUnitIndex].maxMp == activeGroup[activeUnitIndex].stats[1] && activeGroup[activeUnitIndex].buffB == 0
                                            && (actionChoice = chooseAction(activeGroup[activeUnitIndex], (byte) 4)) != -1) {
                                        this.attackValue = actionChoice;
                                        this.attackTargetPosition = new int[]{activeGroup[activeUnitIndex].x, activeGroup[activeUnitIndex].y};
                                        bv9 = true;
                                    }
                                    if (bv9) {
                                        activeGroup[activeUnitIndex].buffD = 13;
                                    }
                                }

                                if (activeGroup[activeUnitIndex].buffD == 0) {
                                    boolean bv10 = false;
                                    // Units with a set guard position (armor and range both
                                    // non-negative) go to rest only when in danger. Others go when
                                    // any threat is alive.
                                    if (activeGroup[activeUnitIndex].armor >= 0 && activeGroup[activeUnitIndex].range >= 0) {
                                        if (activeGroup[activeUnitIndex].level == 1) {
                                            targetGroup = this.playerUnits;
                                        } else if (activeGroup[activeUnitIndex].level == 2) {
                                            targetGroup = this.actorsB;
                                        }
                                        if (activeGroup[activeUnitIndex].maxHp != activeGroup[activeUnitIndex].stats[0] && activeGroup[activeUnitIndex].maxHp
                                                + computeDamage(activeGroup[activeUnitIndex], targetGroup[0], scoreMove(targetGroup[0], new int[]{activeGroup[activeUnitIndex].x / 24, activeGroup[activeUnitIndex].y / 24})) <= 0) {
                                            bv10 = true;
                                        }
                                    } else {
                                        bv10 = false;
                                        for (int index5 = 0; index5 < activeGroup[activeUnitIndex].bytesC.length; index5++) {
                                            if (activeGroup[activeUnitIndex].bytesC[index5] != -1) {
                                                if (activeGroup[activeUnitIndex].level == 1) {
                                                    if (activeGroup[activeUnitIndex].bytesC[index5] >= 16) {
                                                        targetGroup = this.actorsC;
                                                        targetIndex = (byte) (activeGroup[activeUnitIndex].bytesC[index5] - 16);
                                                    } else {
                                                        targetGroup = this.playerUnits;
                                                        targetIndex = activeGroup[activeUnitIndex].bytesC[index5];
                                                    }
                                                } else if (activeGroup[activeUnitIndex].level == 2) {
                                                    targetGroup = this.actorsB;
                                                    targetIndex = activeGroup[activeUnitIndex].bytesC[index5];
                                                }
                                                if (targetGroup[targetIndex].buffC != 3 && targetGroup[targetIndex].buffC != 4 && targetGroup[targetIndex].state != -2
                                                        && targetGroup[targetIndex].state != -1) {
                                                    bv10 = true;
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                    if (bv10) {
                                        boolean bv11 = false;
                                        fillReach(new int[]{activeGroup[activeUnitIndex].x / 24, activeGroup[activeUnitIndex].y / 24}, (byte) activeGroup[activeUnitIndex].stats[4], (byte) 1, activeGroup[activeUnitIndex].level);
                                        if (this.cachedMap != null) {
                                            loop22:
                                            for (int index5 = 0; index5 < this.cachedMap.length; index5++) {
                                                for (int index6 = 0; index6 < this.cachedMap[index5].length; index6++) {
                                                    if (this.cachedMap[index5][index6] != -100 && ownMap[index5 + this.enemyTotal][index6 + mapOffsetX] < 0
                                                            && otherMap[index5 + this.enemyTotal][index6 + mapOffsetX] < 0
                                                            && (terrainMap[index5 + this.enemyTotal][index6 + mapOffsetX] == 10 || terrainMap[index5 + this.enemyTotal][index6 + mapOffsetX] == 11)) {
                                                        this.targetPosition = new int[]{index6 + mapOffsetX, index5 + this.enemyTotal};
                                                        bv11 = true;
                                                        break loop22;
                                                    }
                                                }
                                            }
                                        }
                                        if (bv11) {
                                            activeGroup[activeUnitIndex].buffD = 9;
                                        }
                                    }
                                }
                                if (activeGroup[activeUnitIndex].buffD == 0) {
                                    if (activeGroup[activeUnitIndex].armor < 0 || activeGroup[activeUnitIndex].range < 0) {
                                        boolean bv12 = false;
                                        for (int index5 = 0; index5 < activeGroup[activeUnitIndex].bytesC.length; index5++) {
                                            if (activeGroup[activeUnitIndex].bytesC[index5] != -1) {
                                                if (activeGroup[activeUnitIndex].level == 1) {
                                                    if (activeGroup[activeUnitIndex].bytesC[index5] >= 16) {
                                                        targetGroup = this.actorsC;
                                                        targetIndex = (byte) (activeGroup[activeUnitIndex].bytesC[index5] - 16);
                                                    } else {
                                                        targetGroup = this.playerUnits;
                                                        targetIndex = activeGroup[activeUnitIndex].bytesC[index5];
                                                    }
                                                } else if (activeGroup[activeUnitIndex].level == 2) {
                                                    targetGroup = this.actorsB;
                                                    targetIndex = activeGroup[activeUnitIndex].bytesC[index5];
                                                }
                                                if (targetGroup[targetIndex].buffC != 3 && targetGroup[targetIndex].buffC != 4 && targetGroup[targetIndex].state != -2
                                                        && targetGroup[targetIndex].state != -1) {
                                                    bv12 = true;
                                                    break;
                                                }
                                            }
                                        }
                                        if (bv12) {
                                            activeGroup[activeUnitIndex].buffD = 9;
                                            fillReach(new int[]{activeGroup[activeUnitIndex].x / 24, activeGroup[activeUnitIndex].y / 24}, (byte) activeGroup[activeUnitIndex].stats[4], (byte) 1,
                                                    activeGroup[activeUnitIndex].level);
                                            if (this.cachedMap != null) {
                                                // Prefer free tiles far from living threats
                                                for (int index5 = 0; index5 < this.cachedMap.length; index5++) {
                                                    for (int index6 = 0; index6 < this.cachedMap[index5].length; index6++) {
                                                        if (ownMap[index5 + this.enemyTotal][index6 + mapOffsetX] == -1 && this.cachedMap[index5][index6] != -100) {
                                                            for (int index7 = 0; index7 < activeGroup[activeUnitIndex].bytesC.length; index7++) {
                                                                if (activeGroup[activeUnitIndex].bytesC[index7] != -1) {
                                                                    if (activeGroup[activeUnitIndex].level == 1) {
                                                                        if (activeGroup[activeUnitIndex].bytesC[index7] >= 16) {
                                                                            targetGroup = this.actorsC;
                                                                            animFrame = activeGroup[activeUnitIndex].bytesC[index7] - 16;
                                                                        } else {
                                                                            targetGroup = this.playerUnits;
                                                                            animFrame = activeGroup[activeUnitIndex].bytesC[index7];
                                                                        }
                                                                    } else if (activeGroup[activeUnitIndex].level == 2) {
                                                                        targetGroup = this.actorsB;
                                                                        animFrame = activeGroup[activeUnitIndex].bytesC[index7];
                                                                    }
                                                                    int index8;
                                                                    if (targetGroup[animFrame].buffC != 3 && targetGroup[animFrame].buffC != 4 && targetGroup[animFrame].state != -2
                                                                            && targetGroup[animFrame].state != -1 && (index8 = 100
                                                                            - scoreMove(targetGroup[0], new int[]{index6 + mapOffsetX, index5 + this.enemyTotal})
                                                                            - (Math.abs(targetGroup[animFrame].x / 24 - (index6 + mapOffsetX))
                                                                            + Math.abs(targetGroup[animFrame].y / 24 - (index5 + this.enemyTotal)))) > tileScore) {
                                                                        tileScore = index8;
                                                                        tempTarget = new int[]{index6 + mapOffsetX, index5 + this.enemyTotal};
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                                if (tempTarget != null) {
                                                    this.targetPosition = tempTarget;
                                                } else {
                                                    activeGroup[activeUnitIndex].buffD = 4;
                                                }
                                            }
                                        }
                                    } else if (activeGroup[activeUnitIndex].cooldown <= actionCounter) {
                                        this.targetPosition = new int[]{activeGroup[activeUnitIndex].armor, activeGroup[activeUnitIndex].range};
                                        activeGroup[activeUnitIndex].buffD = 9;
                                    }
                                }

                                // Units that are still undecided, or holding position (3), end as
                                // wait (4).
                                if (activeGroup[activeUnitIndex].buffD == 0 || activeGroup[activeUnitIndex].buffD == 3) {
                                    activeGroup[activeUnitIndex].buffD = 4;
                                }
                                int[] goalTile = this.targetPosition;
                                if (activeGroup[activeUnitIndex].buffD == 9) {
                                    boolean bv14 = false;
                                    if (this.targetPosition != null) {
                                        fillReach(new int[]{activeGroup[activeUnitIndex].x / 24, activeGroup[activeUnitIndex].y / 24}, (byte) activeGroup[activeUnitIndex].stats[4], (byte) 1, activeGroup[activeUnitIndex].level);
                                        if (this.cachedMap != null) {
                                            // Step to the reachable free tile closest to the goal
                                            int index5 = Math.abs(goalTile[0] - activeGroup[activeUnitIndex].x / 24) + Math.abs(goalTile[1] - activeGroup[activeUnitIndex].y / 24);
                                            for (int index6 = 0; index6 < this.cachedMap.length; index6++) {
                                                for (int index7 = 0; index7 < this.cachedMap[index6].length; index7++) {
                                                    if (this.cachedMap[index6][index7] != -100 && ownMap[index6 + this.enemyTotal][index7 + mapOffsetX] < 0
                                                            && otherMap[index6 + this.enemyTotal][index7 + mapOffsetX] == -1
                                                            && Math.abs(goalTile[0] - (index7 + mapOffsetX)) + Math.abs(goalTile[1] - (index6 + this.enemyTotal)) < index5) {
                                                        index5 = Math.abs(goalTile[0] - (index7 + mapOffsetX)) + Math.abs(goalTile[1] - (index6 + this.enemyTotal));
                                                        this.targetPosition = new int[]{index7 + mapOffsetX, index6 + this.enemyTotal};
                                                        bv14 = true;
                                                    }
                                                }
                                            }
                                            if (!bv14) {
                                                activeGroup[activeUnitIndex].buffD = 4;
                                            }
                                        }
                                    }
                                }
                            }
                            this.commandStartTick = frameCount;
                            break;
                        }
                        // Executes the plan by driving runStep. actionPhase moves forward through
                        // those calls, and each frame handles one step.
                        if (activeGroup[activeUnitIndex].buffC != 2 && activeGroup[activeUnitIndex].buffC != 4 && activeGroup[activeUnitIndex].buffC != 3
                                && activeGroup[activeUnitIndex].buffD != 2 && activeGroup[activeUnitIndex].state != -2 && activeGroup[activeUnitIndex].state != -1) {
                            switch (this.actionPhase) {
                                case 0:
                                    if (activeGroup[activeUnitIndex].buffD != 2) {
                                        runStep((byte) 0);
                                        switch (activeGroup[activeUnitIndex].buffD) {
                                            case 4:
                                                menuOption = 3;
                                                break;
                                            case 5:
                                            case 7:
                                            case 8:
                                            case 12:
                                            case 13:
                                                menuOption = 2;
                                                break;
                                            case 6:
                                            case 9:
                                            case 10:
                                                menuOption = 0;
                                                break;
                                            case 11:
                                                menuOption = 1;
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    // Puts the menu cursor on the chosen option; if the option is
                                    // not in activeOptions, the cursor stays where it was.
                                    for (int index6 = 0; index6 < this.activeOptions.length; index6++) {
                                        if (this.activeOptions[index6] == menuOption) {
                                            this.menuCursor = (byte) index6;
                                            break;
                                        }
                                    }
                                    runStep((byte) 1);
                                    if (menuOption == 2) {
                                        // animFrame is reused here as the index into animSequence
                                        // of the chosen skill.
                                        if (this.animSequence != null) {
                                            for (int index6 = 0; index6 < this.animSequence.length; index6++) {
                                                if (attackValue == this.animSequence[index6]) {
                                                    animFrame = index6;
                                                    break;
                                                }
                                            }
                                        }
                                        runStep((byte) 5);
                                    }
                                    break;
                                case 4:
                                    moveCursor(new int[]{targetPosition[0] * 24, targetPosition[1] * 24});
                                    runStep((byte) 2);
                                    effectStartFrame = frameCount;
                                    break;
                                case 6:
                                    switch (activeGroup[activeUnitIndex].buffD) {
                                        case 4:
                                        case 6:
                                        case 9:
                                            menuOption = 3;
                                            break;
                                        case 10:
                                            menuOption = 1;
                                            break;
                                        default:
                                            break;
                                    }
                                    for (int index6 = 0; index6 < this.activeOptions.length; index6++) {
                                        if (this.activeOptions[index6] == menuOption) {
                                            this.menuCursor = (byte) index6;
                                            break;
                                        }
                                    }
                                    runStep((byte) 1);
                                    break;
                                case 7:
                                    moveCursor(new int[]{attackTargetPosition[0], attackTargetPosition[1]});
                                    runStep((byte) 4);
                                    effectStartFrame = frameCount;
                                    break;
                                case 11:
                                    moveCursor(new int[]{attackTargetPosition[0], attackTargetPosition[1]});
                                    runStep((byte) 3);
                                    effectStartFrame = frameCount;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        // Reached when the unit can no longer act. The plan resets and control
                        // passes to the next unit, which can end the turn.
                        this.commandStartTick = -1;
                        this.activeUnitIndex++;
                        if (this.activeUnitIndex == activeGroup.length) {
                            this.activeUnitIndex = 0;
                            this.mapLoaded = 0;
                            if (phase == 12) {
                                phase = 13;
                                break;
                            }
                            if (phase == 9) {
                                phase = 10;
                            }
                        }
                    }
                    break;
                }
                return;
            case 15:
            case 17:
                // Waits 10 frames, clears the saved flags so the next level starts at full hp, and
                // saves.
                if (frameCount - lastActionFrame > 9) {
                    phase = 19;
                    for (int index2 = 0; index2 < this.playerUnits.length; index2++) {
                        this.playerUnits[index2].saved = false;
                    }
                    saveState((byte) 1);
                }
                return;
            case 16:
                if (frameCount - lastActionFrame > 9) {
                    saveState((byte) 1);
                    try {
                        // The level resource's first UTF string is skipped and the second is the
                        // level name. A read failure leaves levelName unchanged.
                        DataInputStream dataInputStream2 = ResourceLoader.openStream(new StringBuffer().append("/").append(board.level).toString());
                        dataInputStream2.readUTF();
                        this.levelName = dataInputStream2.readUTF();
                    } catch (Exception exception2) {
                    }
                    phase = 18;
                    return;
                }
                return;
            default:
                return;
        }

        // Shared action resolution for the player turn (6) and AI turns (9, 12)
        if (board.state != 1) {
            return;
        }
        // Turn limit: at 120 rounds the battle switches to phase 15.
        if (this.actionCounter >= 120) {
            phase = 15;
            lastActionFrame = frameCount;
        }
        switch (this.actionPhase) {
            case 5:
                // The move step ends only once the unit's pixel position matches the last path
                // node times 24.
                if (activeGroup[activeUnitIndex].x == movePath[movePath.length - 1][0] * 24 && activeGroup[activeUnitIndex].y == movePath[movePath.length - 1][1] * 24) {
                    updateOccupancy(activeGroup[activeUnitIndex]);
                    // The post-move menu offers attack only for unit types 0 or -1 that have a
                    // target in range.
                    if (hasReachableTarget(activeGroup[activeUnitIndex]) && (unitStats[attackRange[activeGroup[activeUnitIndex].kind][0]][7] == 0 || unitStats[attackRange[activeGroup[activeUnitIndex].kind][0]][7] == -1)) {
                        this.activeOptions = this.actionTable2[3];
                    } else {
                        this.activeOptions = this.actionTable2[2];
                    }
                    menuCursor = 0;
                    this.commandIndex = 0;
                    movePath = (byte[][]) null;
                    cachedMap = (byte[][]) null;
                    actionPhase = 6;
                }
                break;
            case 8:
                if (this.canMove) {
                    PlayerData[] targetGroup2 = this.actorsB;
                    switch (this.targetSides[0]) {
                        case 0:
                            targetGroup2 = this.playerUnits;
                            break;
                        case 1:
                            targetGroup2 = this.actorsB;
                            break;
                        case 2:
                            targetGroup2 = this.actorsC;
                            break;
                        default:
                            break;
                    }
                    int unitIndex2 = 0;
                    int unitIndex3 = 0;
                    int prevAttackerValue = activeGroup[activeUnitIndex].value;
                    for (int index2 = 0; index2 < this.attackOptions.length; index2++) {
                        attackOptions[index2] = 0;
                    }
                    // damageValues holds a change to hp, which is negative for damage. Reaching 0
                    // marks the target down (buffC 3) and sets saved, which halves its hp at the
                    // next level start.
                    targetGroup2[this.targetIndices[0]].maxHp += this.damageValues[0];
                    if (targetGroup2[this.targetIndices[0]].maxHp <= 0) {
                        targetGroup2[this.targetIndices[0]].maxHp = 0;
                        targetGroup2[this.targetIndices[0]].buffC = 3;
                        SoundManager.vibrate();
                        targetGroup2[this.targetIndices[0]].saved = true;
                        updateOccupancy(targetGroup2[this.targetIndices[0]]);
                        deathTick = frameCount;
                    } else if (targetGroup2[this.targetIndices[0]].level != 1) {
                        int prevDefenderValue = targetGroup2[this.targetIndices[0]].value;
                        targetGroup2[this.targetIndices[0]].addProgress(10, -this.damageValues[0] * 100 / targetGroup2[this.targetIndices[0]].stats[0], 0, activeGroup[activeUnitIndex].value / 100);
                        // A change in value / 100 is a level-up. It flags a slot in attackOptions
                        // and holds the battle in phase 9 so the effect is shown.
                        if (prevDefenderValue / 100 != targetGroup2[this.targetIndices[0]].value / 100) {
                            attackOptions[0] = 1;
                            computeUnitDefense(targetGroup2[this.targetIndices[0]]);
                            hitTick = frameCount;
                        }
                    }
                    if (activeGroup[activeUnitIndex].level != 1) {
                        activeGroup[activeUnitIndex].addProgress(40, -this.damageValues[0] * 100 / targetGroup2[this.targetIndices[0]].stats[0], targetGroup2[this.targetIndices[0]].maxHp <= 0 ? 10 : 0, targetGroup2[this.targetIndices[0]].value / 100);
                        if (prevAttackerValue / 100 != activeGroup[activeUnitIndex].value / 100) {
                            // Slot 4 is for the attacker, so attackOptions needs at least 5
                            // entries; the target slots come before it.
                            attackOptions[4] = 1;
                            computeUnitDefense(activeGroup[activeUnitIndex]);
                            hitTick = frameCount;
                        }
                    }
                    movePath = (byte[][]) null;
                    cachedMap = (byte[][]) null;
                    activeGroup[activeUnitIndex].buffC = 2;
                    actionPhase = 0;
                    for (int index2 = 0; index2 < this.attackOptions.length; index2++) {
                        if (attackOptions[index2] == 1) {
                            actionPhase = 9;
                            hitTick = frameCount;
                        }
                    }
                    if (actionPhase != 9) {
                        updateMode();
                    }
                }
                break;
            case 9:
                // The level-up display lasts 10 frames.
                if (frameCount - hitTick > 10) {
                    attackOptions = null;
                    targetIndices = null;
                    targetSides = null;
                    System.gc();
                    actionPhase = 0;
                    updateMode();
                }
                break;
            case 12:
                if (this.canMove && animSequence != null) {
                    switch (phase) {
                        case 6:
                            activeGroup = this.playerUnits;
                            break;
                        case 9:
                            activeGroup = this.actorsC;
                            break;
                        case 12:
                            activeGroup = this.actorsB;
                            break;
                        default:
                            break;
                    }
                    int unitIndex2 = 0;
                    int unitIndex3 = 0;
                    int prevAttackerValue = activeGroup[activeUnitIndex].value;
                    for (int index2 = 0; index2 < this.attackOptions.length; index2++) {
                        attackOptions[index2] = 0;
                    }
                    for (int index2 = 0; index2 < this.targetIndices.length; index2++) {
                        switch (targetSides[index2]) {
                            case 0:
                                targetGroup = this.playerUnits;
                                break;
                            case 1:
                                targetGroup = this.actorsB;
                                break;
                            case 2:
                                targetGroup = this.actorsC;
                                break;
                            default:
                                break;
                        }
                        int prevValue = targetGroup[targetIndices[index2]].value;
                        applySkill(targetGroup[targetIndices[index2]], activeGroup[activeUnitIndex], actionTable[animSequence[animFrame]], true);
                        if (targetGroup[targetIndices[index2]].maxHp > 0 && prevValue / 100 != targetGroup[targetIndices[index2]].value / 100) {
                            attackOptions[index2] = 1;
                            computeUnitDefense(targetGroup[targetIndices[index2]]);
                            hitTick = frameCount;
                        }
                    }
                    // The skill's mp is not deducted on a turn where the caster levels up.
                    if (prevAttackerValue / 100 != activeGroup[activeUnitIndex].value / 100) {
                        attackOptions[4] = 1;
                        computeUnitDefense(activeGroup[activeUnitIndex]);
                        hitTick = frameCount;
                    } else {
                        activeGroup[activeUnitIndex].maxMp -= activeGroup[activeUnitIndex].stats[1] * actionTable[animSequence[animFrame]][0] / 100;
                    }
                    animSequence = null;
                    movePath = (byte[][]) null;
                    cachedMap = (byte[][]) null;
                    activeGroup[activeUnitIndex].buffC = 2;
                    actionPhase = 0;
                    for (int index2 = 0; index2 < this.attackOptions.length; index2++) {
                        if (attackOptions[index2] == 1) {
                            actionPhase = 9;
                            hitTick = frameCount;
                        }
                    }
                    if (actionPhase != 9) {
                        updateMode();
                    }
                }
                break;
            case 19:
                saveState((byte) 2);
                actionPhase = 20;
                break;
            default:
                break;
        }
    }
}
