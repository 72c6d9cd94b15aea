/*
 * Keeps each game object's position in fixed point (1024 units per pixel), its sprite animation
 * state and a per-kind int array, and runs and draws it by switching on kind. Kinds 0 and 1 are
 * handed to Player and kinds 50 and 51 to Enemy. tick advances the animation and then calls the
 * update for the kind, and drawByType renders the same way. Kinds 100 to 121 are invisible
 * rectangles that wakeIfVisible fires through triggerAction when the camera or hero reaches them.
 * Kind 100 starts a wave script: static fields hold the running wave, and startWave freezes other
 * actors with flag 512 until the last phase of runWaveScript releases them.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Code casts this to Player for kinds 0 and 1 and to Enemy for kinds 50, 51, 55 and 56, so actors
 * of those kinds must be built as that subclass or tick and drawByType throw ClassCastException.
 */
class Actor {

    /**
     * World coordinates with 10 fraction bits: 1024 units make one pixel, and >> 10 gives pixels,
     * with y growing downwards on screen. prevY holds posY as it was when tick began, before any
     * movement, and updatePath uses it to keep an actor at a fixed height on screen.
     */
    int posX, posY, prevY;
    /**
     * Number of valid rows in hitBoxes. It is only current after getHitBoxes has run, which
     * collidesAt does before reading it.
     */
    int partCount;
    /**
     * Left, top, right and bottom in world units. The same array is reused on every recompute, so
     * a caller holding it sees it change after the next stale recompute.
     */
    private int[] boundsCache;
    /**
     * Up to 15 rows of left, top, right, bottom and part frame. getHitBoxes resets every row, with
     * column 4 set to 1, before filling the rows in use.
     */
    private int[][] hitBoxes;
    /**
     * One rectangle reused by isFullyInView to hold the camera area, so that call allocates
     * nothing.
     */
    private int[][] scratchBoxes;
    /**
     * Both caches start stale and are marked stale again at the end of every tick that gets past
     * the freeze checks. Code that moves an actor or swaps its sprite outside that path must set
     * them itself, as updateBomb does, or the getters return old boxes.
     */
    boolean boundsStale = true;
    boolean hitBoxesStale = true;
    /**
     * Counted down by one on each tick while a wave script runs, and set by wave command 2.
     */
    private int delayTicks;
    /**
     * Set when the animation wraps past its last sub-frame or sits on a zero-duration sub-frame.
     * Only setAnimation clears it.
     */
    boolean animDone;
    boolean dead;
    short spriteSet, kind;
    /**
     * Bits used here: 1 and 2 flip x and y, 256 hides the actor from drawByType and 512 freezes it
     * in tick. 2048 marks a trigger as fired, 4096 keeps animation offsets off the position, and
     * 16384 is set on every tick that runs the update.
     */
    int flags;
    /**
     * frame is the animation index within the sprite set and subFrame the step within it.
     * frameTicks counts ticks spent on the current step. animTime counts ticks since the animation
     * last wrapped, and isAnimationDone needs it to be zero.
     */
    short frame;
    byte subFrame, frameTicks, animTime, depth;
    /**
     * Taken from serialCounter, so each constructed actor gets the next value, and wave commands
     * find actors by it through findBySerial. Being a short, the counter wraps from 32767 to
     * -32768.
     */
    private short serial;
    /**
     * Sum of the sub-frame movement offsets since sub-frame 0 of the current animation, in world
     * units. drawSprite adds it on screen when flag 4096 is set.
     */
    int animOffsetX, animOffsetY;
    /**
     * Per-kind slots whose size the constructor picks. Trigger kinds read slot 1 as width and slot
     * 2 as height in pixels. Several triggers use slot 3 as a run-once marker that must be -1
     * before they act.
     */
    int[] state;

    static Player hero;
    static Actor cursorActor;
    static Actor linkPartner;
    /**
     * updateBomber marks this actor dead and clears the field after its first volley.
     */
    static Actor spawnerActor;
    static Actor selectedTarget, runway, lastHit;
    static int triggerCount, spawnDelay;
    static boolean fireLocked, fireUnlockPending, frozen, bombUsed;
    int behavior;

    /**
     * Waypoints in world units, walked by updatePath. A spawner hands the same arrays to each
     * enemy it spawns, so they are shared, not copied. pathIndex -1 means no path, or one that has
     * run out.
     */
    int[] pathXs = null, pathYs = null, pathTicks = null;
    int pathIndex = -1;
    /**
     * Phase 3 of runWaveScript compares pathIndex with this and acts only when it is above 0.
     */
    private int waveNumber = -1;

    /**
     * Per-actor overlay animations drawn at the actor's screen position by drawByType and
     * drawLinkLine. label appears over a wingman while GameView.enemyAhead is set.
     */
    Animation indicator = null;
    Animation label = null;
    static Animation crosshair = null;

    /**
     * transitionStarted is set when a trigger starts a level-mode change or a countdown. holding
     * is cleared when a kind 15 or 16 actor finishes its animation.
     */
    static boolean showing, transitionStarted, holding = false;
    static short serialCounter;
    static boolean landingRequested;

    Actor parent = null;
    Actor[] children = null;

    static boolean bossDefeated;
    static int viewWidth;

    /**
     * Shared tick counter for runWaveScript; each phase reloads it and reads it differently. Being
     * static, it supports only one running wave at a time.
     */
    private static int stepCounter;
    static int horizon;
    /**
     * Index of the running wave in the wave tables, or -1. While it is not -1, tick lets only kind
     * 100 actors update, and every other actor just counts delayTicks down.
     */
    static int activeWave = -1;
    /**
     * Current step of the running wave. It starts at -1 so that the first step run is 0, and
     * commands whose cmd[1] equals it run on that tick.
     */
    private static int spawnTick;
    /**
     * waveSizes gives the step count of each wave. waveTriggers gives the serial of the actor
     * whose triggerAction runs when the wave ends, with 255 meaning none.
     */
    static short[] waveSizes, waveTriggers;
    /**
     * For each wave, a list of commands. cmd[0] is the type, cmd[1] the step and cmd[3] usually a
     * serial. cmd[2], cmd[4] and cmd[5] are arguments whose meaning depends on the type, and
     * cmd[4] is often an index into spawnXs and spawnYs.
     */
    static int[][][] waveCommands;
    /**
     * Points for each wave in world units, indexed by cmd[4].
     */
    static int[][] spawnXs, spawnYs;
    /**
     * Set by wave commands 0 and 5: the step count, the camera delta for each step, and the shake
     * duration and amounts.
     */
    static int scriptShakeTicks, scrollSteps;
    static int scrollStepX, scriptShakeX, scrollStepY, scriptShakeY;
    /**
     * The kind 100 actor whose script is running; cleared when the wave ends.
     */
    static Actor waveLeader = null;
    /**
     * Set by wave command 1: the actor the camera follows and the two percentages from cmd[4] and
     * cmd[5]. A serial of -1 turns following off.
     */
    static boolean cameraFollowing;
    static Actor followTarget;
    static int followPercentX, followPercentY;

    /**
     * Meaning depends on kind: the homing target of a missile, the enemy a kind 71 marker sits on,
     * or the other actor of a kind 60 pair.
     */
    public Actor target = null;
    /**
     * Countdown between heading updates in updateChase and between searches in updateFollow.
     */
    public int retargetTimer = 2;
    /**
     * Points in world pixels, one row per trail. updateTrail writes only row 0, into columns 0 to
     * 9, and drawing reads column j + 1 for j up to 8, so each row needs 10 columns.
     */
    public int[][] trailX = null, trailY = null;
    private int trailIndex = 0; 
    static long lastTick;
    static Player wingmanLeft, wingmanRight;

    /**
     * Builds an actor with no sprite (spriteSet -1), no state array and no box storage; only the
     * serial advances.
     */
    Actor() {
        parent = null;
        posX = posY = 0;
        spriteSet = kind = -1;
        flags = 0;
        dead = false;
        serial = serialCounter++;
    }

    /**
     * Sets position, kind, sprite set and depth, allocates the box caches and sizes state by kind.
     * Where variant is stored depends on kind: slot 1 for kinds 1 and 70, slot 0 for kind 60, and
     * nowhere for the rest. Kind 20 and kinds not listed leave state null, so no path that reads
     * state may reach them.
     */
    Actor(int type, int x, int y, int sprite, int depth, int variant) {
        parent = null;
        children = null;
        posX = x;
        posY = y;
        kind = (short) type;
        this.spriteSet = (short) sprite;
        flags = 0;
        frame = 0;
        subFrame = frameTicks = 0;
        animDone = false;
        this.depth = (byte) depth;
        dead = false;
        serial = serialCounter++;
        boundsCache = new int[4];
        hitBoxes = new int[15][5];
        scratchBoxes = new int[1][4];
        switch (type) {
            case 0:
                state = new int[3];
                state[0] = state[1] = 0;
                state[2] = 30;
                // For kind 0, setAnimation may add 11, so the starting animation depends on
                // Player.flying at creation time.
                setAnimation(0);
                break;
            case 1:
                state = new int[9];
                state[1] = variant;
                // The wingman keeps its starting sprite set in slot 8.
                state[8] = this.spriteSet;
                break;
            case 2:
                state = new int[3];
                break;
            case 15:
            case 16:
                state = new int[1];
                break;
            case 20:
                break;
            case 50:
            case 51:
                state = new int[15];
                break;
            case 55:
            case 56:
                state = new int[19];
                boundsStale = true;
                break;
            case 60:
                state = new int[3];
                state[0] = variant;
                break;
            case 70:
                // Variants 2, 3 and 6 use slots up to 3 only; the other variants go through
                // updatePlaneMissile or updateChase, which read slots 4 and 5.
                if (6 == variant || 2 == variant || 3 == variant) {
                    state = new int[4];
                } else {
                    state = new int[7];
                }
                state[1] = variant;
                break;
            case 71:
                state = new int[2];
                break;
            case 100:
                state = new int[7];
                boundsStale = true;
                break;
            case 101:
                state = new int[4];
                boundsStale = true;
                break;
            case 102:
                state = new int[4];
                boundsStale = true;
                break;
            case 103:
                state = new int[4];
                boundsStale = true;
                break;
            case 104:
                state = new int[4];
                boundsStale = true;
                break;
            case 106:
                state = new int[5];
                state[4] = 0;
                boundsStale = true;
                break;
            case 107:
                state = new int[4];
                boundsStale = true;
                break;
            case 108:
                state = new int[4];
                boundsStale = true;
                break;
            case 109:
                state = new int[4];
                boundsStale = true;
                break;
            case 116:
                state = new int[4];
                boundsStale = true;
                break;
            case 117:
                state = new int[7];
                boundsStale = true;
                break;
            case 118:
                state = new int[5];
                boundsStale = true;
                break;
            case 119:
                state = new int[5];
                boundsStale = true;
                break;
            case 120:
                state = new int[4];
                boundsStale = true;
                break;
            case 121:
                state = new int[6];
                boundsStale = true;
                break;
        }
    }

    /**
     * Same as the six-argument form with variant -1.
     */
    Actor(int type, int x, int y, int sprite, int depth) {
        this(type, x, y, sprite, depth, -1);
    }

    /**
     * Returns the count from the last getHitBoxes call without recomputing it.
     */
    final int getPartCount() {
        return partCount;
    }

    /**
     * Returns the cached bounding box and recomputes it only when boundsStale is set. For sprite
     * actors the box comes from the offsets and size of the current sub-frame, with the sprite's
     * own flip bits XORed into the actor's.
     */
    final int[] getBounds() {
        int frameId;
        Sprite sprite;
        int flags;
        if (!boundsStale) {
            return boundsCache;
        }
        boundsStale = false;
        // Trigger kinds are plain rectangles with their top-left corner at the position: a width
        // of 20 in state[1] puts the right edge 20480 units further on.
        if (kind >= 100 && kind <= 121) {
            boundsCache[0] = posX;
            boundsCache[1] = posY;
            boundsCache[2] = posX + (state[1] << 10);
            boundsCache[3] = posY + (state[2] << 10);
            return boundsCache;
        }
        // No sprite set gives a zero-size box at the position.
        if (spriteSet == -1) {
            boundsCache[0] = posX;
            boundsCache[1] = posY;
            boundsCache[2] = posX;
            boundsCache[3] = posY;
            return boundsCache;
        }
        // An enemy of type 22 or 24 with a running anim takes its frame from that animation
        // rather than from spriteSet.
        if (50 == kind && null != ((Enemy) this).anim && (22 == state[1] || 24 == state[1])) {
            sprite = ((Enemy) this).anim.sprite;
            frameId = sprite.frameIndices[((Enemy) this).anim.frame][((Enemy) this).anim.index];
            flags = this.flags ^ sprite.frameFlips[((Enemy) this).anim.frame][((Enemy) this).anim.index];
        } else {
            sprite = Game.sprites[spriteSet];
            frameId = sprite.frameIndices[frame][subFrame];
            flags = this.flags ^ sprite.frameFlips[frame][subFrame];
        }
        // Sprite flag 4096 picks the mirrored left-offset table. A set x-flip bit measures the
        // offset from the other side: width 30 and left offset 10 put the left edge 20 px left of
        // posX instead of 10.
        if ((sprite.flags & 4096) == 0) {
            if ((flags & 1) == 0) {
                boundsCache[0] = posX - (sprite.leftOffsets[frameId] << 10);
            } else {
                boundsCache[0] = posX - (sprite.widths[frameId] - sprite.leftOffsets[frameId] << 10);
            }
        } else if ((flags & 1) == 0) {
            boundsCache[0] = posX - (sprite.mirroredLeftOffsets[frameId] << 10);
        } else {
            boundsCache[0] = posX - (sprite.widths[frameId] - sprite.mirroredLeftOffsets[frameId] << 10);
        }
        // Sprite flag 8192 picks the mirrored top-offset table; the y-flip bit is not applied to
        // the vertical edge.
        if ((sprite.flags & 8192) == 0) {
            boundsCache[1] = posY - (sprite.topOffsets[frameId] << 10);
        } else {
            boundsCache[1] = posY - (sprite.mirroredTopOffsets[frameId] << 10);
        }
        boundsCache[2] = boundsCache[0] + (sprite.widths[frameId] << 10);
        boundsCache[3] = boundsCache[1] + (sprite.heights[frameId] << 10);
        return boundsCache;
    }

