/**
 * Battle grid screen. Positions are in pixels and cells are 24 pixels square, so a cell index is a
 * pixel value divided by 24. In layerOne, -1 marks an empty cell, values below 16 index
 * playerUnits, and values of 16 and above index actorsC after subtracting 16. attackMap holds
 * actorsB indices, with -1 for an empty cell.
 */
public final class BattleScreen implements BattleUnitBase {
    public GameState board;
    public int scrollX;

    public byte mapLoaded;

    public int lastKey;
    public int activeUnitIndex;
    public byte enemyCount;
    public boolean canMove;

    public byte[][] cachedMap;


    public byte[] targetIndices;
    public byte[] targetSides;

    public byte phase;

    public byte prevSubState;
    public byte[] palette;
    public byte[] attackOptions;
    public PlayerData[] playerUnits;
    public PlayerData[] actorsB;
    public PlayerData[] actorsC;
    public byte[][] attackTable;
    public byte[][] terrainMap;
    public byte[][] actionTable;
    public byte[][] movePath;
    public int mapOffsetX;
    public byte actionMode;

    public byte[][] layerOne;
    public byte[][] attackMap;
    public int bonusValue;
    public byte actionPhase;


    public int dragX;
    public int frameCount;

    public int animFrame;

    public byte dirtyFlag;
    public byte menuCursor;
    public byte[][] attackRange;

    public int[][] unitStats;
    public byte[][] blockGrid;

    public byte[][] actionTable2 = {{0, 2, 3, 4}, {0, 1, 2, 3, 4}, {3, 4}, {1, 3, 4}};
    public byte[] activeOptions = actionTable2[0];
    public byte[][] defenseTable;
    public byte commandIndex;

    public int cursorY;

    public int cursorX;


    public int scrollY;

    public int height;

    public int enemyTotal;
    public int[] animSequence;
    public int lastActionFrame;
    public int selectedIndex;
    public int[] damageValues;


