/*
 * Runs a tile-map tactics game held entirely in static arrays. loadMap reads the tile layers, wall
 * segments and terrain groups; loadLevel then appends patrol paths, units and trigger buildings;
 * resetPlayer prepares two reserved slots after them. update drives a state machine in state (1
 * walking, 2 aiming, 3 panel slide, 4 blasts, 5 round screen), and paint draws the matching view
 * from a wrapping tile buffer. Units walk patrol paths or A* waypoints from findPath and
 * copyPathToWaypoints, and chase the player. Buildings are trigger zones resolved by
 * triggerBuilding, and meeting a unit at the marker building hands off a round fought through
 * startRound, updateRound and updateFight.
 */
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TacticsGame extends BaseScreen {
    /**
     * Screen mode: 0 inactive (update, paint and both key handlers return at once), 1 walking, 2
     * moving the aiming cursor, 3 the panel slides across, 4 the blasts play out, 5 the round
     * screen run by updateRound and drawn by drawScene.
     */
    public static byte state = 0;
    /**
     * While true, update, paint and both key handlers do nothing; key 5 sets it before leaving for
     * another screen.
     */
    public static boolean paused = true;
    /**
     * Set by a kind 11 trigger; the next update clears it, sets state to 0 and navigates to screen
     * 16 before anything else runs.
     */
    public static boolean roundRequested = false;
    public static final int[] pickupFrameIds = new int[]{71, 72, 73, -1, -1, -1, -1, -1, -1, -1};
    /**
     * Frames of a kind 4 building's blast in drawBuildings, one every frameDivisor ms after the
     * blast.
     */
    public static final int[] explosionFrameIds = new int[]{74, 75, 76};
    /**
     * 500 / 3 = 166. A kind 4 blast timer of 0–165 ms shows frame 0 and 332–497 ms frame 2; from
     * 498 ms the index reaches 3 and drawBuildings draws nothing.
     */
    public static final int frameDivisor = 500 / explosionFrameIds.length;
    /**
     * Hit points of the player's entries in five groups of ten, indexed group × 10 + entry. Above
     * 0 is live, -1 marks an entry destroyed by applyHits, -2 an entry emptied by loadPattern(-2),
     * and 0 an empty entry from loadPattern(-1).
     */
    public static byte[] slotStates = new byte[50];
    /**
     * Live entries per group, kept in step with slotStates by applyHits and refillEntries.
     */
    public static byte[] slotCounts = new byte[5];
    /**
     * Number of leading entries per group in use; applyHits and refillEntries only look at indexes
     * below it. setCounts sets it and loadPattern(-2) recounts it from the live entries after
     * compacting.
     */
    public static byte[] slotLimits = new byte[5];
    /**
     * Hit points an entry is filled to by refillEntries and loadPattern(-1).
     */
    public static final byte[] slotMaxLevels = new byte[]{2, 2, 2, 2, 2};
    /**
     * Last player strength computed by computeValue(0).
     */
    public static int totalValue;
    /**
     * Walk-cycle speed per terrain type, index 0 for unlisted tiles; paint divides it by
     * maxTerrainCost to pace the player's walking frames.
     */
    public static final byte[] walkCycleRates = new byte[]{50, 50, 100, 120, 50, 50, 100, 50, 100};
    /**
     * Direction bits: 1 up, 2 down, 4 left, 8 right. Single keys set one bit and keys 11, 13, 17
     * and 19 set the diagonal pairs 5, 9, 6 and 10; in state 5 it holds exactly 4 or 8 for the
     * held dial key.
     */
    public static int inputFlags = 0;
    public static final int screenWidth = BaseScreen.width;
    public static final int screenHeight = BaseScreen.height;
    public static final int halfScreenWidth = screenWidth >> 1;
    public static final int halfScreenHeight = screenHeight >> 1;
    /**
     * Size of the wrapping offscreen buffer, the screen size rounded up to even; e.g. a width of
     * 175 gives 176 and halfCellWidth 88, so the camera centre plus or minus the half spans
     * exactly one buffer.
     */
    public static final int cellWidth = BaseScreen.width + 1 >> 1 << 1;
    public static final int cellHeight = BaseScreen.height + 1 >> 1 << 1;
    public static final int halfCellWidth = BaseScreen.width + 1 >> 1;
    public static final int halfCellHeight = BaseScreen.height + 1 >> 1;
    /**
     * Tiles are square, with both sizes set by loadMap from one byte; tileOffsetX/Y are half a
     * tile and turn a cell index into its centre pixel.
     */
    public static int mapTileWidth;
    public static int mapTileHeight;
    public static int tileOffsetX;
    public static int tileOffsetY;
    /**
     * Map size in cells; both layers are row-major with index row × mapCols + col.
     */
    public static int mapCols;
    public static int mapRows;
    /**
     * Tile ids per cell. Overlay id 255 means no overlay, so terrain lookups fall back to the
     * terrain layer, and drawTerrainRegion skips 255 in either layer.
     */
    public static byte[] terrainLayer;
    public static byte[] overlayLayer;
    /**
     * Player position in whole pixels and its cell, derived from the 16.16 fixed-point
     * playerXFixed/playerYFixed by updatePlayerCell.
     */
    public static int playerX;
    public static int playerY;
    public static int playerXFixed;
    public static int playerYFixed;
    public static int playerCol;
    public static int playerRow;
    /**
     * Cell the player last entered. movePlayer raises scanPending when a newly entered cell
     * differs from it, and endRound puts the player back at its centre after a round that neither
     * side won.
     */
    public static int targetCol;
    public static int targetRow;
    /**
     * World pixel shown at the screen centre; clampCamera keeps it at least half a buffer inside
     * the map edges.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * 16.16 x at which the panel sliding in state 3 has passed 30 px beyond the right edge and the
     * blasts begin.
     */
    private static final int maxPanelX = screenWidth + 30 << 16;
    /**
     * Strikes left and strikes granted, shown as pending/total while aiming. setCounts sets both
     * to the group 2 count, firing takes one, and losing a group 2 entry in applyHits may take
     * one.
     */
    private static int pendingCount;
    private static int totalCount;
    private static String statusText;
    /**
     * Aiming cursor in 16.16 screen coordinates, clamped to the screen by updateCursor.
     */
    private static int cursorX;
    private static int cursorY;
    /**
     * 16.16 screen origin of the line drawing slid across in state 3.
     */
    private static int panelX;
    private static int panelY;
    /**
     * Three (x, y) pairs: first the cell indexes from the cursor and pickRandomTiles, then the
     * pixel centres of those cells.
     */
    private static int[] blastPoints = new int[6];
    /**
     * Per-blast clocks in ms. They start negative so the blasts follow 0.5 s apart, and each one's
     * blastAt fires when its clock passes 400.
     */
    private static int[] blastTimers = new int[3];
    /**
     * Offset of the four cursor corner sprites, stepping every 100 ms so the cursor pulses.
     */
    private static final byte[] wobbleOffsets = new byte[]{8, 8, 8, 7, 6, 5, 6, 7};
    /**
     * Line segments in groups of four bytes (x0, y0, x1, y1) relative to panelX/panelY, drawn in
     * black by paint in state 3.
     */
    private static final byte[] panelLines = new byte[]{-16, 14, 5, -7, -15, 15, 7, -7, -14, 16, 7, -5, -7, -1, 1, 7, -2, -6, 6, 2, -16,
            -12, 11, 15, -17, -15, 14, 16, -16, -16, 15, 15, -13, -15, 14, 12, -15, 7, -7, 15, -18, 6, -6, 18, -19, 7,
            -7, 19, -4, -10, -5, -9, -3, -9, -4, -8, 0, -8, -1, -7, 2, -8, 0, -6, 8, -2, 6, 0, 8, 0, 7, 1, 9, 3, 8, 4,
            10, 4, 9, 5};
    /**
     * Vertical bob in pixels for player frame 87, stepping every 100 ms.
     */
    private static final byte[] waveTable = new byte[]{0, 1, 2, 3, 3, 3, 2, 1};
    /**
     * A* lists of 50 nodes each, four ints per node: cell key col << 16 | row, accumulated cost,
     * Manhattan heuristic × 10, and parent key. openCount and closedCount count nodes, not ints,
     * so node n starts at offset n << 2.
     */
    public static int[] searchNodesOpen = new int[200];
    public static int openCount;
    public static int[] searchNodesClosed = new int[200];
    public static int closedCount;
    /**
     * Whether the last findPath reached the goal cell; when false, the closed list still holds the
     * partial search that copyPathToWaypoints falls back on.
     */
    public static boolean pathFound = false;
    public static Random random = new Random();
    /**
     * Largest terrain cost loadMap found; divisor for the walk-cycle speed in paint.
     */
    public static int maxTerrainCost;
    /**
     * Per tile id: the cost used as a speed value, and the type, which is the 1-based index of the
     * loadMap group that listed the tile; type 0 means unlisted.
     */
    public static byte[] terrainCost = new byte[256];
    public static byte[] terrainType = new byte[256];
    /**
     * Milliseconds played, reset by resetPlayer and startRound; drives the animations.
     */
    public static int gameTicks;
    /**
     * 16.16 horizontal offset of the badge and hearts drawn beside the player; 851968 is 13 << 16.
     * Moving left sets the target to +13 px and moving right to -13 px, and updateCameraScroll
     * eases scrollX towards it at 1 px per 20 ms.
     */
    private static int scrollX;
    private static int scrollTarget;
    /**
     * Facing for the standing frame: 0 up, 1 down, 2 left, 3 right. onKeyReleased only changes it
     * in state 1.
     */
    private static byte lastMoveDir = 1;
    private static final int[] upFrames = new int[]{96, 97, 96, 98};
    private static final int[] downFrames = new int[]{99, 100, 99, 101};
    public static final int[] leftFrames = new int[]{174, 173, 172, 171};
    public static final int[] rightFrames = new int[]{166, 167, 168, 169};
    /**
     * Frame chosen in state 1, reused unchanged while aiming and striking.
     */
    private static int currentFrame;
    /**
     * Four signed bytes per entry (x0, y0, x1, y1 inside a tile) forming one wall segment;
     * collisionIndex maps a tile id to its entry number, or to -1 for no segment.
     */
    private static byte[] collisionSegments;
    private static byte[] collisionIndex = new byte[256];
    /**
     * Outcome flags. resolveTurnEnd sets one of them together with endPending, and the update
     * after that leaves for screen 18 (complete) or 17 (lost).
     */
    public static boolean levelComplete;
    public static boolean gameOver;
    private static boolean endPending;
    /**
     * Milliseconds until update calls resolveTurnEnd; a negative value means nothing is pending,
     * and a value of 1 makes it happen on the next update.
     */
    private static int countdown;
    /**
     * Compass target from findNextTarget in world pixels; highlightTarget is true when that target
     * lies inside the screen, which turns the compass dot red.
     */
    private static int targetX;
    private static int targetY;
    private static boolean highlightTarget;
    /**
     * Capacity of the patrol-path tables; the unit tables use a fixed 32.
     */
    public static int maxUnits = 32;
    /**
     * Patrol paths from loadLevel, one pixel point per node packed x << 16 | y; unitPathValid
     * marks the nodes clearUnitPaths has cut off.
     */
    public static int[][] unitPathSegments = new int[maxUnits][];
    public static boolean[][] unitPathValid = new boolean[maxUnits][];
    /**
     * Number of patrol paths loaded so far across loadLevel calls.
     */
    public static int pathTotal = 0;
    /**
     * Offsets of the next free building, path and unit slot. loadLevel adds them to the ids it
     * reads so a second level's links point into its own range, and clearLevel sets them back to
     * 0.
     */
    private static byte buildingBase;
    private static byte pathBase;
    private static byte unitBase;
    /**
     * Reserved unit and building slots, one past the first index loadLevel left free: resetPlayer
     * sets up the encounter unit and the kind 11 marker building there.
     */
    private static byte nextUnitSlot;
    private static byte nextBuildingSlot;
    /**
     * Sine per whole degree, amplitude about 360; index d + 90 gives the cosine, so drawScene
     * reads indexes up to 270.
     */
    private static short[] sinTable = new short[360];
    /**
     * Enables trySpawnEncounter.
     */
    public static boolean encountersOn;
    /**
     * Points earned by blasting units and winning rounds.
     */
    public static int bonus;
    /**
     * Wrapping buffer of cellWidth × cellHeight. It holds map tiles in the map states, with world
     * pixel (x, y) at (x mod cellWidth, y mod cellHeight), and the round background in state 5.
     */
    public static Image offscreenImage = null;
    public static Graphics offscreenGraphics = null;
    /**
     * Makes ensureOffscreen refill the whole buffer on its next call.
     */
    public static boolean needsRedraw = false;
    /**
     * Round-robin window for rerouteNextChaser: slots from scanStart up to, but not including,
     * scanEnd, wrapping at 32.
     */
    private static boolean scanPending;
    private static int scanStart;
    private static int scanEnd;
    /**
     * How many keys of codeSeq1 to codeSeq4 have been matched in a row; a key that breaks a
     * sequence resets its count to 0.
     */
    private static byte sequenceIndexA;
    private static byte sequenceIndexB;
    private static byte sequenceIndexC;
    private static byte sequenceIndexD;
    /**
     * Digit entry after codeSeq4: 1 waits for the first digit, 2 for the second, and the step to 3
     * applies codeValue.
     */
    private static byte codeStage;
    private static int codeValue;
    /**
     * Factor on the player's strength in computeValue; above 1 it also gives fireShots ten tries.
     */
    private static int strengthMultiplier;
    private static final byte[] codeSeq1 = new byte[]{1, 1, 2, 2, 3, 4, 3, 4};
    private static final byte[] codeSeq2 = new byte[]{11, 13, 14, 16, 17, 19};
    private static final byte[] codeSeq3 = new byte[]{17, 17, 17, 12, 16, 12, 12, 16, 16, 16};
    private static final byte[] codeSeq4 = new byte[]{1, 1, 2, 2, 3, 4};
    /**
     * Key codes whose index is the digit they enter, 10 for 0 up to 19 for 9.
     */
    private static final byte[] digitKeys = new byte[]{10, 11, 12, 13, 14, 15, 16, 17, 18, 19};
    public static int score;
    /**
     * Unit slot the current round is fought against, set by the kind 11 trigger.
     */
    private static int roundUnit;
    /**
     * Opening handicap. spawnModeA halves the player's side and spawnModeB the enemy's side in the
     * damage difference of updateFight; while spawnPhase is 0, both are cleared once 2000 ms of
     * the round have passed.
     */
    private static byte spawnPhase;
    private static byte spawnModeA;
    private static byte spawnModeB;
    /**
     * Enemy bar. sweepPos moves in 16.16 towards sweepTarget, a random value below the enemy
     * strength, by one twentieth of that strength per 200 ms; sweepActive 0 asks for a new target.
     */
    private static byte sweepActive;
    private static int sweepTarget;
    private static int sweepPos;
    private static int sweepStep;
    /**
     * Dial mode. In 0 the level drains to 0 and hits land at a fifth of the difference each
     * second. In 1 (right key) the level climbs to full strength with hits at half the difference.
     * In 2 (left key) the level climbs to half strength, deals nothing and builds waitTime.
     */
    private static byte viewMode;
    /**
     * 16.16 level. currentLevel moves towards targetLevel by levelStep, 5 percent of the player's
     * strength, every 100 ms.
     */
    private static int targetLevel;
    private static int currentLevel;
    private static int levelStep;
    /**
     * Running round time. updateFight compares the values before and after adding the frame's
     * elapsed time to count the 200 ms, 100 ms and dial-period boundaries crossed in one frame.
     */
    private static int elapsedA;
    private static int elapsedB;
    /**
     * In mode 1, time spent at the top. At 1500 ms the dial returns to mode 0 and drawScene shows
     * sprite 145.
     */
    private static int idleTimer;
    /**
     * Time built up in dial mode 2 against a unit that can act; at 4000 ms the round ends with the
     * enemy bar hitting the player.
     */
    public static int waitTime;
    /**
     * True while the round plays; once it is false, updateRound calls endRound.
     */
    public static boolean roundRunning;
    /**
     * 0 while fighting; once a side is out, 1 or 2500 ms counting down to the round result.
     */
    private static int delayTimer;
    /**
     * Screen positions (x, y per group) of the player's group sprites; slotDrawPosA is where each
     * group's hit-point pips start.
     */
    private static int[] slotPositionsA = new int[10];
    private static int[] slotDrawPosA = new int[10];
    /**
     * Sprite per player group, -1 for an empty group.
     */
    private static int[] slotSpriteIds = new int[5];
    private static int[] slotSpriteBase = new int[]{106, 107, 108, 109, 110};
    /**
     * Idle-animation clocks per player group; updateIdleAnimations and drawUnitSprites use them as
     * such.
     */
    private static int[] slotHitOffsets = new int[5];
    /**
     * Enemy group sprite positions, with panelDrawPos holding where their pips start; entries 4
     * and 5 also anchor the ambush burst and the hit explosion.
     */
    private static int[] waveDrawPos = new int[6];
    private static int[] panelDrawPos = new int[6];
    /**
     * Sprite per enemy group, -1 when the group is empty or after the ambush clears group 2.
     */
    private static int[] panelSpriteIds = new int[3];
    private static int[] panelSpriteBase = new int[]{103, 104, 105};
    /**
     * Idle-animation clocks per enemy group.
     */
    private static int[] panelTimers = new int[3];
    /**
     * Per enemy entry, how long a destroyed entry's pip stays drawn; startRound sets each to 2000
     * ms.
     */
    private static short[] hitFlashTimers = new short[90];
    /**
     * Column of sprites 138 and 139 drawn down the centre of the round background.
     */
    private static int[] headerIcons;
    /**
     * Round background grid size in tiles, with one sprite per tile in tileCache; startRound sets
     * every tile to 70.
     */
    private static int gridCols;
    private static int gridRows;
    private static byte[] tileCache;
    private static boolean[] tileDirty;
    /**
     * ambushActive plays the 21-effect burst after the enemy's group 2 is wiped; hitEffectActive
     * shows one explosion for 600 ms after a hit that does not destroy.
     */
    private static boolean ambushActive;
    private static boolean hitEffectActive;
    /**
     * Milliseconds since the ambush burst began.
     */
    private static int sweepTime;
    /**
     * 21 animation clocks with (x, y) pairs in effectPositions. A negative clock is waiting, and a
     * clock of 1 to 599 shows frame clock / 200.
     */
    private static int[] effectTimers = new int[21];
    private static int[] effectPositions = new int[42];
    /**
     * Picks explosionFrames or pickupFrames per effect.
     */
    private static boolean[] effectIsExplosion = new boolean[21];
    private static final int[] explosionFrames = new int[]{74, 75, 76};
    private static final int[] pickupFrames = new int[]{71, 72, 73};
    /**
     * Dial needle angle in 16.16 degrees (5898240 is 90, 11796480 is 180); viewAngleTarget is
     * where the last key press sends it.
     */
    private static int viewAngle;
    private static int viewAngleTarget;
    /**
     * Per group, 1 while an idle animation plays: slotHitCounts for the player's groups,
     * slotHitCountsB for the enemy's.
     */
    private static byte[] slotHitCounts = new byte[5];
    private static byte[] slotHitCountsB = new byte[3];
    /**
     * Hit-overlay clocks per group. applyHits sets them to 599, and smokeFrames (player) or
     * fireFrames (enemy) are drawn at clock / 200.
     */
    private static int[] slotTimersA = new int[5];
    private static int[] slotTimersB = new int[3];
    private static final int[] smokeFrames = new int[]{132, 133, 134};
    private static final int[] fireFrames = new int[]{135, 136, 137};
    /**
     * Idle animation frame sets per player group and per enemy group, 200 ms per frame.
     */
    private static final int[][] playerIdleFrames = new int[][]{{120, 121, 122}, {118, 119}, {129, 130, 131}, {115, 115}, {123, 124}};
    private static final int[][] enemyIdleFrames = new int[][]{{116, 117}, {125, 126}, {128, 127}};
    /**
     * Reward for winning the current round, fixed in startRound.
     */
    private static int winBonus;
    /**
     * Hit points each enemy entry starts with, per group.
     */
    private static final byte[] slotPathCaps = new byte[]{2, 2, 3};
    /**
     * Hit points of the enemy's entries in three groups of 30, with -1 for a destroyed entry;
     * pathCounts holds the live entries per group.
     */
    private static byte[] pathCountdowns = new byte[90];
    private static byte[] pathCounts = new byte[3];
    /**
     * initialized means startRound has run, so drawScene may draw; backgroundDrawn means the round
     * background is already in offscreenImage.
     */
    public static boolean initialized;
    public static boolean backgroundDrawn = false;
    /**
     * When set, the next round update shows message 35 and does nothing else.
     */
    public static boolean showRoundTip;
    /**
     * Milliseconds from a dial key's release until resetDial; -1 while a key is held.
     */
    private static int releaseTimer;
    /**
     * Building tables with 62 slots. Kind selects the behaviour in triggerBuilding; an invisible
     * building is not triggered by updateBuildings or blastAt; stunned pauses triggers until
     * buildingDelays runs out. updateVisibility sets near for points inside the screen and
     * onScreen for points within 30 px of it.
     */
    private static byte[] buildingKinds = new byte[62];
    private static byte[] buildingVariants = new byte[62];
    private static boolean[] buildingActive = new boolean[62];
    private static boolean[] buildingVisible = new boolean[62];
    private static boolean[] buildingStunned = new boolean[62];
    private static boolean[] buildingNear = new boolean[62];
    private static boolean[] buildingOnScreen = new boolean[62];
    /**
     * Uses left. Each trigger takes one and the building goes inactive at 0; a value of 0 or below
     * means unlimited.
     */
    private static byte[] buildingTimers = new byte[62];
    /**
     * Stun time in ms, counted down by tickBuilding.
     */
    private static short[] buildingDelays = new short[62];
    /**
     * Buildings with a non-zero effect count are the first goal targets of findNextTarget, ordered
     * by effect id; triggering one schedules resolveTurnEnd after 1000 ms.
     */
    private static byte[] buildingEffectCount = new byte[62];
    private static byte[] buildingEffectIds = new byte[62];
    /**
     * Trigger bits: 1 the player is inside, 2 a unit is inside, 4 every update, 8 a blast centred
     * inside (blastAt).
     */
    private static byte[] buildingFlags = new byte[62];
    /**
     * 0 is a circle with radius buildingRadiusX; 1 is a rectangle buildingRadiusX wide and
     * buildingRadiusY tall, centred on the position (see isInRange).
     */
    private static byte[] buildingShapes = new byte[62];
    /**
     * 16.16 position.
     */
    private static int[] buildingX = new int[62];
    private static int[] buildingY = new int[62];
    private static short[] buildingRadiusX = new short[62];
    private static short[] buildingRadiusY = new short[62];
    /**
     * Unit a kind 4, 8 or 11 building acts on. spawnUnit deactivates every building aimed at a
     * type 1 unit that runs out of appearances.
     */
    private static byte[] buildingTargetSlot = new byte[62];
    /**
     * Three lists packed as a count followed by ids: buildings to hide, to show, and to trigger
     * after this one fires (see readLinks).
     */
    private static byte[][] buildingLinks = new byte[62][15];
    /**
     * Data per kind. Kind 1 keeps its refill count in aim X and kind 7 its 16.16 destination in
     * aim X and Y; kind 4 keeps its last blast point packed x << 16 | y in aim X and the ms since
     * that blast in aim Y.
     */
    private static int[] buildingAimX = new int[62];
    private static int[] buildingAimY = new int[62];
    /**
     * Kind 1 uses it as the stun time after use, kind 5 as a message id.
     */
    private static short[] buildingRange = new short[62];
    /**
     * (from, to) tile pairs applied by stampTile.
     */
    private static final int[] tileSwapTable = new int[]{45, 40, 46, 23, 43, 44, 60, 63, 61, 64, 62, 65};
    /**
     * Per unit, a stack of up to eight step kinds topped at unitStepIndex: 0 patrol, 1 walk to the
     * kind 7 target and stop, 2 chase the player, 3 stay, 5 walk the waypoints back to the step
     * below. While 4 is on top the unit stays still and notifyNearby ignores it.
     */
    private static byte[][] unitStepKinds = new byte[32][8];
    private static byte[] unitStepIndex = new byte[32];
    /**
     * Type 0, 1 or other. Any non-zero type starts as step kind 4, and the type picks the map
     * sprite and the marker radius.
     */
    private static byte[] unitTypes = new byte[32];
    /**
     * Enemy entries per group (groups 0, 1, 2); loadLevel stores groups 1 and 2 as three times the
     * file value.
     */
    private static byte[][] unitStats = new byte[32][3];
    /**
     * alive is in play; visible is on the map, with hidden units waiting for a kind 8 building;
     * spawning is despawned and waiting on unitDelays; inView is inside the screen and inRange
     * within 30 px of it. firstMove makes the first spawnUnit skip the target trigger; canAct is
     * true for units loaded by loadLevel and false for the reserved encounter slot; marked means
     * chasing.
     */
    private static boolean[] unitAlive = new boolean[32];
    private static boolean[] unitStunned = new boolean[32];
    private static boolean[] unitVisible = new boolean[32];
    private static boolean[] unitSpawning = new boolean[32];
    private static boolean[] unitInView = new boolean[32];
    private static boolean[] unitInRange = new boolean[32];
    private static boolean[] unitFirstMove = new boolean[32];
    private static boolean[] unitFacingLeft = new boolean[32];
    private static boolean[] unitCanAct = new boolean[32];
    private static boolean[] unitMarked = new boolean[32];
    /**
     * Number of chasing units; message 122 shows when the last one gives up.
     */
    public static byte markedCount = 0;
    /**
     * Countdown in ms: the stun time while unitStunned, the respawn wait while unitSpawning.
     */
    private static short[] unitDelays = new short[32];
    /**
     * Patrol path index (offset by pathBase), current node, and direction flags: bit 1 forward,
     * bit 2 backward, bit 4 stop at the path end instead of wrapping.
     */
    private static byte[] unitPathIds = new byte[32];
    private static byte[] unitPathPos = new byte[32];
    private static byte[] unitPathFlags = new byte[32];
    /**
     * Up to 16 waypoints packed x << 16 | y in pixels, walked from unitWaypointIndex up to
     * unitWaypointCount.
     */
    private static int[][] unitWaypoints = new int[32][16];
    private static byte[] unitWaypointIndex = new byte[32];
    private static byte[] unitWaypointCount = new byte[32];
    /**
     * Destination of a kind 7 walk, in pixels.
     */
    private static short[] unitTargetX = new short[32];
    private static short[] unitTargetY = new short[32];
    /**
     * Building triggered each time spawnUnit brings the unit back after its first appearance; -1
     * for none.
     */
    private static byte[] unitTargetIds = new byte[32];
    /**
     * 16.16 respawn point, 6 px below the file position; unitStartPos is the patrol node the unit
     * resumes from.
     */
    private static int[] unitStartX = new int[32];
    private static int[] unitStartY = new int[32];
    private static byte[] unitStartPos = new byte[32];
    /**
     * How many more times spawnUnit brings the unit into play; a negative value means no limit.
     */
    private static byte[] unitSpawnCount = new byte[32];
    /**
     * Point a unit with step kind 3 returns to; it moves to the path end when a stop-at-end patrol
     * finishes.
     */
    private static short[] unitHomeX = new short[32];
    private static short[] unitHomeY = new short[32];
    /**
     * 16.16 position; drawUnits draws the unit 6 px higher.
     */
    private static int[] unitX = new int[32];
    private static int[] unitY = new int[32];
    /**
     * Compass order: the lowest non-negative value is picked first, and negative values are never
     * picked.
     */
    private static byte[] unitPriority = new byte[32];

    /**
     * Only fills sinTable; all game state is static.
     */
    public TacticsGame() {
        initSinTable();
    }

    // Fills the table with sine values per whole degree (amplitude about 360) using a discrete oscillator.
    private static void initSinTable() {
        int index = 0;
        int velocity = 0;
        int position = 0;
        int acceleration = 20520;
        while (position < 360) {
            velocity = index / 57;
            acceleration -= velocity;
            index += acceleration / 57;
            sinTable[position++] = (short) velocity;
        }
    }

    /**
     * Drops both map layers, empties every building's link lists, effect and target, kills all
     * units, forgets the patrol paths and resets the slot bases, so the next loadLevel fills from
     * slot 0. Zeroing the first three link bytes is enough, because triggerBuilding reads three
     * counts of 0 and stops.
     */
    public static final void clearLevel() {
        terrainLayer = null;
        overlayLayer = null;
        for (int i1 = 0; i1 < 62; i1++) {
            buildingLinks[i1][0] = 0;
            buildingLinks[i1][1] = 0;
            buildingLinks[i1][2] = 0;
            buildingActive[i1] = false;
            buildingEffectCount[i1] = 0;
            buildingEffectIds[i1] = -1;
            buildingTargetSlot[i1] = -1;
        }
        for (int i1 = 0; i1 < 32; i1++) {
            unitAlive[i1] = false;
        }
        pathTotal = 0;
        for (int i1 = 0; i1 < maxUnits; i1++) {
            unitPathSegments[i1] = null;
            unitPathValid[i1] = null;
        }
        buildingBase = 0;
        pathBase = 0;
        unitBase = 0;
        System.gc();
    }

    /**
     * Resets run state and the two reserved entries. The encounter unit is left idle and not
     * alive. The marker building gets kind 11 and trigger bit 1, and placeMarker later places it
     * over the nearest unit.
     */
    public static final void resetPlayer() {
        gameTicks = 0;
        gameOver = false;
        levelComplete = false;
        endPending = false;
        countdown = -1;
        bonus = 0;
        markedCount = 0;
        score = 0;
        scrollX = 851968;
        scrollTarget = 851968;
        targetCol = playerCol;
        targetRow = playerRow;
        clampCamera(playerX, playerY);
        byte slot = nextUnitSlot;
        unitTypes[slot] = 0;
        unitSpawnCount[slot] = 0;
        unitPriority[slot] = -1;
        unitTargetIds[slot] = -1;
        unitVisible[slot] = false;
        unitCanAct[slot] = false;
        unitAlive[slot] = false;
        unitFirstMove[slot] = false;
        unitSpawning[slot] = false;
        unitInView[slot] = false;
        unitInRange[slot] = false;
        unitStepKinds[slot][0] = 3;
        unitStepIndex[slot] = 0;
        unitPathIds[slot] = -1;
        slot = nextBuildingSlot;
        buildingTargetSlot[slot] = -1;
        buildingShapes[slot] = 0;
        buildingKinds[slot] = 11;
        buildingFlags[slot] = 1;
        buildingEffectCount[slot] = 0;
        buildingTimers[slot] = -1;
        buildingActive[slot] = false;
        buildingVisible[slot] = false;
        buildingStunned[slot] = false;
        buildingX[slot] = 0;
        buildingY[slot] = 0;
        buildingLinks[slot][0] = 0;
        buildingLinks[slot][1] = 0;
        buildingLinks[slot][2] = 0;
        scanPending = false;
        scanStart = 0;
        // Full scan window for rerouteNextChaser.
        scanEnd = 31;
        sequenceIndexA = 0;
        sequenceIndexB = 0;
        sequenceIndexC = 0;
        sequenceIndexD = 0;
        codeStage = 0;
        strengthMultiplier = 1;
    }

    /**
     * Chooses the compass target in three tiers: the active building with a non-zero effect count
     * and the lowest effect id below 100; else the visible unit with the lowest priority from 0 to
     * 99; else the first visible, active kind 0 building. Returns false when nothing qualifies,
     * which resolveTurnEnd reads as the level being complete.
     */
    public static final boolean findNextTarget() {
        int tx = -1;
        // ty starts at 100, so effect ids and priorities of 100 or more never win.
        int ty = 100;
        byte type = 1;
        for (int i1 = 0; i1 < 62; i1++) {
            if (buildingActive[i1] && buildingEffectCount[i1] != 0 && buildingEffectIds[i1] < ty) {
                ty = buildingEffectIds[i1];
                tx = i1;
            }
        }
        if (tx == -1) {
            for (int i1 = 0; i1 < 32; i1++) {
                if (unitAlive[i1] && unitVisible[i1] && unitPriority[i1] >= 0 && unitPriority[i1] < ty) {
                    tx = i1;
                    ty = unitPriority[i1];
                    type = 0;
                }
            }
        }
        if (tx == -1) {
            for (int i1 = 0; i1 < 62; i1++) {
                if (buildingActive[i1] && buildingVisible[i1] && buildingKinds[i1] == 0) {
                    tx = i1;
                    break;
                }
            }
        }
        if (tx == -1) {
            return false;
        }
        if (type == 1) {
            // Positions are 16.16; the compass works in whole pixels.
            targetX = buildingX[tx] >> 16;
            targetY = buildingY[tx] >> 16;
            highlightTarget = buildingNear[tx];
        } else {
            targetX = unitX[tx] >> 16;
            targetY = unitY[tx] >> 16;
            highlightTarget = unitInView[tx];
        }
        return true;
    }

    /**
     * A pending loss wins over completion. Returns true only when the level is complete;
     * update acts on endPending on a later update.
     */
    public static final boolean resolveTurnEnd() {
        if (gameOver) {
            GameScreen.showMessage(48);
            endPending = true;
            return false;
        }
        if (findNextTarget()) {
            return false;
        }
        levelComplete = true;
        GameScreen.showMessage(47);
        endPending = true;
        return true;
    }

    /**
     * Reads a byte as 0 to 255, so tile ids, sizes and counts above 127 are not negative.
     */
    public static final int toUnsigned(byte v) {
        return v & 0xff;
    }

    /**
     * Reads resource 13 in this order: tile size, columns, rows, the terrain and overlay layers
     * (one byte per cell each), the wall-segment entries, then the terrain groups. It must run
     * before loadLevel, whose updatePlayerCell divides by the tile size.
     */
    public static final void loadMap() {
        ResourceLoader.prepare(13);
        byte[] res = (byte[]) ResourceLoader.load(13);
        int ptr = 0;
        int tileSize = toUnsigned(res[ptr++]);
        mapTileWidth = tileSize;
        mapTileHeight = tileSize;
        tileOffsetX = mapTileWidth >> 1;
        tileOffsetY = mapTileHeight >> 1;
        mapCols = toUnsigned(res[ptr++]);
        mapRows = toUnsigned(res[ptr++]);
        terrainLayer = new byte[mapRows * mapCols];
        for (int i1 = 0; i1 < mapRows * mapCols; i1++) {
            terrainLayer[i1] = res[ptr++];
        }
        overlayLayer = new byte[mapRows * mapCols];
        for (int i1 = 0; i1 < mapRows * mapCols; i1++) {
            overlayLayer[i1] = res[ptr++];
        }
        // Each wall entry is a tile id followed by four segment bytes; the entry's position in the
        // list becomes the tile's index in collisionIndex.
        int count = toUnsigned(res[ptr++]);
        if (collisionSegments == null) {
            collisionSegments = new byte[count << 2];
            for (int i1 = 0; i1 < 256; i1++) {
                collisionIndex[i1] = -1;
            }
        }
        byte idx = 0;
        while (count > 0) {
            int pal = toUnsigned(res[ptr++]);
            collisionIndex[pal] = idx;
            int off = idx << 2;
            collisionSegments[off++] = res[ptr++];
            collisionSegments[off++] = res[ptr++];
            collisionSegments[off++] = res[ptr++];
            collisionSegments[off] = res[ptr++];
            count--;
            idx++;
        }
        // Each group is a cost, a tile count and that many tile ids, and the group's 1-based order
        // becomes the terrain type; e.g. tiles listed in the third group get type 3.
        int groups = toUnsigned(res[ptr++]);
        byte types = 1;
        maxTerrainCost = -1;
        while (groups > 0) {
            byte cost = res[ptr++];
            int listCount = toUnsigned(res[ptr++]);
            while (listCount > 0) {
                int tile = toUnsigned(res[ptr++]);
                terrainCost[tile] = cost;
                terrainType[tile] = types;
                if (maxTerrainCost < cost) {
                    maxTerrainCost = cost;
                }
                listCount--;
            }
            groups--;
            types++;
        }
        ResourceLoader.release(13);
    }

    /**
     * Appends one level from a resource: the player start, patrol paths, units, then buildings,
     * with the file's ids offset by the bases left by the previous call. Positions are two bytes,
     * high byte first, and are stored as 16.16.
     */
    public static final void loadLevel(int resourceId) {
        ResourceLoader.prepare(resourceId);
        byte[] res = (byte[]) ResourceLoader.load(resourceId);
        int ptr = 0;
        int xHigh = toUnsigned(res[ptr++]) << 8;
        playerXFixed = (xHigh | toUnsigned(res[ptr++])) << 16;
        int yHigh = toUnsigned(res[ptr++]) << 8;
        playerYFixed = (yHigh | toUnsigned(res[ptr++])) << 16;
        updatePlayerCell();
        // Each path is a node count, the first node as two 16-bit values, then one signed byte
        // delta per axis for each further node; e.g. start (100, 50) and deltas (8, -4) give (108,
        // 46).
        int pathCount = toUnsigned(res[ptr++]);
        while (pathCount > 0) {
            int nodeCount = toUnsigned(res[ptr++]);
            unitPathSegments[pathTotal] = new int[nodeCount];
            unitPathValid[pathTotal] = new boolean[nodeCount];
            int nx = toUnsigned(res[ptr++]) << 8;
            nx |= toUnsigned(res[ptr++]);
            int ny = toUnsigned(res[ptr++]) << 8;
            ny |= toUnsigned(res[ptr++]);
            int idx = 0;
            unitPathSegments[pathTotal][idx] = nx << 16 | ny;
            unitPathValid[pathTotal][idx] = true;
            idx++;
            nodeCount--;
            while (nodeCount > 0) {
                nx += res[ptr++];
                ny += res[ptr++];
                unitPathSegments[pathTotal][idx] = nx << 16 | ny;
                unitPathValid[pathTotal][idx] = true;
                nodeCount--;
                idx++;
            }
            pathTotal++;
            pathCount--;
        }
        // Unit record: type, appearances, priority, three group sizes, target building, hidden
        // flag, path id and, with a path, its flags and start node, then the start position.
        int unitCountLocal = toUnsigned(res[ptr++]);
        byte slot = unitBase;
        while (unitCountLocal > 0) {
            unitTypes[slot] = res[ptr++];
            unitSpawnCount[slot] = res[ptr++];
            unitPriority[slot] = res[ptr++];
            byte codeA = res[ptr++];
            // Groups 1 and 2 hold three times the file count.
            byte codeB = (byte) (res[ptr++] * 3);
            byte codeC = (byte) (res[ptr++] * 3);
            unitTargetIds[slot] = res[ptr++];
            if (unitTargetIds[slot] >= 0) {
                unitTargetIds[slot] += buildingBase;
            }
            // A value of 1 keeps the unit hidden until a kind 8 building reveals it.
            if (res[ptr++] == 1) {
                unitVisible[slot] = false;
            } else {
                unitVisible[slot] = true;
            }
            unitCanAct[slot] = true;
            unitAlive[slot] = true;
            unitFirstMove[slot] = true;
            unitSpawning[slot] = false;
            unitInView[slot] = false;
            unitInRange[slot] = false;
            unitPathIds[slot] = res[ptr++];
            // Without a path the unit stays put (kind 3); with one it patrols (kind 0).
            if (unitPathIds[slot] == -1) {
                unitStepKinds[slot][0] = 3;
            } else {
                unitPathFlags[slot] = res[ptr++];
                unitPathPos[slot] = res[ptr++];
                unitStartPos[slot] = unitPathPos[slot];
                unitStepKinds[slot][0] = 0;
                unitPathIds[slot] += pathBase;
            }
            unitStepIndex[slot] = 0;
            unitStartX[slot] = (toUnsigned(res[ptr++]) << 8 | toUnsigned(res[ptr++])) << 16;
            unitStartY[slot] = (toUnsigned(res[ptr++]) << 8 | toUnsigned(res[ptr++])) << 16;
            // 393216 is 6 << 16, matching the 6 px lift in drawUnits and placeMarker.
            unitStartY[slot] += 393216;
            unitHomeX[slot] = (short) (unitStartX[slot] >> 16);
            unitHomeY[slot] = (short) (unitStartY[slot] >> 16);
            // Any type other than 0 overrides the step kind with 4, so the unit neither moves nor
            // chases.
            if (unitTypes[slot] != 0) {
                unitStepKinds[slot][0] = 4;
            }
            setUnitStats(codeA, codeB, codeC, slot);
            // Hidden units (flag 1) are not placed yet; spawnUnit returns early for them until
            // a kind 8 building reveals them.
            spawnUnit(slot);
            slot++;
            unitCountLocal--;
        }
        // Building record: position, uses, hidden flag, trigger flags, kind, then the fields of
        // that kind.
        int buildingCount = toUnsigned(res[ptr++]);
        int buildingIndex = buildingBase;
        while (buildingCount > 0) {
            buildingX[buildingIndex] = (toUnsigned(res[ptr++]) << 8 | toUnsigned(res[ptr++])) << 16;
            buildingY[buildingIndex] = (toUnsigned(res[ptr++]) << 8 | toUnsigned(res[ptr++])) << 16;
            buildingActive[buildingIndex] = true;
            buildingStunned[buildingIndex] = false;
            buildingTimers[buildingIndex] = res[ptr++];
            if (res[ptr] == 1) {
                buildingVisible[buildingIndex] = false;
            } else {
                buildingVisible[buildingIndex] = true;
            }
            ptr++;
            buildingFlags[buildingIndex] = res[ptr++];
            buildingKinds[buildingIndex] = res[ptr++];
            // Kinds 0, 2, 3 and 5 carry an effect count (followed by an id when positive) and link
            // lists. Kind 1 carries a refill count and a stun time, 4 a blast rectangle and a
            // unit, 7 a delay and a destination, 8 a unit and links, and 9 only links.
            switch (buildingKinds[buildingIndex]) {
                case 0: {
                    ptr = readShape(buildingIndex, res, ptr);
                    buildingEffectCount[buildingIndex] = res[ptr++];
                    if (buildingEffectCount[buildingIndex] > 0) {
                        buildingEffectIds[buildingIndex] = res[ptr++];
                    }
                    ptr = readLinks(buildingIndex, res, ptr);
                }
                break;
                case 1: {
                    ptr = readShape(buildingIndex, res, ptr);
                    buildingAimX[buildingIndex] = res[ptr++];
                    buildingRange[buildingIndex] = (short) (toUnsigned(res[ptr++]) << 8 | toUnsigned(res[ptr++]));
                }
                break;
                case 2: {
                    ptr = readShape(buildingIndex, res, ptr);
                    buildingVariants[buildingIndex] = res[ptr++];
                    buildingEffectCount[buildingIndex] = res[ptr++];
                    if (buildingEffectCount[buildingIndex] > 0) {
                        buildingEffectIds[buildingIndex] = res[ptr++];
                    }
                    ptr = readLinks(buildingIndex, res, ptr);
                }
                break;
                case 3: {
                    buildingShapes[buildingIndex] = 1;
                    buildingRadiusX[buildingIndex] = (short) (toUnsigned(res[ptr++]) << 8 | toUnsigned(res[ptr++]));
                    buildingRadiusY[buildingIndex] = (short) (toUnsigned(res[ptr++]) << 8 | toUnsigned(res[ptr++]));
                    buildingEffectCount[buildingIndex] = res[ptr++];
                    if (buildingEffectCount[buildingIndex] > 0) {
                        buildingEffectIds[buildingIndex] = res[ptr++];
                    }
                    ptr = readLinks(buildingIndex, res, ptr);
                }
                break;
                case 4: {
                    buildingShapes[buildingIndex] = 1;
                    // Kind 4 fires on every update when not stunned (trigger bit 4), and starts
                    // stunned for a random 0 to 999 ms.
                    buildingFlags[buildingIndex] = 4;
                    buildingStunned[buildingIndex] = true;
                    buildingDelays[buildingIndex] = (short) ((random.nextInt() >>> 1) % 1000);
                    buildingTimers[buildingIndex] = -1;
                    buildingRadiusX[buildingIndex] = (short) (toUnsigned(res[ptr++]) << 8 | toUnsigned(res[ptr++]));
                    buildingRadiusY[buildingIndex] = (short) (toUnsigned(res[ptr++]) << 8 | toUnsigned(res[ptr++]));
                    buildingTargetSlot[buildingIndex] = (byte) (toUnsigned(res[ptr++]) + unitBase);
                }
                break;
                case 5: {
                    ptr = readShape(buildingIndex, res, ptr);
                    buildingRange[buildingIndex] = (short) toUnsigned(res[ptr++]);
                    buildingEffectCount[buildingIndex] = res[ptr++];
                    if (buildingEffectCount[buildingIndex] > 0) {
                        buildingEffectIds[buildingIndex] = res[ptr++];
                    }
                    ptr = readLinks(buildingIndex, res, ptr);
                }
                break;
                case 6: {
                    ptr = readShape(buildingIndex, res, ptr);
                }
                break;
                case 7: {
                    ptr = readShape(buildingIndex, res, ptr);
                    buildingDelays[buildingIndex] = (short) (toUnsigned(res[ptr++]) << 8 | toUnsigned(res[ptr++]));
                    buildingAimX[buildingIndex] = (toUnsigned(res[ptr++]) << 8 | toUnsigned(res[ptr++])) << 16;
                    buildingAimY[buildingIndex] = (toUnsigned(res[ptr++]) << 8 | toUnsigned(res[ptr++])) << 16;
                }
                break;
                case 8: {
                    ptr = readShape(buildingIndex, res, ptr);
                    buildingTargetSlot[buildingIndex] = (byte) (toUnsigned(res[ptr++]) + unitBase);
                    ptr = readLinks(buildingIndex, res, ptr);
                }
                break;
                case 9: {
                    ptr = readLinks(buildingIndex, res, ptr);
                }
                break;
                default:
                    break;
            }
            buildingIndex++;
            buildingCount--;
        }
        ResourceLoader.release(resourceId);
        // The first free building and unit indexes become the next bases, and the reserved slots
        // for resetPlayer are one beyond them.
        byte nextBuilding = (byte) (buildingIndex + 1);
        buildingBase = (byte) buildingIndex;
        pathBase = (byte) pathTotal;
        byte nextUnit = (byte) (slot + 1);
        unitBase = slot;
        nextUnitSlot = nextUnit;
        nextBuildingSlot = nextBuilding;
    }

    /**
     * Reads three link lists (hide, show, trigger) into the building's 15-byte row, each a count
     * followed by that many building ids rebased by buildingBase, and returns the new read
     * position; e.g. bytes 1 4 0 2 5 6 with base 10 give 1 14 0 2 15 16.
     */
    public static final int readLinks(int slot, byte[] data, int ptr) {
        int idx = 0;
        for (int i1 = 0; i1 < 3; i1++) {
            byte count = data[ptr++];
            buildingLinks[slot][idx++] = count;
            for (; count > 0; count--) {
                buildingLinks[slot][idx++] = (byte) (data[ptr++] + buildingBase);
            }
        }
        return ptr;
    }

    /**
     * Reads a shape byte and its extents as 16-bit values: one radius for a circle (0), width and
     * height for a rectangle (1), nothing for any other shape. Returns the new read position.
     */
    public static final int readShape(int slot, byte[] data, int ptr) {
        buildingShapes[slot] = data[ptr++];
        if (buildingShapes[slot] == 0) {
            buildingRadiusX[slot] = (short) (toUnsigned(data[ptr++]) << 8 | toUnsigned(data[ptr++]));
        } else if (buildingShapes[slot] == 1) {
            buildingRadiusX[slot] = (short) (toUnsigned(data[ptr++]) << 8 | toUnsigned(data[ptr++]));
            buildingRadiusY[slot] = (short) (toUnsigned(data[ptr++]) << 8 | toUnsigned(data[ptr++]));
        }
        return ptr;
    }

    /**
     * Sets each player group's size and live count, grants strikes equal to the group 2 size, and
     * fills every entry in use to full hit points.
     */
    public static final void setCounts(byte c0, byte c1, byte c2, byte c3, byte c4) {
        slotLimits[0] = c0;
        slotLimits[1] = c1;
        slotLimits[3] = c3;
        slotLimits[2] = c2;
        slotLimits[4] = c4;
        slotCounts[0] = c0;
        slotCounts[1] = c1;
        slotCounts[3] = c3;
        slotCounts[2] = c2;
        slotCounts[4] = c4;
        pendingCount = c2;
        totalCount = c2;
        loadPattern(-1);
    }

    /**
     * Stores a unit's enemy entry counts, later read by computeValue, loadPattern and drawUnits.
     */
    private static void setUnitStats(byte code0, byte code1, byte code2, int slot) {
        unitStats[slot][0] = code0;
        unitStats[slot][1] = code1;
        unitStats[slot][2] = code2;
    }

    /**
     * Range in pixels for chasing, based on the terrain under the player's feet, taken as playerY
     * plus half of (metric 3 of sprite 99 minus 2), as in movePlayer. Mode 1 gives the give-up
     * range, mode 0 the detection range, which shrinks by 5 per group 3 entry.
     */
    public static final int chaseRange(byte mode) {
        int h = ResourceLoader.getMetric(99, 3);
        h -= 2;
        h >>= 1;
        h <<= 16;
        int y = playerYFixed;
        y += h;
        int row = (y >> 16) / mapTileHeight;
        int cost = -1;
        int tile = terrainTypeAt(playerCol, row);
        // Give-up range: 30 on type 1 terrain, 90 elsewhere.
        if (mode == 1) {
            if (tile == 1) {
                return 30;
            }
            return 90;
        }
        // Detection starts at 35 on type 6 (floor 10) and at 50 on other types except 1 (floor
        // 20). On type 1 the result stays -1, and notifyNearby then detects nothing.
        if (tile == 6) {
            cost = 35 - slotCounts[3] * 5;
            if (cost < 10) {
                cost = 10;
            }
        } else if (tile != 1) {
            cost = 50 - slotCounts[3] * 5;
            if (cost < 20) {
                cost = 20;
            }
        }
        if (cost != -1) {
            // Scaled by 0.6; e.g. 50 with two group 3 entries gives 40, then 24.
            cost = cost * 12 / 20;
        }
        return cost;
    }

    // Copies the last found path into the unit's waypoint list (pixel coordinates, packed x << 16 | y).
    public static final void copyPathToWaypoints(int slot, int destX, int destY) {
        // A count of 1 (start only) or 0 (broken parent chain) leaves a single waypoint.
        int nodeCount = countPathNodes();
        if (nodeCount <= 1) {
            if (pathFound) {
                unitWaypoints[slot][0] = destX << 16 | destY;
            } else {
                // No route at all: the unit waits 2000 ms at its own position.
                unitStunned[slot] = true;
                unitDelays[slot] = 2000;
                unitWaypoints[slot][0] = unitX[slot] & ~0xffff | unitY[slot] >> 16;
            }
            unitWaypointCount[slot] = 1;
            unitWaypointIndex[slot] = 0;
            return;
        }
        // The array holds 16 waypoints and keeps one for the exact destination; a longer chain
        // skips the nodes nearest its goal end.
        int discard = nodeCount - (unitWaypoints[slot].length - 1);
        if (discard > 0) {
            nodeCount = unitWaypoints[slot].length - 1;
        }
        unitWaypointCount[slot] = (byte) nodeCount;
        unitWaypointIndex[slot] = 0;
        // Walks from the node nearest the goal back through the parents, filling the array from
        // the back, so index 0 ends up as the start cell.
        int search = findSmallestNode();
        nodeCount--;
        while (true) {
            if (discard > 0) {
                discard--;
            } else {
                int node = searchNodesClosed[search + 0];
                int nx = (node >> 16) * mapTileWidth + tileOffsetX;
                int ny = (node & 0xffff) * mapTileHeight + tileOffsetY;
                unitWaypoints[slot][nodeCount--] = nx << 16 | ny;
            }
            // Reached the start node, which is its own parent.
            if (searchNodesClosed[search + 0] == searchNodesClosed[search + 3]) {
                if (pathFound && unitWaypointCount[slot] < unitWaypoints[slot].length) {
                    unitWaypoints[slot][unitWaypointCount[slot]++] = destX << 16 | destY;
                }
                // The first waypoint becomes the midpoint between the start-cell centre and the
                // next waypoint, e.g. (20, 20) and (40, 20) give (30, 20), so the unit does not
                // first walk back to the centre of its own cell.
                int x0 = unitWaypoints[slot][0] >> 16;
                int y0 = unitWaypoints[slot][0] & 0xffff;
                int x1 = unitWaypoints[slot][1] >> 16;
                int y1 = unitWaypoints[slot][1] & 0xffff;
                unitWaypoints[slot][0] = x0 + (x1 - x0 >> 1) << 16 | y0 + (y1 - y0 >> 1);
                return;
            }
            int idx;
            // Looks up the parent in the closed list; if it is not found, the copy stops where it
            // is.
            for (idx = 0; idx < closedCount << 2 && searchNodesClosed[idx + 0] != searchNodesClosed[search + 3]; idx += 4) {
            }
            if (idx == closedCount << 2) {
                return;
            }
            search = idx;
        }
    }

    /**
     * Counts the nodes on the parent chain from the closed node nearest the goal back to the
     * start, both included. Returns 1 when that node is the first closed entry (the start) and 0
     * when a parent is not in the closed list.
     */
    public static final int countPathNodes() {
        int idx = findSmallestNode();
        if (idx <= 0) {
            return 1;
        }
        int count = 0;
        while (true) {
            count++;
            if (searchNodesClosed[idx + 0] == searchNodesClosed[idx + 3]) {
                return count;
            }
            int i1 = 0;
            while (i1 < closedCount << 2) {
                if (searchNodesClosed[i1 + 0] == searchNodesClosed[idx + 3]) {
                    break;
                }
                i1 += 4;
            }
            if (i1 == closedCount << 2) {
                return 0;
            }
            idx = i1;
        }
    }

    /**
     * Returns the int offset of the closed node with the smallest heuristic, the one nearest the
     * goal; the goal itself has 0. When the search failed, this points the unit along the partial
     * path towards the goal.
     */
    public static final int findSmallestNode() {
        int best = 0;
        int bestValue = searchNodesClosed[2];
        for (int i1 = 4; i1 < closedCount << 2; i1 += 4) {
            if (searchNodesClosed[i1 + 2] < bestValue) {
                bestValue = searchNodesClosed[i1 + 2];
                best = i1;
            }
        }
        return best;
    }

    // A* search over map cells; nodes are stored as {cell, cost, heuristic, parent} quadruples.
    public static final boolean findPath(int sx, int sy, int ex, int ey) {
        // Works on cells; the pixel arguments are divided by the tile size.
        int sCol = sx / mapTileWidth;
        int sRow = sy / mapTileHeight;
        int eCol = ex / mapTileWidth;
        int eRow = ey / mapTileHeight;
        pathFound = false;
        // The start node is its own parent, which ends every parent walk.
        searchNodesOpen[0] = sCol << 16 | sRow;
        searchNodesOpen[1] = 0;
        searchNodesOpen[2] = (Math.abs(eCol - sCol) + Math.abs(eRow - sRow)) * 10;
        searchNodesOpen[3] = sCol << 16 | sRow;
        openCount = 1;
        closedCount = 0;
        if (sCol == eCol && sRow == eRow) {
            searchNodesClosed[0] = searchNodesOpen[0];
            searchNodesClosed[1] = searchNodesOpen[1];
            searchNodesClosed[2] = searchNodesOpen[2];
            searchNodesClosed[3] = searchNodesOpen[3];
            pathFound = true;
            closedCount++;
            return true;
        }
        while (openCount != 0) {
            // Picks the open node with the lowest cost plus heuristic.
            int bestFCost = searchNodesOpen[1] + searchNodesOpen[2];
            int bestIndex = 0;
            for (int i1 = 4; i1 < openCount << 2; i1 += 4) {
                int fCost = searchNodesOpen[i1 + 1] + searchNodesOpen[i1 + 2];
                if (fCost < bestFCost) {
                    bestFCost = fCost;
                    bestIndex = i1;
                }
            }
            // After 49 expansions the search gives up, leaving the closed list for the
            // partial-path fallback.
            if (closedCount >= 49) {
                return false;
            }
            int ci = closedCount++ << 2;
            searchNodesClosed[ci + 0] = searchNodesOpen[bestIndex + 0];
            searchNodesClosed[ci + 1] = searchNodesOpen[bestIndex + 1];
            searchNodesClosed[ci + 2] = searchNodesOpen[bestIndex + 2];
            searchNodesClosed[ci + 3] = searchNodesOpen[bestIndex + 3];
            // Removes the chosen node by moving the last open node into its place.
            openCount--;
            int lastOpen = openCount << 2;
            searchNodesOpen[bestIndex + 0] = searchNodesOpen[lastOpen + 0];
            searchNodesOpen[bestIndex + 1] = searchNodesOpen[lastOpen + 1];
            searchNodesOpen[bestIndex + 2] = searchNodesOpen[lastOpen + 2];
            searchNodesOpen[bestIndex + 3] = searchNodesOpen[lastOpen + 3];
            sCol = searchNodesClosed[ci + 0] >> 16;
            sRow = searchNodesClosed[ci + 0] & 0xffff;
            for (int y = -1; y <= 1; y++) {
                for (int x = -1; x <= 1; x++) {
                    // Eight neighbours: diagonal steps cost 14 and straight ones 10.
                    if (y != 0 || x != 0) {
                        int nx = sCol + x;
                        int ny = sRow + y;
                        if (!isBlocked(nx, ny)) {
                            int nodeKey = nx << 16 | ny;
                            int ci2 = 0;
                            while (ci2 < closedCount << 2 && searchNodesClosed[ci2 + 0] != nodeKey) {
                                ci2 += 4;
                            }
                            if (ci2 >= closedCount << 2) {
                                int moveCost = 10;
                                if (nx != sCol && ny != sRow) {
                                    moveCost = 14;
                                }
                                int gCost = searchNodesClosed[ci + 1] + moveCost;
                                // Slow terrain costs more: the penalty is 120 minus the cell's
                                // unweighted speed value, e.g. cost 100 gives 40 and a penalty of
                                // 80.
                                int fCost = gCost + (120 - terrainValue(nx, ny, false));
                                int oi = 0;
                                while (oi < openCount << 2) {
                                    if (searchNodesOpen[oi + 0] == nodeKey) {
                                        // An open node reached more cheaply takes the lower cost
                                        // and the new parent.
                                        if (searchNodesOpen[oi + 1] > fCost) {
                                            searchNodesOpen[oi + 1] = fCost;
                                            searchNodesOpen[oi + 3] = sCol << 16 | sRow;
                                        }
                                        break;
                                    }
                                    oi += 4;
                                }
                                if (oi >= openCount << 2) {
                                    // The goal never enters the open list: it goes straight into
                                    // the closed list the first time it is reached, and the search
                                    // ends.
                                    if (nx == eCol && ny == eRow) {
                                        int oi2 = closedCount++ << 2;
                                        // The closed list holds at most 50 nodes: the 49
                                        // expanded above and the goal.
                                        if (oi2 >= searchNodesClosed.length) {
                                            return false;
                                        }
                                        searchNodesClosed[oi2 + 0] = nodeKey;
                                        searchNodesClosed[oi2 + 1] = 0;
                                        searchNodesClosed[oi2 + 2] = 0;
                                        searchNodesClosed[oi2 + 3] = sCol << 16 | sRow;
                                        pathFound = true;
                                        return true;
                                    }
                                    // The open list holds 50 nodes, and an overflow ends the
                                    // search as failed.
                                    oi = openCount++ << 2;
                                    if (oi >= searchNodesOpen.length) {
                                        return false;
                                    }
                                    searchNodesOpen[oi + 0] = nodeKey;
                                    searchNodesOpen[oi + 1] = fCost;
                                    searchNodesOpen[oi + 2] = (Math.abs(eCol - nx) + Math.abs(eRow - ny)) * 10;
                                    searchNodesOpen[oi + 3] = sCol << 16 | sRow;
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * A cell blocks the search when it is off the map, when either of its tiles has a wall
     * segment, or when its terrain type is 4, 5 or 7. movePlayer tests the segments as lines
     * instead, so the player is stopped only when the step actually crosses one.
     */
    private static boolean isBlocked(int x, int y) {
        if (x < 0 || y < 0 || x >= mapCols || y >= mapRows) {
            return true;
        }
        int idx = y * mapCols + x;
        int segment = collisionOffset(idx);
        if (segment >= 0) {
            return true;
        }
        int type = terrainTypeAt(x, y);
        if (type == 4 || type == 5 || type == 7) {
            return true;
        }
        return false;
    }

    // Draws the wrapping offscreen tile buffer so that (x, y) ends up in the centre of the screen.
    public static final void drawTileLayer(Graphics g, int x, int y) {
        if (offscreenGraphics == null) {
            return;
        }
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipWidth = g.getClipWidth();
        int oldClipHeight = g.getClipHeight();
        // Buffer coordinates of the camera; x0 to x1 is the screen's span, exactly one buffer
        // wide, and the four branches cover the four ways it can straddle the wrap.
        x %= cellWidth;
        y %= cellHeight;
        int x0 = x - halfCellWidth;
        int y0 = y - halfCellHeight;
        int x1 = x + halfCellWidth;
        int y1 = y + halfCellHeight;
        // Each branch blits the buffer four times under four clips, so the pieces on either side
        // of the wrap seams meet on screen.
        if (x0 <= 0 && y0 <= 0) {
            g.setClip(-x0, -y0, cellWidth + x0, cellHeight + y0);
            g.drawImage(offscreenImage, -x0, -y0, 0);
            g.setClip(0, -y0, -x0, cellHeight + y0);
            g.drawImage(offscreenImage, -cellWidth - x0, -y0, 0);
            g.setClip(0, 0, -x0, -y0);
            g.drawImage(offscreenImage, -cellWidth - x0, -cellHeight - y0, 0);
            g.setClip(-x0, 0, cellWidth + x0, -y0);
            g.drawImage(offscreenImage, -x0, -cellHeight - y0, 0);
        } else if (x0 <= 0 && y1 >= cellHeight) {
            int off = y1 - cellHeight;
            g.setClip(-x0, 0, cellWidth + x0, cellHeight - off);
            g.drawImage(offscreenImage, -x0, -off, 0);
            g.setClip(0, 0, -x0, cellHeight - off);
            g.drawImage(offscreenImage, -cellWidth - x0, -off, 0);
            g.setClip(0, cellHeight - off, -x0, off);
            g.drawImage(offscreenImage, -cellWidth - x0, cellHeight - off, 0);
            g.setClip(-x0, cellHeight - off, cellWidth + x0, off);
            g.drawImage(offscreenImage, -x0, cellHeight - off, 0);
        } else if (x1 >= cellWidth && y0 <= 0) {
            int off = x1 - cellWidth;
            g.setClip(0, -y0, cellWidth - off, cellHeight + y0);
            g.drawImage(offscreenImage, -off, -y0, 0);
            g.setClip(cellWidth - off, -y0, off, cellHeight + y0);
            g.drawImage(offscreenImage, cellWidth - off, -y0, 0);
            g.setClip(cellWidth - off, 0, off, -y0);
            g.drawImage(offscreenImage, cellWidth - off, -cellHeight - y0, 0);
            g.setClip(0, 0, cellWidth - off, -y0);
            g.drawImage(offscreenImage, -off, -cellHeight - y0, 0);
        } else {
            int offX = x1 - cellWidth;
            int offY = y1 - cellHeight;
            g.setClip(0, 0, cellWidth - offX, cellHeight - offY);
            g.drawImage(offscreenImage, -offX, -offY, 0);
            g.setClip(cellWidth - offX, 0, offX, cellHeight - offY);
            g.drawImage(offscreenImage, cellWidth - offX, -offY, 0);
            g.setClip(cellWidth - offX, cellHeight - offY, offX, offY);
            g.drawImage(offscreenImage, cellWidth - offX, cellHeight - offY, 0);
            g.setClip(0, cellHeight - offY, cellWidth - offX, offY);
            g.drawImage(offscreenImage, -offX, cellHeight - offY, 0);
        }
        // Restores the caller's clip.
        g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
    }

    /**
     * Draws the tiles of one layer that overlap a world rectangle into the wrapping buffer,
     * clipped to the rectangle, at buffer position world mod cell size. A tile that crosses the
     * buffer's right or bottom edge is drawn again one buffer size back, and one crossing both
     * edges a fourth time in the corner.
     */
    public static final void drawTerrainRegion(int x0, int y0, int x1, int y1, byte[] layer) {
        if (offscreenGraphics == null) {
            return;
        }
        Graphics g = offscreenGraphics;
        int startCol = x0 / mapTileWidth;
        int startRow = y0 / mapTileHeight;
        int endCol = x1 / mapTileWidth;
        int endRow = y1 / mapTileHeight;
        // The rectangle may extend past the map; the cell range is clamped to it.
        if (startCol < 0) {
            startCol = 0;
        }
        if (endCol >= mapCols) {
            endCol = mapCols - 1;
        }
        if (startRow < 0) {
            startRow = 0;
        }
        if (endRow >= mapRows) {
            endRow = mapRows - 1;
        }
        for (int row = startRow; row <= endRow; row++) {
            // Only the part of the tile row inside y0 to y1 is redrawn, e.g. y0 = 35 with 16 px
            // tiles on row 2 gives clipTop 3.
            int clipTop = y0 - row * mapTileHeight;
            if (clipTop < 0) {
                clipTop = 0;
            }
            int clipBottom = y1 - row * mapTileHeight + 1;
            if (clipBottom > mapTileHeight) {
                clipBottom = mapTileHeight;
            }
            int clipHeight = clipBottom - clipTop;
            int tileY = (row * mapTileHeight + cellHeight) % cellHeight;
            int drawY = clipTop + tileY;
            for (int col = startCol; col <= endCol; col++) {
                int tile = toUnsigned(layer[row * mapCols + col]);
                // 255 is an empty cell in either layer and draws nothing.
                if (tile != 255) {
                    int clipLeft = x0 - col * mapTileWidth;
                    if (clipLeft < 0) {
                        clipLeft = 0;
                    }
                    int clipRight = x1 - col * mapTileWidth + 1;
                    if (clipRight > mapTileWidth) {
                        clipRight = mapTileWidth;
                    }
                    int clipWidth = clipRight - clipLeft;
                    int tileX = (col * mapTileWidth + cellWidth) % cellWidth;
                    int drawX = clipLeft + tileX;
                    g.setClip(drawX, drawY, clipWidth, clipHeight);
                    ResourceLoader.drawSprite(tileX, tileY, tile, g);
                    int count = 0;
                    // Right-edge wrap: the slice beyond cellWidth is drawn at the left of the
                    // buffer.
                    if (drawX + clipWidth >= cellWidth) {
                        if (drawX < cellWidth) {
                            g.setClip(0, drawY, drawX + clipWidth - cellWidth, clipHeight);
                        } else {
                            g.setClip(drawX - cellWidth, drawY, clipWidth, clipHeight);
                        }
                        ResourceLoader.drawSprite(tileX - cellWidth, tileY, tile, g);
                        count++;
                    }
                    // Bottom-edge wrap, the same for rows.
                    if (drawY + clipHeight >= cellHeight) {
                        if (drawY < cellHeight) {
                            g.setClip(drawX, 0, clipWidth, drawY + clipHeight - cellHeight);
                        } else {
                            g.setClip(drawX, drawY - cellHeight, clipWidth, clipHeight);
                        }
                        ResourceLoader.drawSprite(tileX, tileY - cellHeight, tile, g);
                        count++;
                    }
                    if (count == 2) {
                        int wrapX;
                        int wrapWidth;
                        int wrapY;
                        int wrapHeight;
                        if (drawX < cellWidth) {
                            wrapX = 0;
                            wrapWidth = drawX + clipWidth - cellWidth;
                        } else {
                            wrapX = drawX - cellWidth;
                            wrapWidth = clipWidth;
                        }
                        if (drawY < cellHeight) {
                            wrapY = 0;
                            wrapHeight = drawY + clipHeight - cellHeight;
                        } else {
                            wrapY = drawY - cellHeight;
                            wrapHeight = clipHeight;
                        }
                        g.setClip(wrapX, wrapY, wrapWidth, wrapHeight);
                        ResourceLoader.drawSprite(tileX - cellWidth, tileY - cellHeight, tile, g);
                    }
                }
            }
        }
    }

    /**
     * Redraws the whole buffer from both layers around the current camera, as needed after tile
     * changes or for a new buffer.
     */
    public static final void drawVisibleTiles() {
        if (offscreenGraphics == null) {
            return;
        }
        int x0 = cameraX - halfCellWidth;
        int x1 = cameraX + halfCellWidth - 1;
        int y0 = cameraY - halfCellHeight;
        int y1 = cameraY + halfCellHeight - 1;
        drawTerrainRegion(x0, y0, x1, y1, terrainLayer);
        drawTerrainRegion(x0, y0, x1, y1, overlayLayer);
    }

    /**
     * Redraws only the strips the camera newly exposes. First come the columns between the old and
     * new x edge over the new height, then the rows between the old and new y edge over the new
     * width; terrain is drawn before overlay each time.
     */
    public static final void updateViewport(int oldX, int oldY, int newX, int newY) {
        if (offscreenGraphics == null) {
            return;
        }
        int y0 = newY - halfCellHeight;
        int y1 = newY + halfCellHeight - 1;
        if (newX < oldX) {
            int x0 = newX - halfCellWidth;
            int x1 = oldX - halfCellWidth - 1;
            drawTerrainRegion(x0, y0, x1, y1, terrainLayer);
            drawTerrainRegion(x0, y0, x1, y1, overlayLayer);
        } else if (newX > oldX) {
            int x0 = oldX + halfCellWidth;
            int x1 = newX + halfCellWidth - 1;
            drawTerrainRegion(x0, y0, x1, y1, terrainLayer);
            drawTerrainRegion(x0, y0, x1, y1, overlayLayer);
        }
        int x0 = newX - halfCellWidth;
        int x1 = newX + halfCellWidth - 1;
        if (newY < oldY) {
            y0 = newY - halfCellHeight;
            y1 = oldY - halfCellHeight - 1;
            drawTerrainRegion(x0, y0, x1, y1, terrainLayer);
            drawTerrainRegion(x0, y0, x1, y1, overlayLayer);
        } else if (newY > oldY) {
            y0 = oldY + halfCellHeight;
            y1 = newY + halfCellHeight - 1;
            drawTerrainRegion(x0, y0, x1, y1, terrainLayer);
            drawTerrainRegion(x0, y0, x1, y1, overlayLayer);
        }
    }

    /**
     * Turns key codes into inputFlags, state changes and screen requests, then feeds every key to
     * four sequence matchers. In state 5 only the dial keys act. Directions are keys 1 to 4 and
     * 12, 14, 16 and 18; the diagonals are 11, 13, 17 and 19; and keys 10 to 19 also enter digits.
     */
    public final void onKeyPressed(int key) {
        if (state == 0) {
            return;
        }
        if (paused) {
            return;
        }
        // While walking, a press replaces any held direction, so only the latest direction key
        // moves the player; in other states the bits add up, so two held keys move the cursor
        // diagonally.
        if (state == 1) {
            inputFlags = 0;
        }
        if (state == 5) {
            switch (key) {
                // Left dial key: from below 90 degrees it goes back to neutral, otherwise it heads
                // for 180 in mode 2.
                case 3:
                case 14: {
                    releaseTimer = -1;
                    inputFlags = 4;
                    if (viewAngle < 5898240) {
                        viewMode = 0;
                        viewAngleTarget = 5898240;
                    } else {
                        idleTimer = 0;
                        viewMode = 2;
                        viewAngleTarget = 11796480;
                    }
                }
                break;
                // Right dial key: from above 90 it goes back to neutral, otherwise it heads for 0
                // in mode 1, unless idleTimer has already reached 1500 ms.
                case 4:
                case 16: {
                    releaseTimer = -1;
                    inputFlags = 8;
                    if (viewAngle > 5898240) {
                        viewMode = 0;
                        viewAngleTarget = 5898240;
                    } else if (idleTimer < 1500) {
                        viewMode = 1;
                        idleTimer = 0;
                        viewAngleTarget = 0;
                    }
                }
                break;
                default:
                    break;
            }
        } else {
            switch (key) {
                case 1:
                case 12: {
                    inputFlags |= 1;
                }
                break;
                case 2:
                case 18: {
                    inputFlags |= 2;
                }
                break;
                case 3:
                case 14: {
                    inputFlags |= 4;
                }
                break;
                case 4:
                case 16: {
                    inputFlags |= 8;
                }
                break;
                // Pauses and opens screen 10; keys are ignored until paused is cleared.
                case 5: {
                    paused = true;
                    inputFlags = 0;
                    DisplayController.navigate(10, null);
                }
                break;
                case 7:
                case 15: {
                    // Fires only while aiming: it uses up a strike and starts the panel slide of
                    // state 3.
                    if (state == 2) {
                        pendingCount--;
                        // The panel starts 30 px left of the screen (-30 << 16). panelX + panelY
                        // stays at cursorX + cursorY while it slides, so it passes over
                        // the cursor: for a cursor at (100, 80) it starts at (-30, 210).
                        panelX = -1966080;
                        panelY = cursorX - panelX + cursorY;
                        state = 3;
                    }
                }
                break;
                // Opens screen 12, except during digit entry, where this key is digit 0.
                case 10: {
                    if (codeStage == 0) {
                        DisplayController.navigate(12, null);
                    }
                }
                break;
                case 11: {
                    inputFlags |= 5;
                }
                break;
                case 13: {
                    inputFlags |= 9;
                }
                break;
                case 17: {
                    inputFlags |= 6;
                }
                break;
                case 19: {
                    inputFlags |= 10;
                }
                break;
                case 20: {
                    if (!GameScreen.hardMode) {
                        GameScreen.showMessage(GameScreen.briefingTextIds[GameScreen.level]);
                    } else {
                        GameScreen.showMessage(GameScreen.briefingTextIds[11]);
                    }
                }
                break;
                // Toggles aiming while strikes remain. The cursor starts over the player, with the
                // shift applied to the whole screen offset, and the status text is built once
                // here.
                case 21: {
                    if (pendingCount > 0) {
                        if (state == 1) {
                            state = 2;
                            cursorX = playerX - cameraX + halfScreenWidth << 16;
                            cursorY = playerY - cameraY + halfScreenHeight << 16;
                            statusText = new StringBuffer().append(pendingCount).append("/").append(totalCount).toString();
                        } else if (state == 2) {
                            state = 1;
                        }
                    } else {
                        GameScreen.showMessage(137);
                    }
                }
                break;
                default:
                    break;
            }
        }
        // codeSeq1 complete: every building and unit is switched off, and countdown 1 makes the
        // next update call resolveTurnEnd, which finds no target and completes the level unless
        // gameOver is set.
        if (codeSeq1[sequenceIndexA] == key) {
            sequenceIndexA++;
            if (sequenceIndexA == codeSeq1.length) {
                for (int i1 = 0; i1 < 62; i1++) {
                    buildingActive[i1] = false;
                }
                for (int i1 = 0; i1 < 32; i1++) {
                    unitAlive[i1] = false;
                }
                countdown = 1;
                sequenceIndexA = 0;
            }
        } else {
            sequenceIndexA = 0;
        }
        // codeSeq2 complete: shows message 46 and resets the groups from GameScreen.stats.
        if (codeSeq2[sequenceIndexB] == key) {
            sequenceIndexB++;
            if (sequenceIndexB == codeSeq2.length) {
                GameScreen.showMessage(46);
                setCounts(GameScreen.stats[0], GameScreen.stats[1], GameScreen.stats[2], GameScreen.stats[3], GameScreen.stats[4]);
                sequenceIndexB = 0;
            }
        } else {
            sequenceIndexB = 0;
        }
        // codeSeq3 complete: a single group 0 entry with 127 hit points, a strength factor of 50
        // and 99 strikes.
        if (codeSeq3[sequenceIndexC] == key) {
            sequenceIndexC++;
            if (sequenceIndexC == codeSeq3.length) {
                setCounts((byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
                slotStates[0] = 127;
                strengthMultiplier = 50;
                pendingCount = 99;
                totalCount = 99;
                sequenceIndexC = 0;
            }
        } else {
            sequenceIndexC = 0;
        }
        // Digit entry: each key of digitKeys appends its digit and any other key cancels. The
        // second digit sets the level to the number minus 2, clamped to -1..9, with tier (level +
        // 2) / 2, and ends the level as codeSeq1 does; e.g. digits 0 then 5 give level 3 and tier
        // 2.
        if (codeStage > 0) {
            int i1;
            for (i1 = 0; i1 < digitKeys.length; i1++) {
                if (digitKeys[i1] == key) {
                    codeValue = codeValue * 10 + i1;
                    break;
                }
            }
            if (i1 == digitKeys.length) {
                codeStage = 0;
            } else {
                codeStage++;
            }
            if (codeStage == 3) {
                for (int i2 = 0; i2 < 62; i2++) {
                    buildingActive[i2] = false;
                }
                for (int i2 = 0; i2 < 32; i2++) {
                    unitAlive[i2] = false;
                }
                countdown = 1;
                codeStage = 0;
                GameScreen.level = (byte) (codeValue - 2);
                if (GameScreen.level > 9) {
                    GameScreen.level = 9;
                }
                if (GameScreen.level < -1) {
                    GameScreen.level = -1;
                }
                GameScreen.tier = (byte) (GameScreen.level + 2 >> 1);
            }
        }
        // Checked after digit entry, so the key that completes codeSeq4 is not taken as a digit.
        if (codeSeq4[sequenceIndexD] == key) {
            sequenceIndexD++;
            if (sequenceIndexD == codeSeq4.length) {
                codeStage = 1;
                codeValue = 0;
                sequenceIndexD = 0;
            }
        } else {
            sequenceIndexD = 0;
        }
    }

    /**
     * Clears the released key's direction bits, both bits for a diagonal key, and in state 1 only
     * remembers the direction for the standing frame. In state 5 a dial key starts releaseTimer
     * instead.
     */
    public final void onKeyReleased(int key) {
        if (state == 0) {
            return;
        }
        if (paused) {
            return;
        }
        if (state == 5) {
            switch (key) {
                case 3:
                case 4:
                case 14:
                case 16: {
                    // The dial returns to 90 degrees 200 ms after release, when updateRound calls
                    // resetDial.
                    releaseTimer = 200;
                }
                break;
                default:
                    break;
            }
            return;
        }
        byte old = lastMoveDir;
        switch (key) {
            case 1:
            case 12: {
                // &= -2 clears bit 1; -3, -5 and -9 clear bits 2, 4 and 8, and -6, -10, -7 and -11
                // clear the diagonal pairs.
                inputFlags &= -2;
                lastMoveDir = 0;
            }
            break;
            case 2:
            case 18: {
                inputFlags &= -3;
                lastMoveDir = 1;
            }
            break;
            case 3:
            case 14: {
                inputFlags &= -5;
                lastMoveDir = 2;
            }
            break;
            case 4:
            case 16: {
                inputFlags &= -9;
                lastMoveDir = 3;
            }
            break;
            case 11: {
                inputFlags &= -6;
                lastMoveDir = 2;
            }
            break;
            case 13: {
                inputFlags &= -10;
                lastMoveDir = 3;
            }
            break;
            case 17: {
                inputFlags &= -7;
                lastMoveDir = 2;
            }
            break;
            case 19: {
                inputFlags &= -11;
                lastMoveDir = 3;
            }
            break;
            default:
                break;
        }
        if (state != 1) {
            lastMoveDir = old;
        }
    }

    /**
     * Creates the screen-sized buffer on demand, dropping the old one first, and fills it with map
     * tiles in states 1 to 4 or the round background otherwise; needsRedraw forces the same
     * refill. If creation fails both fields stay null and paint skips the frame.
     */
    public static final void ensureOffscreen() {
        if (offscreenGraphics == null || offscreenImage == null) {
            offscreenImage = null;
            offscreenGraphics = null;
            System.gc();
            offscreenImage = Image.createImage(cellWidth, cellHeight);
            if (offscreenImage != null) {
                offscreenGraphics = offscreenImage.getGraphics();
                if (offscreenGraphics == null) {
                    offscreenImage = null;
                } else {
                    if (state == 1 || state == 2 || state == 3 || state == 4) {
                        drawVisibleTiles();
                    } else {
                        drawBackground(offscreenGraphics);
                    }
                }
            }
        }
        if (needsRedraw && offscreenGraphics != null && offscreenImage != null) {
            if (state == 1 || state == 2 || state == 3 || state == 4) {
                drawVisibleTiles();
            } else {
                drawBackground(offscreenGraphics);
            }
            needsRedraw = false;
        }
    }

    /**
     * Advances one frame of elapsed ms. A requested round hands off before anything else, and
     * state 5 runs only updateRound. In the map states, end-of-level navigation uses flags set on
     * an earlier frame; then the countdown, respawns, visibility, the marker and one reroute run
     * before the update for the current state.
     */
    public final void update(int elapsed) {
        if (roundRequested) {
            roundRequested = false;
            state = 0;
            DisplayController.navigate(16, null);
        }
        if (state == 0) {
            return;
        }
        // At least 1 ms, so every timer moves.
        if (elapsed <= 0) {
            elapsed = 1;
        }
        if (paused) {
            return;
        }
        // The round screen skips all map logic, including the countdown and respawns.
        if (state == 5) {
            updateRound(elapsed);
            return;
        }
        // The flags come from resolveTurnEnd on an earlier update, after its message was shown.
        if (endPending) {
            if (levelComplete) {
                state = 0;
                DisplayController.navigate(18, null);
            }
            if (gameOver) {
                state = 0;
                DisplayController.navigate(17, null);
            }
        }
        if (countdown >= 0) {
            countdown -= elapsed;
            if (countdown < 0) {
                resolveTurnEnd();
            }
        }
        // Units removed by despawnUnit come back once their 2000 ms delay runs out.
        for (int i1 = 0; i1 < 32; i1++) {
            if (unitSpawning[i1]) {
                unitDelays[i1] -= elapsed;
                if (unitDelays[i1] <= 0) {
                    spawnUnit(i1);
                }
            }
        }
        // Refreshes the in-view flags that findNextTarget, trySpawnEncounter and the drawing code
        // read this frame.
        updateVisibility();
        placeMarker();
        if (scanPending) {
            rerouteNextChaser();
        }
        switch (state) {
            case 1: {
                // Walking order: the player moves first, so units and building triggers react to
                // the new position.
                movePlayer(elapsed);
                updateUnits(elapsed);
                updateBuildings(elapsed);
                updateCameraScroll(elapsed);
            }
            break;
            case 2: {
                updateCursor(elapsed);
            }
            break;
            case 3:
            case 4: {
                updateStrike(elapsed);
            }
            break;
            default:
                break;
        }
        gameTicks += elapsed;
    }

    // Places the marker building on the nearest visible, active unit.
    private static void placeMarker() {
        int bestDist = 10000000;
        byte target = -1;
        for (byte i1 = 0; i1 <= nextUnitSlot; i1++) {
            if (unitAlive[i1] && unitVisible[i1] && !unitStunned[i1]) {
                int dx = (unitX[i1] >> 16) - playerX;
                int dy = (unitY[i1] >> 16) - playerY;
                int dist = dx * dx + dy * dy;
                if (dist < bestDist) {
                    bestDist = dist;
                    target = i1;
                }
            }
        }
        // The reserved marker building follows the chosen unit, 6 px above it (393216 = 6 << 16).
        // Its radius is 10 for unit types 0 and 1 and 20 otherwise. With no candidate it goes
        // inactive, so a beaten, hidden or stunned unit can't be met again where it stood.
        byte slot = nextBuildingSlot;
        if (target == -1) {
            buildingActive[slot] = false;
            return;
        }
        buildingTargetSlot[slot] = target;
        buildingActive[slot] = true;
        buildingVisible[slot] = true;
        buildingX[slot] = unitX[target];
        buildingY[slot] = unitY[target] - 393216;
        if (unitTypes[target] == 0) {
            buildingRadiusX[slot] = 10;
            return;
        }
        if (unitTypes[target] == 1) {
            buildingRadiusX[slot] = 10;
            return;
        }
        buildingRadiusX[slot] = 20;
    }

    /**
     * True while any player group has a live entry.
     */
    public static final boolean playerHasEntries() {
        for (int i1 = 0; i1 < 5; i1++) {
            if (slotCounts[i1] > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Strength. Type 0 is the player's groups (group 1 triple, all times strengthMultiplier),
     * type 1 the current enemy, type 2 the stored stats of unit slot. Enemy strength is group 0 +
     * 2 × group 1, plus 8 if group 2 is not empty: stats {4, 6, 3} give 4 + 12 + 8 = 24.
     */
    private static int computeValue(byte type, int slot) {
        if (type == 0) {
            totalValue = slotCounts[0] + slotCounts[1] * 3 + slotCounts[3] + slotCounts[2] + slotCounts[4];
            totalValue *= strengthMultiplier;
            return totalValue;
        } else if (type == 1) {
            int total = pathCounts[0] + (pathCounts[1] << 1);
            if (pathCounts[2] > 0) {
                total += 8;
            }
            return total;
        } else {
            int total = unitStats[slot][0] + (unitStats[slot][1] << 1);
            if (unitStats[slot][2] > 0) {
                total += 8;
            }
            return total;
        }
    }

    /**
     * Whole-pixel position and cell from the 16.16 fields; call it after any change to
     * playerXFixed or playerYFixed.
     */
    public static final void updatePlayerCell() {
        playerX = playerXFixed >> 16;
        playerY = playerYFixed >> 16;
        playerCol = playerX / mapTileWidth;
        playerRow = playerY / mapTileHeight;
    }

    /**
     * Restores count entries to full hit points, one per pass. Each pass starts at a random group,
     * cycles through all five and takes the first entry in use whose value is above minFill and
     * below full. With allowPartial, destroyed (-1) and empty (0) entries qualify and count as
     * live again; without it only damaged live entries do. Entries at -2, left by compaction, are
     * never refilled.
     */
    public static final void refillEntries(int count, boolean allowPartial) {
        int minFill;
        if (allowPartial) {
            minFill = -2;
        } else {
            minFill = 0;
        }
        for (int i6 = 0; i6 < count; i6++) {
            int rnd = random.nextInt() >>> 1;
            for (int i11 = 0; i11 < 5; i11++) {
                int group = (rnd + i11) % 5;
                for (int i12 = 0; i12 < slotLimits[group]; i12++) {
                    if (slotStates[group * 10 + i12] <= minFill) {
                        continue;
                    }
                    if (slotStates[group * 10 + i12] >= slotMaxLevels[group]) {
                        continue;
                    }
                    if (slotStates[group * 10 + i12] <= 0) {
                        slotCounts[group]++;
                    }
                    slotStates[group * 10 + i12] = slotMaxLevels[group];
                    // Ends the group loop, so one pass refills one entry.
                    i11 = 5;
                    break;
                }
            }
        }
    }

    /**
     * tiles[0..1] holds a cell. Fills count more pairs with distinct on-map cells from the
     * surrounding 3×3, retrying until each one is new. A corner cell still has three such
     * neighbours, so the call from updateStrike with count 2 always ends.
     */
    public static final void pickRandomTiles(int[] tiles, int count) {
        int idx = 2;
        for (int i1 = 0; i1 < count; i1++) {
            int rnd = random.nextInt() >>> 1;
            int x = rnd % 3 - 1 + tiles[0];
            int y = (rnd >> 3) % 3 - 1 + tiles[1];
            if (x >= 0 && y >= 0 && x < mapCols && y < mapRows) {
                int j = 0;
                while (j <= i1) {
                    if (tiles[(j << 1) + 0] == x && tiles[(j << 1) + 1] == y) {
                        break;
                    }
                    j++;
                }
                if (j > i1) {
                    tiles[idx++] = x;
                    tiles[idx++] = y;
                } else {
                    i1--;
                }
            } else {
                i1--;
            }
        }
    }

    /**
     * State 3 slides the panel diagonally, 1 px per 8 ms on each axis. Once it is past the right
     * edge, state 4 takes the cursor's cell plus two random neighbours as blast points and
     * schedules their effects. State 4 then runs the blasts and returns to walking after 2500 ms.
     */
    public static final void updateStrike(int elapsed) {
        if (state == 3) {
            panelX += (elapsed << 16) / 8;
            panelY -= (elapsed << 16) / 8;
            if (panelX > maxPanelX) {
                state = 4;
                // Screen cursor to world pixel to cell.
                blastPoints[0] = (cameraX - halfScreenWidth + (cursorX >> 16)) / mapTileWidth;
                blastPoints[1] = (cameraY - halfScreenHeight + (cursorY >> 16)) / mapTileHeight;
                pickRandomTiles(blastPoints, 2);
                for (int i0 = 0; i0 < 3; i0++) {
                    blastPoints[(i0 << 1) + 0] = blastPoints[(i0 << 1) + 0] * mapTileWidth + tileOffsetX;
                    blastPoints[(i0 << 1) + 1] = blastPoints[(i0 << 1) + 1] * mapTileHeight + tileOffsetY;
                }
                blastTimers[0] = -1;
                blastTimers[1] = -500;
                blastTimers[2] = -1000;
                for (int i0 = 0; i0 < 21; i0++) {
                    // 21 effects, seven per blast; each waits up to 600 ms, plus 500 ms for each
                    // later blast.
                    effectTimers[i0] = -((random.nextInt() >>> 1) % 600) - 1 - i0 / 7 * 500;
                }
                for (int i0 = 0; i0 < 21; i0++) {
                    // Effects 6 to 11 and 18 to 20 use explosion frames, the rest pickup frames.
                    if ((i0 / 6 & 1) == 0) {
                        effectIsExplosion[i0] = false;
                    } else {
                        effectIsExplosion[i0] = true;
                    }
                }
            }
        } else if (state == 4) {
            for (int i0 = 0; i0 < 3; i0++) {
                blastTimers[i0] += elapsed;
                // Fires once, on the frame a blast's clock crosses 400 ms.
                if (blastTimers[i0] - elapsed < 400 && blastTimers[i0] >= 400) {
                    blastAt(blastPoints[(i0 << 1) + 0] / mapTileWidth, blastPoints[(i0 << 1) + 1] / mapTileHeight);
                }
            }
            for (int i0 = 0; i0 < 3; i0++) {
                updateEffects(0, 0, mapTileWidth, mapTileHeight, 21 * i0 / 3, 21 * (i0 + 1) / 3, 900, blastTimers[i0], elapsed);
            }
            // Blast 0 started first, so its clock passing 2500 ms ends the strike.
            if (blastTimers[0] > 2500) {
                state = 1;
            }
        }
    }

    /**
     * Blast at a cell centre, with a radius of one tile width (compared squared). Units inside are
     * removed, with spawnUnit running again after 2000 ms; the sum of their stats goes to score
     * and 5 goes to bonus. A player inside loses 1–6 random entries, and with none left the
     * run is lost. Buildings inside with trigger bit 8 fire, and kind 1 buildings inside are
     * removed.
     */
    public static final void blastAt(int col, int row) {
        int cx = col * mapTileWidth + tileOffsetX;
        int cy = row * mapTileHeight + tileOffsetY;
        int threshold = mapTileWidth * mapTileWidth;
        for (int i11 = 0; i11 < 32; i11++) {
            if (unitAlive[i11] && unitVisible[i11]) {
                int dx = (unitX[i11] >> 16) - cx;
                int dy = (unitY[i11] >> 16) - cy;
                if (dx * dx + dy * dy < threshold) {
                    if (unitMarked[i11]) {
                        markedCount--;
                    }
                    despawnUnit(i11);
                    score += unitStats[i11][0] + unitStats[i11][1] + unitStats[i11][2];
                    bonus += 5;
                }
            }
        }
        int dx = playerX - cx;
        int dy = playerY - cy;
        if (dx * dx + dy * dy < threshold) {
            applyDamage(-((random.nextInt() >>> 1) % 6 + 1), -1);
            if (playerHasEntries()) {
                loadPattern(-2);
                GameScreen.showMessage(136);
            } else {
                gameOver = true;
                resolveTurnEnd();
            }
        }
        for (int i11 = 0; i11 < 62; i11++) {
            if (buildingActive[i11] && buildingVisible[i11]) {
                if ((buildingFlags[i11] & 8) != 0 && isInRange(cx, cy, i11)) {
                    triggerBuilding(-1, i11);
                }
                if (buildingKinds[i11] == 1 && isInRange(cx, cy, i11)) {
                    buildingActive[i11] = false;
                }
            }
        }
    }

    // Re-routes the next chasing unit (round robin) towards the player.
    private static void rerouteNextChaser() {
        int slot;
        for (slot = scanStart; slot != scanEnd; slot = (slot + 1) % 32) {
            if (unitAlive[slot] && unitVisible[slot] && unitStepKinds[slot][unitStepIndex[slot]] == 2) {
                findPath(unitX[slot] >> 16, unitY[slot] >> 16, playerX, playerY);
                copyPathToWaypoints(slot, playerX, playerY);
                break;
            }
        }
        if (slot == scanEnd) {
            scanPending = false;
            scanStart = 0;
            scanEnd = 31;
            return;
        }
        scanEnd = slot;
        scanStart = (slot + 1) % 32;
    }

    /**
     * Moves each visible unit, then lets those not stunned react to the player with this frame's
     * detection and give-up ranges.
     */
    private static void updateUnits(int elapsed) {
        int detectRange = chaseRange((byte) 0);
        int loseRange = chaseRange((byte) 1);
        for (int i1 = 0; i1 < 32; i1++) {
            if (unitAlive[i1] && unitVisible[i1]) {
                moveUnit(elapsed, i1);
                if (!unitStunned[i1]) {
                    notifyNearby(playerX, playerY, detectRange, loseRange, i1);
                }
            }
        }
    }

    /**
     * Ticks every active building and fires the triggers of those that are visible and not
     * stunned: bit 1 when the player is inside, bit 2 once for each unit inside, bit 4 on every
     * update.
     */
    private static void updateBuildings(int elapsed) {
        for (int i1 = 0; i1 < 62; i1++) {
            if (buildingActive[i1]) {
                tickBuilding(elapsed, i1);
                if (!buildingStunned[i1] && buildingVisible[i1]) {
                    if ((buildingFlags[i1] & 1) != 0 && isInRange(playerX, playerY, i1)) {
                        triggerBuilding(-1, i1);
                    }
                    if ((buildingFlags[i1] & 2) != 0) {
                        for (int i2 = 0; i2 < 32; i2++) {
                            if (unitAlive[i2] && unitVisible[i2] && isInRange(unitX[i2] >> 16, unitY[i2] >> 16, i1)) {
                                triggerBuilding(i2, i1);
                            }
                        }
                    }
                    if ((buildingFlags[i1] & 4) != 0) {
                        triggerBuilding(-1, i1);
                    }
                }
            }
        }
    }

    /**
     * Speed value of a cell, 0 off the map. The overlay tile decides unless it is 255 or unlisted.
     * Unweighted, it is cost × 0.4. Weighted (for the player), type 1 uses 50 + 10 per group 3
     * entry and type 4 uses 25 + 5 per entry, also × 0.4; e.g. type 1 with two entries gives 70 →
     * 28. A result of 0 makes the cell impassable to movePlayer.
     */
    private static int terrainValue(int col, int row, boolean weighted) {
        if (col < 0 || row < 0 || col >= mapCols || row >= mapRows) {
            return 0;
        }
        int tile = toUnsigned(overlayLayer[row * mapCols + col]);
        if (tile == 255 || terrainType[tile] == 0) {
            tile = toUnsigned(terrainLayer[row * mapCols + col]);
        }
        if (!weighted) {
            return terrainCost[tile] * 4 / 10;
        }
        int value;
        if (terrainType[tile] == 1) {
            value = 50 + slotCounts[3] * 10;
        } else if (terrainType[tile] == 4) {
            value = 25 + slotCounts[3] * 5;
        } else {
            value = terrainCost[tile];
        }
        return value * 4 / 10;
    }

    /**
     * Terrain type of a cell, overlay tile first as in terrainValue; 0 off the map or for unlisted
     * tiles.
     */
    private static int terrainTypeAt(int col, int row) {
        if (col < 0 || row < 0 || col >= mapCols || row >= mapRows) {
            return 0;
        }
        int tile = toUnsigned(overlayLayer[row * mapCols + col]);
        if (tile == 255 || terrainType[tile] == 0) {
            tile = toUnsigned(terrainLayer[row * mapCols + col]);
        }
        return terrainType[tile];
    }

    /**
     * Moves the cursor 1 px per 20 ms; left wins over right and up over down.
     */
    private static void updateCursor(int elapsed) {
        int delta = (elapsed << 16) / 20;
        if ((inputFlags & 4) != 0) {
            cursorX -= delta;
        } else if ((inputFlags & 8) != 0) {
            cursorX += delta;
        }
        if ((inputFlags & 1) != 0) {
            cursorY -= delta;
        } else if ((inputFlags & 2) != 0) {
            cursorY += delta;
        }
        if (cursorX < 0) {
            cursorX = 0;
        }
        if (cursorY < 0) {
            cursorY = 0;
        }
        if (cursorX > screenWidth - 1 << 16) {
            cursorX = screenWidth - 1 << 16;
        }
        if (cursorY > screenHeight - 1 << 16) {
            cursorY = screenHeight - 1 << 16;
        }
    }

    /**
     * True when the movement line from (x0, y0) to (x1, y1), given in 16.16, crosses the cell's
     * wall segment, placed relative to the cell's top-left corner.
     */
    private static boolean lineBlocked(int col, int row, int x0, int y0, int x1, int y1) {
        if (col < 0 || row < 0 || col >= mapCols || row >= mapRows) {
            return false;
        }
        int idx = collisionOffset(row * mapCols + col);
        if (idx < 0) {
            return false;
        }
        byte sx = collisionSegments[idx++];
        byte sy = collisionSegments[idx++];
        byte ex = collisionSegments[idx++];
        byte ey = collisionSegments[idx];
        int cx = col * mapTileWidth;
        int cy = row * mapTileHeight;
        if (lineIntersects(sx + cx, sy + cy, ex + cx, ey + cy, x0 >> 16, y0 >> 16, x1 >> 16, y1 >> 16)) {
            return true;
        }
        return false;
    }

    /**
     * Eases scrollX towards scrollTarget at 1 px per 20 ms without overshooting.
     */
    private static void updateCameraScroll(int elapsed) {
        if (scrollX == scrollTarget) {
            return;
        }
        if (scrollX < scrollTarget) {
            scrollX += (elapsed << 16) / 20;
            if (scrollX > scrollTarget) {
                scrollX = scrollTarget;
            }
        } else {
            scrollX -= (elapsed << 16) / 20;
            if (scrollX < scrollTarget) {
                scrollX = scrollTarget;
            }
        }
    }

    /**
     * Moves the player by the held directions at a speed set by the terrain under the feet. The
     * move is stopped by type 7 cells and wall segments, and cells with a speed value of 0 are
     * closed. When the diagonal cell is closed, the player slides along one axis.
     */
    private static void movePlayer(int elapsed) {
        int h = ResourceLoader.getMetric(99, 3);
        h -= 2;
        h >>= 1;
        h <<= 16;
        int curX = playerXFixed;
        int curY = playerYFixed;
        // Works on the foot point, h below the stored position, and subtracts h again before
        // storing.
        curY += h;
        int nx = curX;
        int ny = curY;
        int speed = terrainValue(playerCol, (curY >> 16) / mapTileHeight, true);
        // Speed is at least 1, plus 5 per group 3 entry.
        if (speed == 0) {
            speed++;
        }
        speed += slotCounts[3] * 5;
        int dirCount = 0;
        if ((inputFlags & 4) != 0) {
            dirCount++;
        }
        if ((inputFlags & 8) != 0) {
            dirCount++;
        }
        if ((inputFlags & 1) != 0) {
            dirCount++;
        }
        if ((inputFlags & 2) != 0) {
            dirCount++;
        }
        if (dirCount > 1) {
            // Diagonal moves are scaled by 1/√2, e.g. 30 becomes 21.
            speed = speed * 1000 / 1414;
        }
        if ((inputFlags & 4) != 0) {
            // elapsed × 16 × speed in 16.16 is elapsed × speed / 4096 px, e.g. speed 30 over 50 ms
            // gives about 0.37 px.
            nx -= (elapsed << 4) * speed;
            // The badge is sent to the side opposite the walking direction.
            scrollTarget = 851968;
        } else if ((inputFlags & 8) != 0) {
            nx += (elapsed << 4) * speed;
            scrollTarget = -851968;
        }
        if ((inputFlags & 1) != 0) {
            ny -= (elapsed << 4) * speed;
        } else if ((inputFlags & 2) != 0) {
            ny += (elapsed << 4) * speed;
        }
        if (nx < 0) {
            nx = 0;
        }
        if (ny < 0) {
            ny = 0;
        }
        if (nx > mapCols * mapTileWidth - 1 << 16) {
            nx = mapCols * mapTileWidth - 1 << 16;
        }
        if (ny > mapRows * mapTileHeight - 1 << 16) {
            ny = mapRows * mapTileHeight - 1 << 16;
        }
        // 16.16 divided by the tile size, then shifted down, gives the cell.
        int curCol = curX / mapTileWidth >> 16;
        int curRow = curY / mapTileHeight >> 16;
        int newCol = nx / mapTileWidth >> 16;
        int newRow = ny / mapTileHeight >> 16;
        int targetType = terrainTypeAt(newCol, newRow);
        // Type 7 cells cannot be entered at all.
        if (targetType == 7) {
            return;
        }
        boolean blocked = false;
        // Any wall segment in the 3×3 cells around the current cell that the step crosses cancels
        // the whole step.
        for (int i13 = -1; i13 < 2; i13++) {
            for (int i14 = -1; i14 < 2; i14++) {
                if (lineBlocked(curCol + i14, curRow + i13, curX, curY, nx, ny)) {
                    blocked = true;
                    break;
                }
            }
        }
        if (blocked) {
            return;
        }
        // If the cell in the current column and new row is passable, the vertical step is kept,
        // and the horizontal one only if the target cell is passable too. Otherwise the horizontal
        // step is tried the same way, and with neither the player stays.
        if (terrainValue(curCol, newRow, true) > 0) {
            if (terrainValue(newCol, newRow, true) > 0) {
                curX = nx;
            }
            curY = ny;
        } else if (terrainValue(newCol, curRow, true) > 0) {
            if (terrainValue(newCol, newRow, true) > 0) {
                curY = ny;
            }
            curX = nx;
        } else {
            return;
        }
        newCol = curX / mapTileWidth >> 16;
        newRow = curY / mapTileHeight >> 16;
        // Entering a new cell may start an encounter. If that cell differs from the last chase
        // target, chasers are re-routed through rerouteNextChaser.
        if (curCol != newCol || curRow != newRow) {
            trySpawnEncounter(newCol, newRow);
            curY -= h;
            playerXFixed = curX;
            playerYFixed = curY;
            updatePlayerCell();
            // playerYFixed + h is the foot point again, so this row equals newRow.
            if (targetCol != newCol || targetRow != (playerYFixed + h >> 16) / mapTileHeight) {
                scanPending = true;
            }
            targetCol = newCol;
            targetRow = newRow;
            moveCameraTo(playerX, playerY);
        } else {
            curY -= h;
            playerXFixed = curX;
            playerYFixed = curY;
            updatePlayerCell();
            moveCameraTo(playerX, playerY);
        }
    }

    /**
     * Offset into collisionSegments of the cell's segment (entry × 4), checking the overlay
     * tile first; -1 when neither tile has one.
     */
    public static final int collisionOffset(int idx) {
        int i1 = toUnsigned(overlayLayer[idx]);
        if (collisionIndex[i1] != -1) {
            return collisionIndex[i1] << 2;
        }
        i1 = toUnsigned(terrainLayer[idx]);
        if (collisionIndex[i1] != -1) {
            return collisionIndex[i1] << 2;
        }
        return -1;
    }

    /**
     * Keeps the camera centre at least half a buffer from each map edge, so the buffer never shows
     * area outside the map.
     */
    private static void clampCamera(int px, int py) {
        if (px < halfCellWidth) {
            px = halfCellWidth;
        } else if (px >= mapCols * mapTileWidth - halfCellWidth) {
            px = mapCols * mapTileWidth - halfCellWidth;
        }
        if (py < halfCellHeight) {
            py = halfCellHeight;
        } else if (py >= mapRows * mapTileHeight - halfCellHeight) {
            py = mapRows * mapTileHeight - halfCellHeight;
        }
        cameraX = px;
        cameraY = py;
    }

    /**
     * Clamps the camera to the new point and, if it moved, redraws only the exposed strips of the
     * buffer.
     */
    private static void moveCameraTo(int col, int row) {
        int oldX = cameraX;
        int oldY = cameraY;
        clampCamera(col, row);
        int newX = cameraX;
        int newY = cameraY;
        if (oldX != newX || oldY != newY) {
            updateViewport(oldX, oldY, newX, newY);
        }
    }

    // On terrain type 1 with no visible target building, may spawn a random unit at the player.
    private static void trySpawnEncounter(int col, int row) {
        if (encountersOn && terrainTypeAt(col, row) == 1) {
            int i1;
            // Encounters only happen while no active kind 0 goal building is inside the screen.
            for (i1 = 0; i1 < 62 && (!buildingActive[i1] || buildingKinds[i1] != 0 || !buildingNear[i1]); i1++) {
            }
            if (i1 == 62) {
                // 3 percent, plus 2 for each visible unit on screen; e.g. two units give 7.
                int chance = 3;
                for (int i2 = 0; i2 < 32; i2++) {
                    if (unitAlive[i2] && unitVisible[i2] && unitInView[i2]) {
                        chance += 2;
                    }
                }
                if ((random.nextInt() >>> 1) % 100 < chance) {
                    // Uses the reserved encounter slot at the player's position, with one
                    // appearance and 2 to 12 group 0 entries; when the chance is above 5, 30
                    // percent of these also get 3 group 1 entries.
                    byte slot = nextUnitSlot;
                    unitSpawnCount[slot] = 1;
                    unitAlive[slot] = true;
                    unitVisible[slot] = true;
                    unitX[slot] = playerXFixed;
                    unitY[slot] = playerYFixed;
                    int strength = (random.nextInt() >>> 1) % 11 + 2;
                    if (chance > 5 && (random.nextInt() >>> 1) % 100 < 30) {
                        setUnitStats((byte) strength, (byte) 3, (byte) 0, slot);
                        return;
                    }
                    setUnitStats((byte) strength, (byte) 0, (byte) 0, slot);
                }
            }
        }
    }

    /**
     * For active buildings and visible units, sets buildingNear and unitInView for points inside
     * the screen, and buildingOnScreen and unitInRange for points within 30 px of it.
     */
    private static void updateVisibility() {
        int x0 = cameraX - halfScreenWidth - 30;
        int y0 = cameraY - halfScreenHeight - 30;
        int x1 = cameraX + halfScreenWidth + 30;
        int y1 = cameraY + halfScreenHeight + 30;
        int x2 = cameraX - halfScreenWidth;
        int y2 = cameraY - halfScreenHeight;
        int x3 = cameraX + halfScreenWidth;
        int y3 = cameraY + halfScreenHeight;
        for (int i6 = 0; i6 < 62; i6++) {
            if (buildingActive[i6]) {
                if (buildingX[i6] >> 16 >= x2 && buildingX[i6] >> 16 <= x3 && buildingY[i6] >> 16 >= y2 && buildingY[i6] >> 16 <= y3) {
                    buildingNear[i6] = true;
                } else {
                    buildingNear[i6] = false;
                }
                if (buildingX[i6] >> 16 >= x0 && buildingX[i6] >> 16 <= x1 && buildingY[i6] >> 16 >= y0 && buildingY[i6] >> 16 <= y1) {
                    buildingOnScreen[i6] = true;
                } else {
                    buildingOnScreen[i6] = false;
                }
            }
        }
        for (int i6 = 0; i6 < 32; i6++) {
            if (unitAlive[i6] && unitVisible[i6]) {
                if (unitX[i6] >> 16 >= x2 && unitX[i6] >> 16 <= x3 && unitY[i6] >> 16 >= y2 && unitY[i6] >> 16 <= y3) {
                    unitInView[i6] = true;
                } else {
                    unitInView[i6] = false;
                }
                if (unitX[i6] >> 16 >= x0 && unitX[i6] >> 16 <= x1 && unitY[i6] >> 16 >= y0 && unitY[i6] >> 16 <= y1) {
                    unitInRange[i6] = true;
                } else {
                    unitInRange[i6] = false;
                }
            }
        }
    }

    /**
     * Draws each visible unit within 30 px of the screen whose unitCanAct is set. It shows a body
     * sprite by type (type 0 by facing), a badge and a mark above chasing units. One to three pips
     * follow for strength up to 15, up to 30 or more, plus an extra sprite when group 2 is not
     * empty.
     */
    private static void drawUnits(Graphics g) {
        int offX = cameraX - halfScreenWidth;
        int offY = cameraY - halfScreenHeight;
        for (int i7 = 0; i7 < 32; i7++) {
            if (unitAlive[i7] && unitVisible[i7] && unitInRange[i7] && unitCanAct[i7]) {
                int xx = (unitX[i7] >> 16) - offX;
                int yy = (unitY[i7] >> 16) - offY - 6;
                if (unitTypes[i7] == 0) {
                    if (unitFacingLeft[i7]) {
                        ResourceLoader.drawSprite(xx, yy, 95, g);
                    } else {
                        ResourceLoader.drawSprite(xx, yy, 94, g);
                    }
                } else if (unitTypes[i7] == 1) {
                    ResourceLoader.drawSprite(xx, yy, 93, g);
                } else {
                    ResourceLoader.drawSprite(xx, yy, 92, g);
                }
                if (unitTypes[i7] == 1) {
                    ResourceLoader.drawSprite(xx - 20, yy - 2, 85, g);
                } else {
                    ResourceLoader.drawSprite(xx - 15, yy - 2, 85, g);
                }
                if (unitMarked[i7]) {
                    ResourceLoader.drawSprite(xx, yy - 12, 84, g);
                }
                int roll;
                int count = computeValue((byte) 2, i7);
                if (count <= 15) {
                    roll = 1;
                } else if (count <= 30) {
                    roll = 2;
                } else {
                    roll = 3;
                }
                int c;
                if (unitTypes[i7] == 1) {
                    c = -16;
                } else {
                    c = -11;
                }
                for (int i8 = 0; i8 < roll; i8++) {
                    ResourceLoader.drawSprite(xx + c, yy + 6, 78, g);
                    xx -= 4;
                }
                if (unitStats[i7][2] > 0) {
                    int sx = xx + 4 * roll;
                    ResourceLoader.drawSprite(sx + c, yy + 6 + 4, 77, g);
                }
            }
        }
    }

    /**
     * Draws the map view in layers: tile buffer, units, the player's badge and hearts, buildings
     * other than kind 0, the player, then kind 0 buildings on top. The state overlays come next
     * (panel, blasts, cursor and status text), then the compass, and a corner sprite while this
     * screen is current. State 5 draws the round screen instead.
     */
    public final void paint(Graphics g) {
        if (state == 0) {
            return;
        }
        if (paused) {
            return;
        }
        ensureOffscreen();
        if (offscreenGraphics == null) {
            return;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        if (state == 5) {
            drawScene(g);
            return;
        }
        drawTileLayer(g, cameraX, cameraY);
        drawUnits(g);
        int drawX = playerX - cameraX + halfScreenWidth;
        int drawY = playerY - cameraY + halfScreenHeight;
        int value = computeValue((byte) 0, 0);
        int hearts;
        // Hearts by player strength, e.g. 20 gives 2.
        if (value <= 15) {
            hearts = 1;
        } else if (value <= 30) {
            hearts = 2;
        } else {
            hearts = 3;
        }
        int baseX = drawX + (scrollX >> 16);
        ResourceLoader.drawSprite(baseX, drawY - 2, 86, g);
        for (int i7 = 0; i7 < hearts; i7++) {
            ResourceLoader.drawSprite(baseX + i7 * 4 - 4, drawY + 6, 78, g);
        }
        drawBuildings(g, false);
        int frame;
        if (state == 1) {
            int h = ResourceLoader.getMetric(99, 3) - 2 >> 1;
            // On type 1 terrain the player shows bobbing frame 87; standing still uses the frame
            // for lastMoveDir.
            if (terrainTypeAt(playerCol, (playerY + h) / mapTileHeight) == 1) {
                frame = 87;
            } else if (inputFlags == 0) {
                if (lastMoveDir == 0) {
                    frame = 96;
                } else if (lastMoveDir == 1) {
                    frame = 99;
                } else if (lastMoveDir == 2) {
                    frame = 170;
                } else {
                    frame = 165;
                }
            } else {
                // The walk cycle runs on time scaled by the terrain's walkCycleRates entry over
                // maxTerrainCost. e.g. cost 100, max 120 and 1000 ms give step 8 and frame index
                // 3.
                int step = walkCycleRates[terrainTypeAt(playerCol, playerRow)] * gameTicks / maxTerrainCost / 100;
                int idx = step * 4 / 10;
                if ((inputFlags & 4) != 0) {
                    frame = leftFrames[idx % leftFrames.length];
                } else if ((inputFlags & 8) != 0) {
                    frame = rightFrames[idx % rightFrames.length];
                } else if ((inputFlags & 1) != 0) {
                    frame = upFrames[idx % upFrames.length];
                } else {
                    frame = downFrames[idx % downFrames.length];
                }
            }
            currentFrame = frame;
        } else {
            frame = currentFrame;
        }
        if (frame == 87) {
            ResourceLoader.drawSprite(drawX, drawY - waveTable[gameTicks / 100 % waveTable.length], frame, g);
        } else {
            ResourceLoader.drawSprite(drawX, drawY, frame, g);
        }
        drawBuildings(g, true);
        if (state == 3) {
            g.setColor(0);
            int x1 = panelX >> 16;
            int y1 = panelY >> 16;
            for (int i7 = 0; i7 < panelLines.length; i7 += 4) {
                g.drawLine(panelLines[i7 + 0] + x1, panelLines[i7 + 1] + y1, panelLines[i7 + 2] + x1, panelLines[i7 + 3] + y1);
            }
        }
        if (state == 4) {
            for (int i12 = 0; i12 < 3; i12++) {
                if (blastTimers[i12] >= 0 && blastTimers[i12] < 900) {
                    for (int i13 = 0; i13 < 3; i13++) {
                        drawEffects(g, blastPoints[(i13 << 1) + 0] - cameraX + halfScreenWidth, blastPoints[(i13 << 1) + 1] - cameraY + halfScreenHeight, 21 * i13 / 3, 21 * (i13 + 1) / 3);
                    }
                }
            }
        }
        if (state == 2) {
            int drawX2 = cursorX >> 16;
            int drawY2 = cursorY >> 16;
            byte off = wobbleOffsets[gameTicks / 100 % wobbleOffsets.length];
            ResourceLoader.drawSprite(drawX2 - off, drawY2 - off, 82, g);
            ResourceLoader.drawSprite(drawX2 + off, drawY2 - off, 81, g);
            ResourceLoader.drawSprite(drawX2 - off, drawY2 + off, 80, g);
            ResourceLoader.drawSprite(drawX2 + off, drawY2 + off, 79, g);
            Font font = g.getFont();
            int strWidth = font.stringWidth(statusText);
            int pad = ResourceLoader.getMetric(66, 2) + 2;
            int cx = screenWidth - pad - strWidth - 2;
            int cy = screenHeight - font.getHeight() - 2;
            g.setColor(0);
            g.drawString(statusText, cx + 1, cy + 1, 0);
            g.setColor(0xffffff);
            g.drawString(statusText, cx, cy, 0);
        }
        drawHud(g);
        if (DisplayController.currentScreen() == this) {
            ResourceLoader.drawSprite(8, screenHeight - 8, 149, g);
        }
    }

    // Draws the compass in the corner with a dot pointing towards the current target.
    private static void drawHud(Graphics g) {
        int tx = screenWidth - (ResourceLoader.getMetric(66, 2) >> 1) - 2;
        int ty = screenHeight - ResourceLoader.getMetric(66, 3) - 2;
        ResourceLoader.drawSprite(tx, ty, 66, g);
        ResourceLoader.drawSprite(tx, ty, 69, g);
        if (!findNextTarget()) {
            return;
        }
        int px = targetX - playerX;
        int py = targetY - playerY;
        int dist = isqrt(px * px + py * py);
        int sx;
        int sy;
        if (dist == 0) {
            sx = 0;
            sy = 0;
        } else {
            int a = px * 256 / dist;
            int b = -py * 256 / dist;
            int d;
            if (screenWidth > screenHeight) {
                d = screenHeight >> 1;
            } else {
                d = screenWidth >> 1;
            }
            int m;
            if (dist < d) {
                m = dist;
            } else {
                m = d;
            }
            sx = a * 8 * m / d >> 8;
            sy = b * 8 * m / d >> 8;
        }
        if (highlightTarget) {
            g.setColor(0xff0000);
        } else {
            g.setColor(0xffffff);
        }
        g.fillArc(tx + sx - 2, ty - sy - 2, 5, 5, 0, 360);
    }

    /**
     * Integer square root rounded down, found by setting one result bit at a time from 2^15 down;
     * e.g. 10 gives 3.
     */
    private static int isqrt(int value) {
        int result = 0;
        int bit = 32768;
        int shift = 15;
        do {
            int v = (result << 1) + bit << shift--;
            if (value >= v) {
                result += bit;
                value -= v;
            }
        } while ((bit >>= 1) != 0);
        return result;
    }

    // Tests whether segment (x1,y1)-(x2,y2) intersects segment (x3,y3)-(x4,y4), in whole pixels.
    private static boolean lineIntersects(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        int denom = x1 * (y4 - y3) + x2 * (y3 - y4) + x4 * (y2 - y1) + x3 * (y1 - y2);
        if (denom == 0) {
            return false;
        }
        // u and v are the positions along each segment in 1/256 steps; both within 0 to 256 means
        // the segments cross or touch, while parallel segments (denominator 0) never count.
        int u = (x1 * (y4 - y3) + x3 * (y1 - y4) + x4 * (y3 - y1) << 8) / denom;
        int v = -(x1 * (y3 - y2) + x2 * (y1 - y3) + x3 * (y2 - y1) << 8) / denom;
        if (0 <= u && u <= 256 && 0 <= v && v <= 256) {
            return true;
        }
        return false;
    }

    /**
     * Sets up a round against unit roundUnit: enemy entries from its stats, both panel layouts,
     * the header column and winBonus.
     */
    public static final void startRound() {
        int slot = roundUnit;
        loadPattern(slot);
        gridCols = screenWidth / mapTileWidth + 1;
        gridRows = screenHeight / mapTileHeight + 1;
        if (tileCache == null) {
            tileCache = new byte[gridRows * gridCols];
        }
        if (tileDirty == null) {
            tileDirty = new boolean[gridRows * gridCols];
        }
        elapsedA = 0;
        elapsedB = 0;
        waitTime = 0;
        gameTicks = 0;
        idleTimer = 0;
        delayTimer = 0;
        roundRunning = true;
        for (int i1 = 0; i1 < 90; i1++) {
            hitFlashTimers[i1] = 2000;
        }
        viewMode = 0;
        currentLevel = 0;
        targetLevel = currentLevel;
        sweepActive = 0;
        sweepPos = 0;
        sweepTarget = 65536;
        layoutPlayerGroups(slotLimits, slotSpriteIds, slotSpriteBase, slotPositionsA);
        layoutEnemyGroups(unitStats[slot], panelSpriteIds, panelSpriteBase, waveDrawPos);
        if (headerIcons == null) {
            headerIcons = new int[screenHeight / ResourceLoader.getMetric(138, 3) + 1];
        }
        int prev = 138;
        int count = 0;
        for (int i1 = 0; i1 < headerIcons.length; i1++) {
            int icon;
            if (count >= 4) {
                icon = 138;
                count = 0;
            } else if (prev == 138) {
                for (count = 0; count < 1 && i1 < headerIcons.length - 1; count++) {
                    headerIcons[i1++] = 139;
                }
                icon = 139;
            } else if ((random.nextInt() & 1) == 0) {
                icon = 139;
                count++;
            } else {
                icon = 138;
            }
            headerIcons[i1] = icon;
            prev = icon;
        }
        for (int i1 = 0; i1 < gridCols * gridRows; i1++) {
            tileCache[i1] = 70;
        }
        initialized = true;
        ambushActive = false;
        hitEffectActive = false;
        viewAngle = 5898240;
        viewAngleTarget = 5898240;
        int current = computeValue((byte) 0, 0);
        int alt = computeValue((byte) 1, 0);
        int base;
        if (unitCanAct[slot]) {
            base = 5;
        } else {
            base = 3;
        }
        // Reward for winning: 3 for each point the enemy is stronger, never below the base. e.g.
        // 24 against 9 with base 5 gives 50. endRound adds it to bonus.
        winBonus = base + (alt - current) * 3;
        if (winBonus < base) {
            winBonus = base;
        }
    }

    /**
     * Resets the enemy groups' animation state, picks a sprite per non-empty group and stacks the
     * groups 30 px apart at the right edge, group 0 lowest, centred on the area below the 28 px
     * header; e.g. with three groups they sit at centre + 30, centre and centre - 30.
     */
    private static void layoutEnemyGroups(byte[] counts, int[] frames, int[] baseFrames, int[] pos) {
        int total = 0;
        for (int i6 = 0; i6 < counts.length; i6++) {
            slotHitCountsB[i6] = 0;
            panelTimers[i6] = 0;
            slotTimersB[i6] = 0;
            if (counts[i6] > 0) {
                total++;
                frames[i6] = baseFrames[i6];
            } else {
                frames[i6] = -1;
            }
        }
        int y = (total * 30 >> 1) - 15 + (screenHeight + 28 >> 1);
        if (counts[0] > 0) {
            if (counts[0] < 5) {
                // Group 0 moves left by 5 px per entry, up to five entries, so its pips fit.
                pos[0] = screenWidth - 3 - counts[0] * 5 - 12;
            } else {
                pos[0] = screenWidth - 3 - 25 - 12;
            }
            pos[1] = y;
            panelDrawPos[0] = pos[0] + 12;
            panelDrawPos[1] = pos[1] - 4;
            y -= 30;
        }
        if (counts[1] > 0) {
            pos[2] = screenWidth - 30;
            pos[3] = y;
            panelDrawPos[2] = pos[2];
            panelDrawPos[3] = pos[3] + 14;
            y -= 30;
        }
        if (counts[2] > 0) {
            pos[4] = screenWidth - 30;
            pos[5] = y;
            panelDrawPos[4] = pos[4];
            panelDrawPos[5] = pos[5] + 14;
        }
    }

    /**
     * Lays out the five player groups at the left edge, 20 px apart and top to bottom in group
     * order; e.g. three groups sit at centre - 20, centre and centre + 20. Pips start 12 px left
     * of the sprite and run leftwards.
     */
    private static void layoutPlayerGroups(byte[] counts, int[] frames, int[] baseFrames, int[] pos) {
        int total = 0;
        for (int i6 = 0; i6 < counts.length; i6++) {
            slotHitCounts[i6] = 0;
            slotHitOffsets[i6] = 0;
            slotTimersA[i6] = 0;
            if (counts[i6] > 0) {
                total++;
                frames[i6] = baseFrames[i6];
            } else {
                frames[i6] = -1;
            }
        }
        int y = (-(total * 20) >> 1) + 10 + (screenHeight + 28 >> 1);
        for (int i6 = 0; i6 < counts.length; i6++) {
            if (counts[i6] > 0) {
                if (counts[i6] < 5) {
                    pos[(i6 << 1) + 0] = 3 + counts[i6] * 5 + 12;
                } else {
                    pos[(i6 << 1) + 0] = 40;
                }
                pos[(i6 << 1) + 1] = y;
                slotDrawPosA[(i6 << 1) + 0] = pos[(i6 << 1) + 0] - 12;
                slotDrawPosA[(i6 << 1) + 1] = pos[(i6 << 1) + 1];
                y += 20;
            }
        }
    }

    /**
     * One frame of the round. The enemy bar wanders and the player's level follows the dial mode.
     * Each second in modes 0 and 1, the difference of level and bar, either side possibly halved,
     * is applied as hits: positive hurts the enemy, negative the player. Both bars are then
     * rescaled to the new strengths, and the round ends once a side is empty or waitTime reaches
     * 4000 against a unit that can act.
     */
    private static void updateFight(int elapsed) {
        int slot = roundUnit;
        if (spawnPhase == 0 && elapsedA >= 2000) {
            spawnPhase = 1;
            spawnModeA = 0;
            spawnModeB = 0;
        }
        int cap = computeValue((byte) 1, 0);
        if (sweepActive == 0) {
            sweepTarget = (random.nextInt() >>> 1) % cap << 16;
            sweepActive = 1;
        } else {
            sweepStep = (cap << 16) / 20;
            if (sweepTarget < sweepPos) {
                sweepStep = -sweepStep;
            }
            // Counts the 200 ms boundaries crossed this frame, e.g. elapsedA 390 and elapsed 30
            // give 1.
            int ticks = (elapsedA + elapsed) / 200 - elapsedA / 200;
            sweepPos += ticks * sweepStep;
            if (sweepStep >= 0 && sweepTarget <= sweepPos || sweepStep <= 0 && sweepTarget >= sweepPos) {
                sweepActive = 0;
            }
        }
        int maxLevel = computeValue((byte) 0, 0);
        int maxLevelFixed = maxLevel << 16;
        if (currentLevel > maxLevelFixed) {
            currentLevel = maxLevelFixed;
        }
        if (currentLevel < 0) {
            currentLevel = 0;
        }
        if (viewAngle != viewAngleTarget) {
            // Needle angle: mode 1, or neutral below 90, maps level 0 to full onto 90 to 0
            // degrees; mode 2, or neutral above 90, maps 0 to half onto 90 to 180.
            int halfLevelFixed = maxLevel >> 1 << 16;
            if (viewMode != 1 && (viewMode != 0 || viewAngle >= 5898240)) {
                if (viewMode == 2 || viewMode == 0 && viewAngle > 5898240) {
                    if (halfLevelFixed > 0) {
                        viewAngle = currentLevel * 90 / halfLevelFixed + 90 << 16;
                    }
                }
            } else if (maxLevelFixed > 0) {
                viewAngle = 90 - currentLevel * 90 / maxLevelFixed << 16;
            }
        }
        // At 90 degrees a still-held dial key is pressed again so the needle carries on to the
        // other side; releaseTimer keeps its value.
        if (viewAngle >> 16 == 90) {
            int oldTimer = releaseTimer;
            if ((inputFlags & 4) != 0) {
                GameScreen.game.onKeyPressed(14);
            }
            if ((inputFlags & 8) != 0) {
                GameScreen.game.onKeyPressed(16);
            }
            releaseTimer = oldTimer;
        }
        int shift;
        int period;
        if (viewMode == 2) {
            shift = 1;
            period = 500;
        } else if (viewMode == 1) {
            shift = 0;
            period = 1000;
        } else {
            shift = 16;
            period = 1000;
        }
        // Target level: full strength in mode 1, half in mode 2, and strength >> 16 in mode 0,
        // which is 0 for any strength below 65536.
        targetLevel = computeValue((byte) 0, 0) >> shift << 16;
        int ticks = (elapsedB + elapsed) / period - elapsedB / period;
        // 5 percent of the strength per 100 ms, e.g. strength 20 gives a step of 1.0 (65536).
        levelStep = (computeValue((byte) 0, 0) << 16) * 50 / 1000;
        if (viewMode == 0) {
            if (currentLevel > targetLevel) {
                int steps = (elapsedB + elapsed) / 100 - elapsedB / 100;
                currentLevel -= steps * levelStep;
                if (currentLevel <= targetLevel) {
                    currentLevel = targetLevel;
                    idleTimer = 0;
                }
            }
            for (; ticks > 0; ticks--) {
                // Mode 0 hits at a fifth of the difference; e.g. level 20 against a bar of 10
                // takes two points off the enemy each second.
                int diff = ((currentLevel >> spawnModeA) - (sweepPos >> spawnModeB)) / 5;
                applyDamage(diff >> 16, slot);
                fireShots();
            }
        } else if (viewMode == 1) {
            if (currentLevel < targetLevel) {
                int steps = (elapsedB + elapsed) / 100 - elapsedB / 100;
                currentLevel += steps * levelStep;
                if (currentLevel > targetLevel) {
                    currentLevel = targetLevel;
                }
            } else {
                idleTimer += elapsed;
                if (idleTimer >= 1500) {
                    viewMode = 0;
                    viewAngleTarget = 5898240;
                }
            }
            for (; ticks > 0; ticks--) {
                // Mode 1 hits at half the difference.
                int diff = (currentLevel >> spawnModeA) - (sweepPos >> spawnModeB) >> 1;
                applyDamage(diff >> 16, slot);
                fireShots();
            }
        } else if (viewMode == 2 && currentLevel < targetLevel) {
            int steps = (elapsedB + elapsed) / 100 - elapsedB / 100;
            currentLevel += steps * levelStep;
            if (currentLevel > targetLevel) {
                currentLevel = targetLevel;
            }
        }
        int newCap = computeValue((byte) 1, 0);
        // Keeps the bars proportional when strengths change, e.g. a bar of 12 out of 24 becomes 6
        // out of 12.
        if (cap > 0) {
            sweepPos = newCap * sweepPos / cap;
            sweepTarget = newCap * sweepTarget / cap;
        }
        int newLevel = computeValue((byte) 0, 0);
        if (maxLevel > 0) {
            currentLevel = newLevel * currentLevel / maxLevel;
        }
        if (enemyHasEntries() && playerHasEntries() && (waitTime < 4000 || !unitCanAct[slot])) {
            // An enemy with a non-negative priority and live group 2 entries wipes the player once
            // player group 0 is empty, by zeroing all the player's live counts.
            if (unitPriority[slot] >= 0 && slotCounts[0] <= 0 && pathCounts[2] > 0) {
                GameScreen.showMessage(141);
                for (int i11 = 0; i11 < 5; i11++) {
                    slotCounts[i11] = 0;
                }
            }
            elapsedA += elapsed;
            elapsedB += elapsed;
            // The pips of destroyed enemy entries time out.
            for (int i11 = 0; i11 < 90; i11++) {
                if (pathCountdowns[i11] < 0 && hitFlashTimers[i11] > 0) {
                    hitFlashTimers[i11] -= elapsed;
                }
            }
            if (unitCanAct[slot]) {
                if (viewMode == 2) {
                    waitTime += elapsed;
                    return;
                }
                waitTime -= elapsed;
                if (waitTime < 0) {
                    waitTime = 0;
                }
            }
            return;
        }
        // The ambush effects get 2500 ms to play before the result; otherwise the result comes on
        // the next update.
        if (ambushActive) {
            delayTimer = 2500;
            return;
        }
        delayTimer = 1;
    }

    /**
     * Each live player group 0 entry has a 16 percent chance to take a point off a random live
     * enemy group 2 entry; with strengthMultiplier above 1, 10 tries instead. Destroying the
     * last group 2 entry starts the ambush effect.
     */
    private static void fireShots() {
        int slot = roundUnit;
        int shots = slotCounts[0];
        if (shots <= 0) {
            return;
        }
        if (strengthMultiplier > 1) {
            shots = 10;
        }
        if (pathCounts[2] <= 0) {
            return;
        }
        for (; shots > 0; shots--) {
            if ((random.nextInt() >>> 1) % 100 <= 15) {
                int rnd = random.nextInt() >>> 1;
                for (int i7 = 0; i7 < 30; i7++) {
                    // Tries up to 30 entries of group 2 from a random start; the first live one
                    // takes the point.
                    int idx = 60 + (i7 + rnd) % unitStats[slot][2];
                    if (pathCountdowns[idx] > 0) {
                        pathCountdowns[idx]--;
                        if (pathCountdowns[idx] <= 0) {
                            pathCountdowns[idx] = -1;
                            pathCounts[2]--;
                            score++;
                            if (pathCounts[2] <= 0) {
                                ambushActive = true;
                                hitEffectActive = false;
                                sweepTime = 0;
                                for (int i10 = 0; i10 < 21; i10++) {
                                    effectTimers[i10] = -((random.nextInt() >>> 1) % 600);
                                }
                                int i10;
                                for (i10 = 0; i10 < 10; i10++) {
                                    effectIsExplosion[i10] = true;
                                }
                                for (; i10 < 21; i10++) {
                                    effectIsExplosion[i10] = false;
                                }
                            }
                        } else {
                            hitEffectActive = true;
                            effectTimers[0] = 0;
                            effectPositions[0] = random.nextInt() % 15 + waveDrawPos[4];
                            effectPositions[1] = random.nextInt() % 10 + waveDrawPos[5];
                        }
                        i7 = 30;
                    }
                }
            }
        }
    }

    /**
     * Negative amounts hit the player's groups and positive ones the enemy groups of slot; 0 does
     * nothing.
     */
    private static void applyDamage(int amount, int slot) {
        if (amount < 0) {
            applyHits(amount, slotCounts, 5, slotLimits, 10, slotStates);
            return;
        }
        if (amount > 0) {
            applyHits(amount, pathCounts, 2, unitStats[slot], 30, pathCountdowns);
        }
    }

    // Applies |count| hits to random live entries; a negative count hits the player's side.
    private static void applyHits(int count, byte[] groupCounts, int groupLimit, byte[] capLimits, int stride, byte[] slots) {
        while (count != 0) {
            int total = 0;
            for (int i1 = 0; i1 < groupLimit; i1++) {
                total += groupCounts[i1];
            }
            if (total <= 0) {
                return;
            }
            // Picks a group weighted by live entries, e.g. with counts {3, 0, 2} draws 0 to 2 pick
            // group 0 and draws 3 to 4 pick group 2.
            int index = (random.nextInt() >>> 1) % total;
            int idx = 0;
            int sum = 0;
            while (idx < groupLimit && (index < sum || index >= sum + groupCounts[idx])) {
                sum += groupCounts[idx];
                idx++;
            }
            // Then takes the first live entry from a random start within the group's used range;
            // each hit takes one point off one entry.
            int start = random.nextInt() >>> 1;
            int i10 = 0;
            while (i10 < stride) {
                int pos = idx * stride + (i10 + start) % capLimits[idx];
                if (slots[pos] <= 0) {
                    i10++;
                    continue;
                }
                slots[pos]--;
                if (slots[pos] <= 0) {
                    slots[pos] = -1;
                    groupCounts[idx]--;
                    if (count > 0) {
                        score++;
                    }
                    // Losing a player group 2 entry may cost a strike, with probability remaining
                    // group 2 entries / strikes; e.g. one left and two strikes gives 50 percent.
                    if (count < 0 && idx == 2 && pendingCount > 0 && (random.nextInt() >>> 1) % 100 < groupCounts[2] * 100 / pendingCount) {
                        pendingCount--;
                    }
                }
                // Starts a 599 ms hit overlay of three 200 ms frames.
                if (count < 0) {
                    slotTimersA[idx] = 200 * smokeFrames.length - 1;
                } else {
                    slotTimersB[idx] = 200 * fireFrames.length - 1;
                }
                break;
            }
            if (count < 0) {
                count++;
            } else {
                count--;
            }
        }
    }

    /**
     * Counts down both clocks of every group. Whenever a live group's idle clock drops below 0, it
     * gets a 1 in 16 chance to play its idle frame set (flag 1 for the set's length) and otherwise
     * waits 150 ms.
     */
    private static void updateIdleAnimations(int elapsed, int[] timers, int[] timersB, byte[] counts, byte[] flags, int[][] lists) {
        for (int i1 = 0; i1 < timers.length; i1++) {
            timers[i1] -= elapsed;
            timersB[i1] -= elapsed;
            if (counts[i1] > 0) {
                while (timers[i1] < 0) {
                    if ((random.nextInt() >>> 1) % 16 == 0) {
                        flags[i1] = 1;
                        timers[i1] += lists[i1].length * 200 - 1;
                    } else {
                        flags[i1] = 0;
                        timers[i1] += 150;
                    }
                }
            }
        }
    }

    /**
     * Returns the dial to neutral and drops the held dial direction.
     */
    private static void resetDial() {
        inputFlags = 0;
        viewMode = 0;
        viewAngleTarget = 5898240;
    }

    /**
     * Round-screen frame: dial release, a one-time paint of the background into the buffer, the
     * optional tip, then the fight until delayTimer runs out and the result is settled; the next
     * update after that calls endRound.
     */
    private static void updateRound(int elapsed) {
        gameTicks += elapsed;
        if (releaseTimer > 0) {
            releaseTimer -= elapsed;
            if (releaseTimer <= 0) {
                resetDial();
            }
        }
        ensureOffscreen();
        if (!backgroundDrawn && initialized && offscreenGraphics != null) {
            offscreenGraphics.setClip(0, 0, screenWidth, screenHeight);
            drawBackground(offscreenGraphics);
            backgroundDrawn = true;
        }
        if (showRoundTip) {
            GameScreen.showMessage(35);
            showRoundTip = false;
            return;
        }
        if (roundRunning) {
            if (delayTimer == 0) {
                updateFight(elapsed);
            } else {
                delayTimer -= elapsed;
                if (delayTimer <= 0) {
                    // On a timeout the enemy bar hits the player for a fifth of its value;
                    // otherwise a surviving player revives three entries per group 4 entry.
                    if (waitTime >= 4000) {
                        applyDamage(-(sweepPos >> 16) / 5, roundUnit);
                    } else if (playerHasEntries()) {
                        refillEntries(slotCounts[4] * 3, true);
                    }
                    if (!playerHasEntries()) {
                        GameScreen.showMessage(48);
                    } else if (waitTime >= 4000) {
                        GameScreen.showMessage(44);
                    } else {
                        // Here the enemy was wiped, and a chasing unit stops counting as marked.
                        GameScreen.showMessage(43);
                        if (unitMarked[roundUnit]) {
                            markedCount--;
                        }
                    }
                    roundRunning = false;
                }
            }
            updateIdleAnimations(elapsed, slotHitOffsets, slotTimersA, slotCounts, slotHitCounts, playerIdleFrames);
            updateIdleAnimations(elapsed, panelTimers, slotTimersB, pathCounts, slotHitCountsB, enemyIdleFrames);
            if (ambushActive) {
                updateAmbush(elapsed);
            }
            if (hitEffectActive) {
                effectTimers[0] += elapsed;
                if (effectTimers[0] >= 600) {
                    hitEffectActive = false;
                }
            }
        } else {
            endRound(roundUnit);
        }
    }

    /**
     * Leaves the round screen. If the enemy is wiped, the unit is removed (units that can act go
     * through despawnUnit, the others just die) and bonus gains winBonus. If the player
     * is wiped, the loss message is sent. Otherwise the unit is stunned for 5 s and the player is
     * put back at the centre of the last cell. The player's groups are compacted in every case.
     */
    private static void endRound(int slot) {
        state = 0;
        if (playerHasEntries()) {
            DisplayController.navigate(9, GameScreen.game);
        }
        if (!enemyHasEntries()) {
            if (!unitCanAct[slot]) {
                unitAlive[slot] = false;
            } else {
                despawnUnit(slot);
            }
            bonus += winBonus;
        } else if (!playerHasEntries()) {
            DisplayController.navigate(17, null);
        } else {
            unitStunned[slot] = true;
            unitDelays[slot] = 5000;
            playerXFixed = targetCol * mapTileWidth + tileOffsetX << 16;
            playerYFixed = targetRow * mapTileHeight + tileOffsetY << 16;
            updatePlayerCell();
            clampCamera(playerX, playerY);
        }
        loadPattern(-2);
    }

    /**
     * Advances effects start to end - 1 and returns how many moved this call. A waiting clock
     * about to cross 0 either starts the effect at a random point within half of width/height
     * around (ox, oy) or waits 0 to 599 ms more, with even chance. Once waveTime reaches duration
     * such an effect is held instead, so the count falls to 0 after all have finished. Running
     * clocks stop at 600 ms and wait again.
     */
    private static int updateEffects(int ox, int oy, int width, int height, int start, int end, int duration, int waveTime, int elapsed) {
        int active = 0;
        for (int i1 = start; i1 < end; i1++) {
            if (effectTimers[i1] <= 0 && effectTimers[i1] + elapsed > 0) {
                if (waveTime < duration) {
                    if ((random.nextInt() & 1) == 0) {
                        effectPositions[(i1 << 1) + 0] = random.nextInt() % (width >> 1) + ox;
                        effectPositions[(i1 << 1) + 1] = random.nextInt() % (height >> 1) + oy;
                        effectTimers[i1] += elapsed;
                        active++;
                    } else {
                        effectTimers[i1] = -((random.nextInt() >>> 1) % 600);
                    }
                }
            } else {
                effectTimers[i1] += elapsed;
                active++;
                if (effectTimers[i1] >= 600) {
                    effectTimers[i1] = -((random.nextInt() >>> 1) % 600);
                }
            }
        }
        return active;
    }

    /**
     * Runs the burst over the enemy group 2 sprite for 2000 ms, then hides that group's sprite,
     * and ends once no effect clock moves.
     */
    private static void updateAmbush(int elapsed) {
        sweepTime += elapsed;
        int active = updateEffects(waveDrawPos[4], waveDrawPos[5], 30, 20, 0, 21, 2000, sweepTime, elapsed);
        if (sweepTime >= 2000) {
            panelSpriteIds[2] = -1;
        }
        if (sweepTime >= 2000 && active == 0) {
            ambushActive = false;
        }
    }

    /**
     * Draws each group's sprite with its idle frame, its hit overlay, and for sprite 109 an extra
     * frame 114 while no idle animation plays; player groups first, then enemy groups.
     */
    private static void drawUnitSprites(Graphics g) {
        byte[] flags = slotHitCounts;
        int[] frames = slotSpriteIds;
        int[] poss = slotPositionsA;
        int[] timers = slotHitOffsets;
        int[] frames3 = smokeFrames;
        int[] timers2 = slotTimersA;
        int[][] frameSets = playerIdleFrames;
        for (int i0 = 0; i0 < frames.length; i0++) {
            int frame = frames[i0];
            if (frame >= 0) {
                int xPos = poss[(i0 << 1) + 0];
                int yPos = poss[(i0 << 1) + 1];
                ResourceLoader.drawSprite(xPos, yPos, frame, g);
                if (flags[i0] == 1 && timers[i0] > 0) {
                    int idx = timers[i0] / 200;
                    ResourceLoader.drawSprite(xPos, yPos, frameSets[i0][idx], g);
                }
                if (timers2[i0] > 0) {
                    ResourceLoader.drawSprite(xPos, yPos, frames3[timers2[i0] / 200], g);
                }
                if (frame == 109 && (flags[i0] == 0 || timers[i0] <= 0)) {
                    ResourceLoader.drawSprite(xPos, yPos, 114, g);
                }
            }
        }
        frames = panelSpriteIds;
        poss = waveDrawPos;
        flags = slotHitCountsB;
        timers = panelTimers;
        frames3 = fireFrames;
        frameSets = enemyIdleFrames;
        timers2 = slotTimersB;
        for (int i0 = 0; i0 < frames.length; i0++) {
            int frame = frames[i0];
            if (frame >= 0) {
                int xPos = poss[(i0 << 1) + 0];
                int yPos = poss[(i0 << 1) + 1];
                ResourceLoader.drawSprite(xPos, yPos, frame, g);
                if (flags[i0] == 1 && timers[i0] > 0) {
                    int idx = timers[i0] / 200;
                    ResourceLoader.drawSprite(xPos, yPos, frameSets[i0][idx], g);
                }
                if (timers2[i0] > 0) {
                    ResourceLoader.drawSprite(xPos, yPos, frames3[timers2[i0] / 200], g);
                }
            }
        }
    }

    /**
     * Draws effects start to end - 1 whose clocks are running, at frame clock / 200, offset by
     * (ox, oy).
     */
    private static void drawEffects(Graphics g, int ox, int oy, int start, int end) {
        for (int i7 = start; i7 < end; i7++) {
            if (effectTimers[i7] > 0) {
                int idx = effectTimers[i7] / 200;
                int[] frames;
                if (effectIsExplosion[i7]) {
                    frames = explosionFrames;
                } else {
                    frames = pickupFrames;
                }
                ResourceLoader.drawSprite(effectPositions[(i7 << 1) + 0] + ox, effectPositions[(i7 << 1) + 1] + oy, frames[idx], g);
            }
        }
    }

    /**
     * Draws one pip per entry: 111 above 1 point, 112 at 1 point, and 113 for a destroyed entry
     * (-1) while its bonuses timer lasts, or always when bonuses is null; 0 and -2 draw nothing.
     * Pips are step px apart and wrap every five to a row 5 px lower.
     */
    private static void drawGridSprites(byte[] grid, int[] offsets, int cols, int rows, int step, short[] bonuses, Graphics g) {
        for (int i1 = 0; i1 < rows; i1++) {
            int x = offsets[(i1 << 1) + 0];
            int y = offsets[(i1 << 1) + 1];
            int cx = 0;
            int cy = 0;
            int count = 0;
            for (int i2 = 0; i2 < cols; i2++) {
                int frameId;
                if (grid[i1 * cols + i2] > 1) {
                    frameId = 111;
                } else if (grid[i1 * cols + i2] == 1) {
                    frameId = 112;
                } else {
                    if (grid[i1 * cols + i2] != -1 || bonuses != null && bonuses[i1 * cols + i2] <= 0) {
                        continue;
                    }
                    frameId = 113;
                }
                ResourceLoader.drawSprite(x + cx, y + cy, frameId, g);
                count++;
                cx += step;
                if (count == 5) {
                    count = 0;
                    cx = 0;
                    cy += 5;
                }
            }
        }
    }

    /**
     * Paints the round backdrop: the tile grid, the header icon column down the centre, the 28 px
     * header band and the three centre sprites of the dial.
     */
    private static void drawBackground(Graphics g) {
        int y = 0;
        int idx = 0;
        for (int i1 = 0; i1 < gridRows; i1++) {
            int x = 0;
            for (int i2 = 0; i2 < gridCols; i2++) {
                ResourceLoader.drawSprite(x, y, toUnsigned(tileCache[idx++]), g);
                x += mapTileWidth;
            }
            y += mapTileHeight;
        }
        int ax = screenWidth >> 1;
        y = 0;
        for (int i1 = 0; i1 < headerIcons.length; i1++) {
            ResourceLoader.drawSprite(ax, y, headerIcons[i1], g);
            y += ResourceLoader.getMetric(headerIcons[i1], 3);
        }
        g.setColor(0x3b331f);
        g.fillRect(0, 14, screenWidth, 14);
        g.fillRect(0, 0, screenWidth, 1);
        g.setColor(0x534f37);
        g.fillRect(0, 1, screenWidth, 13);
        g.fillRect(0, 15, screenWidth, 1);
        g.setColor(0);
        g.fillRect(0, 28, screenWidth, 1);
        g.fillRect(0, 0, 0, 28);
        ResourceLoader.drawSprite(ax, 14, 142, g);
        ResourceLoader.drawSprite(ax, 14, 143, g);
        ResourceLoader.drawSprite(ax, 14, 144, g);
    }

    private static void drawScene(Graphics g) {
        if (!initialized) {
            return;
        }
        int ax = screenWidth >> 1;
        if (!backgroundDrawn) {
            drawBackground(g);
        } else {
            g.drawImage(offscreenImage, 0, 0, 0);
        }
        drawUnitSprites(g);
        drawGridSprites(slotStates, slotDrawPosA, 10, 5, -5, null, g);
        drawGridSprites(pathCountdowns, panelDrawPos, 30, 3, 5, hitFlashTimers, g);
        if (ambushActive) {
            drawEffects(g, 0, 0, 0, 21);
        }
        if (hitEffectActive) {
            int idx = effectTimers[0] / 200;
            ResourceLoader.drawSprite(effectPositions[0], effectPositions[1], explosionFrames[idx], g);
        }
        if (idleTimer >= 1500) {
            ResourceLoader.drawSprite(ax, 14, 145, g);
        }
        // Needle sprite on a radius of about 10 px (360 / 36) around a point 30 px left of the
        // centre: 0 degrees points right, 90 up, 180 left.
        ResourceLoader.drawSprite(ax - 30 + sinTable[(viewAngle >> 16) + 90] / 36, 14 + -sinTable[viewAngle >> 16] / 36, 146, g);
        int pathCount = computeValue((byte) 1, 0);
        if (pathCount <= 0) {
            pathCount = 1;
        }
        int barWidth;
        if (sweepPos >> 16 >= pathCount) {
            barWidth = 40;
        } else {
            // Bar fill is sweepPos / strength of 40 px, right aligned; e.g. 12 of 24 gives 20 px.
            barWidth = sweepPos / pathCount * 40 >> 16;
        }
        g.setColor(0);
        g.fillRect(ax + 10, 9, 40, 9);
        // The clip is left set here; paint resets it at the start of every frame.
        g.setClip(ax + 10 + 40 - barWidth, 9, barWidth, 9);
        for (int i1 = 0; i1 < 8; i1++) {
            ResourceLoader.drawSprite(ax + 9 + 40 - i1 * 5, 13, 147, g);
        }
    }

    /**
     * A circle compares squared distance to the radius; a rectangle spans half its width and
     * height either side of the centre; any other shape never contains a point.
     */
    private static boolean isInRange(int x, int y, int slot) {
        int px = buildingX[slot] >> 16;
        int py = buildingY[slot] >> 16;
        if (buildingShapes[slot] == 0) {
            int dx = x - px;
            int dy = y - py;
            if (dx * dx + dy * dy < buildingRadiusX[slot] * buildingRadiusX[slot]) {
                return true;
            }
        } else if (buildingShapes[slot] == 1 && x >= px - (buildingRadiusX[slot] >> 1) && x <= px + (buildingRadiusX[slot] >> 1)
                && y >= py - (buildingRadiusY[slot] >> 1) && y <= py + (buildingRadiusY[slot] >> 1)) {
            return true;
        }
        return false;
    }

    /**
     * Fires a building's effect by kind; mode is the unit that set it off, or -1 for the player, a
     * blast or a link. Then it uses up one use, arms the goal check, and applies its hide, show
     * and trigger links, the last by recursion. A kind 9 with uses left skips the links.
     */
    private static void triggerBuilding(int mode, int slot) {
        switch (buildingKinds[slot]) {
            // Goal reached: if no target remains the level is complete; otherwise gameOver with
            // countdown 1 reports a loss on the next update.
            case 0: {
                buildingActive[slot] = false;
                if (resolveTurnEnd()) {
                    return;
                }
                countdown = 1;
                gameOver = true;
            }
            break;
            // Supply: a negative count refills everything, otherwise that many damaged entries are
            // topped up; then the building rests for buildingRange ms.
            case 1: {
                if (buildingAimX[slot] < 0) {
                    loadPattern(-1);
                } else {
                    refillEntries(buildingAimX[slot], false);
                }
                buildingDelays[slot] = buildingRange[slot];
                buildingStunned[slot] = true;
                GameScreen.showMessage(68);
            }
            break;
            // Swaps the tiles under its rectangle, redraws the buffer and asks chasers to re-path
            // over the changed map.
            case 3: {
                int s0 = ((buildingX[slot] >> 16) - (buildingRadiusX[slot] >> 1)) / mapTileWidth;
                int s1 = ((buildingY[slot] >> 16) - (buildingRadiusY[slot] >> 1)) / mapTileHeight;
                int e0 = ((buildingX[slot] >> 16) + (buildingRadiusX[slot] >> 1)) / mapTileWidth;
                int e1 = ((buildingY[slot] >> 16) + (buildingRadiusY[slot] >> 1)) / mapTileHeight;
                for (int i0 = s1; i0 <= e1; i0++) {
                    for (int i2 = s0; i2 <= e0; i2++) {
                        stampTile(i2, i0);
                    }
                }
                drawVisibleTiles();
                scanPending = true;
            }
            break;
            case 4: {
                // Random point within the rectangle; (n % size) >> 1 lands within half the size
                // either side of the centre.
                int c0 = (random.nextInt() % buildingRadiusX[slot] >> 1) + (buildingX[slot] >> 16);
                int c1 = (random.nextInt() % buildingRadiusY[slot] >> 1) + (buildingY[slot] >> 16);
                int t0 = c0 / mapTileWidth;
                int t1 = c1 / mapTileHeight;
                int ax = t0 * mapTileWidth + tileOffsetX;
                int ay = t1 * mapTileHeight + tileOffsetY;
                blastAt(t0, t1);
                // Packed blast point for drawBuildings; buildingAimY restarts as the ms since this
                // blast.
                buildingAimX[slot] = ax << 16 | ay;
                buildingAimY[slot] = 0;
                // Adds to the delay already counted down to 0 or below, so the next blast comes
                // about 5000 ms later.
                buildingDelays[slot] += 5000;
                buildingStunned[slot] = true;
            }
            break;
            case 5: {
                GameScreen.showMessage(buildingRange[slot]);
            }
            break;
            case 6: {
                loadPattern(-1);
                GameScreen.showMessage(46);
            }
            break;
            case 7: {
                // Reads mode as a unit slot: it pushes step 1 with the destination, then a
                // waypoint walk (5) towards it.
                unitStepKinds[mode][++unitStepIndex[mode]] = 1;
                unitTargetX[mode] = (short) (buildingAimX[slot] >> 16);
                unitTargetY[mode] = (short) (buildingAimY[slot] >> 16);
                findPath(unitX[mode] >> 16, unitY[mode] >> 16, unitTargetX[mode], unitTargetY[mode]);
                copyPathToWaypoints(mode, unitTargetX[mode], unitTargetY[mode]);
                unitStepKinds[mode][++unitStepIndex[mode]] = 5;
            }
            break;
            case 8: {
                byte target = buildingTargetSlot[slot];
                unitVisible[target] = true;
                spawnUnit(target);
            }
            break;
            case 10: {
                countdown = 1000;
                gameOver = true;
            }
            break;
            case 11: {
                // A roll of 2 to 12 plus the group 3 entries sets a 2-second handicap. Against a
                // unit that can act, 9 or more halves the enemy side. Against one that cannot,
                // message 69 shows, and 7 or less halves the player's side while anything higher
                // halves the enemy's.
                int val = (random.nextInt() >>> 1) % 11 + 2 + slotCounts[3];
                byte target = buildingTargetSlot[slot];
                roundUnit = target;
                spawnPhase = 1;
                spawnModeA = 0;
                spawnModeB = 0;
                if (unitCanAct[target]) {
                    if (val >= 9) {
                        spawnModeB = 1;
                        spawnPhase = 0;
                    }
                } else {
                    if (val <= 7) {
                        spawnModeA = 1;
                    } else {
                        spawnModeB = 1;
                    }
                    GameScreen.showMessage(69);
                    spawnPhase = 0;
                }
                roundRequested = true;
            }
            break;
            default:
                break;
        }
        // Uses left drop by one; 0 and negative mean unlimited.
        if (buildingTimers[slot] > 0) {
            buildingTimers[slot]--;
            if (buildingTimers[slot] == 0) {
                buildingActive[slot] = false;
            }
        }
        // A goal building re-checks the level in 1000 ms.
        if (buildingEffectCount[slot] != 0) {
            countdown = 1000;
        }
        if (buildingKinds[slot] == 9 && buildingTimers[slot] > 0) {
            return;
        }
        byte[] links = buildingLinks[slot];
        int li = 0;
        int count = links[li++];
        for (int i1 = 0; i1 < count; i1++) {
            buildingVisible[links[li++]] = false;
        }
        count = links[li++];
        for (int i1 = 0; i1 < count; i1++) {
            buildingVisible[links[li++]] = true;
        }
        count = links[li++];
        for (int i1 = 0; i1 < count; i1++) {
            triggerBuilding(-1, links[li++]);
        }
    }

    /**
     * Swaps a cell's tiles in both layers through the tileSwapTable pairs, applied in order. If
     * either tile becomes 23 or 40, the patrol nodes in the cell are cut off.
     */
    private static void stampTile(int col, int row) {
        if (col < 0 || row < 0 || col >= mapCols || row >= mapRows) {
            return;
        }
        int idx = row * mapCols + col;
        int t0 = toUnsigned(terrainLayer[idx]);
        int t1 = toUnsigned(overlayLayer[idx]);
        int[] swaps = tileSwapTable;
        for (int i1 = 0; i1 < swaps.length; i1 += 2) {
            if (t0 == swaps[i1 + 0]) {
                t0 = swaps[i1 + 1];
            }
            if (t1 == swaps[i1 + 0]) {
                t1 = swaps[i1 + 1];
            }
        }
        terrainLayer[idx] = (byte) t0;
        overlayLayer[idx] = (byte) t1;
        if (t0 == 23 || t1 == 23 || t0 == 40 || t1 == 40) {
            clearUnitPaths(col, row);
        }
    }

    /**
     * Marks every patrol node in the cell invalid, together with the node before it (the last node
     * for node 0). moveUnit turns a forward patroller at an invalid node and a backward one when
     * the node behind it is invalid, so patrols stop short of the cell from both sides.
     */
    private static void clearUnitPaths(int col, int row) {
        for (int slot = 0; slot < pathTotal; slot++) {
            for (int i1 = 0; i1 < unitPathSegments[slot].length; i1++) {
                int xx = unitPathSegments[slot][i1] >> 16;
                int yy = unitPathSegments[slot][i1] & 0xffff;
                if (xx / mapTileWidth == col && yy / mapTileHeight == row) {
                    unitPathValid[slot][i1] = false;
                    if (i1 == 0) {
                        unitPathValid[slot][unitPathSegments[slot].length - 1] = false;
                    } else {
                        unitPathValid[slot][i1 - 1] = false;
                    }
                }
            }
        }
    }

    /**
     * Kind 4 advances its blast clock; any stunned building counts down until it can trigger
     * again.
     */
    private static void tickBuilding(int elapsed, int slot) {
        if (buildingKinds[slot] == 4) {
            buildingAimY[slot] += elapsed;
        }
        if (buildingStunned[slot]) {
            buildingDelays[slot] -= elapsed;
            if (buildingDelays[slot] <= 0) {
                buildingStunned[slot] = false;
            }
        }
    }

    /**
     * Draws buildings in the view, those other than kind 0 before the player and kind 0 after it
     * (topOnly). Kind 4 draws its last blast at its own blast point, at frame aimY / frameDivisor,
     * when that point is within 30 px of the screen.
     */
    private static void drawBuildings(Graphics g, boolean topOnly) {
        int offX = cameraX - halfScreenWidth;
        int offY = cameraY - halfScreenHeight;
        for (int i6 = 0; i6 < 62; i6++) {
            if (buildingActive[i6] && (!topOnly || buildingKinds[i6] == 0) && (topOnly || buildingKinds[i6] != 0)
                    && (buildingVisible[i6] || buildingKinds[i6] == 2 && buildingVariants[i6] == 3)) {
                int x = (buildingX[i6] >> 16) - offX;
                int y = (buildingY[i6] >> 16) - offY;
                switch (buildingKinds[i6]) {
                    case 0: {
                        if (!buildingOnScreen[i6]) {
                            break;
                        }
                        ResourceLoader.drawSprite(x, y, 102, g);
                        ResourceLoader.drawSprite(x, y, 89, g);
                        ResourceLoader.drawSprite(x + 7, y - 22, 86, g);
                    }
                    break;
                    case 2: {
                        if (!buildingOnScreen[i6]) {
                            break;
                        }
                        if (buildingVariants[i6] == 1) {
                            ResourceLoader.drawSprite(x, y, 91, g);
                        } else if (buildingVariants[i6] == 2) {
                            ResourceLoader.drawSprite(x, y, 90, g);
                            ResourceLoader.drawSprite(x, y, 83, g);
                        }
                    }
                    break;
                    case 4: {
                        int bx = buildingAimX[i6] >> 16;
                        int by = buildingAimX[i6] & 0xffff;
                        if (bx + 30 >= offX && bx - 30 <= offX + screenWidth && by + 30 >= offY && by - 30 <= offY + screenHeight) {
                            int frameIdx = buildingAimY[i6] / frameDivisor;
                            if (frameIdx < explosionFrameIds.length) {
                                ResourceLoader.drawSprite(bx - offX, by - offY, explosionFrameIds[frameIdx], g);
                            }
                        }
                    }
                    break;
                    case 6: {
                        if (!buildingOnScreen[i6]) {
                            break;
                        }
                        ResourceLoader.drawSprite(x, y, 88, g);
                    }
                    break;
                    default:
                        break;
                }
            }
        }
    }

    // -1: refill player slots, -2: compact player slots, otherwise load the stats of the given unit.
    private static void loadPattern(int which) {
        if (which == -1) {
            for (int i6 = 0; i6 < 5; i6++) {
                int count = 0;
                while (count < slotLimits[i6]) {
                    slotStates[i6 * 10 + count] = slotMaxLevels[i6];
                    count++;
                }
                for (; count < 10; count++) {
                    slotStates[i6 * 10 + count] = 0;
                }
            }
        } else if (which == -2) {
            // Compaction moves each live entry into the first empty place before it, e.g. {2, -1,
            // 1, 0} becomes {2, 1, -2, -2}, then recounts slotLimits from the live entries.
            for (int i6 = 0; i6 < 5; i6++) {
                for (int i7 = 0; i7 < 10; i7++) {
                    if (slotStates[i6 * 10 + i7] <= 0) {
                        int i8 = i7 + 1;
                        while (i8 < 10) {
                            if (slotStates[i6 * 10 + i8] > 0) {
                                slotStates[i6 * 10 + i7] = slotStates[i6 * 10 + i8];
                                slotStates[i6 * 10 + i8] = -2;
                                break;
                            }
                            i8++;
                        }
                    }
                }
            }
            for (int i6 = 0; i6 < 5; i6++) {
                slotLimits[i6] = 0;
                for (int i7 = 0; i7 < 10; i7++) {
                    if (slotStates[i6 * 10 + i7] > 0) {
                        slotLimits[i6]++;
                    } else {
                        slotStates[i6 * 10 + i7] = -2;
                    }
                }
            }
        } else {
            // Enemy groups come from the unit's stats, each entry at its group's starting hit
            // points.
            pathCounts[0] = unitStats[which][0];
            pathCounts[1] = unitStats[which][1];
            pathCounts[2] = unitStats[which][2];
            for (int i6 = 0; i6 < 3; i6++) {
                int count = 0;
                while (count < unitStats[which][i6]) {
                    pathCountdowns[i6 * 30 + count] = slotPathCaps[i6];
                    count++;
                }
                for (; count < 30; count++) {
                    pathCountdowns[i6 * 30 + count] = 0;
                }
            }
        }
    }

    /**
     * True while any enemy group of the round has a live entry.
     */
    private static boolean enemyHasEntries() {
        for (int i6 = 0; i6 < 3; i6++) {
            if (pathCounts[i6] > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Brings a unit into play at its start point. A despawned unit becomes visible again, while a
     * hidden one stays out. Every call after the first fires the unit's target building. A unit
     * with no appearances left dies instead, and a type 1 unit then also switches off the
     * buildings aimed at it. A patroller gets a path to its current start node.
     */
    private static void spawnUnit(int slot) {
        if (unitSpawning[slot]) {
            unitVisible[slot] = true;
            unitSpawning[slot] = false;
        }
        if (!unitVisible[slot]) {
            return;
        }
        if (unitFirstMove[slot]) {
            unitFirstMove[slot] = false;
        } else if (unitTargetIds[slot] >= 0 && buildingActive[unitTargetIds[slot]]) {
            triggerBuilding(slot, unitTargetIds[slot]);
        }
        if (unitSpawnCount[slot] == 0) {
            unitAlive[slot] = false;
            if (unitTypes[slot] == 1) {
                for (int i5 = 0; i5 < 62; i5++) {
                    if (buildingTargetSlot[i5] == slot) {
                        buildingActive[i5] = false;
                    }
                }
            }
        } else {
            unitX[slot] = unitStartX[slot];
            unitY[slot] = unitStartY[slot];
            unitAlive[slot] = true;
            unitMarked[slot] = false;
            unitPathPos[slot] = unitStartPos[slot];
            unitStepIndex[slot] = 0;
            if (unitStepKinds[slot][0] == 0) {
                int[] nodes = unitPathSegments[unitPathIds[slot]];
                int node = nodes[unitPathPos[slot]];
                int ex = node >> 16;
                int ey = node & 0xffff;
                findPath(unitX[slot] >> 16, unitY[slot] >> 16, ex, ey);
                copyPathToWaypoints(slot, ex, ey);
                unitStepIndex[slot]++;
                // Walks to the node first (5 on top of 0); moveUnit pops back to the patrol on
                // arrival.
                unitStepKinds[slot][unitStepIndex[slot]] = 5;
            }
            // A negative count stays negative, meaning no limit.
            if (unitSpawnCount[slot] > 0) {
                unitSpawnCount[slot]--;
            }
        }
    }

    /**
     * Hides the unit; update calls spawnUnit again after 2000 ms.
     */
    private static void despawnUnit(int slot) {
        unitSpawning[slot] = true;
        unitDelays[slot] = 2000;
        unitVisible[slot] = false;
    }

    // Moves a unit along its patrol path (step kind 0) or its waypoint list (step kinds 2 and 5).
    private static void moveUnit(int elapsed, int slot) {
        if (unitStunned[slot]) {
            unitDelays[slot] -= elapsed;
            if (unitDelays[slot] > 0) {
                return;
            }
            unitStunned[slot] = false;
        }
        byte stepKind = unitStepKinds[slot][unitStepIndex[slot]];
        if (stepKind == 3 || stepKind == 1) {
            return;
        }
        int rx = unitX[slot];
        int ry = unitY[slot];
        if (stepKind == 0) {
            int node = unitPathSegments[unitPathIds[slot]][unitPathPos[slot]];
            // Packed x << 16 | y becomes 16.16: masking keeps x << 16, and shifting left moves y
            // into the high half.
            rx = node & ~0xffff;
            ry = node << 16;
        } else if (stepKind == 2 || stepKind == 5) {
            rx = unitWaypoints[slot][unitWaypointIndex[slot]] & ~0xffff;
            ry = unitWaypoints[slot][unitWaypointIndex[slot]] << 16;
        }
        int dx = rx - unitX[slot] >> 16;
        int dy = ry - unitY[slot] >> 16;
        int oldX = unitX[slot];
        int dist = isqrt(dx * dx + dy * dy);
        if (dist > 0) {
            int terrain = terrainValue((unitX[slot] >> 16) / mapTileWidth, (unitY[slot] >> 16) / mapTileHeight, false);
            // Speed from the unweighted terrain value × 230/256 × 0.4; e.g. cost 100 gives 40,
            // then 35, then 14.
            int speed = (terrain * 230 >> 8) * 4 / 10;
            if (speed == 0) {
                speed++;
            }
            // Scales dx and dy so the distance covered is elapsed × 16 × speed in 16.16; e.g.
            // speed 14 over 1000 ms covers about 3.4 px.
            int step = (elapsed << 4) * speed / dist;
            int nx = unitX[slot] + dx * step;
            int ny = unitY[slot] + dy * step;
            // Clamped per axis so the unit never overshoots the target.
            if (unitX[slot] < rx && nx > rx) {
                nx = rx;
            }
            if (unitX[slot] > rx && nx < rx) {
                nx = rx;
            }
            if (unitY[slot] < ry && ny > ry) {
                ny = ry;
            }
            if (unitY[slot] > ry && ny < ry) {
                ny = ry;
            }
            unitX[slot] = nx;
            unitY[slot] = ny;
        } else {
            unitX[slot] = rx;
            unitY[slot] = ry;
        }
        if (unitX[slot] < oldX) {
            unitFacingLeft[slot] = true;
        } else if (unitX[slot] > oldX) {
            unitFacingLeft[slot] = false;
        }
        if (unitX[slot] != rx || unitY[slot] != ry) {
            return;
        }
        // Patrol node reached: turn around if the way ahead is cut, then step to the next node,
        // wrapping at either end, or with bit 4 stop and make this spot home.
        if (stepKind == 0) {
            if ((unitPathFlags[slot] & 1) != 0) {
                if (!unitPathValid[unitPathIds[slot]][unitPathPos[slot]]) {
                    unitPathFlags[slot] &= ~1;
                    unitPathFlags[slot] |= 2;
                }
            } else {
                int prev = unitPathPos[slot] - 1;
                if (prev < 0) {
                    prev = unitPathSegments[unitPathIds[slot]].length - 1;
                }
                if (!unitPathValid[unitPathIds[slot]][prev]) {
                    unitPathFlags[slot] &= ~2;
                    unitPathFlags[slot] |= 1;
                }
            }
            if ((unitPathFlags[slot] & 1) != 0) {
                unitPathPos[slot]++;
                if (unitPathPos[slot] >= unitPathSegments[unitPathIds[slot]].length) {
                    if ((unitPathFlags[slot] & 4) != 0) {
                        unitStepIndex[slot] = 0;
                        unitStepKinds[slot][0] = 3;
                        unitHomeX[slot] = (short) (unitX[slot] >> 16);
                        unitHomeY[slot] = (short) (unitY[slot] >> 16);
                        return;
                    }
                    unitPathPos[slot] = 0;
                }
            } else {
                unitPathPos[slot]--;
                if (unitPathPos[slot] < 0) {
                    if ((unitPathFlags[slot] & 4) != 0) {
                        unitStepIndex[slot] = 0;
                        unitStepKinds[slot][0] = 3;
                        unitHomeX[slot] = (short) (unitX[slot] >> 16);
                        unitHomeY[slot] = (short) (unitY[slot] >> 16);
                        return;
                    }
                    unitPathPos[slot] = (byte) (unitPathSegments[unitPathIds[slot]].length - 1);
                }
            }
        } else if (stepKind == 2) {
            // Chase: at the end of the waypoints, path to the player again.
            unitWaypointIndex[slot]++;
            if (unitWaypointIndex[slot] >= unitWaypointCount[slot]) {
                findPath(unitX[slot] >> 16, unitY[slot] >> 16, playerX, playerY);
                copyPathToWaypoints(slot, playerX, playerY);
            }
        } else if (stepKind == 5) {
            // Return walk: at the end, pop to the step below and, if the unit is not there yet,
            // path again. Arriving for step 1 leaves step kind 3 at the bottom of the stack.
            unitWaypointIndex[slot]++;
            if (unitWaypointIndex[slot] >= unitWaypointCount[slot]) {
                int destX;
                int destY;
                if (unitStepKinds[slot][--unitStepIndex[slot]] == 0) {
                    int node = unitPathSegments[unitPathIds[slot]][unitPathPos[slot]];
                    destX = node >> 16;
                    destY = node & 0xffff;
                } else if (unitStepKinds[slot][unitStepIndex[slot]] == 3) {
                    destX = unitHomeX[slot];
                    destY = unitHomeY[slot];
                } else {
                    destX = unitTargetX[slot];
                    destY = unitTargetY[slot];
                }
                if (destX != unitX[slot] >> 16 || destY != unitY[slot] >> 16) {
                    findPath(unitX[slot] >> 16, unitY[slot] >> 16, destX, destY);
                    copyPathToWaypoints(slot, destX, destY);
                    unitStepKinds[slot][++unitStepIndex[slot]] = 5;
                    return;
                }
                if (unitStepKinds[slot][unitStepIndex[slot]] == 1) {
                    unitStepIndex[slot] = 0;
                    unitStepKinds[slot][0] = 3;
                }
            }
        }
    }

    // Starts chasing (px, py) when closer than detectRange; gives up and returns when farther than loseRange.
    private static void notifyNearby(int px, int py, int detectRange, int loseRange, int slot) {
        if (unitStunned[slot]) {
            return;
        }
        byte stepKind = unitStepKinds[slot][unitStepIndex[slot]];
        if (stepKind == 4) {
            return;
        }
        int ux = unitX[slot] >> 16;
        int uy = unitY[slot] >> 16;
        int dx = px - ux;
        int dy = py - uy;
        int dist = dx * dx + dy * dy;
        // A chaser farther than loseRange (compared squared) gives up. It is unmarked, the 2 and
        // any 5s under it are popped, and a path back to the patrol node, the kind 7 target or
        // home is pushed as a 5.
        if (stepKind == 2) {
            if (dist > loseRange * loseRange) {
                unitMarked[slot] = false;
                markedCount--;
                if (markedCount == 0) {
                    GameScreen.showMessage(122);
                }
                unitStepIndex[slot]--;
                byte prev;
                for (prev = unitStepKinds[slot][unitStepIndex[slot]]; prev == 5; prev = unitStepKinds[slot][unitStepIndex[slot]]) {
                    unitStepIndex[slot]--;
                }
                int gx;
                int gy;
                if (prev == 0) {
                    int node = unitPathSegments[unitPathIds[slot]][unitPathPos[slot]];
                    gx = node >> 16;
                    gy = node & 0xffff;
                } else if (prev == 1) {
                    gx = unitTargetX[slot];
                    gy = unitTargetY[slot];
                } else {
                    gx = unitHomeX[slot];
                    gy = unitHomeY[slot];
                }
                findPath(ux, uy, gx, gy);
                copyPathToWaypoints(slot, gx, gy);
                unitStepKinds[slot][++unitStepIndex[slot]] = 5;
            }
            return;
        }
        if (detectRange < 0) {
            return;
        }
        // Within detectRange, compared squared: push a chase, mark the unit and path to the
        // player.
        if (dist < detectRange * detectRange) {
            unitStepKinds[slot][++unitStepIndex[slot]] = 2;
            unitMarked[slot] = true;
            markedCount++;
            findPath(ux, uy, px, py);
            copyPathToWaypoints(slot, px, py);
        }
    }
}
