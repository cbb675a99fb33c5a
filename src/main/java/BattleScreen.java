/*
 * Runs a turn-based battle on a 24-pixel tile grid between playerUnits (side 0), enemyUnits (side
 * 1) and allyUnits (side 2). update drives a phase machine that loads the level and then cycles
 * the player turn (6), ally turn (9) and enemy turn (12) through turn-end phases 8, 11 and 14,
 * where AI units plan intents and replay the player's runStep calls. onKeyPressed maps keys onto
 * those same calls. fillReach and fillCost build the shared reachMap window for moves, attacks,
 * tricks and paths, while playerLayer and enemyLayer hold per-tile unit ids. paint draws
 * everything and advances frameCount, which every timer reads.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;

/**
 * Tactical battle screen: turn-based combat on a grid between the player's
 * warriors and the enemy units.
 */
public final class BattleScreen implements Scene
{
    /**
     * Shared game state. This class reads and writes its state field (1 while the battle runs, 6
     * while the in-game menu is open), as well as level, difficulty, battle mode and the save
     * fields.
     */
    public GameState    gameState;
    /**
     * Scene owner, used for the screen size and for switchScene when the battle is left.
     */
    public GameLoop     game;

    /**
     * Pixel offset of the view into the map. moveCursor and updateCursorMovement shift it by the
     * same amount as cursorX and cursorY, so the cursor holds its place on screen while the map
     * scrolls under it.
     */
    public int          scrollX;
    public int          scrollY;

    /** Screen dimensions */
    public int          screenWidth;
    /**
     * Read once from the screen in the constructor. Bottom panels are placed from screenHeight,
     * for example the 59-pixel status strip and the 42-pixel terrain panel.
     */
    public int          screenHeight;

    /** Animation frame counter */
    public int          frameCount;

    /**
     * Goal box in tile coordinates from the level file, together with goalRight and goalBottom.
     * Objective -2 is met when a unit with missionRole -3 or -4 stands inside it, and all four
     * bounds are inclusive.
     */
    public int          goalLeft;
    public int          goalTop;

    /** Current action sub-step */
    public byte         actionPhase;
    /**
     * The command menu sets it to the direction key code (-4 for right, -3 for left) while it is
     * 0, and confirm resets it to 0. While it is 0, any key press also restarts effectStartFrame,
     * which slows the next cursor steps to half tiles.
     */
    public byte         commandIndex;

    /** Command lists offered for a warrior, as indices into commandNames */
    public byte[][]     commandLists        =
    {
        { 0, 2, 3, 4 },
        { 0, 1, 2, 3, 4 },
        { 3, 4 },
        { 1, 3, 4 },
    };

    /**
     * The order matters: commandLists refers to these names by position, so inserting or
     * reordering entries changes every menu built from it.
     */
    public String[]     commandNames        =
    {
        "Move", "Attack", "Tricks", "Wait", "Status",
    };

    /**
     * This is the same array object as commandLists[0], not a copy, so writing into activeOptions
     * also changes that table row.
     */
    public byte[]       activeOptions       = commandLists[0];

    /**
     * In-game menu labels. runStep step 6 maps menuCursor onto these positions: index 1 opens
     * actionPhase 15, 2 opens 17, 3 opens 18, 4 opens 19 and 5 ends the turn. Reordering the
     * labels changes what each entry does.
     */
    public String[]     menuItems           =
    {
        "Resume game", "Mini-map", "Mission", "Retreat", "Save", "End turn",
    };

    /**
     * Tutorial pages for phase 21. That phase is entered at the start of a player turn in
     * battleMode 0 on level 1 while turnNumber is at most the array length, so each added page
     * lengthens the tutorial by one turn.
     */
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

    /**
     * Index of the acting unit inside the group of the current phase. AI phases walk it from 0 to
     * the group length; the player sets it by selecting a unit through runStep step 0.
     */
    public int          activeUnitIndex;
    /**
     * Frame of the last key press or cursor motion. updateCursorMovement snaps a half-step back to
     * the grid once more than 3 frames have passed, and paint shows the terrain panel once more
     * than 25 have passed.
     */
    public int          idleStartFrame;
    /**
     * Win rule from the level file. Values -3, -2 and -1 select the mission checks in
     * checkObjectives, and a value of 0 or more is a turn count to survive.
     */
    public byte         objective;
    /**
     * Frame at which the current animation, move walk or key burst started. drawEffect and the
     * walk in paint count elapsed frames from it, and updateCursorMovement compares against it to
     * choose between half-tile and full-tile steps.
     */
    public int          effectStartFrame;
    /**
     * Per effect id, the drawing branch drawEffect uses (kinds 6 to 14). Read from the tables
     * resource and parallel to effectImages.
     */
    public byte[]       effectKinds;
    /**
     * Terrain id per tile, indexed [row][col]. Its dimensions bound every other grid: both
     * occupancy layers copy its shape, and fillReach clips its window to it.
     */
    public byte[][]     terrainMap;
    /**
     * Per class row, the minimum level (exp / 100) needed for the trick at the same position in
     * classTricks.
     */
    public byte[][]     trickLevels;
    /**
     * False while an attack or trick animation plays. paint sets it once the hit numbers have been
     * shown, and update's action phases 8 and 12 wait for it before applying results.
     */
    public boolean      effectDone;
    /**
     * actionPhase to return to when the player backs out of attack targeting or closes the status
     * view.
     */
    public byte         prevSubState;
    public byte[]       effectImages;
    /**
     * Map row that reachMap row 0 stands for. Each fillReach call sets it together with mapOffsetX
     * and reachMap, so readers must use the offsets from the same call that built the window.
     */
    public int          mapOffsetY;
    /**
     * Per tile, the enemyUnits index standing there, or -1 for none. updateOccupancy keeps it in
     * step with unit positions.
     */
    public byte[][]     enemyLayer;
    /**
     * Tile positions for the first startCells.length player units. They are applied at level
     * start, before any saved data is loaded.
     */
    public byte[][]     startCells;

    /** Battle phase: 6 the player's turn, 9 the allies', 12 the enemies'; 16 won, 15 and 17 lost */
    public byte         phase;

    /** Frame when action state last changed */
    public int          lastActionFrame;

    /** Frame when current command started */
    public int          commandStartTick;

    /**
     * Frame of the latest level-up. update's actionPhase 9 holds the battle until more than 10
     * frames have passed since it.
     */
    public int          hitTick;
    /**
     * Multi-use counter. It is the loading animation frame in phases 1 and 2, the page in the
     * status view, the index into trickList in the trick list and while a trick plays, and a
     * scratch unit index inside the AI loops.
     */
    public int          animFrame;
    /**
     * Visible row of the highlighted entry in the trick list's six-row window; animFrame holds the
     * absolute list index.
     */
    public byte         trickRow;
    /**
     * Columns and rows of the unit sprite sheet (image 4), read from the tables resource. A sprite
     * frame number is split into column frame % spriteGrid[0] and row frame / spriteGrid[0].
     */
    public int[]        spriteGrid;
    /**
     * Columns and rows of the terrain tile sheet (image 28), read from the tables resource.
     */
    public int[]        tileGrid;
    /**
     * Four bytes per terrain id: the move cost used by fillCost in mode 1, a percent bonus applied
     * to attack and defence in computeDamage, the tile index on image 28, and an overlay image
     * drawn over units (or -1 for none).
     */
    public byte[][]     terrainData;
    public int[][]      terrainEdges;
    /**
     * Four bytes per decoration group for image 40: source offsets x and y, then frame width and
     * height. effectPositions holds the map positions for each group.
     */
    public byte[][]     effectFrames;
    /**
     * Two bytes per unit kind: the class row used with unitStats, reachTable, classTricks and
     * trickLevels, and the sprite frame on image 4.
     */
    public byte[][]     kindData;
    /**
     * Eight values per class: base HP, TP, attack, defence and move, then the class it is weak
     * against (5), the attack effect id (6) and a behaviour code (7). The AI and scoreMove test
     * that code for 0, -1, -2 and -3.
     */
    public int[][]      unitStats;
    /**
     * Per class, the trickData indices of its tricks, paired by position with trickLevels.
     */
    public byte[][]     classTricks;
    /**
     * Per class, one reach code per tier. attackReach picks the tier, and fillReach turns the code
     * into a radius and a shape.
     */
    public byte[][]     reachTable;
    /**
     * Per tile, a playerUnits index, an allyUnits index plus 16, or -1 for none.
     */
    public byte[][]     playerLayer;
    /**
     * Four bytes per trick: a percent that is both the TP cost and the amount of the percent
     * heals, the target shape (0 for a single tile, 1 for a 2x2 block), the effect code handled by
     * applySkill, and the animation id for drawEffect.
     */
    public byte[][]     trickData;
    public String[]     trickTexts;
    public String       levelName;
    public String       endingText;
    /**
     * Map column that reachMap column 0 stands for; it pairs with mapOffsetY.
     */
    public int          mapOffsetX;
    public int          goalRight;
    public int          goalBottom;
    /**
     * Tiles of the current walk, from the first step to the destination, built by buildPath. The
     * walk in paint moves the unit one entry per frame.
     */
    public byte[][]     movePath;

    public PlayerData[] playerUnits;
    /**
     * Copies of the enemy records whose state is -4, taken in loadLevel. Their exp gets the same
     * difficulty scaling as enemyUnits at level start.
     */
    public PlayerData[] reinforcements;

    /**
     * Highlighted row in whichever list is open: activeOptions in the command menus, menuItems in
     * the game menu, or the row list of a menu page.
     */
    public byte menuCursor;
    /**
     * Direction key code from the latest press. updateCursorMovement clears it after one step, so
     * a single press moves the cursor once.
     */
    public int lastKey;
    /**
     * Key code held since the last press, cleared on release. paint keeps calling
     * updateCursorMovement, so a held direction keeps the cursor moving; the value 48 also turns
     * on the range preview of a hovered unit.
     */
    public int lastInput;
    /**
     * Direction kept while the cursor sits between tiles, so the step completes on the next frame
     * even after the key is released.
     */
    public int heldDirection;
    /**
     * Round counter that starts at 1 and is raised in phase 14. It drives the tutorial pages,
     * turn-limit objectives and guard timers, and the battle is forced to end at 120.
     */
    public byte turnNumber;
    /**
     * HP change per target of the pending action, parallel to targetIndices and targetSides;
     * negative values are damage.
     */
    public int[] damageValues;
    /**
     * Five flags for the pending action: slots 0 to 3 belong to targets and slot 4 to the acting
     * unit. Any flag set to 1 sends update to actionPhase 9 so the level-up is shown.
     */
    public byte[] levelUpFlags;
    /**
     * Map window built by fillReach: -100 marks a cell outside reach, and any other value is the
     * reach left on arrival. It stays set after use, and several methods read it right after
     * calling fillReach.
     */
    public byte[][] reachMap;
    /**
     * Side of the unit performing the current animated action: 0 player, 1 enemy, 2 ally.
     * drawEffect reads it to find the unit that projectiles start from.
     */
    public byte actingSide;
    /**
     * Indices into the target groups for the pending action or the status view; targetSides gives
     * the group each index belongs to.
     */
    public byte[] targetIndices;
    /**
     * Group of each target: 0 playerUnits, 1 enemyUnits, 2 allyUnits.
     */
    public byte[] targetSides;
    /**
     * Tile the AI unit is heading for: a rest tile, an approach tile, a guard post or an ally. It
     * is later narrowed to the step reachable this turn.
     */
    public int[] targetPosition;
    /**
     * Pixel position of the unit the AI will attack or help, or the unit's own position for
     * self-targeted tricks.
     */
    public int[] attackTargetPosition;
    /**
     * trickData index the AI picked. The AI step finds its position in trickList and sets
     * animFrame from it before the trick is used.
     */
    public int plannedTrick;
    /**
     * Frame of the latest knockout. paint raises a downed unit's marker over the first 4 frames
     * after it and changes turnState 3 to 4 once more than 10 frames have passed.
     */
    public int deathTick;
    /**
     * Number of tricks the shown or acting unit has unlocked. It bounds the trick list and the
     * pages of the status view.
     */
    public byte trickCount;
    /**
     * Row of the in-game menu (0 to 2) while gameState.state is 6. Otherwise it is the phase saved
     * before leaving for another scene, which phase 2 restores.
     */
    public byte colCount;
    /**
     * Index in trickList of the trick just refused for lack of TP, or -1. It is reset on each key
     * in the trick list.
     */
    public byte unaffordableTrick;
    /**
     * trickData indices of the tricks open to the acting unit, built by runStep step 1. It is null
     * when no trick list is open.
     */
    public int[] trickList;
    /**
     * Pixel position before the last move, together with moveFromY. Backing out of the follow-up
     * menu puts the unit back there.
     */
    public int moveFromX;
    public int moveFromY;
    /**
     * Stored in header byte 9 of the save and read back for slots other than 1; reset to 0 at
     * level start.
     */
    public byte cancelCount = 0;
    /**
     * Number of levels in battleMode 0. Finishing a level numbered below this count starts the
     * next one.
     */
    public byte levelCount;
    /**
     * Level thresholds for attack tiers; attackReach counts how many of them exp / 100 reaches.
     */
    public byte[] reachLevels;
    public String[] terrainNames;
    public String[] kindNames;
    public String[] classNames;
    public String[] trickNames;
    public byte exitMode;
    /**
     * Level difficulty figure. levelRating / 10 is the exp floor for new player units and the
     * reference that enemies are scaled against.
     */
    public short levelRating;
    /**
     * Pixel positions of map decorations, one array per effectFrames group.
     */
    public short[][][] effectPositions;
    public PlayerData[] enemyUnits;
    public PlayerData[] allyUnits;

    /**
     * Takes the screen size and calls loadState(1). On first run that creates the record store
     * with default records. Otherwise it reads the header of record 2, and no unit data is read
     * because playerUnits is still null.
     */
    public BattleScreen(GameLoop game, GameState gameState)
    {
        this.game       = game;
        this.gameState  = gameState;
        screenWidth     = this.game.getScreen().getWidth();
        screenHeight    = this.game.getScreen().getHeight();
        loadState((byte) 1);
    }

    /**
     * Resets to phase 0 so the next update starts loading again. commandStartTick -1 means no AI
     * unit has been planned yet.
     */
    public final void onEnter()
    {
        actionPhase         = 0;
        phase               = 0;
        lastActionFrame     = frameCount;
        commandStartTick    = -1;
    }

    /**
     * Passes through onKeyPressed(-7), which in phase 6 with state 1 opens the in-game menu (state
     * 6) and stops all sounds.
     */
    public final void suspend()
    {
        // Key code -7 is passed to onKeyPressed only when gameState.state is not 6; in state 6 this
        // call does nothing.
        if (gameState.state != 6) onKeyPressed(-7);
    }

    /** Recomputes a unit's stats for its kind and level and refills its HP and TP to them */
    public final void recomputeStats(PlayerData unit)
    {
        // unit.exp / 100 uses integer division, so an exp of 250 passes 2 to scaledStats and 99
        // passes 0.
        unit.stats  = scaledStats(unit.kind, unit.exp / 100);
        // Current HP and TP are set to the new maxima, so this is also a full heal.
        unit.hp  = unit.stats[0];
        unit.mp  = unit.stats[1];
    }

