/*
 * Holds one enemy actor decoded from a fixed-size record in GameCanvas.spriteData, with its sprite
 * loaded from the stage pack or the core pack. setAction changes state only once the current
 * state's duration has passed, and update advances the state clock. When a state ends, update
 * undoes the leap push, removes a knocked-back enemy and may spawn an item; during state 6 it
 * picks attack patterns from the hero's rage. draw turns mode, action, facing and frame into a
 * sheet index, then draws the shadow, health bar, body, effects, stars and arrow, and sets the hit
 * points read through hitXs and hitYs. steer, moveDirection and turnTo move the enemy and set its
 * facing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * update writes stateTime, action, attackTimer, jumpOffset, hitLanded and pushCount, and draw
 * reads them to choose frames and effects. draw in turn writes frame, tableIndex, effectType, tick
 * and the hit points, which update and moveDirection then read. A change to one of these methods
 * therefore shows up in the other.
 */
public final class Enemy {

    int level;
    int experience;
    int gold = 300;

    /**
     * Decoded from the record as an unsigned 16-bit value. For modes 2 and 3, draw makes the
     * health bar hp * 20 / maxHp pixels wide.
     */
    int hp;
    /**
     * Divisor of the health bar width in draw, so it must not be 0 for modes 2 and 3.
     */
    int maxHp;
    /**
     * update clears it when an attack state (6) runs out.
     */
    int rage = 0;
    int maxRage = 150;
    int energy = 100;
    int maxEnergy = 100;
    /**
     * Decoded from the record as an unsigned 16-bit value, so it ranges from 0 to 65535.
     */
    int attack;
    int defense;
    int grade = 70;
    int item1;
    int item2;
    int item3;
    int item4;
    int item5;
    int item6;
    /**
     * Actor id from the constructor. update passes it to removeActor at the end of the knockback,
     * and id 0 makes update call applyDamage on every tick.
     */
    int id;
    /**
     * Also the record index the constructor reads from. In mode 3 it picks the sheet tables (2, 3,
     * 4, 5 or 15). Types 4, 5 and 15 fire a projectile in state 1, and type 12 has its own idle
     * frame, death spawn and no rage reward.
     */
    int typeId;

    /**
     * Name of the script loaded from the stage pack when a knockback ends. It is null when the
     * record's name field is blank.
     */
    private String deathScript;

    /**
     * reset sets both flags true. collidable gates contains and containsPoint, so a false value
     * makes both return false for any point.
     */
    boolean movable;
    boolean collidable;

    int inputMode;

    boolean needsScaling = true;
    boolean deathHandled = false;

    private boolean attackEnabled = true; // cleared once the knockback has run its course

    boolean hit = false;
    int damageTaken = 0;

    boolean charging = false; // true while an arrow is in flight
    int effectX = 0;
    int effectY = 0;
    int chargeDir = 0; // arrow direction, 1 to 8
    private int effectStep = 6; // amount the arrow moves per frame

    private int skinIndex = 0; // frame shown by type 12 when idle

    int jumpOffset = 0; // vertical draw offset during the leap attack

    private int attackTimer = 0; // timer for the leap attack

    private boolean hitLanded = false; // set once the leap has landed

    private int pushCount = 0; // net map shift of the push, undone step by step

    boolean canSpawn = true; // the leap projectile is spawned only once

    boolean triggered = false; // once set, no further projectile is spawned

    /**
     * Frame size from the record. Mode 0 splits the sprite into frames of this size, and the arrow
     * projectile in update spawns at the centre of width by height.
     */
    int width;
    int height;
    /**
     * Movement step in pixels from the record. In mode 1, draw overwrites it per attack action, so
     * steer and moveDirection use the last value draw set.
     */
    int step;

    /**
     * Set only when the record's flag byte is exactly 1; any other value leaves it false.
     */
    public boolean talkable;

    /**
     * Drawing mode from the record. 0 draws a whole frame from frames; 1, 2 and 3 draw a clipped
     * rectangle of sprite chosen from the sheet tables.
     */
    int mode;
    /**
     * turnTo fills both entries for diagonal codes 5 to 8 and leaves them unchanged for 1 to 4.
     */
    byte[] diagonalDirs = new byte[2];
    /**
     * When above 4, steer and moveDirection halve the vertical step but keep the full horizontal
     * step.
     */
    int moveDir;
    private String imagePath; //The string for our actual sprite image, for drawing.
    String script;
    /**
     * Accumulated offset that steer keeps inside 0 to its width argument. slideY works the same
     * way against the height argument.
     */
    int slideX;
    int slideY;
    /**
     * Map coordinates. draw adds mapX and mapY to get the screen position, while hitXs and hitYs
     * stay in map coordinates.
     */
    int x;
    int y;
    /**
     * Only 0 or 1 is valid here, because every sequence in draw has two entries. setAction resets
     * it to 0.
     */
    int frame; //The current animating sprite.
    /**
     * 1 to 4 are up, right, down and left, as the knockback cases in draw label them; 5 to 8 come
     * from diagonal codes. The leap spawn indexes attackOffsetX with facing - 1, so facing must be
     * 1 to 4 there.
     */
    byte facing; //The direction we are facing in;
    private Image sprite;
    private Image[] frames;
    private int cooldownA;
    private int cooldownB;
    /**
     * Collision box relative to x and y. The constructor shifts it up by 4 and makes it 2 taller;
     * it also places the shadow and the foot tile used for spawns.
     */
    int boxX;
    int boxY;
    int boxW;
    int boxH;
    /**
     * Incremented on each draw and reset by setAction. Its parity alternates the light and plate
     * effects, the leap push direction and the idle frame step in moveDirection.
     */
    long tick;
    private int prevX;
    private int prevY;
    /**
     * setAction starts it at -15 or -25. While the hero is in state 6, update subtracts 5 per
     * call; otherwise it adds 5 until 300 ms, then sets it to 0. draw adds it to the body's
     * vertical position.
     */
    private int bounce = 0; // vertical offset of the knockback
    private int timeout = 2000;
    private int readPos; // read cursor into GameCanvas.spriteData while the record decoder walks a record
    private PakFile spriteBank; // pack that supplies imagePath

    //SPRITE SHEET if mode is 1 (based on facing):
    //Table A: X-positions of sprites.
    //Table B: Y-positions of sprites
    //Table C: widths of sprites
    //Table D: heights of sprites

    private static short[] modeOneTableA = {0, 24, 48, 66, 114, 135, 0, 29, 67, 100, 134, 0, 40, 73, 107, 0, 26, 60, 96, 125, 0, 23, 56, 88, 122, 0, 33, 58, 96, 0, 29, 58, 96};
    /**
     * Each of the six mode 1 tables holds 33 entries. draw sets tableIndex to a 1-based sequence
     * value minus one, and those sequence values run from 1 to 33.
     */
    private static short[] modeOneTableB = {0, 0, 0, 0, 0, 0, 43, 45, 41, 44, 44, 82, 81, 81, 82, 119, 120, 118, 121, 122, 156, 158, 158, 158, 162, 195, 195, 195, 195, 228, 252, 227, 230};
    private static short[] modeOneTableC = {24, 23, 18, 48, 21, 20, 29, 38, 33, 32, 23, 40, 33, 34, 40, 26, 34, 35, 29, 26, 23, 32, 32, 34, 36, 33, 25, 38, 62, 28, 27, 38, 61};
    private static short[] modeOneTableD = {44, 44, 45, 39, 44, 44, 39, 36, 37, 37, 38, 37, 35, 37, 39, 36, 38, 33, 35, 36, 38, 37, 34, 37, 33, 33, 57, 32, 35, 36, 36, 32, 35};
    /*SHEET SHIFTING, counted from what's listed above*/
    private static short[] modeOneOffsetX = {0, 0, 3, -24, 3, 4, 3, 2, -9, -4, 3, -16, -10, -11, 0, -5, 1, 0, -5, 3, -2, -4, 1, 2, -11, 0, -1, 0, -24, -1, -3, -12, -11};
    private static short[] modeOneOffsetY = {-7, -7, -9, -1, -8, -8, 2, 0, -1, 5, -3, 0, 1, -2, 1, 0, 0, 2, 1, -1, -2, 5, 1, -1, 3, 2, -6, 4, -1, 3, -6, 3, -1};

