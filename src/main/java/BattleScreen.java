/**
 * Tactical battle screen: turn-based combat on a grid between the player's
 * warriors and the enemy units.
 */
public final class BattleScreen implements BattleUnitBase
{
    public GameState    board;
    public GameLoop     canvas;

    public int          scrollX;
    public int          scrollY;

    /** Screen dimensions */
    public int          screenWidth;
    public int          screenHeight;

    /** Animation frame counter */
    public int          frameCount;

    public int          mapLeft;
    public int          mapTop;

    /** Current action sub-step */
    public byte         actionPhase;
    public byte         commandIndex;
    public byte         targetIndex;
    public byte         targetSide;

    /** Command lists offered for a warrior, as indices into actionNames2 */
    public byte[][]     actionTable2        =
    {
        { 0, 2, 3, 4 },
        { 0, 1, 2, 3, 4 },
        { 3, 4 },
        { 1, 3, 4 },
    };

    /**
     * The order matters: actionTable2 refers to these names by position, so inserting or
     * reordering entries changes every menu built from it.
     */
    public String[]     actionNames2        =
    {
        "Move", "Attack", "Tricks", "Wait", "Status",
    };

    /**
     * This is the same array object as actionTable2[0], not a copy, so writing into activeOptions
     * also changes that table row.
     */
    public byte[]       activeOptions       = actionTable2[0];

    public String[]     menuItems           =
    {
        "Resume game", "Mini-map", "Mission", "Retreat", "Save", "End turn",
    };

    public String[]     helpTexts           =
    {
        "Press # to confirm.\nPress 0 to cancel.\n\nPress * to have the game menu. Select 'End turn' if all your warriors complete the tasks.",
        "Apply attack only if the enemy stands in your active sphere. The active sphere of an archor is 2 grids far from the target.",
        "Apply tricks on your warriors, the enemies and even on yourself! TP retrieved after the turn break.",
        "Select a warrior and press 0 to browse his brief status.",
        "Take a rest in villages.\nHP retrieved.",
        "Get leveled up once the EXP reaches 100.",
        "Knight becomes stronger against Dough,\nDough becomes stronger against Archer,\nArcher becomes stronger against Knight.",
    };

    /** Cursor position on the battleground */
    public int          cursorX;
    public int          cursorY;

    public int          activeUnitIndex;
    public int          actionCounter;
    public int          idleStartFrame;
    public byte         mapFlag;
    public int          effectStartFrame;
    public int[]        unitDrawOrder;
    public byte[]       codeBytes;
    public byte[][]     terrainMap;
    public byte[][]     blockGrid;
    public int          drawW;
    public int          drawH;
    public boolean      canMove;
    public byte         prevSubState;
    public byte[]       codeMirror;
    public byte[]       moveFlags;
    public int[]        dragX;
    public int[]        dragY;
    public int          enemyTotal;
    public byte[][]     attackMap;
    public byte[][]     altCells;

    /** Previous action for cancel/back */
    public byte         phase;

    /** Frame when action state last changed */
    public int          lastActionFrame;

    /** Frame when current command started */
    public int          commandStartTick;

    public int          stepTick;
    public int          hitTick;
    public int          animFrame;
    public byte         mapLoaded;
    public byte         moveStep;
    public byte         attackStep;
    public byte         trickStep;
    public int[]        dropLevel;
    public int          enemyCount;
    public int          colCount;
    public byte         turnSide            = 0;
    public byte         selectedSide;
    public int[]        cellSize;
    public int[]        sizeY;
    public byte[]       unitKinds;
    public String[]     unitNames;
    public byte[][]     frameData;
    public int[][]      frameIndices;
    public byte[][]     effectFrames;
    public String[]     terrainLabels;
    public byte[][]     attackRange;
    public String[]     effectLabels;
    public int[][]      unitStats;
    public byte[][]     attackTable;
    public byte[][]     defenseTable;
    public byte[][]     layerOne;
    public byte[]       trickCosts;
    public byte[]       trickRanges;
    public String[]     trickLabels;
    public byte[][]     actionTable;
    public String[]     actionNames;
    public String       levelName;
    public String       endingText;
    public byte         mapWidthTiles;
    public byte         mapHeightTiles;
    public int          mapOffsetX;
    public int          mapOffsetY;
    public int          maxX;
    public int          maxY;
    public short        turnNumber;
    public byte[][]     movePath;
    public short[][][]  tileLayers;
    public byte[][]     overlayGrid         = null;

    public PlayerData[] playerUnits;
    public PlayerData[] enemyUnits;
    public PlayerData[] bossUnits;
    public PlayerData[] allyUnits;

    public BattleScreen(GameLoop canvas, GameState gameState)
    {
        this.canvas     = canvas;
        board           = gameState;
        // The screen size is read once here; any later change to the screen size is not reflected
        // in screenWidth or screenHeight.
        screenWidth     = this.canvas.getScreen().getWidth();
        screenHeight    = this.canvas.getScreen().getHeight();
    }

    public final void resetSelection()
    {
        actionPhase         = 0;
        phase               = 0;
        // The time of this reset is stored from the current frameCount, so anything timed from
        // lastActionFrame starts over.
        lastActionFrame     = frameCount;
        // -1 marks that no command has started yet; frame counters never go negative.
        commandStartTick    = -1;
    }

    public final void checkPhase()
    {
        // Key code -7 is passed to handleKeyEvent only when board.state is not 6; in state 6 this
        // call does nothing.
        if (board.state != 6) handleKeyEvent(-7);
    }

    /** Recomputes a unit's stats for its kind and level and takes its maximum HP and TP from them */
    public final void computeUnitDefense(PlayerData unit)
    {
        // unit.value / 100 uses integer division, so a value of 250 passes 2 to scaledStats and 99
        // passes 0.
        unit.stats  = scaledStats(unit.kind, unit.value / 100);
        // Only the maxima are reset here; current HP and TP are not changed, so they can end up
        // above or below the new limits.
        unit.maxHp  = unit.stats[0];
        unit.maxMp  = unit.stats[1];
    }
}
