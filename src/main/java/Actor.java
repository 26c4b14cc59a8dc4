/*
 * Runs one moving character: either the keyboard-driven player (type 1) or an enemy (a type with
 * bit 0x80 set). Position and velocity are fixed-point values scaled by 256. Each update reads
 * keys or runs the enemy's walking or circling behaviour, and moves through
 * moveHorizontal/moveVertical. updateClimb then applies ladder exits and gravity, and for enemies
 * an overlap of hitboxes hands both actors to GameLevel.resolveActors. Apart from reset and the
 * constructor, every state change goes through setState, and its bit-value states drive both the
 * update rules and the sprite and frame that draw picks. loadSprites must succeed before update or
 * draw do anything, and clearSprites undoes it.
 */
import javax.microedition.lcdui.Graphics;

public final class Actor {

    // Type index to actor kind  (0-11)
    private static final int[] behaviorKinds = {
        128, 129, 132, 132, 132, 129, 132, 132, 132, 132, 132, 129
    };

    // Sprite file name prefixes per kind
    private static final String[] actorNames = {
        "ActorMummy", "ActorGhost", "ActorSpider", "ActorFireMonster",
        "ActorCroc", "ActorBat", "ActorSkeleton", "ActorStoneMonster",
        "ActorScientist", "ActorDroid", "ActorRobot", "ActorSculla"
    };

    // Default behaviors: 128 (ground walk) or 129 (flying)
    private static final int[] defaultBehaviors = {
        128, 129, 128, 128, 128, 129, 128, 128, 128, 128, 128, 129
    };

    // Per-kind params: index 0 is -1 for kinds that never climb ladders and use whole animations,
    // index 6 is the movement speed
    private static final int[][] actorParams = {
        {-1, 0, -1, 0, 0, 0, 2},
        {-1, 0, -1, 0, 0, 0, 2},
        {0,  0,  0, 0, 0, 0, 2},
        {6,  0, -1, 0, 0, 0, 2},
        {6,  0, -1, 0, 0, 0, 2},
        {-1, 0, -1, 0, 0, 0, 2},
        {6,  0, -1, 0, 0, 0, 2},
        {6,  0, -1, 0, 0, 0, 2},
        {6,  0, -1, 0, 0, 0, 2},
        {-1, 0, -1, 0, 0, 0, 2},
        {10, 0, -1, 0, 0, 0, 2},
        {-1, 0, -1, 0, 0, 0, 2},
    };

    // Sprite bank ids that must be loaded for each kind
    private static int[] spriteIds = {14, 13, 19, 12, 10, 9, 18, 20, 16, 11, 15, 17};

    // Sine lookup scaled by 255, 128 entries per full turn
    private static int[] sineTable = {
          0, 12, 25, 37, 49, 62, 74, 86, 97,109,120,131,142,152,162,171,
        181,189,197,205,212,219,225,231,236,241,244,248,251,253,254,255,
        255,255,254,253,251,248,244,241,236,231,225,219,212,205,197,189,
        181,171,162,152,142,131,120,109, 97, 86, 74, 62, 49, 37, 25, 12,
          0,-12,-25,-37,-49,-62,-74,-86,-97,-109,-120,-131,-142,-152,-162,-171,
       -181,-189,-197,-205,-212,-219,-225,-231,-236,-241,-244,-248,-251,-253,-254,-255,
       -255,-255,-254,-253,-251,-248,-244,-241,-236,-231,-225,-219,-212,-205,-197,-189,
       -181,-171,-162,-152,-142,-131,-120,-109,-97,-86,-74,-62,-49,-37,-25,-12
    };

    /**
     * Actor type: 1 for the player, or a value with bit 0x80 set whose low seven bits index the
     * per-kind tables; create stores the mapped value, not its raw argument.
     */
    private int type;
    /**
     * Enemy movement routine, 128 for ladder-aware ground walking or 129 for circling flight,
     * taken from defaultBehaviors by create; the player branch of update never reads it.
     */
    private int behavior;
    public int dropsLeft;
    /**
     * Enemies are updated and drawn only while this is true; setState(2048) and setState(4096)
     * take effect only while it is false, and 2048 sets it.
     */
    public boolean active;
    private boolean onLadder = false;
    /**
     * Copy of onLadder taken by the ground-walk step before it moves, read on the next frame when
     * deciding whether to re-run chooseMove at a ladder.
     */
    private boolean wasOnLadder;
    /**
     * Set by the ground-walk step when the previous ladder check found a ladder the enemy is not
     * on; while true, chooseMove skips its ladder branch and goes straight to walking.
     */
    private boolean nearLadder;
    private boolean falling = false;
    /**
     * Set by moveHorizontal and moveVertical; the player branch clears it at the start of each
     * frame, so afterwards it tells whether the player moved this frame and so whether to drop
     * back to idle.
     */
    private boolean pushing = false;
    private int moveDir; // 0=none, 1=walk-left, 2=walk-right, 3=climb-up, 4=climb-down
    public int facing;   // current facing direction: 1=left, 2=right, 3=climb-up, 4=climb-down
    private int speed = 3; // movement speed in pixels per step
    private int heading;   // sine table index for bouncing/wandering (0-127)
    private boolean reverse; // direction toggle for bouncing (true=decrement heading)
    private int[] wanderTarget = new int[2]; // centre of the wandering orbit (fixed-point)
    private int[] spawnPos = new int[2]; // spawn position for respawn (fixed-point)
    private int[] prevPos = new int[2]; // position before the last move
    private int[] pos = new int[2]; // current position [x,y] as fixed-point (*256)
    private int[] screenPos = new int[2]; // screen-relative position for drawing
    /**
     * Refreshed only through GameLevel.splitTilePosition; checkLadders, hasFloorAhead,
     * hasFloorBeside and chooseMove read it as the last refresh left it.
     */
    private int[] tilePos = new int[2]; // grid tile position [tileX, tileY]
    /**
     * Frame counter behind animations and timed states; setState zeroes it on most transitions,
     * moving up or sideways increments it and moving down decrements it, so it can go negative,
     * which is why draw takes Math.abs of its remainders.
     */
    private int timer; // animation/state timer
    /**
     * Same 1/256 pixel units as pos; gravity adds 256 per frame, one pixel per frame faster each
     * frame, and stunned enemies move freely by both components.
     */
    private int[] velocity = new int[2]; // velocity [vx,vy]
    private int friction = 232;      // horizontal velocity decay on landing (232/256)
    /**
     * whipLanded is cleared when a whip starts, whipHit at the start of every update.
     */
    public boolean whipLanded;
    public boolean whipHit;
    public boolean boosted; // faster movement and red sprites
    private int counter; // countdown while stunned
    private boolean ladderUp = false; // ladder at the actor's row (climb up)
    private boolean ladderDown = false; // ladder in the row below (climb down)
    private int ladderUpX; // pixel X of the upward ladder (when ladderUp=true)
    private int ladderDownX; // pixel X of the downward ladder
    /**
     * Single bit value: 1/2 walk left/right, 4/8 climb up/down, 16 whip, 64 then 32 the two stun
     * phases, 256 landing, 512 falling, 1024 dead, 2048 spawning, 4096 entered only while
     * inactive, 32768 idle.
     */
    private int state;
    /**
     * True once loadSprites succeeded; update and draw return at once while false, since both
     * dereference the sprite slots.
     */
    private boolean loaded;

    // Sprite slots
    private Sprite moveSprite;
    private Sprite climbSprite;
    private Sprite redSprite;
    private Sprite blueSprite;
    private Sprite deadSprite;
    private Sprite fallSprite;
    private Sprite landSprite;
    private Sprite whipSprite;
    private Sprite powerWhipSprite;
    private Sprite whiplashSprite;
    private Sprite spawnSprite;
    /**
     * Last sprite chosen by draw, or null before the first draw; the hitbox code reads its size,
     * falling back to 20 by 38, so hitboxes follow the most recently drawn frame.
     */
    private Sprite currentSprite = null;
    private int frameIndex = 0;

    // Per-sprite offsets (center/origin for Sprite.draw())
    private int[] moveOffset = new int[2];
    private int[] climbOffset = new int[2];
    private int[] redOffset = new int[2];
    private int[] blueOffset = new int[2];
    private int[] deadOffset = new int[2];
    private int[] fallOffset = new int[2];
    private int[] landOffset = new int[2];
    private int[] whipOffset = new int[2];
    private int[] powerWhipOffset = new int[2];
    private int[] whiplashOffset = new int[2];
    private int[] spawnOffset = new int[2];