    /**
     * Advances the battle by one step. The first switch picks the acting group, its targets and
     * the two occupancy layers for the AI phases, and the second switch runs the phase machine.
     * Phases 6, 9 and 12 fall through to the shared resolution at the end, which finishes moves,
     * attacks, tricks and level-up pauses.
     */
    public final void update() {
        PlayerData[] activeGroup = this.playerUnits;
        PlayerData[] targetGroup = this.enemyUnits;
        PlayerData[] friendlyGroup = this.playerUnits;
        // The turn-end phases reassign enemyGroup to the group whose turn just ended; that group
        // then gets its end-of-turn recovery and is reset to waiting.
        PlayerData[] enemyGroup = this.allyUnits;
        byte[][] ownMap = playerLayer;
        byte[][] otherMap = enemyLayer;
        int unitIndex = 0;

        // Phase 9 runs allyUnits and phase 12 runs enemyUnits against playerUnits. The occupancy maps
        // swap with the side, so ownMap is always the acting side's layer.
        switch (phase) {
            case 9:
                activeGroup = this.allyUnits;
                friendlyGroup = this.allyUnits;
                break;
            case 12:
                activeGroup = this.enemyUnits;
                targetGroup = this.playerUnits;
                friendlyGroup = this.enemyUnits;
                ownMap = enemyLayer;
                otherMap = playerLayer;
                break;
            default:
                break;
        }

        switch (phase) {
            // Phase 0 only resets the loading animation and moves on; the level itself is loaded
            // in phase 1 on the next call.
            case 0:
                animFrame = 0;
                phase = 1;
                return;
            case 1:
                // gameState.state 4 and 5 return to a battle already in memory. Loading is
                // skipped, and phase 2 restores the phase kept in colCount.
                if (gameState.state != 4 && gameState.state != 5) {
                    // The old level's map and unit arrays are released before gc, so the new
                    // level's data does not have to fit alongside them.
                    terrainMap = null;
                    this.playerUnits = null;
                    this.allyUnits = null;
                    this.enemyUnits = null;
                    System.gc();
                    // loadTables must run before loadLevel, because loadLevel sizes
                    // effectPositions from effectFrames.
                    loadTables();
                    loadLevel(gameState.level);
                    cancelCount = 0;
                    turnNumber = 1;

                    // Both occupancy layers copy terrainMap's shape and start with -1 in every
                    // cell.
                    playerLayer = new byte[terrainMap.length][];
                    for (int levelIndex = 0; levelIndex < playerLayer.length; levelIndex++) {
                        playerLayer[levelIndex] = new byte[terrainMap[levelIndex].length];
                        for (int playerIndex = 0; playerIndex < playerLayer[0].length; playerIndex++) {
                            playerLayer[levelIndex][playerIndex] = -1;
                        }
                    }

                    enemyLayer = new byte[terrainMap.length][];
                    for (int levelIndex = 0; levelIndex < enemyLayer.length; levelIndex++) {
                        enemyLayer[levelIndex] = new byte[terrainMap[levelIndex].length];
                        for (int playerIndex = 0; playerIndex < enemyLayer[0].length; playerIndex++) {
                            enemyLayer[levelIndex][playerIndex] = -1;
                        }
                    }

                    // Tile coordinates are scaled by 24 to pixels. startCells must not have more
                    // entries than playerUnits.
                    for (int i = 0; i < startCells.length; i++) {
                        this.playerUnits[i].x = startCells[i][0] * 24;
                        this.playerUnits[i].y = startCells[i][1] * 24;
                    }
                    // saveFlag 1 means a save exists, so the player units read their saved data
                    // from record 2 over the level's defaults.
                    if (gameState.saveFlag == 1) {
                        loadState((byte) 1);
                    }
                    // averageLevel first holds the sum of player exp. It is divided by
                    // playerUnits.length where it is used below.
                    int averageLevel = 0;
                    for (int i = 0; i < this.playerUnits.length; i++) {
                        // slot is set to the array index. It is the unit's id in the occupancy
                        // layers and in the AI mark arrays.
                        this.playerUnits[i].slot = (byte) i;
                        // Units out of play (turnState 4) stay out; every other unit is ready to
                        // act (1) for the first player turn.
                        if (this.playerUnits[i].turnState != 4) {
                            this.playerUnits[i].turnState = 1;
                        }
                        // On turn 0, and for units in state -6 that fall below the floor, exp is
                        // raised to levelRating / 10.
                        if (gameState.saveFlag == 0 || this.playerUnits[i].state == -6 && this.playerUnits[i].exp < levelRating / 10) {
                            this.playerUnits[i].exp = levelRating / 10;
                        }
                        recomputeStats(this.playerUnits[i]);
                        // A unit marked dead starts at half of stats[0]. For example, stats[0] =
                        // 80 gives hp 40, and the flag is then cleared.
                        this.playerUnits[i].hp = this.playerUnits[i].stats[0] / (this.playerUnits[i].dead ? 2 : 1);
                        averageLevel += this.playerUnits[i].exp;
                        this.playerUnits[i].dead = false;
                    }

                    // Difficulty shifts enemy exp: 0 gives -200, 2 gives +100, 3 gives +200, and
                    // any other difficulty leaves it unchanged.
                    int levelBalanceOffset = 0;
                    switch (gameState.savedDifficulty) {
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
                    // Enemies start waiting (turnState 0); a turn-end phase readies them when
                    // their turn comes.
                    for (int i = 0; i < this.enemyUnits.length; i++) {
                        this.enemyUnits[i].slot = (byte) i;
                        if (this.enemyUnits[i].turnState != 4) {
                            this.enemyUnits[i].turnState = 0;
                        }
                        // Enemies are scaled by how far the player average is above the seed
                        // floor. For example, an average of 500 with levelRating 3000 and
                        // difficulty 2 gives +100 for the gap (500 - 300) plus 100 more, so +200.
                        // Negative results are clamped to 0 below.
                        this.enemyUnits[i].exp = this.enemyUnits[i].exp + (averageLevel / this.playerUnits.length - levelRating / 10) + levelBalanceOffset;
                        if (this.enemyUnits[i].exp < 0) {
                            this.enemyUnits[i].exp = 0;
                        }
                        recomputeStats(this.enemyUnits[i]);
                        // nearAllies is indexed by enemy slot, and nearFoes by player slot or by
                        // ally slot plus 16, which are the ids updateOccupancy writes.
                        this.enemyUnits[i].nearAllies = new byte[this.enemyUnits.length];
                        // Indices 16 and up in these lists address allyUnits, so the list needs 16
                        // extra slots beyond the allyUnits count.
                        this.enemyUnits[i].nearFoes = new byte[16 + this.allyUnits.length];
                    }
                    // Reinforcement copies get only the exp scaling here; this loop sets neither
                    // their stats nor their mark arrays.
                    for (int i = 0; i < this.reinforcements.length; i++) {
                        this.reinforcements[i].exp = this.reinforcements[i].exp + (averageLevel / this.playerUnits.length - levelRating / 10) + levelBalanceOffset;
                        if (this.reinforcements[i].exp < 0) {
                            this.reinforcements[i].exp = 0;
                        }
                    }
                    // allyUnits gets no difficulty offset and is not clamped at 0, unlike the other
                    // two hostile groups.
                    for (int i = 0; i < this.allyUnits.length; i++) {
                        this.allyUnits[i].slot = (byte) i;
                        this.allyUnits[i].turnState = 0;
                        this.allyUnits[i].exp = this.allyUnits[i].exp + (averageLevel / this.playerUnits.length - levelRating / 10);
                        recomputeStats(this.allyUnits[i]);
                        // Allies mirror the enemy layout: nearAllies holds player slots and ally
                        // slots plus 16, and nearFoes holds enemy slots.
                        this.allyUnits[i].nearAllies = new byte[16 + this.allyUnits.length];
                        this.allyUnits[i].nearFoes = new byte[this.enemyUnits.length];
                    }

                    // gameState.state 3 loads the full battle from record 1, including enemies and
                    // allies, over the values set above.
                    if (gameState.state == 3) {
                        loadState((byte) 2);
                    }
                    // Marks start at -1 (not in range). updateOccupancy then places every unit and
                    // sets the marks of units within moveRange.
                    for (int i = 0; i < this.enemyUnits.length; i++) {
                        for (int k = 0; k < this.enemyUnits[i].nearFoes.length; k++) {
                            this.enemyUnits[i].nearFoes[k] = -1;
                        }
                        for (int k = 0; k < this.enemyUnits[i].nearAllies.length; k++) {
                            this.enemyUnits[i].nearAllies[k] = -1;
                        }
                    }
                    for (int i = 0; i < this.allyUnits.length; i++) {
                        for (int k = 0; k < this.allyUnits[i].nearFoes.length; k++) {
                            this.allyUnits[i].nearFoes[k] = -1;
                        }
                        for (int k = 0; k < this.allyUnits[i].nearAllies.length; k++) {
                            this.allyUnits[i].nearAllies[k] = -1;
                        }
                    }
                    // Placing each unit writes its id into its layer; units that are down or out
                    // of play are left off.
                    for (int i = 0; i < this.playerUnits.length; i++) {
                        updateOccupancy(this.playerUnits[i]);
                    }
                    for (int i = 0; i < this.enemyUnits.length; i++) {
                        updateOccupancy(this.enemyUnits[i]);
                    }
                    for (int i = 0; i < this.allyUnits.length; i++) {
                        updateOccupancy(this.allyUnits[i]);
                    }

                    // The cursor starts centred in the area above the 59-pixel status strip.
                    // moveCursor then scrolls the map so the first player unit lies under it.
                    cursorX = (screenWidth - 24) / 2;
                    this.cursorY = (this.screenHeight - 59 - 24) / 2;
                    this.scrollX = 0;
                    this.scrollY = 0;
                    this.actionPhase = 0;
                    moveCursor(new int[]{this.playerUnits[0].x, this.playerUnits[0].y});
                    // Saves slot 1 at once, which writes the scaled player data to record 2.
                    saveState((byte) 1);
                }
                phase = 2;
                return;
            case 2:
                // paint raises animFrame during phases 1 and 2, so this waits until more than 16
                // loading frames have been drawn.
                if (animFrame > 16) {
                    if (gameState.state != 4 && gameState.state != 5) {
                        SoundManager.playSound(1, true);
                        // battleMode 0 opens the phase 3 screen, which waits for confirm; other
                        // modes go straight to phase 4 with actionPhase 15.
                        if (gameState.battleMode == 0) {
                            phase = 3;
                        } else {
                            phase = 4;
                            actionPhase = 15;
                        }
                    } else {
                        // Returning from another scene resumes the phase kept in colCount, with
                        // sound 2 on the enemy turn and sound 1 otherwise.
                        phase = colCount;
                        if (phase == 12) {
                            SoundManager.playSound(2, true);
                        } else {
                            SoundManager.playSound(1, true);
                        }
                    }
                    lastActionFrame = frameCount;
                    // State 1 marks the battle as running, and paint advances frameCount only in
                    // this state.
                    gameState.state = 1;
                    return;
                }
                return;
            // The player turn has no work of its own here; it breaks out to the shared action
            // resolution after this switch.
            case 6:
                break;
            // Turn-end phases: 8 follows the player turn, 11 the ally turn and 14 the enemy turn.
            // Each one saves, gives the group that just ended its recovery, plans the next group's
            // AI and then starts that group's turn.
            case 8:
            case 11:
            case 14:
                // lastActionFrame restarts here, so overlay 7 and the 8-frame AI step delay both
                // count from the turn change.
                lastActionFrame = frameCount;
                saveState((byte) 1);
                switch (phase) {
                    case 8:
                        // With no allies the ally turn is skipped, so the enemies plan and act
                        // straight after the player.
                        if (this.allyUnits.length == 0) {
                            activeGroup = this.enemyUnits;
                            targetGroup = this.playerUnits;
                            ownMap = enemyLayer;
                            otherMap = playerLayer;
                            SoundManager.playSound(2, true);
                        } else {
                            activeGroup = this.allyUnits;
                            targetGroup = this.enemyUnits;
                            ownMap = playerLayer;
                            otherMap = enemyLayer;
                        }
                        enemyGroup = this.playerUnits;
                        break;
                    case 11:
                        enemyGroup = this.allyUnits;
                        activeGroup = this.enemyUnits;
                        targetGroup = this.playerUnits;
                        ownMap = enemyLayer;
                        otherMap = playerLayer;
                        SoundManager.playSound(2, true);
                        break;
                    case 14:
                        // turnNumber rises only when the enemy turn ends, so one round spans the
                        // player, ally and enemy turns.
                        turnNumber++;
                        enemyGroup = this.enemyUnits;
                        activeGroup = this.playerUnits;
                        break;
                    default:
                        break;
                }

                // Turn-end recovery; terrain 10 and 11 restores extra hp and mp
                for (int i = 0; i < enemyGroup.length; i++) {
                    if (enemyGroup[i].turnState != 3 && enemyGroup[i].turnState != 4 && enemyGroup[i].state != -2 && enemyGroup[i].state != -1) {
                        if (terrainMap[enemyGroup[i].y / 24][enemyGroup[i].x / 24] == 10 || terrainMap[enemyGroup[i].y / 24][enemyGroup[i].x / 24] == 11) {
                            // Worked example on terrain 10: stats[0] of 80 and stats[1] of 40 give
                            // +16 hp and +6 mp, plus the +4 mp every unit gets. All of it is
                            // capped at the maxima below.
                            enemyGroup[i].hp += enemyGroup[i].stats[0] * 20 / 100;
                            enemyGroup[i].mp += enemyGroup[i].stats[1] * 15 / 100;
                        }
                        enemyGroup[i].mp += enemyGroup[i].stats[1] * 10 / 100;
                        if (enemyGroup[i].hp > enemyGroup[i].stats[0]) {
                            enemyGroup[i].hp = enemyGroup[i].stats[0];
                        }
                        if (enemyGroup[i].mp > enemyGroup[i].stats[1]) {
                            enemyGroup[i].mp = enemyGroup[i].stats[1];
                        }
                        // actions counts down once each time the unit's turn ends. While it is
                        // above 0 the AI holds the unit (intent 2) and the player cannot select
                        // it.
                        if (enemyGroup[i].actions > 0) {
                            enemyGroup[i].actions--;
                        }
                        if (enemyGroup[i].buffTurns > 0) {
                            enemyGroup[i].buffTurns--;
                            if (enemyGroup[i].buffTurns == 0) {
                                // When buffTurns runs out, stats are rebuilt from kind and exp /
                                // 100, which reverts the temporary change.
                                enemyGroup[i].stats = scaledStats(enemyGroup[i].kind, enemyGroup[i].exp / 100);
                            }
                        }
                    }
                }

                // Phase 14 leads into the player turn, which needs no plan, so this block runs
                // only before the ally and enemy turns.
                if (phase != 14) {
                    // Plan each unit's intent and the list of units it can reach this turn
                    for (int i = 0; i < activeGroup.length; i++) {
                        // intent is the AI's plan. 2 means held by actions, 3 means keep position
                        // until guardUntil, 1 comes from unit type -3, 5 means heal itself, 6 means
                        // retreat to a rest tile, and 4 means wait.
                        activeGroup[i].intent = 0;
                        // Units that are down or out of play keep intent 0 and get no target list.
                        if (activeGroup[i].turnState != 3 && activeGroup[i].turnState != 4) {
                            if (activeGroup[i].actions > 0) {
                                activeGroup[i].intent = 2;
                            } else if (activeGroup[i].guardX >= 0 && activeGroup[i].guardY >= 0
                                    && activeGroup[i].guardUntil > turnNumber
                                    && activeGroup[i].hp == activeGroup[i].stats[0]) {
                                activeGroup[i].intent = 3;
                            } else if (unitStats[kindData[activeGroup[i].kind][0]][7] == -3) {
                                activeGroup[i].intent = 1;
                            } else if (activeGroup[i].hp != activeGroup[i].stats[0] && activeGroup[i].hp
                                    + computeDamage(activeGroup[i], targetGroup[0], scoreMove(targetGroup[0], new int[]{activeGroup[i].x / 24, activeGroup[i].y / 24})) <= 0) {
                                int canUseSkill = 0;
                                // destSide 0 asks chooseAction for a heal trick. If one is
                                // affordable the unit heals itself (intent 5). Otherwise it heads
                                // for a rest tile (6), or waits (4) if it already stands on
                                // terrain 10 or 11.
                                byte damageValue = chooseAction(activeGroup[i], (byte) 0);
                                // A skill cost is trickData[i][0] percent of max mp. For
                                // example, 25 with stats[1] = 40 needs 10 mp.
                                if (-1 != damageValue && activeGroup[i].mp >= trickData[damageValue][0] * activeGroup[i].stats[1] / 100) {
                                    canUseSkill = 1;
                                }
                                if (canUseSkill != 0) {
                                    activeGroup[i].intent = 5;
                                } else if (terrainMap[activeGroup[i].y / 24][activeGroup[i].x / 24] != 10
                                        && terrainMap[activeGroup[i].y / 24][activeGroup[i].x / 24] != 11) {
                                    activeGroup[i].intent = 6;
                                } else {
                                    activeGroup[i].intent = 4;
                                }
                            }

                            // Sized by nearFoes.length, so there is one slot per possible target;
                            // the dedup check below keeps tempCount within that.
                            byte[] tempMap = new byte[activeGroup[i].nearFoes.length];
                            int tempCount = 0;
                            // First pass: foes already inside the attack window around the current
                            // tile.
                            fillReach(new int[]{activeGroup[i].x / 24, activeGroup[i].y / 24}, attackReach(activeGroup[i]), (byte) 3, activeGroup[i].side);
                            if (this.reachMap != null) {
                                for (int row = 0; row < this.reachMap.length; row++) {
                                    for (int col = 0; col < this.reachMap[0].length; col++) {
                                        // reachMap is a window into the map whose origin is
                                        // (mapOffsetX, mapOffsetY), and -100 marks a cell outside
                                        // the reach.
                                        if (this.reachMap[row][col] != -100 && otherMap[row + this.mapOffsetY][col + mapOffsetX] != -1) {
                                            tempMap[tempCount++] = otherMap[row + this.mapOffsetY][col + mapOffsetX];
                                        }
                                    }
                                }
                            }
                            // fillReach overwrites reachMap, so the move map is kept in
                            // moveMap before the inner calls replace it.
                            fillReach(new int[]{activeGroup[i].x / 24, activeGroup[i].y / 24}, (byte) activeGroup[i].stats[4], (byte) 1, activeGroup[i].side);
                            byte[][] moveMap = this.reachMap;
                            int startCol = mapOffsetX;
                            int startRow = this.mapOffsetY;
                            if (moveMap != null) {
                                for (int moveRow = 0; moveRow < moveMap.length; moveRow++) {
                                    for (int moveCol = 0; moveCol < moveMap[moveRow].length; moveCol++) {
                                        // Second pass: from each free tile in move range, the
                                        // attack window adds any foe not yet listed. The list then
                                        // covers every foe that can be attacked after one move.
                                        if (moveMap[moveRow][moveCol] != -100 && ownMap[moveRow + startRow][moveCol + startCol] == -1) {
                                            fillReach(new int[]{moveCol + startCol, moveRow + startRow}, attackReach(activeGroup[i]), (byte) 3, activeGroup[i].side);
                                            if (this.reachMap != null) {
                                                for (int row = 0; row < this.reachMap.length; row++) {
                                                    for (int col = 0; col < this.reachMap[row].length; col++) {
                                                        if (this.reachMap[row][col] != -100 && otherMap[row + this.mapOffsetY][col + mapOffsetX] != -1) {
                                                            boolean isDuplicate = false;
                                                            for (int k = 0; k < tempMap.length && k < tempCount; k++) {
                                                                if (tempMap[k] == otherMap[row + this.mapOffsetY][col + mapOffsetX]) {
                                                                    isDuplicate = true;
                                                                    break;
                                                                }
                                                            }
                                                            if (!isDuplicate) {
                                                                tempMap[tempCount++] = otherMap[row + this.mapOffsetY][col + mapOffsetX];
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            byte[] directTargets = new byte[tempCount];
                            System.arraycopy(tempMap, 0, directTargets, 0, tempCount);
                            byte[] trickTargets = new byte[0];
                            // Targets that only the type-2 action reaches are appended after the
                            // normal ones in targetsInReach.
                            if (chooseAction(activeGroup[i], (byte) 2) != -1) {
                                // Reach 4 in mode 4 gives the 3-tile radius used for single-target
                                // tricks, the same window runStep step 5 opens for shape 0.
                                fillReach(new int[]{activeGroup[i].x / 24, activeGroup[i].y / 24}, (byte) 4, (byte) 4, activeGroup[i].side);
                                if (this.reachMap != null) {
                                    // Counts first and fills second, so trickTargets is sized
                                    // exactly.
                                    int count = 0;
                                    for (int row = 0; row < this.reachMap.length; row++) {
                                        for (int col = 0; col < this.reachMap[0].length; col++) {
                                            if (this.reachMap[row][col] >= 0 && otherMap[row + this.mapOffsetY][col + mapOffsetX] >= 0) {
                                                boolean listed = false;
                                                for (int k = 0; k < directTargets.length; k++) {
                                                    if (directTargets[k] == otherMap[row + this.mapOffsetY][col + mapOffsetX]) {
                                                        listed = true;
                                                        break;
                                                    }
                                                }
                                                if (!listed) {
                                                    count++;
                                                }
                                            }
                                        }
                                    }
                                    trickTargets = new byte[count];
                                    if (count > 0) {
                                        int next = 0;
                                        for (int row = 0; row < this.reachMap.length; row++) {
                                            for (int col = 0; col < this.reachMap[0].length; col++) {
                                                if (this.reachMap[row][col] >= 0 && otherMap[row + this.mapOffsetY][col + mapOffsetX] >= 0) {
                                                    boolean listed = false;
                                                    for (int k = 0; k < directTargets.length; k++) {
                                                        if (directTargets[k] == otherMap[row + this.mapOffsetY][col + mapOffsetX]) {
                                                            listed = true;
                                                            break;
                                                        }
                                                    }
                                                    if (!listed) {
                                                        trickTargets[next++] = otherMap[row + this.mapOffsetY][col + mapOffsetX];
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // targetsInReach holds foe ids in the layer encoding: for side 1, ids
                            // of 16 and up are allyUnits.
                            activeGroup[i].targetsInReach = new byte[directTargets.length + trickTargets.length];
                            System.arraycopy(directTargets, 0, activeGroup[i].targetsInReach, 0, directTargets.length);
                            System.arraycopy(trickTargets, 0, activeGroup[i].targetsInReach, directTargets.length, trickTargets.length);
                            // The planning window is dropped so no stale reach remains for paint
                            // or for the next unit.
                            this.reachMap = null;
                        }
                    }
                }
                this.activeUnitIndex = -1;
                // The group that just ended goes back to waiting (0); units that are down or out
                // of play (3, 4) keep their state.
                for (int i = 0; i < enemyGroup.length; i++) {
                    if (enemyGroup[i].turnState == 2 || enemyGroup[i].turnState == 1) {
                        enemyGroup[i].turnState = 0;
                    }
                }
                // The first unit able to act becomes activeUnitIndex, and every waiting member of
                // the acting group is readied (1).
                for (int i = 0; i < activeGroup.length; i++) {
                    if (activeGroup[i].turnState != 3 && activeGroup[i].turnState != 4 && activeGroup[i].state != -2 && activeGroup[i].state != -1) {
                        if (this.activeUnitIndex == -1) {
                            this.activeUnitIndex = i;
                        }
                        if (activeGroup[i].turnState == 0) {
                            activeGroup[i].turnState = 1;
                        }
                    }
                }
                // If nobody can act, index 0 is kept; an AI turn then walks past every member and
                // ends.
                if (this.activeUnitIndex == -1) {
                    this.activeUnitIndex = 0;
                }
                this.actionPhase = 0;
                this.lastActionFrame = frameCount;
                switch (phase) {
                    case 8:
                        if (this.allyUnits.length == 0) {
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
                        // while turnNumber is within its length.
                        if (turnNumber <= helpTexts.length && gameState.battleMode == 0 && gameState.level == 1) {
                            phase = 21;
                        } else {
                            phase = 6;
                        }
                        SoundManager.playSound(1, true);
                        // The cursor jumps to the first player unit that can act.
                        moveCursor(new int[]{activeGroup[this.activeUnitIndex].x, activeGroup[this.activeUnitIndex].y});
                        break;
                    default:
                        break;
                }
                // checkObjectives may end the battle (phase 16 or 17) before the next turn starts.
                checkObjectives();
                return;
            case 9:
            case 12:
                // AI steps run only while the battle is running and more than 7 frames after the
                // last step, so each step stays on screen long enough to see.
                if (gameState.state == 1 && frameCount - lastActionFrame > 7) {
                    int reachCount = 0;
                    // menuOption indexes commandNames. 3 is Wait, the default when the intent
                    // names no other command.
                    int menuOption = 3;
                    // actionPhase 8, 9 and 12 mean an attack, a level-up pause or a trick is
                    // resolving. The shared code after this switch finishes those.
                    if (actionPhase != 9 && actionPhase != 8 && actionPhase != 12) {
                        boolean nextUnit = false;
                        // commandStartTick below 0 means the current unit has not been planned
                        // yet. Planning runs once per unit, and later ticks step through the plan.
                        if (commandStartTick < 0) {
                            // Skip units that already acted or are out of play
                            while (activeGroup[activeUnitIndex].turnState == 2 || activeGroup[activeUnitIndex].turnState == 4 || activeGroup[activeUnitIndex].turnState == 3
                                    || activeGroup[activeUnitIndex].state == -2 || activeGroup[activeUnitIndex].state == -1) {
                                activeUnitIndex++;
                                if (activeUnitIndex != activeGroup.length) {
                                    continue;
                                }
                                activeUnitIndex = 0;
                                trickRow = 0;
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
                            // Units held by actions (intent 2) get no plan here, and the step code
                            // below skips them.
                            if (activeGroup[activeUnitIndex].intent != 2) {
                                fillReach(new int[]{activeGroup[activeUnitIndex].x / 24, activeGroup[activeUnitIndex].y / 24}, (byte) 4, (byte) 4, activeGroup[activeUnitIndex].side);
                                if (this.reachMap != null) {
                                    for (int row = 0; row < this.reachMap.length; row++) {
                                        for (int col = 0; col < this.reachMap[0].length; col++) {
                                            // Counts own-side units inside the 3-tile trick
                                            // radius. Mode 4 includes the start tile, so the unit
                                            // itself counts too.
                                            if (this.reachMap[row][col] >= 0 && ownMap[row + this.mapOffsetY][col + mapOffsetX] >= 0) {
                                                reachCount++;
                                            }
                                        }
                                    }
                                    // alliesInReach lists the units from its own side in the type-4 reach
                                    // and is read by the support checks below.
                                    activeGroup[activeUnitIndex].alliesInReach = new byte[reachCount];
                                    if (reachCount > 0) {
                                        int next = 0;
                                        for (int row = 0; row < this.reachMap.length; row++) {
                                            for (int col = 0; col < this.reachMap[0].length; col++) {
                                                if (this.reachMap[row][col] >= 0 && ownMap[row + this.mapOffsetY][col + mapOffsetX] >= 0) {
                                                    activeGroup[activeUnitIndex].alliesInReach[next++] = ownMap[row + this.mapOffsetY][col + mapOffsetX];
                                                }
                                            }
                                        }
                                    }
                                }

                                // tempTarget and tileScore hold the best tile found by the retreat
                                // searches for intents 6 and 9.
                                int[] tempTarget = null;
                                int tileScore = 0;
                                // Self-heal: the trick is aimed at the unit's own position.
                                if (activeGroup[activeUnitIndex].intent == 5) {
                                    this.plannedTrick = chooseAction(activeGroup[activeUnitIndex], (byte) 0);
                                    this.attackTargetPosition = new int[]{activeGroup[activeUnitIndex].x, activeGroup[activeUnitIndex].y};
                                } else if (activeGroup[activeUnitIndex].intent == 6) {
                                    fillReach(new int[]{activeGroup[activeUnitIndex].x / 24, activeGroup[activeUnitIndex].y / 24}, (byte) activeGroup[activeUnitIndex].stats[4], (byte) 1, activeGroup[activeUnitIndex].side);
                                    if (this.reachMap != null) {
                                        // Score free tiles by distance from threats; stop at the first free rest tile
                                        restSearch:
                                        for (int row = 0; row < this.reachMap.length; row++) {
                                            for (int col = 0; col < this.reachMap[row].length; col++) {
                                                if (ownMap[row + this.mapOffsetY][col + mapOffsetX] != -1 || this.reachMap[row][col] == -100) {
                                                    continue;
                                                }
                                                // A free cell's score starts at 0 and grows by each
                                                // living nearby foe's tile distance, weighted by 100
                                                // minus the foe side's move score there. Example:
                                                // distance 3 with a score of -50 adds 3 * 150 / 100
                                                // = 4.
                                                this.reachMap[row][col] = 0;
                                                for (int k = 0; k < activeGroup[activeUnitIndex].nearFoes.length; k++) {
                                                    if (activeGroup[activeUnitIndex].nearFoes[k] != -1) {
                                                        // Side 1 ids of 16 and up address allyUnits at id -
                                                        // 16; side 2 ids always address enemyUnits.
                                                        if (activeGroup[activeUnitIndex].side == 1) {
                                                            if (activeGroup[activeUnitIndex].nearFoes[k] >= 16) {
                                                                targetGroup = this.allyUnits;
                                                                animFrame = activeGroup[activeUnitIndex].nearFoes[k] - 16;
                                                            } else {
                                                                targetGroup = this.playerUnits;
                                                                animFrame = activeGroup[activeUnitIndex].nearFoes[k];
                                                            }
                                                        } else if (activeGroup[activeUnitIndex].side == 2) {
                                                            targetGroup = this.enemyUnits;
                                                            animFrame = activeGroup[activeUnitIndex].nearFoes[k];
                                                        }
                                                        if (targetGroup[animFrame].turnState != 3 && targetGroup[animFrame].turnState != 4 && targetGroup[animFrame].state != -2
                                                                && targetGroup[animFrame].state != -1) {
                                                            this.reachMap[row][col] += (byte) ((Math.abs(targetGroup[animFrame].x - (col + mapOffsetX) * 24)
                                                                    + Math.abs(targetGroup[animFrame].y - (row + this.mapOffsetY) * 24)) / 24
                                                                    * (100 - scoreMove(targetGroup[0], new int[]{col + mapOffsetX, row + this.mapOffsetY}))
                                                                    / 100);
                                                        }
                                                    }
                                                }
                                                if (this.reachMap[row][col] > tileScore) {
                                                    tileScore = this.reachMap[row][col];
                                                    tempTarget = new int[]{col + mapOffsetX, row + this.mapOffsetY};
                                                }
                                                // A free rest tile (terrain 10 or 11) with no unit
                                                // on either layer ends the search at once and wins
                                                // over any score.
                                                if (this.reachMap[row][col] != -100 && ownMap[row + this.mapOffsetY][col + mapOffsetX] < 0
                                                        && otherMap[row + this.mapOffsetY][col + mapOffsetX] < 0
                                                        && (terrainMap[row + this.mapOffsetY][col + mapOffsetX] == 10 || terrainMap[row + this.mapOffsetY][col + mapOffsetX] == 11)) {
                                                    tempTarget = new int[]{col + mapOffsetX, row + this.mapOffsetY};
                                                    break restSearch;
                                                }
                                            }
                                        }
                                        // If no tile scored above 0 and no rest tile was found,
                                        // the unit waits (intent 4).
                                        if (tempTarget != null) {
                                            this.targetPosition = tempTarget;
                                        } else {
                                            activeGroup[activeUnitIndex].intent = 4;
                                        }
                                    }
                                } else {
                                    int canUseSkill = 0;
                                    byte healTrick = chooseAction(activeGroup[activeUnitIndex], (byte) 0);
                                    if (-1 != healTrick && activeGroup[activeUnitIndex].mp >= trickData[healTrick][0] * activeGroup[activeUnitIndex].stats[1] / 100) {
                                        canUseSkill = 1;
                                    }
                                    if (canUseSkill != 0) {
                                        // Helps an ally that is retreating (6). It prefers a
                                        // target in nearAllies and casts only if that ally is also
                                        // inside the own-side reach alliesInReach; otherwise it walks
                                        // toward the ally (9).
                                        boolean allyFound = false;
                                        // nearAllies ids follow the layer encoding. For side 2,
                                        // ids of 16 and up are allyUnits and lower ids are
                                        // playerUnits; for side 1 they index enemyUnits.
                                        for (int k = 0; k < activeGroup[activeUnitIndex].nearAllies.length; k++) {
                                            if (activeGroup[activeUnitIndex].nearAllies[k] != -1) {
                                                if (activeGroup[activeUnitIndex].side == 2) {
                                                    if (activeGroup[activeUnitIndex].nearAllies[k] >= 16) {
                                                        friendlyGroup = this.allyUnits;
                                                        animFrame = activeGroup[activeUnitIndex].nearAllies[k] - 16;
                                                    } else {
                                                        friendlyGroup = this.playerUnits;
                                                        animFrame = activeGroup[activeUnitIndex].nearAllies[k];
                                                    }
                                                } else if (activeGroup[activeUnitIndex].side == 1) {
                                                    friendlyGroup = this.enemyUnits;
                                                    animFrame = activeGroup[activeUnitIndex].nearAllies[k];
                                                }
                                                if (friendlyGroup[animFrame].turnState != 3 && friendlyGroup[animFrame].turnState != 4 && friendlyGroup[animFrame].state != -2
                                                        && friendlyGroup[animFrame].state != -1 && friendlyGroup[animFrame].intent == 6) {
                                                    this.targetPosition = new int[]{friendlyGroup[animFrame].x / 24, friendlyGroup[animFrame].y / 24};
                                                    allyFound = true;
                                                    break;
                                                }
                                            }
                                        }
                                        if (allyFound) {
                                            boolean allyInReach = false;
                                            // alliesInReach was filled above from the 3-tile trick
                                            // radius, so this scan confirms the trick can reach
                                            // the ally this turn.
                                            for (int k = 0; k < activeGroup[activeUnitIndex].alliesInReach.length; k++) {
                                                if (activeGroup[activeUnitIndex].side == 2) {
                                                    if (activeGroup[activeUnitIndex].alliesInReach[k] >= 16) {
                                                        friendlyGroup = this.allyUnits;
                                                        animFrame = activeGroup[activeUnitIndex].alliesInReach[k] - 16;
                                                    } else {
                                                        friendlyGroup = this.playerUnits;
                                                        animFrame = activeGroup[activeUnitIndex].alliesInReach[k];
                                                    }
                                                } else if (activeGroup[activeUnitIndex].side == 1) {
                                                    friendlyGroup = this.enemyUnits;
                                                    animFrame = activeGroup[activeUnitIndex].alliesInReach[k];
                                                }
                                                if (friendlyGroup[animFrame].turnState != 3 && friendlyGroup[animFrame].turnState != 4 && friendlyGroup[animFrame].state != -2
                                                        && friendlyGroup[animFrame].state != -1 && friendlyGroup[animFrame].intent == 6) {
                                                    this.attackTargetPosition = new int[]{friendlyGroup[animFrame].x, friendlyGroup[animFrame].y};
                                                    // The helped ally's intent becomes 4, so it waits
                                                    // for the heal instead of retreating, and later
                                                    // units no longer find it marked 6.
                                                    friendlyGroup[animFrame].intent = 4;
                                                    allyInReach = true;
                                                    break;
                                                }
                                            }
                                            if (allyInReach) {
                                                activeGroup[activeUnitIndex].intent = 7;
                                                this.plannedTrick = chooseAction(activeGroup[activeUnitIndex], (byte) 0);
                                            } else {
                                                activeGroup[activeUnitIndex].intent = 9;
                                            }
                                        }
                                    }
                                }
                                // Still undecided: destSide 1 returns the first single-target
                                // effect 5 trick, which clears a target's actions. It is offered
                                // to an ally held by them (intent 2).
                                if (activeGroup[activeUnitIndex].intent == 0) {
                                    int canUseSkill = 0;
                                    byte actionChoice;
                                    if ((actionChoice = chooseAction(activeGroup[activeUnitIndex], (byte) 1)) != -1
                                            && activeGroup[activeUnitIndex].mp >= trickData[actionChoice][0] * activeGroup[activeUnitIndex].stats[1] / 100) {
                                        canUseSkill = 1;
                                    }
                                    // Same pattern for allies held by actions (2) with action kind
                                    // 1, giving intent 8.
                                    if (canUseSkill != 0) {
                                        boolean allyFound = false;
                                        for (int k = 0; k < activeGroup[activeUnitIndex].nearAllies.length; k++) {
                                            if (activeGroup[activeUnitIndex].nearAllies[k] != -1) {
                                                if (activeGroup[activeUnitIndex].side == 2) {
                                                    if (activeGroup[activeUnitIndex].nearAllies[k] >= 16) {
                                                        friendlyGroup = this.allyUnits;
                                                        animFrame = activeGroup[activeUnitIndex].nearAllies[k] - 16;
                                                    } else {
                                                        friendlyGroup = this.playerUnits;
                                                        animFrame = activeGroup[activeUnitIndex].nearAllies[k];
                                                    }
                                                } else if (activeGroup[activeUnitIndex].side == 1) {
                                                    friendlyGroup = this.enemyUnits;
                                                    animFrame = activeGroup[activeUnitIndex].nearAllies[k];
                                                }
                                                if (friendlyGroup[animFrame].turnState != 3 && friendlyGroup[animFrame].turnState != 4 && friendlyGroup[animFrame].state != -2
                                                        && friendlyGroup[animFrame].state != -1 && friendlyGroup[animFrame].intent == 2) {
                                                    this.targetPosition = new int[]{friendlyGroup[animFrame].x / 24, friendlyGroup[animFrame].y / 24};
                                                    allyFound = true;
                                                    break;
                                                }
                                            }
                                        }
                                        if (allyFound) {
                                            boolean allyInReach = false;
                                            for (int k = 0; k < activeGroup[activeUnitIndex].alliesInReach.length; k++) {
                                                if (activeGroup[activeUnitIndex].side == 2) {
                                                    if (activeGroup[activeUnitIndex].alliesInReach[k] >= 16) {
                                                        friendlyGroup = this.allyUnits;
                                                        animFrame = activeGroup[activeUnitIndex].alliesInReach[k] - 16;
                                                    } else {
                                                        friendlyGroup = this.playerUnits;
                                                        animFrame = activeGroup[activeUnitIndex].alliesInReach[k];
                                                    }
                                                } else if (activeGroup[activeUnitIndex].side == 1) {
                                                    friendlyGroup = this.enemyUnits;
                                                    animFrame = activeGroup[activeUnitIndex].alliesInReach[k];
                                                }
                                                if (friendlyGroup[animFrame].turnState != 3 && friendlyGroup[animFrame].turnState != 4 && friendlyGroup[animFrame].state != -2
                                                        && friendlyGroup[animFrame].state != -1 && friendlyGroup[animFrame].intent == 2) {
                                                    this.attackTargetPosition = new int[]{friendlyGroup[animFrame].x, friendlyGroup[animFrame].y};
                                                    friendlyGroup[animFrame].intent = 4;
                                                    allyInReach = true;
                                                    break;
                                                }
                                            }
                                            if (allyInReach) {
                                                activeGroup[activeUnitIndex].intent = 8;
                                                this.plannedTrick = chooseAction(activeGroup[activeUnitIndex], (byte) 1);
                                            } else {
                                                activeGroup[activeUnitIndex].intent = 9;
                                            }
                                        }
                                    }
                                }

                                // Pick the best attack target among reachable units
                                byte bestTarget = -1;
                                // bestSide stores targetGroup[0].side for the best target, so its
                                // unit can be found again later: 0 player, 1 enemy, 2 ally.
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
                                // Ranking rule: a killing blow gets priority 5 if missionRole is not
                                // -5 and 4 if it is. Otherwise the target left with the least hp
                                // is chosen (3). Ties go to the first target seen.
                                if (activeGroup[activeUnitIndex].intent == 0) {
                                    for (int targetSlot = 0; targetSlot < activeGroup[activeUnitIndex].targetsInReach.length; targetSlot++) {
                                        if (activeGroup[activeUnitIndex].side == 1) {
                                            if (activeGroup[activeUnitIndex].targetsInReach[targetSlot] >= 16) {
                                                targetGroup = this.allyUnits;
                                                targetIndex = (byte) (activeGroup[activeUnitIndex].targetsInReach[targetSlot] - 16);
                                            } else {
                                                targetGroup = this.playerUnits;
                                                targetIndex = activeGroup[activeUnitIndex].targetsInReach[targetSlot];
                                            }
                                        } else if (activeGroup[activeUnitIndex].side == 2) {
                                            targetGroup = this.enemyUnits;
                                            targetIndex = activeGroup[activeUnitIndex].targetsInReach[targetSlot];
                                        }
                                        if (targetGroup[targetIndex].turnState != 3 && targetGroup[targetIndex].turnState != 4 && targetGroup[targetIndex].state != -2
                                                && targetGroup[targetIndex].state != -1) {
                                            int attackDamage = 0;
                                            int inReach = 0;
                                            // Attack from where the unit stands: inReach is 1 when
                                            // the target's tile lies inside the attack window and
                                            // is not -100. Negating computeDamage makes
                                            // attackDamage positive.
                                            fillReach(new int[]{activeGroup[activeUnitIndex].x / 24, activeGroup[activeUnitIndex].y / 24}, attackReach(activeGroup[activeUnitIndex]), (byte) 3, activeGroup[activeUnitIndex].side);
                                            if (this.reachMap != null && targetGroup[targetIndex].x / 24 >= mapOffsetX && targetGroup[targetIndex].x / 24 < mapOffsetX + this.reachMap[0].length
                                                    && targetGroup[targetIndex].y / 24 >= mapOffsetY && targetGroup[targetIndex].y / 24 < mapOffsetY + this.reachMap.length
                                                    && this.reachMap[targetGroup[targetIndex].y / 24 - mapOffsetY][targetGroup[targetIndex].x / 24 - mapOffsetX] != -100) {
                                                attackDamage = -computeDamage(targetGroup[targetIndex], activeGroup[activeUnitIndex],
                                                        scoreMove(activeGroup[activeUnitIndex], new int[]{targetGroup[targetIndex].x / 24, targetGroup[targetIndex].y / 24}));
                                                inReach = 1;
                                            }
                                            // A class with column 7 equal to -2 attacks only from
                                            // where it stands. Other classes test each free tile
                                            // in move range and keep, as approachTile, the tile
                                            // nearest the unit from which the target is in reach.
                                            if (inReach == 0 && unitStats[kindData[activeGroup[activeUnitIndex].kind][0]][7] != -2) {
                                                int closestDistance = Integer.MAX_VALUE;
                                                fillReach(new int[]{activeGroup[activeUnitIndex].x / 24, activeGroup[activeUnitIndex].y / 24}, (byte) activeGroup[activeUnitIndex].stats[4], (byte) 1,
                                                        activeGroup[activeUnitIndex].side);
                                                byte[][] actionMap = this.reachMap;
                                                int actionCol = mapOffsetX;
                                                int actionRow = this.mapOffsetY;
                                                if (actionMap != null) {
                                                    for (int tileRow = 0; tileRow < actionMap.length; tileRow++) {
                                                        for (int tileCol = 0; tileCol < actionMap[tileRow].length; tileCol++) {
                                                            if (actionMap[tileRow][tileCol] != -100 && ownMap[tileRow + actionRow][tileCol + actionCol] == -1) {
                                                                fillReach(new int[]{tileCol + actionCol, tileRow + actionRow}, attackReach(activeGroup[activeUnitIndex]), (byte) 3,
                                                                        activeGroup[activeUnitIndex].side);
                                                                if (this.reachMap != null && targetGroup[targetIndex].x / 24 >= mapOffsetX
                                                                        && targetGroup[targetIndex].x / 24 < mapOffsetX + this.reachMap[0].length
                                                                        && targetGroup[targetIndex].y / 24 >= mapOffsetY
                                                                        && targetGroup[targetIndex].y / 24 < mapOffsetY + this.reachMap.length
                                                                        && this.reachMap[targetGroup[targetIndex].y / 24 - mapOffsetY][targetGroup[targetIndex].x / 24 - mapOffsetX] != -100) {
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
                                            // destSide 2 looks for a single-target damage trick.
                                            // It counts only when the target is inside the 3-tile
                                            // trick radius and mp covers the cost, and it then
                                            // sets plannedTrick.
                                            if ((skillIndex = chooseAction(activeGroup[activeUnitIndex], (byte) 2)) != -1) {
                                                fillReach(new int[]{activeGroup[activeUnitIndex].x / 24, activeGroup[activeUnitIndex].y / 24}, (byte) 4, (byte) 4, activeGroup[activeUnitIndex].side);
                                                if (this.reachMap != null && targetGroup[targetIndex].x / 24 >= mapOffsetX && targetGroup[targetIndex].x / 24 < mapOffsetX + this.reachMap[0].length
                                                        && targetGroup[targetIndex].y / 24 >= mapOffsetY && targetGroup[targetIndex].y / 24 < mapOffsetY + this.reachMap.length
                                                        && this.reachMap[targetGroup[targetIndex].y / 24 - mapOffsetY][targetGroup[targetIndex].x / 24 - mapOffsetX] != -100
                                                        && activeGroup[activeUnitIndex].mp >= trickData[skillIndex][0] * activeGroup[activeUnitIndex].stats[1] / 100) {
                                                    // Skill effect 0 or 9 rates as current mp. Effect 6
                                                    // counts as overwhelming only when the target has no
                                                    // actions, and any other effect rates 0.
                                                    if (trickData[skillIndex][2] != 0 && trickData[skillIndex][2] != 9) {
                                                        if (trickData[skillIndex][2] == 6 && targetGroup[targetIndex].actions <= 0) {
                                                            skillDamage = Integer.MAX_VALUE;
                                                        }
                                                    } else {
                                                        skillDamage = activeGroup[activeUnitIndex].mp;
                                                    }
                                                    this.plannedTrick = skillIndex;
                                                }
                                            }
                                            // bestHit is the larger of the trick value and the
                                            // attack value. Only a positive value makes the target
                                            // a candidate.
                                            int bestHit;
                                            if ((bestHit = skillDamage > attackDamage ? skillDamage : attackDamage) > 0) {
                                                // The hit kills the target when hp - bestHit <= 0.
                                                if (targetGroup[targetIndex].hp - bestHit <= 0) {
                                                    // Kills rank above non-kills. Among kills, the
                                                    // target with more current hp replaces the best, so
                                                    // a kill on a 40 hp unit beats a kill on a 25 hp
                                                    // unit.
                                                    if (targetGroup[targetIndex].missionRole != -5) {
                                                        // The current best is looked up again by its side
                                                        // and stored id. For side 1, ids of 16 and up are
                                                        // shifted back into allyUnits.
                                                        if (bestTarget == -1 || (bestSide == 1 ? this.enemyUnits : bestSide == 0 ? this.playerUnits : this.allyUnits)[activeGroup[activeUnitIndex].side
                                                                == 1 && bestTarget >= 16 ? bestTarget - 16 : (int) bestTarget].hp < targetGroup[targetIndex].hp) {
                                                            bestTarget = activeGroup[activeUnitIndex].targetsInReach[targetSlot];
                                                            bestSide = (byte) targetGroup[0].side;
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
                                                    } else if (bestPriority < 4 && (bestTarget == -1 || (bestSide == 1 ? this.enemyUnits
                                                            : bestSide == 0 ? this.playerUnits : this.allyUnits)[activeGroup[activeUnitIndex].side == 1 && bestTarget >= 16
                                                            ? bestTarget - 16 : (int) bestTarget].hp < targetGroup[targetIndex].hp)) {
                                                        bestTarget = activeGroup[activeUnitIndex].targetsInReach[targetSlot];
                                                        bestSide = (byte) targetGroup[0].side;
                                                        this.targetPosition = approachTile;
                                                        bestInReach = inReach;
                                                        bestPriority = 4;
                                                        if (skillDamage > attackDamage) {
                                                            resultOption = 4;
                                                        } else {
                                                            resultOption = 3;
                                                        }
                                                    }
                                                } else if (bestPriority <= 3 && (bestTarget == -1 || (bestSide == 1 ? this.enemyUnits
                                                        : bestSide == 0 ? this.playerUnits : this.allyUnits)[activeGroup[activeUnitIndex].side == 1 && bestTarget >= 16
                                                        ? bestTarget - 16 : (int) bestTarget].hp - bestDamage > targetGroup[targetIndex].hp - bestHit)) {
                                                    // Example: a best target at 30 hp taking 10 keeps
                                                    // 20, while a new target at 25 hp taking 10 keeps
                                                    // 15, so the new target takes over.
                                                    bestTarget = activeGroup[activeUnitIndex].targetsInReach[targetSlot];
                                                    bestSide = (byte) targetGroup[0].side;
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
                                    // The stored id is resolved back to its unit to record the
                                    // target's pixel position for the attack step.
                                    if (bestTarget != -1) {
                                        if (activeGroup[activeUnitIndex].side == 1) {
                                            if (bestTarget >= 16) {
                                                targetGroup = this.allyUnits;
                                                targetIndex = (byte) (bestTarget - 16);
                                            } else {
                                                targetGroup = this.playerUnits;
                                                targetIndex = bestTarget;
                                            }
                                        } else if (activeGroup[activeUnitIndex].side == 2) {
                                            targetGroup = this.enemyUnits;
                                            targetIndex = bestTarget;
                                        }
                                        this.attackTargetPosition = new int[]{targetGroup[targetIndex].x, targetGroup[targetIndex].y};
                                        // Intent 12 uses a trick, 11 attacks from where the unit
                                        // stands, and 10 moves to approachTile first and then
                                        // attacks.
                                        activeGroup[activeUnitIndex].intent = resultOption == 4 ? (byte) 12 : bestInReach != 0 ? (byte) 11 : (byte) 10;
                                    }
                                }

                                if (activeGroup[activeUnitIndex].intent == 0 || activeGroup[activeUnitIndex].intent == 1) {
                                    activeGroup[activeUnitIndex].intent = 0;
                                    boolean buffChosen = false;
                                    // plannedTrick is cleared so that only a chosen buff sets it
                                    // here.
                                    this.plannedTrick = -1;
                                    byte actionChoice;
                                    // The buff skill (kind 4) is used only at full mp and with no
                                    // buffTurns active.
                                    if (activeGroup[activeUnitIndex].mp == activeGroup[activeUnitIndex].stats[1] && activeGroup[activeUnitIndex].buffTurns == 0
                                            && (actionChoice = chooseAction(activeGroup[activeUnitIndex], (byte) 4)) != -1) {
                                        this.plannedTrick = actionChoice;
                                        this.attackTargetPosition = new int[]{activeGroup[activeUnitIndex].x, activeGroup[activeUnitIndex].y};
                                        buffChosen = true;
                                    }
                                    if (buffChosen) {
                                        activeGroup[activeUnitIndex].intent = 13;
                                    }
                                }

                                if (activeGroup[activeUnitIndex].intent == 0) {
                                    boolean inDanger = false;
                                    // Units with a set guard position (guardX and guardY both
                                    // non-negative) go to rest only when in danger. Others go when
                                    // any threat is alive.
                                    if (activeGroup[activeUnitIndex].guardX >= 0 && activeGroup[activeUnitIndex].guardY >= 0) {
                                        // Guarding units run the same danger test as the turn-end
                                        // planning, with the first unit of the opposing group as
                                        // the sample attacker.
                                        if (activeGroup[activeUnitIndex].side == 1) {
                                            targetGroup = this.playerUnits;
                                        } else if (activeGroup[activeUnitIndex].side == 2) {
                                            targetGroup = this.enemyUnits;
                                        }
                                        if (activeGroup[activeUnitIndex].hp != activeGroup[activeUnitIndex].stats[0] && activeGroup[activeUnitIndex].hp
                                                + computeDamage(activeGroup[activeUnitIndex], targetGroup[0], scoreMove(targetGroup[0], new int[]{activeGroup[activeUnitIndex].x / 24, activeGroup[activeUnitIndex].y / 24})) <= 0) {
                                            inDanger = true;
                                        }
                                    } else {
                                        inDanger = false;
                                        for (int k = 0; k < activeGroup[activeUnitIndex].nearFoes.length; k++) {
                                            if (activeGroup[activeUnitIndex].nearFoes[k] != -1) {
                                                if (activeGroup[activeUnitIndex].side == 1) {
                                                    if (activeGroup[activeUnitIndex].nearFoes[k] >= 16) {
                                                        targetGroup = this.allyUnits;
                                                        targetIndex = (byte) (activeGroup[activeUnitIndex].nearFoes[k] - 16);
                                                    } else {
                                                        targetGroup = this.playerUnits;
                                                        targetIndex = activeGroup[activeUnitIndex].nearFoes[k];
                                                    }
                                                } else if (activeGroup[activeUnitIndex].side == 2) {
                                                    targetGroup = this.enemyUnits;
                                                    targetIndex = activeGroup[activeUnitIndex].nearFoes[k];
                                                }
                                                if (targetGroup[targetIndex].turnState != 3 && targetGroup[targetIndex].turnState != 4 && targetGroup[targetIndex].state != -2
                                                        && targetGroup[targetIndex].state != -1) {
                                                    inDanger = true;
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                    // A unit in danger with a free rest tile in move range heads
                                    // there (intent 9); otherwise it goes on to the checks below.
                                    if (inDanger) {
                                        boolean restTileFound = false;
                                        fillReach(new int[]{activeGroup[activeUnitIndex].x / 24, activeGroup[activeUnitIndex].y / 24}, (byte) activeGroup[activeUnitIndex].stats[4], (byte) 1, activeGroup[activeUnitIndex].side);
                                        if (this.reachMap != null) {
                                            restSearch:
                                            for (int row = 0; row < this.reachMap.length; row++) {
                                                for (int col = 0; col < this.reachMap[row].length; col++) {
                                                    if (this.reachMap[row][col] != -100 && ownMap[row + this.mapOffsetY][col + mapOffsetX] < 0
                                                            && otherMap[row + this.mapOffsetY][col + mapOffsetX] < 0
                                                            && (terrainMap[row + this.mapOffsetY][col + mapOffsetX] == 10 || terrainMap[row + this.mapOffsetY][col + mapOffsetX] == 11)) {
                                                        this.targetPosition = new int[]{col + mapOffsetX, row + this.mapOffsetY};
                                                        restTileFound = true;
                                                        break restSearch;
                                                    }
                                                }
                                            }
                                        }
                                        if (restTileFound) {
                                            activeGroup[activeUnitIndex].intent = 9;
                                        }
                                    }
                                }
                                if (activeGroup[activeUnitIndex].intent == 0) {
                                    // Units with no guard post move when a foe is alive. Units
                                    // with a post walk back to it once guardUntil is not later
                                    // than turnNumber.
                                    if (activeGroup[activeUnitIndex].guardX < 0 || activeGroup[activeUnitIndex].guardY < 0) {
                                        boolean threatAlive = false;
                                        for (int k = 0; k < activeGroup[activeUnitIndex].nearFoes.length; k++) {
                                            if (activeGroup[activeUnitIndex].nearFoes[k] != -1) {
                                                if (activeGroup[activeUnitIndex].side == 1) {
                                                    if (activeGroup[activeUnitIndex].nearFoes[k] >= 16) {
                                                        targetGroup = this.allyUnits;
                                                        targetIndex = (byte) (activeGroup[activeUnitIndex].nearFoes[k] - 16);
                                                    } else {
                                                        targetGroup = this.playerUnits;
                                                        targetIndex = activeGroup[activeUnitIndex].nearFoes[k];
                                                    }
                                                } else if (activeGroup[activeUnitIndex].side == 2) {
                                                    targetGroup = this.enemyUnits;
                                                    targetIndex = activeGroup[activeUnitIndex].nearFoes[k];
                                                }
                                                if (targetGroup[targetIndex].turnState != 3 && targetGroup[targetIndex].turnState != 4 && targetGroup[targetIndex].state != -2
                                                        && targetGroup[targetIndex].state != -1) {
                                                    threatAlive = true;
                                                    break;
                                                }
                                            }
                                        }
                                        if (threatAlive) {
                                            activeGroup[activeUnitIndex].intent = 9;
                                            fillReach(new int[]{activeGroup[activeUnitIndex].x / 24, activeGroup[activeUnitIndex].y / 24}, (byte) activeGroup[activeUnitIndex].stats[4], (byte) 1,
                                                    activeGroup[activeUnitIndex].side);
                                            if (this.reachMap != null) {
                                                // Prefer free tiles far from living threats
                                                for (int row = 0; row < this.reachMap.length; row++) {
                                                    for (int col = 0; col < this.reachMap[row].length; col++) {
                                                        if (ownMap[row + this.mapOffsetY][col + mapOffsetX] == -1 && this.reachMap[row][col] != -100) {
                                                            for (int k = 0; k < activeGroup[activeUnitIndex].nearFoes.length; k++) {
                                                                if (activeGroup[activeUnitIndex].nearFoes[k] != -1) {
                                                                    if (activeGroup[activeUnitIndex].side == 1) {
                                                                        if (activeGroup[activeUnitIndex].nearFoes[k] >= 16) {
                                                                            targetGroup = this.allyUnits;
                                                                            animFrame = activeGroup[activeUnitIndex].nearFoes[k] - 16;
                                                                        } else {
                                                                            targetGroup = this.playerUnits;
                                                                            animFrame = activeGroup[activeUnitIndex].nearFoes[k];
                                                                        }
                                                                    } else if (activeGroup[activeUnitIndex].side == 2) {
                                                                        targetGroup = this.enemyUnits;
                                                                        animFrame = activeGroup[activeUnitIndex].nearFoes[k];
                                                                    }
                                                                    int tileValue;
                                                                    // tileValue is 100, minus the foe side's move score
                                                                    // on the tile, minus the tile distance to the foe,
                                                                    // so each tile of distance lowers it by one. The
                                                                    // highest value above 0 over all foes and tiles
                                                                    // wins. Example: score 0 and distance 4 give 96.
                                                                    if (targetGroup[animFrame].turnState != 3 && targetGroup[animFrame].turnState != 4 && targetGroup[animFrame].state != -2
                                                                            && targetGroup[animFrame].state != -1 && (tileValue = 100
                                                                            - scoreMove(targetGroup[0], new int[]{col + mapOffsetX, row + this.mapOffsetY})
                                                                            - (Math.abs(targetGroup[animFrame].x / 24 - (col + mapOffsetX))
                                                                            + Math.abs(targetGroup[animFrame].y / 24 - (row + this.mapOffsetY)))) > tileScore) {
                                                                        tileScore = tileValue;
                                                                        tempTarget = new int[]{col + mapOffsetX, row + this.mapOffsetY};
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                                if (tempTarget != null) {
                                                    this.targetPosition = tempTarget;
                                                } else {
                                                    activeGroup[activeUnitIndex].intent = 4;
                                                }
                                            }
                                        }
                                    } else if (activeGroup[activeUnitIndex].guardUntil <= turnNumber) {
                                        this.targetPosition = new int[]{activeGroup[activeUnitIndex].guardX, activeGroup[activeUnitIndex].guardY};
                                        activeGroup[activeUnitIndex].intent = 9;
                                    }
                                }

                                // Units still undecided, and units keeping their post (3), wait.
                                if (activeGroup[activeUnitIndex].intent == 0 || activeGroup[activeUnitIndex].intent == 3) {
                                    activeGroup[activeUnitIndex].intent = 4;
                                }
                                // goalTile keeps the far goal, while targetPosition is replaced by
                                // the tile reachable this turn.
                                int[] goalTile = this.targetPosition;
                                if (activeGroup[activeUnitIndex].intent == 9) {
                                    boolean stepFound = false;
                                    if (this.targetPosition != null) {
                                        fillReach(new int[]{activeGroup[activeUnitIndex].x / 24, activeGroup[activeUnitIndex].y / 24}, (byte) activeGroup[activeUnitIndex].stats[4], (byte) 1, activeGroup[activeUnitIndex].side);
                                        if (this.reachMap != null) {
                                            // Step to the reachable free tile closest to the goal
                                            int bestDistance = Math.abs(goalTile[0] - activeGroup[activeUnitIndex].x / 24) + Math.abs(goalTile[1] - activeGroup[activeUnitIndex].y / 24);
                                            for (int row = 0; row < this.reachMap.length; row++) {
                                                for (int col = 0; col < this.reachMap[row].length; col++) {
                                                    // A step must strictly shorten the tile distance to
                                                    // the goal, so a unit already as close as it can get
                                                    // waits instead.
                                                    if (this.reachMap[row][col] != -100 && ownMap[row + this.mapOffsetY][col + mapOffsetX] < 0
                                                            && otherMap[row + this.mapOffsetY][col + mapOffsetX] == -1
                                                            && Math.abs(goalTile[0] - (col + mapOffsetX)) + Math.abs(goalTile[1] - (row + this.mapOffsetY)) < bestDistance) {
                                                        bestDistance = Math.abs(goalTile[0] - (col + mapOffsetX)) + Math.abs(goalTile[1] - (row + this.mapOffsetY));
                                                        this.targetPosition = new int[]{col + mapOffsetX, row + this.mapOffsetY};
                                                        stepFound = true;
                                                    }
                                                }
                                            }
                                            if (!stepFound) {
                                                activeGroup[activeUnitIndex].intent = 4;
                                            }
                                        }
                                    }
                                }
                            }
                            // Planning is done; later ticks run the steps below for this unit.
                            this.commandStartTick = frameCount;
                            break;
                        }
                        // Each tick runs one step of the chosen command through runStep, as the
                        // player's keys would, and actionPhase follows the changes runStep makes.
                        if (activeGroup[activeUnitIndex].turnState != 2 && activeGroup[activeUnitIndex].turnState != 4 && activeGroup[activeUnitIndex].turnState != 3
                                && activeGroup[activeUnitIndex].intent != 2 && activeGroup[activeUnitIndex].state != -2 && activeGroup[activeUnitIndex].state != -1) {
                            switch (this.actionPhase) {
                                // Selects the unit, which is under the cursor, then chooses the
                                // command for the intent: 3 Wait, 2 Tricks, 0 Move, 1 Attack.
                                case 0:
                                    if (activeGroup[activeUnitIndex].intent != 2) {
                                        runStep((byte) 0);
                                        switch (activeGroup[activeUnitIndex].intent) {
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
                                    // menuCursor becomes the position of that command in
                                    // activeOptions. If the command is not offered, menuCursor
                                    // keeps its previous value.
                                    for (int k = 0; k < this.activeOptions.length; k++) {
                                        if (this.activeOptions[k] == menuOption) {
                                            this.menuCursor = (byte) k;
                                            break;
                                        }
                                    }
                                    // runStep step 1 runs the command. For Tricks it builds
                                    // trickList, and step 5 then opens the range of the planned
                                    // trick.
                                    runStep((byte) 1);
                                    if (menuOption == 2) {
                                        // animFrame is reused here as the index into trickList
                                        // of the chosen skill.
                                        if (this.trickList != null) {
                                            for (int k = 0; k < this.trickList.length; k++) {
                                                if (plannedTrick == this.trickList[k]) {
                                                    animFrame = k;
                                                    break;
                                                }
                                            }
                                        }
                                        runStep((byte) 5);
                                    }
                                    break;
                                case 4:
                                    // Move: the cursor goes to the step tile and runStep step 2
                                    // builds the path; the walk then runs in actionPhase 5.
                                    moveCursor(new int[]{targetPosition[0] * 24, targetPosition[1] * 24});
                                    runStep((byte) 2);
                                    effectStartFrame = frameCount;
                                    break;
                                case 6:
                                    // After the move, the follow-up menu picks Attack for intent
                                    // 10 and Wait for the others.
                                    switch (activeGroup[activeUnitIndex].intent) {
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
                                    for (int k = 0; k < this.activeOptions.length; k++) {
                                        if (this.activeOptions[k] == menuOption) {
                                            this.menuCursor = (byte) k;
                                            break;
                                        }
                                    }
                                    runStep((byte) 1);
                                    break;
                                case 7:
                                    // Attack: the cursor goes to the target and runStep step 4
                                    // computes the damage.
                                    moveCursor(new int[]{attackTargetPosition[0], attackTargetPosition[1]});
                                    runStep((byte) 4);
                                    effectStartFrame = frameCount;
                                    break;
                                case 11:
                                    // Trick: the cursor goes to the target and runStep step 3
                                    // works out the effect on each target.
                                    moveCursor(new int[]{attackTargetPosition[0], attackTargetPosition[1]});
                                    runStep((byte) 3);
                                    effectStartFrame = frameCount;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        // The unit is done or cannot act, so the next one is taken. Wrapping past
                        // the last unit ends the AI turn (12 to 13, 9 to 10).
                        this.commandStartTick = -1;
                        this.activeUnitIndex++;
                        if (this.activeUnitIndex == activeGroup.length) {
                            this.activeUnitIndex = 0;
                            this.trickRow = 0;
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
                // Waits 10 frames, clears the dead flags so the next level starts at full hp, and
                // saves.
                if (frameCount - lastActionFrame > 9) {
                    phase = 19;
                    for (int i = 0; i < this.playerUnits.length; i++) {
                        this.playerUnits[i].dead = false;
                    }
                    saveState((byte) 1);
                }
                return;
            case 16:
                // Victory: after 10 frames the game saves and reads the second string of the level
                // resource into levelName before phase 18. A failed read leaves levelName
                // unchanged.
                if (frameCount - lastActionFrame > 9) {
                    saveState((byte) 1);
                    try {
                        DataInputStream stream = Storage.openResource(new StringBuffer().append("/").append(gameState.level).toString());
                        stream.readUTF();
                        this.levelName = stream.readUTF();
                        stream.close();
                    } catch (Exception e) {
                    }
                    phase = 18;
                    return;
                }
                return;
            default:
                return;
        }

        // Shared action resolution for the player turn (6) and AI turns (9, 12)
        if (gameState.state != 1) {
            return;
        }
        // From turn 120 on, the battle ends in phase 15.
        if (this.turnNumber >= 120) {
            phase = 15;
            lastActionFrame = frameCount;
        }
        switch (this.actionPhase) {
            case 5:
                // The move is finished when the unit stands on the last path tile, since paint
                // moves it one tile per frame. The follow-up menu is commandLists[3] (Attack,
                // Wait, Status) when a foe is in reach and the class code is 0 or -1, otherwise
                // commandLists[2] (Wait, Status).
                if (activeGroup[activeUnitIndex].x == movePath[movePath.length - 1][0] * 24 && activeGroup[activeUnitIndex].y == movePath[movePath.length - 1][1] * 24) {
                    updateOccupancy(activeGroup[activeUnitIndex]);
                    if (hasReachableTarget(activeGroup[activeUnitIndex]) && (unitStats[kindData[activeGroup[activeUnitIndex].kind][0]][7] == 0 || unitStats[kindData[activeGroup[activeUnitIndex].kind][0]][7] == -1)) {
                        this.activeOptions = this.commandLists[3];
                    } else {
                        this.activeOptions = this.commandLists[2];
                    }
                    menuCursor = 0;
                    this.commandIndex = 0;
                    movePath = null;
                    reachMap = null;
                    actionPhase = 6;
                }
                break;
            case 8:
                // Attack resolution, once paint has shown the hit: damageValues[0] is applied to
                // the single target, and both sides may level up.
                if (this.effectDone) {
                    PlayerData[] defenderGroup = this.enemyUnits;
                    switch (this.targetSides[0]) {
                        case 0:
                            defenderGroup = this.playerUnits;
                            break;
                        case 1:
                            defenderGroup = this.enemyUnits;
                            break;
                        case 2:
                            defenderGroup = this.allyUnits;
                            break;
                        default:
                            break;
                    }
                    // The attacker's exp before the hit, used to detect a level change.
                    int prevAttackerValue = activeGroup[activeUnitIndex].exp;
                    for (int i = 0; i < this.levelUpFlags.length; i++) {
                        levelUpFlags[i] = 0;
                    }
                    // damageValues holds a change to hp, which is negative for damage. Reaching 0
                    // marks the target down (turnState 3) and sets dead, which halves its hp at the
                    // next level start.
                    defenderGroup[this.targetIndices[0]].hp += this.damageValues[0];
                    // A knockout sets turnState 3, and updateOccupancy takes the unit off its
                    // layer at once; paint turns the state into 4 after 10 frames.
                    if (defenderGroup[this.targetIndices[0]].hp <= 0) {
                        defenderGroup[this.targetIndices[0]].hp = 0;
                        defenderGroup[this.targetIndices[0]].turnState = 3;
                        SoundManager.vibrate();
                        defenderGroup[this.targetIndices[0]].dead = true;
                        updateOccupancy(defenderGroup[this.targetIndices[0]]);
                        deathTick = frameCount;
                    } else if (defenderGroup[this.targetIndices[0]].side != 1) {
                        int prevDefenderValue = defenderGroup[this.targetIndices[0]].exp;
                        // The defender's second argument is the damage as a percent of its max HP;
                        // for example, 20 damage on 80 max gives 25. Side 1 units get no call.
                        defenderGroup[this.targetIndices[0]].addProgress(10, -this.damageValues[0] * 100 / defenderGroup[this.targetIndices[0]].stats[0], 0, activeGroup[activeUnitIndex].exp / 100);
                        // A change in exp / 100 is a level-up. It flags a slot in levelUpFlags
                        // and holds the battle in phase 9 so the effect is shown.
                        if (prevDefenderValue / 100 != defenderGroup[this.targetIndices[0]].exp / 100) {
                            levelUpFlags[0] = 1;
                            recomputeStats(defenderGroup[this.targetIndices[0]]);
                            hitTick = frameCount;
                        }
                    }
                    // Side 1 attackers get no call. The third argument is 10 when the hit was a
                    // kill.
                    if (activeGroup[activeUnitIndex].side != 1) {
                        activeGroup[activeUnitIndex].addProgress(40, -this.damageValues[0] * 100 / defenderGroup[this.targetIndices[0]].stats[0], defenderGroup[this.targetIndices[0]].hp <= 0 ? 10 : 0, defenderGroup[this.targetIndices[0]].exp / 100);
                        if (prevAttackerValue / 100 != activeGroup[activeUnitIndex].exp / 100) {
                            // Slot 4 is for the attacker, so levelUpFlags needs at least 5
                            // entries; the target slots come before it.
                            levelUpFlags[4] = 1;
                            recomputeStats(activeGroup[activeUnitIndex]);
                            hitTick = frameCount;
                        }
                    }
                    movePath = null;
                    reachMap = null;
                    // turnState 2 marks the attacker as having acted this turn.
                    activeGroup[activeUnitIndex].turnState = 2;
                    actionPhase = 0;
                    for (int i = 0; i < this.levelUpFlags.length; i++) {
                        if (levelUpFlags[i] == 1) {
                            actionPhase = 9;
                            hitTick = frameCount;
                        }
                    }
                    // With no level-up pending, the objectives are checked now; otherwise
                    // actionPhase 9 checks them when its pause ends.
                    if (actionPhase != 9) {
                        checkObjectives();
                    }
                }
                break;
            case 9:
                // Level-up pause: once more than 10 frames have passed since hitTick, the target
                // arrays are released and the objectives are checked.
                if (frameCount - hitTick > 10) {
                    levelUpFlags = null;
                    targetIndices = null;
                    targetSides = null;
                    System.gc();
                    actionPhase = 0;
                    checkObjectives();
                }
                break;
            case 12:
                // Trick resolution, once paint has shown the effect: applySkill runs for real on
                // each target, then the caster pays the TP cost.
                if (this.effectDone && trickList != null) {
                    switch (phase) {
                        case 6:
                            activeGroup = this.playerUnits;
                            break;
                        case 9:
                            activeGroup = this.allyUnits;
                            break;
                        case 12:
                            activeGroup = this.enemyUnits;
                            break;
                        default:
                            break;
                    }
                    int prevAttackerValue = activeGroup[activeUnitIndex].exp;
                    for (int i = 0; i < this.levelUpFlags.length; i++) {
                        levelUpFlags[i] = 0;
                    }
                    for (int k = 0; k < this.targetIndices.length; k++) {
                        switch (targetSides[k]) {
                            case 0:
                                targetGroup = this.playerUnits;
                                break;
                            case 1:
                                targetGroup = this.enemyUnits;
                                break;
                            case 2:
                                targetGroup = this.allyUnits;
                                break;
                            default:
                                break;
                        }
                        int prevValue = targetGroup[targetIndices[k]].exp;
                        applySkill(targetGroup[targetIndices[k]], activeGroup[activeUnitIndex], trickData[trickList[animFrame]], true);
                        // A level-up counts only for targets still standing. The flag goes at the
                        // target's position k in the target list.
                        if (targetGroup[targetIndices[k]].hp > 0 && prevValue / 100 != targetGroup[targetIndices[k]].exp / 100) {
                            levelUpFlags[k] = 1;
                            recomputeStats(targetGroup[targetIndices[k]]);
                            hitTick = frameCount;
                        }
                    }
                    // A caster who levels up is refilled by recomputeStats and pays no cost;
                    // otherwise the caster pays stats[1] times the cost percent. Example: 40 max
                    // TP at 25 percent costs 10.
                    if (prevAttackerValue / 100 != activeGroup[activeUnitIndex].exp / 100) {
                        levelUpFlags[4] = 1;
                        recomputeStats(activeGroup[activeUnitIndex]);
                        hitTick = frameCount;
                    } else {
                        activeGroup[activeUnitIndex].mp -= activeGroup[activeUnitIndex].stats[1] * trickData[trickList[animFrame]][0] / 100;
                    }
                    // trickList is cleared so paint stops reading the trick's data.
                    trickList = null;
                    movePath = null;
                    reachMap = null;
                    activeGroup[activeUnitIndex].turnState = 2;
                    actionPhase = 0;
                    for (int i = 0; i < this.levelUpFlags.length; i++) {
                        if (levelUpFlags[i] == 1) {
                            actionPhase = 9;
                            hitTick = frameCount;
                        }
                    }
                    if (actionPhase != 9) {
                        checkObjectives();
                    }
                }
                break;
            case 19:
                // actionPhase 19 (menu Save) writes the full save to record 1 and then moves to
                // 20, where confirm or 0 returns to the game menu.
                saveState((byte) 2);
                actionPhase = 20;
                break;
            default:
                break;
        }
    }

	/**
	 * Clears the held key. In free cursor mode the cached range preview is also dropped, so it is
	 * rebuilt on the next press of 0.
	 */
	public final void onKeyReleased(int keyCode) {
		lastInput = 0;
		if (actionPhase == 0) {
			reachMap = null;
		}
	}

	/**
	 * Handles a key press. Negative codes pair with digits below: -1 with 2 (up), -2 with 8
	 * (down), -3 with 4 (left), -4 with 6 (right), and -5 with 5 and #.
	 */
	public final void onKeyPressed(int keyCode) {
		// The in-game menu keys below are ignored in phases 15, 16, 17 and 19.
		if (phase != 19 && phase != 17 && phase != 15 && phase != 16) {
			switch (keyCode) {
			case -7:
				// In the player turn, -7 opens the in-game menu (state 6) from the map; while the
				// menu is open it acts like 0.
				if (phase == 6) {
					if (gameState.state == 1) {
						if (actionPhase == 14) {
							actionPhase = 0;
						}

						gameState.state = 6;
						SoundManager.stopAll();

						colCount = 0;
					} else if (gameState.state == 6) {
						onKeyPressed(48);
					}
				}
				break;
			case -6:
				// In the player turn, -6 leaves for scene 4 with the phase kept in colCount; while
				// the menu is open it confirms like #.
				if (phase == 6) {
					if (gameState.state == 1) {
						if (actionPhase == 14) {
							actionPhase = 0;
						}

						gameState.state = 7;
						gameState.lastSelection = 0;
						colCount = phase;
						SoundManager.stopAll();

						game.switchScene((byte) 4);
					} else if (gameState.state == 6) {
						onKeyPressed(35);
					}
				}
				break;

			case '0':
				// 0 closes the in-game menu and restarts the music for the current side: sound 1
				// for phases 6 and 9, sound 2 for phase 12.
				if (gameState.state == 6) {
					gameState.state = 1;
					if (phase != 6 && phase != 9) {
						if (phase == 12) {
							SoundManager.playSound(2, true);
						}

						return;
					}

					SoundManager.playSound(1, true);
					return;
				}
				break;
			case -1:
			case '2':
				// Up and down move the in-game menu row within 0 to 2.
				if (gameState.state == 6) {
					if (colCount > 0) {
						colCount--;
					}
					return;
				}
				break;
			case -2:
			case '8':
				if (gameState.state == 6) {
					if (colCount < 2) {
						colCount++;
					}
					return;
				}
				break;
			case -5:
			case '5':
			case '#':
				// Confirm in the in-game menu: row 0 resumes, row 1 opens scene 5, and row 2
				// leaves for scene 4. The last two keep the phase in colCount for the return.
				if (gameState.state == 6) {

					switch (colCount) {
					case 0:

						gameState.state = 1;
						if (phase != 6 && phase != 9) {
							if (phase == 12) {
								SoundManager.playSound(2, true);
							}

							return;
						}

						SoundManager.playSound(1, true);
						return;

					case 1:
						colCount = phase;
						game.switchScene((byte) 5);
						return;
					case 2:
						gameState.state = 7;
						gameState.lastSelection = 0;
						colCount = phase;

						game.switchScene((byte) 4);
						break;
					}

					return;
				}
				break;
			default:
				// Any other key is swallowed while the menu is open.
				if (gameState.state == 6) {
					return;
				}
				break;
			}
		}

		PlayerData[] units;

		// Phases 12 and 9 act on the alternate unit lists enemyUnits and allyUnits; every other phase
		// uses playerUnits.
		if (phase != 9 && phase != 12 && phase != 13) {
			units = playerUnits;
		} else {

			switch (phase) {
			case 12:
				units = enemyUnits;
				break;
			case 9:
				units = allyUnits;
				break;
			default:
				units = playerUnits;
				break;
			}
		}

		if (actionPhase != 5 && actionPhase != 8 && actionPhase != 12 && phase != 13 && phase != 7 && phase != 10) {

			// Except during moves, attack and trick animations and turn changes, a key counts as
			// activity and restarts the idle timer. While commandIndex is 0 it also restarts
			// effectStartFrame, so the cursor takes half-tile steps for the next 8 frames.
			idleStartFrame = frameCount;
			if (commandIndex == 0) {
				effectStartFrame = frameCount;
			}
		}

		int next = 0;

		switch (phase) {

		case 3:
			// Phase 3 waits for confirm and then starts the phase 4 sequence.
			switch (keyCode) {
			case '5':
			case '#':
			case -5:

				phase = 4;
				actionPhase = 15;
				break;
			}

			return;

		case 4:
			// Any key in phase 4 moves to phase 5, and any key in phase 5 starts play.
			phase = 5;
			actionPhase = 17;
			break;
		case 5:
			actionPhase = 0;
			lastActionFrame = frameCount;

			// On level 1 in battleMode 0, the tutorial (21) comes first while turnNumber is within
			// helpTexts.
			if (gameState.battleMode == 0 && gameState.level == 1 && turnNumber <= helpTexts.length) {
				phase = 21;
			} else {
				phase = 6;
			}

			return;
		case 6:
			if (frameCount - lastActionFrame <= 7) { // isso desabilita mantencao de tecla de acima
				return;
			}

			switch (actionPhase) {

			// Attack targeting: confirm runs runStep step 4 on the cursor tile, and 0 returns to
			// the previous menu with the cursor back on the unit.
			case 7:
				// mandando dados em relacao a tecla pressionada

				lastKey = keyCode;

				lastInput = keyCode;
				switch (keyCode) {
				case '5':
				case '#':
				case -5:
					runStep((byte) 4);
					break;
				case 48: // botao 0
					actionPhase = prevSubState;
					moveCursor(new int[] { units[activeUnitIndex].x, units[activeUnitIndex].y });
					menuCursor = 0;
					break;
				}
				break;

			// Trick targeting: 0 returns to the trick list (actionPhase 10), and confirm applies
			// the trick through runStep step 3.
			case 11:
				// mandando dados em relacao a tecla pressionada
				lastKey = keyCode;
				lastInput = keyCode;

				switch (keyCode) {
				case 48: // botao 0
					actionPhase = 10;
					moveCursor(new int[] { units[activeUnitIndex].x, units[activeUnitIndex].y });
					menuCursor = 0;
					break;
				case '5':
				case '#':
				case -5:

					runStep((byte) 3);
					break;
				}
				break;

			// Free cursor mode: direction keys move the cursor, and confirm selects only when the
			// cursor sits exactly on a tile. * opens the game menu and 9 jumps to the next unit
			// that can act.
			case 0:
				lastKey = keyCode;
				lastInput = keyCode;
				updateCursorMovement();

				prevSubState = actionPhase;

				switch (keyCode) {
				case -5:
				case '#':
				case '5':
			
					commandIndex = 0;
					if (cursorX % 24 == 0 && cursorY % 24 == 0) {
						runStep((byte) 0);
					}

					break;
				case 42:
					actionPhase = 14;
					menuCursor = 0;
					break;
				case 57:
					next = 0;

					// playerLayer holds -1 for an empty tile; values below 16 are used as the index
					// of the unit there, so cycling starts after it.
					if (playerLayer[cursorY / 24][cursorX / 24] != -1 && playerLayer[cursorY / 24][cursorX / 24] < 16) {
						next = playerLayer[cursorY / 24][cursorX / 24];
					}

					// avanca ate a proxima unidade selecionavel
					do {
						// Steps to the next unit, wrapping to 0, skipping units whose turnState is 2,
						// 3 or 4 or whose state is -1 or -2. If every unit is skipped this loop
						// never ends.
						next++;

						if (next == units.length) {
							next = 0;
						}

					} while (
		 			units[next].turnState == 2 ||
		 					units[next].turnState == 4 ||
					 	 	units[next].turnState == 3 || 
					 	 	units[next].state == -2 ||
					 	 	units[next].state == -1);

					moveCursor(new int[] { units[next].x, units[next].y });
					break;
				}

				break;

			// Command menus (actionPhase 3 after selection, 6 after a move): left and right leave
			// their key code in commandIndex when it is 0, and confirm runs the highlighted
			// command through runStep step 1.
			case 3:
			case 6:

				switch (keyCode) {
				case -4:
				case 54:
					if (commandIndex == 0) {
						commandIndex = -4;
					}
					break;
				case -3:
				case 52:
					if (commandIndex == 0) {
						commandIndex = -3;
					}
					break;
				case '5':
				case '#':
				case -5:

					runStep((byte) 1);
					commandIndex = 0;

					break;

				case 48:
					if (actionPhase == 6) {

						// Going back from phase 6 restores the position saved in moveFromX/moveFromY,
						// rebuilds the reach map and occupancy, then returns to sub-state 4.
						units[activeUnitIndex].x = moveFromX;
						units[activeUnitIndex].y = moveFromY;
						fillReach(
								new int[] { units[activeUnitIndex].x / 24, units[activeUnitIndex].y / 24 },
								(byte) units[activeUnitIndex].stats[4],
								(byte) 1,
								units[activeUnitIndex].side);
						updateOccupancy(units[activeUnitIndex]);
						moveCursor(new int[] { units[activeUnitIndex].x, units[activeUnitIndex].y });

						menuCursor = 0;
						actionPhase = 4;
					} else {
						actionPhase = 0;
					}

					break;
				}

				break;

			// Move targeting: confirm runs runStep step 2 toward the cursor, and 0 returns to the
			// command menu.
			case 4:
				lastKey = keyCode;
				lastInput = keyCode;
				updateCursorMovement();

				switch (keyCode) {
				case -5:
				case '#':
				case '5':
					// pressionando A/5 para selecionar opcao
					
					runStep((byte) 2);

					break;
				case 48:
					moveCursor(new int[] { units[activeUnitIndex].x, units[activeUnitIndex].y });

					// The action menu gets the extra entry from commandLists[1] only when a target
					// is in reach.
					if (hasReachableTarget(units[activeUnitIndex])) {
						activeOptions = commandLists[1];
					} else {
						activeOptions = commandLists[0];
					}

					menuCursor = 0;
					actionPhase = 3;
					break;
				}
				break;

			// Status view: confirm or 0 closes it, and left and right turn pages of six tricks.
			// Example: trickCount 13 allows pages 0 to 2.
			case 13:
				switch (keyCode) {
				case -5:
				case 35:
				case 48:
				case 53:
					actionPhase = prevSubState;
					targetIndices = null;
					targetSides = null;
					menuCursor = 0;
					break;
				case -4:
				case 54:
					if (animFrame < (trickCount - 1) / 6) {
						animFrame++;
					}
					break;
				case -3:
				case 52:
					if (animFrame > 0) {
						animFrame--;
					}
					break;
				}

				break;

			// Trick list: up and down move animFrame through trickList and trickRow within the
			// window. Confirm tries the trick through runStep step 5, and 0 returns to the command
			// menu.
			case 10:
				unaffordableTrick = -1;

				switch (keyCode) {
				case -2:
				case 56:
					if (animFrame < (trickCount - 1)) {
						animFrame++;
					}
					// trickRow is the visible row inside a 6-row window and stops at the last
					// entry; animFrame is the absolute list index.
					if (trickRow < 5) {
						if (trickRow < trickCount - 1) {
							trickRow++;
						}
					}
					break;
				case -1:
				case 50:

					if (animFrame > 0) {
						animFrame--;
					}
					if (trickRow > 0) {
						trickRow--;
					}

					break;
				case '5':
				case '#':
				case -5:
					// pressionando A/5 para selecionar opcao

					runStep((byte) 5);

					break;
				case 48:
					menuCursor = 0;
					actionPhase = 3;
					trickList = null;

					break;
				}

				break;

			case 14: // PAUSE_MENU_INIT
				// Game menu: confirm runs runStep step 6 on menuCursor, 0 closes the menu, and up
				// and down wrap around menuItems.
				switch (keyCode) {
				case -5:
				case 35:
				case 53:
					commandIndex = 0;
					runStep((byte) 6);
					break;

				case 48:
					actionPhase = 0;
					menuCursor = 0;
					break;
				case 50: // 2 botao
				case -1:
					menuCursor--;
					if (menuCursor < 0) {
						menuCursor = (byte) (menuItems.length - 1);
					}
					break;
				case 56: // 8  botao
				case -2:
					menuCursor++;
					if (menuCursor > menuItems.length - 1) {
						menuCursor = 0;
					}
					break;
				}

				break;

			// Game menu pages (15 Mini-map, 17 Mission, 20 after Save) return to the menu on
			// confirm or 0.
			case 20:
			case 15:
			case 17:
				switch (keyCode) {
				case -5:
				case 35:
				case 48:
				case 53:
					// retorna ao menu de pausa
					actionPhase = 14;
					menuCursor = 0;
					break;
				}
				break;
			// Retreat page: confirm ends the battle in phase 15, and 0 returns to the menu.
			case 18:
				switch (keyCode) {
				case -5:
				case '5':
				case '#':
					phase = 15;
					lastActionFrame = frameCount;
					break;
				case 48:
					actionPhase = 14;
					menuCursor = 0;
					break;
				}
				break;
			}

			break;
		case 21:
			// Confirm closes the tutorial page, and play continues in phase 6.
			switch (keyCode) {
			case -5:
			case '5':
			case '#':
				lastActionFrame = frameCount;
				phase = 6;
				break;
			}
			break;

		case 18:

			// Victory screen: confirm saves and then goes to the next level, to scene 9 after the
			// last level, or to scene 4 outside battleMode 0.
			switch (keyCode) {
			case -5:
			case '5':
			case '#':

				saveState((byte) 1);

				if (gameState.battleMode == 0) {
					// In mode 0 the next level starts while level is below levelCount; past the
					// last level retries increments, the state is saved again and scene 9 opens.
					if (gameState.level < levelCount) {
						gameState.level += 1;
						actionPhase = 0;
						phase = 0;

						lastActionFrame = frameCount;
						commandStartTick = -1;
						return;
					} else {
						gameState.state = 0;
						gameState.freeBattles++;
						saveState((byte) 1);

						game.switchScene((byte) 9);
						return;
					}

				} else {
					gameState.state = 0;
					game.switchScene((byte) 4);
					return;
				}

			}

			break;

		case 19:

			// After phase 19, confirm reloads the level from phase 1, and 0 leaves for scene 4.
			switch (keyCode) {
			case -5:
			case '5':
			case '#':
				animFrame = 0;
				phase = 1;
				return;

			case 48:
				gameState.lastSelection = 0;
				game.switchScene((byte) 4);
				return;
			}
			break;
		}
	}

	/**
	 * Draws one frame: backdrop, terrain and its edges, decorations, range overlays, units, the
	 * cursor and the overlays for the phase. frameCount advances only while the battle runs (state
	 * 1), and every frame timer in update and in the key code reads it.
	 */
	public final void paint(ImageCache g) {
		PlayerData[] units = this.playerUnits;
		if (this.gameState.state == 1) {
			this.frameCount++;
		}

		this.game.getScreen().layoutView(false, 0);

		// tiled backdrop, drawn in half-height strips
		for (int strip = 0; strip < (this.screenHeight / g.imageHeight(2) + 1) * 2; strip++) {
			g.setClipRect(0, strip * g.imageHeight(2) / 2, this.screenWidth, g.imageHeight(2) / 2);
			for (int col = 0; col < this.screenWidth / g.imageWidth(2) + 1; col++) {
				g.drawImage(2, col * g.imageWidth(2), (strip - 1) * g.imageHeight(2) / 2);
			}
		}

		g.setClipRect(0, 0, this.screenWidth, this.screenHeight);
		switch (this.phase) {
			case 0:
				return;
			case 1:
			case 2:
				// Loading animation: animFrame % 4 picks the column and animFrame % 8 / 4 the row
				// of a 4 by 2 grid of 29x21 frames, so it cycles every 8 calls.
				g.drawImageAligned(38, (this.screenWidth - 29) / 2 + 22, (this.screenHeight - 21) / 2 + 8, 29, 21,
						-29 * (this.animFrame % 4), -21 * (this.animFrame % 8 / 4));
				g.setClipRect(0, 0, this.screenWidth, this.screenHeight);
				g.drawImage(39, (this.screenWidth - g.imageWidth(39)) / 2, this.screenHeight / 2 + 5);
				this.animFrame++;
				return;
			default: {
				// Visible tile range: one past the last row or column the view touches, capped at
				// the map size.
				int lastRow = this.terrainMap.length - 1 > (this.scrollY + this.screenHeight) / 24
						? (this.scrollY + this.screenHeight) / 24 + 1 : this.terrainMap.length;
				int lastCol = this.terrainMap[0].length - 1 > (this.scrollX + this.screenWidth) / 24
						? (this.scrollX + this.screenWidth) / 24 + 1 : this.terrainMap[0].length;

				// Tiles are drawn column by column under a one-column clip. Each draw places the
				// whole sheet shifted left by the tile index, so only that tile shows.
				for (int col = this.scrollX / 24; col < lastCol; col++) {
					if (col >= 0) {
						g.setClipRect(col * 24 - this.scrollX, 0, 24, this.screenHeight);

						for (int row = this.scrollY / 24; row < lastRow; row++) {
							if (row >= 0) {
								// Tiles whose terrainData[...][2] is 3 are swapped for tile 4 on
								// about half the frames through nextRandom, which makes them
								// flicker. The tile index is reduced modulo tileGrid[0], so only the
								// first row of the sheet is reached here.
								g.drawImage(28, col * 24 - this.scrollX - 24
										* ((this.terrainData[this.terrainMap[row][col]][2] == 3 && GameLoop.nextRandom(2) == 0
												? (byte) 4
												: this.terrainData[this.terrainMap[row][col]][2]) % this.tileGrid[0]),
										row * 24 - this.scrollY);
							}
						}
					}
				}

				// clip rectangles {width, height, offsetX, offsetY} for terrain edge pieces
				int[][] edgeClips = new int[][] { { 24, 6, 0, -6 }, { 6, 24, -12, -12 }, { 24, 6, 0, 0 },
						{ 6, 24, -18, -12 }, { 6, 12, 0, -12 }, { 6, 12, -6, -12 }, { 6, 12, -6, -24 },
						{ 6, 12, 0, -24 } };

				// Edge pass over terrainEdges entries of {terrain id, neighbour id or -1, image,
				// mode}. Mode 0 draws top, bottom, side and corner pieces, mode 2 only top and
				// mode 1 only bottom. A neighbour of -1 means any terrain different from this
				// cell's own.
				for (int row = this.scrollY / 24; row < lastRow; row++) {
					if (row >= 0) {
						for (int col = this.scrollX / 24; col < lastCol; col++) {
							if (col >= 0) {
								for (int edge = 0; edge < this.terrainEdges.length; edge++) {
									if (this.terrainMap[row][col] == this.terrainEdges[edge][0]) {
										// Top edge: the first test is true when there is no edge
										// above, and mode 0 then adds only inner corner pieces,
										// where a side cell matches but its upper diagonal is the
										// neighbour. Otherwise the full 24x6 top strip is drawn.
										if ((this.terrainEdges[edge][3] == 0 || this.terrainEdges[edge][3] == 2) && row > 0) {
											if (this.terrainMap[row - 1][col] != this.terrainEdges[edge][1]
													&& (-1 != this.terrainEdges[edge][1]
															|| this.terrainMap[row - 1][col] == this.terrainMap[row][col])) {
												if (this.terrainEdges[edge][3] == 0) {
													boolean sameLeft = false;
													if (col > 0) {
														if (this.terrainMap[row][col - 1] == this.terrainMap[row][col]) {
															sameLeft = true;
														}

														if (sameLeft && (this.terrainMap[row - 1][col - 1] == this.terrainEdges[edge][1]
																|| -1 == this.terrainEdges[edge][1]
																&& this.terrainMap[row - 1][col - 1] != this.terrainMap[row][col])) {
															g.drawImageAligned(this.terrainEdges[edge][2], col * 24 - this.scrollX,
																	row * 24 - this.scrollY, edgeClips[4][0], edgeClips[4][1],
																	edgeClips[4][2], edgeClips[4][3]);
														}
													}

													boolean sameRight = false;
													if (col < this.terrainMap[0].length - 1) {
														if (this.terrainMap[row][col + 1] == this.terrainMap[row][col]) {
															sameRight = true;
														}

														if (sameRight && (this.terrainMap[row - 1][col + 1] == this.terrainEdges[edge][1]
																|| -1 == this.terrainEdges[edge][1]
																&& this.terrainMap[row - 1][col + 1] != this.terrainMap[row][col])) {
															g.drawImageAligned(this.terrainEdges[edge][2],
																	(col + 1) * 24 - edgeClips[5][0] - this.scrollX,
																	row * 24 - this.scrollY, edgeClips[5][0], edgeClips[5][1],
																	edgeClips[5][2], edgeClips[5][3]);
														}
													}
												}
											} else {
												g.drawImageAligned(this.terrainEdges[edge][2], col * 24 - this.scrollX,
														row * 24 - this.scrollY, edgeClips[0][0], edgeClips[0][1],
														edgeClips[0][2], edgeClips[0][3]);
											}
										}

										// Bottom edge, by the same rule as the top, using the row
										// below and a 24x6 strip at the tile's bottom.
										if ((this.terrainEdges[edge][3] == 0 || this.terrainEdges[edge][3] == 1)
												&& row < this.terrainMap.length - 1) {
											if (this.terrainMap[row + 1][col] != this.terrainEdges[edge][1]
													&& (-1 != this.terrainEdges[edge][1]
															|| this.terrainMap[row + 1][col] == this.terrainMap[row][col])) {
												if (this.terrainEdges[edge][3] == 0) {
													boolean sameLeft = false;
													if (col > 0) {
														if (this.terrainMap[row][col - 1] == this.terrainMap[row][col]) {
															sameLeft = true;
														}

														if (sameLeft && (this.terrainMap[row + 1][col - 1] == this.terrainEdges[edge][1]
																|| -1 == this.terrainEdges[edge][1]
																&& this.terrainMap[row + 1][col - 1] != this.terrainMap[row][col])) {
															g.drawImageAligned(this.terrainEdges[edge][2], col * 24 - this.scrollX,
																	row * 24 + edgeClips[1][1] - edgeClips[7][1] - this.scrollY,
																	edgeClips[7][0], edgeClips[7][1], edgeClips[7][2],
																	edgeClips[7][3]);
														}
													}

													boolean sameRight = false;
													if (col < this.terrainMap[0].length - 1) {
														if (this.terrainMap[row][col + 1] == this.terrainMap[row][col]) {
															sameRight = true;
														}

														if (sameRight && (this.terrainMap[row + 1][col + 1] == this.terrainEdges[edge][1]
																|| -1 == this.terrainEdges[edge][1]
																&& this.terrainMap[row + 1][col + 1] != this.terrainMap[row][col])) {
															g.drawImageAligned(this.terrainEdges[edge][2],
																	(col + 1) * 24 - edgeClips[6][0] - this.scrollX,
																	row * 24 + edgeClips[1][1] - edgeClips[6][1] - this.scrollY,
																	edgeClips[6][0], edgeClips[6][1], edgeClips[6][2],
																	edgeClips[6][3]);
														}
													}
												}
											} else {
												g.drawImageAligned(this.terrainEdges[edge][2], col * 24 - this.scrollX,
														(row + 1) * 24 - edgeClips[2][1] - this.scrollY, edgeClips[2][0],
														edgeClips[2][1], edgeClips[2][2], edgeClips[2][3]);
											}
										}

										// Mode 0 also draws 6-pixel side strips where the left or
										// right cell is the neighbour, or, for neighbour -1,
										// differs from this cell.
										if (this.terrainEdges[edge][3] == 0) {
											if (col > 0 && (this.terrainMap[row][col - 1] == this.terrainEdges[edge][1]
													|| -1 == this.terrainEdges[edge][1]
													&& this.terrainMap[row][col - 1] != this.terrainMap[row][col])) {
												g.drawImageAligned(this.terrainEdges[edge][2], col * 24 - this.scrollX,
														row * 24 - this.scrollY, edgeClips[3][0], edgeClips[3][1],
														edgeClips[3][2], edgeClips[3][3]);
											}

											if (col < this.terrainMap[0].length - 1
													&& (this.terrainMap[row][col + 1] == this.terrainEdges[edge][1]
															|| -1 == this.terrainEdges[edge][1]
															&& this.terrainMap[row][col + 1] != this.terrainMap[row][col])) {
												g.drawImageAligned(this.terrainEdges[edge][2],
														(col + 1) * 24 - edgeClips[1][0] - this.scrollX, row * 24 - this.scrollY,
														edgeClips[1][0], edgeClips[1][1], edgeClips[1][2], edgeClips[1][3]);
											}

											// With neighbour -1, outer corner pieces go where both
											// a side cell and the cell above or below differ from
											// this cell.
											if (-1 == this.terrainEdges[edge][1]) {
												if (row > 0) {
													if (col > 0 && this.terrainMap[row][col - 1] != this.terrainMap[row][col]
															&& this.terrainMap[row - 1][col] != this.terrainMap[row][col]) {
														g.drawImageAligned(this.terrainEdges[edge][2],
																col * 24 - this.scrollX, row * 24 - this.scrollY, edgeClips[4][0],
																edgeClips[4][1], edgeClips[4][2], edgeClips[4][3]);
													}

													if (col < this.terrainMap[0].length - 1
															&& this.terrainMap[row][col + 1] != this.terrainMap[row][col]
															&& this.terrainMap[row - 1][col] != this.terrainMap[row][col]) {
														g.drawImageAligned(this.terrainEdges[edge][2],
																(col + 1) * 24 - edgeClips[5][0] - this.scrollX,
																row * 24 - this.scrollY, edgeClips[5][0], edgeClips[5][1],
																edgeClips[5][2], edgeClips[5][3]);
													}
												}

												if (row < this.terrainMap.length - 1) {
													if (col > 0 && this.terrainMap[row][col - 1] != this.terrainMap[row][col]
															&& this.terrainMap[row + 1][col] != this.terrainMap[row][col]) {
														g.drawImageAligned(this.terrainEdges[edge][2],
																col * 24 - this.scrollX,
																row * 24 + edgeClips[1][1] - edgeClips[7][1] - this.scrollY,
																edgeClips[7][0], edgeClips[7][1], edgeClips[7][2],
																edgeClips[7][3]);
													}

													if (col < this.terrainMap[0].length - 1
															&& this.terrainMap[row][col + 1] != this.terrainMap[row][col]
															&& this.terrainMap[row + 1][col] != this.terrainMap[row][col]) {
														g.drawImageAligned(this.terrainEdges[edge][2],
																(col + 1) * 24 - edgeClips[6][0] - this.scrollX,
																row * 24 + edgeClips[1][1] - edgeClips[6][1] - this.scrollY,
																edgeClips[6][0], edgeClips[6][1], edgeClips[6][2],
																edgeClips[6][3]);
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}

				// Map decorations: each position in an effectPositions group is drawn from image
				// 40 with that group's frame rectangle.
				for (int group = 0; group < this.effectPositions.length; group++) {
					for (int pos = 0; pos < this.effectPositions[group].length; pos++) {
						g.drawImageAligned(40, this.effectPositions[group][pos][0] - this.scrollX,
								this.effectPositions[group][pos][1] - this.scrollY, this.effectFrames[group][2],
								this.effectFrames[group][3], this.effectFrames[group][0], this.effectFrames[group][1]);
					}
				}

				// Range overlays are drawn before the units: the move range in actionPhase 4, and
				// the attack or trick range in 7 and 11.
				switch (this.phase) {
					case 6:
					case 9:
					case 12:
						switch (this.actionPhase) {
							case 4:
								this.drawField(g, (byte) 1);
								break;
							case 7:
							case 11:
								this.drawField(g, (byte) 3);
								break;
							default:
								break;
						}
						break;
					default:
						break;
				}

				// Unit sprite cell size follows from image 4 being a grid of spriteGrid[0] by
				// spriteGrid[1] frames.
				int spriteWidth = g.imageWidth(4) / this.spriteGrid[0];
				int spriteHeight = g.imageHeight(4) / this.spriteGrid[1];

				// Groups are drawn in the order player, enemy, ally. blinkPeriod is in
				// milliseconds, and each half period the sprite alternates between images 4 and 5,
				// drawn one pixel lower on image 5.
				for (int group = 0; group < 3; group++) {
					// the side whose turn it is blinks faster
					int blinkPeriod = 1980;
					switch (group) {
						case 0:
							units = this.playerUnits;
							if (this.phase == 6) {
								blinkPeriod = 1000;
							}
							break;
						case 1:
							units = this.enemyUnits;
							if (this.phase == 12) {
								blinkPeriod = 1000;
							}
							break;
						case 2:
							units = this.allyUnits;
							if (this.phase == 9) {
								blinkPeriod = 1000;
							}
							break;
						default:
							break;
					}

					for (int unit = 0; unit < units.length; unit++) {
						// A unit in turnState 3 becomes turnState 4 and is marked dead after 10
						// frames from deathTick, or at once in phase 7. turnState 4 units are no
						// longer drawn.
						if (units[unit].turnState == 3
								&& (this.phase == 7 || this.frameCount - this.deathTick > 10)) {
							units[unit].turnState = 4;
							units[unit].dead = true;
						}

						// Draw only if the 24-pixel sprite overlaps the view, the unit is not in
						// turnState 4 or state -1/-2, and a unit in turnState 3 is shown on odd frames
						// only, so it blinks.
						if (units[unit].x - this.scrollX + 24 > 0 && units[unit].y - this.scrollY + 24 > 0
								&& units[unit].x - this.scrollX < this.screenWidth
								&& units[unit].y - this.scrollY < this.screenHeight
								&& units[unit].turnState != 4 && units[unit].state != -2
								&& units[unit].state != -1
								&& (units[unit].turnState != 3 || this.frameCount % 2 != 0)) {
							// Targets of the current action shake for 6 frames: (elapsed / 2) % 2
							// * 2 gives offsets 0, 0, 2, 2, 0, 0.
							int shake = 0;
							if ((this.actionPhase == 8 || this.actionPhase == 12) && this.targetSides != null) {
								for (int target = 0; target < this.targetSides.length; target++) {
									if (this.targetSides[target] == units[unit].side
											&& unit == this.targetIndices[target]
											&& this.frameCount - this.effectStartFrame < 6) {
										shake = (this.frameCount - this.effectStartFrame) / 2 % 2 * 2;
										break;
									}
								}
							}

							g.setClipRect(0, 0, this.screenWidth, this.screenHeight);
							g.drawImage(41, units[unit].x - this.scrollX + shake, units[unit].y - this.scrollY);
							// frame is the kind's sprite frame; spriteGrid[0] splits it into a
							// column and a row on the sheet.
							byte frame = this.kindData[units[unit].kind][1];
							g.drawImageAligned(System.currentTimeMillis() % blinkPeriod > blinkPeriod / 2 ? 4 : 5,
									units[unit].x - this.scrollX + shake,
									units[unit].y - this.scrollY
											+ (System.currentTimeMillis() % blinkPeriod > blinkPeriod / 2 ? 0 : 1),
									spriteWidth, spriteHeight, -(frame % this.spriteGrid[0]) * spriteWidth,
									-(frame / this.spriteGrid[0]) * spriteHeight);
							// Terrain with an overlay image (terrainData[...][3] not -1) is drawn
							// over the unit and bottom-aligned to the tile, hiding the unit's
							// feet.
							if (this.terrainData[this.terrainMap[units[unit].y / 24][units[unit].x / 24]][3] != -1) {
								g.setClipRect(0, 0, this.screenWidth, this.screenHeight);
								g.drawImage(this.terrainData[this.terrainMap[units[unit].y / 24][units[unit].x / 24]][3],
										units[unit].x - this.scrollX,
										units[unit].y - this.scrollY + (24 - g.imageHeight(
												this.terrainData[this.terrainMap[units[unit].y / 24][units[unit].x / 24]][3]) + 1));
							}

							// Image 7 marks units that have acted this turn.
							if (units[unit].turnState == 2) {
								g.drawImage(7, units[unit].x - this.scrollX + 19, units[unit].y - this.scrollY + 16);
							}

							// The actions icon takes precedence; buff arrows are drawn only when
							// the unit has no actions left.
							if (units[unit].actions > 0) {
								g.drawImageAligned(23, units[unit].x - this.scrollX + 17, units[unit].y - this.scrollY,
										10, 13, 0, 0);
							} else if (units[unit].buffTurns > 0) {
								// Buff arrows appear only while the current stat exceeds the base
								// stat for the unit's kind at level exp / 100. Index 3 and index
								// 2 use different icon frames.
								if (units[unit].stats[3] > this.scaledStats(units[unit].kind, units[unit].exp / 100)[3]) {
									g.drawImageAligned(23, units[unit].x - this.scrollX + 17,
											units[unit].y - this.scrollY, 10, 13, -10, 0);
								}

								if (units[unit].stats[2] > this.scaledStats(units[unit].kind, units[unit].exp / 100)[2]) {
									g.drawImageAligned(23, units[unit].x - this.scrollX + 17,
											units[unit].y - this.scrollY, 8, 13, -20, 0);
								}
							}
						}
					}

					for (int unit = 0; unit < units.length; unit++) {
						if (units[unit].turnState == 3) {
							// The turnState 3 marker slides up over its first 4 frames. With an image
							// height of 20, the offsets are 0, 5, 10, 15 and then 20.
							g.drawImageAligned(22, units[unit].x - this.scrollX + (24 - g.imageWidth(22) / 2) / 2,
									units[unit].y - this.scrollY - (this.frameCount - this.deathTick < 4
											? g.imageHeight(22) * (this.frameCount - this.deathTick) / 4
											: g.imageHeight(22)),
									g.imageWidth(22) / 2, g.imageHeight(22), -15 * (this.frameCount % 2), 0);
						}
					}
				}

				// The cursor frame is hidden while a move, attack or trick plays and while the
				// in-game menu is open.
				if (this.actionPhase != 5 && this.actionPhase != 8 && this.actionPhase != 12 && this.gameState.state != 6) {
					this.drawField(g, (byte) 0);
				}

				// units becomes the acting group for the overlays below, and otherUnits the group
				// used for hovered or hit units.
				PlayerData[] otherUnits = this.enemyUnits;
				switch (this.phase) {
					case 6:
						units = this.playerUnits;
						break;
					case 9:
						units = this.allyUnits;
						break;
					case 12:
						units = this.enemyUnits;
						otherUnits = this.playerUnits;
						break;
					default:
						break;
				}

				g.setClipRect(0, 0, this.screenWidth, this.screenHeight);
				drawOverlays: {
					switch (this.phase) {
						case 3:
						case 18:
							(new OverlayPainter()).drawOverlay(g, (byte) 0, this);
							break drawOverlays;
						case 4:
						case 5:
						case 6:
						case 9:
						case 12: {
							byte layerUnit = -1;
							byte attackUnit = -1;
							// playerLayer holds player or third-side indexes, with values of 16 and
							// up belonging to allyUnits. enemyLayer holds enemyUnits indexes, and -1
							// marks an empty cell.
							if (this.playerLayer[this.cursorY / 24][this.cursorX / 24] > -1) {
								layerUnit = this.playerLayer[this.cursorY / 24][this.cursorX / 24];
							}

							if (this.enemyLayer[this.cursorY / 24][this.cursorX / 24] > -1) {
								attackUnit = this.enemyLayer[this.cursorY / 24][this.cursorX / 24];
							}

							switch (this.actionPhase) {
								case 0:
									if (this.actionPhase != 14) {
										if (layerUnit <= -1 && attackUnit <= -1) {
											// On an empty tile, after more than 25 idle frames,
											// the terrain panel shows the tile image, its name and
											// its percent bonus, with the literal "@0" printed for
											// a zero bonus.
											if (this.frameCount > this.idleStartFrame + 25 && this.gameState.state != 6) {
												byte terrainBonus = this.terrainData[this.terrainMap[this.cursorY / 24][this.cursorX / 24]][1];
												g.setClipRect(0, 0, this.screenWidth, this.screenHeight);
												(new UiPainter()).drawPanel(g, 0, this.screenHeight - 42, 82, 42);
												g.drawImageAligned(28, 9, this.screenHeight - 42 + 9, 24, 24,
														-24 * (this.terrainData[this.terrainMap[this.cursorY / 24][this.cursorX / 24]][2] % this.tileGrid[0]),
														-24 * (this.terrainData[this.terrainMap[this.cursorY / 24][this.cursorX / 24]][2] / this.tileGrid[0]));
												this.gameState.font.drawText(g, 36, this.screenHeight - 42 + 11,
														this.terrainNames[this.terrainMap[this.cursorY / 24][this.cursorX / 24]]);
												this.gameState.font.drawText(g, 36, this.screenHeight - 42 + 20,
														new StringBuffer()
																.append(terrainBonus == 0 ? "@0"
																		: terrainBonus > 0
																				? new StringBuffer().append("+").append(terrainBonus).toString()
																				: new StringBuffer().append("").append(terrainBonus).toString())
																.append("%").toString());
												break;
											}

											// On level 1 only, a key hint panel is shown during
											// the player turn.
											if (this.gameState.level == 1 && this.phase == 6 && this.gameState.state != 6) {
												g.setClipRect(0, 0, this.screenWidth, this.screenHeight);
												(new UiPainter()).drawPanel(g, 0, this.screenHeight - 31, 70, 31);
												this.gameState.font.drawText(g, 9, this.screenHeight - 31 + 9, "#:Confirm");
												this.gameState.font.drawText(g, 9, this.screenHeight - 31 + 16, "*:Menu");
											}
											break;
										}

										int index = 0;
										// When both layers hold a unit on the tile, the enemy is
										// shown.
										if (attackUnit > -1) {
											otherUnits = this.enemyUnits;
											index = attackUnit;
										} else if (layerUnit > -1) {
											if (layerUnit >= 16) {
												otherUnits = this.allyUnits;
												index = layerUnit - 16;
											} else {
												otherUnits = this.playerUnits;
												index = layerUnit;
											}
										}

										// The range preview of a hovered unit is built once when
										// lastInput reaches 48. It stays cached in reachMap
										// until that map is cleared.
										if (this.lastInput == 48) {
											if (this.reachMap == null) {
												this.fillReach(new int[] { this.cursorX / 24, this.cursorY / 24 },
														(byte) otherUnits[index].stats[4], (byte) 1, otherUnits[index].side);
											}

											this.drawField(g, (byte) 1);
										}

										this.drawStatusPanels(g, layerUnit, layerUnit >= 16 ? (byte) 2 : (byte) 0, attackUnit,
												(byte) 1);
									}
									break;
								case 3:
								case 6:
									if (layerUnit > -1 || attackUnit > -1) {
										this.drawStatusPanels(g, layerUnit, layerUnit >= 16 ? (byte) 2 : (byte) 0, attackUnit,
												(byte) 1);
									}

									if (this.phase != 6) {
										break;
									}

									(new OverlayPainter()).drawOverlay(g, (byte) 12, this);
									break;
								case 4:
									if (this.gameState.level == 1 && this.phase == 6 && this.gameState.state != 6) {
										g.setClipRect(0, 0, this.screenWidth, this.screenHeight);
										(new UiPainter()).drawPanel(g, 0, this.screenHeight - 31, 70, 31);
										this.gameState.font.drawText(g, 9, this.screenHeight - 31 + 9, "#:Confirm");
										this.gameState.font.drawText(g, 9, this.screenHeight - 31 + 16, "0:Back");
									}
									break;
								case 5: {
									// walk the active unit along its path, one tile per frame
									int step = this.frameCount - this.effectStartFrame;
									// Step 1 is the first frame after effectStartFrame. The walk
									// takes movePath.length frames, and update's actionPhase 5
									// then finds the unit on the last tile.
									if (step - 1 >= 0 && step - 1 < this.movePath.length) {
										units[this.activeUnitIndex].x = this.movePath[step - 1][0] * 24;
										units[this.activeUnitIndex].y = this.movePath[step - 1][1] * 24;
										this.moveCursor(new int[] { units[this.activeUnitIndex].x,
												units[this.activeUnitIndex].y });
									}
									break;
								}
								case 7:
								case 11: {
									byte target = -1;
									int targetSide = 0;
									// For side 1, the panel order is reversed: the target is on
									// the left and the acting unit on the right. Indexes of 16 and
									// up select allyUnits.
									if (units[this.activeUnitIndex].side == 1) {
										if (this.playerLayer[this.cursorY / 24][this.cursorX / 24] != -1) {
											target = this.playerLayer[this.cursorY / 24][this.cursorX / 24];
											targetSide = target >= 16 ? 2 : 0;
										}

										if (this.actionPhase == 11 && this.enemyLayer[this.cursorY / 24][this.cursorX / 24] != -1) {
											target = this.enemyLayer[this.cursorY / 24][this.cursorX / 24];
											targetSide = 1;
										}

										this.drawStatusPanels(g, target, (byte) targetSide, this.activeUnitIndex,
												units[this.activeUnitIndex].side);
										break;
									}

									if (this.enemyLayer[this.cursorY / 24][this.cursorX / 24] > -1) {
										target = this.enemyLayer[this.cursorY / 24][this.cursorX / 24];
										targetSide = 1;
									}

									if (this.actionPhase == 11 && this.playerLayer[this.cursorY / 24][this.cursorX / 24] > -1) {
										target = this.playerLayer[this.cursorY / 24][this.cursorX / 24];
										targetSide = target >= 16 ? 2 : 0;
									}

									this.drawStatusPanels(g,
											this.activeUnitIndex + (units[this.activeUnitIndex].side == 2 ? 16 : 0),
											units[this.activeUnitIndex].side, target, (byte) targetSide);
									break;
								}
								case 8:
								case 12: {
									int effectId = 0;
									// The attack animation comes from column 6 of the attacker's
									// class; a trick uses column 3 of its trickData row.
									if (this.actionPhase == 8) {
										effectId = this.unitStats[this.kindData[units[this.activeUnitIndex].kind][0]][6];
									} else if (this.trickList != null) {
										// animFrame doubles as the index into trickList while a
										// trick plays.
										effectId = this.trickData[this.trickList[this.animFrame]][3];
									}

									for (int hit = 0; hit < this.targetSides.length; hit++) {
										switch (this.targetSides[hit]) {
											case 0:
												otherUnits = this.playerUnits;
												break;
											case 1:
												otherUnits = this.enemyUnits;
												break;
											case 2:
												otherUnits = this.allyUnits;
												break;
											default:
												break;
										}

										// drawEffect returns the animation length. The number
										// appears after that and rises one pixel per frame.
										int delay = this.drawEffect(g, effectId, otherUnits[this.targetIndices[hit]].x,
												otherUnits[this.targetIndices[hit]].y);
										if (this.frameCount - this.effectStartFrame > delay + 1) {
											String text = this.damageValues[hit] > 0
													? new StringBuffer().append("+").append(this.damageValues[hit]).toString()
													: this.damageValues[hit] < 0
															? new StringBuffer().append("").append(this.damageValues[hit]).toString()
															: "@0";
											if (this.actionPhase != 12 || this.damageValues[hit] != 0) {
												// rising damage number
												g.setClipRect(otherUnits[this.targetIndices[hit]].x - this.scrollX + 12 - 1
														- this.gameState.font.textWidth(text) / 2,
														otherUnits[this.targetIndices[hit]].y - this.scrollY
																- (this.frameCount - this.effectStartFrame - delay) - 1,
														this.gameState.font.textWidth(text) + 2, this.gameState.font.getHeight() + 2);
												g.setColor(-2);
												g.fillRect(otherUnits[this.targetIndices[hit]].x - this.scrollX + 12 - 1
														- this.gameState.font.textWidth(text) / 2,
														otherUnits[this.targetIndices[hit]].y - this.scrollY
																- (this.frameCount - this.effectStartFrame - delay) - 1,
														this.gameState.font.textWidth(text) + 2, 7);
												this.gameState.font.drawAligned(g, otherUnits[this.targetIndices[hit]].x - this.scrollX + 12,
														otherUnits[this.targetIndices[hit]].y - this.scrollY
																- (this.frameCount - this.effectStartFrame - delay),
														text, (byte) 1);
											}

											// Seven frames past the animation, or at once for a
											// trick with a zero value, the cursor returns to the
											// actor and effectDone lets update apply the result.
											if (this.frameCount - this.effectStartFrame >= delay + 7
													|| this.actionPhase == 12 && this.damageValues[hit] == 0) {
												this.moveCursor(new int[] { units[this.activeUnitIndex].x,
														units[this.activeUnitIndex].y });
												this.effectDone = true;
												break;
											}
										}
									}

									if (units[this.activeUnitIndex].side == 1) {
										this.drawStatusPanels(g, this.targetIndices[0] + (this.targetSides[0] == 2 ? 16 : 0),
												this.targetSides[0], this.activeUnitIndex, units[this.activeUnitIndex].side);
										break;
									}

									this.drawStatusPanels(g,
											this.activeUnitIndex + (units[this.activeUnitIndex].side == 2 ? 16 : 0),
											units[this.activeUnitIndex].side,
											this.targetIndices[0] + (this.targetSides[0] == 2 ? 16 : 0), this.targetSides[0]);
									break;
								}
								case 9:
									(new OverlayPainter()).drawOverlay(g, (byte) 1, this);
									break;
								case 10:
									(new OverlayPainter()).drawOverlay(g, (byte) 2, this);
									break;
								case 13:
									// Status view, with a back hint panel while the in-game menu
									// is closed.
									this.drawUnitStatus(g);
									if (this.gameState.state != 6) {
										g.setClipRect(0, 0, this.screenWidth, this.screenHeight);
										(new UiPainter()).drawPanel(g, (this.screenWidth - 70) / 2, (208 + this.screenHeight) / 2 - 21, 70, 21);
										this.gameState.font.drawAligned(g, this.screenWidth / 2, (208 + this.screenHeight) / 2 - 21 + 8, "0:Back",
												(byte) 1);
									}
									break;
								// Game menu: the pointer image sits on the row of menuCursor, with
								// rows 10 pixels apart.
								case 14:
									(new UiPainter()).drawPanel(g, 0, this.screenHeight - 77, 84, 77);

									for (int item = 0; item < this.menuItems.length; item++) {
										this.gameState.font.drawText(g, 10, this.screenHeight - 77 + 10 + 10 * item, this.menuItems[item]);
									}

									g.drawImageAligned(1, 3, this.screenHeight - 77 + 10 + 10 * this.menuCursor - 3, 6, 10, 0, 0);
									break;
								case 15:
									(new OverlayPainter()).drawOverlay(g, (byte) 3, this);
									break;
								case 17:
									(new OverlayPainter()).drawOverlay(g, (byte) 4, this);
									break;
								case 18:
									(new OverlayPainter()).drawOverlay(g, (byte) 5, this);
									break;
								case 19:
								case 20:
									(new OverlayPainter()).drawOverlay(g, (byte) 6, this);
									break;
								default:
									break;
							}

							// Phases 6, 9 and 12 leave the switch here and reach the overlay 7
							// check below, while phases 4 and 5 skip it.
							if (this.phase != 5 && this.phase != 4) {
								break;
							}

							break drawOverlays;
						}
						case 7:
						case 10:
						case 13:
							(new OverlayPainter()).drawOverlay(g, (byte) 11, this);
							break drawOverlays;
						case 8:
						case 11:
						case 14:
							break;
						case 15:
						case 16:
						case 17:
							(new OverlayPainter()).drawOverlay(g, (byte) 8, this);
							break drawOverlays;
						case 19:
							(new OverlayPainter()).drawOverlay(g, (byte) 9, this);
							break drawOverlays;
						case 21:
							(new OverlayPainter()).drawOverlay(g, (byte) 13, this);
							break drawOverlays;
						default:
							break drawOverlays;
					}

					// Overlay 7 shows for 8 frames after lastActionFrame and throughout the
					// turn-end phases 8, 11 and 14.
					if (this.frameCount - this.lastActionFrame <= 7 || this.phase == 8 || this.phase == 14 || this.phase == 11) {
						(new OverlayPainter()).drawOverlay(g, (byte) 7, this);
					}
				}

				// The in-game menu overlay is drawn last, over everything else.
				if (this.gameState.state == 6) {
					(new OverlayPainter()).drawOverlay(g, (byte) 10, this);
				}

				switch (this.phase) {
					// In the player's cursor modes the cursor is stepped once per painted frame,
					// so a held direction keeps it moving.
					case 6:
						switch (this.actionPhase) {
							case 0:
							case 4:
							case 7:
							case 11:
								this.updateCursorMovement();
								return;
							default:
								return;
						}
					default:
						break;
				}
				return;
			}
		}
	}

    // Moves the cursor in half-tile steps for the pressed direction and snaps it back to the grid once idle.
    public final void updateCursorMovement() {
        // The three key fields are reconciled so that a newer press replaces an older direction.
        // Afterwards all non-zero fields hold the same code, so their OR is that one direction.
        if ((lastInput | lastKey | heldDirection) != 0) {
            idleStartFrame = frameCount;
            if (lastInput != 0 && lastKey != 0 && lastInput != lastKey) {
                lastInput = lastKey;
            }
            if (lastInput != 0 && heldDirection != 0 && lastInput != heldDirection) {
                heldDirection = lastInput;
            }
            if (heldDirection != 0 && lastKey != 0 && heldDirection != lastKey) {
                heldDirection = lastKey;
            }
        }
        switch (lastInput | lastKey | heldDirection) {
            case -4:
            case 54:
                // Full-tile steps need more than 7 frames since effectStartFrame and a position on
                // a tile boundary; otherwise the cursor moves 12 pixels. Example: a fresh press
                // moves 12, the next frame 12 more, and once past 7 frames whole tiles.
                if (frameCount - effectStartFrame > 7 && cursorX % 24 == 0) {
                    cursorX += 24;
                    scrollX += 24;
                } else {
                    cursorX += 12;
                    scrollX += 12;
                }
                if (cursorX > (terrainMap[0].length - 1) * 24) {
                    // Clamps the cursor to the last column and moves scroll back by the overshoot,
                    // so the cursor keeps its screen position.
                    scrollX -= cursorX - (cursorX = (terrainMap[0].length - 1) * 24);
                    cursorX = (terrainMap[0].length - 1) * 24;
                }
                // A half-step leaves the cursor off the grid, so the direction stays in
                // heldDirection and the next frame finishes the step even if the key is released.
                if (cursorX % 24 == 0) {
                    heldDirection = 0;
                } else {
                    heldDirection = lastInput | lastKey | heldDirection;
                }
                lastKey = 0;
                return;
            case -3:
            case 52:
                if (frameCount - effectStartFrame > 7 && cursorX % 24 == 0) {
                    cursorX -= 24;
                    scrollX -= 24;
                } else {
                    cursorX -= 12;
                    scrollX -= 12;
                }
                if (cursorX < 0) {
                    scrollX -= cursorX;
                    cursorX = 0;
                }
                if (cursorX % 24 == 0) {
                    heldDirection = 0;
                } else {
                    heldDirection = lastInput | lastKey | heldDirection;
                }
                lastKey = 0;
                return;
            case -2:
            case 56:
                if (frameCount - effectStartFrame > 7 && cursorY % 24 == 0) {
                    cursorY += 24;
                    scrollY += 24;
                } else {
                    cursorY += 12;
                    scrollY += 12;
                }
                if (cursorY > (terrainMap.length - 1) * 24) {
                    scrollY -= cursorY - (terrainMap.length - 1) * 24;
                    cursorY = (terrainMap.length - 1) * 24;
                }
                if (cursorY % 24 == 0) {
                    heldDirection = 0;
                } else {
                    heldDirection = lastInput | lastKey | heldDirection;
                }
                lastKey = 0;
                return;
            case -1:
            case 50:
                if (frameCount - effectStartFrame > 7 && cursorY % 24 == 0) {
                    cursorY -= 24;
                    scrollY -= 24;
                } else {
                    cursorY -= 12;
                    scrollY -= 12;
                }
                if (cursorY < 0) {
                    scrollY -= cursorY;
                    cursorY = 0;
                }
                if (cursorY % 24 == 0) {
                    heldDirection = 0;
                } else {
                    heldDirection = lastInput | lastKey | heldDirection;
                }
                lastKey = 0;
                return;
            case 0:
                // With no direction, once more than 3 idle frames have passed, any half-step is
                // snapped back to the tile boundary toward the left or top, and scroll moves with
                // it.
                if (frameCount - idleStartFrame > 3) {
                    if (cursorX % 24 != 0) {
                        scrollX -= cursorX % 24;
                        cursorX -= cursorX % 24;
                    }
                    if (cursorY % 24 != 0) {
                        scrollY -= cursorY % 24;
                        cursorY -= cursorY % 24;
                        return;
                    }
                }
                break;
            default:
                // Any other key clears the pending direction.
                lastKey = 0;
                heldDirection = 0;
                break;
        }
    }

    /**
     * Draws the animation of effect index effect at map position (x, y). It returns its
     * length in frames (default 6), or 2 when effect is negative. Frames are taken from a horizontal
     * strip: the source is offset by minus one frame width times the frames elapsed since
     * effectStartFrame.
     */
    public final int drawEffect(ImageCache g, int effect, int x, int y) {
        if (effect < 0)
            return 2;
        // effect indexes both effectKinds and effectImages.
        byte image = effectImages[effect];
        int imageWidth = g.imageWidth(image);
        int imageHeight = g.imageHeight(image);
        int result = 6;
        // actingSide selects the acting side: 1 uses enemyUnits, 2 uses allyUnits, and anything else
        // uses playerUnits.
        PlayerData[] actors = playerUnits;
        switch (actingSide) {
            case 1:
                actors = enemyUnits;
                break;

            case 2:
                actors = allyUnits;
                break;
        }
        switch (effectKinds[effect]) {
            case 6:
                // Centres a frame of imageWidth/6 width on the 24-pixel tile and bottom-aligns it with the
                // tile.
                g.drawImageAligned(image, (x - scrollX) - (imageWidth / 6 - 24) / 2, (y - scrollY) - (imageHeight - 24), imageWidth / 6, imageHeight, -(imageWidth / 6) * ((frameCount - effectStartFrame - 1) / 1), 0);
                break;

            // Kinds 6, 7, 8, 10 and 11 play strips of 6, 7, 9, 10 and 5 frames, one frame per tick
            // from effectStartFrame. Kind 11 is centred on the tile vertically instead of
            // bottom-aligned.
            case 7:
                result = 7;
                g.drawImageAligned(image, (x - scrollX) - (imageWidth / 7 - 24) / 2, (y - scrollY) - (imageHeight - 24), imageWidth / 7, imageHeight, -(imageWidth / 7) * ((frameCount - effectStartFrame - 1) / 1), 0);
                break;

            case 8:
                result = 9;
                g.drawImageAligned(image, (x - scrollX) - (imageWidth / 9 - 24) / 2, (y - scrollY) - (imageHeight - 24), imageWidth / 9, imageHeight, -(imageWidth / 9) * ((frameCount - effectStartFrame - 1) / 1), 0);
                break;

            // Kind 9 plays three 3-frame bursts at three offsets around the tile: groups 0, 1 and
            // 2 sit at (+5, -8), (-5, -3) and (+5, +2).
            case 9:
                result = 9;
                if (frameCount - effectStartFrame > 9)
                    break;
                int group = (frameCount - effectStartFrame - 1) / 3;
                g.drawImageAligned(image, (x - scrollX) + (group != 0 ? group != 2 ? -5 : 5 : 5), (y - scrollY) + (group != 0 ? group != 2 ? -3 : 2 : -8), imageWidth / 3, imageHeight, -(imageWidth / 3) * ((frameCount - effectStartFrame - 1) % 3), 0);
                break;

            case 10:
                result = 10;
                g.drawImageAligned(image, (x - scrollX) - (imageWidth / 10 - 24) / 2, (y - scrollY) - (imageHeight - 24), imageWidth / 10, imageHeight, -(imageWidth / 10) * ((frameCount - effectStartFrame - 1) / 1), 0);
                break;

            case 11:
                result = 5;
                g.drawImageAligned(image, (x - scrollX) - (imageWidth / 5 - 24) / 2, (y - scrollY) - (imageHeight - 24) / 2, imageWidth / 5, imageHeight, -(imageWidth / 5) * ((frameCount - effectStartFrame - 1) / 1), 0);
                break;

            case 12:
                result = 9;
                int shotDx = x - actors[activeUnitIndex].x;
                int shotDy = y - actors[activeUnitIndex].y;
                if (frameCount - effectStartFrame > 9)
                    break;
                // For the first 5 ticks the projectile moves linearly from the active unit toward
                // (x, y), with a small vertical hop of 5, 10, 5. After that it plays in place,
                // advancing one frame every 2 ticks.
                if (frameCount - effectStartFrame - 1 < 5) {
                    g.drawImageAligned(image, (actors[activeUnitIndex].x - scrollX) + (shotDx * (frameCount - effectStartFrame - 1)) / 5, ((actors[activeUnitIndex].y - scrollY) + (shotDy * (frameCount - effectStartFrame - 1)) / 5) - (imageHeight - 24) / 2 - (frameCount - effectStartFrame - 1 != 1 && frameCount - effectStartFrame - 1 != 3 ? frameCount - effectStartFrame - 1 != 2 ? 0 : 10 : 5), imageWidth / 3, imageHeight, 0, 0);
                    break;
                }
                // After the travel, frames 1 and 2 of the 3-frame strip play at the target, each
                // for 2 ticks.
                g.drawImageAligned(image, (x - scrollX) - (imageWidth / 3 - 24) / 2, (y - scrollY) - (imageHeight - 24) / 2, imageWidth / 3, imageHeight, -(imageWidth / 3) * ((frameCount - effectStartFrame - 1 - 5) / 2 + 1), 0);
                break;

            // Kind 13 uses a 14-frame sheet. Frame 0 (or 7 for vertical travel) flies for 6 ticks,
            // then the frames from 1 (or from 8) play at the target, and the cursor follows the
            // projectile.
            case 13:
                result = 12;
                int travelDx = x - actors[activeUnitIndex].x;
                int travelDy = y - actors[activeUnitIndex].y;
                // Picks vertical travel when the vertical distance is larger. Travel downward or
                // to the left uses drawImageAnchored with FLIP_VERTICAL or FLIP_HORIZONTAL, where the other
                // directions use drawImageAligned.
                boolean vertical = Math.abs(travelDy) > Math.abs(travelDx);
                if (frameCount - effectStartFrame > 12)
                    break;
                if (vertical && travelDy > 0 || !vertical && travelDx < 0) {
                    if (frameCount - effectStartFrame - 1 < 6) {
                        g.drawImageAnchored(image, ((actors[activeUnitIndex].x - scrollX) + (travelDx * (frameCount - effectStartFrame - 1)) / 6) - (imageWidth / 14 - 24) / 2, ((actors[activeUnitIndex].y - scrollY) + (travelDy * (frameCount - effectStartFrame - 1)) / 6) - (imageHeight - 24) / 2, imageWidth / 14, imageHeight, -(imageWidth / 14) * (vertical ? 7 : 0), 0, vertical ? DirectGraphics.FLIP_VERTICAL : DirectGraphics.FLIP_HORIZONTAL);
                    } else {
                        g.drawImageAnchored(image, (x - scrollX) - (imageWidth / 14 - 24) / 2, (y - scrollY) - (imageHeight - 24) / 2, imageWidth / 14, imageHeight, -(imageWidth / 14) * ((frameCount - effectStartFrame - 1 - 6) + (vertical ? 8 : 1)), 0, vertical ? DirectGraphics.FLIP_VERTICAL : DirectGraphics.FLIP_HORIZONTAL);
                    }
                } else if (frameCount - effectStartFrame - 1 < 6) {
                    g.drawImageAligned(image, ((actors[activeUnitIndex].x - scrollX) + (travelDx * (frameCount - effectStartFrame - 1)) / 6) - (imageWidth / 14 - 24) / 2, ((actors[activeUnitIndex].y - scrollY) + (travelDy * (frameCount - effectStartFrame - 1)) / 6) - (imageHeight - 24) / 2, imageWidth / 14, imageHeight, -(imageWidth / 14) * (vertical ? 7 : 0), 0);
                } else {
                    g.drawImageAligned(image, (x - scrollX) - (imageWidth / 14 - 24) / 2, (y - scrollY) - (imageHeight - 24) / 2, imageWidth / 14, imageHeight, -(imageWidth / 14) * ((frameCount - effectStartFrame - 1 - 6) + (vertical ? 8 : 1)), 0);
                }
                if (frameCount - effectStartFrame - 1 < 6) {
                    int cursorTarget[] = {
                            actors[activeUnitIndex].x + (travelDx * (frameCount - effectStartFrame - 1)) / 6, actors[activeUnitIndex].y + (travelDy * (frameCount - effectStartFrame - 1)) / 6 - (imageHeight - 24) / 2
                    };
                    moveCursor(cursorTarget);
                } else {
                    int finalTarget[] = {
                            x, y
                    };
                    moveCursor(finalTarget);
                }
                break;

            // Kind 14 plays frames 0 to 4 at the target, then holds frame 4 while sliding back
            // toward the actor over 5 ticks.
            case 14:
                result = 10;
                int backDx = x - actors[activeUnitIndex].x;
                int backDy = y - actors[activeUnitIndex].y;
                if (frameCount - effectStartFrame > 10)
                    break;
                if (frameCount - effectStartFrame - 1 < 5) {
                    g.drawImageAligned(image, (x - scrollX) - (imageWidth / 5 - 24) / 2, (y - scrollY) - (imageHeight - 24), imageWidth / 5, imageHeight, -(imageWidth / 5) * (frameCount - effectStartFrame - 1), 0);
                    break;
                }
                g.drawImageAligned(image, (x - scrollX) - (imageWidth / 5 - 24) / 2 - (backDx * (frameCount - effectStartFrame - 1 - 5)) / 5, (y - scrollY) - (backDy * (frameCount - effectStartFrame - 1 - 5)) / 5 - (imageHeight - 24), imageWidth / 5, imageHeight, -(imageWidth / 5) * 4, 0);
                break;
        }
        // Kinds with no branch of their own keep the default of 6.
        return result;
    }

    /**
     * Draws up to two 88x59 status panels at the bottom of the screen, one per index not equal to
     * -1. rightIndex goes right of centre and leftIndex left of centre. The clip is narrowed to one panel only when
     * both are shown.
     */
    public final void drawStatusPanels(ImageCache g, int rightIndex, byte rightSide, int leftIndex, byte leftSide) {
        // One sprite cell of image 4, used for the portrait in each panel.
        int portraitWidth = g.imageWidth(4) / spriteGrid[0];
        int portraitHeight = g.imageHeight(4) / spriteGrid[1];
        int panelY = screenHeight - 59;
        // Each panel shows LV as exp / 100, HP, TP and the kind name beside the kind's portrait.
        if (rightIndex > -1) {
            int panelX = screenWidth / 2;
            if (leftIndex > -1) {
                g.setClipRect(panelX, panelY, 88, 59);
            } else {
                g.setClipRect(0, 0, screenWidth, screenHeight);
            }
            PlayerData[] units;
            int index;
            if (rightSide == 1) {
                units = enemyUnits;
                index = rightIndex;
            } else {
                // Unless the side byte is 1, an index of 16 or more refers to allyUnits, offset by
                // 16, and a lower index refers to playerUnits.
                units = rightIndex >= 16 ? allyUnits : playerUnits;
                index = rightIndex >= 16 ? rightIndex - 16 : rightIndex;
            }
            byte portrait = kindData[units[index].kind][1];
            new UiPainter().drawPanel(g, panelX - 2, panelY, 90, 59);
            // The header strip comes from image 3: the right panel uses the strip at offset (-37,
            // 0), and the left panel uses the one 13 pixels lower.
            g.drawImageAligned(3, panelX + 7, panelY - 2, 72, 13, -37, 0);
            // The portrait sheet is a grid spriteGrid[0] wide. Example: with 4 columns, portrait 6
            // is at column 2, row 1.
            g.drawImageAligned(4, panelX + 55, panelY + 13, portraitWidth, portraitHeight, -(portrait % spriteGrid[0]) * portraitWidth, -(portrait / spriteGrid[0]) * portraitHeight);
            gameState.font.drawText(g, panelX + 8, panelY + 14, new StringBuilder().append("LV:").append(units[index].exp / 100).toString());
            gameState.font.drawText(g, panelX + 8, panelY + 23, new StringBuilder().append("HP:").append(units[index].hp).toString());
            gameState.font.drawText(g, panelX + 8, panelY + 32, new StringBuilder().append("TP:").append(units[index].mp).toString());
            gameState.font.drawAligned(g, panelX + 78, panelY + 41, kindNames[units[index].kind], (byte) 2);
        }
        if (leftIndex > -1) {
            // The left panel sits 88 pixels left of centre.
            int panelX = screenWidth / 2 - 88;
            if (rightIndex > -1) {
                g.setClipRect(panelX, panelY, 88, 59);
            } else {
                g.setClipRect(0, 0, screenWidth, screenHeight);
            }
            PlayerData[] units;
            int index;
            if (leftSide == 1) {
                units = enemyUnits;
                index = leftIndex;
            } else {
                units = leftIndex >= 16 ? allyUnits : playerUnits;
                index = leftIndex >= 16 ? leftIndex - 16 : leftIndex;
            }
            byte portrait = kindData[units[index].kind][1];
            new UiPainter().drawPanel(g, panelX, panelY, 90, 59);
            g.drawImageAligned(3, panelX + 8, panelY - 2, 72, 13, -37, -13);
            g.drawImageAligned(4, panelX + 55, panelY + 13, portraitWidth, portraitHeight, -(portrait % spriteGrid[0]) * portraitWidth, -(portrait / spriteGrid[0]) * portraitHeight);
            gameState.font.drawText(g, panelX + 10, panelY + 14, new StringBuilder().append("LV:").append(units[index].exp / 100).toString());
            gameState.font.drawText(g, panelX + 10, panelY + 23, new StringBuilder().append("HP:").append(units[index].hp).toString());
            gameState.font.drawText(g, panelX + 10, panelY + 32, new StringBuilder().append("TP:").append(units[index].mp).toString());
            gameState.font.drawAligned(g, panelX + 78, panelY + 41, kindNames[units[index].kind], (byte) 2);
        }
    }

    /**
     * Draws the cursor frame (mode 0) or the reachMap overlay (modes 1, 3, 4 and 5); other modes
     * draw nothing.
     */
    public final void drawField(ImageCache g, byte mode) {
        g.setClipRect(0, 0, screenWidth, screenHeight);
        switch (mode) {
            case 0: {
                int pulse = 0;
                int x = cursorX - scrollX;
                int y = cursorY - scrollY;
                // Outside targeting, the cursor is two sets of corner brackets one pixel apart. In
                // free cursor mode they spread outward by 2 pixels for 300 of every 800 ms.
                if (actionPhase != 7 && actionPhase != 11) {
                    if (actionPhase == 0 && System.currentTimeMillis() % 800L < 300L)
                        pulse = 2;
                    g.setArgbColor(-2);
                    g.drawLine(x + 1 - pulse, y + 1 - pulse, x + 4 - pulse, y + 1 - pulse);
                    g.drawLine(x + 1 - pulse, y + 1 - pulse, x + 1 - pulse, y + 4 - pulse);
                    g.drawLine(x + 24 - 5 + pulse, y + 1 - pulse, x + 24 - 2 + pulse, y + 1 - pulse);
                    g.drawLine(x + 24 - 2 + pulse, y + 1 - pulse, x + 24 - 2 + pulse, y + 4 - pulse);
                    g.drawLine(x + 1 - pulse, y + 24 - 5 + pulse, x + 1 - pulse, y + 24 - 2 + pulse);
                    g.drawLine(x + 1 - pulse, y + 24 - 2 + pulse, x + 4 - pulse, y + 24 - 2 + pulse);
                    g.drawLine(x + 24 - 5 + pulse, y + 24 - 2 + pulse, x + 24 - 2 + pulse, y + 24 - 2 + pulse);
                    g.drawLine(x + 24 - 2 + pulse, y + 24 - 5 + pulse, x + 24 - 2 + pulse, y + 24 - 2 + pulse);
                    g.setArgbColor(-16573533);
                    g.drawLine(x - pulse, y - pulse, x + 4 - pulse, y - pulse);
                    g.drawLine(x - pulse, y - pulse, x - pulse, y + 4 - pulse);
                    g.drawLine(x + 24 - 5 + pulse, y - pulse, x + 24 - 1 + pulse, y - pulse);
                    g.drawLine(x + 24 - 1 + pulse, y - pulse, x + 24 - 1 + pulse, y + 4 - pulse);
                    g.drawLine(x - pulse, y + 24 - 5 + pulse, x - pulse, y + 24 - 1 + pulse);
                    g.drawLine(x - pulse, y + 24 - 1 + pulse, x + 4 - pulse, y + 24 - 1 + pulse);
                    g.drawLine(x + 24 - 5 + pulse, y + 24 - 1 + pulse, x + 24 - 1 + pulse, y + 24 - 1 + pulse);
                    g.drawLine(x + 24 - 1 + pulse, y + 24 - 5 + pulse, x + 24 - 1 + pulse, y + 24 - 1 + pulse);
                    return;
                }
                if (trickList != null && trickData[trickList[animFrame]][1] == 1) {
                    g.setClipRect(x - 1, y - 1, 50, 50);
                    g.setArgbColor(2013233023);
                    g.drawOutline(x, y, 48, 48);
                    g.setArgbColor(-4521984);
                    g.drawOutline(x - 1, y - 1, 49, 49);
                    g.setArgbColor(-65536);
                    g.drawOutline(x, y, 47, 47);
                    g.setClipRect(x, y, 24, 24);
                    g.drawImage(37, x, y);
                    g.setClipRect(x + 24, y, 24, 24);
                    g.drawImage(37, x + 24, y);
                    g.setClipRect(x, y + 24, 24, 24);
                    g.drawImage(37, x, y + 24);
                    g.setClipRect(x + 24, y + 24, 24, 24);
                    g.drawImage(37, x + 24, y + 24);
                    return;
                }
                g.setClipRect(x, y, 24, 24);
                g.drawImage(37, x, y);
                g.setArgbColor(-4521984);
                g.drawOutline(x - 1, y - 1, 25, 25);
                g.setArgbColor(-65536);
                g.drawOutline(x, y, 23, 23);
                return;
            }
            case 1:
            case 3:
            case 4:
            case 5:
                if (reachMap != null) {
                    // Draws the overlay tiles of reachMap, which is placed at column offset
                    // mapOffsetX and row offset mapOffsetY, clipping one column at a time. In mode
                    // 1 it skips cells that are marked in enemyLayer or playerLayer and shifts the
                    // drawing left by one tile.
                    for (int col = mapOffsetX; col < mapOffsetX + reachMap[0].length; col++) {
                        g.setClipRect(col * 24 - scrollX, 0, 24, screenHeight);
                        for (int row = mapOffsetY; row < mapOffsetY + reachMap.length; row++)
                            if (reachMap[row - mapOffsetY][col - mapOffsetX] >= 0 && (mode != 1 || enemyLayer[row][col] < 0 && playerLayer[row][col] < 0))
                                g.drawImage(37, (col * 24 - scrollX) - 24 * (mode != 1 ? 0 : 1), row * 24 - scrollY);

                    }

                }
                break;
        }
    }

    public final void drawUnitStatus(ImageCache g)
    {
        g.setArgbColor(-2971039);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.translate((screenWidth - 176) / 2, (screenHeight - 208) / 2 + 10);
        PlayerData[] units = playerUnits;
        
        if (targetSides != null && targetIndices != null) {
            switch (targetSides[0]) {
                case 0:
                    units = playerUnits;
                    break;

                case 1:
                    units = enemyUnits;
                    break;

                case 2:
                    units = allyUnits;
                    break;
            }
            int width = g.imageWidth(4) / spriteGrid[0];
            int height = g.imageHeight(4) / spriteGrid[1];
            g.setClipRect(0, 0, screenWidth, this.screenHeight);
            new UiPainter().drawWindow(g, 0, 0, 176, 208 - 113);
            g.setClipRect(0, 0, screenWidth, this.screenHeight);
            new UiPainter().drawPanel(g, 0, 85, 176, 208 - 115);
            byte portrait = kindData[units[targetIndices[0]].kind][1];
            g.drawImageAligned(4, 16, 14, width, height, -(portrait % spriteGrid[0]) * width, -(portrait / spriteGrid[0]) * height);
            byte unitClass = kindData[units[targetIndices[0]].kind][0];
            gameState.font.drawText(g, 47, 14, kindNames[units[targetIndices[0]].kind]);
            
            gameState.font.drawText(g, 47, 27, classNames[unitClass]);
            new UiPainter().drawCorner(g, (byte) 1, 99, 20);
            g.drawImageAligned(0, 99 + 2, 20 + 2, 10, 10, -50, 0);
            // exp carries the level in its hundreds and the experience in its last two digits.
            // Example: 1234 shows 12 and 34.
            gameState.font.drawText(g, 118, 20 + 5, "" + units[targetIndices[0]].exp / 100);
            new UiPainter().drawCorner(g, (byte) 1, 136, 20);
            g.drawImageAligned(0, 138, 22, 10, 10, -60, 0);
            gameState.font.drawText(g, 138 + 17, 20 + 5, "" + units[targetIndices[0]].exp % 100);
            gameState.font.drawText(g, 14, 49, "HP");
            new UiPainter().drawCorner(g, (byte) 1, 37, 44);
            g.drawImageAligned(0, 39, 46, 10, 10, -70, 0);
            gameState.font.drawText(g, 56, 49, "" + units[targetIndices[0]].hp + "/" + (units[targetIndices[0]].stats[0]));
            gameState.font.drawText(g, 103, 49, "STR");
            new UiPainter().drawCorner(g, (byte) 1, 127, 44);
            g.drawImageAligned(0, 129, 46, 10, 10, -10, 0);
            gameState.font.drawText(g, 148, 49, "" + units[targetIndices[0]].stats[2]);
            gameState.font.drawText(g, 14, 68, "TP");
            new UiPainter().drawCorner(g, (byte) 1, 37, 63);
            g.drawImageAligned(0, 39, 65, 10, 10, -20, 0);
            gameState.font.drawText(g, 56, 68, "" + units[targetIndices[0]].mp + "/" + (units[targetIndices[0]].stats[1]));
            gameState.font.drawText(g, 103, 68, "DEF");
            new UiPainter().drawCorner(g, (byte) 1, 127, 63);
            g.drawImageAligned(0, 129, 65, 10, 10, -80, 0);
            gameState.font.drawText(g, 148, 68, "" + units[targetIndices[0]].stats[3]);
            gameState.font.drawAligned(g, 88, 100, "- Tricks -", (byte) 1);
            int shown = 0;
            // Counts only the tricks whose level threshold the unit's exp / 100 reaches, and
            // shows the ones on the current page of six, two per row. Example: with animFrame 1,
            // the 7th qualifying trick goes to column 0 of row 0.
            for (int k = 0; k < trickLevels[unitClass].length; k++) {
                if (units[targetIndices[0]].exp / 100 >= trickLevels[unitClass][k]) {
                    shown++;
                    if ((shown - 1) / 6 == animFrame)
                        gameState.font.drawText(g, 18 + (75 * ((shown - 1 - animFrame*6) % 2)), 115 + (20 * ((shown - 1 - animFrame*6) / 2)), trickNames[classTricks[unitClass][k]]);
                }
            }
            if (animFrame < (trickCount-1)/6)
                g.drawImageAligned(1, 170, 144, 6, 10, 0, 0);
            if (animFrame > 0)
                g.drawImageAnchored(1, 0, 144, 6, 10, 0, 0, DirectGraphics.FLIP_HORIZONTAL);
            // The page indicator reads 0/0 when trickCount is 0, and otherwise current/total with
            // total = (trickCount - 1) / 6 + 1. Example: 13 gives a total of 3.
            gameState.font.drawText(g, 136 + 7, 90 + 10, (trickCount == 0?0:animFrame+1) + "/" + ((trickCount-1)/6 + (trickCount == 0 ? 0 : 1)));
        }
        g.translate(-(screenWidth - 176) / 2, -(screenHeight - 208) / 2 - 10);
        return;
    }


    // Handles one input step of the unit action flow, depending on the current phase.
    public final void runStep(final byte step) {
        PlayerData[] actingGroup = this.playerUnits;
        PlayerData[] targetGroup = this.enemyUnits;
        byte[][] allyGrid = this.playerLayer;
        byte[][] enemyGrid = this.enemyLayer;
        // Phase 6 acts with playerUnits, phase 9 with allyUnits and phase 12 with enemyUnits. Phase 12
        // also swaps the ally and enemy grids. Any other phase keeps the defaults and leaves
        // actingSide unchanged.
        switch (this.phase) {
            case 9: {
                actingGroup = this.allyUnits;
                this.actingSide = 2;
                break;
            }
            case 6: {
                this.actingSide = 0;
                break;
            }
            case 12: {
                actingGroup = this.enemyUnits;
                targetGroup = this.playerUnits;
                allyGrid = this.enemyLayer;
                enemyGrid = this.playerLayer;
                this.actingSide = 1;
                break;
            }
        }
        switch (step) {
            case 0: {
                boolean selected = false;
                switch (this.phase) {
                    case 6: {
                        // A playerUnits cell can be selected only if its index is below 16, turnState
                        // is 1, state is not -3 and actions is not positive.
                        if (this.playerLayer[this.cursorY / 24][this.cursorX / 24] != -1 && this.playerLayer[this.cursorY / 24][this.cursorX / 24] < 16 && actingGroup[this.playerLayer[this.cursorY / 24][this.cursorX / 24]].turnState == 1 && actingGroup[this.playerLayer[this.cursorY / 24][this.cursorX / 24]].state != -3 && actingGroup[this.playerLayer[this.cursorY / 24][this.cursorX / 24]].actions <= 0) {
                            selected = true;
                            this.activeUnitIndex = this.playerLayer[this.cursorY / 24][this.cursorX / 24];
                        }
                        break;
                    }
                    case 9: {
                        if (this.playerLayer[this.cursorY / 24][this.cursorX / 24] >= 16) {
                            selected = true;
                            this.activeUnitIndex = this.playerLayer[this.cursorY / 24][this.cursorX / 24] - 16;
                            break;
                        }
                        break;
                    }
                    case 12: {
                        if (this.enemyLayer[this.cursorY / 24][this.cursorX / 24] > -1) {
                            selected = true;
                            this.activeUnitIndex = this.enemyLayer[this.cursorY / 24][this.cursorX / 24];
                            break;
                        }
                        break;
                    }
                }
                if (selected) {
                    if (this.hasReachableTarget(actingGroup[this.activeUnitIndex])) {
                        this.activeOptions = this.commandLists[1];
                    } else {
                        this.activeOptions = this.commandLists[0];
                    }
                    this.menuCursor = 0;
                    this.actingSide = 0;
                    this.actionPhase = 3;
                    break;
                }
                // When the cell holds no selectable unit, any occupant is shown instead. enemyLayer
                // is checked first, so it wins when both grids hold a unit on the same cell.
                if (this.enemyLayer[this.cursorY / 24][this.cursorX / 24] != -1 || this.playerLayer[this.cursorY / 24][this.cursorX / 24] != -1) {
                    if (this.enemyLayer[this.cursorY / 24][this.cursorX / 24] != -1) {
                        this.targetIndices = new byte[]{this.enemyLayer[this.cursorY / 24][this.cursorX / 24]};
                        this.targetSides = new byte[]{1};
                        targetGroup = this.enemyUnits;
                    } else if (this.playerLayer[this.cursorY / 24][this.cursorX / 24] >= 16) {
                        this.targetIndices = new byte[]{(byte) (this.playerLayer[this.cursorY / 24][this.cursorX / 24] - 16)};
                        this.targetSides = new byte[]{2};
                        targetGroup = this.allyUnits;
                    } else {
                        this.targetIndices = new byte[]{this.playerLayer[this.cursorY / 24][this.cursorX / 24]};
                        this.targetSides = new byte[]{0};
                        targetGroup = this.playerUnits;
                    }
                    this.animFrame = 0;
                    this.trickRow = 0;
                    this.trickCount = 0;
                    // trickCount is the number of thresholds in the unit's trickLevels row that
                    // exp/100 reaches. For example, exp 350 gives 3, so the row {1, 3, 5}
                    // yields 2.
                    final byte unitClass = this.kindData[targetGroup[this.targetIndices[0]].kind][0];
                    for (int i = 0; i < this.trickLevels[unitClass].length; ++i) {
                        if (targetGroup[this.targetIndices[0]].exp / 100 >= this.trickLevels[unitClass][i]) {
                            ++this.trickCount;
                        }
                    }
                    this.actionPhase = 13;
                    break;
                }
                break;
            }
            case 1: {
                this.prevSubState = this.actionPhase;
                this.trickList = null;
                this.reachMap = null;
                switch (this.activeOptions[this.menuCursor]) {
                    case 4: {
                        this.targetIndices = new byte[]{(byte) this.activeUnitIndex};
                        this.targetSides = new byte[]{actingGroup[this.activeUnitIndex].side};
                        this.animFrame = 0;
                        this.trickCount = 0;
                        for (int j = 0; j < this.trickLevels[this.kindData[actingGroup[this.targetIndices[0]].kind][0]].length; ++j) {
                            if (actingGroup[this.targetIndices[0]].exp / 100 >= this.trickLevels[this.kindData[actingGroup[this.targetIndices[0]].kind][0]][j]) {
                                ++this.trickCount;
                            }
                        }
                        this.actionPhase = 13;
                        break;
                    }
                    case 0: {
                        this.fillReach(new int[]{actingGroup[this.activeUnitIndex].x / 24, actingGroup[this.activeUnitIndex].y / 24}, (byte) actingGroup[this.activeUnitIndex].stats[4], (byte) 1, actingGroup[this.activeUnitIndex].side);
                        this.actionPhase = 4;
                        break;
                    }
                    case 1: {
                        this.fillReach(new int[]{actingGroup[this.activeUnitIndex].x / 24, actingGroup[this.activeUnitIndex].y / 24}, this.attackReach(actingGroup[this.activeUnitIndex]), (byte) 3, actingGroup[this.activeUnitIndex].side);
                        this.actionPhase = 7;
                        // Put the cursor on the first enemy inside the attack range.
                        boolean cursorPlaced = false;
                        // reachMap is a window onto the map. Its row 0 is map row mapOffsetY and
                        // its column 0 is map column mapOffsetX. -100 marks a cell outside the
                        // reach.
                        for (int k = 0; k < this.reachMap.length; ++k) {
                            for (int l = 0; l < this.reachMap[k].length; ++l) {
                                if (this.reachMap[k][l] != -100 && enemyGrid[this.mapOffsetY + k][this.mapOffsetX + l] != -1) {
                                    this.moveCursor(new int[]{(this.mapOffsetX + l) * 24, (this.mapOffsetY + k) * 24});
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
                        this.trickRow = 0;
                        this.trickCount = 0;
                        for (int i = 0; i < this.trickLevels[this.kindData[actingGroup[this.activeUnitIndex].kind][0]].length; ++i) {
                            if (actingGroup[this.activeUnitIndex].exp / 100 >= this.trickLevels[this.kindData[actingGroup[this.activeUnitIndex].kind][0]][i]) {
                                ++this.trickCount;
                            }
                        }
                        // The second pass must use the same test as the counting pass. Otherwise
                        // count would overrun or underfill trickList.
                        this.trickList = new int[this.trickCount];
                        int count = 0;
                        for (int j = 0; j < this.trickLevels[this.kindData[actingGroup[this.activeUnitIndex].kind][0]].length; ++j) {
                            if (actingGroup[this.activeUnitIndex].exp / 100 >= this.trickLevels[this.kindData[actingGroup[this.activeUnitIndex].kind][0]][j]) {
                                this.trickList[count] = this.classTricks[this.kindData[actingGroup[this.activeUnitIndex].kind][0]][j];
                                ++count;
                            }
                        }
                        this.unaffordableTrick = -1;
                        this.actionPhase = 10;
                        break;
                    }
                    case 3: {
                        this.actionPhase = 0;
                        // turnState 2 marks the unit as having acted, and it ends the action flow.
                        actingGroup[this.activeUnitIndex].turnState = 2;
                        this.checkObjectives();
                        break;
                    }
                }
                break;
            }
            case 2: {
                this.movePath = null;
                if (this.cursorY / 24 - this.mapOffsetY >= 0 && this.cursorY / 24 - this.mapOffsetY < this.reachMap.length && this.cursorX / 24 - this.mapOffsetX >= 0 && this.cursorX / 24 - this.mapOffsetX < this.reachMap[0].length && this.reachMap[this.cursorY / 24 - this.mapOffsetY][this.cursorX / 24 - this.mapOffsetX] >= 0 && this.playerLayer[this.cursorY / 24][this.cursorX / 24] < 0 && this.enemyLayer[this.cursorY / 24][this.cursorX / 24] < 0) {
                    this.buildPath(actingGroup[this.activeUnitIndex], new int[]{this.cursorX, this.cursorY});
                    if (this.movePath != null) {
                        this.moveFromX = actingGroup[this.activeUnitIndex].x;
                        this.moveFromY = actingGroup[this.activeUnitIndex].y;
                        this.actionPhase = 5;
                        break;
                    }
                    break;
                }
                break;
            }
            case 4: {
                if (this.cursorY / 24 - this.mapOffsetY >= 0 && this.cursorY / 24 - this.mapOffsetY < this.reachMap.length && this.cursorX / 24 - this.mapOffsetX >= 0 && this.cursorX / 24 - this.mapOffsetX < this.reachMap[0].length && this.reachMap[this.cursorY / 24 - this.mapOffsetY][this.cursorX / 24 - this.mapOffsetX] >= 0 && enemyGrid[this.cursorY / 24][this.cursorX / 24] >= 0) {
                    this.targetIndices = new byte[1];
                    this.targetSides = new byte[1];
                    this.levelUpFlags = new byte[5];
                    switch (this.phase) {
                        case 12: {
                            if (this.playerLayer[this.cursorY / 24][this.cursorX / 24] >= 16) {
                                this.targetIndices[0] = (byte) (this.playerLayer[this.cursorY / 24][this.cursorX / 24] - 16);
                                this.targetSides[0] = 2;
                                targetGroup = this.allyUnits;
                                this.actingSide = 1;
                                break;
                            }
                            this.targetIndices[0] = this.playerLayer[this.cursorY / 24][this.cursorX / 24];
                            this.targetSides[0] = 0;
                            targetGroup = this.playerUnits;
                            this.actingSide = 1;
                            break;
                        }
                        case 9: {
                            this.targetIndices[0] = this.enemyLayer[this.cursorY / 24][this.cursorX / 24];
                            this.targetSides[0] = 1;
                            targetGroup = this.enemyUnits;
                            this.actingSide = 2;
                            break;
                        }
                        case 6: {
                            this.targetIndices[0] = this.enemyLayer[this.cursorY / 24][this.cursorX / 24];
                            this.targetSides[0] = 1;
                            targetGroup = this.enemyUnits;
                            this.actingSide = 0;
                            break;
                        }
                    }
                    this.effectDone = false;
                    this.damageValues = new int[1];
                    this.damageValues[0] = this.computeDamage(targetGroup[this.targetIndices[0]], actingGroup[this.activeUnitIndex], this.scoreMove(actingGroup[this.activeUnitIndex], new int[]{this.cursorX / 24, this.cursorY / 24}));
                    this.actionPhase = 8;
                    break;
                }
                break;
            }
            case 5: {
                if (this.trickList == null || this.trickList.length <= 0) {
                    break;
                }
                // The action cost is a percent of stats[1], taken from column 0. For example,
                // stats[1] 80 at 25 percent costs 20. When mp is lower, unaffordableTrick records the
                // unaffordable entry and nothing else changes.
                if (actingGroup[this.activeUnitIndex].mp < actingGroup[this.activeUnitIndex].stats[1] * this.trickData[this.trickList[this.animFrame]][0] / 100) {
                    this.unaffordableTrick = (byte) this.animFrame;
                    break;
                }
                switch (this.trickData[this.trickList[this.animFrame]][1]) {
                    case 0: {
                        this.fillReach(new int[]{actingGroup[this.activeUnitIndex].x / 24, actingGroup[this.activeUnitIndex].y / 24}, (byte) 4, (byte) 4, actingGroup[this.activeUnitIndex].side);
                        break;
                    }
                    case 1: {
                        this.fillReach(new int[]{actingGroup[this.activeUnitIndex].x / 24, actingGroup[this.activeUnitIndex].y / 24}, (byte) 10, (byte) 5, actingGroup[this.activeUnitIndex].side);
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
                this.levelUpFlags = new byte[5];
                this.targetIndices = null;
                if (this.trickList == null) {
                    break;
                }
                switch (this.trickData[this.trickList[this.animFrame]][1]) {
                    case 0: {
                        if (this.cursorY / 24 - this.mapOffsetY >= 0 && this.cursorY / 24 - this.mapOffsetY < this.reachMap.length && this.cursorX / 24 - this.mapOffsetX >= 0 && this.cursorX / 24 - this.mapOffsetX < this.reachMap[0].length && this.reachMap[this.cursorY / 24 - this.mapOffsetY][this.cursorX / 24 - this.mapOffsetX] != -100) {
                            this.actingSide = 0;
                            switch (this.trickData[this.trickList[this.animFrame]][2]) {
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
                                        this.levelUpFlags = new byte[5];
                                        switch (this.phase) {
                                            case 12: {
                                                if (this.playerLayer[this.cursorY / 24][this.cursorX / 24] >= 16) {
                                                    this.targetIndices[0] = (byte) (this.playerLayer[this.cursorY / 24][this.cursorX / 24] - 16);
                                                    this.targetSides[0] = 2;
                                                    targetGroup = this.allyUnits;
                                                    break;
                                                }
                                                this.targetIndices[0] = this.playerLayer[this.cursorY / 24][this.cursorX / 24];
                                                this.targetSides[0] = 0;
                                                targetGroup = this.playerUnits;
                                                break;
                                            }
                                            case 6:
                                            case 9: {
                                                this.targetIndices[0] = this.enemyLayer[this.cursorY / 24][this.cursorX / 24];
                                                this.targetSides[0] = 1;
                                                targetGroup = this.enemyUnits;
                                                break;
                                            }
                                        }
                                        this.damageValues[0] = this.applySkill(targetGroup[this.targetIndices[0]], actingGroup[this.activeUnitIndex], this.trickData[this.trickList[this.animFrame]], false);
                                    }
                                }
                                case 1:
                                case 2:
                                case 3: {
                                    if (allyGrid[this.cursorY / 24][this.cursorX / 24] >= 0) {
                                        this.targetIndices = new byte[1];
                                        this.targetSides = new byte[1];
                                        this.damageValues = new int[1];
                                        this.levelUpFlags = new byte[5];
                                        switch (this.phase) {
                                            case 6:
                                            case 9: {
                                                if (this.playerLayer[this.cursorY / 24][this.cursorX / 24] >= 16) {
                                                    this.targetIndices[0] = (byte) (this.playerLayer[this.cursorY / 24][this.cursorX / 24] - 16);
                                                    this.targetSides[0] = 2;
                                                    targetGroup = this.allyUnits;
                                                    break;
                                                }
                                                this.targetIndices[0] = this.playerLayer[this.cursorY / 24][this.cursorX / 24];
                                                this.targetSides[0] = 0;
                                                targetGroup = this.playerUnits;
                                                break;
                                            }
                                            case 12: {
                                                this.targetIndices[0] = this.enemyLayer[this.cursorY / 24][this.cursorX / 24];
                                                this.targetSides[0] = 1;
                                                targetGroup = this.enemyUnits;
                                                break;
                                            }
                                        }
                                        this.damageValues[0] = this.applySkill(targetGroup[this.targetIndices[0]], actingGroup[this.activeUnitIndex], this.trickData[this.trickList[this.animFrame]], false);
                                    }
                                    break;
                                }
                            }
                            if (this.targetIndices != null) {
                                this.effectDone = false;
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
                            if (cellY - this.mapOffsetY >= 0 && cellY - this.mapOffsetY < this.reachMap.length && cellX - this.mapOffsetX >= 0 && cellX - this.mapOffsetX < this.reachMap[0].length) {
                                if (this.reachMap[cellY - this.mapOffsetY][cellX - this.mapOffsetX] >= 0) {
                                    ++coveredCells;
                                }
                                switch (this.trickData[this.trickList[this.animFrame]][2]) {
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
                                                    if (this.playerLayer[cellY][cellX] >= 16) {
                                                        hitIndices[hitCount] = (byte) (this.playerLayer[cellY][cellX] - 16);
                                                        hitSides[hitCount] = 2;
                                                        targetGroup = this.allyUnits;
                                                        break;
                                                    }
                                                    hitIndices[hitCount] = this.playerLayer[cellY][cellX];
                                                    hitSides[hitCount] = 0;
                                                    targetGroup = this.playerUnits;
                                                    break;
                                                }
                                                case 6:
                                                case 9: {
                                                    hitIndices[hitCount] = this.enemyLayer[cellY][cellX];
                                                    hitSides[hitCount] = 1;
                                                    targetGroup = this.enemyUnits;
                                                    break;
                                                }
                                            }
                                            hitDamage[hitCount] = this.applySkill(targetGroup[hitIndices[hitCount]], actingGroup[this.activeUnitIndex], this.trickData[this.trickList[this.animFrame]], false);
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
                                                    if (this.playerLayer[cellY][cellX] >= 16) {
                                                        hitIndices[hitCount] = (byte) (this.playerLayer[cellY][cellX] - 16);
                                                        hitSides[hitCount] = 2;
                                                        targetGroup = this.allyUnits;
                                                        break;
                                                    }
                                                    hitIndices[hitCount] = this.playerLayer[cellY][cellX];
                                                    hitSides[hitCount] = 0;
                                                    targetGroup = this.playerUnits;
                                                    break;
                                                }
                                                case 12: {
                                                    hitIndices[hitCount] = this.enemyLayer[cellY][cellX];
                                                    hitSides[hitCount] = 1;
                                                    targetGroup = this.enemyUnits;
                                                    break;
                                                }
                                            }
                                            hitDamage[hitCount] = this.applySkill(targetGroup[hitIndices[hitCount]], actingGroup[this.activeUnitIndex], this.trickData[this.trickList[this.animFrame]], false);
                                            ++hitCount;
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                        if (coveredCells == 4 && hitCount > 0) {
                            this.targetIndices = new byte[hitCount];
                            this.targetSides = new byte[hitCount];
                            this.damageValues = new int[hitCount];
                            System.arraycopy(hitIndices, 0, this.targetIndices, 0, hitCount);
                            System.arraycopy(hitSides, 0, this.targetSides, 0, hitCount);
                            System.arraycopy(hitDamage, 0, this.damageValues, 0, hitCount);
                        }
                        if (this.targetIndices != null) {
                            this.effectDone = false;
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
                        this.trickRow = 0;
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

    public final boolean hasReachableTarget(final PlayerData unit) {
        // A side 1 unit looks for targets in playerLayer, and any other side looks in enemyLayer.
        // The scan covers only the reachMap window filled by fillReach, offset by mapOffsetY and
        // mapOffsetX.
        final byte[][] targetGrid = (unit.side == 1) ? this.playerLayer : this.enemyLayer;
        this.fillReach(new int[]{unit.x / 24, unit.y / 24}, this.attackReach(unit), (byte) 3, unit.side);
        for (int i = this.mapOffsetY; i < this.reachMap.length + this.mapOffsetY; ++i) {
            for (int j = this.mapOffsetX; j < this.reachMap[0].length + this.mapOffsetX; ++j) {
                if (this.reachMap[i - this.mapOffsetY][j - this.mapOffsetX] >= 0 && targetGrid[i][j] >= 0) {
                    return true;
                }
            }
        }
        return false;
    }

    public final void moveCursor(final int[] position) {
        this.scrollX = position[0] - (this.cursorX - this.scrollX);
        this.scrollY = position[1] - (this.cursorY - this.scrollY);
        this.cursorX = position[0];
        this.cursorY = position[1];
    }

    /**
     * Attack reach taken from the unit's reachTable row, indexed by a tier derived from
     * exp/100. It returns 0 when the tier lies past the end of the row.
     */
    public final byte attackReach(final PlayerData unit) {
        byte range = 0;
        int tier = 0;
        for (int j = 0; j < this.reachLevels.length; ++j) {
            // tier is one more than the last reachLevels index that exp/100 reaches. With exp 450
            // and reachLevels {2, 4, 6}, tier is 2.
            if (unit.exp / 100 >= this.reachLevels[j]) {
                tier = j + 1;
            }
        }
        if (tier < this.reachTable[this.kindData[unit.kind][0]].length) {
            range = this.reachTable[this.kindData[unit.kind][0]][tier];
        }
        return range;
    }

    // Percent modifier for a cell: +33 per adjacent ally, then -25% per adjacent enemy, minus the base 100.
    public final int scoreMove(final PlayerData unit, final int[] cell) {
        byte[][] allyGrid = this.playerLayer;
        byte[][] enemyGrid = this.enemyLayer;
        // Side 1 counts enemyLayer as allies and playerLayer as enemies. Every other side uses the
        // opposite pairing.
        switch (unit.side) {
            case 1: {
                allyGrid = this.enemyLayer;
                enemyGrid = this.playerLayer;
                break;
            }
            case 2: {
                allyGrid = this.playerLayer;
                enemyGrid = this.enemyLayer;
                break;
            }
        }
        int score = 0;
        if (this.unitStats[this.kindData[unit.kind][0]][7] == 0) {
            int allies = 0;
            // The acting unit's own id is excluded, with 16 added for side 2 to match its
            // encoding in the grid.
            if (cell[1] > 0 && allyGrid[cell[1] - 1][cell[0]] >= 0 && allyGrid[cell[1] - 1][cell[0]] != this.activeUnitIndex + ((unit.side == 2) ? 16 : 0)) {
                ++allies;
            }
            if (cell[1] < this.terrainMap.length - 1 && allyGrid[cell[1] + 1][cell[0]] >= 0 && allyGrid[cell[1] + 1][cell[0]] != this.activeUnitIndex + ((unit.side == 2) ? 16 : 0)) {
                ++allies;
            }
            if (cell[0] > 0 && allyGrid[cell[1]][cell[0] - 1] >= 0 && allyGrid[cell[1]][cell[0] - 1] != this.activeUnitIndex + ((unit.side == 2) ? 16 : 0)) {
                ++allies;
            }
            if (cell[0] < this.terrainMap[0].length - 1 && allyGrid[cell[1]][cell[0] + 1] >= 0 && allyGrid[cell[1]][cell[0] + 1] != this.activeUnitIndex + ((unit.side == 2) ? 16 : 0)) {
                ++allies;
            }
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

    public final void buildPath(final PlayerData unit, final int[] target) {
        if (target[0] % 24 == 0 && target[1] % 24 == 0) {
            final short maxSteps = unit.stats[4];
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
        for (int value = maxSteps; value >= depth + 1; --value) {
            if (from[1] / 24 - 1 - this.mapOffsetY >= 0 && this.reachMap[from[1] / 24 - 1 - this.mapOffsetY][from[0] / 24 - this.mapOffsetX] == value) {
                this.tracePath(new int[]{from[0], from[1] - 24}, origin, maxSteps, depth + 1);
                break;
            }
            if (from[1] / 24 + 1 - this.mapOffsetY < this.reachMap.length && this.reachMap[from[1] / 24 + 1 - this.mapOffsetY][from[0] / 24 - this.mapOffsetX] == value) {
                this.tracePath(new int[]{from[0], from[1] + 24}, origin, maxSteps, depth + 1);
                break;
            }
            if (from[0] / 24 - 1 - this.mapOffsetX >= 0 && this.reachMap[from[1] / 24 - this.mapOffsetY][from[0] / 24 - 1 - this.mapOffsetX] == value) {
                this.tracePath(new int[]{from[0] - 24, from[1]}, origin, maxSteps, depth + 1);
                break;
            }
            if (from[0] / 24 + 1 - this.mapOffsetX >= this.reachMap[0].length || this.reachMap[from[1] / 24 - this.mapOffsetY][from[0] / 24 + 1 - this.mapOffsetX] != value) {
                continue;
            }
            this.tracePath(new int[]{from[0] + 24, from[1]}, origin, maxSteps, depth + 1);
            break;
        }
    }

    public final void fillReach(int[] cell, byte reach, byte mode, byte side) {
        byte radius = 0;
        byte[][] foeLayer = (side == 1 ? playerLayer : enemyLayer);

        switch (mode) {
            case 1:
            case 2:
                radius = reach;
                break;

            case 3:
            case 4:
                switch (reach) {
                    case 0:
                        radius = 1;
                        break;
                    case 1:
                    case 2:
                    case 3:
                        radius = 2;
                        break;
                    case 4:
                    case 5:
                        radius = 3;
                        break;
                    case 6:
                    case 7:
                        radius = 4;
                        break;
                    case 8:
                        radius = 5;
                        break;
                    case 9:
                        radius = 6;
                        break;
                    default:
                        break;
                }
                break;

            case 5:
                if (reach == 10) {
                    radius = 5;
                }
                break;

            default:
                break;
        }


        // 줍색 -6 0 6 x 6  ==> 13 x 13 배열 필요.
        mapOffsetX = cell[0] - radius;
        mapOffsetY = cell[1] - radius;
        // The window is radius cells on each side of the start, so radius 6 gives 6+1+6 = 13
        // cells per axis before clipping.
        int sizeX = radius * 2 + 1;
        int sizeY = radius * 2 + 1;

        // 맵 경계에 맞게 잘라낸다.
        if (mapOffsetX < 0) {
            sizeX += mapOffsetX;
            mapOffsetX = 0;
        }
        if (mapOffsetY < 0) {
            sizeY += mapOffsetY;
            mapOffsetY = 0;
        }
        if (mapOffsetX + sizeX > terrainMap[0].length) {
            sizeX -= mapOffsetX + sizeX - terrainMap[0].length;
        }
        if (mapOffsetY + sizeY > terrainMap.length) {
            sizeY -= mapOffsetY + sizeY - terrainMap.length;
        }
        reachMap = new byte[sizeY][];
        for (int j = 0; j < reachMap.length; j++) {
            reachMap[j] = new byte[sizeX];

            for (int i = 0; i < reachMap[j].length; i++) {
                reachMap[j][i] = -100;  // no-path(unreached) ; -1 ;range 바깥
            }
        }

        // 좌,우,위 아래 이동 가능 시.
        // move by a cell.
        if (cell[0] > 0) {
            int[] pos = new int[]{cell[0] - 1, cell[1]};
            if (foeLayer[pos[1]][pos[0]] < 0 || mode != 1) {  // 적-0,1,2,3,4
                fillCost(pos, radius, mode, side);
            }
        }

        if (cell[0] < terrainMap[0].length - 1) {
            int[] pos = new int[]{cell[0] + 1, cell[1]};
            if (foeLayer[pos[1]][pos[0]] < 0 || mode != 1) {  //적
                fillCost(pos, radius, mode, side);
            }
        }
        if (cell[1] > 0) {
            int[] pos = new int[]{cell[0], cell[1] - 1};
            if (foeLayer[pos[1]][pos[0]] < 0 || mode != 1) {  //적
                fillCost(pos, radius, mode, side);
            }
        }
        if (cell[1] < terrainMap.length - 1) {
            int[] pos = new int[]{cell[0], cell[1] + 1};
            if (foeLayer[pos[1]][pos[0]] < 0 || mode != 1) {  //적
                fillCost(pos, radius, mode, side);
            }
        }

        // 시작 칸 표시.
        switch (mode) {
            case 1:
            case 4:
            case 5:
                reachMap[cell[1] - mapOffsetY][cell[0] - mapOffsetX] = (byte) radius;
                break;
            case 2:
            case 3:
                reachMap[cell[1] - mapOffsetY][cell[0] - mapOffsetX] = -100; // noway
                break;//
            default:
                break;
        }


        // 대쉬, 원거리 공격: 사거리 안쪽 칸 제외
        switch (mode) {
            case 3:
            case 4:
                switch (reach) {
                    case 1:
                        if (cell[1] - mapOffsetY - 2 >= 0) {
                            reachMap[cell[1] - mapOffsetY - 2][cell[0] - mapOffsetX] = -100; //공격제외
                        }
                        if (cell[1] - mapOffsetY + 2 < reachMap.length) {
                            reachMap[cell[1] - mapOffsetY + 2][cell[0] - mapOffsetX] = -100; //공격제외
                        }
                        if (cell[0] - mapOffsetX - 2 >= 0) {
                            reachMap[cell[1] - mapOffsetY][cell[0] - mapOffsetX - 2] = -100; //공격제외
                        }
                        if (cell[0] - mapOffsetX + 2 < reachMap[0].length) {
                            reachMap[cell[1] - mapOffsetY][cell[0] - mapOffsetX + 2] = -100; //공격제외
                        }
                        return;
                    case 2:
                        if (cell[1] - mapOffsetY - 1 >= 0) {
                            if (cell[0] - mapOffsetX - 1 >= 0) {
                                reachMap[cell[1] - mapOffsetY - 1][cell[0] - mapOffsetX - 1] = -100; //공격제외
                            }
                            if (cell[0] - mapOffsetX + 1 < reachMap[0].length) {
                                reachMap[cell[1] - mapOffsetY - 1][cell[0] - mapOffsetX + 1] = -100; //공격제외
                            }
                        }
                        if (cell[1] - mapOffsetY + 1 < reachMap.length) {
                            if (cell[0] - mapOffsetX - 1 >= 0) {
                                reachMap[cell[1] - mapOffsetY + 1][cell[0] - mapOffsetX - 1] = -100; //공격제외
                            }
                            if (cell[0] - mapOffsetX + 1 < reachMap[0].length) {
                                reachMap[cell[1] - mapOffsetY + 1][cell[0] - mapOffsetX + 1] = -100; //공격제외
                            }
                        }
                        break;
                    case 5:
                    case 6:
                        break;
                    case 7:
                    case 8:
                    case 9:
                        if (cell[1] - mapOffsetY - 1 >= 0) {
                            reachMap[cell[1] - mapOffsetY - 1][cell[0] - mapOffsetX] = -100; //공격제외
                        }
                        if (cell[1] - mapOffsetY + 1 < reachMap.length) {
                            reachMap[cell[1] - mapOffsetY + 1][cell[0] - mapOffsetX] = -100; //공격제외
                        }
                        if (cell[0] - mapOffsetX - 1 >= 0) {
                            reachMap[cell[1] - mapOffsetY][cell[0] - mapOffsetX - 1] = -100; //공격제외
                        }
                        if (cell[0] - mapOffsetX + 1 < reachMap[0].length) {
                            reachMap[cell[1] - mapOffsetY][cell[0] - mapOffsetX + 1] = -100; //공격제외
                        }
                        if (cell[1] - mapOffsetY - 1 >= 0) {
                            if (cell[0] - mapOffsetX - 1 >= 0) {
                                reachMap[cell[1] - mapOffsetY - 1][cell[0] - mapOffsetX - 1] = -100; //공격제외
                            }
                            if (cell[0] - mapOffsetX + 1 < reachMap[0].length) {
                                reachMap[cell[1] - mapOffsetY - 1][cell[0] - mapOffsetX + 1] = -100; //공격제외
                            }
                        }
                        if (cell[1] - mapOffsetY + 1 < reachMap.length) {
                            if (cell[0] - mapOffsetX - 1 >= 0) {
                                reachMap[cell[1] - mapOffsetY + 1][cell[0] - mapOffsetX - 1] = -100; //공격제외
                            }
                            if (cell[0] - mapOffsetX + 1 < reachMap[0].length) {
                                reachMap[cell[1] - mapOffsetY + 1][cell[0] - mapOffsetX + 1] = -100; //공격제외
                            }
                        }
                        if (cell[1] - mapOffsetY - 2 >= 0) {
                            reachMap[cell[1] - mapOffsetY - 2][cell[0] - mapOffsetX] = -100; //공격제외
                        }
                        if (cell[1] - mapOffsetY + 2 < reachMap.length) {
                            reachMap[cell[1] - mapOffsetY + 2][cell[0] - mapOffsetX] = -100; //공격제외
                        }
                        if (cell[0] - mapOffsetX - 2 >= 0) {
                            reachMap[cell[1] - mapOffsetY][cell[0] - mapOffsetX - 2] = -100; //공격제외
                        }
                        if (cell[0] - mapOffsetX + 2 < reachMap[0].length) {
                            reachMap[cell[1] - mapOffsetY][cell[0] - mapOffsetX + 2] = -100; //공격제외
                        }
                        return;
                    default:
                        return;
                }
                if (cell[1] - mapOffsetY - 1 >= 0) {
                    reachMap[cell[1] - mapOffsetY - 1][cell[0] - mapOffsetX] = -100; //공격제외
                }
                if (cell[1] - mapOffsetY + 1 < reachMap.length) {
                    reachMap[cell[1] - mapOffsetY + 1][cell[0] - mapOffsetX] = -100; //공격제외
                }
                if (cell[0] - mapOffsetX - 1 >= 0) {
                    reachMap[cell[1] - mapOffsetY][cell[0] - mapOffsetX - 1] = -100; //공격제외
                }
                if (cell[0] - mapOffsetX + 1 < reachMap[0].length) {
                    reachMap[cell[1] - mapOffsetY][cell[0] - mapOffsetX + 1] = -100; //공격제외
                }
                return;
            case 5:
                if (reach == 10) {
                    if (cell[1] - mapOffsetY - 5 >= 0) {
                        reachMap[cell[1] - mapOffsetY - 5][cell[0] - mapOffsetX] = -100; //공격제외
                    }
                    if (cell[1] - mapOffsetY + 5 < reachMap.length) {
                        reachMap[cell[1] - mapOffsetY + 5][cell[0] - mapOffsetX] = -100; //공격제외
                    }
                    if (cell[0] - mapOffsetX - 5 >= 0) {
                        reachMap[cell[1] - mapOffsetY][cell[0] - mapOffsetX - 5] = -100; //공격제외
                    }
                    if (cell[0] - mapOffsetX + 5 < reachMap[0].length) {
                        reachMap[cell[1] - mapOffsetY][cell[0] - mapOffsetX + 5] = -100; //공격제외
                    }
                }
                break;
            default:
                break;
        }

    }

    // 한 지점에서 얼마만큼 이동가능한가를 분석.
    public final void fillCost(int[] cell, int distance, int mode, byte side) { // 재귀호출.
        byte[][] foeLayer = (side == 1 ? playerLayer : enemyLayer);
        byte decrement = 0;

        switch (mode) {
            case 1:
                // In mode 1 the entry cost depends on the terrain type through terrainData column 0;
                // every other mode costs 1 per step.
                decrement = terrainData[terrainMap[cell[1]][cell[0]]][0]; // terrain
                break;
            case 2:
            case 3:
            case 4:
            case 5:
                decrement = 1;
                break;
            default:
                break;
        }

        distance -= decrement;

        if (distance < 0) { // 이동력 부족.
            return;
        }

        if (mode == 1) { // 적이 있다면 추가이동 불가능.
            // 좌우에 유닛이 있다.
            if (cell[0] > 0) {
                if (foeLayer[cell[1]][cell[0] - 1] >= 0) {
                    distance = 0;
                }
            }
            if (cell[0] < terrainMap[0].length - 1) {
                if (foeLayer[cell[1]][cell[0] + 1] >= 0) {
                    distance = 0;
                }
            }
            if (cell[1] > 0) {
                if (foeLayer[cell[1] - 1][cell[0]] >= 0) {
                    distance = 0;
                }
            }
            if (cell[1] < terrainMap.length - 1) {
                if (foeLayer[cell[1] + 1][cell[0]] >= 0) { // 적 유닛이라면.
                    distance = 0;
                }
            }
        }
        //  아니면 현재 작업중 좌표에는 표시는 할 수 있지만 현재칸을 기점으로 작업을 할 수는 없음.
        // 적 유닛인 경우 아군유닛은 더이상 이동이 불가능하다.
        if ((reachMap[cell[1] - mapOffsetY][cell[0] - mapOffsetX] == -100) // 지나간 경로가 없다면.
                || (distance > reachMap[cell[1] - mapOffsetY][cell[0] - mapOffsetX])) {  // 지나간 경로가 남았다면. 그 놈 보다 큰 경우.
            reachMap[cell[1] - mapOffsetY][cell[0] - mapOffsetX] = (byte) distance; // 남은 이동력으로 바꾼다.
        }
        if (distance == 0) {
            return;
        }

        // 좌,우,위 아래 이동 가능 시.
        if (cell[0] > 0) {
            int[] nextGrid = new int[]{cell[0] - 1, cell[1]};
            if (foeLayer[nextGrid[1]][nextGrid[0]] < 0 || mode != 1) {  // 적-0,1,2,3,4
                fillCost(nextGrid, distance, mode, side);
            }
        }
        if (cell[0] < terrainMap[0].length - 1) {
            int[] nextGrid = new int[]{cell[0] + 1, cell[1]};
            if (foeLayer[nextGrid[1]][nextGrid[0]] < 0 || mode != 1) {  //적
                fillCost(nextGrid, distance, mode, side);
            }
        }
        if (cell[1] > 0) {
            int[] nextGrid = new int[]{cell[0], cell[1] - 1};
            if (foeLayer[nextGrid[1]][nextGrid[0]] < 0 || mode != 1) {  //적
                fillCost(nextGrid, distance, mode, side);
            }
        }
        if (cell[1] < terrainMap.length - 1) {
            int[] nextGrid = new int[]{cell[0], cell[1] + 1};
            if (foeLayer[nextGrid[1]][nextGrid[0]] < 0 || mode != 1) {  //적
                fillCost(nextGrid, distance, mode, side);
            }
        }
    }

    // 레벨에 따라 클래스 기본 능력치를 늘린다 (레벨당 +20%).
    public final short[] scaledStats(int unitIndex, int level) {
        int[] classRow = unitStats[kindData[unitIndex][0]];
        int factor = (level - 1) * 2 + 10;
        short[] stats = new short[5];
        stats[0] = (short) ((classRow[0] * factor) / 10);
        stats[1] = (short) ((classRow[1] * factor) / 10);
        stats[2] = (short) ((classRow[2] * factor) / 10);
        stats[3] = (short) ((classRow[3] * factor) / 10);
        stats[4] = (short) (classRow[4]);
        return stats;
    }

    // 유닛 점유 맵과 각 유닛의 통과 맵 갱신.
    public final void updateOccupancy(PlayerData unit) {
        int found = 0;
        byte[][] layer = playerLayer;
        byte cell = unit.slot;
        switch (unit.side) {
            case 1:
                layer = enemyLayer;
                break;
            case 2:
                cell += 16;
                break;
        }
        // 이전 위치 지우기.
        for (int j = 0; j < layer.length; j++) {
            for (int i = 0; i < layer[0].length; i++) {
                if (layer[j][i] == cell) {
                    layer[j][i] = -1;
                    found = 1;
                    break;
                }
            }
            if (found != 0) {
                break;
            }
        }

        // Units in turnState 3 or 4, or with state -1 or -2, are taken off the layer and leave the
        // pass maps unchanged.
        if (unit.turnState != 3 && unit.turnState != 4 && unit.state != -2 && unit.state != -1) {
            layer[unit.y / 24][unit.x / 24] = cell;
        } else {
            return;
        }
        // 이동칸 수 안에 있으면 추가.

        for (int j = 0; j < enemyUnits.length; j++) {
            byte[] marks = null;
            if (enemyUnits[j].turnState == 3 || enemyUnits[j].turnState == 4) {
                continue;       //무시.
            }
            switch (unit.side) {
                case 0:
                    marks = enemyUnits[j].nearFoes;
                    break;
                case 1:
                    marks = enemyUnits[j].nearAllies;
                    break;
                case 2:
                    marks = enemyUnits[j].nearFoes;
                    break;
            }
            marks[cell] = -1;             // reset
            int distance = Math.abs(unit.x - enemyUnits[j].x) + Math.abs(unit.y - enemyUnits[j].y);
            if ((enemyUnits[j].moveRange >= distance / 24)) { // toggle. 통과가능
                marks[cell] = cell;
            }
        }

        for (int j = 0; j < allyUnits.length; j++) {
            byte[] marks = null;
            if (allyUnits[j].turnState == 3 || allyUnits[j].turnState == 4) {
                continue;
            }
            switch (unit.side) {
                case 0:
                    marks = allyUnits[j].nearAllies;
                    break;
                case 1:
                    marks = allyUnits[j].nearFoes;
                    break;
                case 2:
                    marks = allyUnits[j].nearAllies;
                    break;
            }
            int distance = Math.abs(unit.x - allyUnits[j].x) + Math.abs(unit.y - allyUnits[j].y);
            marks[cell] = -1;             // reset
            if ((allyUnits[j].moveRange >= distance / 24)) { // toggle
                marks[cell] = cell;
            }
        }

    }

    // defender: 맞는 쪽, attacker: 공격하는 쪽. 음수 대미지를 돌려준다.
    public final int computeDamage(PlayerData defender, PlayerData attacker, int bonus) {
        int amount = 0;

        // Damage applies only when defender targets nothing or targets attacker itself; otherwise the
        // result is 0.
        if (defender.state < 0 || defender.state >= 0 && defender.state == attacker.kind) {
            //재질 + 지형 반영.
            int ratio = (100 + terrainData[terrainMap[attacker.y / 24][attacker.x / 24]][1]);
            int atk = attacker.stats[2] * (ratio) / 100;
            ratio = (100 + terrainData[terrainMap[defender.y / 24][defender.x / 24]][1]);
            int gap = atk - defender.stats[3] * (ratio) / 100;
            amount = atk + gap * 2;

            if (unitStats[kindData[defender.kind][0]][5] ==
                    kindData[attacker.kind][0]) {
                bonus += 20; // 상성 보너스.
            }

            // 최소 대미지는 공격자 레벨.
            if (amount < attacker.exp / 100) {
                amount = attacker.exp / 100;
            }

            amount = (amount * (100 + bonus)) / 100;
            amount = amount + GameLoop.nextRandom(5);        //임의 증폭.
        }

        return -amount;
    }

    /*
     * 스킬 효과 계산. update 가 true 면 실제로 적용한다.
     */
    public final int applySkill(PlayerData target, PlayerData caster, byte[] skill, boolean update) {
        int amount = 0;

        switch (skill[2]) {
            case 0:
                // In damage skills caster.mp is used directly as the damage amount.
                amount = -caster.mp;        //대미지
                if (update) {
                    if ((target.state < 0 || target.state >= 0 && target.state == caster.kind)) {
                        target.hp += amount;
                        if (target.hp <= 0) {
                            target.hp = 0;
                            target.turnState = 3;

                            SoundManager.vibrate();
                            target.dead = true;
                            updateOccupancy(target);                        //시체 맵 반영.
                            deathTick = frameCount;
                        } else { // 생존 시
                            if (target.side != 1) {
                                // Dividing by target.stats[0] requires max HP to be nonzero.
                                target.addProgress(10, (-amount) * 100 / target.stats[0], 0, caster.exp / 100);
                            }
                        }
                    }
                    if (caster.side != 1) {
                        // Here target.hp has already been clamped to 0, so a kill adds the 10 bonus.
                        caster.addProgress(40, (-amount) * 100 / target.stats[0], target.hp <= 0 ? 10 : 0, target.exp / 100);
                    }
                }
                break;

            case 1:  // HP % 회복
                amount = (target.stats[0] * skill[0]) / 100;
                if (update) {
                    target.hp += amount;
                    if (target.hp > target.stats[0]) {
                        target.hp = target.stats[0];
                    }
                    if (caster.side != 1) {
                        caster.addProgress(50, (amount) * 100 / target.stats[0], 0, target.exp / 100);
                    }
                }
                break;

            case 2:  //Heal 1/4 of max HP
                amount = target.stats[0] / 4;
                if (update) {
                    target.hp += amount;
                    if (target.hp > target.stats[0]) {
                        target.hp = target.stats[0];
                    }
                    if (caster.side != 1) {
                        caster.addProgress(50, (amount) * 100 / target.stats[0], 0, target.exp / 100);
                    }
                }
                break;

            case 3:    // Full HP heal
                amount = target.stats[0];
                if (update) {
                    // A full heal reports the whole maximum HP, even when the target was nearly
                    // full.
                    target.hp = amount;
                    if (caster.side != 1) {
                        caster.addProgress(50, (amount) * 100 / target.stats[0], 0, target.exp / 100);
                    }
                }
                break;

            case 4:   // 에너지 회복시키기
                amount = (target.stats[1] * skill[0]) / 100;
                if (update) {
                    target.mp += amount;
                    if (target.mp > target.stats[1]) {
                        target.mp = target.stats[1];
                    }
                    if (caster.side != 1) {
                        caster.addProgress(50, (amount) * 100 / target.stats[1], 0, target.exp / 100);
                    }
                }
                break;

            case 5: // 턴 종료
                if (update) {
                    target.actions = 0; // 행동 종료
                    if (target.side == caster.side) {
                        target.turnState = 2;
                    }
                    if (caster.side != 1) {
                        caster.addProgress(0, 0, 20, target.exp / 100);
                    }
                }
                break;

            case 6: // 행동 수 증가
                if (update) {
                    if ((target.state < 0 || target.state >= 0 && target.state == caster.kind)) {
                        target.actions = 3; // 행동수 늘어남
                    }
                    if (caster.side != 1) {
                        caster.addProgress(0, 0, 20, target.exp / 100);
                    }
                }
                break;
            case 7:    //  공격력 증가
                if (update) {
                    target.stats[2] = (short) (scaledStats(target.kind, target.exp / 100)
                            [2] * 120 / 100);
                    target.buffTurns = 5;
                    if (caster.side != 1) {
                        caster.addProgress(0, 0, 20, target.exp / 100);
                    }
                }
                break;
            case 8:    //  방어력 증가
                if (update) {
                    target.stats[3] = (short) (scaledStats(target.kind, target.exp / 100)
                            [3] * 120 / 100);
                    target.buffTurns = 5;
                    if (caster.side != 1) {
                        caster.addProgress(0, 0, 20, target.exp / 100);
                    }
                }
                break;
            case 9: // 흡혈 공격: 준 대미지만큼 caster 회복
                amount = -caster.mp; //damage
                if (update) {
                    if ((target.state < 0 || target.state >= 0 && target.state == caster.kind)) {
                        target.hp += amount;
                        // caster gains exactly the HP that target loses, even when target.hp is clamped
                        // to 0 afterwards.
                        caster.hp -= amount; //damage
                        if (target.hp <= 0) {
                            target.hp = 0;
                            target.turnState = 3;

                            SoundManager.vibrate();
                            target.dead = true;
                            updateOccupancy(target);                        //시체 맵 반영.
                            deathTick = frameCount;
                        } else {
                            if (target.side != 1) {
                                target.addProgress(10, (-amount) * 100 / target.stats[0], 0, caster.exp / 100);
                            }
                        }
                        if (caster.hp > caster.stats[0]) {
                            caster.hp = caster.stats[0];
                        }
                    }
                    if (caster.side != 1) {
                        caster.addProgress(40, (-amount) * 100 / target.stats[0], target.hp <= 0 ? 10 : 0, target.exp / 100);
                    }
                }
                break;
        }

        // Whatever the effect, the returned value is 0 when target.state names a kind other than
        // the caster's, so previews show no effect.
        if (!(target.state < 0 || target.state >= 0 && target.state == caster.kind)) {
            amount = 0; // reset
        }

        return amount;
    }
   
   //////////////////////////////////////////
   //////////////////////////////////////////
   //////////////////////////////////////////
   public final void loadTables()
      {
      try
      {
      DataInputStream is = Storage.openResource("/#");
      levelCount = is.readByte();
      spriteGrid = new int[2];
      spriteGrid [0] = is.readByte();
      spriteGrid [1] = is.readByte();
      tileGrid = new int[2];
      tileGrid [0] = is.readByte();
      tileGrid [1] = is.readByte();
      reachLevels = new byte[is.readByte()];
      for (int i = 0; i < reachLevels.length; ++i)
         {
         reachLevels[i] = is.readByte();
         }
      terrainData = new byte [is.readByte()][];
      terrainNames = new String[terrainData.length];
      for (int i = 0; i < terrainNames.length; ++i)
         {
         terrainNames[i] = is.readUTF();
         }
      for (int i = 0 ; i < terrainData.length; ++i)
         {
         terrainData[i] = new byte [4];
         for (int j = 0; j < 4; ++j)
            {
            terrainData[i][j] = is.readByte();
            }
         }
      terrainEdges = new int[is.readByte()][];
      for (int i = 0; i < terrainEdges.length; ++i)
      {
      terrainEdges[i] = new int[4];
      for (int j = 0; j < 4; ++j)
         {
         terrainEdges[i][j] = is.readByte();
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
      kindData = new byte [is.readByte()][];
      kindNames = new String[kindData.length];
      for (int i = 0; i < kindNames.length; ++i)
         {
         kindNames[i] = is.readUTF();
         }
      for (int i = 0; i < kindData.length; ++i)
         {
         kindData[i] = new byte[2];
         for (int j = 0; j < 2; ++j)
            {
            kindData[i][j] = is.readByte();
            }
         }
      unitStats = new int [is.readByte()][];
      classNames = new String[unitStats.length];
      for (int i = 0; i < classNames.length; ++i)
         {
         classNames[i] = is.readUTF();
         }
      for (int i = 0; i < unitStats.length; ++i)
      {
      unitStats[i] = new int[8];
      for (int j = 0; j < 8; ++j)
         {
         unitStats[i][j] = is.readByte();
         }
      }
      // reachTable has one row per unitStats entry, with reachLevels.length + 1 columns. reachLevels
      // must therefore be read first.
      reachTable = new byte [unitStats.length][];
      for (int i = 0; i < reachTable.length; ++i)
      {
      reachTable[i] = new byte[reachLevels.length + 1];
      for (int j = 0; j < reachTable[i].length; ++j)
         {
         reachTable[i][j] = is.readByte();
         }
      }
      classTricks = new byte [unitStats.length][];
      trickLevels = new byte[unitStats.length][];
      // For each entry, the attack list comes first, then a trickLevels list of the same length.
      for (int i = 0; i < unitStats.length; ++i)
      {
      classTricks[i] = new byte[is.readByte()];
      for (int j = 0; j < classTricks[i].length; ++j)
         {
         classTricks[i][j] = is.readByte();
         }
      trickLevels[i] = new byte[classTricks[i].length];
      for (int j = 0; j < trickLevels[i].length; ++j)
         {
         trickLevels[i][j] = is.readByte();
         }
      }
      effectKinds = new byte[is.readByte()];
      for (int i = 0; i < effectKinds.length; ++i)
      {
      effectKinds[i] = is.readByte();
      }
      // effectImages has the same length as effectKinds and is read right after it.
      effectImages = new byte[effectKinds.length];
      for (int i = 0; i < effectImages.length; ++i)
      {
      effectImages[i] = is.readByte();
      }
      trickData = new byte[is.readByte()][];
      trickNames = new String[trickData.length];
      trickTexts = new String[trickData.length];
      for (int i = 0; i < trickNames.length; ++i)
      {
      trickNames[i] = is.readUTF();
      }
      for (int i = 0; i < trickData.length; ++i)
      {
      trickData[i] = new byte[4];
      for (int j = 0; j < 4; ++j)
         {
         trickData[i][j] = is.readByte();
         }
      }
      for (int i = 0; i < trickTexts.length; ++i)
      {
      trickTexts[i] = is.readUTF();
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
      is.readUTF();
      is.readUTF();
      levelName = is.readUTF();
      endingText = is.readUTF();
      
      objective = is.readByte();
      exitMode = is.readByte();
      
      goalLeft  = is.readByte();
      goalTop   = is.readByte();
      goalRight     = is.readByte();
      goalBottom     = is.readByte();
      
      levelRating = is.readShort();
      is.readShort();
      
      byte width = is.readByte();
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
      startCells = new byte [is.readByte()][];
      for (int i = 0; i < startCells.length; ++i) 
         {
         startCells[i] = new byte[2];
         }
      for (int i = 0; i < startCells.length; ++i)
      {
      startCells[i][0] = is.readByte();
      startCells[i][1] = is.readByte();
      }
      // 유닛 생성용 10바이트 버퍼
      byte [] sideBuffer = new byte[10];
      playerUnits = new PlayerData [is.readByte()];
      for (int i = 0; i < playerUnits.length; ++i)
      {
      sideBuffer[0] = is.readByte();
      sideBuffer[3] = is.readByte();
      sideBuffer[9] = is.readByte();
      playerUnits[i] = new PlayerData(sideBuffer);
      playerUnits[i].side = 0;
      if (playerUnits[i].state == -6)
         {
         playerUnits[i].turnState = 4;
         }
      }
      int count = 0;
      enemyUnits = new PlayerData [is.readByte()];
      for (int i = 0; i < enemyUnits.length; ++i)
      {
      // enemyUnits records use all 10 bytes, which overwrites everything left in the buffer by the
      // player records.
      for (int j = 0; j < sideBuffer.length; ++j)
         {
         sideBuffer[j] = is.readByte();
         }
      enemyUnits[i] = new PlayerData(sideBuffer);
      enemyUnits[i].side = 1;
      if (enemyUnits[i].state == -4)
         {
         ++count;
         }
      }
      // state가 -4인 유닛을 복사해 둔다
      reinforcements = new PlayerData [count];
      count = 0;
      for (int i = 0; i < enemyUnits.length; ++i)
         {
         if (enemyUnits[i].state == -4)
            {
            reinforcements[count++] = new PlayerData(enemyUnits[i]);
            }
         }
      if (reinforcements.length > 0)
      {
      PlayerData[] temp = enemyUnits;
      // One extra actor is added for each state -4 unit. Every extra one is a copy of the first
      // such unit with turnState set to 4.
      enemyUnits = new PlayerData [temp.length + reinforcements.length * 1];
      System.arraycopy(temp, 0, enemyUnits, 0, temp.length);
      for (int i = temp.length; i < enemyUnits.length; ++i)
         {
         enemyUnits[i] = new PlayerData(reinforcements[0]);
         enemyUnits[i].turnState = 4;
         }
      }
      allyUnits = new PlayerData [is.readByte()];
      for (int i = 0; i < allyUnits.length; ++i)
      {
      // allyUnits records have 9 bytes. The tenth byte is always set to -5.
      for (int j = 0; j < sideBuffer.length - 1; ++j)
         {
         sideBuffer[j] = is.readByte();
         }
      sideBuffer[9] = -5;
      allyUnits[i] = new PlayerData(sideBuffer);
      allyUnits[i].side = 2;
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
      byte action = (byte)-1;
      int actionRating = 0;
      int index = 0;
      // The row is picked by the first kindData byte of the battler's kind. classTricks and
      // trickLevels rows are read together and have the same length.
      for (int i = 0; i < trickLevels[kindData[battler.kind][0]].length; ++i)
         {
         // An action is skipped until the battler's exp, in hundreds, reaches the threshold
         // stored in trickLevels. Example: exp 250 gives 2, so any threshold above 2 is skipped.
         if (battler.exp / 100 < trickLevels[kindData[battler.kind][0]][i])
            {
            continue;
            }
         index = classTricks[kindData[battler.kind][0]][i];
         switch (trickData[index][2])
            {
            case 0:
            case 6:
            case 9:
               if (2 != destSide && 3 != destSide) break;
               if (trickData[index][2] == 6)
                  {
                  actionRating = 5;
                  }
               else if (trickData[index][2] == 9)
                  {
                  actionRating = 4;
                  }
               else 
                  {
                  actionRating = 3;
                  }
               // For destSide 3, trickData[index][1] must be 1. For destSide 2, it must be 0. A
               // later action with an equal rating does not replace the first one chosen.
               if ((trickData[index][1] == ((3 == destSide) ? 1 : 0)) && (maxCriticalValue < actionRating))
                  {
                  maxCriticalValue = actionRating;
                  action = (byte)index;
                  }
               break;
               
            case 1:
            case 2:
            case 3:
               if (0 != destSide) break;
               if (trickData[index][2] == 3)
                  {
                  actionRating = 5;
                  }
               else
                  {
                  actionRating = 4; 
                  }
               if ((trickData[index][1] == 0) && (maxCriticalValue < actionRating))
                  {
                  maxCriticalValue = actionRating;
                  action = (byte)index;
                  }
               break;
             
            case 5:
               if (1 != destSide || trickData[index][1] != 0) break;
               return (byte)index;

            case 7:
            case 8:
               if (4 != destSide) break;
               if (trickData[index][2] == 8) 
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
   // objective 조건에 따라 phase를 16 또는 17로 바꾼다
   public final void checkObjectives()
   {
   boolean conditionMet = false;
   switch (objective)
      {
      case -3:
         for (int i = 0; i < enemyUnits.length; ++i)
            {
            if (enemyUnits[i].missionRole > 0 && enemyUnits[i].hp * 100 / enemyUnits[i].stats[0] > enemyUnits[i].missionRole)
               {
               conditionMet = false;
               break;
               }
            if (enemyUnits[i].missionRole > 0)
               {
               conditionMet = true;
               }
            }
         break;

      case -2:
         for (int i = 0; i < playerUnits.length; ++i) 
            {
            if (((playerUnits[i].missionRole == -4) || (playerUnits[i].missionRole == -3))
               && (playerUnits[i].x / 24 >= goalLeft)
               && (playerUnits[i].x / 24 <= goalRight)
               && (playerUnits[i].y / 24 >= goalTop)
               && (playerUnits[i].y / 24 <= goalBottom))
               {
               conditionMet = true;
               break;
               }
            }
         for (int i = 0; i < allyUnits.length; ++i)
            {
            if (((allyUnits[i].missionRole == -4) || (allyUnits[i].missionRole == -3))
               && (allyUnits[i].x / 24 >= goalLeft)
               && (allyUnits[i].x / 24 <= goalRight)
               && (allyUnits[i].y / 24 >= goalTop)
               && (allyUnits[i].y / 24 <= goalBottom))
               {
               conditionMet = true;
               break;
               }
            }
         break;
         
      case -1:
         for (int i = 0; i < enemyUnits.length; ++i)
            {
            if ((enemyUnits[i].missionRole == -1) || (enemyUnits[i].missionRole == -3))
               {
               if (enemyUnits[i].turnState == 4 || enemyUnits[i].turnState == 3) 
                  {
                  conditionMet = true;
                  break;
                  }
               }
            else if ((enemyUnits[i].missionRole == -2) || (enemyUnits[i].missionRole == -4))
               {
               if (enemyUnits[i].turnState == 0 || enemyUnits[i].turnState == 1 || enemyUnits[i].turnState == 2)
                  {
                  conditionMet = false;
                  break;
                  }
               }
            if (enemyUnits[i].missionRole == -2 || enemyUnits[i].missionRole == -4)
               {
               conditionMet = true;
               }
            }
         break;
         
      default:
         // For objective values of 0 or more, the flag is set once turnNumber goes past objective.
         if (turnNumber > objective)
            {
            conditionMet = true;
            }
         break;
      }
   // Phase 16 takes priority. The playerUnits and allyUnits checks run only when the objective check
   // did not set the flag.
   if (conditionMet == false)
      {
      for (int i = 0; i < playerUnits.length; ++i)
         {
         if ((playerUnits[i].missionRole == -1) || (playerUnits[i].missionRole == -3))
            {
            if (playerUnits[i].turnState == 4 || playerUnits[i].turnState == 3) 
               {
               conditionMet = true;
               break;
               }
            }
         else if ((playerUnits[i].missionRole == -2) || (playerUnits[i].missionRole == -4))
            {
            if (playerUnits[i].turnState == 0 || playerUnits[i].turnState == 1 || playerUnits[i].turnState == 2)
               {
               conditionMet = false;
               break;
               }
            }
            if (playerUnits[i].missionRole == -2 || playerUnits[i].missionRole == -4)
               {
               conditionMet = true;
               }
         }
      if (conditionMet == false)
         {
         for (int i = 0; i < allyUnits.length; ++i)
            {
            if ((allyUnits[i].missionRole == -1) || (allyUnits[i].missionRole == -3))
               {
               if (allyUnits[i].turnState == 4 || allyUnits[i].turnState == 3) 
                  {
                  conditionMet = true;
                  break;
                  }
               }
            else if ((allyUnits[i].missionRole == -2) || (allyUnits[i].missionRole == -4))
               {
               if (allyUnits[i].turnState == 0 || allyUnits[i].turnState == 1 || allyUnits[i].turnState == 2)
                  {
                  conditionMet = false;
                  break;
                  }
               }
            if (allyUnits[i].missionRole == -2 || allyUnits[i].missionRole == -4)
               {
               conditionMet = true;
               }
            }
         }
      if (conditionMet == true)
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
   // This runs after the objective checks. If no player unit with state -5 and turnState 1 still has actions
   // at 0 or below, trickRow is reset and phase 7 begins.
   if (phase == 6) 
      {
      boolean canAct = false;
      for (int i = 0; i < playerUnits.length; ++i) 
         {
         if (playerUnits[i].actions > 0) continue;
         if (playerUnits[i].state != -5) continue;
         if (playerUnits[i].turnState != 1) continue;
         canAct = true;
         break;
         }
      if (canAct == false)
         {
         trickRow = 0;
         phase = 7;
         }
      }
   }
   
   // 레코드 구성: 헤더 10바이트 + 유닛마다 28바이트
   public final void saveState(byte slot)
   {
   int kind5Index = 0;
   int kind6Index = 0;
   // The buffer has room for 11 fixed player slots, indexed by kind, then one 28-byte slot per
   // enemyUnits entry and one per allyUnits entry. Example: 3 enemyUnits and 2 allyUnits give 10 + 16 * 28 =
   // 458 bytes.
   byte [] buffer = new byte[10 + (11 + enemyUnits.length + allyUnits.length) * 28];
   if (slot == 2) 
      {
      gameState.saveStage = gameState.level;
      }
   gameState.saveFlag = 1;
   for (int i = 0; i < playerUnits.length; ++i)
   {
   if (playerUnits[i].kind == 5) kind5Index = i;
   if (playerUnits[i].kind == 6) kind6Index = i;
   }
   if (kind5Index != 0 && kind6Index != 0)
      {
      if (playerUnits[kind5Index].exp > playerUnits[kind6Index].exp)
         {
         playerUnits[kind6Index].exp = playerUnits[kind5Index].exp;
         } 
      else
         {
         playerUnits[kind5Index].exp = playerUnits[kind6Index].exp;
         }
      }
   buffer[0] = gameState.freeBattles;
   buffer[1] = gameState.saveStage;
   buffer[2] = gameState.saveFlag;
   buffer[3] = gameState.difficulty;
   buffer[4] = gameState.savedDifficulty;
   buffer[5] = gameState.battleMode;
   buffer[6] = turnNumber;
   buffer[7] = (byte)enemyUnits.length;
   buffer[8] = (byte)allyUnits.length;
   buffer[9] = cancelCount;
   for (int i = 0; i < playerUnits.length; ++i)
   {
   // Player units are placed by kind, not by array index, so each kind must stay within 0..10 or
   // it will overwrite the enemyUnits area or go past the end of the buffer.
   System.arraycopy(playerUnits[i].toBytes(), 0, buffer, 10 + (playerUnits[i].kind) * 28, 28);
   }
   if (slot == 2)
      {
      for (int i = 0; i < enemyUnits.length; ++i)
         {
         System.arraycopy(enemyUnits[i].toBytes(), 0, buffer, 10 + (11 + i) * 28, 28);
         }
      for (int i = 0; i < allyUnits.length; ++i)
         {
         System.arraycopy(allyUnits[i].toBytes(), 0, buffer, 10 + (11 + enemyUnits.length + i) * 28, 28);
         }
      }
   if (slot == 2) 
      {
      Storage.setRecord("LoeGame", 1, buffer);
      }
   // Record 2 is written on every save. Record 1 is written only when slot is 2, because only that
   // save fills the enemyUnits and allyUnits sections.
   Storage.setRecord("LoeGame", 2, buffer);
   }
   public final void loadState(byte slot)
   {
   byte [] buffer = null;
   if (!(Storage.recordStoreExists("LoeGame")))
   {
   // 저장소가 없으면 기본값으로 레코드 두 개를 만든다
   buffer = new byte [318];
   gameState.saveFlag = 0;
   gameState.saveStage = 0;
   gameState.level = 1;
   buffer[1] = gameState.saveStage;
   buffer[2] = gameState.saveFlag;
   buffer[3] = 1;
   buffer[4] = 1;
   Storage.createRecordStore("LoeGame");
   Storage.addRecord("LoeGame", buffer);
   Storage.addRecord("LoeGame", buffer);
   }
   else
   {
   buffer = Storage.readRecord("LoeGame", slot != 1 ? 1 : 2);
   if (buffer == null) return;
   gameState.freeBattles = buffer[0];
   gameState.saveStage = buffer[1];
   gameState.saveFlag = buffer[2];
   if (slot != 1)
      {
      gameState.difficulty = buffer[3];
      gameState.savedDifficulty = buffer[4];
      gameState.battleMode = buffer[5];
      turnNumber = buffer[6];
      cancelCount = buffer[9];
      }
   if (slot == 2 || slot == 1)
      {
      if (playerUnits != null)
      {
      for (int i = 0; i < playerUnits.length; ++i)
         {
         // The offsets here must match the layout in saveState: 10-byte header, player slots by
         // kind, then enemyUnits, then allyUnits.
         playerUnits[i].loadFrom(buffer, 10 + playerUnits[i].kind * 28, slot, this);
         }
      }
      if (slot == 2) 
         {
         for (int i = 0; i < enemyUnits.length; ++i)
            {
            enemyUnits[i].loadFrom(buffer, 10 + (11 + i) * 28, slot, this);
            }
         for (int i = 0; i < allyUnits.length; ++i)
            {
            allyUnits[i].loadFrom(buffer, 10 + (11 + enemyUnits.length + i) * 28, slot, this);
            }
         }
      }
   } 
   System.gc();
   }
}