    /**
     * Vertically, allows 48 px above the camera and the play height plus 48 px below it.
     * Horizontally, tests against world extent 0..viewRight with the same margin, not against the
     * camera.
     */
    final boolean isNearView() {
        int[] b = getBounds();
        return b[3] > GameView.camY - 49152 &&
               b[1] < GameView.camY + ((Game.height - (Game.sprites[61].heights[0] + Game.sprites[61].heights[1]) + 48) << 10) &&
               b[2] > -49152 &&
               b[0] < GameView.viewRight + 49152;
    }

    /**
     * Returns the cached hit boxes, recomputing them when hitBoxesStale is set, and leaves
     * partCount at the number of rows in use. Frames with parts give one box per part; other
     * frames give one box built the same way as in getBounds.
     */
    final int[][] getHitBoxes() {
        int frameId;
        Sprite sprite;
        int flags;
        if (!hitBoxesStale) {
            return hitBoxes;
        }
        hitBoxesStale = false;
        // Every row is cleared first, so parts left over from an earlier frame with more parts
        // cannot linger.
        int i = 14;
        while (i >= 0) {
            int j = 3;
            while (j >= 0) {
                hitBoxes[i][j] = 0;
                j--;
            }
            hitBoxes[i][4] = 1;
            i--;
        }
        partCount = 1;
        if (kind >= 100 && kind <= 121) {
            hitBoxes[0][0] = posX;
            hitBoxes[0][1] = posY;
            hitBoxes[0][2] = posX + (state[1] << 10);
            hitBoxes[0][3] = posY + (state[2] << 10);
            hitBoxes[0][4] = 0;
            return hitBoxes;
        }
        // Bomb variants 2 and 3 use a square centred on the position, reaching half of sprite 33's
        // height[4] to each side: a height of 16 gives a 16 px square.
        if (kind == 70 && (state[1] == 2 || state[1] == 3)) {
            hitBoxes[0][0] = posX - (Game.sprites[33].heights[4] / 2 << 10);
            hitBoxes[0][1] = posY - (Game.sprites[33].heights[4] / 2 << 10);
            hitBoxes[0][2] = posX + (Game.sprites[33].heights[4] / 2 << 10);
            hitBoxes[0][3] = posY + (Game.sprites[33].heights[4] / 2 << 10);
            hitBoxes[0][4] = 0;
            return hitBoxes;
        }
        if (spriteSet == -1) {
            hitBoxes[0][0] = posX;
            hitBoxes[0][1] = posY;
            hitBoxes[0][2] = posX;
            hitBoxes[0][3] = posY;
            hitBoxes[0][4] = 0;
            return hitBoxes;
        }
        if (50 == kind && null != ((Enemy) this).anim && (22 == state[1] || 24 == state[1])) {
            sprite = ((Enemy) this).anim.sprite;
            frameId = sprite.frameIndices[((Enemy) this).anim.frame][((Enemy) this).anim.index];
            flags = this.flags ^ sprite.frameFlips[((Enemy) this).anim.frame][((Enemy) this).anim.index];
        } else {
            sprite = Game.sprites[spriteSet];
            frameId = sprite.frameIndices[frame][subFrame];
            flags = this.flags ^ sprite.frameFlips[frame][subFrame];
        }
        // A missing part table means partCount 0, which falls through to the single-box branch
        // below.
        if (sprite.partCounts == null) {
            partCount = 0;
        } else {
            partCount = sprite.partCounts[frameId];
        }
        if (partCount > 0) {
            // Part boxes are offset from the position without applying flips, and column 4 takes
            // the part's frame value. partCount must not exceed 15, the number of rows.
            for (int j = partCount - 1; j >= 0; j--) {
                hitBoxes[j][0] = posX + (sprite.partOffsetsX[frameId][j] << 10);
                hitBoxes[j][1] = posY + (sprite.partOffsetsY[frameId][j] << 10);
                hitBoxes[j][2] = hitBoxes[j][0] + (sprite.partWidths[frameId][j] << 10);
                hitBoxes[j][3] = hitBoxes[j][1] + (sprite.partHeights[frameId][j] << 10);
                hitBoxes[j][4] = sprite.partFrames[frameId][j];
            }
        } else {
            // Single-box case: the same edge rules as getBounds, with part frame 0.
            partCount = 1;
            if ((sprite.flags & 4096) == 0) {
                if ((flags & 1) == 0) {
                    hitBoxes[0][0] = posX - (sprite.leftOffsets[frameId] << 10);
                } else {
                    hitBoxes[0][0] = posX - (sprite.widths[frameId] - sprite.leftOffsets[frameId] << 10);
                }
            } else if ((flags & 1) == 0) {
                hitBoxes[0][0] = posX - (sprite.mirroredLeftOffsets[frameId] << 10);
            } else {
                hitBoxes[0][0] = posX - (sprite.widths[frameId] - sprite.mirroredLeftOffsets[frameId] << 10);
            }
            if ((sprite.flags & 8192) == 0) {
                hitBoxes[0][1] = posY - (sprite.topOffsets[frameId] << 10);
            } else {
                hitBoxes[0][1] = posY - (sprite.mirroredTopOffsets[frameId] << 10);
            }
            hitBoxes[0][2] = hitBoxes[0][0] + (sprite.widths[frameId] << 10);
            hitBoxes[0][3] = hitBoxes[0][1] + (sprite.heights[frameId] << 10);
            hitBoxes[0][4] = 0;
        }
        return hitBoxes;
    }

    /**
     * The box must touch the camera rectangle, which is Game.width wide and as tall as the play
     * height (screen height minus the first two heights of sprite 61). Edges count as inside.
     */
    boolean isAlive() {
        return !dead;
    }

    boolean isOnScreen() {
        return isInViewport();
    }

    /**
     * Tests getBounds, not the hit boxes, so a multi-part actor counts by its whole frame.
     */
    final boolean isInViewport() {
        int[] b = getBounds();
        if (b[3] < GameView.camY) {
            return false;
        }
        if (b[1] > GameView.camY + (Game.height - (Game.sprites[61].heights[0] + Game.sprites[61].heights[1]) << 10)) {
            return false;
        }
        if (b[0] > GameView.camX + (Game.width << 10)) {
            return false;
        }
        return b[2] >= GameView.camX;
    }

    /**
     * The horizontal test spans 0..worldWidth rather than the camera; the vertical test uses the
     * camera rectangle.
     */
    final boolean isInSight() {
        int[] b = getBounds();
        if (b[1] > GameView.camY + (Game.height - (Game.sprites[61].heights[0] + Game.sprites[61].heights[1]) << 10)) {
            return false;
        }
        if (b[3] < GameView.camY) {
            return false;
        }
        if (b[0] > GameView.worldWidth) {
            return false;
        }
        return b[2] >= 0;
    }

    /**
     * Like isInSight, but a box whose bottom sits up to 2 px above the camera top still counts.
     */
    final boolean isNearScreen() {
        int[] b = getBounds();
        if (b[1] > GameView.camY + (Game.height - (Game.sprites[61].heights[0] + Game.sprites[61].heights[1]) << 10)) {
            return false;
        }
        if (b[3] < GameView.camY - 2048) {
            return false;
        }
        if (b[0] > GameView.worldWidth) {
            return false;
        }
        return b[2] >= 0;
    }

    /**
     * Both the top-left and the bottom-right corner must lie in the camera rectangle, edges
     * included.
     */
    final boolean isFullyInView() {
        int[] b = getBounds();
        this.scratchBoxes[0][0] = GameView.camX;
        this.scratchBoxes[0][1] = GameView.camY;
        this.scratchBoxes[0][2] = GameView.camX + (Game.width << 10);
        this.scratchBoxes[0][3] = GameView.camY + (Game.height - (Game.sprites[61].heights[0] + Game.sprites[61].heights[1]) << 10);
        if (!pointInRects(b[0], b[1], this.scratchBoxes, 1)) {
            return false;
        }
        return pointInRects(b[2], b[3], this.scratchBoxes, 1);
    }

    /**
     * Point test against every part box, refreshing the boxes first if they are stale.
     */
    final boolean collidesAt(int x, int y) {
        return pointInRects(x, y, getHitBoxes(), partCount);
    }