    /**
     * Drops all sprite references and marks the actor unloaded, which turns update and draw into
     * no-ops until loadSprites succeeds again.
     */
    public final void clearSprites() {
        this.loaded = false;
        this.moveSprite = null;
        this.climbSprite = null;
        this.redSprite = null;
        this.blueSprite = null;
        this.deadSprite = null;
        this.fallSprite = null;
        this.landSprite = null;
        this.whipSprite = null;
        this.powerWhipSprite = null;
        this.whiplashSprite = null;
        this.spawnSprite = null;
    }

    /**
     * Takes a fixed-point position and moves the orbit centre with it, because behaviour 129
     * recomputes pos from wanderTarget every frame; spawnPos is untouched, so reset still returns
     * to the spawn point.
     */
    public final void setPosition(int x, int y) {
        this.pos[0] = x;
        this.pos[1] = y;
        this.wanderTarget[0] = x;
        this.wanderTarget[1] = y;
    }

    /**
     * Horizontal speed in 1/256 pixel units; it is applied each frame only in the stun states 32
     * and 64 and damped by friction on landing, while every moveHorizontal step overwrites it.
     */
    public final void setVelocityX(int vx) {
        this.velocity[0] = vx;
    }

    /**
     * Returns the actor to its spawn point, active, idle, unboosted, with facing, moveDir and
     * heading 0. State is assigned directly rather than through setState, so this also revives an
     * actor in state 1024, which setState refuses to leave; velocity, timer and sprites stay as
     * they were.
     */
    public final void reset() {
        this.pos[0] = this.spawnPos[0];
        this.pos[1] = this.spawnPos[1];
        this.wanderTarget[0] = this.pos[0];
        this.wanderTarget[1] = this.pos[1];
        this.onLadder = false;
        this.wasOnLadder = false;
        this.nearLadder = false;
        this.active = true;
        this.state = 32768;
        this.facing = 0;
        this.moveDir = 0;
        this.boosted = false;
        this.heading = 0;
    }

    /**
     * Returns the actor's own position array, not a copy, so writes through it move the actor;
     * values are pixels times 256.
     */
    public final int[] getPosition() {
        return this.pos;
    }

    /**
     * Fills out with a point 40 pixels (10240 / 256) ahead of the actor: left, right, up or down
     * for facing 1 to 4, and the actor's own position for facing 0. E.g. facing 2 at x 25600
     * (pixel 100) gives 35840, pixel 140.
     */
    public final void getCollisionPoint(int[] out) {
        this.copyPosition(out);
        switch (this.facing) {
            case 1: out[0] -= 10240; break;
            case 2: out[0] += 10240; break;
            case 3: out[1] -= 10240; break;
            case 4: out[1] += 10240; break;
        }
    }

    /**
     * Copies only when dst has exactly two entries; any other length leaves dst untouched.
     */
    public final void copyPosition(int[] dst) {
        if (dst.length == 2) {
            dst[0] = this.pos[0];
            dst[1] = this.pos[1];
        }
    }

    public final int getState() {
        return this.state;
    }

    public final int getTimer() {
        return this.timer;
    }

    /**
     * Works out the collision box in whole pixels: pos receives a centre point and hitbox a size
     * pair, as passed to GameLevel.boxesOverlap. Only a non-enemy in state 16 with timer above 5
     * gets the whip box; every other case gets the base box.
     */
    private void computeHitbox(int[] pos, int[] hitbox) {
        if ((this.type & 0x80) != 128 && this.state == 16 && this.timer > 5) {
            // Width is half of whichever whip sprite draw uses, picked by the golden-whip flag.
            if (!GameLevel.hasGoldenWhip) {
                hitbox[0] = this.whipSprite.width >> 1;
            } else {
                hitbox[0] = this.powerWhipSprite.width >> 1;
            }
            // Height is half the current sprite's height, or 19 before anything is drawn, and the
            // centre is raised that far above the actor's y.
            hitbox[1] = (this.currentSprite != null ? this.currentSprite.height : 38) >> 1;
            pos[1] = (this.pos[1] >> 8) - hitbox[1];
            // E.g. walk width 20 (moveOffset[0] 10) and whip width 60 give hitbox[0] 30, so the
            // centre lands 20 pixels left of the actor facing left (10 - 30) or 20 pixels right
            // otherwise (-10 + 30).
            if (this.facing == 1) {
                pos[0] = (this.pos[0] >> 8) + this.moveOffset[0] - hitbox[0];
            } else {
                pos[0] = (this.pos[0] >> 8) - this.moveOffset[0] + hitbox[0];
            }
        } else {
            this.computeBaseHitbox(pos, hitbox);
        }
    }

    /**
     * Base box: both sizes are the current sprite's dimensions rounded down to even and divided by
     * three, centred on the actor's x and raised above its y by the vertical size. E.g. with
     * nothing drawn yet, 20 by 38 gives 6 and 12, so the centre sits 12 pixels above pos[1] >> 8.
     */
    private void computeBaseHitbox(int[] pos, int[] hitbox) {
        hitbox[0] = ((this.currentSprite != null ? this.currentSprite.width : 20) >> 1 << 1) / 3;
        hitbox[1] = ((this.currentSprite != null ? this.currentSprite.height : 38) >> 1 << 1) / 3;
        pos[0] = this.pos[0] >> 8;
        pos[1] = (this.pos[1] >> 8) - hitbox[1];
    }