    //Source rectangles of the attack effect in the light image, indexed by effectType.
    private static short[] spriteSrcX = {0, 47, 103, 50, 0, 51, 95, 0, 45, 92, 1, 82, 0, 0, 0, 0};
    /**
     * Rows 0 to 15 are chosen by effectType, which mode 1 sets to a value from 1 to 15.
     */
    private static short[] spriteSrcY = {0, 0, 0, 19, 32, 38, 29, 78, 90, 75, 129, 132, 0, 0, 0, 0};
    private static short[] spriteW = {47, 56, 45, 45, 50, 42, 52, 45, 38, 42, 44, 44, 0, 0, 0, 0};
    private static short[] spriteH = {32, 19, 29, 19, 46, 52, 46, 51, 52, 57, 29, 48, 0, 0, 0, 0};
    //Draw offsets of the attack effect relative to the body.
    private static short[] spriteDx = {0, -13, -15, 3, -15, -15, -25, -8, -16, -9, 10, -9, 0, 0, 0, 0};
    /**
     * Used both for where the light effect is drawn and for where the attack hit points sit.
     */
    private static short[] spriteDy = {0, 13, -6, 3, -22, -5, 4, -9, -15, -6, 10, 1, 0, 0, 0, 0};
    //Source rectangles in the plate image, indexed by effectType.
    private static short[] shadowSrcX = {1, 0, 74, 4, 164, 0, 50, 102, 59, 119, 11, 0, 171, 171, 171, 171};
    /**
     * Source rectangles for the plate image. draw uses them for the landing of the leap and, on
     * even ticks, for the other attack actions.
     */
    private static short[] shadowSrcY = {1, 0, 0, 4, 0, 29, 90, 85, 31, 0, 11, 90, 50, 50, 50, 50};
    private static short[] shadowW = {1, 73, 45, 4, 62, 56, 53, 46, 48, 44, 11, 49, 48, 48, 48, 48};
    private static short[] shadowH = {1, 28, 30, 4, 50, 59, 50, 54, 52, 59, 11, 52, 98, 98, 98, 98};
    /*Draw offsets of the landing effect.*/
    private static short[] hitDx = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, -23, -10, -44, 25};
    /**
     * Entries 12 to 15 belong to the leap's effect types; draw uses them for the landing plate and
     * its hit points.
     */
    private static short[] hitDy = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, -92, -41, -49, -49};
    /*Projectile spawn offsets, indexed by facing - 1 (up, right, down, left)*/
    private static short[] attackOffsetX = {14, -29, -6, 64};
    /**
     * Example for facing 2: the projectile spawns 29 pixels left of and 36 below the offset body
     * position, before the fixed -7 and -32 that update applies.
     */
    private static short[] attackOffsetY = {52, 36, -7, 36};

    /*SPRITE SHEET if mode is 2 (based on facing)*/
    private static short[] modeTwoTableA = {0, 24, 50, 81, 0, 26, 54, 85, 0, 26, 65, 89, 0, 31, 62, 62};
    /**
     * The mode 2 tables hold 16 entries each; the highest index draw produces is 15, from sequence
     * value 16.
     */
    private static short[] modeTwoTableB = {0, 0, 0, 0, 33, 34, 34, 34, 65, 68, 67, 66, 97, 97, 97, 117};
    private static short[] modeTwoTableC = {25, 26, 31, 31, 26, 26, 29, 28, 26, 38, 24, 25, 31, 31, 37, 29};
    private static short[] modeTwoTableD = {33, 33, 34, 33, 32, 34, 33, 32, 32, 20, 30, 31, 34, 34, 20, 34};
    /*SHEET SHIFTING, counted from what's listed above*/
    private static short[] modeTwoOffsetX = {-2, -2, -11, -11, 2, 2, -9, 6, -8, -9, 0, 3, 4, 3, -3, 5};
    /**
     * Vertical draw shift per mode 2 sheet entry. The larger values of 19 to 23 line up with
     * entries that have short heights of 20 to 31.
     */
    private static short[] modeTwoOffsetY = {4, 4, 4, 4, 5, 4, 3, 5, 5, 23, 21, 19, 4, 3, 23, 4};

    //Sprite sheets for mode 3, one set per typeId.
    private static short[] typeTwoTableA = {0, 18, 36, 59, 83, 100, 117, 0, 19, 40, 64, 88, 0, 38, 64, 90, 114, 0, 39, 69,};
    /**
     * Every mode 3 table holds 20 entries, and draw reaches index 19 through sequence value 20. A
     * mode 3 typeId other than 2, 3, 4, 5 or 15 leaves draw with its zero-filled default arrays.
     */
    private static short[] typeTwoTableB = {0, 0, 0, 0, 0, 0, 0, 35, 33, 33, 36, 36, 76, 75, 75, 68, 68, 107, 106, 105};
    private static short[] typeTwoTableC = {17, 17, 23, 24, 16, 16, 29, 19, 20, 24, 23, 23, 38, 26, 25, 24, 23, 38, 29, 19,};
    private static short[] typeTwoTableD = {33, 33, 33, 36, 33, 32, 37, 36, 43, 33, 36, 32, 20, 31, 29, 36, 33, 20, 37, 36,};
    private static short[] typeTwoOffsetX = {5, 2, -3, -4, 4, 5, 1, 4, 0, 6, 5, -4, -6, -3, 3, 4, 4, -4, -6, 2,};
    private static short[] typeTwoOffsetY = {4, 4, 2, 2, 2, 5, -1, 4, -7, 4, 1, 5, 21, 20, 20, 2, 2, 21, -1, 4,};
    /**
     * Sheet rectangles for typeId 3 in mode 3.
     */
    private static short[] typeThreeTableA = {0, 20, 38, 57, 82, 105, 0, 31, 56, 69, 83, 97, 0, 39, 64, 88, 0, 25, 64, 95};
    private static short[] typeThreeTableB = {0, 0, 0, 0, 0, 0, 36, 36, 34, 34, 36, 36, 78, 78, 77, 77, 97, 107, 113, 113};
    private static short[] typeThreeTableC = {19, 17, 19, 25, 23, 23, 31, 24, 12, 13, 13, 21, 39, 24, 24, 19, 25, 39, 31, 24};
    private static short[] typeThreeTableD = {33, 36, 36, 31, 35, 35, 35, 35, 39, 38, 41, 36, 19, 29, 32, 36, 31, 19, 35, 35};
    private static short[] typeThreeOffsetX = {0, 5, 2, 0, 2, 3, -9, -2, 6, 6, 7, 2, -6, 0, 1, 3, -4, -6, 2, 2};
    private static short[] typeThreeOffsetY = {3, 3, 2, 5, 2, 2, 2, 2, 0, 0, -5, 1, 22, 20, 19, 1, 5, 22, 1, 1};

    /**
     * Sheet rectangles for typeId 4 in mode 3.
     */
    private static short[] typeFourTableA = {0, 26, 52, 76, 0, 17, 37, 56, 85, 0, 30, 60, 0, 40, 69, 0, 29, 56, 0, 19};
    private static short[] typeFourTableB = {0, 0, 0, 0, 37, 37, 36, 36, 37, 76, 77, 76, 115, 115, 111, 146, 146, 155, 183, 183};
    private static short[] typeFourTableC = {26, 26, 24, 29, 17, 20, 19, 25, 20, 26, 26, 28, 40, 27, 27, 29, 24, 40, 19, 25};
    private static short[] typeFourTableD = {34, 32, 36, 37, 33, 35, 41, 42, 44, 36, 38, 35, 21, 31, 34, 37, 36, 21, 41, 43};
    private static short[] typeFourOffsetX = {4, 3, -2, -7, 4, 1, 5, -1, 0, 5, 5, -8, -7, -4, 2, 3, 3, -2, 1, 1};
    private static short[] typeFourOffsetY = {3, 5, -1, 0, 3, 1, -5, 2, -8, 2, -1, 3, 20, 18, 15, 1, -1, 19, -5, 2};

    /**
     * Sheet rectangles for typeId 5 in mode 3.
     */
    private static short[] typeFiveTableA = {0, 35, 69, 105, 141, 0, 33, 64, 103, 132, 0, 36, 67, 108, 0, 39, 75, 110, 0, 31};
    private static short[] typeFiveTableB = {0, 0, 0, 0, 0, 38, 38, 38, 38, 38, 87, 87, 87, 87, 125, 125, 125, 125, 163, 171};
    private static short[] typeFiveTableC = {34, 33, 35, 35, 33, 32, 31, 39, 29, 30, 35, 31, 40, 33, 38, 35, 35, 40, 31, 38};
    private static short[] typeFiveTableD = {36, 38, 37, 38, 37, 38, 47, 39, 49, 35, 37, 38, 30, 38, 31, 35, 37, 30, 47, 39};
    private static short[] typeFiveOffsetX = {-1, 2, -11, -14, -9, -9, 3, -16, 4, -11, -15, 4, -5, 2, -14, 4, 0, -9, -9, 2};
    private static short[] typeFiveOffsetY = {1, -1, 0, -1, 0, 0, -11, 4, -13, 1, 0, -2, 14, 8, 17, 0, 0, 13, -12, 3};

    /**
     * Sheet rectangles for typeId 15 in mode 3.
     */
    private static short[] bossTableA = {0, 37, 74, 110, 0, 38, 76, 108, 0, 25, 62, 87, 0, 40, 76, 116, 0, 36, 76, 110};
    private static short[] bossTableB = {0, 0, 0, 0, 36, 35, 35, 39, 77, 86, 84, 84, 128, 125, 124, 120, 158, 163, 152, 158};
    private static short[] bossTableC = {37, 36, 36, 36, 37, 37, 32, 39, 25, 37, 24, 39, 39, 36, 39, 36, 36, 39, 32, 39};
    private static short[] bossTableD = {36, 36, 35, 38, 39, 39, 48, 38, 50, 39, 38, 33, 28, 35, 28, 37, 35, 28, 48, 38};
    private static short[] bossOffsetX = {3, 0, -16, -14, -13, -13, 4, -17, 3, -14, -3, 5, -3, 1, -15, 2, 2, -5, -11, 2};
    private static short[] bossOffsetY = {-1, -2, 1, 1, -1, -1, -12, 4, -15, 6, -2, 3, 18, 8, 17, 0, 0, 17, -12, 4};

    //Offsets of the three stars drawn during action 2.
    private static byte[][] effectDx = {{5, 24, 33}, {28, 27, 18}, {21, 7, -2}, {3, 17, 27}};
    /**
     * Rows are chosen by starRow (0 to 3), which draw sets per facing for action 2. Each row
     * places three 14-pixel stars relative to the effect position.
     */
    private static byte[][] effectDy = {{0, 3, 19}, {10, 27, 41}, {0, 8, 22}, {0, 8, 22}};

    //Hit point offsets of the attack, five points per effectType.
    private static short[][] hitPointsX = {{3, 11, 28, 46, 25}, {5, 1, 21, 52, 29}, {2, 9, 27, 44, 22}, {11, 0, 19, 44, 21}, {0, 10, 30, 50, 23}, {40, 4, 2, 31, 21}, {0, 10, 28, 52, 21}, {1, 19, 41, 35, 23}, {35, 5, 7, 11, 27}, {26, 41, 19, 0, 17}, {1, 14, 44, 33, 12}, {2, 8, 33, 44, 15}, {26, 0, 12, 35, 48}, {26, 0, 12, 35, 48}, {26, 0, 12, 35, 48}, {26, 0, 12, 35, 48}};
    /**
     * Each of the 16 rows holds five points, matching the five entries of hitXs and hitYs.
     */
    private static short[][] hitPointsY = {{16, 8, 0, 6, 12}, {1, 11, 19, 8, 6}, {16, 6, 0, 11, 15}, {1, 10, 19, 16, 7}, {38, 8, 0, 7, 20}, {6, 9, 39, 52, 28}, {15, 37, 46, 36, 24}, {9, 0, 13, 48, 24}, {2, 15, 49, 39, 17}, {1, 25, 57, 42, 29}, {18, 2, 16, 10, 23}, {13, 28, 46, 38, 25}, {62, 80, 99, 99, 80}, {62, 80, 99, 99, 80}, {62, 80, 99, 99, 80}, {62, 80, 99, 99, 80}};

    /**
     * Indexes stateDurations, so it must stay between 0 and 7. setAction, update and resetAction
     * are the methods that change it.
     */
    public byte state = 0;
    /**
     * The animation draw plays. It equals state after setAction, but during state 6 update
     * overwrites it on every call with the chosen attack pattern (0, 1, 2, 3 or 5).
     */
    public byte action = 0;
    /**
     * Milliseconds spent in the current state. update adds frameDelay, and setAction resets it to
     * 0.
     */
    int stateTime;
    /**
     * Duration in milliseconds per state. State 4 lasts 9999999 ms, so only resetAction ends it.
     * The leap's phases are thirds of entry 5 (800): 266 and 533.
     */
    private int[] stateDurations = {0, 400, 800, 800, 9999999, 800, 5000, 1000};


    int actionTimer = 0;

    /**
     * Set by draw before the body is drawn. When no case matches the action and facing, it keeps
     * its previous value.
     */
    private int tableIndex = 0;

    /**
     * Chosen by draw for mode 1 attacks. It indexes the effect, plate, landing and hit point
     * tables, all of which have 16 rows.
     */
    private int effectType = 0;

    /**
     * Five attack hit points in map coordinates, with no mapX or mapY added. draw rewrites them
     * only on attack frames, so between those frames they keep their last values.
     */
    public int[] hitXs = new int[5];
    public int[] hitYs = new int[5];

    // reads one fixed-size record out of GameCanvas.spriteData and decodes its fields via the shared cursor
    public Enemy(int recordIndex, int actorId, boolean reloading) {
        // The record index doubles as the type id, so each type has exactly one record.
        typeId = recordIndex;
        id = actorId;
        // Records are laid out back to back after a two-byte header, so record n starts at 2 + n *
        // stride. Every read below advances readPos, so the order of the reads is the record
        // format and must not be changed.
        readPos = 2 + recordIndex * GameCanvas.stride;
        // This byte is read only to move the cursor past it.
        readByte();
        mode = readByte();
        // Each short is an unsigned big-endian pair, so hp starts from the record and is not tied
        // to maxHp.
        hp = readShort();
        maxHp = readShort();
        attack = readShort();
        defense = readShort();
        // Read as signed bytes, so record values above 127 come out negative.
        width = readByte();
        height = readByte();
        // Two bytes skipped to keep the cursor aligned with the record format.
        readByte();
        readByte();
        step = readByte();
        if (readByte() == 1) talkable = true;
        boxX = readByte();
        boxY = readByte();
        boxW = readByte();
        boxH = readByte();
        // Example: a record box at 10 with height 12 becomes 6 with height 14.
        boxY -= 4;
        boxH += 2;
        // Each name takes 8 bytes and becomes a "/"-prefixed path, or null when blank.
        imagePath = readName();
        script = readName();
        deathScript = readName();
        // use the stage pack when it holds the image, else the core pack
        if (GameCanvas.stagePak != null && GameCanvas.stagePak.indexOfEntry(imagePath) >= 0) {
            spriteBank = GameCanvas.stagePak;
        } else {
            spriteBank = GameCanvas.corePak;
        }
        // The reloading flag goes straight to GameCanvas.cachedImage along with the chosen pack.
        sprite = GameCanvas.cachedImage(spriteBank, imagePath, reloading);
        // Only mode 0 needs the split frames. The other modes clip rectangles from the whole
        // sprite using the static tables.
        if (mode == 0) frames = GameCanvas.splitFrames(sprite, width, height, -1);
        // Puts the enemy at 0,0 facing 1, so the position has to be set after construction.
        reset();
    }

    /**
     * Returns the raw signed byte and advances the shared cursor by one.
     */
    private byte readByte() {
        byte value = GameCanvas.spriteData[readPos];
        readPos++;
        return value;
    }

    /**
     * The & 255 masks stop sign extension. Example: bytes 1 and 44 give 256 + 44 = 300, and bytes
     * -1 and -1 give 65535 rather than -1.
     */
    private int readShort() {
        int hi = GameCanvas.spriteData[readPos];
        readPos++;
        int lo = GameCanvas.spriteData[readPos];
        readPos++;
        return (hi & 255) << 8 | lo & 255;
    }

    /**
     * Reads a fixed 8-byte field with the platform default charset and trims the padding. Example:
     * "abc" followed by five spaces gives "/abc", and an all-space field gives null.
     */
    private String readName() {
        String name = new String(GameCanvas.spriteData, readPos, 8);
        readPos += 8;
        name = name.trim();
        return name.length() > 0 ? new StringBuffer().append("/").append(name).toString() : null;
    }

    // resets position, facing and flags to their starting values
    public final void reset() {
        // Leaves state, action, stateTime, hp and the attack fields unchanged; only position,
        // slide, facing, flags and the two cooldowns are reset.
        y = 0;
        x = 0;
        slideY = 0;
        slideX = 0;
        facing = 1;
        collidable = true;
        movable = true;
        cooldownA = 200;
        cooldownB = 200;
    }

    // plays the sound of an attack action
    private static void playSound(byte action) {
        switch (action) {
            case 1:
                GameCanvas.chopSound.start();
                break;
            case 2:
                GameCanvas.raiseSound.start();
                break;
            case 3:
                GameCanvas.sweepSound.start();
                break;
            case 5:
                GameCanvas.leapSound.start();
                break;
        }
    }

    // switches to a new state once the current one has run its duration
    public final boolean setAction(byte newState) {
        // No change happens until the current state's duration has passed. For example, after
        // entering state 1 a new setAction fails until stateTime reaches 400.
        if (stateTime >= stateDurations[state]) {
            state = newState;
            action = newState;
            stateTime = 0;
            tick = 0;
            frame = 0;
            jumpOffset = 0;

            // Only mode 1 enemies play a sound, and only when saveFlags[0] is 1.
            if (mode == 1 && GameCanvas.saveFlags[0] == 1) {
                playSound(newState);
            }

            if (state == 6) { //Attack.
                // Restarts the leap clock so a new attack begins its rise from zero.
                attackTimer = 0;
            }

            if (state == 7) {
                // Knockback starts higher (-25) unless the hero is in state 6. Example: at +5 per
                // update, -25 returns to 0 after five updates.
                if (GameCanvas.hero.state == 6) {
                    bounce = -15;
                } else {
                    bounce = -25;
                }

                //Type 12 switches to its second idle frame.
                if (typeId == 12) {
                    skinIndex = 1;
                }

            }
            return true;
        } else {
            return false;
        }
    }

    // advances the state timers, ends finished states and runs the attack patterns
    public final void update() {
        // Both clocks move by the frame delay, so all state durations are in the same units as
        // GameCanvas.frameDelay.
        stateTime += GameCanvas.frameDelay;
        timeout += GameCanvas.frameDelay;

        if (id == 0) {
            // The actor with id 0 calls applyDamage on every update, whatever its state.
            MainMidlet.gameScreen.applyDamage();
        }

        if (stateTime >= stateDurations[state]) {
            //End of the attack: undo the push and reset the leap.
            if (state == 6) {
                rage = 0;
                attackTimer = 0;
                hitLanded = false;
                jumpOffset = 0;
                // Only one 10-pixel step of the push is undone here, moving pushCount one step
                // toward 0.
                if (pushCount > 0) {
                    MainMidlet.gameScreen.mapOffsetY -= 10;
                    pushCount--;
                } else if (pushCount < 0) {
                    MainMidlet.gameScreen.mapOffsetY += 10;
                    pushCount++;
                }

                //The end of the special swaps the darker tiles back for the plain ones.
                if (MainMidlet.gameScreen.tintedTilesShown) {
                    MainMidlet.gameScreen.tiles = MainMidlet.gameScreen.plainTiles;
                    MainMidlet.gameScreen.buildMapCache();
                    MainMidlet.gameScreen.tintedTilesShown = false;
                }
            }

            //End of the knockback: the enemy is removed and may leave a spawn behind.
            if (state == 7 && (mode != 0 || (mode == 0 && typeId == 12))) {
                MainMidlet.gameScreen.removeActor(this.id);
                if (deathScript != null) MainMidlet.gameScreen.loadScript(GameCanvas.stagePak, deathScript);


                // No rage is added while the hero is itself in state 6.
                if (GameCanvas.hero.state != 6) {

                    //type 12 gives no rage on death.
                    if (typeId != 12) {
                        GameCanvas.addRage(10);
                    }

                }

                // This finds the tile under the feet. The +6 matches the shadow offset used in
                // draw(). For example, x 100 with boxX 4 and tileWidth 16 gives column 6.
                int footCol = (x + boxX) / MainMidlet.gameScreen.tileWidth;
                int footRow = (y + boxY + 6) / MainMidlet.gameScreen.tileHeight;
                // Row-major index into the tile map. Example: footRow 3 in a 20-column map with
                // footCol 6 gives 66.
                int offset = (footRow * MainMidlet.gameScreen.mapCols) + footCol;
                if (MainMidlet.gameScreen.isWalkable(offset)) {
                    //Type 12 always tries a spawn, the others only one time in three.
                    if (typeId == 12) {
                        // nextInt() can be negative, so % 10 ranges from -9 to 9 and every
                        // negative result passes the <= 4 test. Each else-if draws a fresh number,
                        // and since % 10 never exceeds 9, the last branch always spawns when
                        // reached.
                        if (GameCanvas.rng.nextInt() % 10 <= 4) {
                            MainMidlet.gameScreen.spawnActor(8, 1, footCol, footRow, false);
                        } else if (GameCanvas.rng.nextInt() % 10 <= 7) {
                            MainMidlet.gameScreen.spawnActor(6, 1, footCol, footRow, false);
                        } else if (GameCanvas.rng.nextInt() % 10 <= 9) {
                            MainMidlet.gameScreen.spawnActor(7, 1, footCol, footRow, false);
                        }
                    } else {
                        // -3 % 3 is also 0, so negative numbers pass as well, giving about one
                        // chance in three.
                        if (GameCanvas.rng.nextInt() % 3 == 0) {
                            if (GameCanvas.rng.nextInt() % 10 <= 4) {
                                MainMidlet.gameScreen.spawnActor(6, 1, footCol, footRow, false);
                            } else if (GameCanvas.rng.nextInt() % 10 <= 7) {
                                MainMidlet.gameScreen.spawnActor(8, 1, footCol, footRow, false);
                            } else if (GameCanvas.rng.nextInt() % 10 <= 9) {
                                MainMidlet.gameScreen.spawnActor(7, 1, footCol, footRow, false);
                            }
                        }
                    }
                }
            }

            // Every finished state returns to idle, including state 7 after the actor has been
            // removed.
            action = 0;
            state = 0;

        } else {

            if (state == 6) { //Attack.
                // The attack pattern is chosen by bands of 50 in hero.rage. When rage / 50 is not
                // 1, 2 or 3, the array keeps its default of ten zeros, so action stays 0.
                byte[] attackChoice = new byte[10];
                //The attack pattern depends on the hero's rage value.
                if (GameCanvas.hero.rage / 50 == 1) {
                    // Only the first seven entries are read: stateDurations[6] is 5000, so
                    // stateTime / 800 never exceeds 6. Example: stateTime 2400 picks index 3,
                    // which is action 1 here.
                    attackChoice = new byte[]{1, 2, 3, 1, 2, 3, 1, 2, 3, 1, 2, 3, 1, 2, 3, 1, 2, 3};
                } else if (GameCanvas.hero.rage / 50 == 2) {
                    attackChoice = new byte[]{1, 2, 3, 1, 2, 5, 3, 1, 2, 3};
                } else if (GameCanvas.hero.rage / 50 == 3) {
                    attackChoice = new byte[]{1, 2, 5, 3, 1, 5, 3, 1, 2, 3};
                }
                // The pattern index changes every 800 ms. Example: with rage 120 (band 2) and
                // stateTime 4100, index 5 gives action 5, the leap.
                action = attackChoice[stateTime / (800)];
                if (action == 5) {
                    attackTimer += GameCanvas.frameDelay;
                    // Rise phase: for the first 266 ms jumpOffset drops by 20 per update. Fall
                    // phase: from 266 to 532 ms it climbs back by 20 per update.
                    if (attackTimer < stateDurations[5] / 3) {
                        jumpOffset -= 20;
                    } else if (attackTimer >= stateDurations[5] / 3 && attackTimer < stateDurations[5] * 2 / 3) {
                        jumpOffset += 20;
                        // Once the fall brings jumpOffset above -20, it snaps to 0 and the leap
                        // counts as landed.
                        if (jumpOffset > -20) {
                            jumpOffset = 0;
                            hitLanded = true;
                        }
                    } else if (attackTimer >= stateDurations[5] * 2 / 3) {
                        jumpOffset = 0;
                        hitLanded = true;
                        if (canSpawn) {
                            canSpawn = false;
                            // The spawn point uses the mode 1 offsets for the current tableIndex
                            // and the facing-based offsets, less 7 and 32. facing must be 1 to 4
                            // here.
                            BulletSpawner bullet = new BulletSpawner((byte) 0, this, MainMidlet.gameScreen, x + modeOneOffsetX[tableIndex] + attackOffsetX[facing - 1] - 7, y + modeOneOffsetY[tableIndex] + jumpOffset + attackOffsetY[facing - 1] - 32);
                            GameCanvas.projectiles.addElement(bullet);
                            if (GameCanvas.saveFlags[0] == 1) {
                                this.playSound((byte) 5);
                            }
                        }
                        //Make him push foward.
                        if (tick % 2 == 0) {
                            MainMidlet.gameScreen.mapOffsetY += 10;
                            pushCount++;
                        } else {
                            MainMidlet.gameScreen.mapOffsetY -= 10;
                            pushCount--;
                        }
                    } else if (attackTimer > stateDurations[5]) {
                        attackTimer = 0;
                        hitLanded = false;

                        //Reset pushForward.
                        if (pushCount > 0) {
                            MainMidlet.gameScreen.mapOffsetY -= 10;
                            pushCount--;
                        } else if (pushCount < 0) {
                            MainMidlet.gameScreen.mapOffsetY += 10;
                            pushCount++;
                        }
                    }
                } else if (action != 5) {
                    attackTimer = 0;
                    hitLanded = false;
                    //Reset pushForward.
                    if (pushCount > 0) {
                        MainMidlet.gameScreen.mapOffsetY -= 10;
                        pushCount--;
                    } else if (pushCount < 0) {
                        MainMidlet.gameScreen.mapOffsetY += 10;
                        pushCount++;
                    }
                }
                // Plays the current action's sound on every update of state 6, not only when the
                // action changes.
                if (GameCanvas.saveFlags[0] == 1) {
                    this.playSound(action);
                }
            } else {
                jumpOffset = 0;
                if (state == 4) {
                    GameCanvas.addRage(1);
                } else if (state == 7) {
                    if (GameCanvas.hero.state == 6) {
                        // While the hero is in state 6, the enemy keeps rising by 5 per update for
                        // the whole knockback.
                        bounce -= 5;
                    } else if (stateTime <= 300) {
                        bounce += 5;
                    } else if (stateTime > 300) {
                        // After 300 ms the bounce settles at 0, and the cleared attackEnabled
                        // stops the 15-pixel knockback slide in draw.
                        bounce = 0;
                        attackEnabled = false;
                    }
                }
            }
        }

        /*Types 4, 5 and 15 may spawn one projectile while in state 1.*/
        if (state == 1 && (typeId == 4 || typeId == 5 || typeId == 15)) {
            if (!triggered) {
                // As with the spawns, negative numbers pass the <= 2 test, so the chance per
                // update is more than three in ten.
                if (GameCanvas.rng.nextInt() % 10 <= 2) {
                    triggered = true;
                }

                if (triggered) {
                    // The projectile starts at the centre of the width by height frame.
                    BulletSpawner bullet = new BulletSpawner((byte) 0, this, MainMidlet.gameScreen, x + width / 2, y + height / 2);
                    GameCanvas.projectiles.addElement(bullet);
                }
            }
        }


    }

    public final void drawOverlay(Graphics g) {
    }

    // draws the enemy at the map offset and advances its animation
    public final void draw(Graphics g, int mapX, int mapY) {
        // These counters advance once per draw, not per update. tick's parity drives effects here
        // and the push in update.
        tick++;
        cooldownA++;
        cooldownB++;
        // screenX and screenY are used only for the health bar; the other draws compute x + mapX
        // inline.
        int screenX = x + mapX;
        int screenY = y + mapY;
        boolean showEffect = false;
        boolean attack = false;
        int starRow = 0;
        // Mode 0 draws one whole frame and returns, with no shadow, bar, effects or arrow. Type 12
        // shows skinIndex (0, then 1 after knockback) instead of frame.
        if (mode == 0) {
            if (typeId == 12) {
                GameCanvas.drawImage(g, frames[skinIndex], x + mapX, y + mapY);
            } else {
                GameCanvas.drawImage(g, frames[frame], x + mapX, y + mapY);
            }
            return; // mode 0 draws a single frame only
        }
        // Each case turns facing and frame into a 1-based sheet entry. Example: action 1, facing
        // 2, frame 1 picks 16, so tableIndex is 15. The attack cases call moveHero on every draw
        // with codes paired as facing 1 to 3, 2 to 4, 3 to 1 and 4 to 2.
        if (mode == 1) {
            switch (action) {
                default:
                    break;
                // Idle (0), state 4 and state 6 share the standing frames. In state 6, action
                // holds the attack pattern, so this case is used only when the pattern is 0.
                case 0:
                case 4:
                case 6:
                    switch (facing) {
                        default:
                            break;
                        case 1:
                            byte[] sequenceA = new byte[]{1, 2};
                            tableIndex = sequenceA[frame] - 1;

                            break;
                        case 2:
                            byte[] sequenceB = new byte[]{13, 14};
                            tableIndex = sequenceB[frame] - 1;

                            break;
                        case 3:
                            byte[] sequenceC = new byte[]{5, 6};
                            tableIndex = sequenceC[frame] - 1;

                            break;
                        case 4:
                            byte[] sequenceD = new byte[]{24, 23};

                            // Facing 4 is the only one that sets showEffect, which later uses the
                            // mirrored hit points and skips the light image.
                            showEffect = true;
                            tableIndex = sequenceD[frame] - 1;

                            break;
                    }
                    break;
                case 1:
                    attack = true;
                    step = 2;
                    switch (facing) {
                        default:
                            break;
                        case 1:
                            byte[] sequenceA = new byte[]{3, 15};
                            tableIndex = sequenceA[frame] - 1;

                            MainMidlet.gameScreen.moveHero(3);
                            effectType = 11;


                            break;
                        case 2:
                            byte[] sequenceB = new byte[]{14, 16};
                            tableIndex = sequenceB[frame] - 1;

                            MainMidlet.gameScreen.moveHero(4);
                            effectType = 1;

                            break;
                        case 3:
                            byte[] sequenceC = new byte[]{5, 12};
                            tableIndex = sequenceC[frame] - 1;

                            MainMidlet.gameScreen.moveHero(1);
                            effectType = 2;

                            break;
                        case 4:
                            byte[] sequenceD = new byte[]{23, 20};

                            showEffect = true;
                            tableIndex = sequenceD[frame] - 1;

                            MainMidlet.gameScreen.moveHero(2);
                            effectType = 1;

                            break;
                    }
                    // Whatever step was set at the start of the case, action 1 leaves step at 4
                    // for the movement methods.
                    step = 4;
                    break;
                case 2:
                    attack = true;
                    step = 6;
                    switch (facing) {
                        default:
                            break;
                        case 1:

                            byte[] sequenceA = new byte[]{19, 3};
                            tableIndex = sequenceA[frame] - 1;

                            MainMidlet.gameScreen.moveHero(3);
                            effectType = 9;
                            // Row of effectDx and effectDy used for the three stars once action 2
                            // has run 300 ms.
                            starRow = 1;
                            break;
                        case 2:

                            byte[] sequenceB = new byte[]{10, 11};
                            tableIndex = sequenceB[frame] - 1;

                            MainMidlet.gameScreen.moveHero(4);
                            effectType = 8;
                            starRow = 2;
                            break;
                        case 3:

                            byte[] sequenceC = new byte[]{7, 9};
                            tableIndex = sequenceC[frame] - 1;

                            MainMidlet.gameScreen.moveHero(1);
                            effectType = 7;
                            starRow = 0;
                            break;
                        case 4:

                            byte[] sequenceD = new byte[]{22, 21};

                            showEffect = true;
                            tableIndex = sequenceD[frame] - 1;

                            MainMidlet.gameScreen.moveHero(2);
                            effectType = 8;
                            starRow = 3;
                            break;
                    }
                    // Action 2 also leaves step at 4.
                    step = 4;
                    break;
                case 3:
                    attack = true;
                    switch (facing) {
                        default:
                            break;
                        case 1:

                            byte[] sequenceA = new byte[]{8, 4};
                            tableIndex = sequenceA[frame] - 1;

                            MainMidlet.gameScreen.moveHero(3);
                            effectType = 6;

                            break;
                        case 2:
                            byte[] sequenceB = new byte[]{16, 18};
                            tableIndex = sequenceB[frame] - 1;

                            MainMidlet.gameScreen.moveHero(4);
                            effectType = 5;

                            break;
                        case 3:
                            byte[] sequenceC = new byte[]{17, 12};
                            tableIndex = sequenceC[frame] - 1;

                            MainMidlet.gameScreen.moveHero(1);
                            effectType = 4;

                            break;
                        case 4:

                            byte[] sequenceD = new byte[]{20, 25};

                            showEffect = true;
                            tableIndex = sequenceD[frame] - 1;

                            MainMidlet.gameScreen.moveHero(2);
                            effectType = 5;

                            break;
                    }
                    break;
                // The leap cases set effectType 12 to 15, the rows whose hitDx, hitDy and plate
                // entries belong to the landing.
                case 5: //leap attack
                    step = 1;
                    switch (facing) {
                        default:
                            break;
                        case 1:

                            byte[] sequenceA = new byte[]{26, 27};
                            tableIndex = sequenceA[frame] - 1;

                            MainMidlet.gameScreen.moveHero(3);
                            effectType = 13;

                            break;
                        case 2:

                            byte[] sequenceB = new byte[]{28, 29};
                            tableIndex = sequenceB[frame] - 1;

                            MainMidlet.gameScreen.moveHero(4);
                            effectType = 14;

                            break;
                        case 3:

                            byte[] sequenceC = new byte[]{30, 31};
                            tableIndex = sequenceC[frame] - 1;

                            MainMidlet.gameScreen.moveHero(1);
                            effectType = 12;

                            break;
                        case 4:

                            byte[] sequenceD = new byte[]{32, 33};
                            tableIndex = sequenceD[frame] - 1;

                            MainMidlet.gameScreen.moveHero(2);
                            effectType = 15;

                            break;
                    }
                    // The leap also leaves step at 4.
                    step = 4;
                    break;
            }
        } else if (mode == 2) {
            switch (action) {
                default:
                    break;
                case 0:
                    switch (facing) {
                        default:
                            break;
                        case 1:
                            byte[] sequenceA = new byte[]{1, 2};
                            tableIndex = sequenceA[frame] - 1;
                            break;
                        case 2:
                            byte[] sequenceB = new byte[]{3, 4};
                            tableIndex = sequenceB[frame] - 1;
                            break;
                        case 3:
                            byte[] sequenceC = new byte[]{5, 6};
                            tableIndex = sequenceC[frame] - 1;
                            break;
                        case 4:
                            byte[] sequenceD = new byte[]{14, 13};
                            tableIndex = sequenceD[frame] - 1;
                            break;
                    }
                    break;
                case 1:
                    switch (facing) {
                        default:
                            break;
                        case 1:
                            byte[] sequenceA = new byte[]{2, 8};
                            tableIndex = sequenceA[frame] - 1;
                            break;
                        case 2:
                            byte[] sequenceB = new byte[]{3, 7};
                            tableIndex = sequenceB[frame] - 1;
                            break;
                        case 3:
                            byte[] sequenceC = new byte[]{5, 9};
                            tableIndex = sequenceC[frame] - 1;
                            break;
                        case 4:
                            byte[] sequenceD = new byte[]{14, 16};
                            tableIndex = sequenceD[frame] - 1;
                            break;
                    }
                    break;
                // During knockback, each draw slides the enemy 15 pixels in its facing direction
                // while attackEnabled is set and canMove allows it.
                case 7: //knockback
                    switch (facing) {
                        default:
                            break;
                        case 1: //up
                            tableIndex = 10;
                            if (attackEnabled && MainMidlet.gameScreen.canMove(this))
                                y -= 15;
                            break;
                        case 2: //right
                            tableIndex = 9;
                            if (attackEnabled && MainMidlet.gameScreen.canMove(this))
                                x += 15;
                            break;
                        case 3: //down
                            tableIndex = 11;
                            if (attackEnabled && MainMidlet.gameScreen.canMove(this))
                                y += 15;
                            break;
                        case 4: //left
                            tableIndex = 14;
                            if (attackEnabled && MainMidlet.gameScreen.canMove(this))
                                x -= 15;
                            break;
                    }
                    break;
            }
        } else if (mode == 3) {
            switch (action) {
                default:
                    break;
                case 0:
                    switch (facing) {
                        default:
                            break;
                        case 1:
                            byte[] sequenceA = new byte[]{1, 2};
                            tableIndex = sequenceA[frame] - 1;
                            break;
                        case 2:
                            byte[] sequenceB = new byte[]{3, 4};
                            tableIndex = sequenceB[frame] - 1;
                            break;
                        case 3:
                            byte[] sequenceC = new byte[]{5, 6};
                            tableIndex = sequenceC[frame] - 1;
                            break;
                        case 4:
                            byte[] sequenceD = new byte[]{16, 17};
                            tableIndex = sequenceD[frame] - 1;
                            break;
                    }
                    break;
                case 1:
                    switch (facing) {
                        default:
                            break;
                        case 1:
                            byte[] sequenceA = new byte[]{9, 10};
                            tableIndex = sequenceA[frame] - 1;
                            break;
                        case 2:
                            byte[] sequenceB = new byte[]{7, 8};
                            tableIndex = sequenceB[frame] - 1;
                            break;
                        case 3:
                            byte[] sequenceC = new byte[]{11, 12};
                            tableIndex = sequenceC[frame] - 1;
                            break;
                        case 4:
                            byte[] sequenceD = new byte[]{19, 20};
                            tableIndex = sequenceD[frame] - 1;
                            break;
                    }
                    break;
                case 7: //knockback
                    switch (facing) {
                        default:
                            break;
                        case 1: //up
                            tableIndex = 13;
                            if (attackEnabled && MainMidlet.gameScreen.canMove(this))
                                y -= 15;
                            break;
                        case 2: //right
                            tableIndex = 12;
                            if (attackEnabled && MainMidlet.gameScreen.canMove(this))
                                x += 15;
                            break;
                        case 3: //down
                            tableIndex = 14;
                            if (attackEnabled && MainMidlet.gameScreen.canMove(this))
                                y += 15;
                            break;
                        case 4: //left
                            tableIndex = 17;
                            if (attackEnabled && MainMidlet.gameScreen.canMove(this))
                                x -= 15;
                            break;
                    }
                    break;
            }
        }


        //shadow
        g.setColor(0x000000);
        // The shadow is an ellipse under the collision box, 6 pixels lower and 3 shorter. Example:
        // a box at 4,6 sized 20 by 14 gives an ellipse at x+4, y+12, sized 20 by 11.
        g.fillArc(x + mapX + boxX, y + mapY + boxY + 6, boxW, boxH - 3, 0, 360);

        if (mode == 2 || mode == 3) {
            //health bar
            g.setColor(0xFF0000);
            // The bar is 20 pixels wide at full health, centred over the sprite. For example, with
            // hp 30 and maxHp 60, it is 10 pixels wide. A maxHp of 0 would throw an
            // exception here.
            g.fillRect(screenX - ((20 - width) / 2), screenY - 3, ((hp * 20) / maxHp), 3);
            g.setColor(0x000000);
            // Outline one pixel outside the full 20-pixel bar, so the filled part shows how much
            // of maxHp is left.
            g.drawRect(screenX - ((20 - width) / 2) - 1, screenY - 4, 21, 4);
        }

        // Zero-filled defaults for any mode or type with no table set below. They still hold 25
        // entries, so indexes up to 24 do not throw.
        short[] animXs = new short[25];
        short[] animYs = new short[25];
        short[] animWidths = new short[25];
        short[] animHeights = new short[25];
        short[] offXs = new short[25];
        short[] offYs = new short[25];

        //Load up every value for the current animation.
        if (mode == 1) {
            animXs = modeOneTableA;
            animYs = modeOneTableB;
            animWidths = modeOneTableC;
            animHeights = modeOneTableD;
            offXs = modeOneOffsetX;
            offYs = modeOneOffsetY;
        }
        if (mode == 2) {
            animXs = modeTwoTableA;
            animYs = modeTwoTableB;
            animWidths = modeTwoTableC;
            animHeights = modeTwoTableD;
            offXs = modeTwoOffsetX;
            offYs = modeTwoOffsetY;
        }

        if (mode == 3) {

            if (typeId == 2) {
                animXs = typeTwoTableA;
                animYs = typeTwoTableB;
                animWidths = typeTwoTableC;
                animHeights = typeTwoTableD;
                offXs = typeTwoOffsetX;
                offYs = typeTwoOffsetY;
            }

            if (typeId == 3) {
                animXs = typeThreeTableA;
                animYs = typeThreeTableB;
                animWidths = typeThreeTableC;
                animHeights = typeThreeTableD;
                offXs = typeThreeOffsetX;
                offYs = typeThreeOffsetY;
            }

            if (typeId == 4) {
                animXs = typeFourTableA;
                animYs = typeFourTableB;
                animWidths = typeFourTableC;
                animHeights = typeFourTableD;
                offXs = typeFourOffsetX;
                offYs = typeFourOffsetY;
            }

            if (typeId == 5) {
                animXs = typeFiveTableA;
                animYs = typeFiveTableB;
                animWidths = typeFiveTableC;
                animHeights = typeFiveTableD;
                offXs = typeFiveOffsetX;
                offYs = typeFiveOffsetY;
            }

            if (typeId == 15) {
                animXs = bossTableA;
                animYs = bossTableB;
                animWidths = bossTableC;
                animHeights = bossTableD;
                offXs = bossOffsetX;
                offYs = bossOffsetY;
            }
        }

        // bounce lifts the body during knockback and jumpOffset during the leap, on top of the
        // per-entry sheet offsets.
        GameCanvas.drawImageClipped(g, sprite, x + mapX + offXs[tableIndex], y + mapY + offYs[tableIndex] + bounce + jumpOffset, animXs[tableIndex], animYs[tableIndex], animWidths[tableIndex], animHeights[tableIndex]);
        int effectDrawX;
        int effectDrawY;
        if (showEffect) {

            // turn glare
            if (state == 6 || state == 4) {
                // The glare cycles through three 29-pixel columns: tick % 3 gives source x 0, 29
                // or 58.
                GameCanvas.drawImageClipped(g, GameCanvas.glareImage, x + mapX - 3, y + mapY - 10 + jumpOffset, ((int) (tick % 3) * 29), 0, 29, 48);
            }

            effectDrawX = x + mapX;
            effectDrawY = y + mapY + spriteDy[effectType];

            if (effectType == 1) {
                // Effect type 1 sits 16 pixels further left when facing 4; the hit points below
                // shift the same way.
                effectDrawX = x + mapX - 16;
            }

            //update the attack hit points, mirrored for this facing
            if (attack && frame >= 1 && tick % 2 == 1) {

                for (int i = 0; i <= 4; i++) {

                    // The mirror sits inside the effect's width. For example, width 56 with a
                    // point at 5 gives an offset of 51 from x.
                    hitXs[i] = x + (spriteW[(effectType)] - hitPointsX[effectType][i]);

                    if (effectType == 1) {
                        hitXs[i] = x - 16 + (spriteW[(effectType)] - hitPointsX[effectType][i]);
                    }

                    hitYs[i] = y + spriteDy[(effectType)] + hitPointsY[effectType][i];
                }
            }

        } else {
            if (state == 6 || state == 4) {
                GameCanvas.drawImageClipped(g, GameCanvas.glareImage, x + mapX - 3, y + mapY - 10 + jumpOffset, ((int) (tick % 3) * 29), 0, 29, 48);
            }

            // The light effect and its hit points use the unmirrored offsets when facing is not 4.
            effectDrawX = x + mapX + spriteDx[effectType];
            effectDrawY = y + mapY + spriteDy[effectType];

            if (attack && frame >= 1 && tick % 2 == 1) {
                // Odd ticks draw the light effect and even ticks draw the plate below, so the two
                // alternate.
                GameCanvas.drawImageClipped(g, GameCanvas.lightImage, effectDrawX, effectDrawY, spriteSrcX[effectType], spriteSrcY[effectType], spriteW[effectType], spriteH[effectType]);

                for (int i = 0; i <= 4; i++) {
                    hitXs[i] = x + spriteDx[effectType] + hitPointsX[effectType][i];
                    hitYs[i] = y + spriteDy[effectType] + hitPointsY[effectType][i];
                }
            }

            if (state == 6 && action == 5 && hitLanded == true) {
                // The landing plate and its hit points use the leap offsets. Example: effectType
                // 12 gives hitDx -23 and hitDy -92, so point 0 lands at x+3, y-30.
                GameCanvas.drawImageClipped(g, GameCanvas.plateImage, x + mapX + hitDx[effectType], y + mapY + hitDy[effectType], shadowSrcX[effectType], shadowSrcY[effectType], shadowW[effectType], shadowH[effectType]);
                for (int i = 0; i <= 4; i++) {
                    hitXs[i] = x + hitDx[effectType] + hitPointsX[effectType][i];
                    hitYs[i] = y + hitDy[effectType] + hitPointsY[effectType][i];
                }
            }

            if (state == 6 && action != 5 && frame >= 1 && tick % 2 == 0) {
                // The plate is drawn 2 pixels up and left of the light effect's position.
                GameCanvas.drawImageClipped(g, GameCanvas.plateImage, x + mapX + spriteDx[(effectType)] - 2, y + mapY + spriteDy[(effectType)] - 2, shadowSrcX[(effectType)], shadowSrcY[(effectType)], shadowW[(effectType)], shadowH[(effectType)]);
            }
        }


        if (action == 2 && stateTime >= 300) {
            // Example: stateTime 650 gives star frame 1, and 950 or more gives 2 after the clamp.
            // Each star takes a 14-pixel column (0, 14, 28) from the row for its frame.
            int starFrame = (stateTime - 300) / 300;
            if (starFrame >= 3) { //Failsafe.
                starFrame = 2;
            }

            GameCanvas.drawImageClipped(g, GameCanvas.starImage, effectDrawX + effectDx[(starRow)][0], effectDrawY + effectDy[(starRow)][0], 0, (starFrame * 14), 14, 14);
            GameCanvas.drawImageClipped(g, GameCanvas.starImage, effectDrawX + effectDx[(starRow)][1], effectDrawY + effectDy[(starRow)][1], 14, (starFrame * 14), 14, 14);
            GameCanvas.drawImageClipped(g, GameCanvas.starImage, effectDrawX + effectDx[(starRow)][2], effectDrawY + effectDy[(starRow)][2], 28, (starFrame * 14), 14, 14);

        }

        //Arrow.
        if (mode == 3 && charging == true) {
            // chargeDir must be between 1 and 8; it selects an arrow frame and its step.
            // Diagonal steps use effectStep - 2 on each axis, which is 4 pixels.
            g.drawImage(GameCanvas.arrowFrames[chargeDir - 1], effectX + mapX + boxX, effectY + mapY + boxY - 10, 0x14);
            // The arrow moves only while GameCanvas.state is 11; in any other state it is drawn in
            // place. Codes 1 to 4 change a single axis (1 +y, 2 -x, 3 -y, 4 +x), and codes 5 to 8
            // change both.
            if (GameCanvas.state == 11) {
                switch (chargeDir) {
                    case 1:
                        effectY += effectStep;
                        break;
                    case 2:
                        effectX -= effectStep;
                        break;
                    case 3:
                        effectY -= effectStep;
                        break;
                    case 4:
                        effectX += effectStep;
                        break;
                    case 5:
                        effectX -= effectStep - 2;
                        effectY -= effectStep - 2;
                        break;
                    case 6:
                        effectX += effectStep - 2;
                        effectY -= effectStep - 2;
                        break;
                    case 7:
                        effectX -= effectStep - 2;
                        effectY += effectStep - 2;
                        break;
                    case 8:
                        effectX += effectStep - 2;
                        effectY += effectStep - 2;
                        break;
                }
            }
        }

        //advance the animation frame
        if (action == 5) {
            // The leap shows frame 0 for its first 400 ms (half of 800) and frame 1 afterwards.
            if (attackTimer <= stateDurations[5] / 2) {
                frame = 0;
            } else {
                frame = 1;
            }
        } else {
            // Other actions go from 0 to 1 and then stay at 1 until setAction resets frame to 0.
            frame++;
            if (frame >= 2) {
                frame = 1;
            }
        }

        // Records this draw's position in prevX and prevY.
        prevX = x;
        prevY = y;
    }

    /**
     * stateTime is pushed past every duration except state 4's. This lets the next setAction
     * succeed, even straight after leaving a long state.
     */
    public final void resetAction() {  // ends the current state and returns to idle
        stateTime = 9999;
        action = 0;
        state = 0;
    }

    /**
     * Moves within the slide limits of 0 to width and 0 to height. When moveDir exceeds 4,
     * vertical moves use half the step; horizontal moves always use the full step. The width and
     * height parameters hide the fields with the same names.
     */
    public final void steer(int dir, int animIndex, int facingDir, int width, int height) {
        // The slide bound is checked before the move, so the slide can overshoot by less than a
        // step. Example: slideY 2 with a step of 4 ends at -2. moveDirection applies the same
        // amount to x or y, keeping the slide and the position in step.
        int baseStep = step;
        if (moveDir > 4) baseStep /= 2;
        switch (dir) {
            default:
                return;
            case 1:
                if (slideY > 0) {
                    slideY -= baseStep;
                    moveDirection(dir);
                    return;
                }
                return;
            case 2:
                if (slideX < width) {
                    slideX += step;
                    moveDirection(dir);
                }
                return;
            case 3:
                if (slideY < height) {
                    slideY += baseStep;
                    moveDirection(dir);
                    return;
                }
                return;
            case 4:
                if (slideX > 0) {
                    slideX -= step;
                    moveDirection(dir);
                }
                return;
        }
    }

    public final void moveDirection(int dir) {
        // Only idle (state 0) animates while walking, advancing the frame on even ticks and
        // wrapping 2 back to 0.
        if (state == 0) {
            if (tick % 2 == 0) {
                frame++;
            }
            if (frame >= 2) {
                frame = 0;
            }
        }
        int baseStep = step;
        // Example: step 5 with moveDir 6 moves 2 pixels vertically (integer half) but 5
        // horizontally.
        if (moveDir > 4) baseStep /= 2;
        switch (dir) {
            default:
                return;
            case 1:
                y -= baseStep;
                return;
            case 2:
                x += step;
                return;
            case 3:
                y += baseStep;
                return;
            case 4:
                x -= step;
                return;
        }
    }

    public final boolean contains(int pointX, int pointY) {
        // Bounds are inclusive on all four sides and use the collision box.
        return collidable && pointX >= x + boxX && pointY >= y + boxY && pointX <= x + boxX + boxW && pointY <= y + boxY + boxH;
    }

    public final boolean containsPoint(int pointX, int pointY) {
        // Uses the whole width by height frame rather than the collision box; bounds are
        // inclusive.
        return collidable && pointX >= x && pointY >= y && pointX <= x + width && pointY <= y + height;
    }

    // sets the facing direction
    public final void setDirection(int direction) {
        // Codes 1 to 8 become the facing as given, and any other value leaves facing unchanged.
        // Every path ends right after facing is set.
        switch (direction) {
            case 1:
                facing = 1;
                if (!(inputMode == 1)) {
                    return;
                }
                break;
            case 2:
                facing = 2;
                if (!(inputMode == 1)) {
                    return;
                }
                break;
            case 3:
                facing = 3;
                if (!(inputMode == 1)) {
                    return;
                }
                break;
            case 4:
                facing = 4;
                if (!(inputMode == 1)) {
                    return;
                }
                break;
            case 5:
                facing = 5;
                return;
            case 6:
                facing = 6;
                return;
            case 7:
                facing = 7;
                return;
            case 8:
                facing = 8;
                break;
        }
    }

    // turns to the facing for a direction code; diagonal codes also store their two base directions in diagonalDirs
    public final void turnTo(int direction) {
        // The straight codes map to opposite facings (1 to 3, 2 to 4, 3 to 1, 4 to 2). Diagonals
        // map 5 to 8, 6 to 7, 7 to 6 and 8 to 5, and each stores its two base directions in
        // diagonalDirs.
        switch (direction) {
            case 1:
                setDirection(3);
                return;
            case 2:
                this.setDirection(4);
                return;
            case 3:
                this.setDirection(1);
                return;
            case 4:
                this.setDirection(2);
                return;
            case 5:
                this.setDirection(8);
                diagonalDirs[0] = 1;
                diagonalDirs[1] = 4;
                return;
            case 6:
                this.setDirection(7);
                diagonalDirs[0] = 1;
                diagonalDirs[1] = 2;
                return;
            case 7:
                this.setDirection(6);
                diagonalDirs[0] = 3;
                diagonalDirs[1] = 4;
                return;
            case 8:
                this.setDirection(5);
                diagonalDirs[0] = 3;
                diagonalDirs[1] = 2;
                return;
        }
    }
}