    // Handles one input step of the unit action flow, depending on the current phase.
    public final void runStep(final byte step) {
        PlayerData[] playerData = this.playerUnits;
        PlayerData[] enemyA = this.actorsB;
        byte[][] allyGrid = this.layerOne;
        byte[][] enemyGrid = this.attackMap;
        // Phase 6 acts with playerUnits, phase 9 with actorsC and phase 12 with actorsB. Phase 12
        // also swaps the ally and enemy grids. Any other phase keeps the defaults and leaves
        // actionMode unchanged.
        switch (this.phase) {
            case 9: {
                playerData = this.actorsC;
                this.actionMode = 2;
                break;
            }
            case 6: {
                this.actionMode = 0;
                break;
            }
            case 12: {
                playerData = this.actorsB;
                enemyA = this.playerUnits;
                allyGrid = this.attackMap;
                enemyGrid = this.layerOne;
                this.actionMode = 1;
                break;
            }
        }
        switch (step) {
            case 0: {
                boolean selected = false;
                switch (this.phase) {
                    case 6: {
                        // A playerUnits cell can be selected only if its index is below 16, buffC
                        // is 1, state is not -3 and buffA is not positive.
                        if (this.layerOne[this.cursorY / 24][this.cursorX / 24] != -1 && this.layerOne[this.cursorY / 24][this.cursorX / 24] < 16 && playerData[this.layerOne[this.cursorY / 24][this.cursorX / 24]].buffC == 1 && playerData[this.layerOne[this.cursorY / 24][this.cursorX / 24]].state != -3 && playerData[this.layerOne[this.cursorY / 24][this.cursorX / 24]].buffA <= 0) {
                            selected = true;
                            this.activeUnitIndex = this.layerOne[this.cursorY / 24][this.cursorX / 24];
                        }
                        break;
                    }
                    case 9: {
                        if (this.layerOne[this.cursorY / 24][this.cursorX / 24] >= 16) {
                            selected = true;
                            this.activeUnitIndex = this.layerOne[this.cursorY / 24][this.cursorX / 24] - 16;
                            break;
                        }
                        break;
                    }
                    case 12: {
                        if (this.attackMap[this.cursorY / 24][this.cursorX / 24] > -1) {
                            selected = true;
                            this.activeUnitIndex = this.attackMap[this.cursorY / 24][this.cursorX / 24];
                            break;
                        }
                        break;
                    }
                }
                if (selected) {
                    // The second option list includes option 1, the attack entry. It is offered
                    // only when at least one target lies inside the unit's attack reach.
                    if (this.hasReachableTarget(playerData[this.activeUnitIndex])) {
                        this.activeOptions = this.actionTable2[1];
                    } else {
                        this.activeOptions = this.actionTable2[0];
                    }
                    this.menuCursor = 0;
                    this.actionMode = 0;
                    this.actionPhase = 3;
                    break;
                }
                // When the cell holds no selectable unit, any occupant is shown instead. attackMap
                // is checked first, so it wins when both grids hold a unit on the same cell.
                if (this.attackMap[this.cursorY / 24][this.cursorX / 24] != -1 || this.layerOne[this.cursorY / 24][this.cursorX / 24] != -1) {
                    if (this.attackMap[this.cursorY / 24][this.cursorX / 24] != -1) {
                        this.targetIndices = new byte[]{this.attackMap[this.cursorY / 24][this.cursorX / 24]};
                        this.targetSides = new byte[]{1};
                        enemyA = this.actorsB;
                    } else if (this.layerOne[this.cursorY / 24][this.cursorX / 24] >= 16) {
                        this.targetIndices = new byte[]{(byte) (this.layerOne[this.cursorY / 24][this.cursorX / 24] - 16)};
                        this.targetSides = new byte[]{2};
                        enemyA = this.actorsC;
                    } else {
                        this.targetIndices = new byte[]{this.layerOne[this.cursorY / 24][this.cursorX / 24]};
                        this.targetSides = new byte[]{0};
                        enemyA = this.playerUnits;
                    }
                    this.animFrame = 0;
                    this.mapLoaded = 0;
                    this.enemyCount = 0;
                    // enemyCount is the number of thresholds in the unit's blockGrid row that
                    // value/100 reaches. For example, value 350 gives 3, so the row {1, 3, 5}
                    // yields 2.
                    final byte unitClass = this.attackRange[enemyA[this.targetIndices[0]].kind][0];
                    for (int i = 0; i < this.blockGrid[unitClass].length; ++i) {
                        if (enemyA[this.targetIndices[0]].value / 100 >= this.blockGrid[unitClass][i]) {
                            ++this.enemyCount;
                        }
                    }
                    this.actionPhase = 13;
                    break;
                }
                break;
            }
            case 1: {
                // The current sub-state is saved before the menu choice replaces it. The cached
                // reach and animation data are cleared, so stale data never leaks into the new
                // action.
                this.prevSubState = this.actionPhase;
                this.animSequence = null;
                this.cachedMap = null;
                switch (this.activeOptions[this.menuCursor]) {
                    case 4: {
                        this.targetIndices = new byte[]{(byte) this.activeUnitIndex};
                        // The side recorded here is the unit's level, not one of the fixed side
                        // codes 0, 1 or 2.
                        this.targetSides = new byte[]{playerData[this.activeUnitIndex].level};
                        this.animFrame = 0;
                        this.enemyCount = 0;
                        for (int j = 0; j < this.blockGrid[this.attackRange[playerData[this.targetIndices[0]].kind][0]].length; ++j) {
                            if (playerData[this.targetIndices[0]].value / 100 >= this.blockGrid[this.attackRange[playerData[this.targetIndices[0]].kind][0]][j]) {
                                ++this.enemyCount;
                            }
                        }
                        this.actionPhase = 13;
                        break;
                    }
                    case 0: {
                        // Movement reach uses stats[4] as the distance and fill mode 1.
                        this.fillReach(new int[]{playerData[this.activeUnitIndex].x / 24, playerData[this.activeUnitIndex].y / 24}, (byte) playerData[this.activeUnitIndex].stats[4], (byte) 1, playerData[this.activeUnitIndex].level);
                        this.actionPhase = 4;
                        break;
                    }
                    case 1: {
                        this.fillReach(new int[]{playerData[this.activeUnitIndex].x / 24, playerData[this.activeUnitIndex].y / 24}, this.terrainDefense(playerData[this.activeUnitIndex]), (byte) 3, playerData[this.activeUnitIndex].level);
                        this.actionPhase = 7;
                        // Put the cursor on the first enemy inside the attack range.
                        boolean cursorPlaced = false;
                        // cachedMap is a window onto the map. Its row 0 is map row enemyTotal and
                        // its column 0 is map column mapOffsetX. -100 marks a cell outside the
                        // reach.
                        for (int k = 0; k < this.cachedMap.length; ++k) {
                            for (int l = 0; l < this.cachedMap[k].length; ++l) {
                                if (this.cachedMap[k][l] != -100 && enemyGrid[this.enemyTotal + k][this.mapOffsetX + l] != -1) {
                                    this.moveCursor(new int[]{(this.mapOffsetX + l) * 24, (this.enemyTotal + k) * 24});
                                    cursorPlaced = true;
                                    break;
                                }
                            }
                            if (cursorPlaced) {
                                break;
                            }
                        }
                        break;
                    }
                    case 2: {
                        this.animFrame = 0;
                        this.mapLoaded = 0;
                        this.enemyCount = 0;
                        for (int i = 0; i < this.blockGrid[this.attackRange[playerData[this.activeUnitIndex].kind][0]].length; ++i) {
                            if (playerData[this.activeUnitIndex].value / 100 >= this.blockGrid[this.attackRange[playerData[this.activeUnitIndex].kind][0]][i]) {
                                ++this.enemyCount;
                            }
                        }
                        // The second pass must use the same test as the counting pass. Otherwise
                        // count would overrun or underfill animSequence.
                        this.animSequence = new int[this.enemyCount];
                        int count = 0;
                        for (int j = 0; j < this.blockGrid[this.attackRange[playerData[this.activeUnitIndex].kind][0]].length; ++j) {
                            if (playerData[this.activeUnitIndex].value / 100 >= this.blockGrid[this.attackRange[playerData[this.activeUnitIndex].kind][0]][j]) {
                                this.animSequence[count] = this.attackTable[this.attackRange[playerData[this.activeUnitIndex].kind][0]][j];
                                ++count;
                            }
                        }
                        this.dirtyFlag = -1;
                        this.actionPhase = 10;
                        break;
                    }
                    case 3: {
                        this.actionPhase = 0;
                        // buffC 2 marks the unit as having acted, and it ends the action flow.
                        playerData[this.activeUnitIndex].buffC = 2;
                        this.updateMode();
                        break;
                    }
                }
                break;
            }
            case 2: {
                this.movePath = null;
                // The destination must lie inside the reach window and be reached, meaning its
                // value is at least 0. It must also be empty in both unit grids.
                if (this.cursorY / 24 - this.enemyTotal >= 0 && this.cursorY / 24 - this.enemyTotal < this.cachedMap.length && this.cursorX / 24 - this.mapOffsetX >= 0 && this.cursorX / 24 - this.mapOffsetX < this.cachedMap[0].length && this.cachedMap[this.cursorY / 24 - this.enemyTotal][this.cursorX / 24 - this.mapOffsetX] >= 0 && this.layerOne[this.cursorY / 24][this.cursorX / 24] < 0 && this.attackMap[this.cursorY / 24][this.cursorX / 24] < 0) {
                    this.buildPath(playerData[this.activeUnitIndex], new int[]{this.cursorX, this.cursorY});
                    // movePath was cleared above and stays null when buildPath gets a cursor that
                    // is not on a cell boundary. The move then does not start.
                    if (this.movePath != null) {
                        // The starting pixel position is kept for the move animation phase.
                        this.dragX = playerData[this.activeUnitIndex].x;
                        this.bonusValue = playerData[this.activeUnitIndex].y;
                        this.actionPhase = 5;
                        break;
                    }
                    break;
                }
                break;
            }
            case 4: {
                // An attack needs a reached cell inside the window that holds a unit on the
                // opposing grid.
                if (this.cursorY / 24 - this.enemyTotal >= 0 && this.cursorY / 24 - this.enemyTotal < this.cachedMap.length && this.cursorX / 24 - this.mapOffsetX >= 0 && this.cursorX / 24 - this.mapOffsetX < this.cachedMap[0].length && this.cachedMap[this.cursorY / 24 - this.enemyTotal][this.cursorX / 24 - this.mapOffsetX] >= 0 && enemyGrid[this.cursorY / 24][this.cursorX / 24] >= 0) {
                    this.targetIndices = new byte[1];
                    this.targetSides = new byte[1];
                    this.attackOptions = new byte[5];
                    switch (this.phase) {
                        case 12: {
                            if (this.layerOne[this.cursorY / 24][this.cursorX / 24] >= 16) {
                                this.targetIndices[0] = (byte) (this.layerOne[this.cursorY / 24][this.cursorX / 24] - 16);
                                this.targetSides[0] = 2;
                                enemyA = this.actorsC;
                                this.actionMode = 1;
                                break;
                            }
                            this.targetIndices[0] = this.layerOne[this.cursorY / 24][this.cursorX / 24];
                            this.targetSides[0] = 0;
                            enemyA = this.playerUnits;
                            this.actionMode = 1;
                            break;
                        }
                        case 9: {
                            this.targetIndices[0] = this.attackMap[this.cursorY / 24][this.cursorX / 24];
                            this.targetSides[0] = 1;
                            enemyA = this.actorsB;
                            this.actionMode = 2;
                            break;
                        }
                        case 6: {
                            this.targetIndices[0] = this.attackMap[this.cursorY / 24][this.cursorX / 24];
                            this.targetSides[0] = 1;
                            enemyA = this.actorsB;
                            this.actionMode = 0;
                            break;
                        }
                    }
                    this.canMove = false;
                    this.damageValues = new int[1];
                    // Damage includes the positional percent modifier from scoreMove for the
                    // target cell.
                    this.damageValues[0] = this.computeDamage(enemyA[this.targetIndices[0]], playerData[this.activeUnitIndex], this.scoreMove(playerData[this.activeUnitIndex], new int[]{this.cursorX / 24, this.cursorY / 24}));
                    this.actionPhase = 8;
                    break;
                }
                break;
            }
            case 5: {
                if (this.animSequence == null || this.animSequence.length <= 0) {
                    break;
                }
                // The action cost is a percent of stats[1], taken from column 0. For example,
                // stats[1] 80 at 25 percent costs 20. When maxMp is lower, dirtyFlag records the
                // unaffordable entry and nothing else changes.
                if (playerData[this.activeUnitIndex].maxMp < playerData[this.activeUnitIndex].stats[1] * this.actionTable[this.animSequence[this.animFrame]][0] / 100) {
                    this.dirtyFlag = (byte) this.animFrame;
                    break;
                }
                // Column 1 selects the target shape. Shape 0 is a single cell with reach 4 and
                // fill mode 4. Shape 1 is a 2x2 area with reach 10 and fill mode 5.
                switch (this.actionTable[this.animSequence[this.animFrame]][1]) {
                    case 0: {
                        this.fillReach(new int[]{playerData[this.activeUnitIndex].x / 24, playerData[this.activeUnitIndex].y / 24}, (byte) 4, (byte) 4, playerData[this.activeUnitIndex].level);
                        break;
                    }
                    case 1: {
                        this.fillReach(new int[]{playerData[this.activeUnitIndex].x / 24, playerData[this.activeUnitIndex].y / 24}, (byte) 10, (byte) 5, playerData[this.activeUnitIndex].level);
                        break;
                    }
                }
                this.prevSubState = this.actionPhase;
                this.actionPhase = 11;
                break;
            }
            case 3: {
                int coveredCells = 0;
                int hitCount = 0;
                final byte[] hitIndices = new byte[4];
                final byte[] hitSides = new byte[4];
                final int[] hitDamage = new int[4];
                this.attackOptions = new byte[5];
                this.targetIndices = null;
                // Without a chosen skill sequence there is nothing to resolve. targetIndices stays
                // null.
                if (this.animSequence == null) {
                    break;
                }
                switch (this.actionTable[this.animSequence[this.animFrame]][1]) {
                    case 0: {
                        if (this.cursorY / 24 - this.enemyTotal >= 0 && this.cursorY / 24 - this.enemyTotal < this.cachedMap.length && this.cursorX / 24 - this.mapOffsetX >= 0 && this.cursorX / 24 - this.mapOffsetX < this.cachedMap[0].length && this.cachedMap[this.cursorY / 24 - this.enemyTotal][this.cursorX / 24 - this.mapOffsetX] != -100) {
                            this.actionMode = 0;
                            // Column 2 is the effect kind. Kinds 1 to 3 take their targets from
                            // the acting side's own grid, and the remaining listed kinds take them
                            // from the opposing grid.
                            switch (this.actionTable[this.animSequence[this.animFrame]][2]) {
                                case 0:
                                case 4:
                                case 5:
                                case 6:
                                case 7:
                                case 8:
                                case 9: {
                                    if (enemyGrid[this.cursorY / 24][this.cursorX / 24] >= 0) {
                                        this.targetIndices = new byte[1];
                                        this.targetSides = new byte[1];
                                        this.damageValues = new int[1];
                                        this.attackOptions = new byte[5];
                                        switch (this.phase) {
                                            case 12: {
                                                if (this.layerOne[this.cursorY / 24][this.cursorX / 24] >= 16) {
                                                    this.targetIndices[0] = (byte) (this.layerOne[this.cursorY / 24][this.cursorX / 24] - 16);
                                                    this.targetSides[0] = 2;
                                                    enemyA = this.actorsC;
                                                    break;
                                                }
                                                this.targetIndices[0] = this.layerOne[this.cursorY / 24][this.cursorX / 24];
                                                this.targetSides[0] = 0;
                                                enemyA = this.playerUnits;
                                                break;
                                            }
                                            case 6:
                                            case 9: {
                                                this.targetIndices[0] = this.attackMap[this.cursorY / 24][this.cursorX / 24];
                                                this.targetSides[0] = 1;
                                                enemyA = this.actorsB;
                                                break;
                                            }
                                        }
                                        this.damageValues[0] = this.computeDamage(enemyA[this.targetIndices[0]], playerData[this.activeUnitIndex], this.actionTable[this.animSequence[this.animFrame]], false);
                                    }
                                }
                                case 1:
                                case 2:
                                case 3: {
                                    if (allyGrid[this.cursorY / 24][this.cursorX / 24] >= 0) {
                                        this.targetIndices = new byte[1];
                                        this.targetSides = new byte[1];
                                        this.damageValues = new int[1];
                                        this.attackOptions = new byte[5];
                                        switch (this.phase) {
                                            case 6:
                                            case 9: {
                                                if (this.layerOne[this.cursorY / 24][this.cursorX / 24] >= 16) {
                                                    this.targetIndices[0] = (byte) (this.layerOne[this.cursorY / 24][this.cursorX / 24] - 16);
                                                    this.targetSides[0] = 2;
                                                    enemyA = this.actorsC;
                                                    break;
                                                }
                                                this.targetIndices[0] = this.layerOne[this.cursorY / 24][this.cursorX / 24];
                                                this.targetSides[0] = 0;
                                                enemyA = this.playerUnits;
                                                break;
                                            }
                                            case 12: {
                                                this.targetIndices[0] = this.attackMap[this.cursorY / 24][this.cursorX / 24];
                                                this.targetSides[0] = 1;
                                                enemyA = this.actorsB;
                                                break;
                                            }
                                        }
                                        this.damageValues[0] = this.computeDamage(enemyA[this.targetIndices[0]], playerData[this.activeUnitIndex], this.actionTable[this.animSequence[this.animFrame]], false);
                                    }
                                    break;
                                }
                            }
                            // targetIndices is non-null only when a target was found, which moves
                            // the flow to confirmation.
                            if (this.targetIndices != null) {
                                this.canMove = false;
                                this.actionPhase = 12;
                                break;
                            }
                            break;
                        }
                        break;
                    }
                    case 1: {
                        // Area action on the 2x2 block at the cursor; all four cells must be in range.
                        int cellX = this.cursorX / 24;
                        int cellY = this.cursorY / 24;
                        for (int corner = 0; corner < 4; ++corner) {
                            switch (corner) {
                                case 1: {
                                    cellX = this.cursorX / 24;
                                    cellY = this.cursorY / 24 + 1;
                                    break;
                                }
                                case 2: {
                                    cellX = this.cursorX / 24 + 1;
                                    cellY = this.cursorY / 24;
                                    break;
                                }
                                case 3: {
                                    cellX = this.cursorX / 24 + 1;
                                    cellY = this.cursorY / 24 + 1;
                                    break;
                                }
                            }
                            // A corner outside the window adds nothing to coveredCells, so the
                            // area action cannot be used near the window edge.
                            if (cellY - this.enemyTotal >= 0 && cellY - this.enemyTotal < this.cachedMap.length && cellX - this.mapOffsetX >= 0 && cellX - this.mapOffsetX < this.cachedMap[0].length) {
                                if (this.cachedMap[cellY - this.enemyTotal][cellX - this.mapOffsetX] >= 0) {
                                    ++coveredCells;
                                }
                                switch (this.actionTable[this.animSequence[this.animFrame]][2]) {
                                    case 0:
                                    case 4:
                                    case 5:
                                    case 6:
                                    case 7:
                                    case 8:
                                    case 9: {
                                        if (enemyGrid[cellY][cellX] >= 0) {
                                            switch (this.phase) {
                                                case 12: {
                                                    if (this.layerOne[cellY][cellX] >= 16) {
                                                        hitIndices[hitCount] = (byte) (this.layerOne[cellY][cellX] - 16);
                                                        hitSides[hitCount] = 2;
                                                        enemyA = this.actorsC;
                                                        break;
                                                    }
                                                    hitIndices[hitCount] = this.layerOne[cellY][cellX];
                                                    hitSides[hitCount] = 0;
                                                    enemyA = this.playerUnits;
                                                    break;
                                                }
                                                case 6:
                                                case 9: {
                                                    hitIndices[hitCount] = this.attackMap[cellY][cellX];
                                                    hitSides[hitCount] = 1;
                                                    enemyA = this.actorsB;
                                                    break;
                                                }
                                            }
                                            hitDamage[hitCount] = this.computeDamage(enemyA[hitIndices[hitCount]], playerData[this.activeUnitIndex], this.actionTable[this.animSequence[this.animFrame]], false);
                                            ++hitCount;
                                        }
                                    }
                                    case 1:
                                    case 2:
                                    case 3: {
                                        if (allyGrid[cellY][cellX] >= 0) {
                                            switch (this.phase) {
                                                case 6:
                                                case 9: {
                                                    if (this.layerOne[cellY][cellX] >= 16) {
                                                        hitIndices[hitCount] = (byte) (this.layerOne[cellY][cellX] - 16);
                                                        hitSides[hitCount] = 2;
                                                        enemyA = this.actorsC;
                                                        break;
                                                    }
                                                    hitIndices[hitCount] = this.layerOne[cellY][cellX];
                                                    hitSides[hitCount] = 0;
                                                    enemyA = this.playerUnits;
                                                    break;
                                                }
                                                case 12: {
                                                    hitIndices[hitCount] = this.attackMap[cellY][cellX];
                                                    hitSides[hitCount] = 1;
                                                    enemyA = this.actorsB;
                                                    break;
                                                }
                                            }
                                            hitDamage[hitCount] = this.computeDamage(enemyA[hitIndices[hitCount]], playerData[this.activeUnitIndex], this.actionTable[this.animSequence[this.animFrame]], false);
                                            ++hitCount;
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                        // The action needs all four corners in reach and at least one hit. The hit
                        // buffers hold at most four entries, one per corner.
                        if (coveredCells == 4 && hitCount > 0) {
                            this.targetIndices = new byte[hitCount];
                            this.targetSides = new byte[hitCount];
                            this.damageValues = new int[hitCount];
                            System.arraycopy(hitIndices, 0, this.targetIndices, 0, hitCount);
                            System.arraycopy(hitSides, 0, this.targetSides, 0, hitCount);
                            System.arraycopy(hitDamage, 0, this.damageValues, 0, hitCount);
                        }
                        if (this.targetIndices != null) {
                            this.canMove = false;
                            this.actionPhase = 12;
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            case 6: {
                switch (this.menuCursor) {
                    case 0: {
                        this.actionPhase = 0;
                        this.menuCursor = 0;
                        break;
                    }
                    case 1: {
                        this.actionPhase = 15;
                        break;
                    }
                    case 3: {
                        this.actionPhase = 18;
                        break;
                    }
                    case 4: {
                        this.actionPhase = 19;
                        break;
                    }
                    case 2: {
                        this.actionPhase = 17;
                        break;
                    }
                    case 5: {
                        this.mapLoaded = 0;
                        // Ending the turn moves phase 12 to 13, phase 9 to 10 and phase 6 to 7,
                        // and records the frame when it happened.
                        if (this.phase == 12) {
                            this.phase = 13;
                            this.lastActionFrame = this.frameCount;
                        } else if (this.phase == 9) {
                            this.phase = 10;
                            this.lastActionFrame = this.frameCount;
                        } else if (this.phase == 6) {
                            this.phase = 7;
                            this.lastActionFrame = this.frameCount;
                        }
                        this.actionPhase = 0;
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Reports whether the unit's attack reach from its current cell covers at least one unit on
     * the target grid.
     */
    public final boolean hasReachableTarget(final PlayerData unit) {
        // A level 1 unit looks for targets in layerOne, and any other level looks in attackMap.
        // The scan covers only the cachedMap window filled by fillReach, offset by enemyTotal and
        // mapOffsetX.
        final byte[][] targetGrid = (unit.level == 1) ? this.layerOne : this.attackMap;
        this.fillReach(new int[]{unit.x / 24, unit.y / 24}, this.terrainDefense(unit), (byte) 3, unit.level);
        for (int i = this.enemyTotal; i < this.cachedMap.length + this.enemyTotal; ++i) {
            for (int j = this.mapOffsetX; j < this.cachedMap[0].length + this.mapOffsetX; ++j) {
                if (this.cachedMap[i - this.enemyTotal][j - this.mapOffsetX] >= 0 && targetGrid[i][j] >= 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Moves the cursor to a pixel position while keeping its on-screen offset, by shifting the
     * scroll by the same amount.
     */
    public final void moveCursor(final int[] position) {
        // For example, a cursor at 48 with scroll 0 moved to 120 gives scroll 72, so the cursor
        // stays 48 pixels into the view.
        this.scrollX = position[0] - (this.cursorX - this.scrollX);
        this.scrollY = position[1] - (this.cursorY - this.scrollY);
        this.cursorX = position[0];
        this.cursorY = position[1];
    }

    /**
     * Attack reach taken from the unit's defenseTable row, indexed by a tier derived from
     * value/100. It returns 0 when the tier lies past the end of the row.
     */
    public final byte terrainDefense(final PlayerData unit) {
        byte range = 0;
        int tier = 0;
        for (int j = 0; j < this.palette.length; ++j) {
            // tier is one more than the last palette index that value/100 exceeds. With value 450
            // and palette {2, 4, 6}, tier is 2.
            if (unit.value / 100 > this.palette[j]) {
                tier = j + 1;
            }
        }
        if (tier < this.defenseTable[this.attackRange[unit.kind][0]].length) {
            range = this.defenseTable[this.attackRange[unit.kind][0]][tier];
        }
        return range;
    }

    // Percent modifier for a cell: +33 per adjacent ally, then -25% per adjacent enemy, minus the base 100.
    public final int scoreMove(final PlayerData unit, final int[] cell) {
        byte[][] allyGrid = this.layerOne;
        byte[][] enemyGrid = this.attackMap;
        // Level 1 counts attackMap as allies and layerOne as enemies. Every other level uses the
        // opposite pairing.
        switch (unit.level) {
            case 1: {
                allyGrid = this.attackMap;
                enemyGrid = this.layerOne;
                break;
            }
            case 2: {
                allyGrid = this.layerOne;
                enemyGrid = this.attackMap;
                break;
            }
        }
        int score = 0;
        // Only kinds whose unitStats column 7 is 0 get a modifier. All other kinds score 0.
        if (this.unitStats[this.attackRange[unit.kind][0]][7] == 0) {
            int allies = 0;
            // The acting unit's own id is excluded, with 16 added for level 2 to match its
            // encoding in the grid.
            if (cell[1] > 0 && allyGrid[cell[1] - 1][cell[0]] >= 0 && allyGrid[cell[1] - 1][cell[0]] != this.activeUnitIndex + ((unit.level == 2) ? 16 : 0)) {
                ++allies;
            }
            if (cell[1] < this.terrainMap.length - 1 && allyGrid[cell[1] + 1][cell[0]] >= 0 && allyGrid[cell[1] + 1][cell[0]] != this.activeUnitIndex + ((unit.level == 2) ? 16 : 0)) {
                ++allies;
            }
            if (cell[0] > 0 && allyGrid[cell[1]][cell[0] - 1] >= 0 && allyGrid[cell[1]][cell[0] - 1] != this.activeUnitIndex + ((unit.level == 2) ? 16 : 0)) {
                ++allies;
            }
            if (cell[0] < this.terrainMap[0].length - 1 && allyGrid[cell[1]][cell[0] + 1] >= 0 && allyGrid[cell[1]][cell[0] + 1] != this.activeUnitIndex + ((unit.level == 2) ? 16 : 0)) {
                ++allies;
            }
            // For example, 2 allies and 1 enemy give 166, then 166*75/100 = 124, then 24 after
            // subtracting 100. The score ranges from -100 with 4 enemies up to 132 with 4 allies
            // and no enemies.
            final int allyBonus = 100 * (100 + 33 * allies) / 100;
            int enemies = 0;
            if (cell[1] > 0 && enemyGrid[cell[1] - 1][cell[0]] >= 0) {
                ++enemies;
            }
            if (cell[1] < this.terrainMap.length - 1 && enemyGrid[cell[1] + 1][cell[0]] >= 0) {
                ++enemies;
            }
            if (cell[0] > 0 && enemyGrid[cell[1]][cell[0] - 1] >= 0) {
                ++enemies;
            }
            if (cell[0] < this.terrainMap[0].length - 1 && enemyGrid[cell[1]][cell[0] + 1] >= 0) {
                ++enemies;
            }
            score = allyBonus * (100 - 25 * enemies) / 100;
            score -= 100;
        }
        return score;
    }

    /**
     * Builds movePath from the unit to a pixel target, but only when the target lies on a cell
     * boundary.
     */
    public final void buildPath(final PlayerData unit, final int[] target) {
        if (target[0] % 24 == 0 && target[1] % 24 == 0) {
            final short maxSteps = unit.stats[4];
            // There is one slot per possible step. tracePath fills slots by depth, starting from
            // the target end.
            this.movePath = new byte[maxSteps][];
            this.tracePath(target, new int[]{unit.x, unit.y}, maxSteps, 0);
            final byte[][] rawPath = this.movePath;
            int count = 0;
            for (int i = 0; i < rawPath.length; ++i) {
                if (rawPath[i] != null) {
                    ++count;
                }
            }
            // Keep the filled steps in reverse order, so the path runs from the origin to the target.
            this.movePath = new byte[count][];
            int index = 0;
            for (int j = rawPath.length - 1; j >= 0; --j) {
                if (rawPath[j] != null) {
                    this.movePath[index] = rawPath[j];
                    ++index;
                }
            }
        }
    }

    // Records the cell at the given depth, then steps to a neighbouring reach cell until the origin is met.
    public final void tracePath(final int[] from, final int[] origin, final int maxSteps, final int depth) {
        if (from[0] == origin[0] && from[1] == origin[1]) {
            return;
        }
        this.movePath[depth] = new byte[]{(byte) (from[0] / 24), (byte) (from[1] / 24)};
        // Each step looks for the highest reach value from maxSteps down to depth+1, checking up,
        // down, left and right in that order. It follows the first match, and only one branch is
        // taken per step.
        for (int value = maxSteps; value >= depth + 1; --value) {
            if (from[1] / 24 - 1 - this.enemyTotal >= 0 && this.cachedMap[from[1] / 24 - 1 - this.enemyTotal][from[0] / 24 - this.mapOffsetX] == value) {
                this.tracePath(new int[]{from[0], from[1] - 24}, origin, maxSteps, depth + 1);
                break;
            }
            if (from[1] / 24 + 1 - this.enemyTotal < this.cachedMap.length && this.cachedMap[from[1] / 24 + 1 - this.enemyTotal][from[0] / 24 - this.mapOffsetX] == value) {
                this.tracePath(new int[]{from[0], from[1] + 24}, origin, maxSteps, depth + 1);
                break;
            }
            if (from[0] / 24 - 1 - this.mapOffsetX >= 0 && this.cachedMap[from[1] / 24 - this.enemyTotal][from[0] / 24 - 1 - this.mapOffsetX] == value) {
                this.tracePath(new int[]{from[0] - 24, from[1]}, origin, maxSteps, depth + 1);
                break;
            }
            if (from[0] / 24 + 1 - this.mapOffsetX >= this.cachedMap[0].length || this.cachedMap[from[1] / 24 - this.enemyTotal][from[0] / 24 + 1 - this.mapOffsetX] != value) {
                continue;
            }
            this.tracePath(new int[]{from[0] + 24, from[1]}, origin, maxSteps, depth + 1);
            break;
        }
    }
}