    /**
     * Looks up this type's sprites in SpriteBank, stores each one's draw offset as half its width
     * and its full height, and marks the actor loaded. Enemies need their bank entry loaded and
     * get four sprites named from actorNames plus a suffix; the player gets eight fixed sprites.
     * Any other type, or an enemy kind past the table or whose bank is not loaded, returns false
     * and leaves loaded as it was.
     */
    public final boolean loadSprites() {
        if ((this.type & 0x80) == 128) {
            // Kind index: e.g. type 132 gives 4, whose prefix yields ActorCrocBlue.kspr,
            // ActorCrocMove.kspr and so on, provided bank spriteIds[4] = 10 is loaded.
            int s = this.type & 127;
            if (s >= spriteIds.length || !SpriteBank.isLoaded(spriteIds[s])) {
                return false;
            } else {
                this.blueSprite = SpriteBank.findSprite(actorNames[s] + "Blue.kspr");
                this.blueOffset[0] = this.blueSprite.width >> 1;
                this.blueOffset[1] = this.blueSprite.height;
                this.moveSprite = SpriteBank.findSprite(actorNames[s] + "Move.kspr");
                this.moveOffset[0] = this.moveSprite.width >> 1;
                this.moveOffset[1] = this.moveSprite.height;
                this.redSprite = SpriteBank.findSprite(actorNames[s] + "Red.kspr");
                this.redOffset[0] = this.redSprite.width >> 1;
                this.redOffset[1] = this.redSprite.height;
                this.spawnSprite = SpriteBank.findSprite(actorNames[s] + "Spawn.kspr");
                this.spawnOffset[0] = this.spawnSprite.width >> 1;
                this.spawnOffset[1] = this.spawnSprite.height;
                this.loaded = true;
                return true;
            }
        } else if (this.type == 1) {
            this.moveSprite = SpriteBank.findSprite("HugoWalk.kspr");
            this.moveOffset[0] = this.moveSprite.width >> 1;
            this.moveOffset[1] = this.moveSprite.height;
            this.climbSprite = SpriteBank.findSprite("HugoClimb.kspr");
            this.climbOffset[0] = this.climbSprite.width >> 1;
            this.climbOffset[1] = this.climbSprite.height;
            this.deadSprite = SpriteBank.findSprite("HugoDead.kspr");
            this.deadOffset[0] = this.deadSprite.width >> 1;
            this.deadOffset[1] = this.deadSprite.height;
            this.fallSprite = SpriteBank.findSprite("HugoFall.kspr");
            this.fallOffset[0] = this.fallSprite.width >> 1;
            this.fallOffset[1] = this.fallSprite.height;
            this.landSprite = SpriteBank.findSprite("HugoLand.kspr");
            this.landOffset[0] = this.landSprite.width >> 1;
            this.landOffset[1] = this.landSprite.height;
            this.whipSprite = SpriteBank.findSprite("HugoWhip.kspr");
            this.whipOffset[0] = this.whipSprite.width >> 1;
            this.whipOffset[1] = this.whipSprite.height;
            this.powerWhipSprite = SpriteBank.findSprite("HugoPWhip.kspr");
            this.powerWhipOffset[0] = this.powerWhipSprite.width >> 1;
            this.powerWhipOffset[1] = this.powerWhipSprite.height;
            this.whiplashSprite = SpriteBank.findSprite("HugoWhiplash.kspr");
            this.whiplashOffset[0] = this.whiplashSprite.width >> 1;
            // The whiplash sprite's vertical offset is half its height, unlike the full height
            // used for every other sprite.
            this.whiplashOffset[1] = this.whiplashSprite.height >> 1;
            this.loaded = true;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Looks for ladder tiles 'H' in the actor's column and the one to its left: first in its own
     * row (ladderUp, ladderUpX), then in the row below (ladderDown, ladderDownX). Every hit stores
     * toPixel of the column just right of the 'H', e.g. an 'H' at column 5 gives toPixel(6)
     * whether the actor stands in column 5 or 6. Flags not found are cleared but their x values
     * keep old contents. It reads tilePos as it stands, so callers refresh it first; the result is
     * true if either ladder was found.
     */
    private boolean checkLadders(GameLevel level) {
        this.ladderUp = false;
        char tileAt = level.tileAt(this.tilePos[0], this.tilePos[1]);
        char tileLeft = level.tileAt(this.tilePos[0] - 1, this.tilePos[1]);
        if (tileAt == 'H') {
            this.ladderUpX = GameLevel.toPixel(this.tilePos[0] + 1);
            this.ladderUp = true;
        } else if (tileLeft == 'H') {
            this.ladderUpX = GameLevel.toPixel(this.tilePos[0]);
            this.ladderUp = true;
        }
        this.ladderDown = false;
        tileAt = level.tileAt(this.tilePos[0], this.tilePos[1] + 1);
        tileLeft = level.tileAt(this.tilePos[0] - 1, this.tilePos[1] + 1);
        if (tileAt == 'H') {
            this.ladderDownX = GameLevel.toPixel(this.tilePos[0] + 1);
            this.ladderDown = true;
        } else if (tileLeft == 'H') {
            this.ladderDownX = GameLevel.toPixel(this.tilePos[0]);
            this.ladderDown = true;
        }
        return this.ladderDown || this.ladderUp;
    }

    /**
     * Returns whether the actor landed this frame. The first test applies when floorOfPosition
     * differs between old and new position and floorYAt finds a floor line at the new x that was
     * at or below the old y; it snaps y onto that line. The second test asks
     * GameLevel.landOnPlatform. Landing zeroes vertical speed and, after a fall, enters 256 unless
     * stunned (32 or 64); vertical speed still left afterwards marks the actor falling and, unless
     * stunned, enters 512.
     */
    private boolean updateGravity(GameLevel level) {
        boolean result = false;
        int floorY;
        // floorYAt gives -1 for no floor line, otherwise whole pixels, hence the shift to fixed
        // point below.
        if (GameLevel.floorOfPosition(this.prevPos) != GameLevel.floorOfPosition(this.pos) && (floorY = level.floorYAt(this.pos[0], this.prevPos[1])) != -1) {
            floorY <<= 8;
            if (this.prevPos[1] <= floorY) {
                if (this.falling) {
                    if (this.state != 32 && this.state != 64) {
                        this.setState(256);
                    }
                    this.falling = false;
                }
                this.velocity[1] = 0;
                this.pos[1] = floorY;
                result = true;
            }
        }
        // Second test, tried only while the first left vertical speed; it gets the new and old
        // positions and 20.
        if (this.velocity[1] != 0 && level.landOnPlatform(this.pos, this.prevPos, 20)) {
            if (this.falling) {
                if (this.state != 32 && this.state != 64) {
                    this.setState(256);
                }
                this.falling = false;
            }
            this.velocity[1] = 0;
            result = true;
        }
        // updateClimb adds 256 to vertical speed every frame off a ladder, so an actor that
        // neither test supports enters falling on its first unsupported frame.
        if (this.velocity[1] != 0) {
            this.falling = true;
            if (this.state != 32 && this.state != 64) {
                this.setState(512);
            }
        }
        return result;
    }

    /**
     * Keeps a ladder-bound actor travelling in its climb direction while a sideways key or move is
     * given, and steps it off at a floor. Climbing up (facing 3) it leaves once the tile it
     * started in is '=' and findFloorY is at or below its new y. Climbing down (facing 4) it
     * leaves once the tile below is '=' and it has passed that floor. Either exit snaps y onto the
     * floor, copies it into prevPos so the next gravity check starts from there, and zeroes
     * vertical speed. Facings 1 and 2 do nothing.
     */
    private void snapToLadder(GameLevel level) {
        if (this.facing == 3) {
            GameLevel.splitTilePosition(this.pos, this.tilePos);
            char tile = level.tileAt(this.tilePos[0], this.tilePos[1]);
            // The tile was sampled before this move, so the exit test uses the row the step
            // started in.
            this.moveVertical(-(this.speed << 8));
            if (tile == '=') {
                int floorY;
                if ((floorY = level.findFloorY(this.tilePos[0], this.tilePos[1])) >= this.pos[1] >> 8) {
                    this.pos[1] = floorY << 8;
                    this.prevPos[1] = this.pos[1];
                    this.onLadder = false;
                    this.velocity[1] = 0;
                }
            }
        }
        if (this.facing == 4) {
            GameLevel.splitTilePosition(this.pos, this.tilePos);
            // Floor of the row below, also taken before the move.
            int floorY = level.findFloorY(this.tilePos[0], this.tilePos[1] + 1);
            this.moveVertical(this.speed << 8);
            if (level.tileAt(this.tilePos[0], this.tilePos[1] + 1) == '=') {
                if (floorY << 8 < this.pos[1]) {
                    this.pos[1] = floorY << 8;
                    this.prevPos[1] = this.pos[1];
                    this.onLadder = false;
                    this.velocity[1] = 0;
                }
            }
        }
    }

    /**
     * True when the tile diagonally below on the given side is a ladder or '=', i.e. there is
     * footing to walk onto; walking enemies turn around when it is false.
     */
    private boolean hasFloorAhead(GameLevel level, boolean left) {
        char tile = 0;
        if (left) {
            tile = level.tileAt(this.tilePos[0] - 1, this.tilePos[1] + 1);
        } else {
            tile = level.tileAt(this.tilePos[0] + 1, this.tilePos[1] + 1);
        }
        return tile == 'H' || tile == '=';
    }

    /**
     * True when '=' lies directly left or right or diagonally below on either side; chooseMove
     * requires it before starting a climb.
     */
    private boolean hasFloorBeside(GameLevel level) {
        char belowLeft = level.tileAt(this.tilePos[0] - 1, this.tilePos[1] + 1);
        char belowRight = level.tileAt(this.tilePos[0] + 1, this.tilePos[1] + 1);
        char left = level.tileAt(this.tilePos[0] - 1, this.tilePos[1]);
        char right = level.tileAt(this.tilePos[0] + 1, this.tilePos[1]);
        return belowLeft == '=' || belowRight == '=' || left == '=' || right == '=';
    }

    /**
     * Picks moveDir for a ground enemy from the target's pixel offset, or from random offsets when
     * target is null. Next to a ladder it may start a climb toward the target's vertical side,
     * returning without touching walking. Otherwise it walks toward the target's side, turning the
     * other way when hasFloorAhead finds no footing there. It only reads tilePos, so callers
     * refresh it first.
     */
    private void chooseMove(GameLevel level, Actor target) {
        int offsetX = 0;
        int offsetY = 0;
        boolean sameFloor = false;
        if (target != null) {
            // The subtraction binds before the shift, so these are whole-pixel differences; a
            // negative offsetY means the target is higher up.
            offsetX = target.pos[0] - this.pos[0] >> 8;
            offsetY = target.pos[1] - this.pos[1] >> 8;
            sameFloor = GameLevel.floorOfPosition(target.pos) == GameLevel.floorOfPosition(this.pos);
        } else {
            // Any int % 3 lies between -2 and 2, so these random offsets lie in -3..1; only their
            // signs are used below.
            offsetX = Main.random.nextInt() % 3 - 1;
            offsetY = Main.random.nextInt() % 3 - 1;
        }
        // Ladder navigation takes priority over walking
        if (!this.falling && !this.onLadder && this.checkLadders(level) && !this.nearLadder && actorParams[this.type & 127][0] != -1) {
            // Reached only for a climbing kind that is not falling, off a ladder, not flagged
            // nearLadder and beside a ladder; when the ladder leads away from the target's side,
            // neither test matches and moveDir stays as it was.
            if (this.ladderUp && offsetY < 0) {
                // Climb up only with floor beside the actor
                if (this.hasFloorBeside(level)) {
                    this.moveDir = 3;
                }
                return;
            }
            if (this.ladderDown && offsetY > 0) {
                // Climb down only with floor beside the actor
                if (this.hasFloorBeside(level)) {
                    this.moveDir = 4;
                }
                return;
            }
        } else if (this.falling || actorParams[this.type & 127][0] == -1 || sameFloor
                || !this.onLadder && (this.moveDir != 1 || this.moveDir != 2)) {
            // E.g. target 50 pixels left (offsetX -50) with no ladder or '=' below-left: moveDir
            // becomes 2 and the enemy turns right; with footing there it reaches the final line
            // and walks left with 1.
            if (offsetX < 0) {
                if (!this.hasFloorAhead(level, true)) {
                    this.moveDir = 2;
                    return;
                }
            } else if (this.hasFloorAhead(level, false)) {
                this.moveDir = 2;
                return;
            }
            this.moveDir = 1;
        }
    }

    /**
     * Advances this actor one frame; target is the other actor it chases and collides with, or
     * null. prevPos is saved first because updateGravity and the landing checks compare against
     * it.
     */
    public final void update(GameLevel level, Actor target) {
        if (!this.loaded) {
            return;
        }
        this.whipHit = false;
        this.prevPos[0] = this.pos[0];
        this.prevPos[1] = this.pos[1];
        // Player branch: does nothing unless level.inUpdate is set, and returns before the enemy
        // code.
        if (this.type == 1) {
            // Hugo's update
            if (level.inUpdate) {
                // Landing (256) and dead (1024) ignore input; the else branch below only runs
                // their timer.
                if (this.state != 256 && this.state != 1024) {
                    this.pushing = false;
                    // Holding fire blocks walking and climbing input; the whip itself starts from
                    // a key press further down.
                    if (!Main.isKeyDown(Main.keyFire)) {
                        if (Main.isKeyDown(Main.keyRight)) {
                            if (!this.onLadder) {
                                this.moveHorizontal(this.speed << 8);
                                this.facing = 2;
                            } else if (!(Main.isKeyDown(Main.keyUp) || Main.isKeyDown(Main.keyDown))) {
                                this.snapToLadder(level);
                            }
                        }
                        if (Main.isKeyDown(Main.keyLeft)) {
                            if (!this.onLadder) {
                                this.moveHorizontal(-(this.speed << 8));
                                this.facing = 1;
                            } else if (!(Main.isKeyDown(Main.keyUp) || Main.isKeyDown(Main.keyDown))) {
                                this.snapToLadder(level);
                            }
                        }
                        // No ladder input while falling.
                        if (this.state != 512) {
                            if (Main.isKeyDown(Main.keyUp)) {
                                if (this.onLadder) {
                                    // Climbing needs x exactly on the ladder's x, which mounting
                                    // below guarantees.
                                    if (this.pos[0] >> 8 == this.ladderUpX) {
                                        this.moveVertical(-(this.speed << 8));
                                        this.facing = 3;
                                        this.onLadder = true;
                                    }
                                } else if (this.ladderUp) {
                                    // Not yet on a ladder: walk toward ladderUpX, and once within
                                    // one step (speed pixels) snap onto it and mount. E.g. speed
                                    // 3, ladder at 100, x at 96: the step reaches 99, the gap of 1
                                    // is within 3, so x becomes 100.
                                    if (this.pos[0] < this.ladderUpX << 8) {
                                        this.moveHorizontal(this.speed << 8);
                                    } else if (this.pos[0] > this.ladderUpX << 8) {
                                        this.moveHorizontal(-(this.speed << 8));
                                    }
                                    if (Math.abs((this.pos[0] >> 8) - this.ladderUpX) <= this.speed) {
                                        this.facing = 3;
                                        this.onLadder = true;
                                        this.pos[0] = this.ladderUpX << 8;
                                        // With ladderDownX equal to the mounted x, pressing down
                                        // later passes the exact-x check and climbs back down the
                                        // same ladder.
                                        this.ladderDownX = this.ladderUpX;
                                    }
                                }
                            }
                            if (Main.isKeyDown(Main.keyDown)) {
                                if (this.onLadder) {
                                    if (this.pos[0] >> 8 == this.ladderDownX) {
                                        this.moveVertical(this.speed << 8);
                                        this.facing = 4;
                                        this.onLadder = true;
                                    }
                                } else if (this.ladderDown) {
                                    if (this.pos[0] < this.ladderDownX << 8) {
                                        this.moveHorizontal(this.speed << 8);
                                    } else if (this.pos[0] > this.ladderDownX << 8) {
                                        this.moveHorizontal(-(this.speed << 8));
                                    }
                                    if (Math.abs((this.pos[0] >> 8) - this.ladderDownX) <= this.speed) {
                                        this.facing = 4;
                                        this.onLadder = true;
                                        this.pos[0] = this.ladderDownX << 8;
                                    }
                                }
                            }
                        }
                    }
                    // Whip only from the ground and off a ladder; setState(16) ignores the call if
                    // already whipping.
                    if (!this.onLadder) {
                        if (this.state != 512) {
                            if (Main.isKeyPressed(Main.keyFire)) {
                                this.setState(16);
                            }
                        }
                    }
                    // No movement this frame: a running whip plays until timer >> 1 equals the
                    // whip sprite's frame count, e.g. 4 frames last 8 updates; any other state is
                    // asked to go idle, which setState refuses on a ladder.
                    if (!this.pushing) {
                        if (this.state == 16) {
                            this.timer++;
                            if (this.timer >> 1 == this.whipSprite.frameCount) {
                                this.setState(32768);
                            }
                        } else {
                            this.setState(32768);
                        }
                    }
                } else {
                    // Landing ends after two updates per landing frame; in state 1024 the idle
                    // request is ignored, so death holds until reset.
                    this.timer++;
                    if (this.timer >> 1 == this.landSprite.frameCount) {
                        this.setState(32768);
                    }
                }
                // updateClimb refreshes tilePos at its end, so checkLadders then sees the position
                // after this frame's moves and gravity.
                this.updateClimb(level);
                this.checkLadders(level);
            }
            return;
        }
        // Enemy branch, active enemies only; the two stun states skip all behaviour and run the
        // physics further down instead.
        if ((this.type & 128) == 128 && this.active) {
            if (this.state != 32 && this.state != 64) {
                // Spawning: wait until each spawn frame has shown for two updates, then go idle.
                if (this.state == 2048) {
                    this.timer++;
                    if (this.timer >> 1 >= this.spawnSprite.frameCount) {
                        this.setState(32768);
                    }
                } else {
                    switch (this.behavior) {
                        // nearLadder is worked out from the ladder flags of the previous check,
                        // before checkLadders refreshes them.
                        case 128: {
                            // Ground walk behavior
                            if ((this.ladderUp || this.ladderDown) && !this.onLadder) {
                                this.nearLadder = true;
                            } else {
                                this.nearLadder = false;
                            }
                            GameLevel.splitTilePosition(this.pos, this.tilePos);
                            boolean ladderFound = this.checkLadders(level);
                            // A fresh plan is needed when the enemy has no direction yet or is
                            // falling.
                            if (this.moveDir == 0 || this.falling) {
                                this.chooseMove(level, target);
                            }
                            // With a target and a ladder at hand, re-plan every frame unless
                            // nearLadder is set, though the frame right after being on a ladder
                            // still re-plans; otherwise re-plan only when the floor ends in the
                            // walking direction.
                            if (ladderFound && (!this.nearLadder || this.wasOnLadder) && target != null) {
                                this.chooseMove(level, target);
                            } else {
                                if (this.moveDir == 1 && !this.hasFloorAhead(level, true)) {
                                    this.chooseMove(level, target);
                                } else if (this.moveDir == 2 && !this.hasFloorAhead(level, false)) {
                                    this.chooseMove(level, target);
                                }
                            }
                            // Recorded before this frame's moves, so the next frame's test sees
                            // whether the enemy was on a ladder during this one.
                            this.wasOnLadder = this.onLadder;
                            // The four directions mirror the player's key handling: sideways
                            // walking, or continuing along a ladder via snapToLadder; up and down
                            // climb when x is exactly on the ladder, or walk toward it and mount
                            // within one step.
                            if (this.moveDir == 2) {
                                if (!this.onLadder) {
                                    this.moveHorizontal(this.speed << 8);
                                    this.facing = 2;
                                } else {
                                    this.snapToLadder(level);
                                }
                            }
                            if (this.moveDir == 1) {
                                if (!this.onLadder) {
                                    this.moveHorizontal(-(this.speed << 8));
                                    this.facing = 1;
                                } else {
                                    this.snapToLadder(level);
                                }
                            }
                            if (this.moveDir == 3) {
                                if (this.onLadder) {
                                    if (this.pos[0] >> 8 == this.ladderUpX) {
                                        this.moveVertical(-(this.speed << 8));
                                        this.facing = 3;
                                        this.onLadder = true;
                                    }
                                } else if (this.ladderUp) {
                                    if (this.pos[0] < this.ladderUpX << 8) {
                                        this.moveHorizontal(this.speed << 8);
                                    } else if (this.pos[0] > this.ladderUpX << 8) {
                                        this.moveHorizontal(-(this.speed << 8));
                                    }
                                    if (Math.abs((this.pos[0] >> 8) - this.ladderUpX) <= this.speed) {
                                        this.facing = 3;
                                        this.onLadder = true;
                                        this.pos[0] = this.ladderUpX << 8;
                                        this.ladderDownX = this.ladderUpX;
                                    }
                                }
                            }
                            if (this.moveDir == 4) {
                                if (this.onLadder) {
                                    if (this.pos[0] >> 8 == this.ladderDownX) {
                                        this.moveVertical(this.speed << 8);
                                        this.facing = 4;
                                        this.onLadder = true;
                                    }
                                } else if (this.ladderDown) {
                                    if (this.pos[0] < this.ladderDownX << 8) {
                                        this.moveHorizontal(this.speed << 8);
                                    } else if (this.pos[0] > this.ladderDownX << 8) {
                                        this.moveHorizontal(-(this.speed << 8));
                                    }
                                    if (Math.abs((this.pos[0] >> 8) - this.ladderDownX) <= this.speed) {
                                        this.facing = 4;
                                        this.onLadder = true;
                                        this.pos[0] = this.ladderDownX << 8;
                                    }
                                }
                            }
                            if (!this.pushing) {
                                this.setState(32768);
                            }
                            this.updateClimb(level);
                            break;
                        }
                        // Circling flight: the actor moves round a circle of about 30 pixels
                        // radius centred on wanderTarget, one of 128 heading steps per frame, and
                        // at each quarter point it may hop onto a new circle that touches the old
                        // one at the actor's spot, toward the target.
                        case 129: // Bouncing/wandering behavior
                            int dx = 0;
                            int dy = 0;
                            int[] clampedPos = new int[] {0, 0};
                            int[] hitbox = new int[] {0, 0};
                            boolean chase = false;
                            // r lies in 0..255: above 32 (or boosted) allows hops, above 128 (or
                            // boosted) aims at the target rather than at random directions.
                            int r = Main.random.nextInt() & 0xFF;
                            if (r > 32 || this.boosted) {
                                chase = true;
                            }
                            if (r > 128 || this.boosted) {
                                if (target != null) {
                                    dx = target.pos[0] - this.pos[0];
                                    dy = target.pos[1] - this.pos[1];
                                } else {
                                    dx = Main.random.nextInt();
                                    dy = Main.random.nextInt();
                                }
                            } else {
                                dx = Main.random.nextInt();
                                dy = Main.random.nextInt();
                            }
                            // Idle means no circle in progress, as after spawn, stun or reset. Bit
                            // 128 of r picks a vertical circle (centre 30 pixels above or below,
                            // by the sign of dy) or a horizontal one (left or right, by dx), with
                            // a heading that puts the circle point on the current spot. E.g.
                            // centre 7680 above with heading 0: sine[0] = 0 leaves x, and sine[32]
                            // = 255 gives y offset 60 * 255 >> 1 = 7650, landing 30/256 pixel from
                            // the old y.
                            if (this.state == 32768) {
                                if ((r & 128) == 128) {
                                    this.wanderTarget[0] = this.pos[0];
                                    if (dy < 0) {
                                        this.wanderTarget[1] = this.pos[1] - 7680;
                                        this.heading = 0;
                                    } else {
                                        this.wanderTarget[1] = this.pos[1] + 7680;
                                        this.heading = 64;
                                    }
                                } else {
                                    this.wanderTarget[1] = this.pos[1];
                                    if (dx < 0) {
                                        this.wanderTarget[0] = this.pos[0] - 7680;
                                        this.heading = 32;
                                    } else {
                                        this.wanderTarget[0] = this.pos[0] + 7680;
                                        this.heading = 96;
                                    }
                                }
                            } else {
                                // At a quarter point (heading a multiple of 32) with hops allowed,
                                // the quadrant tells where the actor sits on its circle: 0 bottom,
                                // 1 right, 2 top, 3 left. If the target lies beyond that side, the
                                // new centre goes 30 pixels further that way, the heading puts the
                                // actor on the new circle's near edge, and the turning direction
                                // flips.
                                if (chase && (this.heading & 31) == 0) {
                                    // (heading & 127) >> 5 is the quadrant 0..3, also for negative
                                    // headings, since & 127 wraps two's complement.
                                    switch ((this.heading & 127) >> 5) {
                                        case 0:
                                            if (dy > 0) {
                                                this.wanderTarget[0] = this.pos[0];
                                                this.wanderTarget[1] = this.pos[1] + 7680;
                                                this.heading = 64;
                                                if (this.reverse) this.reverse = false;
                                                else this.reverse = true;
                                            }
                                            break;
                                        case 1:
                                            if (dx > 0) {
                                                this.wanderTarget[0] = this.pos[0] + 7680;
                                                this.wanderTarget[1] = this.pos[1];
                                                this.heading = 96;
                                                if (this.reverse) this.reverse = false;
                                                else this.reverse = true;
                                            }
                                            break;
                                        case 2:
                                            if (dy < 0) {
                                                this.wanderTarget[0] = this.pos[0];
                                                this.wanderTarget[1] = this.pos[1] - 7680;
                                                this.heading = 0;
                                                if (this.reverse) this.reverse = false;
                                                else this.reverse = true;
                                            }
                                            break;
                                        case 3:
                                            if (dx < 0) {
                                                this.wanderTarget[0] = this.pos[0] - 7680;
                                                this.wanderTarget[1] = this.pos[1];
                                                this.heading = 32;
                                                if (this.reverse) this.reverse = false;
                                                else this.reverse = true;
                                            }
                                    }
                                    // This step plus the usual one below moves the heading two
                                    // steps off the quarter point, in the direction chosen after
                                    // any flip.
                                    if (!this.reverse) {
                                        this.heading++;
                                    } else {
                                        this.heading--;
                                    }
                                }
                            }
                            this.prevPos[0] = this.pos[0];
                            this.prevPos[1] = this.pos[1];
                            // Point on the circle: x uses sine[heading], y the entry 32 later (a
                            // quarter turn, i.e. cosine); 60 * 255 >> 1 = 7650 is the 29.9 pixel
                            // radius. The index is (heading + 32) & 0x7F, so negative headings
                            // stay in range, e.g. -1 reads entry 127.
                            this.pos[0] = this.wanderTarget[0] + (60 * sineTable[this.heading & 0x7F] >> 1);
                            this.pos[1] = this.wanderTarget[1] + (60 * sineTable[this.heading + 32 & 0x7F] >> 1);
                            // The hitbox at the new position goes to GameLevel.clampToWalls
                            // together with pos and wanderTarget.
                            this.computeHitbox(clampedPos, hitbox);
                            GameLevel.clampToWalls(clampedPos, hitbox, this.pos, this.wanderTarget);
                            // Walk states 1 and 2 here only record sideways drift for draw to
                            // mirror the sprite; an unchanged pixel x keeps the state.
                            if (this.prevPos[0] >> 8 < this.pos[0] >> 8) {
                                this.moveDir = 2;
                                this.setState(2);
                            } else if (this.prevPos[0] >> 8 > this.pos[0] >> 8) {
                                this.moveDir = 1;
                                this.setState(1);
                            }
                            if (!this.reverse) {
                                this.heading++;
                            } else {
                                this.heading--;
                            }
                            this.timer++;
                        default:
                            break;
                    }
                }
            } else {
                // Stun physics: vertical speed grows one pixel per frame, the actor moves by its
                // velocity, and each landing frame applies friction of 232/256, cutting speeds
                // below 64 (a quarter pixel) to zero. E.g. vx 512 becomes 464 after one landing
                // frame.
                this.timer++;
                this.velocity[1] += 256;
                this.pos[0] += this.velocity[0];
                this.pos[1] += this.velocity[1];
                if (this.updateGravity(level)) {
                    this.velocity[0] = this.velocity[0] * this.friction >> 8;
                    if (Math.abs(this.velocity[0]) < 64) {
                        this.velocity[0] = 0;
                    }
                }
                // State 64 lasts 121 updates (counter 120 down to -1), then becomes boosted state
                // 32, which setState gives counter 100, i.e. 101 more updates, after which the
                // enemy idles with moveDir 0 so the ground walk re-plans.
                this.counter--;
                if (this.counter < 0) {
                    if (this.state == 64) {
                        this.boosted = true;
                        this.setState(32);
                    } else {
                        this.moveDir = 0;
                        this.setState(32768);
                    }
                }
            }
            // Collision runs every frame after the branches above, including during spawn and
            // stun; any overlap of the target's and this actor's boxes goes to
            // level.resolveActors(this, target).
            int[] aPos = new int[] {0, 0};
            int[] aHit = new int[] {0, 0};
            int[] bPos = new int[] {0, 0};
            int[] bHit = new int[] {0, 0};
            if (target != null) {
                target.computeHitbox(aPos, aHit);
                this.computeHitbox(bPos, bHit);
                if (GameLevel.boxesOverlap(aPos, aHit, bPos, bHit)) {
                    level.resolveActors(this, target);
                }
            }
        }
    }

    /**
     * Ends climbs at the ladder's ends, applies gravity to any actor off a ladder, then refreshes
     * tilePos. Climbing up, the actor leaves as soon as tile (column - 1, own row) is not 'H'.
     * Climbing down, both tests use findFloorY of its own row: it stops on that floor once the row
     * below has no 'H' there and it has passed the floor, or leaves when its own row has no 'H'
     * there and it is still above the floor.
     */
    private void updateClimb(GameLevel level) {
        if (this.onLadder) {
            GameLevel.splitTilePosition(this.pos, this.tilePos);
            if (this.facing == 3) {
                char above;
                if ((above = level.tileAt(this.tilePos[0] - 1, this.tilePos[1])) != 'H') {
                    this.prevPos[1] = this.pos[1];
                    this.onLadder = false;
                    this.velocity[1] = 0;
                }
            } else if (this.facing == 4) {
                char below = level.tileAt(this.tilePos[0] - 1, this.tilePos[1] + 1);
                char above = level.tileAt(this.tilePos[0] - 1, this.tilePos[1]);
                int top = level.findFloorY(this.tilePos[0], this.tilePos[1]);
                if (below != 'H' && top << 8 < this.pos[1]) {
                    this.pos[1] = top << 8;
                    this.onLadder = false;
                    this.velocity[1] = 0;
                } else if (above != 'H') {
                    if (top << 8 > this.pos[1]) {
                        this.onLadder = false;
                        this.velocity[1] = 0;
                    }
                }
            }
        }
        // Off a ladder, gravity adds 256 every frame even while standing, so each frame moves the
        // actor down a pixel and updateGravity decides whether it is supported.
        if (!this.onLadder) {
            this.velocity[1] += 256;
            this.pos[1] += this.velocity[1];
            this.updateGravity(level);
        }
        GameLevel.splitTilePosition(this.pos, this.tilePos);
    }

    /**
     * Steps sideways by dx fixed-point units, 25% more for a boosted enemy or for the player with
     * boots (e.g. 768 becomes 960, 3.75 pixels). The step is stored as velocity, advances the walk
     * animation, marks the actor as pushing and enters walk state 2 or 1 by its sign.
     */
    private void moveHorizontal(int dx) {
        if (this.boosted || GameLevel.hasBoots && this.type == 1) {
            dx += dx >> 2;
        }
        this.pos[0] += dx;
        this.velocity[0] = dx;
        this.timer++;
        this.pushing = true;
        if (dx > 0) {
            this.setState(2);
        } else {
            this.setState(1);
        }
    }

    /**
     * Vertical counterpart with the same 25% boost; the timer runs backwards going down, which
     * draw copes with through Math.abs or, for enemies, by negating it.
     */
    private void moveVertical(int dy) {
        if (this.boosted || GameLevel.hasBoots && this.type == 1) {
            dy += dy >> 2;
        }
        this.pos[1] += dy;
        this.velocity[1] = dy;
        this.pushing = true;
        if (dy > 0) {
            this.timer--;
            this.setState(8);
        } else {
            this.timer++;
            this.setState(4);
        }
    }

    /**
     * Central state switch. A request for the current state, or any request while in 1024, is
     * ignored. Walking (1, 2) is refused while falling, 2048 and 4096 apply only to an inactive
     * actor, 32768 only off a ladder, and unknown values do nothing.
     */
    public final void setState(int newState) {
        if (this.state == newState || this.state == 1024) {
            return;
        }
        switch (newState) {
            case 1:
                if (!this.falling) {
                    this.timer = 0;
                    this.state = newState;
                }
                return;
            case 2:
                if (!this.falling) {
                    this.timer = 0;
                    this.state = newState;
                }
                return;
            case 4:
                this.timer = 0;
                this.state = newState;
                return;
            case 8:
                this.timer = 0;
                this.state = newState;
                return;
            // While falling, whipLanded and timer are left alone, but the shared code after the
            // switch still enters 16.
            case 16:
                if (!this.falling) {
                    this.whipLanded = false;
                    this.state = newState;
                    this.timer = 0;
                }
                break;
            // 32 has no setup of its own; it relies entirely on the shared code after the switch.
            case 32:
                break;
            // First stun phase: leaves the ladder and starts the 120-frame countdown that update
            // runs down.
            case 64:
                this.onLadder = false;
                this.wasOnLadder = false;
                this.state = newState;
                this.counter = 120;
                this.timer = 0;
                return;
            case 256:
                this.timer = 0;
                this.state = newState;
                return;
            case 512:
                this.timer = 0;
                this.state = newState;
                return;
            // After this, setState ignores every request, so only reset leaves state 1024.
            case 1024:
                this.timer = 0;
                this.onLadder = false;
                this.wasOnLadder = false;
                this.state = newState;
                return;
            // Spawn: only an inactive actor can start it, and it becomes active here; update
            // returns it to idle when the spawn animation ends.
            case 2048:
                if (!this.active) {
                    this.active = true;
                    this.state = newState;
                    this.timer = 0;
                }
                return;
            case 4096:
                if (!this.active) {
                    this.moveDir = 0;
                    this.state = newState;
                    this.timer = 0;
                }
                return;
            // Idle is refused on a ladder, so a resting climber keeps its climb state and its
            // current climb frame.
            case 32768:
                if (!this.onLadder) {
                    this.state = newState;
                }
                return;
            default:
                return;
        }
        // States 16 and 32 leave the ladder and restart the countdown
        this.onLadder = false;
        this.wasOnLadder = false;
        this.state = newState;
        this.counter = 100;
    }

    /**
     * Picks sprite and frame for the current state and draws relative to level.cameraPos. Nothing
     * is drawn while GameScreen2.transitioning is set, before sprites load, for an inactive enemy,
     * or for a state without a case here. Most frames come from timer >> 1, so each shows for two
     * updates; the flag passed to Sprite.draw is set for walk-left and facing 1, and in every
     * climb case.
     */
    public final void draw(Graphics g, GameLevel level) {
        if (!GameScreen2.transitioning && this.loaded) {
            if (this.type == 1) {
                // Hugo's draw
                this.screenPos[0] = (this.pos[0] >> 8) - level.cameraPos[0];
                this.screenPos[1] = (this.pos[1] >> 8) - level.cameraPos[1];
                switch (this.state) {
                    case 1:  // walking left
                        this.currentSprite = this.moveSprite;
                        // Walk frames cycle through 1..frameCount-1, leaving frame 0 for idle;
                        // e.g. 5 frames with timer 0..7 give 1,1,2,2,3,3,4,4.
                        this.frameIndex = Math.abs((this.timer >> 1) % (this.moveSprite.frameCount - 1)) + 1;
                        this.moveSprite.frame = this.frameIndex;
                        this.moveSprite.draw(g, this.screenPos, this.moveOffset, true);
                        return;
                    case 2:  // walking right
                        this.currentSprite = this.moveSprite;
                        this.frameIndex = Math.abs((this.timer >> 1) % (this.moveSprite.frameCount - 1)) + 1;
                        this.moveSprite.frame = this.frameIndex;
                        this.moveSprite.draw(g, this.screenPos, this.moveOffset, false);
                        return;
                    case 4:  // climbing up
                        this.currentSprite = this.climbSprite;
                        // Climb frames ping-pong on the raw timer: with 4 frames, timer 0..7 gives
                        // 0,1,2,3,3,2,1,0, and Math.abs keeps the negative timers of climbing down
                        // in range.
                        this.frameIndex = Math.abs(this.timer % (this.climbSprite.frameCount << 1));
                        if (this.frameIndex >= this.climbSprite.frameCount) {
                            this.frameIndex = (this.climbSprite.frameCount << 1) - 1 - this.frameIndex;
                        }
                        this.climbSprite.frame = this.frameIndex;
                        this.climbSprite.draw(g, this.screenPos, this.climbOffset, true);
                        return;
                    case 8:  // climbing down
                        this.currentSprite = this.climbSprite;
                        this.frameIndex = Math.abs(this.timer % (this.climbSprite.frameCount << 1));
                        if (this.frameIndex >= this.climbSprite.frameCount) {
                            this.frameIndex = (this.climbSprite.frameCount << 1) - 1 - this.frameIndex;
                        }
                        this.climbSprite.frame = this.frameIndex;
                        this.climbSprite.draw(g, this.screenPos, this.climbOffset, true);
                        return;
                    case 16:  // whipping
                        // The whip is drawn 6 pixels higher and does not set currentSprite, so
                        // hitboxes during the whip keep the size of the sprite drawn before it.
                        this.screenPos[1] -= 6;
                        if (!GameLevel.hasGoldenWhip) {
                            this.whipSprite.frame = Math.abs((this.timer >> 1) % this.whipSprite.frameCount);
                            if (this.facing == 1) {
                                this.whipSprite.draw(g, this.screenPos, this.moveOffset, true);
                            } else {
                                this.whipSprite.draw(g, this.screenPos, this.moveOffset, false);
                            }
                        } else {
                            this.powerWhipSprite.frame = Math.abs((this.timer >> 1) % this.powerWhipSprite.frameCount);
                            if (this.facing == 1) {
                                this.powerWhipSprite.draw(g, this.screenPos, this.moveOffset, true);
                            } else {
                                this.powerWhipSprite.draw(g, this.screenPos, this.moveOffset, false);
                            }
                        }
                        return;
                    case 256:  // landing
                        this.currentSprite = this.landSprite;
                        this.frameIndex = Math.abs((this.timer >> 1) % this.landSprite.frameCount);
                        this.landSprite.frame = this.frameIndex;
                        if (this.facing == 1) {
                            this.landSprite.draw(g, this.screenPos, this.landOffset, true);
                        } else {
                            this.landSprite.draw(g, this.screenPos, this.landOffset, false);
                        }
                        return;
                    case 512:  // falling
                        this.currentSprite = this.fallSprite;
                        this.frameIndex = Math.abs((this.timer >> 1) % this.fallSprite.frameCount);
                        this.fallSprite.frame = this.frameIndex;
                        if (this.facing == 1) {
                            this.fallSprite.draw(g, this.screenPos, this.fallOffset, true);
                        } else {
                            this.fallSprite.draw(g, this.screenPos, this.fallOffset, false);
                        }
                        return;
                    case 1024:  // dead
                        this.currentSprite = this.deadSprite;
                        // Death plays through once, then alternates between the last two frames;
                        // e.g. 6 frames: timer >> 1 of 4, 5, 6, 7 gives 4, 5, 4, 5.
                        this.frameIndex = this.timer >> 1;
                        if (this.frameIndex >= this.deadSprite.frameCount) {
                            this.frameIndex = this.deadSprite.frameCount - 2 + (this.timer >> 1) % 2;
                        }
                        this.deadSprite.frame = this.frameIndex;
                        this.deadSprite.draw(g, this.screenPos, this.deadOffset, false);
                        return;
                    case 32768:  // idle
                        this.currentSprite = this.moveSprite;
                        this.frameIndex = 0;
                        this.moveSprite.frame = this.frameIndex;
                        if (this.facing == 1) {
                            this.moveSprite.draw(g, this.screenPos, this.moveOffset, true);
                        } else {
                            this.moveSprite.draw(g, this.screenPos, this.moveOffset, false);
                        }
                        return;
                }
                return;
            }
            // Enemies: boosted swaps the normal sprite for the red one, except in state 64, the
            // blue part of state 32 and spawning.
            if (this.active) {
                this.screenPos[0] = (this.pos[0] >> 8) - level.cameraPos[0];
                this.screenPos[1] = (this.pos[1] >> 8) - level.cameraPos[1];
                int kind = this.type & 127;
                switch (this.state) {
                    case 1:
                        if (!this.boosted) {
                            this.currentSprite = this.moveSprite;
                            // Walking uses the sheet from getMidFrameCount onward: an 8-frame
                            // climbing kind shows 4 + (timer >> 1) % 4, frames 4..7, while a kind
                            // that never climbs cycles every frame from 0.
                            this.frameIndex = this.getMidFrameCount(this.moveSprite) + Math.abs((this.timer >> 1) % this.getFrameCount(this.moveSprite));
                            this.moveSprite.frame = this.frameIndex;
                            this.moveSprite.draw(g, this.screenPos, this.moveOffset, true);
                        } else {
                            this.currentSprite = this.redSprite;
                            this.frameIndex = this.getMidFrameCount(this.redSprite) + Math.abs((this.timer >> 1) % this.getFrameCount(this.redSprite));
                            this.redSprite.frame = this.frameIndex;
                            this.redSprite.draw(g, this.screenPos, this.redOffset, true);
                        }
                        return;
                    case 2:
                        if (!this.boosted) {
                            this.currentSprite = this.moveSprite;
                            this.frameIndex = this.getMidFrameCount(this.moveSprite) + Math.abs((this.timer >> 1) % this.getFrameCount(this.moveSprite));
                            this.moveSprite.frame = this.frameIndex;
                            this.moveSprite.draw(g, this.screenPos, this.moveOffset, false);
                        } else {
                            this.currentSprite = this.redSprite;
                            this.frameIndex = this.getMidFrameCount(this.redSprite) + Math.abs((this.timer >> 1) % this.getFrameCount(this.redSprite));
                            this.redSprite.frame = this.frameIndex;
                            this.redSprite.draw(g, this.screenPos, this.redOffset, false);
                        }
                        return;
                    case 4:
                        if (!this.boosted) {
                            this.currentSprite = this.moveSprite;
                            // Climbing up ping-pongs over the first getFrameCount frames on the
                            // raw timer, e.g. 0..3 for an 8-frame climbing kind.
                            this.frameIndex = Math.abs(this.timer % (this.getFrameCount(this.moveSprite) << 1));
                            if (this.frameIndex >= this.getFrameCount(this.moveSprite)) {
                                this.frameIndex = (this.getFrameCount(this.moveSprite) << 1) - 1 - this.frameIndex;
                            }
                            this.moveSprite.frame = this.frameIndex;
                            this.moveSprite.draw(g, this.screenPos, this.moveOffset, true);
                        } else {
                            this.currentSprite = this.redSprite;
                            this.frameIndex = Math.abs(this.timer % (this.getFrameCount(this.redSprite) << 1));
                            if (this.frameIndex >= this.getFrameCount(this.redSprite)) {
                                this.frameIndex = (this.getFrameCount(this.redSprite) << 1) - 1 - this.frameIndex;
                            }
                            this.redSprite.frame = this.frameIndex;
                            this.redSprite.draw(g, this.screenPos, this.redOffset, true);
                        }
                        return;
                    case 8:
                        if (actorParams[kind][2] == -1) {
                            if (!this.boosted) {
                                this.currentSprite = this.moveSprite;
                                // Climbing down negates the timer, which moveVertical decrements,
                                // so the ping-pong still steps forward.
                                this.frameIndex = Math.abs(-this.timer % (this.getFrameCount(this.moveSprite) << 1));
                                if (this.frameIndex >= this.getFrameCount(this.moveSprite)) {
                                    this.frameIndex = (this.getFrameCount(this.moveSprite) << 1) - 1 - this.frameIndex;
                                }
                                this.moveSprite.frame = this.frameIndex;
                                this.moveSprite.draw(g, this.screenPos, this.moveOffset, true);
                            } else {
                                this.currentSprite = this.redSprite;
                                this.frameIndex = Math.abs(-this.timer % (this.getFrameCount(this.redSprite) << 1));
                                if (this.frameIndex >= this.getFrameCount(this.redSprite)) {
                                    this.frameIndex = (this.getFrameCount(this.redSprite) << 1) - 1 - this.frameIndex;
                                }
                                this.redSprite.frame = this.frameIndex;
                                this.redSprite.draw(g, this.screenPos, this.redOffset, true);
                            }
                        } else if (!this.boosted) {
                            this.currentSprite = this.moveSprite;
                            this.frameIndex = Math.abs(-this.timer % (this.getFrameCount(this.moveSprite) << 1));
                            if (this.frameIndex >= this.getFrameCount(this.moveSprite)) {
                                this.frameIndex = (this.getFrameCount(this.moveSprite) << 1) - 1 - this.frameIndex;
                            }
                            this.moveSprite.frame = this.frameIndex;
                            this.moveSprite.draw(g, this.screenPos, this.moveOffset, true);
                        } else {
                            this.currentSprite = this.redSprite;
                            this.frameIndex = Math.abs(-this.timer % (this.getFrameCount(this.redSprite) << 1));
                            if (this.frameIndex >= this.getFrameCount(this.redSprite)) {
                                this.frameIndex = (this.getFrameCount(this.redSprite) << 1) - 1 - this.frameIndex;
                            }
                            this.redSprite.frame = this.frameIndex;
                            this.redSprite.draw(g, this.screenPos, this.redOffset, true);
                        }
                        return;
                    case 32:
                        // In the last 32 updates of the second stun phase the normal pose shows
                        // while bit 2 of counter is set, i.e. counter 28..31, 20..23, 12..15 and
                        // 4..7, alternating with the blue sprite's last frame to flicker.
                        if (this.counter < 32 && (this.counter & 4) == 4) {
                            if (!this.boosted) {
                                this.currentSprite = this.moveSprite;
                                this.frameIndex = this.getMidFrameCount(this.moveSprite);
                                this.moveSprite.frame = this.frameIndex;
                                if (this.facing == 1) {
                                    this.moveSprite.draw(g, this.screenPos, this.moveOffset, true);
                                } else {
                                    this.moveSprite.draw(g, this.screenPos, this.moveOffset, false);
                                }
                            } else {
                                this.currentSprite = this.redSprite;
                                this.frameIndex = this.getMidFrameCount(this.moveSprite);
                                this.redSprite.frame = this.frameIndex;
                                if (this.facing == 1) {
                                    this.redSprite.draw(g, this.screenPos, this.redOffset, true);
                                } else {
                                    this.redSprite.draw(g, this.screenPos, this.redOffset, false);
                                }
                            }
                        } else {
                            // Otherwise the blue sprite holds its last frame, which state 64's
                            // cycle never reaches.
                            this.currentSprite = this.blueSprite;
                            this.frameIndex = this.blueSprite.frameCount - 1;
                            this.blueSprite.frame = this.frameIndex;
                            if (this.facing == 1) {
                                this.blueSprite.draw(g, this.screenPos, this.moveOffset, true);
                            } else {
                                this.blueSprite.draw(g, this.screenPos, this.moveOffset, false);
                            }
                        }
                        return;
                    case 64:
                        this.currentSprite = this.blueSprite;
                        // First stun phase cycles blue frames 0..frameCount-2, leaving the last
                        // frame to state 32.
                        this.frameIndex = Math.abs((this.timer >> 1) % (this.blueSprite.frameCount - 1));
                        this.blueSprite.frame = this.frameIndex;
                        if (this.facing == 1) {
                            this.blueSprite.draw(g, this.screenPos, this.blueOffset, true);
                        } else {
                            this.blueSprite.draw(g, this.screenPos, this.blueOffset, false);
                        }
                        return;
                    case 256:   // landing
                    case 512:   // falling
                    case 32768: // idle
                        if (!this.boosted) {
                            this.currentSprite = this.moveSprite;
                            // Landing, falling and idle share one still frame: the first walking
                            // frame for a climbing kind, frame 0 otherwise.
                            this.frameIndex = this.getMidFrameCount(this.moveSprite);
                            this.moveSprite.frame = this.frameIndex;
                            if (this.facing == 1) {
                                this.moveSprite.draw(g, this.screenPos, this.moveOffset, true);
                            } else {
                                this.moveSprite.draw(g, this.screenPos, this.moveOffset, false);
                            }
                        } else {
                            this.currentSprite = this.redSprite;
                            this.frameIndex = this.getMidFrameCount(this.redSprite);
                            this.redSprite.frame = this.frameIndex;
                            if (this.facing == 1) {
                                this.redSprite.draw(g, this.screenPos, this.redOffset, true);
                            } else {
                                this.redSprite.draw(g, this.screenPos, this.redOffset, false);
                            }
                        }
                        return;
                    case 2048:
                        this.currentSprite = this.spawnSprite;
                        // update ends this state once timer >> 1 reaches the frame count, so each
                        // spawn frame shows for two updates.
                        this.frameIndex = Math.abs((this.timer >> 1) % this.spawnSprite.frameCount);
                        this.spawnSprite.frame = this.frameIndex;
                        this.spawnSprite.draw(g, this.screenPos, this.spawnOffset, false);
                        return;
                }
            }
        }
    }

    /**
     * Start of the walking frames. Climbing kinds (actorParams[kind][0] not -1) climb over the
     * first half of each sheet and walk over the second, so this is half the frame count, at least
     * 1. Other kinds walk over the whole sheet from 0.
     */
    private int getMidFrameCount(Sprite sprite) {
        return actorParams[this.type & 127][0] != -1 ? Math.max(sprite.frameCount / 2, 1) : 0;
    }

    /**
     * Length of that half for climbing kinds (at least 1), the full count otherwise; e.g. 7 frames
     * give start 3 and length 3, so walking uses frames 3..5.
     */
    private int getFrameCount(Sprite sprite) {
        return actorParams[this.type & 127][0] != -1 ? Math.max(sprite.frameCount / 2, 1) : sprite.frameCount;
    }

    /**
     * Builds an actor at pixel (x, y), storing fixed-point copies as position, spawn point and
     * orbit centre. A type with bit 128 set is replaced by its behaviorKinds entry: e.g. 130 reads
     * entry 2, which is 132, giving kind 4 with behaviour 128 and speed actorParams[4][6] = 2. An
     * enemy starts with no move direction and heading 0, while other types keep speed 3.
     */
    public static Actor create(int type, int x, int y) {
        Actor actor = new Actor();
        int ourType = type;
        if ((type & 128) == 128) {
            ourType = behaviorKinds[type & 127];
        }
        actor.type = ourType;
        if ((ourType & 128) == 128) {
            actor.moveDir = 0;
            actor.behavior = defaultBehaviors[ourType & 127];
            actor.speed = actorParams[ourType & 127][6];
            actor.heading = 0;
        }
        actor.pos[0] = x << 8;
        actor.pos[1] = y << 8;
        actor.spawnPos[0] = actor.pos[0];
        actor.spawnPos[1] = actor.pos[1];
        actor.wanderTarget[0] = actor.pos[0];
        actor.wanderTarget[1] = actor.pos[1];
        // Actors placed right of pixel 228 start facing left, the rest facing right.
        if (x > 228) {
            actor.facing = 1;
        } else {
            actor.facing = 2;
        }
        actor.active = true;
        actor.dropsLeft = 4;
        return actor;
    }

    /**
     * Starts idle; create fills in the rest.
     */
    public Actor() {
        this.state = 32768;
    }
}