    /**
     * Reports whether any of the first countA boxes of a overlaps any of the first countB boxes of
     * b. Edges are inclusive, so boxes that only touch count as overlapping.
     */
    static boolean anyRectOverlap(int[][] a, int countA, int[][] b, int countB) {
        for (int i = 0; i < countA; i++) {
            for (int j = 0; j < countB; j++) {
                boolean hit = true;
                if (a[i][3] < b[j][1]) {
                    hit = false;
                }
                if (a[i][1] > b[j][3]) {
                    hit = false;
                }
                if (a[i][2] < b[j][0]) {
                    hit = false;
                }
                if (a[i][0] > b[j][2]) {
                    hit = false;
                }
                if (hit) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks the first count boxes from last to first; a point on an edge counts as inside.
     */
    private static boolean pointInRects(int x, int y, int[][] box, int count) {
        for (int i = count - 1; i >= 0; i--) {
            boolean hit = true;
            if (x < box[i][0]) {
                hit = false;
            }
            if (x > box[i][2]) {
                hit = false;
            }
            if (y < box[i][1]) {
                hit = false;
            }
            if (y > box[i][3]) {
                hit = false;
            }
            if (hit) {
                return true;
            }
        }
        return false;
    }

    /**
     * Linear search of GameView.entities up to entityCount. It returns the first match or null and
     * does not look at deferredEntities.
     */
    private static Actor findBySerial(int serial) {
        for (int i = 0; i < GameView.entityCount; i++) {
            Actor obj = GameView.entities[i];
            if (obj != null && obj.serial == serial) {
                return obj;
            }
        }
        return null;
    }

    /**
     * Triggers are never blocking, a kind 50 enemy is blocking only while state[2] is above 0, and
     * every other kind always is.
     */
    private boolean isBlocking() {
        if (this.kind >= 100) {
            return false;
        }
        return this.kind != 50 || this.state[2] > 0;
    }

    static void setHero(Player h) {
        hero = h;
    }

    /**
     * True when the closed ranges a..b and c..d share a point: (0, 5, 5, 9) shares 5, while (0, 4,
     * 5, 9) does not.
     */
    static boolean rangesOverlap(int a, int b, int c, int d) {
        if (c > b || d < a) {
            return false;
        }
        return true;
    }

    /**
     * Starts animation idx from its first sub-frame and applies that sub-frame's movement offset
     * at once. Asking for the animation already playing changes nothing, so it can be called every
     * tick without restarting. For the hero the comparison uses the index after the +11
     * adjustment.
     */
    final void setAnimation(int idx) {
        // The hero keeps a second set of animations 11 entries further on, used while Player.flying
        // is false.
        if (this.kind == 0 && !Player.flying) {
            idx += 11;
        }
        if (idx == this.frame) {
            return;
        }
        this.frame = (short) idx;
        this.subFrame = 0;
        this.frameTicks = 0;
        this.animDone = false;
        advanceOffset();
    }

    /**
     * Applies the movement offset of the sub-frame just entered, and entering sub-frame 0 restarts
     * the running total. Flip bits 1 and 2 negate the x and y offsets. With flag 4096 the position
     * stays put, and the offset only accumulates in animOffsetX and animOffsetY, which drawSprite adds
     * on screen.
     */
    final void advanceOffset() {
        Sprite sp = Game.sprites[spriteSet];
        if (subFrame == 0) {
            animOffsetX = 0;
            animOffsetY = 0;
        }
        int dx = sp.frameOffsetsX[frame][subFrame] << 10;
        if ((flags & 1) != 0) {
            dx = -dx;
        }
        int dy = sp.frameOffsetsY[frame][subFrame] << 10;
        if ((flags & 2) != 0) {
            dy = -dy;
        }
        if ((flags & 4096) == 0) {
            posX += dx;
            posY += dy;
        }
        animOffsetX += dx;
        animOffsetY += dy;
    }

    /**
     * animTime is reset to zero only when the animation wraps, and the next tick that advances it
     * makes it nonzero again. A looping animation therefore reports done from its wrap until its
     * next tick, while a zero-duration sub-frame keeps it done.
     */
    final boolean isAnimationDone() {
        if (animTime != 0) {
            return false;
        }
        return animDone;
    }

    /**
     * Converts to screen pixels relative to the camera. With flag 4096 the accumulated animation
     * offset is added, since it was kept off the position.
     */
    final void drawSprite(Graphics g) {
        int y;
        int x;
        if (spriteSet < 0) {
            return;
        }
        x = posX - GameView.camX >> 10;
        y = posY - GameView.camY >> 10;
        if ((flags & 4096) != 0) {
            x += animOffsetX >> 10;
            y += animOffsetY >> 10;
        }
        Game.sprites[spriteSet].draw(g, frame, subFrame, x, y, flags);
    }

    /**
     * Draws according to kind; flag 256 hides the actor entirely, and kinds with no case use
     * drawSprite.
     */
    final void drawByType(Graphics g) {
        int markerAnim;
        int layerX;
        int layerY;
        int x;
        int y;
        int i;
        int k;
        if ((flags & 256) != 0) {
            return;
        }
        switch (kind) {
            case 0:
                ((Player) this).draw(g);
                break;
            case 1:
                // Wingman state 8 draws nothing. States 1 and 11 show the indicator, state 11
                // hides the plane, and the gun animations are drawn only outside states 1 and 11.
                if (state[0] != 8) {
                    if (11 == state[0] || 1 == state[0]) {
                        indicator.setPosition(posX - GameView.camX >> 10, posY - GameView.camY >> 10);
                        indicator.draw(g);
                    }
                    if (11 != state[0]) {
                        drawSprite(g);
                    }
                    if (!(11 == state[0] || 1 == state[0])) {
                        ((Player) this).updateSprites();
                        ((Player) this).leftGunAnim.draw(g);
                        ((Player) this).rightGunAnim.draw(g);
                    }
                    // The label shows over the wingman while an enemy is ahead, except in states
                    // 1, 8, 9, 10 and 11.
                    if (GameView.enemyAhead && 1 != state[0] && 11 != state[0] && 8 != state[0] && 9 != state[0] && 10 != state[0]) {
                        label.setPosition(posX - GameView.camX >> 10, posY - GameView.camY >> 10);
                        label.draw(g);
                        break;
                    }
                }
                break;
            case 2:
                drawSprite(g);
                break;
            case 40:
                // Kind 40 draws each frame of its sprite set as a stacked layer at the actor's
                // screen point.
                x = posX - GameView.camX >> 10;
                y = posY - GameView.camY >> 10;
                if ((flags & 4096) != 0) {
                    x += animOffsetX >> 10;
                    y += animOffsetY >> 10;
                }
                // layers are shifted away from the screen centre for a depth effect
                layerX = x + 15 * (x - Game.width / 2) / Game.width;
                layerY = y + 15 * (y - (Game.height - (Game.sprites[61].heights[0] + Game.sprites[61].heights[1])) / 2)
                        / (Game.height - (Game.sprites[61].heights[0] + Game.sprites[61].heights[1]));
                // Segments are drawn from last to first, so segment 0 ends up on top. Each is
                // shifted by twice its size difference from the last segment, scaled by its
                // distance from the centre: a width difference of 10, Game.width 240 and x 180
                // give 20 * 60 / 240 = 5 px.
                i = Game.sprites[spriteSet].totalFrames - 1;
                while (i >= 0) {
                    if (i < Game.sprites[spriteSet].totalFrames - 1) {
                        layerX = x + ((((Game.sprites[spriteSet].widths[Game.sprites[spriteSet].totalFrames - 1] - Game.sprites[spriteSet].widths[i]) << 1) * (x - (Game.width / 2))) / Game.width);
                        layerY = y + ((((Game.sprites[spriteSet].heights[Game.sprites[spriteSet].totalFrames - 1] - Game.sprites[spriteSet].heights[i]) << 1) * (y - ((Game.height - (Game.sprites[61].heights[0] + Game.sprites[61].heights[1])) / 2))) / (Game.height - (Game.sprites[61].heights[0] + Game.sprites[61].heights[1])));
                    }
                    // The last frame is drawn first, underneath, with the fixed 15 px spread from
                    // above: Game.width 240 and x 180 give 15 * 60 / 240 = 3 px, so layerX 183.
                    // The others use their size difference.
                    Game.sprites[spriteSet].draw(g, i, layerX, layerY, flags);
                    i--;
                }
                break;
            case 50:
            case 51:
                ((Enemy) this).drawEnemy(g);
                // Enemy types 4, 5, 8, 19 and 29 draw their child actors after themselves, unless
                // in state 1, 33 or 34. In every other case control falls through into the empty
                // case for 55 and 56.
                if ((state[1] == 4 || state[1] == 5 || state[1] == 8 || state[1] == 29 || state[1] == 19) && state[0] != 1 && state[0] != 33 && state[0] != 34 && children != null) {
                    k = 0;
                    while (k < children.length) {
                        if (children[k] != null) {
                            children[k].drawByType(g);
                        }
                        k++;
                    }
                    break;
                }
            case 55:
            case 56:
                break;
            case 60:
                drawLinkLine(g);
                break;
            case 70:
                switch (state[1]) {
                    case 0:
                    case 1:
                    case 4:
                    case 5:
                        drawSprite(g);
                        // trailIndex advances once per draw, not once per tick. It wraps before
                        // totalFrames - 1, so trailIndex + 1 is still a valid segment.
                        if (trailIndex < Game.sprites[28].totalFrames - 2) {
                            trailIndex++;
                        } else {
                            trailIndex = 0;
                        }
                        k = 0;
                        // For each trail row, segment j picks a trail frame by its place relative
                        // to trailIndex and is drawn twice: at its point and again one step
                        // towards the next point. With trailIndex 3, segments 0 to 2 use frames 0
                        // to 2 with a half step, 3 and 4 use frame 3, 5 and 6 use frame 4, and 7
                        // and 8 use frames 5 and 6.
                        while (k < trailX.length) {
                            int j = 0;
                            while (j < 9) {
                                int trailDx;
                                if (j >= trailIndex) {
                                    if (j == trailIndex || j == trailIndex + 1) {
                                        Game.sprites[28].draw(g, trailIndex, trailX[k][j] - (GameView.camX >> 10), trailY[k][j] - (GameView.camY >> 10), 0);
                                        trailDx = trailX[k][j + 1] - trailX[k][j];
                                        int trailDy = trailY[k][j + 1] - trailY[k][j];
                                        Game.sprites[28].draw(g, trailIndex, (trailX[k][j] - (GameView.camX >> 10)) + trailDx, (trailY[k][j] - (GameView.camY >> 10)) + trailDy, 0);
                                    } else if (j == trailIndex + 2 || j == trailIndex + 3) {
                                        Game.sprites[28].draw(g, trailIndex + 1, trailX[k][j] - (GameView.camX >> 10), trailY[k][j] - (GameView.camY >> 10), 0);
                                        trailDx = trailX[k][j + 1] - trailX[k][j];
                                        int trailDy = trailY[k][j + 1] - trailY[k][j];
                                        Game.sprites[28].draw(g, trailIndex + 1, (trailX[k][j] - (GameView.camX >> 10)) + trailDx, (trailY[k][j] - (GameView.camY >> 10)) + trailDy, 0);
                                    } else {
                                        Game.sprites[28].draw(g, j - 2, trailX[k][j] - (GameView.camX >> 10), trailY[k][j] - (GameView.camY >> 10), 0);
                                        // In this branch segment 8 is drawn once, without the step
                                        // towards point 9.
                                        if (j + 1 < 9) {
                                            trailDx = trailX[k][j + 1] - trailX[k][j];
                                            int trailDy = trailY[k][j + 1] - trailY[k][j];
                                            Game.sprites[28].draw(g, j - 2, (trailX[k][j] - (GameView.camX >> 10)) + trailDx, (trailY[k][j] - (GameView.camY >> 10)) + trailDy, 0);
                                        }
                                    }
                                } else {
                                    Game.sprites[28].draw(g, j, trailX[k][j] - (GameView.camX >> 10), trailY[k][j] - (GameView.camY >> 10), 0);
                                    trailDx = (trailX[k][j + 1] - trailX[k][j]) / 2;
                                    int trailDy = (trailY[k][j + 1] - trailY[k][j]) / 2;
                                    Game.sprites[28].draw(g, j, (trailX[k][j] - (GameView.camX >> 10)) + trailDx, (trailY[k][j] - (GameView.camY >> 10)) + trailDy, 0);
                                }
                                j++;
                            }
                            k++;
                        }
                        break;
                    case 2:
                    case 3:
                    case 6:
                        drawSprite(g);
                        break;
                }
                break;
            case 71:
                // The target marker appears only while flying with a target, and in the tutorial
                // only once bit 2 of the HUD mask is set.
                if (Player.flying && this.target != null && (!GameView.tutorialActive || (GameView.tutorialHudMask & 2) != 0)) {
                    drawHighlight(g);
                    break;
                }
                break;
            case 120:
                // Until fired, kind 120 draws one marker 24 px from each screen edge, 12 px below
                // its own screen y. It uses animation 0 while flying and 1 otherwise, with the
                // sub-frame taken from tickCount modulo that animation's length.
                if ((this.flags & 2048) == 0) {
                    y = ((this.posY - GameView.camY) >> 10) + 12;
                    x = Game.width - 24;
                    if (Player.flying) {
                        markerAnim = 0;
                    } else {
                        markerAnim = 1;
                    }
                    Game.sprites[38].draw(g, markerAnim, GameView.tickCount % Game.sprites[38].frameCounts[markerAnim], 24, y, 0);
                    Game.sprites[38].draw(g, markerAnim, GameView.tickCount % Game.sprites[38].frameCounts[markerAnim], x, y, 0);
                    break;
                }
                break;
            default:
                drawSprite(g);
                break;
        }
    }

    /**
     * Runs one game tick: skips frozen actors and off-screen ones that may idle, advances the
     * animation, then calls the update for the kind. Boxes are marked stale only at the end, so
     * once a box is read during the update it does not follow later movement in the same tick.
     */
    final void tick() {
        boolean scripted;
        int[] bounds;
        if ((this.flags & 512) != 0) {
            return;
        }
        if (activeWave != -1) {
            scripted = true;
        } else {
            scripted = false;
        }
        // In the tutorial, a kind 50 or 119 within 6 px above the view fires every kind-100 trigger
        // lying at a larger y.
        if (GameView.tutorialActive && (50 == this.kind || 119 == this.kind)) {
            bounds = getBounds();
            if (bounds[3] > GameView.camY - 6144 && bounds[1] < GameView.camY + (Game.height - (Game.sprites[61].heights[0] + Game.sprites[61].height(1)) << 10)) {
                for (int idx = GameView.entityCount - 1; idx >= 0; idx--) {
                    Actor obj = GameView.entities[idx];
                    if (obj != null && 100 == obj.kind && obj.posY > this.posY) {
                        obj.triggerAction();
                    }
                }
            }
        }
        // off-screen actors are frozen unless their kind must keep running
        if (1 != GameView.levelMode && !scripted && this.kind != 15 && this.kind != 16 && this.kind != 0 && this.kind != 60
                && (this.kind != 51 || !isNearScreen())
                && (this.kind != 50 || !isNearScreen() && 0 == state[4] && state[1] != 12 && state[1] != 23 && state[1] != 15
                        && state[1] != 13 && state[1] != 29 && state[1] != 20 && (state[1] != 9 || 1 != state[0])
                        && (state[1] != 28 || 1 != state[0]) && 1 != state[0] && 33 != state[0])
                && (this.kind != 55 || state[0] == 0) && (this.kind != 56 || state[0] == 0) && this.kind != 70
                && this.kind != 71 && this.kind != 1 && this.kind != 119 && this.kind != 2 && this.kind != 109
                && this.kind != 108 && !isInViewport()) {
            // Nothing is skipped here in level mode 1 or while a wave runs. Enemies with state[4]
            // set, such as those a spawner or a kind 119 trigger released, keep updating wherever
            // they are.
            return;
        }
        // Recorded before any movement this tick, for updatePath's camera-relative placement.
        this.prevY = this.posY;
        // During a wave only kind 100 actors continue; for every other actor the animation does
        // not advance either.
        if (activeWave != -1 && this.kind != 100) {
            this.delayTicks--;
            return;
        }
        this.flags |= 16384;
        // Moves to the next sub-frame when frameTicks reaches its duration and applies that
        // sub-frame's offset; after the last step it wraps to 0 and sets animDone. With duration 2
        // and three sub-frames, steps happen on ticks 2 and 4 and the wrap on tick 6. A zero
        // duration holds the sub-frame and keeps it marked done.
        if (this.spriteSet >= 0) {
            Sprite sp = Game.sprites[this.spriteSet];
            short duration = sp.frameDurations[this.frame][this.subFrame];
            if (duration == 0) {
                this.animTime = 0;
                this.animDone = true;
            } else {
                this.animTime++;
                this.frameTicks++;
                if (this.frameTicks >= duration) {
                    this.frameTicks = 0;
                    this.subFrame++;
                    if (this.subFrame >= sp.frameCounts[this.frame]) {
                        this.animDone = true;
                        this.animTime = 0;
                        this.subFrame = 0;
                        this.frameTicks = 0;
                    }
                    advanceOffset();
                }
            }
        }
        // Labelled so that the kind 55 branch can leave both switches at once with break actions.
        actions:
        switch (this.kind) {
            case 0:
                ((Player) this).updatePlane();
                break;
            case 1:
                ((Player) this).updateWingman();
                break;
            case 2:
                updateBomber();
                break;
            case 15:
            case 16:
                // Kinds 15 and 16 end once their animation is done, setting state[0] to 1 and
                // clearing holding.
                if (isAnimationDone()) {
                    this.dead = true;
                    this.state[0] = 1;
                    holding = false;
                    break;
                }
                break;
            case 50:
            case 51:
                ((Enemy) this).updateEnemy();
                break;
            case 55:
            case 56: {
                Enemy spawner = (Enemy) this;
                // state[15] is the number of spawns left; at 0 the spawner dies.
                if (0 == spawner.state[15]) {
                    spawner.state[0] = 0;
                    spawner.dead = true;
                    break;
                }
                switch (spawner.kind) {
                    case 55:
                        // A kind 55 spawner pauses (state 2) while its box lies vertically between
                        // one play height above the camera and the bottom of the view, and
                        // horizontally within the world. It resumes (state 1) once outside that
                        // area, so it spawns only off screen. Kind 56 skips this test.
                        bounds = spawner.getBounds();
                        if (!(bounds[1] > GameView.camY + (Game.height - (Game.sprites[61].height(0) + Game.sprites[61].height(1)) << 10) || bounds[3] < GameView.camY - (Game.height - (Game.sprites[61].height(0) + Game.sprites[61].height(1)) << 10) || bounds[0] > GameView.worldWidth || bounds[2] < 0)) {
                            spawner.state[0] = 2;
                            break actions;
                        }
                        if (2 == spawner.state[0]) {
                            spawner.state[0] = 1;
                        }
                        break;
                }
                // state[18] counts down between spawns and is reloaded from state[16]. In the
                // tutorial the remaining count is not spent, so spawning never ends there.
                if (1 == spawner.state[0] && spawner.state[15] > 0) {
                    if (spawner.state[18] > 0) {
                        spawner.state[18] = spawner.state[18] - 1;
                        break;
                    }
                    if (!GameView.tutorialActive) {
                        spawner.state[15] = spawner.state[15] - 1;
                    }
                    spawner.state[18] = spawner.state[16];
                    // The spawned enemy copies slots 0 to 14 of the spawner; the count, interval
                    // and timer in slots 15 to 18 stay with the spawner.
                    Enemy spawned = new Enemy(50, spawner.posX, spawner.posY, spawner.spriteSet, spawner.depth, spawner.state[1]);
                    for (int i = 14; i >= 0; i--) {
                        spawned.state[i] = spawner.state[i];
                    }
                    // state[4] = 1 exempts it from the off-screen freeze in tick.
                    spawned.state[4] = 1;
                    spawned.pathXs = spawner.pathXs;
                    spawned.pathYs = spawner.pathYs;
                    spawned.pathTicks = spawner.pathTicks;
                    spawned.pathIndex = spawner.pathIndex;
                    switch (spawner.state[1]) {
                        case 20:
                            // Type 20 picks frame 23 in the left half of the world and 24
                            // otherwise. Other types start in state 0 with the spawner's current
                            // animation.
                            if (spawned.posX < GameView.worldWidth / 2) {
                                spawned.setFrame(23);
                                break;
                            }
                            spawned.setFrame(24);
                            break;
                        default:
                            spawned.state[0] = 0;
                            spawned.setAnimation(spawner.frame);
                            break;
                    }
                    // Children are rebuilt as new Enemy objects, with their state copied slot by
                    // slot and parent set to the new enemy.
                    if (spawner.children != null) {
                        spawned.children = new Actor[spawner.children.length];
                        for (int i = 0; i < spawned.children.length; i++) {
                            spawned.children[i] = new Enemy(spawner.children[i].kind, spawner.children[i].posX, spawner.children[i].posY, spawner.children[i].spriteSet, spawner.children[i].depth, spawner.children[i].state[1]);
                            spawned.children[i].parent = spawned;
                            for (int j = spawner.children[i].state.length - 1; j >= 0; j--) {
                                spawned.children[i].state[j] = spawner.children[i].state[j];
                            }
                        }
                    }
                    // Every spawned enemy gets a fresh indicator on animation 1 of sprite set 17
                    // before it joins the entity list.
                    spawned.indicator = new Animation(Game.sprites[17]);
                    spawned.indicator.setAnimation((short) 1);
                    GameView.addEntity(spawned);
                }
                break;
            }
            case 60:
                updatePath();
                break;
            case 70:
                // Variants 0 and 1 home with updatePlaneMissile and 4 and 5 steer with
                // updateChase, and both kinds leave a trail. Variants 2 and 3 are bombs, and 6
                // waits state[2] ticks and then plays a blast.
                switch (state[1]) {
                    case 0:
                    case 1:
                        updatePlaneMissile();
                        updateTrail();
                        break;
                    case 2:
                    case 3:
                        updateBomb();
                        break;
                    case 4:
                    case 5:
                        updateChase();
                        updateTrail();
                        break;
                    case 6:
                        updateIdle();
                        break;
                }
                break;
            case 71:
                updateFollow();
                break;
            case 100:
            case 101:
            case 102:
            case 103:
            case 104:
            case 106:
            case 107:
            case 108:
            case 109:
            case 116:
            case 117:
            case 118:
            case 119:
            case 120:
            case 121:
                wakeIfVisible();
                break;
        }
        this.hitBoxesStale = true;
        this.boundsStale = true;
    }

    /**
     * Fires a trigger's effect once. Flag 2048 stays set until wakeIfVisible clears it when the
     * trigger leaves range, and kind 100 is ignored while the camera is locked. Kinds 103, 107,
     * 109, 116, 118 and 121 also need state[3] to be -1 and then set it to 1, so they act at most
     * once.
     */
    private void triggerAction() {
        if ((this.flags & 2048) != 0) {
            return;
        }
        if (GameView.cameraLocked && this.kind == 100) {
            return;
        }
        this.flags |= 2048;
        switch (this.kind) {
            case 100:
                // A nonzero state[6] outside the tutorial starts a loop scroll of that many rows.
                // The loop line is camY rounded down to a multiple of 12 units, less rows × 12 px:
                // camY 100000 and 2 rows give 99996 − 24576 = 75420. In the tutorial state[6]
                // becomes the HUD mask instead.
                if (this.state[6] != 0) {
                    if (!GameView.tutorialActive) {
                        GameView.loopRows = this.state[6];
                        GameView.loopScrollActive = true;
                        GameView.loopTriggerY = (GameView.camY / 12) * 12;
                        GameView.loopTriggerY -= (GameView.loopRows * 12) << 10;
                    } else {
                        GameView.tutorialHudMask = this.state[6];
                        GameView.loopScrollActive = false;
                    }
                } else {
                    GameView.loopScrollActive = false;
                }
                startWave();
                return;
            case 103:
                if (this.state[3] != -1) {
                    return;
                }
                // Kind 103 resets the hero and switches to level mode 3, with an exit toward the
                // middle of the play area unless already in that mode. It then starts the height
                // change toward 12 px below the mothership.
                transitionStarted = true;
                Player.resetHero();
                this.state[3] = 1;
                if (3 != GameView.levelMode) {
                    Player.exiting = true;
                    Player.cameraTimer = -1;
                    Player.nextMode = 3;
                    Player.exitX = GameView.worldWidth / 2;
                    Player.exitY = ((Game.height - (Game.sprites[61].height(0) + Game.sprites[61].height(1))) / 2) << 10;
                }
                Player.levelMode = 3;
                Player.countdown = Player.armor;
                // heroState 2 inverts the flying state for the change; otherwise the state is
                // kept.
                if (2 == Player.heroState) {
                    Player.flyingNext = !Player.flying;
                } else {
                    Player.flyingNext = Player.flying;
                }
                Player.fromY = Player.groundShadowOffset;
                Player.toY = Player.airShadowOffset;
                Player.targetY = Player.mothership.posY + 12288;
                Player.startHeightChange();
                return;
            case 104:
                if (3 == GameView.levelMode) {
                    Player.scrollOn();
                    return;
                }
                return;
            case 106:
                GameView.levelEnding = true;
                return;
            case 107:
                if (this.state[3] != -1) {
                    return;
                }
                transitionStarted = true;
                Player.resetHero();
                Player.nextAction = 104;
                this.state[3] = 1;
                // The landing carrier is placed just below the play area, lower by the height of
                // animation 17 of sprite 16.
                Player.landingCarrier.posY = GameView.camY + ((Game.height - (Game.sprites[61].height(0) + Game.sprites[61].height(1))) << 10) + ((Game.sprites[16].animHeight(17, 0)) << 10);
                if (4 != GameView.levelMode) {
                    Player.exiting = true;
                    Player.nextMode = 4;
                    Player.cameraTimer = -1;
                    // The exit point is 264 px across. Its y in pixels is two thirds of the play
                    // height less 24: a play height of 300 gives 300 − 100 − 24 = 176 px.
                    Player.exitX = 270336;
                    Player.exitY = (Game.height - (Game.sprites[61].height(0) + Game.sprites[61].height(1))) - ((Game.height - (Game.sprites[61].height(0) + Game.sprites[61].height(1))) / 3) - 24 << 10;
                }
                Player.levelMode = 4;
                Player.countdown = Player.armor;
                Player.flyingNext = false;
                Player.fromY = Player.groundShadowOffset;
                Player.toY = Player.airShadowOffset;
                // 216 px above the bottom of the world.
                Player.targetY = GameView.worldHeight - 221184;
                Player.startHeightChange();
                return;
            case 108:
                // Kind 108 acts only in level mode 4. It loads plane stats and returns to mode 0
                // in flight.
                if (4 != GameView.levelMode) {
                    return;
                }
                bossDefeated = true;
                landingRequested = true;
                if (Player.flying) {
                    Engine.playSound(8213, 1);
                } else {
                    Engine.playSound(8214, 1);
                }
                // Stats come from planeStats[6][2], converted to fixed point and scaled by 12/16: a
                // value of 8 becomes 8192 * 12 / 16 = 6144.
                Player.maxSpeed = ((GameView.planeStats[6][2][0] << 10) * 12) / 16;
                Player.speedMid = ((GameView.planeStats[6][2][1] << 10) * 12) / 16;
                Player.speedHigh = ((GameView.planeStats[6][2][2] << 10) * 12) / 16;
                // Armor is the stat plus 20, and the countdown below starts from it.
                Player.armor = GameView.planeStats[6][2][3] + 20;
                Player.acceleration = GameView.planeStats[6][2][4];
                Player.fuel = GameView.planeStats[6][2][5];
                Player.exiting = true;
                Player.cameraTimer = 167;
                Player.nextMode = 0;
                Player.exitX = GameView.worldWidth / 2;
                Player.exitY = GameView.playerScreenOffset;
                GameView.levelMode = 0;
                Player.levelMode = 0;
                Player.countdown = Player.armor;
                Player.flyingNext = true;
                Player.fromY = Player.groundShadowOffset;
                Player.toY = Player.airShadowOffset;
                Player.targetY = hero.posY;
                Player.startHeightChange();
                return;
            case 109:
                if (this.state[3] != -1) {
                    return;
                }
                transitionStarted = true;
                Player.resetHero();
                this.state[3] = 1;
                if (6 != GameView.levelMode) {
                    Player.exiting = true;
                    Player.nextMode = 6;
                    Player.cameraTimer = -1;
                    Player.exitX = GameView.worldWidth / 2;
                    // exitY takes the smaller of two heights: the play height less the height of
                    // sprite 41, or half the play height plus 96 px less half that height. Play
                    // height 280 and sprite height 40 give 240 against 140 + 96 − 20 = 216, so 216
                    // px.
                    Player.exitY = ((Game.height - (Game.sprites[61].height(0) + Game.sprites[61].height(1))) - (Game.sprites[41].animHeight(0, 0)) << 10) <= (((Game.height - (Game.sprites[61].height(0) + Game.sprites[61].height(1))) << 10) / 2) + 98304 - (((Game.sprites[41].animHeight(0, 0)) << 10) / 2) ? (Game.height - (Game.sprites[61].height(0) + Game.sprites[61].height(1))) - (Game.sprites[41].animHeight(0, 0)) << 10 : (((Game.height - (Game.sprites[61].height(0) + Game.sprites[61].height(1))) << 10) / 2) + 98304 - (((Game.sprites[41].animHeight(0, 0)) << 10) / 2);
                }
                Player.levelMode = 6;
                Player.countdown = Player.armor;
                if (2 == Player.heroState) {
                    Player.flyingNext = !Player.flying;
                } else {
                    Player.flyingNext = Player.flying;
                }
                Player.fromY = Player.groundShadowOffset;
                Player.toY = Player.airShadowOffset;
                Player.targetY = this.posY;
                Player.startHeightChange();
                return;
            case 116:
                if (this.state[3] != -1) {
                    return;
                }
                this.state[3] = 1;
                Player.levelMode = GameView.levelMode;
                Player.countdown = Player.armor;
                if (2 == Player.heroState) {
                    Player.flyingNext = !Player.flying;
                } else {
                    Player.flyingNext = Player.flying;
                }
                Player.fromY = Player.groundShadowOffset;
                Player.toY = Player.airShadowOffset;
                Player.targetY = hero.posY;
                Player.startHeightChange();
                return;
            case 117: {
                if (GameView.endCountdownActive) {
                    return;
                }
                transitionStarted = true;
                Player.resetHero();
                GameView.endCountdownActive = true;
                // Both countdowns are the trigger's values times 15, so a state[4] of 4 gives 60.
                // A nonzero state[6] sets awaitSpecialExit.
                GameView.endCountdown = this.state[4] * 15;
                GameView.countdownOutcome = GameView.spareCounter = this.state[5] * 15;
                GameView.awaitSpecialExit = this.state[6] != 0;
                // The lead actor of a kind 60 pair starts 36 px right of the world centre and one
                // sprite-14 height above the camera, then walks 30 random waypoints.
                Actor lead = new Actor(60, (GameView.worldWidth / 2) + 36864, (GameView.camY - (Game.sprites[14].height(0) << 10)), 14, 55, 0);
                GameView.addEntity(lead);
                lead.pathXs = new int[30];
                lead.pathYs = new int[30];
                lead.pathIndex = 0;
                lead.state[1] = 1;
                // Waypoints keep half a sprite-14 width plus 12 px from each side of the view.
                int minX = 0 + ((Game.sprites[14].width(0) / 2) + 12 << 10);
                int maxX = GameView.viewRight - ((Game.sprites[14].width(0) / 2) + 12 << 10);
                // random zig-zag path upwards, kept inside [minX, maxX]
                int t = 0;
                while (t < 30) {
                    // Masking the sign bit keeps the remainder non-negative, so stepX is 36 to 72
                    // px and stepY 24 to 72 px; a coin flip picks the side.
                    int stepX = 36 + ((Game.random.nextInt() & 0x7fffffff) % 37);
                    int stepY = 24 + ((Game.random.nextInt() & 0x7fffffff) % 49);
                    int dx = 0 + ((Game.random.nextInt() & 0x7fffffff) % 2) == 0 ? -stepX : stepX;
                    if (t == 0) {
                        // The first waypoint is measured from 1536 units and clamped. It sits
                        // stepY px plus one sprite height above the camera top.
                        lead.pathXs[t] = 1536 + (dx << 10);
                        if (lead.pathXs[t] < minX) {
                            lead.pathXs[t] = minX;
                        }
                        if (lead.pathXs[t] > maxX) {
                            lead.pathXs[t] = maxX;
                        }
                        lead.pathYs[t] = (GameView.camY - (stepY << 10)) - (Game.sprites[14].height(0) << 10);
                    } else {
                        // A step past a bound clamps to that bound, unless the previous point is
                        // already on it, in which case the step goes the other way: at minX with
                        // dx −40 the next x is minX + 40 px.
                        if (lead.pathXs[t - 1] + (dx << 10) < minX) {
                            if (lead.pathXs[t - 1] == minX) {
                                lead.pathXs[t] = lead.pathXs[t - 1] + ((-dx) << 10);
                            } else {
                                lead.pathXs[t] = minX;
                            }
                        } else if (lead.pathXs[t - 1] + (dx << 10) > maxX) {
                            if (lead.pathXs[t - 1] == maxX) {
                                lead.pathXs[t] = lead.pathXs[t - 1] + ((-dx) << 10);
                            } else {
                                lead.pathXs[t] = maxX;
                            }
                        } else {
                            lead.pathXs[t] = lead.pathXs[t - 1] + (dx << 10);
                        }
                        // Each waypoint is stepY px higher than the last, so the path climbs
                        // steadily.
                        lead.pathYs[t] = lead.pathYs[t - 1] - (stepY << 10);
                    }
                    t++;
                }
                // The partner follows the same x values 96 px lower, and the two point at each
                // other through target. linkPartner and Player.specialEntity keep references to
                // them.
                Actor partner = new Actor(60, (GameView.worldWidth / 2) + 36864, GameView.camY - ((Game.sprites[14].height(0) / 2) << 10), 18, 54, 1);
                GameView.addEntity(partner);
                partner.target = lead;
                lead.target = partner;
                partner.indicator = new Animation(Game.sprites[18]);
                partner.indicator.setAnimation((short) 1);
                partner.pathXs = new int[30];
                partner.pathYs = new int[30];
                partner.pathIndex = 0;
                for (int s = 0; s < 30; s++) {
                    partner.pathXs[s] = lead.pathXs[s];
                    partner.pathYs[s] = lead.pathYs[s] + 98304;
                }
                partner.state[1] = 1;
                // A state[2] of 0 leaves the partner free of the hero; in updatePath a value of 1
                // ties its x to the hero.
                partner.state[2] = 0;
                linkPartner = partner;
                Player.specialEntity = lead;
                return;
            }
            case 118: {
                if (this.state[3] != -1) {
                    return;
                }
                this.state[3] = 1;
                // The leader appears 96 px below the view. The two side enemies sit 36 px to each
                // side of it, lower by the sprite-19 value.
                Enemy leader = new Enemy((GameView.worldWidth / 2), (GameView.camY + ((Game.height - (Game.sprites[61].height(0) + Game.sprites[61].height(1))) + 96 << 10)), 19, 100);
                // The leader gets type 15, frame 13, and slots 2 and 3 from the trigger's
                // state[4]. The side enemies get type 23 with 100 in both of those slots.
                leader.state[6] = 120;
                leader.state[1] = 15;
                leader.state[5] = 4608;
                leader.state[8] = 100;
                leader.state[9] = 1024;
                leader.state[2] = this.state[4];
                leader.state[3] = this.state[4];
                leader.setFrame(13);
                leader.state[10] = 73728;
                leader.indicator = new Animation(Game.sprites[17]);
                leader.indicator.setAnimation((short) 1);
                GameView.addEntity(leader);
                Enemy left = new Enemy((GameView.worldWidth / 2) - 36864, (GameView.camY + ((Game.height - (Game.sprites[61].height(0) + Game.sprites[61].height(1))) + 96 + (Game.sprites[19].animHeight(10, 0)) << 10)), 44, 101);
                left.state[6] = 120;
                left.state[1] = 23;
                left.state[5] = 4608;
                left.state[8] = 110;
                left.state[9] = 1024;
                left.state[2] = 100;
                left.state[3] = 100;
                left.setFrame(13);
                left.state[10] = 73728 + ((Game.sprites[19].animHeight(10, 0)) << 10);
                left.indicator = new Animation(Game.sprites[17]);
                left.indicator.setAnimation((short) 1);
                Enemy right = new Enemy((GameView.worldWidth / 2) + 36864, (GameView.camY + ((Game.height - (Game.sprites[61].height(0) + Game.sprites[61].height(1))) + 96 + (Game.sprites[19].animHeight(10, 0)) << 10)), 44, 101);
                right.state[6] = 120;
                right.state[1] = 23;
                right.state[5] = 4608;
                right.state[8] = 110;
                right.state[9] = 1024;
                right.state[2] = 100;
                right.state[3] = 100;
                right.setFrame(13);
                right.state[10] = 73728 + ((Game.sprites[19].animHeight(10, 0)) << 10);
                right.indicator = new Animation(Game.sprites[17]);
                right.indicator.setAnimation((short) 1);
                GameView.addEntity(left);
                GameView.addEntity(right);
                return;
            }
            case 119:
                // Kind 119 releases its first state[4] children: enemies get state[4] = 1 so they
                // run off screen, and spawners get state[0] = 1 so they start spawning. Those
                // children must be non-null.
                for (int i = this.state[4] - 1; i >= 0; i--) {
                    switch (this.children[i].kind) {
                        case 50:
                            this.children[i].state[4] = 1;
                            break;
                        case 55:
                        case 56:
                            this.children[i].state[0] = 1;
                            break;
                    }
                }
                return;
            case 120:
                // Only a flying hero is reset, and the sound choice also follows Player.flying.
                if (Player.flying) {
                    transitionStarted = true;
                    Player.resetHero();
                } else if (GameView.tutorialActive) {
                    GameView.tutorialHudMask = 8;
                }
                landingRequested = true;
                GameView.spawnCounter = 0;
                if (Player.flying) {
                    Engine.playSound(8213, 1);
                    return;
                }
                Engine.playSound(8214, 1);
                return;
            case 121:
                if (this.state[3] != -1) {
                    return;
                }
                // Kind 100 triggers below this one fire before cameraLocked is set; in the reverse
                // order triggerAction would ignore them.
                for (int i = GameView.entityCount - 1; i >= 0; i--) {
                    Actor obj = GameView.entities[i];
                    if (obj != null && 100 == obj.kind && obj.posY > this.posY) {
                        obj.triggerAction();
                    }
                }
                this.state[3] = 1;
                GameView.cameraLocked = true;
                GameView.lockedCamY = GameView.camY;
                // The tutorial text and its timer come from state[5] and state[4].
                GameView.tutorialText = this.state[5];
                GameView.tutorialTimer = this.state[4];
                return;
        }
    }

    /**
     * Called by tick for every trigger kind. A kind 100 whose script has started runs the script
     * instead. Otherwise, while the hero is below the camera top, it checks whether the trigger is
     * in range and fires it. When out of range it clears flag 2048, so the trigger can fire again
     * on its next entry.
     */
    private void wakeIfVisible() {
        int[] b;
        if (this.kind == 100 && this.state[0] > 0) {
            runWaveScript();
            return;
        }
        b = getBounds();
        if (hero.posY > GameView.camY) {
            boolean trigger = false;
            switch (this.kind) {
                case 101:
                case 102:
                case 103:
                case 104:
                case 107:
                case 109:
                case 119:
                case 121:
                    // Kind 109 also marks a transition once the view bottom is 36 px into its box
                    // and the camera top is no more than 36 px below the box bottom.
                    if (109 == this.kind) {
                        int viewBottom = GameView.camY + ((Game.height - (Game.sprites[61].heights[0] + Game.sprites[61].heights[1])) << 10);
                        if (viewBottom >= b[1] + 36864 && GameView.camY <= b[3] + 36864) {
                            transitionStarted = true;
                        }
                    }
                    // In range means the box overlaps the visible band vertically.
                    if (GameView.camY + ((Game.height - (Game.sprites[61].heights[0] + Game.sprites[61].heights[1])) << 10) < b[1] || GameView.camY > b[3]) {
                        this.flags &= -2049;
                        return;
                    } else {
                        trigger = true;
                    }
                    break;
                case 106:
                case 118:
                case 120:
                    // Kinds 106, 118 and 120 come into range once the box bottom is at or below
                    // the hero's y, or while already fired. A kind 106 with state[4] = 1 also
                    // fires as soon as it is more than 12 px below the camera top.
                    if (b[3] < hero.posY && (this.flags & 2048) == 0 && (106 != this.kind || 1 != this.state[4] || this.posY <= GameView.camY + 12288)) {
                        this.flags &= -2049;
                        return;
                    } else {
                        trigger = true;
                    }
                    break;
                case 108:
                    // Kind 108 needs the hero parked and either no landing carrier or one whose y
                    // is not past this trigger.
                    if (Player.parkedTicks > 0 && (Player.landingCarrier == null || Player.landingCarrier.posY <= this.posY)) {
                        trigger = true;
                        break;
                    } else {
                        this.flags &= -2049;
                        return;
                    }
                default:
                    // Kinds 100, 116 and 117 fire while the hero's y lies within the box's
                    // vertical span.
                    if (hero.posY < b[1] || hero.posY > b[3]) {
                        this.flags &= -2049;
                        return;
                    }
                    trigger = true;
                    break;
            }
            if (trigger) {
                triggerAction();
            }
        }
    }

    /**
     * Freezes every blocking actor with flag 512 so that only the script moves actors. entities and
     * deferredEntities must hold no null entries within their counted range.
     */
    private void startWave() {
        int idx;
        Actor obj;
        Game.scriptRunning = false;
        // Outside level mode 6 the hero is stopped first: state 0, gun animations 16, motion
        // reset, and animation 0 when heroState is 0.
        if (GameView.levelMode != 6) {
            hero.state[0] = 0;
            if (Player.heroState == 0) {
                hero.setAnimation(0);
            }
            hero.leftGunAnim.setAnimation((short) 16);
            hero.rightGunAnim.setAnimation((short) 16);
            hero.resetMotion();
        }
        // Phase 1 begins. On later ticks wakeIfVisible runs runWaveScript in place of the range
        // checks, and state[3] chooses the wave.
        this.state[0] = 1;
        stepCounter = 0;
        activeWave = this.state[3];
        waveLeader = this;
        cameraFollowing = false;
        followTarget = null;
        for (idx = 0; idx < GameView.entityCount; idx++) {
            obj = GameView.entities[idx];
            if (obj.isBlocking()) {
                obj.flags |= 512;
            }
        }
        for (idx = 0; idx < GameView.deferredCount; idx++) {
            obj = GameView.deferredEntities[idx];
            if (obj.isBlocking() && obj != hero) {
                obj.flags |= 512;
            }
        }
        // The hero is skipped in the deferred loop and is frozen only here, and only when no scroll
        // is pending.
        if (!GameView.loopScrollActive) {
            hero.flags |= 512;
        }
    }

    /**
     * Steps the running wave once per tick according to the phase in state[0]. Phase 1 waits, 2
     * runs the commands for one step, and 3 waits again. Phase 4 releases the actors and ends the
     * wave, and 5 counts down into phase 3. The loop repeats only when phase 1 finishes, so phase
     * 2 starts on the same tick.
     */
    final void runWaveScript() {
        while (true) {
            switch (this.state[0]) {
                case 1:
                    stepCounter++;
                    // With state[4] set, phase 1 lasts eight ticks: stepCounter values 1 to 8 wait
                    // and 9 moves on. With state[4] at 0 it moves on at once.
                    if (this.state[4] != 0 && stepCounter < 9) {
                        break;
                    }
                    this.state[0] = 2;
                    spawnTick = -1;
                    Game.pausedScript = false;
                    continue;
                case 2:
                    // When every step has run, phase 3 starts with stepCounter at (play height / 2
                    // − 36) / 4, so a play height of 280 gives 26.
                    if (++spawnTick >= waveSizes[activeWave]) {
                        this.state[0] = 3;
                        stepCounter = ((Game.height - (Game.sprites[61].heights[0] + Game.sprites[61].heights[1])) / 2 - 36) / 4;
                        return;
                    }
                    // Every command whose step equals spawnTick runs, in list order.
                    for (int idx = 0; idx < waveCommands[activeWave].length; idx++) {
                        int[] cmd = waveCommands[activeWave][idx];
                        if (cmd[1] == spawnTick) {
                            int[][] wave = waveCommands[activeWave];
                            // bit 1: nearest earlier command (skipping type 4) has the same type, bit 2: nearest later one
                            int neighbors = 0;
                            int up = idx - 1;
                            while (up >= 0) {
                                if (wave[up][0] == 4) {
                                    up--;
                                    continue;
                                }
                                if (wave[up][0] == wave[idx][0]) {
                                    neighbors = 1;
                                }
                                break;
                            }
                            int down = idx + 1;
                            while (down < wave.length) {
                                if (wave[down][0] == 4) {
                                    down++;
                                    continue;
                                }
                                if (wave[down][0] == wave[idx][0]) {
                                    neighbors |= 2;
                                }
                                break;
                            }
                            // Looked up for every command, so other is null when cmd[3] names no
                            // listed actor.
                            Actor other = findBySerial(cmd[3]);
                            switch (cmd[0]) {
                                case 0: {
                                    // Command 0 moves the camera so that the spawn point sits at
                                    // the screen centre. A cmd[5] of 0 jumps there. Otherwise the
                                    // distance is split into cmd[5] steps by integer division, so
                                    // 10000 units over 3 steps gives 3333 each and the last unit
                                    // is lost.
                                    int targetX = spawnXs[activeWave][cmd[4]] - (Game.width >> 1 << 10);
                                    int targetY = spawnYs[activeWave][cmd[4]] - ((Game.height - (Game.sprites[61].heights[0] + Game.sprites[61].heights[1])) >> 1 << 10);
                                    scrollSteps = cmd[5];
                                    if (scrollSteps == 0) {
                                        GameView.camX = targetX;
                                        GameView.camY = targetY;
                                        scrollSteps = 0;
                                        break;
                                    }
                                    if (scrollSteps != 0) {
                                        scrollStepX = (targetX - GameView.camX) / scrollSteps;
                                        scrollStepY = (targetY - GameView.camY) / scrollSteps;
                                    }
                                    break;
                                }
                                case 1: {
                                    // Command 1 follows the actor with serial cmd[3], using the
                                    // percentages in cmd[4] and cmd[5]; a serial of -1 stops
                                    // following.
                                    int newSerial = cmd[3];
                                    if (newSerial != -1) {
                                        followTarget = findBySerial(newSerial);
                                        cameraFollowing = true;
                                        followPercentX = cmd[4];
                                        followPercentY = cmd[5];
                                        break;
                                    }
                                    followTarget = null;
                                    cameraFollowing = false;
                                    break;
                                }
                                case 2:
                                    if (other != null) {
                                        // Command 2 with no delay moves the actor to the spawn
                                        // point now and sets delayTicks to 1. With a delay it sets
                                        // delayTicks and unfreezes and unhides the actor without
                                        // moving it.
                                        int x = spawnXs[activeWave][cmd[4]];
                                        int y = spawnYs[activeWave][cmd[4]];
                                        int delay = cmd[5];
                                        if (delay == 0) {
                                            other.posX = x;
                                            other.posY = y;
                                            other.delayTicks = 1;
                                            break;
                                        }
                                        other.delayTicks = delay;
                                        other.flags &= -513;
                                        other.flags &= -257;
                                    }
                                    break;
                                case 3:
                                    if (other != null) {
                                        // Command 3 sets the animation and replaces flag 16384
                                        // with cmd[2] shifted left by 14, where 1 sets the flag
                                        // and 0 clears it. It also unfreezes and unhides the
                                        // actor.
                                        other.setAnimation(cmd[5]);
                                        other.flags &= -16385;
                                        other.flags |= cmd[2] << 14;
                                        other.flags &= -513;
                                        other.flags &= -257;
                                    }
                                    break;
                                case 4:
                                    if (other != null) {
                                        // Command 4 sets the frame of the hero or an enemy, with
                                        // its state at -1; for other kinds it puts cmd[5] into
                                        // state[0]. It unfreezes the actor but does not unhide it.
                                        if (other.kind == 0) {
                                            Player.heroState = -1;
                                            ((Player) other).setFrame(cmd[5]);
                                        } else if (other.kind == 50) {
                                            other.state[0] = -1;
                                            ((Enemy) other).setFrame(cmd[5]);
                                        } else {
                                            other.state[0] = cmd[5];
                                        }
                                        other.flags &= -513;
                                    }
                                    break;
                                case 5:
                                    // Command 5 sets the screen shake: duration cmd[5], amounts
                                    // cmd[2] and cmd[3].
                                    scriptShakeTicks = cmd[5];
                                    scriptShakeX = cmd[2];
                                    scriptShakeY = cmd[3];
                                    break;
                                case 7:
                                    // Command 7 removes the actor.
                                    GameView.removeEntity(other);
                                    break;
                                case 9:
                                    // Command 9 clears the x-flip bit and ORs in cmd[5], so a
                                    // cmd[5] of 1 sets the flip and 0 clears it.
                                    other.flags &= -2;
                                    other.flags |= cmd[5];
                                    break;
                                case 10:
                                    // Command 10 shows a message with cmd[2], cmd[3] and the
                                    // neighbour bits worked out above.
                                    Game.showMessage(cmd[2], cmd[3], neighbors);
                                    break;
                            }
                        }
                    }
                    // Only one step runs per tick.
                    return;
                case 3:
                    // Phase 3 ends on the next tick when state[4] is 0. Otherwise it counts until
                    // stepCounter passes play height / 2 / 4: with a play height of 280 it goes
                    // from 26 to past 35, which takes ten ticks.
                    stepCounter++;
                    if (this.state[4] == 0 || stepCounter > (Game.height - (Game.sprites[61].heights[0] + Game.sprites[61].heights[1])) / 2 / 4) {
                        this.state[0] = 4;
                    }
                    if (this.pathIndex != this.waveNumber && this.waveNumber > 0) {
                        hero.posX = 0;
                        hero.posY = 0;
                        this.pathIndex = this.waveNumber;
                        return;
                    }
                    break;
                case 4:
                    // Phase 4 clears flag 512 on every listed entity and fires the follow-up
                    // trigger by serial unless waveTriggers holds 255. It then ends the wave and
                    // removes this actor. That serial must belong to a listed entity.
                    for (int i = 0; i < GameView.entityCount; i++) {
                        Actor obj = GameView.entities[i];
                        if (obj != null) {
                            obj.flags &= -513;
                        }
                    }
                    if (waveTriggers[activeWave] != 255) {
                        findBySerial(waveTriggers[activeWave]).triggerAction();
                    }
                    activeWave = -1;
                    this.dead = true;
                    waveLeader = null;
                    break;
                case 5:
                    // Phase 5 counts past 1 + (play height / 2 − 36) / 9, which is 12 for a play
                    // height of 280, then enters phase 3 with stepCounter −1.
                    if (++stepCounter > 1 + ((Game.height - (Game.sprites[61].heights[0] + Game.sprites[61].heights[1])) / 2 - 36) / 9) {
                        this.state[0] = 3;
                        stepCounter = -1;
                        return;
                    }
                    break;
                default:
                    break;
            }
            return;
        }
    }

    /**
     * Variant 6 waits state[2] ticks, then switches to animation 3 of sprite set 36 and dies when
     * that is done.
     */
    private void updateIdle() {
        switch (this.state[0]) {
            case 0:
                if (this.state[2] > 0) {
                    this.state[2] = this.state[2] - 1;
                    return;
                } else {
                    this.state[0] = 1;
                    this.spriteSet = 36;
                    setAnimation(3);
                    this.subFrame = 0;
                    return;
                }
            case 1:
                if (isAnimationDone()) {
                    this.dead = true;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Decreases posY by state[2] each tick (3.75 px for bombs from updateBomber) until it
     * reaches state[3] or a tile of type 1.
     */
    private void updateBomb() {
        // Phase 0 moves the bomb up the screen. Reaching the stop line, or a type-1 cell at its
        // pixel position, switches it to the blast; the boxes are marked stale at once because the
        // sprite set has changed.
        switch (this.state[0]) {
            case 0:
                this.posY -= this.state[2];
                if (this.posY <= this.state[3] || 1 == GameView.getCellTypeAt(this.posX >> 10, this.posY >> 10)) {
                    this.state[0] = 1;
                    this.spriteSet = 36;
                    setAnimation(3);
                    this.hitBoxesStale = true;
                    this.boundsStale = true;
                    this.subFrame = 0;
                    if (GameView.bombBurstSound) {
                        Engine.playSound(8216, 1);
                        return;
                    }
                    return;
                }
                return;
            case 1:
                if (isAnimationDone()) {
                    this.dead = true;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Steering projectile for variants 4 and 5. state[0] is 0 in flight and 1 while the blast
     * plays, state[2] is the speed, and state[4] is the heading in degrees, a multiple of 15. Each
     * tick it may blast on the ground or on hitting its target, may switch to a nearby marker,
     * then turns toward its target and moves.
     */
    private void updateChase() {
        int[] b;
        if (1 == this.state[0]) {
            if (isAnimationDone()) {
                this.dead = true;
            }
            return;
        }
        // Ends on a tile of type 1 only while the parent enemy is grounded; the parent must be an
        // Enemy.
        if (((Enemy) this.parent).isGrounded() && 1 == GameView.getCellTypeAt(this.posX >> 10, this.posY >> 10)) {
            this.state[0] = 1;
            this.spriteSet = 36;
            setAnimation(1);
            this.subFrame = 0;
            this.subFrame = 0;
            this.frameTicks = 0;
            this.animDone = false;
            advanceOffset();
            return;
        }
        if (this.target != null) {
            // A hit on kind 0 deals the plane 4 damage, and a hit on kind 1 sets mode 4. Either way the
            // actor ends.
            if (this.target.collidesAt(this.posX, this.posY)) {
                switch (this.target.kind) {
                    case 0:
                        Player.missileHit(4);
                        break;
                    case 1:
                        ((Player) this.target).setMode(4);
                        break;
                }
                this.state[0] = 1;
                this.spriteSet = 36;
                setAnimation(1);
                this.subFrame = 0;
                this.subFrame = 0;
                this.frameTicks = 0;
                this.animDone = false;
                advanceOffset();
                return;
            }
            // Unless it is already chasing a kind 15 target, switches to a nearby marker that is in
            // state 0, less than 4/5 through its animation, and under 120 px away by |dx| + |dy|.
            if (15 != this.target.kind) {
                if (GameView.markerCount > 0) {
                    int bestScore = 0;
                    Actor best = null;
                    for (int i = 0; i < GameView.markerCount; i++) {
                        if (0 == GameView.markers[i].state[0]) {
                            Actor marker = GameView.markers[i];
                            int dx = marker.posX - this.posX;
                            int dy = marker.posY - this.posY;
                            if (marker.subFrame < 4 * Game.sprites[marker.spriteSet].frameCounts[marker.frame] / 5
                                    && (dx > 0 ? dx : -dx) + (dy > 0 ? dy : -dy) < 122880
                                    && (best == null || bestScore > (this.posX - marker.posX) + (this.posY - marker.posY))) {
                                // Ranking uses the signed sum (posX − marker.posX) + (posY −
                                // marker.posY), so among candidates the marker with the largest
                                // posX + posY wins.
                                bestScore = (this.posX - marker.posX) + (this.posY - marker.posY);
                                best = marker;
                            }
                        }
                    }
                    if (best != null) {
                        this.target = best;
                        b = this.target.getBounds();
                        // state[5] records the side of the marker: bit 0 is set when right of its
                        // centre, bit 1 when below it.
                        if (this.posY > (b[1] + b[3]) / 2) {
                            if (this.posX > (b[0] + b[2]) / 2) {
                                this.state[5] = 3;
                            } else {
                                this.state[5] = 2;
                            }
                        } else if (this.posX > (b[0] + b[2]) / 2) {
                            this.state[5] = 1;
                        } else {
                            this.state[5] = 0;
                        }
                    }
                }
            } else if (1 == this.target.state[0]) {
                // A finished kind 15 target is dropped, and the projectile blasts if it sits over
                // any marker's hit boxes.
                this.target = null;
                for (int i = 0; i < GameView.markerCount; i++) {
                    if (this.target != GameView.markers[i] && GameView.markers[i].collidesAt(this.posX, this.posY)) {
                        this.state[0] = 1;
                        this.spriteSet = 36;
                        setAnimation(1);
                        this.subFrame = 0;
                        this.subFrame = 0;
                        this.frameTicks = 0;
                        this.animDone = false;
                        advanceOffset();
                        return;
                    }
                }
            }
        }
        // The hero stops being a target while heroState is 1.
        if (this.target == hero && 1 == Player.heroState) {
            this.target = null;
        }
        // Leaving the area near the view kills it, though it still moves this tick.
        if (!isNearView()) {
            this.dead = true;
        }
        if (this.target != null && (this.target == hero || 8 != this.target.state[0])) {
            // Other targets get a new heading once every seven ticks: after each update
            // retargetTimer is 6 and counts down to 0. A kind 15 target skips the countdown and is
            // steered toward every tick.
            if (this.retargetTimer > 0 && 15 != this.target.kind) {
                this.retargetTimer--;
            } else {
                // Steering happens only while above the target, for variant 5, or in level mode 6;
                // otherwise the heading is kept.
                if (this.posY < this.target.posY || 5 == this.state[1] || 6 == GameView.levelMode) {
                    this.retargetTimer = 6;
                    int angle;
                    // A kind 15 target is aimed at a point three quarters across its box, chosen
                    // on each axis by which side of the centre the actor is on, not at the centre.
                    if (15 == this.target.kind) {
                        b = this.target.getBounds();
                        if (this.posY > (b[1] + b[3]) / 2) {
                            if (this.posX > (b[0] + b[2]) / 2) {
                                angle = Game.angleOf(((3 * b[2]) + b[0]) / 4 - this.posX >> 10, ((3 * b[3]) + b[1]) / 4 - this.posY >> 10);
                            } else {
                                angle = Game.angleOf((b[2] + (3 * b[0])) / 4 - this.posX >> 10, ((3 * b[3]) + b[1]) / 4 - this.posY >> 10);
                            }
                        } else if (this.posX > (b[0] + b[2]) / 2) {
                            angle = Game.angleOf(((3 * b[2]) + b[0]) / 4 - this.posX >> 10, (b[3] + (3 * b[1])) / 4 - this.posY >> 10);
                        } else {
                            angle = Game.angleOf((b[2] + (3 * b[0])) / 4 - this.posX >> 10, (b[3] + (3 * b[1])) / 4 - this.posY >> 10);
                        }
                    } else {
                        b = this.target.getBounds();
                        angle = Game.angleOf(((b[0] + b[2]) / 2) - this.posX >> 10, ((b[1] + b[3]) / 2) - this.posY >> 10);
                    }
                    // Rounds to the nearest multiple of 15: 38 becomes 53 and then snaps to 45,
                    // while 37 snaps to 30.
                    if (angle % 15 > 7) {
                        angle = (angle + 15) % 360;
                    }
                    // turn by at most 15 degrees per update towards the snapped heading
                    int snapped = (angle / 15) * 15;
                    int diff = snapped - this.state[4] > 0 ? snapped - this.state[4] : -(snapped - this.state[4]);
                    // Gaps within 15 degrees, wrap-around included, snap at once. Larger gaps turn
                    // by 15 degrees only when the gap is at most 45; beyond that the heading
                    // holds. Heading 90 toward 120 gives 105, 345 toward 15 gives 0, and 90 toward
                    // 180 stays 90.
                    if (diff > 15 && diff < 345) {
                        if (diff <= 180) {
                            if (snapped > this.state[4]) {
                                if (snapped - this.state[4] <= 45) {
                                    this.state[4] = (this.state[4] + 15) % 360;
                                }
                            } else if (this.state[4] - snapped <= 45) {
                                this.state[4] = (this.state[4] - 15 + 360) % 360;
                            }
                        } else if (snapped > this.state[4] && (this.state[4] + 360) - snapped <= 45) {
                            this.state[4] = (this.state[4] - 15 + 360) % 360;
                        } else if ((snapped + 360) - this.state[4] <= 45) {
                            this.state[4] = (this.state[4] + 15) % 360;
                        }
                    } else {
                        this.state[4] = snapped;
                    }
                    // The animation index is heading / 15, from 0 to 23.
                    setAnimation(this.state[4] / 15);
                    int stepX = (Game.cos(this.state[4]) * this.state[2]) / 1000;
                    int stepY = (Game.sin(this.state[4]) * this.state[2]) / 1000;
                    this.posX += stepX;
                    this.posY += stepY;
                    return;
                }
                this.retargetTimer = 6;
            }
        }
        // Without a steering update it keeps flying along the current heading at speed state[2],
        // with the cosine and sine products divided by 1000.
        int stepX = (Game.cos(this.state[4]) * this.state[2]) / 1000;
        int stepY = (Game.sin(this.state[4]) * this.state[2]) / 1000;
        this.posX += stepX;
        this.posY += stepY;
    }

    /**
     * Homing missile for variants 0 and 1. In state 0 it counts ticks in state[3] and flies on
     * heading state[4]. State 2 drifts down a quarter pixel per tick while state[3] counts down,
     * and state 3 plays animation 29. It then returns to state 0 with heading 270 and animation
     * 18.
     */
    private void updatePlaneMissile() {
        if (1 == this.state[0]) {
            if (isAnimationDone()) {
                this.dead = true;
            }
            return;
        }
        if (!isNearView()) {
            this.dead = true;
        }
        switch (this.state[0]) {
            case 0:
                this.state[3] = this.state[3] + 1;
                // The target is dropped for good once the missile is above it or the target is in
                // state 1, 2 or 33.
                if (this.target != null && (this.posY < this.target.posY || this.target.state[0] == 1 || this.target.state[0] == 2 || this.target.state[0] == 33)) {
                    this.target = null;
                }
                // While more than sprite 8's height[1] below the target, it aims straight at it
                // every tick, without the turn limit of updateChase.
                if (this.target != null && this.posY - (Game.sprites[8].heights[1] << 10) > this.target.posY) {
                    this.state[4] = Game.angleOf(this.target.posX - this.posX >> 10, this.target.posY - this.posY >> 10) % 360;
                    setAnimation(this.state[4] / 15);
                }
                int dx = (Game.cos(this.state[4]) * this.state[2]) / 1000;
                int dy = (Game.sin(this.state[4]) * this.state[2]) / 1000;
                this.posX += dx;
                this.posY += dy;
                return;
            case 2:
                this.state[3] = this.state[3] - 1;
                this.state[4] = 270;
                this.posY += 256;
                if (this.state[3] < 0) {
                    this.state[0] = 3;
                    setAnimation(29);
                    return;
                }
                return;
            case 3:
                if (isAnimationDone()) {
                    this.state[0] = 0;
                    setAnimation(18);
                    this.state[4] = 270;
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Shifts row 0 of the trail one point to the left and writes the new head in world pixels.
     * Point 8 goes at anchor 2 of the current sprite-8 sub-frame plus that sub-frame's offset, and
     * point 9 one more offset further. Runs only in flight.
     */
    private void updateTrail() {
        if (this.trailX != null && this.trailY != null && this.state[0] == 0) {
            for (int i = 1; i < 9; i++) {
                this.trailX[0][i - 1] = this.trailX[0][i];
                this.trailY[0][i - 1] = this.trailY[0][i];
            }
            short frameId = Game.sprites[8].frameIndices[this.frame][this.subFrame];
            int flags = this.flags ^ Game.sprites[8].frameFlips[this.frame][this.subFrame];
            short anchor = Game.sprites[8].anchors[frameId][2];
            int x = Game.sprites[8].anchorOffsetX(anchor, frameId, 2, flags);
            int y = Game.sprites[8].anchorOffsetY(anchor, frameId, 2, 0, flags);
            this.trailX[0][8] = (this.posX >> 10) + x + Game.sprites[8].frameOffsetsX[this.frame][this.subFrame];
            this.trailY[0][8] = (this.posY >> 10) + y + Game.sprites[8].frameOffsetsY[this.frame][this.subFrame];
            this.trailX[0][9] = this.trailX[0][8] + Game.sprites[8].frameOffsetsX[this.frame][this.subFrame];
            this.trailY[0][9] = this.trailY[0][8] + Game.sprites[8].frameOffsetsY[this.frame][this.subFrame];
        }
    }

    /**
     * Stays on the target while the hero is at least 32 px below it, the actor is in view, and the
     * target is not type 22 or 24 while Enemy.threatAbove. Otherwise it parks 48 px above the hero
     * and drops the target.
     */
    private void updateFollow() {
        Actor oldTarget = this.target;
        if (this.target != null && hero.posY - this.target.posY >= 32768 && isInViewport()
                && (!Enemy.threatAbove || 22 != this.target.state[1] && 24 != this.target.state[1])) {
            // Whichever branch runs, the timer drops by one, and the block below resets it to 1
            // when it reaches 0. After the first tick, the search block therefore runs every tick.
            if (this.retargetTimer > 0) {
                this.retargetTimer--;
            }
        } else {
            this.posX = hero.posX;
            this.posY = hero.posY - 49152;
            this.retargetTimer--;
            this.target = null;
        }
        if (this.retargetTimer <= 0) {
            this.retargetTimer = 1;
            // Searches only when no target is held and the hero is flying.
            if (this.target == null && Player.flying) {
                int bestIdx = -1;
                int bestDist = 100000;
                Actor[] enemies = GameView.visibleEnemies;
                int count = GameView.visibleEnemyCount;
                for (int idx = 0; idx < count; idx++) {
                    // Candidates must be Enemies fully in view (or type 28 close enough), not
                    // grounded, not in state 1 or 33, and not type 12. The nearest one more than 48
                    // px above the hero wins, and a type 22 or 24 pick is replaced by any other
                    // type.
                    if (enemies[idx] != null
                            && (enemies[idx].isFullyInView() || 28 == enemies[idx].state[1] && enemies[idx].posY + ((Game.sprites[enemies[idx].spriteSet].animHeight(enemies[idx].frame, enemies[idx].subFrame) << 10 << 2) / 6) > GameView.camY)
                            && !((Enemy) enemies[idx]).isGrounded() && enemies[idx].state[0] != 1 && enemies[idx].state[0] != 33
                            && enemies[idx].state[1] != 12) {
                        // Distance in pixels, positive when the enemy is above the hero; only
                        // enemies more than 48 px above qualify.
                        int dist = hero.posY - enemies[idx].posY >> 10;
                        // prefer the nearest target, but never keep a type 22/24 one when another is available
                        if ((-1 == bestIdx || dist < bestDist || (24 == enemies[bestIdx].state[1] || 22 == enemies[bestIdx].state[1]) && 22 != enemies[idx].state[1] && 24 != enemies[idx].state[1]) && dist > 48) {
                            // Say the best so far is a type 22 enemy 60 px away: a type 5 enemy at
                            // 200 px still replaces it, while another type 22 at 200 px does not.
                            bestDist = dist;
                            bestIdx = idx;
                        }
                    }
                }
                if (-1 != bestIdx) {
                    this.target = enemies[bestIdx];
                }
            }
            // The lock-on sound plays when a target is gained and there was none at the start of
            // this tick.
            if (Player.flying && oldTarget == null && this.target != null && (!GameView.tutorialActive || (GameView.tutorialHudMask & 2) != 0)) {
                Engine.playSound(8210, 1);
            }
        }
        if (this.target != null) {
            // A target in state 1, 33 or 2 is dropped with the timer at 0, so the search runs on
            // the next tick.
            if (this.target.state[0] == 1 || this.target.state[0] == 33 || this.target.state[0] == 2) {
                this.target = null;
                this.retargetTimer = 0;
            }
        }
        if (this.target != null) {
            this.target.getBounds();
            this.posX = this.target.posX;
            // The marker sits at the target's x and half its animation height below its y; for
            // sprite sets 41 and 26 it sits on the position itself.
            if (41 != this.target.spriteSet && 26 != this.target.spriteSet) {
                this.posY = this.target.posY + ((Game.sprites[this.target.spriteSet].animHeight(this.target.frame, 0)) / 2 << 10);
            } else {
                this.posY = this.target.posY;
            }
            // A new target restarts the closing animation: state[1] counts down from 8 to 0, one
            // per tick, then state[0] becomes 1. drawHighlight spreads the corners by state[1].
            if (this.target != oldTarget) {
                this.state[0] = 0;
                this.state[1] = 8;
            }
            switch (this.state[0]) {
                case 0:
                    this.state[1]--;
                    if (0 == this.state[1]) {
                        this.state[0] = 1;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Draws four corner pieces pushed out by state[1] × max(state[1], 5) × 12 / 16 px, so 8 gives
     * 48 px, 4 gives 15 and 1 gives 3. At 0 it blinks between frames 4 and 5 on a 10-tick cycle,
     * showing frame 4 for ticks 6 to 9.
     */
    private void drawHighlight(Graphics g) {
        if (this.target != null) {
            int x = this.posX - GameView.camX >> 10;
            int y = this.posY - GameView.camY >> 10;
            if (this.state[1] > 0) {
                Game.sprites[34].draw(g, 0, x - (((this.state[1] * (5 >= this.state[1] ? 5 : this.state[1])) * 12) / 16), y - (((this.state[1] * (5 >= this.state[1] ? 5 : this.state[1])) * 12) / 16), 0);
                Game.sprites[34].draw(g, 1, (((this.state[1] * (5 >= this.state[1] ? 5 : this.state[1])) * 12) / 16) + x, y - (((this.state[1] * (5 >= this.state[1] ? 5 : this.state[1])) * 12) / 16), 0);
                Game.sprites[34].draw(g, 3, x - (((this.state[1] * (5 >= this.state[1] ? 5 : this.state[1])) * 12) / 16), (((this.state[1] * (5 >= this.state[1] ? 5 : this.state[1])) * 12) / 16) + y, 0);
                Game.sprites[34].draw(g, 2, (((this.state[1] * (5 >= this.state[1] ? 5 : this.state[1])) * 12) / 16) + x, (((this.state[1] * (5 >= this.state[1] ? 5 : this.state[1])) * 12) / 16) + y, 0);
            } else if (GameView.tickCount % 10 > 5) {
                Game.sprites[34].draw(g, 4, x, y, 0);
            } else {
                Game.sprites[34].draw(g, 5, x, y, 0);
            }
        }
    }

    /**
     * Moves a kind 60 actor according to the phase in state[1]. state[0] is 0 for the lead and 1
     * for the partner, and the pair change phase together. Phase 1 descends, 2 settles the partner
     * 96 px below the lead, 0 follows the waypoints, 3 brings the partner back to the lead, and 4
     * leaves upwards.
     */
    private void updatePath() {
        if (this.state[1] == 1) {
            GameView.linkSettled = false;
            // Phase 1 sinks 0.75 px per tick; when the lead passes 12 px below the camera top,
            // both actors move to phase 2.
            this.posY += 768;
            if (this.state[0] == 0 && this.posY > GameView.camY + 12288) {
                this.state[1] = 2;
                this.target.state[1] = 2;
            }
        } else if (this.state[1] == 2) {
            // From phase 2 on, y follows the camera: the position from the start of the tick is
            // shifted by camY minus prevCamY.
            this.posY = GameView.camY + this.prevY - GameView.prevCamY;
            // The partner sinks a further 1.5 px per tick until it is 96 px below the lead. Then
            // both enter phase 0 and linkSettled is set.
            if (this.state[0] == 1 && this.posY < this.target.posY + 98304) {
                this.posY += 1536;
            } else if (this.state[0] == 1 && this.posY >= this.target.posY + 98304) {
                this.state[1] = 0;
                this.target.state[1] = 0;
                GameView.linkSettled = true;
            }
        } else if (this.state[1] == 3) {
            GameView.linkSettled = false;
            this.posY = GameView.camY + this.prevY - GameView.prevCamY;
            if (this.state[0] == 0) {
                switch (this.frame) {
                    case 6:
                        setAnimation(4);
                        break;
                    case 7:
                        setAnimation(5);
                        break;
                    default:
                        if (isAnimationDone()) {
                            setAnimation(0);
                        }
                        break;
                }
            }
            // The partner climbs 1.5 px per tick and closes in on the lead's x by 1.5 px until it
            // is half a sprite-14 height below the lead. Then both enter phase 4.
            if (this.state[0] == 1 && this.posY > this.target.posY + ((Game.sprites[14].heights[0] / 2) << 10)) {
                this.posY -= 1536;
                if (this.posX > this.target.posX + 1536) {
                    this.posX -= 1536;
                } else if (this.posX < this.target.posX - 1536) {
                    this.posX += 1536;
                }
            } else if (this.state[0] == 1 && this.posY <= this.target.posY + ((Game.sprites[14].heights[0] / 2) << 10) + 2) {
                this.state[1] = 4;
                this.target.state[1] = 4;
            }
        } else if (this.state[1] == 0) {
            int px;
            int py;
            // In phase 0 the height on screen stays fixed, so progress along the waypoints comes
            // only from the camera scrolling up.
            this.posY = GameView.camY + this.prevY - GameView.prevCamY;
            if (this.state[0] == 1 && this.state[2] != 1) {
                this.indicator.setAnimation((short) 1);
                this.indicator.update();
            }
            // A partner with state[2] at 1 follows the hero's x until it is more than 24 px from
            // the lead, which frees it by setting state[2] to 0.
            if (this.state[0] == 1 && this.state[2] == 1) {
                this.posX = hero.posX;
                if ((this.posX - this.target.posX > 0 ? this.posX - this.target.posX : -(this.posX - this.target.posX)) >> 10 > 24) {
                    this.state[2] = 0;
                }
            }
            if (this.state[0] == 0 || (this.state[0] == 1 && this.state[2] == 0)) {
                // The waypoint advances once the actor has risen above its y. After the last one
                // pathIndex becomes -1 and horizontal movement stops.
                if (this.pathIndex != -1) {
                    px = this.pathXs[this.pathIndex];
                    py = this.pathYs[this.pathIndex];
                    if (this.posY < py) {
                        if (this.pathIndex < this.pathYs.length - 1) {
                            this.pathIndex++;
                        } else {
                            this.pathIndex = -1;
                        }
                    }
                    // The lead picks its animation from its direction at 0.75 px per tick. Moving
                    // right uses 3 and then 7, moving left uses 2 and then 6, and going straight
                    // leads 6 and 7 back through 4 and 5 to 0.
                    if (this.posX < px) {
                        if (this.state[0] == 0) {
                            switch (this.frame) {
                                case 0:
                                case 5:
                                    setAnimation(3);
                                    break;
                                case 3:
                                    if (isAnimationDone()) {
                                        setAnimation(7);
                                    }
                                    break;
                                case 4:
                                    if (isAnimationDone()) {
                                        setAnimation(0);
                                    }
                                    break;
                                case 6:
                                    setAnimation(4);
                                    break;
                            }
                        }
                        this.posX += 768;
                        // The partner then moves up to 0.75 px more toward the lead's x, taken one
                        // step closer to the waypoint. The clamp below keeps it from passing the
                        // waypoint.
                        if (this.state[0] == 1) {
                            int tx = this.target.posX;
                            if (tx > px) {
                                tx -= 768;
                            } else if (tx < px) {
                                tx += 768;
                            }
                            if (this.posX > tx) {
                                this.posX -= 768;
                                if (this.posX < tx) {
                                    this.posX = tx;
                                }
                            } else if (this.posX < tx) {
                                this.posX += 768;
                                if (this.posX > tx) {
                                    this.posX = tx;
                                }
                            }
                        }
                        if (this.posX > px) {
                            this.posX = px;
                        }
                    } else if (this.posX > px) {
                        if (this.state[0] == 0) {
                            switch (this.frame) {
                                case 0:
                                case 4:
                                    setAnimation(2);
                                    break;
                                case 2:
                                    if (isAnimationDone()) {
                                        setAnimation(6);
                                    }
                                    break;
                                case 5:
                                    if (isAnimationDone()) {
                                        setAnimation(0);
                                    }
                                    break;
                                case 7:
                                    setAnimation(5);
                                    break;
                            }
                        }
                        this.posX -= 768;
                        if (this.state[0] == 1) {
                            int tx = this.target.posX;
                            if (tx > px) {
                                tx -= 768;
                            } else if (tx < px) {
                                tx += 768;
                            }
                            if (this.posX > tx) {
                                this.posX -= 768;
                                if (this.posX < tx) {
                                    this.posX = tx;
                                }
                            } else if (this.posX < tx) {
                                this.posX += 768;
                                if (this.posX > tx) {
                                    this.posX = tx;
                                }
                            }
                        }
                        if (this.posX < px) {
                            this.posX = px;
                        }
                    } else if (this.state[0] == 0) {
                        switch (this.frame) {
                            case 6:
                                setAnimation(4);
                                break;
                            case 7:
                                setAnimation(5);
                                break;
                            default:
                                if (isAnimationDone()) {
                                    setAnimation(0);
                                }
                                break;
                        }
                    }
                } else if (this.state[0] == 0) {
                    switch (this.frame) {
                        case 6:
                            setAnimation(4);
                            return;
                        case 7:
                            setAnimation(5);
                            return;
                        default:
                            if (!isAnimationDone()) {
                                return;
                            }
                            setAnimation(0);
                            return;
                    }
                }
            }
        } else if (this.state[1] == 4) {
            // In phase 4 the actor rises 1.5 px per tick. It is removed one screen height above
            // the camera, which releases Player.specialEntity.
            this.posY -= 1536;
            if (this.posY < GameView.camY - (Game.height << 10)) {
                this.dead = true;
                Player.specialEntity = null;
            }
        }
    }

    private void drawLinkLine(Graphics g) {
        Game.sprites[14].loopMode = 1;
        if (this.state[0] == 1) {
            int x1 = this.target.posX - GameView.camX >> 10;
            int y1 = (this.target.posY + ((Game.sprites[14].heights[0] / 2) << 10)) - GameView.camY >> 10;
            int x2 = this.posX - GameView.camX >> 10;
            int y2 = this.posY - GameView.camY >> 10;
            this.indicator.setPosition(this.posX - GameView.camX >> 10, this.posY - GameView.camY >> 10);
            g.setColor(2763306);
            g.drawLine(x1, y1, x2, y2);
            g.setColor(5197647);
            g.drawLine(x1 - 1, y1, x2 - 1, y2);
            g.drawLine(x1 + 1, y1, x2 + 1, y2);
            if (this.state[1] == 0 && this.state[2] != 1) {
                this.indicator.draw(g);
            }
        }
        drawSprite(g);
    }

    /**
     * Kind 2 rises 10 px per tick and drops volleys of three bombs once it is above a point a
     * quarter viewport height below state[1], for as long as state[2] lasts. It dies above the top
     * of the world.
     */
    private void updateBomber() {
        int offsetW = (Game.sprites[1].widths[0]) << 10;
        this.posY -= 10240;
        // viewportHeight / 4 is rounded down to a whole pixel: 5000 & -1024 = 4096. The test stays
        // true on later ticks, so a volley of three fires every tick until state[2] runs out; 9
        // gives three volleys.
        if (this.posY < this.state[1] + ((GameView.viewportHeight / 4) & -1024) && this.state[2] > 0) {
            Actor bomb;
            // Spawns three kind 70 variant 2 actors, at the centre and one third of the sprite-1
            // width to each side. Each moves 3.75 px per tick and stops a quarter viewport height
            // further on.
            bomb = new Actor(70, this.posX, this.posY, 8, 4, 2);
            bomb.setAnimation(27);
            GameView.addEntity(bomb);
            bomb.state[0] = 0;
            bomb.state[3] = this.posY - ((GameView.viewportHeight / 4) & ~1023);
            bomb.state[2] = 3840;
            bomb = new Actor(70, this.posX - (offsetW / 3), this.posY, 8, 4, 2);
            bomb.setAnimation(27);
            GameView.addEntity(bomb);
            bomb.state[0] = 0;
            bomb.state[3] = this.posY - ((GameView.viewportHeight / 4) & ~1023);
            bomb.state[2] = 3840;
            bomb = new Actor(70, this.posX + (offsetW / 3), this.posY, 8, 4, 2);
            bomb.setAnimation(27);
            GameView.addEntity(bomb);
            bomb.state[0] = 0;
            bomb.state[3] = this.posY - ((GameView.viewportHeight / 4) & ~1023);
            bomb.state[2] = 3840;
            // Each volley uses 3 from state[2] and sets a 10-tick shake.
            this.state[2] = this.state[2] - 3;
            Player.shakeTimer = 10;
            if (spawnerActor != null) {
                spawnerActor.dead = true;
                spawnerActor = null;
            }
        }
        if (this.posY < 0) {
            this.dead = true;
        }
    }
}
