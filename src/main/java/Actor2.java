import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class Actor2 {

    public static short[] maxHealth;
    public static short[] weights;
    public static Actor2 player;
    public static Actor2 focusActor = null;
    public static int mode;
    public static int modeBase;
    public static Actor2[] actors;
    public static Actor2[] spawnPool;
    public static Actor2[] summons;
    public static Actor2[] obstacles;
    public static Actor2[] hazards;
    private static int activeEnemies;
    public static int[][] particles = new int[16][9];
    public static int particleCount = 0;
    private static int burstCount = 6;
    private static int maxRange = 16;
    public int timer;
    private int stateTime;
    private int queuedState = -1;
    private int stateLength;
    private int state;
    public char facing;
    public char frame;
    public Sprite2 sprites;
    private int distanceSq;
    public int worldX;
    public int worldY;
    public short screenX;
    public short screenY;
    private int velX;
    private int velY;
    private boolean direction = true;
    private int startX;
    private int startY;
    private int targetX;
    private int targetY;
    public byte type;
    public short health;
    public boolean alive = true;
    public boolean visible;
    private boolean fixedAnim;
    public byte[] traits;
    private int hitWidth;
    public int[] actionScript;
    static int[][] routes;
    private static int[] corpseScript;
    private static int[] pickupScript;
    private static int[] bonusScript;
    private static int[] hitScript;
    private static int[] bossScript;
    private static int[] lowHealthScript;
    public static int rage;
    private static int invulnerableTimer;
    public static int lives;
    private static int chargeTimer;
    private static int chargeTime = 500;
    private static int attackCount = 0;
    public static int comboHits = 0;
    private static int comboTimer = 0;
    private static int comboWindow = 2000;
    private static int alertLevel = 0;
    private static boolean rageArmed = false;
    // Velocity drag tuning values
    private static final int fastDrag = 44 + (240 - GameEngine.screenWidth == 0 || GameEngine.screenWidth >= 240 ? 0 : 10560 / (240 - GameEngine.screenWidth));
    private static final int slowDrag = 74 + (240 - GameEngine.screenWidth == 0 || GameEngine.screenWidth >= 240 ? 0 : 17760 / (240 - GameEngine.screenWidth));
    private static final int idleDrag = 34 + (240 - GameEngine.screenWidth == 0 || GameEngine.screenWidth >= 240 ? 0 : 8160 / (240 - GameEngine.screenWidth));
    private static int inputCount;
    private static int inputTimer;
    private static int[] inputHistory;
    private long stateStartTime = 0L;
    private int pendingOffsetX = 0;
    private static int[][] typeScripts;
    private static int[] defaultScript;
    private byte scriptPos;

    public static final void loadTables() {
        if (maxHealth == null && weights == null) {
            InputStream in = GameScreen3.instance.getClass().getResourceAsStream("/dam");
            DataInputStream dis = new DataInputStream(in);
            try {
                int i;
                maxHealth = new short[dis.readShort()];
                for (i = 0; i < maxHealth.length; i++) {
                    maxHealth[i] = dis.readShort();
                }
                weights = new short[dis.readShort()];
                for (i = 0; i < weights.length; i++) {
                    weights[i] = dis.readShort();
                }
            } catch (IOException e) {
            } finally {
                try {
                    dis.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private static void addParticle(int type, int x, int y) {
        if (particleCount < 16) {
            particles[particleCount][7] = 0;
            particles[particleCount][0] = type;
            particles[particleCount][1] = x << 10;
            particles[particleCount][2] = y << 10;
            particleCount++;
        }
    }

    public static final void resetLevel() {
        inputTimer = 0;
        inputCount = 0;
        inputHistory = new int[3];
        if (player != null) {
            if (GameScreen3.reversed) {
                player.setPosition(GameScreen3.mapPixelW - 64, 64);
            } else {
                player.setPosition(64, 64);
            }
            player.setAnimation(7);
            mode = 0;
            player.health = maxHealth[0];
            modeBase = 0;
            GameScreen3.selectorFrame = 0;
            GameScreen3.selectorTime = 1;
            GameScreen3.setHeroSprite();
        }
        rage = 81920;
    }

    public static final Actor2 spawnPlayer() {
        player = new Actor2();
        player.type = (byte) 0;
        player.setPosition(20, 20);
        player.visible = true;
        if (GameEngine.playerStats != null) {
            lives = (byte) GameEngine.playerStats[2];
        } else {
            lives = 3;
        }
        GameEngine.score = GameEngine.playerStats[4];
        rage = 81920;
        return player;
    }

    public static final void updateActors() {
        inputTimer -= GameScreen3.frameDelta;
        int active = 0;
        for (int i = 0; i < actors.length; i++) {
            if (actors[i].alive) {
                if ((actors[i].type == (byte) 37 || actors[i].type == (byte) 38) && actors[i].health <= (short) 0) {
                    actors[i].setState(20);
                }
                if ((actors[i].type == (byte) 13 || actors[i].type == (byte) 15 || actors[i].type == (byte) 14) && actors[i].state == 47) {
                    actors[i].setState(56);
                }
                if (actors[i].type == (byte) 0) {
                    Actor2 actor = actors[i];
                    if (GameScreen3.screenId == 0 || GameScreen3.running) {
                        if (player.health <= (short) 0 && mode == 0 && actor.state != 53) {
                            if (actor.isAnimationDone()) {
                                if (alertLevel == 0) {
                                    alertLevel = 1;
                                }
                                if (actor.state == 56) {
                                    if (lives <= 0) {
                                        player.setPosition(GameScreen3.cameraX + GameEngine.quarterWidth, GameEngine.halfHeight - GameEngine.eighthHeight);
                                        GameScreen3.instance.setScreen(5000);
                                    } else {
                                        invulnerableTimer = 4000;
                                        if (actor.timer >= player.sprites.frameTicks[actor.frame] + 1500) {
                                            lives--;
                                            player.setState(66);
                                        }
                                    }
                                } else if (actor.state == 66) {
                                    player.setState(1);
                                    player.health = maxHealth[0];
                                    rage = 81920;
                                    invulnerableTimer = 4000;
                                    alertLevel = 0;
                                } else if (actor.state == 1 && invulnerableTimer > 0) {
                                    if (!rageArmed) {
                                        rageArmed = true;
                                        lives--;
                                    }
                                    player.state = 66;
                                }
                            }
                        } else {
                            rageArmed = false;
                            if (invulnerableTimer > 0) {
                                invulnerableTimer -= GameCanvas2.frameDelta;
                            }
                            if (mode == 0) {
                                if (rage < 81920) {
                                    rage += GameCanvas2.frameDelta << 1;
                                } else {
                                    rage = 81920;
                                }
                            } else if (!GameEngine.noEnergyDrain) {
                                if (rage > 0) {
                                    rage -= GameCanvas2.frameDelta;
                                } else {
                                    rage = 0;
                                }
                            }
                            if (comboTimer >= 0) {
                                comboTimer -= GameCanvas2.frameDelta;
                                if (comboTimer <= 0) {
                                    comboHits = 0;
                                }
                            }
                            if (GameScreen3.hudOn && GameScreen3.hudType == 3 && comboTimer <= 0) {
                                GameScreen3.hudOn = false;
                            }
                            actor.updateParticles();
                            if (actor.state == 46) {
                                if (actor.isAnimationDone()) {
                                    int oldMode = mode;
                                    if (GameEngine.playerStats[3] > 0) {
                                        if (mode != 0) {
                                            mode = 0;
                                        } else if (GameEngine.playerStats[3] > 0) {
                                            mode = modeBase + 1;
                                        }
                                    }
                                    if (oldMode != mode) {
                                        GameScreen3.instance.setScreen(1000);
                                    } else {
                                        player.setState(1);
                                    }
                                }
                            } else if (actor.state == 33) {
                                if (GameScreen3.elapsedTotal >= actor.stateStartTime + 500L) {
                                    actor.stateStartTime = 0L;
                                    actor.state = 1;
                                }
                            } else if (rage <= 0 && mode != 0) {
                                player.setState(46);
                            } else if (actor.state == 68) {
                                if (chargeTimer > 0) {
                                    chargeTimer -= GameCanvas2.frameDelta;
                                }
                                if (GameCanvas2.isPressed(24576)) {
                                    actor.direction = GameCanvas2.consumeKeys(8192);
                                    if (chargeTimer > 0) {
                                        actor.setState(32);
                                    }
                                    chargeTimer = chargeTime;
                                } else {
                                    if (GameCanvas2.consumeKeys(2048)) {
                                        actor.setState(3);
                                        actor.targetY = actor.velY = 80 * GameScreen3.frameDelta >> 10;
                                    } else if (GameCanvas2.consumeKeys(4096)) {
                                        actor.setState(3);
                                        actor.targetY = actor.velY = -80 * GameScreen3.frameDelta >> 10;
                                    }
                                    actor.facing = actor.facingFor(actor.targetX);
                                }
                            } else if (actor.state != 53 && actor.state != 57 && actor.state != 58) {
                                if (actor.state >= 12 && actor.state <= 15) {
                                    if (actor.isAnimationDone()) {
                                        if (inputHistory[0] == 5) {
                                            if (actor.state == 14 || mode == 1 && actor.state == 13) {
                                                if (mode == 3) {
                                                    actor.setState(15);
                                                }
                                            } else {
                                                actor.setState(actor.state == 12 ? 13 : 14);
                                            }
                                        } else {
                                            actor.setState(1);
                                        }
                                        clearInputHistory();
                                    }
                                    int[] box = player.sprites.getFrameBox(3, 3);
                                    if (mode == 1 && actor.state == 13 && actor.timer >= 250 && actor.timer <= 250 + GameScreen3.frameDelta) {
                                        GameEngine.spawnObject(actor.screenX + (actor.facing == '\u0000' ? box[2] : box[0]),
                                                actor.screenY - 64 + (GameEngine.gameAreaHeight - 128),
                                                actor.facing == '\u0000' ? GameScreen3.shotRightParticles : GameScreen3.shotLeftParticles,
                                                GameScreen3.esfxSheet);
                                        actor.stateStartTime = GameScreen3.elapsedTotal;
                                        actor.state = 33;
                                    }
                                } else if (actor.state == 24 || actor.state == 49 || actor.state == 69 || actor.state == 59) {
                                    if (actor.state == 49) {
                                        actor.setState(49);
                                        if (actor.isAnimationDone()) {
                                            actor.setState(24);
                                        }
                                    } else if (actor.state == 69) {
                                        if (actor.isAnimationDone()) {
                                            actor.targetX = actor.worldX + (actor.facing == '\u0000' ? 65536 : -65536);
                                            actor.targetY = actor.worldY - 64 + (GameEngine.gameAreaHeight - 128);
                                            actor.spawnChildren(actor.targetX, actor.targetY, actor.worldX + (actor.facing == '\u0000' ? GameEngine.gameAreaWidth << 10 : -GameEngine.gameAreaWidth << 10), actor.targetY, 0, 26);
                                        }
                                    } else {
                                        actor.velX = actor.targetX * GameScreen3.frameDelta;
                                    }
                                    if (actor.isAnimationDone()) {
                                        boolean railCollision = false;
                                        if (actor.state == 24 && mode == 2) {
                                            for (int j = 0; j < obstacles.length; j++) {
                                                if (collisionType(player, obstacles[j]) == -1) {
                                                    railCollision = true;
                                                }
                                            }
                                        }
                                        if (railCollision) {
                                            actor.setState(24);
                                            actor.timer = 0;
                                        } else {
                                            actor.setState(1);
                                        }
                                    }
                                } else if (actor.state == 1 || actor.state == 0 || actor.state == 3) {
                                    boolean comboDone = false;
                                    if (inputTimer < 0) {
                                        clearInputHistory();
                                    } else if (inputCount <= 2) {
                                        if (inputCount > 1) {
                                            int level = GameEngine.playerStats[1];
                                            int first = inputHistory[0];
                                            if (first == inputHistory[1]) {
                                                comboDone = true;
                                                switch (mode) {
                                                    case 1:
                                                        if (first == 4 && level >= 0) {
                                                            player.setState(70);
                                                        } else if (first == 3 && level >= 0) {
                                                            player.setState(23);
                                                        } else if (first == 1 && level >= 0) {
                                                            player.setState(69);
                                                        } else {
                                                            comboDone = false;
                                                        }
                                                        break;
                                                    case 2:
                                                        if (first == 4 && level >= 0) {
                                                            player.setState(69);
                                                        } else if (first == 3 && level >= 0) {
                                                            player.setState(22);
                                                        } else if (first == 1 && level >= 0) {
                                                            player.setState(19);
                                                        } else {
                                                            comboDone = false;
                                                        }
                                                        break;
                                                    case 3:
                                                        if (first == 4 && level >= 0) {
                                                            player.setState(34);
                                                        } else if (first == 3 && level >= 0) {
                                                            player.setState(35);
                                                        } else if (first == 1 && level >= 0) {
                                                            player.setState(19);
                                                        } else {
                                                            comboDone = false;
                                                        }
                                                        break;
                                                    default:
                                                        if (first == 4) {
                                                            if (GameEngine.playerStats[1] != 3) {
                                                                player.setState(59);
                                                                player.targetX = player.facing == '\u0001' ? -160 : 160;
                                                                player.velY = 0;
                                                                player.targetY = 0;
                                                                break;
                                                            }
                                                            player.setState(22);
                                                        } else if (first == 1) {
                                                            if (GameEngine.playerStats[1] != 3) {
                                                                player.setState(49);
                                                                break;
                                                            }
                                                            player.setState(24);
                                                        } else {
                                                            comboDone = false;
                                                        }
                                                        break;
                                                }
                                            }
                                            if (mode != 0 && comboDone && !GameEngine.noEnergyDrain) {
                                                rage -= 5120;
                                            }
                                        } else if (inputCount > 0 && inputHistory[0] == 6 && GameEngine.playerStats[1] != 3) {
                                            comboDone = true;
                                            player.setState(46);
                                            player.velX = 0;
                                            player.velY = 0;
                                        }
                                    }
                                    if (comboDone) {
                                        GameCanvas2.pressedKeys = 0;
                                        inputCount = 0;
                                        inputTimer = 0;
                                    }
                                    if (!comboDone) {
                                        if (GameCanvas2.consumeKeys(32768)) {
                                            clearInputHistory();
                                            actor.setState(12);
                                        } else {
                                            int keyX = 0;
                                            int keyY = 0;
                                            if (GameCanvas2.isPressed(2048)) {
                                                keyY = -10;
                                            } else if (GameCanvas2.isPressed(4096)) {
                                                keyY = 10;
                                            }
                                            if (GameCanvas2.isPressed(8192)) {
                                                keyX = 10;
                                            } else if (GameCanvas2.isPressed(16384)) {
                                                keyX = -10;
                                            }
                                            if (keyX == 0 && keyY == 0) {
                                                if (player.health >= (short) 0) {
                                                    actor.setState(1);
                                                }
                                            } else {
                                                actor.setState(3);
                                                int[] dir = GameEngine.normalizeVector(keyX, keyY, 80 * GameScreen3.frameDelta);
                                                actor.targetX = actor.velX = dir[0] >> 10;
                                                actor.targetY = actor.velY = dir[1] >> 10;
                                                actor.facing = actor.facingFor(actor.targetX);
                                            }
                                        }
                                    }
                                } else if (actor.isAnimationDone()) {
                                    actor.setState(1);
                                }
                            } else if (actor.state != 58) {
                                if (actor.state == 53) {
                                    actor.velX = actor.targetX * GameScreen3.frameDelta;
                                } else {
                                    int x = actor.targetX * actor.timer / actor.stateLength + actor.startX;
                                    int y = actor.targetY * actor.timer / actor.stateLength + actor.startY;
                                    actor.velX = x - actor.worldX;
                                    actor.velY = y - actor.worldY;
                                }
                                if (actor.state == 57 && actor.isAnimationDone()) {
                                    actor.setState(58);
                                }
                                if (actor.timer >= actor.stateLength) {
                                    actor.setState(mode == 0 ? 66 : 1);
                                }
                            } else if (actor.state == 58) {
                                if (actor.sprites.frameAt(actor.frame, actor.timer) == 2) {
                                    GameEngine.spawnObject(actor.screenX, actor.screenY + (GameEngine.gameAreaHeight - 128), GameScreen3.slamDustParticles, GameScreen3.esfxSheet);
                                }
                                if (actor.isAnimationDone()) {
                                    actor.setPosition(actor.screenX, actor.screenY);
                                    actor.setState(1);
                                }
                            }
                        }
                    }
                } else {
                    if (actors[i].type >= (byte) 1 && actors[i].type <= (byte) 17) {
                        active++;
                        actors[i].stateTime += GameCanvas2.frameDelta;
                        Actor2 actor = actors[i];
                        for (int j = 0; j < actors.length; j++) {
                            if (actors[j].alive && actors[j] != actor && actors[j].type >= (byte) 1 && actors[j].type <= (byte) 17 && actor.actionScript == typeScripts[actor.type] && actors[j].actionScript == actor.actionScript && actors[j].state == actor.state && actor.stateTime >= 1000) {
                                actor.stateTime = 0;
                                actor.scriptPos--;
                                actor.timer = 0;
                                actor.setState(10);
                            }
                        }
                    }
                    actors[i].think();
                }
                if ((actors[i].type >= (byte) 19 && actors[i].type <= (byte) 23) || actors[i].type == (byte) 36) {
                    if (actors[i].type != (byte) 36 && GameScreen3.notifyTimer <= 0 && actors[i].state == 1 && actors[i].screenX - player.screenX < 64 && actors[i].screenX - player.screenX > -16) {
                        if (actors[i].type == (byte) 22) {
                            GameScreen3.iconId = 37;
                            GameScreen3.iconFrame = 26;
                            GameScreen3.offsetY = 50;
                        } else if (actors[i].type == (byte) 21) {
                            GameScreen3.iconId = 36;
                            GameScreen3.iconFrame = 28;
                            GameScreen3.offsetY = 100;
                        } else if (actors[i].type == (byte) 19) {
                            GameScreen3.iconId = 38;
                            GameScreen3.iconFrame = 25;
                            GameScreen3.offsetY = 105;
                        } else if (actors[i].type == (byte) 20) {
                            GameScreen3.iconId = 59;
                            GameScreen3.iconFrame = 25;
                            GameScreen3.offsetY = 85;
                        } else {
                            GameScreen3.iconId = 59;
                            GameScreen3.iconFrame = 24;
                            GameScreen3.offsetY = 85;
                        }
                        GameScreen3.measureBubble();
                        GameScreen3.alertTimer = 200;
                        GameScreen3.hintActorIndex = i;
                    }
                } else {
                    int result = 0;
                    if (actors[i].type <= (byte) 17) {
                        Actor2 actor = actors[i];
                        int minX = actors[i].type == (byte) 0 ? GameScreen3.camMin : -128;
                        int maxX = actors[i].type == (byte) 0 ? GameScreen3.camMax : GameScreen3.mapPixelW;
                        // bit 1: horizontal bounds, bit 2: vertical bounds, bit 4: player hit by an obstacle
                        if (actor.worldX + actor.velX >> 10 <= minX || actor.worldX + actor.velX >> 10 >= maxX) {
                            result = 1;
                        }
                        if (actor.worldY + actor.velY >> 10 < 0 || actor.worldY + actor.velY >> 10 > 128) {
                            result |= 2;
                        }
                        Actor2 blocker = null;
                        for (int j = 0; j < obstacles.length; j++) {
                            if (obstacles[j].alive) {
                                result |= collisionType(actors[i], obstacles[j]);
                            }
                            if ((result & 4) == 4 && blocker == null) {
                                blocker = obstacles[j];
                            }
                        }
                        if (actors[i].type == (byte) 0 && (result & 4) == 4 && invulnerableTimer <= 0 && player.state != 53) {
                            if (player.facing == '\u0000') {
                                if (player.screenX > blocker.screenX + (player.screenY >> 1)) {
                                    player.facing = '\u0001';
                                } else {
                                    player.facing = '\u0000';
                                }
                            } else if (player.screenX > blocker.screenX + (player.screenY >> 2)) {
                                player.facing = '\u0001';
                            } else {
                                player.facing = '\u0000';
                            }
                            blocker.attack(player, (player.screenY >> 2) + (blocker.type == (byte) 20 ? 8 : 0), null);
                            player.knockBack(blocker);
                        }
                    } else if (!(actors[i].type == (byte) 35 || actors[i].type == (byte) 37 || actors[i].type == (byte) 38 || actors[i].type == (byte) 36 || actors[i].type == (byte) 27)) {
                        actors[i].alive = actors[i].visible;
                    }
                    if (actors[i].type == (byte) 0 || actors[i].state != 45) {
                        if ((result & 1) == 0) {
                            actors[i].worldX += actors[i].velX;
                        }
                        if ((result & 2) == 0) {
                            actors[i].worldY += actors[i].velY;
                        }
                        if (actors[i].type != (byte) 0 && actors[i].actionScript == defaultScript && (result & 1) != 0) {
                            actors[i].direction = !actors[i].direction;
                            actors[i].advanceScript();
                        }
                    }
                    actors[i].setWorldPosition(actors[i].worldX, actors[i].worldY);
                }
                actors[i].timer += GameScreen3.frameDelta;
                if (actors[i].type != (byte) 22 && actors[i].type != (byte) 19) {
                    actors[i].visible = actors[i].screenX + GameEngine.halfWidth > GameScreen3.cameraX && actors[i].screenX - GameEngine.halfWidth < GameScreen3.cameraX + GameEngine.gameAreaWidth;
                } else {
                    actors[i].visible = actors[i].screenX + GameEngine.quarterWidth > GameScreen3.cameraX && actors[i].screenX - GameEngine.quarterWidth < GameScreen3.cameraX + GameEngine.gameAreaWidth;
                }
            } else {
                actors[i].visible = false;
            }
        }
        activeEnemies = active;
    }

    public Actor2() {

    }

    public Actor2(DataInputStream dis, int scriptIdx) throws IOException {
        this.facing = (char) GameEngine.randomInRange(0, 2);
        this.type = dis.readByte();
        if (this.type == (byte) 24) {
            this.type = (byte) 35;
        } else if (this.type == (byte) 25) {
            this.type = (byte) 36;
        } else if (this.type == (byte) 26) {
            if (GameScreen3.stageId == 14 && GameEngine.playerStats[3] == 0 && GameScreen3.itemsLeft < 3) {
                this.type = (byte) 38;
            } else if (GameScreen3.stageId == 5) {
                this.type = (byte) 38;
            } else {
                this.type = (byte) GameEngine.randomInRange(37, 39);
            }
        }
        int traitCount = dis.readUnsignedByte();
        this.fixedAnim = false;

        if (traitCount > 0) {
            this.traits = new byte[traitCount];
            for (int i = 0; i < traitCount; i++) {
                this.traits[i] = (byte) (dis.readUnsignedByte() - 1);
            }
        }
        this.screenX = (short) ((dis.readUnsignedShort() << 6) / 64);
        this.screenY = (short) (((dis.readUnsignedByte() << 6) / 64) - 128);
        if (GameScreen3.stageId == 14) {
            if (GameEngine.playerStats[3] != 0) {
                this.screenX = (short) GameEngine.randomInRange(0, GameScreen3.mapPixelW);
                this.screenY = (short) GameEngine.randomInRange(0, 128);
            }
            GameScreen3.itemsLeft++;
        } else if (GameScreen3.reversed) {
            this.screenX = (short) (GameScreen3.mapPixelW - this.screenX);
        }
        if (this.type >= (byte) 19 && this.type != (byte) 35 && this.type != (byte) 37 && this.type != (byte) 38) {
            this.screenX = (short) (this.screenX / 64 << 6);
            this.screenY = (short) 0;
        }
        this.worldX = this.screenX << 10;
        this.worldY = this.screenY << 10;
        if ((this.type >= (byte) 19 && this.type <= (byte) 23) || this.type == (byte) 35 || this.type == (byte) 36 || this.type == (byte) 37 || this.type == (byte) 38) {
            this.fixedAnim = true;
            this.visible = true;
            this.alive = true;
            this.facing = '\u0000';
        } else {
            this.visible = false;
            this.alive = false;
        }
        this.queuedState = -1;
        if (this.type <= (byte) 23) {
            this.health = maxHealth[this.type];
        } else if (this.type == (byte) 35 || this.type == (byte) 36) {
            this.health = (short) 40;
        } else if (this.type == (byte) 37 || this.type == (byte) 38) {
            this.health = (short) 15;
        }
        if ((this.type >= (byte) 19 && this.type <= (byte) 23) || (this.type >= (byte) 13 && this.type <= (byte) 16)) {
            this.actionScript = typeScripts[this.type];
        } else if (this.type == (byte) 35) {
            this.actionScript = pickupScript;
        } else if (this.type == (byte) 36) {
            this.actionScript = bonusScript;
        } else if (this.type == (byte) 37 || this.type == (byte) 38) {
            this.actionScript = bossScript;
        } else {
            this.actionScript = defaultScript;
        }
        seekScript(1024);
        if ((this.type >= (byte) 19 && this.type <= (byte) 23) || this.type == (byte) 35 || this.type == (byte) 36 || this.type == (byte) 37 || this.type == (byte) 38) {
            this.scriptPos = (byte) 0;
        } else {
            if (this.type >= (byte) 13 && this.type <= (byte) 16) {
                this.fixedAnim = true;
            }
            this.scriptPos = (byte) (scriptIdx % defaultScript.length);
        }
    }

    public final void activate() {
        this.alive = true;
        this.visible = true;
        if (GameScreen3.cameraX <= this.screenX && GameScreen3.cameraX + GameEngine.gameAreaWidth >= this.screenX) {
            setPosition(GameScreen3.cameraX + (this.screenX <= player.screenX ? -64 : GameEngine.gameAreaWidth + 64), this.screenY);
        }
        resolveOverlaps();
        if (this.traits.length > 3 && this.traits[3] == 1) {
            this.visible = false;
            this.actionScript = corpseScript;
            seekScript(1024);
        }
        if ((this.type >= (byte) 13 && this.type <= (byte) 16) || (this.type == (byte) 4 && GameEngine.playerStats[1] == 1)) {
            focusActor = this;
        }
    }

    public final void computeWidth() {
        if (this.sprites != null) {
            int[] bounds = this.sprites.getFrameBox(0, 0);
            this.hitWidth = -bounds[0] + bounds[2];
        } else {
            this.hitWidth = 32;
        }
        if (this.type >= (byte) 24 && this.type <= (byte) 34) {
            this.hitWidth = 32;
            return;
        }
        if ((this.type >= (byte) 1 && this.type <= (byte) 3) || this.type == (byte) 17) {
            this.hitWidth = (this.hitWidth >> 2) * 3;
        }
    }

    public final void draw(Graphics gr, int offsetX, int offsetY) {
        int relX = this.screenX - offsetX;
        int relY = this.screenY - offsetY;
        if (this.sprites == null) {
            return;
        }
        // blink while invulnerable or fading out
        if ((this.timer & 127) >= 64 && (this.type == (byte) 0 && invulnerableTimer > 0 || this.state == 65) && this.type != (byte) 16) {
            return;
        }
        if ((this.type != (byte) 16 || this.state < 55 || this.state == 66) && (this.type <= (byte) 17 || this.type == (byte) 29) && this.actionScript != corpseScript) {
            gr.setColor(GameScreen3.shadowColor);
            GameEngine.resetClip();
            if (this.type <= (byte) 17) {
                gr.fillArc(relX - (this.hitWidth >> 1), relY - 8, this.hitWidth, 16, 0, 360);
            } else if (this.state == 58) {
                gr.fillArc(relX - (this.hitWidth >> 1), GameScreen3.groundTop + (this.targetY + this.startY >> 10), this.hitWidth, 16, 0, 360);
            }
        }
        try {
            if (this.actionScript != corpseScript) {
                this.sprites.flipped[this.frame] = this.facing == '\u0001';
                this.sprites.drawAnim(gr, relX, relY, this.frame, this.sprites.frameAt(this.frame, this.timer));
                this.sprites.flipped[this.frame] = this.facing != '\u0001';
            } else {
                GameEngine.resetClip();
                GameCanvas2.graphics.setColor(2886449);
                GameCanvas2.graphics.fillArc(relX - (this.startX >> 11), relY - (this.startY >> 11), this.startX >> 10, this.startY >> 10, 0, 360);
                this.sprites.flipped[this.frame] = this.facing == '\u0001';
                if (this.type == (byte) 16 && this.state == 61) {
                    this.sprites.drawAnim(gr, relX + (this.facing == '\u0000' ? -(this.hitWidth >> 1) : this.hitWidth >> 1), relY, this.frame, 4);
                }
                if ((this.state == 63 || this.type == (byte) 16 && this.state == 62) && (this.timer & 127) >= 64) {
                    if (this.type != (byte) 16) {
                        this.sprites.drawAnim(gr, relX, relY, this.frame, this.sprites.frameAt(this.frame, this.timer));
                    } else {
                        this.sprites.drawAnim(gr, relX + (this.facing == '\u0000' ? -(this.hitWidth >> 1) : this.hitWidth >> 1), relY, this.frame, 4);
                    }
                }
                this.sprites.flipped[this.frame] = this.facing != '\u0001';
            }
            if (player.state == 68) {
                int hintAnim = player.facing == '\u0000' ? 25 : 27;
                int hintOffsetY = mode == 3 ? 105 : mode == 1 ? 100 : mode == 2 ? 50 : 85;
                GameScreen3.unitSheets[19].drawAnim(GameCanvas2.graphics, player.screenX - GameScreen3.cameraX, player.screenY - hintOffsetY + GameScreen3.groundTop, hintAnim, GameScreen3.unitSheets[19].frameAt(hintAnim, player.timer));
            }
        } catch (Exception e) {
        }
    }

    final void setAnimation(int animId) {
        if (this.type == (byte) 10) {
            animId += 20;
        } else if (this.type == (byte) 12) {
            animId += 37;
        }
        if (animId != this.frame) {
            this.frame = (char) animId;
            this.timer = 0;
        }
    }

    private boolean isAnimationDone() {
        if (this.timer >= this.sprites.frameTicks[this.frame]) {
            return true;
        }
        return false;
    }

    private final void useTypeScript() {
        this.fixedAnim = true;
        this.actionScript = typeScripts[this.type];
        this.scriptPos = (byte) -1;
        seekScript(1024);
    }

    private final void attack(Actor2 target, int effectOffsetX, Actor2 projectile) {
        if ((target.state >= 53 && target.state <= 67 || target.type == (byte) 0 && GameScreen3.invulnerableOn) && target.state != 59) {
            return;
        }
        if (target == player && invulnerableTimer > 0) {
            return;
        }
        int dmg = weights[0];
        switch (this.state) {
            case 12:
            case 13:
            case 14: {
                int comboHit = this.state - 12;
                if (this.type == (byte) 0) {
                    if (mode == 0) {
                        dmg = weights[this.type * 3 + comboHit];
                        break;
                    }
                    dmg = weights[54 + (mode - 1) * 3 + comboHit];
                    break;
                }
                dmg = weights[this.type * 3 + comboHit];
                break;
            }
            case 15:
                if (this.type == (byte) 15) {
                    dmg = weights[77];
                    break;
                }
                dmg = weights[83];
                break;
            case 18:
                if (this.type != (byte) 0) {
                    dmg = weights[75];
                }
                break;
            case 19:
                if (this.type == (byte) 0 && mode == 3) {
                    dmg = weights[84];
                    break;
                }
                dmg = weights[89];
                break;
            case 20:
                if (this.type == (byte) 38) {
                    dmg = 50;
                    break;
                }
                dmg = weights[85];
                break;
            case 21:
                dmg = weights[93];
                break;
            case 22:
                if (GameEngine.playerStats[1] != 3) {
                    dmg = weights[91];
                    break;
                }
            case 58:
                dmg = weights[85];
                break;
            case 23:
                dmg = weights[86];
                break;
            case 24:
            case 25:
                if (this.type >= (byte) 1 && this.type <= (byte) 4 || this.type == (byte) 17) {
                    dmg = weights[73];
                    break;
                }
                if (this.type >= (byte) 5 && this.type <= (byte) 8) {
                    dmg = weights[74];
                    break;
                }
                if (this.type >= (byte) 9 && this.type <= (byte) 12) {
                    dmg = weights[76];
                    break;
                }
                if (this.type == (byte) 16) {
                    dmg = weights[81];
                    break;
                }
                if (this.type == (byte) 0 && GameEngine.playerStats[1] == 3) {
                    dmg = weights[89];
                    break;
                }
                if (this.type != (byte) 13 && (this.type != (byte) 0 || mode != 3)) {
                    if (this.type == (byte) 0 && mode == 2) {
                        dmg = weights[89];
                    }
                    break;
                }
                dmg = weights[78];
                break;
            case 26:
                dmg = weights[this.type - 24 + 63];
                break;
            case 27:
                dmg = weights[80];
                break;
            case 28:
                dmg = weights[91];
                break;
            case 29:
                dmg = weights[91];
                break;
            case 30:
                dmg = weights[81];
                break;
            case 31:
                dmg = weights[70];
                break;
            case 33:
                if (target.state == 33) {
                    dmg = weights[54 + (mode - 1) * 3 + this.state - 13] / 3;
                    break;
                }
                dmg = weights[54 + (mode - 1) * 3 + this.state - 13];
                break;
            case 34:
                dmg = weights[84];
                break;
            case 35:
                dmg = weights[25];
                break;
            default:
                break;
        }
        if (projectile != null) {
            switch (projectile.type) {
                case 25:
                    dmg = weights[86];
                    break;
                case 26:
                    dmg = weights[85];
                    break;
                case 27:
                    dmg = weights[87];
                    break;
                default:
                    break;
            }
        }
        if (target.type == (byte) 0 && mode != 0) {
            if (mode == 3) {
                dmg = dmg * 7 / 10;
            } else if (mode == 1) {
                dmg = (dmg << 3) / 10;
            } else if (mode == 2) {
                dmg = dmg * 6 / 10;
            }
        }
        if (this.type == (byte) 31 && target.type == (byte) 0 && (mode != 0 || player.state != 24) && GameEngine.playerStats[1] != 3) {
            player.knockBack(this);
        }
        if (GameEngine.playerStats[1] == 3) {
            if (target.type == (byte) 0) {
                dmg = dmg * 7 / 10;
            }
            if (this.type == (byte) 0) {
                dmg += dmg * 3 / 10;
            }
        }
        if (this.type == (byte) 13 || (this.type == (byte) 27 || this.type == (byte) 26) && target.type == (byte) 0) {
            dmg /= 3;
        }
        if (this.type == (byte) 0 && GameScreen3.doubleDamageOn) {
            dmg <<= 1;
        }
        target.health -= dmg;
        int textY = ((this.type >= (byte) 19 && this.type <= (byte) 23) || this.type == (byte) 36 ? player.screenY : this.screenY) - 42 + (GameEngine.gameAreaHeight - 128 - 40);
        if (target.type != (byte) 0) {
            if (GameScreen3.stageId != 14) {
                GameEngine.score += 10;
            }
            comboHits++;
            GameScreen3.hudX = GameEngine.gameAreaWidth << 10;
            comboTimer = comboWindow;
            if (mode == 3 && target.type == (byte) 19) {
                GameEngine.spawnObject(target.screenX + effectOffsetX, textY, GameScreen3.hitSparks[1], GameScreen3.esfxSheet);
            }
            if ((target.type >= (byte) 19 && target.type <= (byte) 23) || this.type == (byte) 36) {
                return;
            }
            if (target.type == (byte) 16 && target.state == 47) {
                return;
            }
            if (!target.fixedAnim && target.type != (byte) 35 && this.type != (byte) 37 && this.type != (byte) 38) {
                target.useTypeScript();
            }
            if (target.state == 47) {
                if (player.state == 31) {
                    GameEngine.spawnObject(target.screenX, textY, player.worldX < target.worldX ? GameScreen3.throwLeftParticles[mode] : GameScreen3.throwRightParticles[mode], GameScreen3.esfxSheet);
                } else {
                    GameEngine.spawnObject(target.screenX, target.screenY + (GameEngine.gameAreaHeight - 128), GameScreen3.stunHitParticles[mode], GameScreen3.esfxSheet);
                    target.setAnimation(6);
                }
            } else {
                if (target.type >= (byte) 1 && target.type <= (byte) 4 || this.type == (byte) 17) {
                    GameEngine.spawnObject(target.screenX + effectOffsetX, textY, GameScreen3.hitSparks[0], GameScreen3.esfxSheet);
                } else {
                    GameEngine.spawnObject(target.screenX + effectOffsetX, textY, GameScreen3.hitSparks[1], GameScreen3.esfxSheet);
                }
                if (target.type == (byte) 35) {
                    return;
                }
                if (target.type == (byte) 37 || target.type == (byte) 38) {
                    return;
                }
                target.setState(52);
                if (target.type >= (byte) 13 && target.type <= (byte) 16 && this.state == 12) {
                    if (attackCount <= 1) {
                        attackCount++;
                    } else {
                        attackCount = 0;
                        target.seekScript(1026);
                    }
                }
            }
            if (target.type == (byte) 13 && target.health <= maxHealth[13] * 20 / 100 && target.health > (short) 0 && target.actionScript != hitScript && target.type != (byte) 16) {
                target.actionScript = lowHealthScript;
                target.scriptPos = (byte) -1;
                target.advanceScript();
                return;
            }
            if (target.health > (short) 0 && target.health < (short) 10 && target.actionScript != hitScript && target.type != (byte) 16) {
                target.actionScript = hitScript;
                target.scriptPos = (byte) -1;
                target.advanceScript();
            }
        } else {
            if (this.type != (byte) 20 && this.type != (byte) 23 && this.type != (byte) 36) {
                GameEngine.spawnObject(target.screenX, textY, GameScreen3.hitSparks[2], GameScreen3.esfxSheet);
            } else {
                GameEngine.spawnObject(this.screenX + effectOffsetX, textY, GameScreen3.hitSparks[4], GameScreen3.esfxSheet);
            }
            if (player.health <= (short) 0) {
                if (mode != 0) {
                    player.setState(46);
                    return;
                }
                player.setState(56);
                return;
            }
            player.setState(52);
        }
    }

    private final void knockBack(Actor2 attacker) {
        if (this.type == (byte) 0 && player.health <= (short) 0) {
            return;
        }
        if (this.type == (byte) 0 && (this.state >= 53 && this.state <= 67 || this.type == (byte) 0 && !GameScreen3.invulnerableOn) && (attacker.type < (byte) 19 || attacker.type > (byte) 23) && attacker.type != (byte) 36) {
            return;
        }
        int dir;
        if ((attacker.type >= (byte) 19 && attacker.type <= (byte) 23) || attacker.type == (byte) 36) {
            dir = this.facing + 1 & 1;
        } else {
            dir = attacker.facing;
        }
        this.facing = dir == 0 ? '\u0001' : '\u0000';
        this.targetX = dir == 0 ? 80 : -80;
        this.velY = 0;
        this.targetY = 0;
        this.timer = 0;
        if (mode != 0) {
            this.stateLength = 300;
        } else {
            this.stateLength = 500;
        }
        this.state = 53;
        if (this.type == (byte) 16) {
            setAnimation(6);
        } else {
            setAnimation((this == player && mode != 0) ? 6 : 7);
        }
    }

    private final void spawnChildren(int worldX, int worldY, int relX, int relY, int route, int childType) {
        for (int i = 0; i < spawnPool.length; i++) {
            if (!spawnPool[i].alive) {
                spawnPool[i].sprites = this.sprites;
                switch (this.type) {
                    case 0:
                        spawnPool[i].sprites = GameScreen3.unitSheets[0];
                        spawnPool[i].frame = (char) (childType == 27 ? 14 : 12);
                        spawnPool[i].type = (byte) childType;
                        break;
                    case 2:
                    case 3:
                    case 4:
                        spawnPool[i].type = (byte) 24;
                        spawnPool[i].frame = (char) (this.type == (byte) 4 ? 11 : 10);
                        break;
                    case 6:
                        spawnPool[i].type = (byte) 24;
                        spawnPool[i].frame = 10;
                        break;
                    case 7:
                    case 8:
                        spawnPool[i].type = (byte) 24;
                        spawnPool[i].frame = 10;
                        break;
                    case 13:
                        spawnPool[i].frame = (char) (childType == 27 ? 14 : 12);
                        spawnPool[i].type = childType == 27 ? (byte) 27 : (byte) 26;
                        break;
                    case 14:
                        spawnPool[i].frame = 12;
                        spawnPool[i].type = (byte) 26;
                        break;
                    case 15:
                        spawnPool[i].type = (byte) 30;
                        spawnPool[i].frame = 13;
                        break;
                    case 16:
                        spawnPool[i].type = (byte) 31;
                        spawnPool[i].frame = 13;
                        break;
                    default:
                        break;
                }
                spawnPool[i].actionScript = routes[route];
                if (route == 1) {
                    spawnPool[i].setWorldPosition(worldX, worldY + (this.sprites.getFrameBox(this.frame, this.sprites.frameAt(this.frame, this.timer))[1] << 10));
                } else {
                    spawnPool[i].setWorldPosition(worldX, worldY);
                }
                spawnPool[i].alive = true;
                spawnPool[i].visible = true;
                spawnPool[i].timer = 0;
                spawnPool[i].facing = worldX < relX ? '\u0000' : '\u0001';
                spawnPool[i].scriptPos = (byte) -1;
                spawnPool[i].seekScript(1024);
                if (route == 0) {
                    int[] dir = GameEngine.normalizeVector(relX - worldX >> 10, relY - worldY >> 10, 160);
                    spawnPool[i].targetX = dir[0] >> 10;
                    spawnPool[i].targetY = dir[1] >> 10;
                    if (childType == 27) {
                        if (spawnPool[i].facing == '\u0001') {
                            spawnPool[i].setPosition(GameEngine.randomInRange(GameScreen3.cameraX + GameEngine.gameAreaWidth - 64, GameScreen3.cameraX + GameEngine.gameAreaWidth), -192);
                        } else {
                            spawnPool[i].setPosition(GameEngine.randomInRange(GameScreen3.cameraX, GameScreen3.cameraX + 64), -192);
                        }
                        spawnPool[i].stateLength = 1800;
                    }
                    return;
                }
                setMoveTarget(relX, relY, 1000, spawnPool[i]);
                return;
            }
        }
    }

    private Actor2 findNearbyTarget() {
        if (this.actionScript == corpseScript || this.state == 56 || this.state == 55 || this.state == 65 || this.health < (short) 0) {
            return null;
        }
        for (int i = 0; i < spawnPool.length; i++) {
            if (spawnPool[i].alive && (spawnPool[i].type == (byte) 26 || (spawnPool[i].type == (byte) 27 && spawnPool[i].state == 56) || spawnPool[i].type == (byte) 25)) {
                int dx = spawnPool[i].screenX - this.screenX;
                int dy = spawnPool[i].screenY - this.screenY;
                int radius = spawnPool[i].type == (byte) 26 ? 512 : 4096;
                if (dx * dx + ((dy * dy) << 2) <= radius) {
                    return spawnPool[i];
                }
                if (this.type == (byte) 21 && dx * dx <= 64) {
                    return spawnPool[i];
                }
            }
        }
        return null;
    }

    private static final void setMoveTarget(int targetX, int targetY, int duration, Actor2 actor) {
        actor.startX = actor.worldX;
        actor.startY = actor.worldY;
        actor.targetX = targetX - actor.worldX;
        actor.targetY = targetY - actor.worldY;
        actor.stateLength = duration;
        actor.timer = 0;
    }

    private void setPosition(int screenX, int screenY) {
        this.screenX = (short) screenX;
        this.screenY = (short) screenY;
        this.worldX = screenX << 10;
        this.worldY = screenY << 10;
    }

    private void setWorldPosition(int worldX, int worldY) {
        this.worldX = worldX;
        this.worldY = worldY;
        this.screenX = (short) (worldX >> 10);
        this.screenY = (short) (worldY >> 10);
    }

    private final void updateParticles() {
        int dt = GameScreen3.frameDelta;
        for (int i = 0; i < particleCount; i++) {
            int dx = this.worldX - particles[i][1];
            int dy = (this.worldY - 30000) - particles[i][2];
            switch (particles[i][7]) {
                case 0:
                    particles[i][8] = GameEngine.randomInRange(500, 800);
                    particles[i][4] = -GameEngine.randomInRange(4000, 5000);
                    particles[i][3] = GameEngine.randomInRange(0, 2000) - 1000;
                    particles[i][7]++;
                    break;
                case 1:
                    particles[i][4] = (particles[i][4] * (1024 - fastDrag)) >> 10;
                    particles[i][3] = (particles[i][3] * (1024 - slowDrag)) >> 10;
                    if (particles[i][8] <= 0 || particles[i][4] > -1024) {
                        particles[i][8] = 500;
                        particles[i][5] = 0;
                        particles[i][7]++;
                    }
                    break;
                case 2:
                    particles[i][5] += 7 - ((dt * 7) >> 5);
                    try {
                        particles[i][4] = GameEngine.cosDegrees(particles[i][5]) >> 1;
                    } catch (Exception e) {
                    }
                    if (particles[i][8] <= 0 && (dx * (dx >> 10)) + (dy * (dy >> 10)) >> 10 <= 17500) {
                        particles[i][7]++;
                        particles[i][8] = GameEngine.randomInRange(500, 800);
                        particles[i][4] = GameEngine.randomInRange(0, 10000) - 5000;
                        particles[i][3] = GameEngine.randomInRange(0, 10000) - 5000;
                    }
                    break;
                case 3:
                    particles[i][4] = (particles[i][4] * (1024 - idleDrag)) >> 10;
                    particles[i][3] = (particles[i][3] * (1024 - idleDrag)) >> 10;
                    if (particles[i][8] <= 0 || (Math.abs(particles[i][4]) < 2048 && Math.abs(particles[i][3]) < 2048)) {
                        particles[i][8] = GameEngine.randomInRange(500, 800);
                        particles[i][5] = 0;
                        particles[i][6] = GameEngine.randomInRange(4, 8);
                        particles[i][7]++;
                    }
                    break;
                case 4:
                    if (i % 2 == 0) {
                        particles[i][5] += particles[i][6] - ((particles[i][6] * dt) >> 5);
                    } else {
                        particles[i][5] -= particles[i][6] - ((particles[i][6] * dt) >> 5);
                    }
                    if (particles[i][5] < 0) {
                        particles[i][5] += 360;
                    } else if (particles[i][5] > 360) {
                        particles[i][5] -= 360;
                    }
                    particles[i][4] += dy >> 6;
                    particles[i][3] += dx >> 6;
                    if (i % 2 == 0) {
                        particles[i][4] += GameEngine.sinDegrees(particles[i][5]) >> 1;
                        particles[i][3] += GameEngine.cosDegrees(particles[i][5]) >> 2;
                    } else {
                        particles[i][4] += GameEngine.sinDegrees(particles[i][5]) >> 2;
                        particles[i][3] += GameEngine.cosDegrees(particles[i][5]) >> 1;
                    }
                    particles[i][4] = (particles[i][4] * (1024 - slowDrag)) >> 10;
                    particles[i][3] = (particles[i][3] * (1024 - slowDrag)) >> 10;
                    if (particles[i][8] < 0) {
                        particles[i][7]++;
                    }
                    break;
                case 5:
                    particles[i][1] += dx / 10;
                    particles[i][2] += dy / 10;
                    particles[i][4] = (particles[i][4] * (1024 - slowDrag)) >> 10;
                    particles[i][3] = (particles[i][3] * (1024 - slowDrag)) >> 10;
                    if (((dx * (dx >> 10)) + (dy * (dy >> 10))) >> 10 <= 350) {
                        // pickup collected: odd kinds give the double amount
                        switch (particles[i][0]) {
                            case 1:
                                rage += 1280;
                            case 0:
                                if ((rage += 1280) > 81920) {
                                    rage = 81920;
                                }
                                break;
                            case 3:
                                player.health += maxHealth[0] >> 5;
                            case 2:
                                player.health += maxHealth[0] >> 5;
                                if (player.health > maxHealth[0]) {
                                    player.health = maxHealth[0];
                                }
                                break;
                            case 4:
                                GameEngine.score += 100;
                                break;
                            case 5:
                                GameScreen3.doubleDamageOn = true;
                                GameScreen3.doubleDamageStart = System.currentTimeMillis();
                                break;
                            case 6:
                                GameScreen3.invulnerableOn = true;
                                GameScreen3.invulnerableStart = System.currentTimeMillis();
                                break;
                            default:
                                break;
                        }
                        particles[i][7]++;
                        particles[i][8] = 300;
                    }
                    break;
                case 6:
                    if (particles[i][8] < 0) {
                        int index = i;
                        if (i >= 0 && index < particleCount) {
                            particleCount--;
                            for (int j = index; j < particleCount; j++) {
                                for (int k = 0; k < particles[j].length; k++) {
                                    particles[j][k] = particles[j + 1][k];
                                }
                            }
                            // the next particle now stands at i: it is updated in the next round
                            i--;
                            continue;
                        }
                    }
                    break;
                default:
                    break;
            }
            particles[i][1] += (particles[i][3] * dt) >> 5;
            particles[i][2] += (particles[i][4] * dt) >> 5;
            particles[i][8] -= GameScreen3.frameDelta;
        }
    }

    private final char facingFor(int velX) {
        if (velX > 0) {
            return '\u0000';
        }
        if (velX < 0) {
            return '\u0001';
        }
        return this.facing;
    }

    private static final int collisionType(Actor2 attacker, Actor2 target) {
        int threshold = attacker.type != (byte) 0 ? 0 : attacker.worldY >> 2;
        int front = 0;
        int overlap = 0;
        if (target.type == 23 || target.type == 36) {
            front = 32768;
        } else if (target.type == 19 || target.type == 21) {
            front = 16384;
            overlap = 32768;
        } else if (target.type == 22) {
            front = 32768;
        }
        if (target.health > (short) 0 && attacker.worldX + attacker.velX >= (target.worldX + threshold) - front && attacker.worldX + attacker.velX <= (target.worldX + threshold) + overlap + ((attacker.type != (byte) 0 ? 64 : 32) << 10)) {
            switch (target.type) {
                case 20:
                    if (attacker == player) {
                        if (player.state == 24 && (mode == 0 || mode == 2)) {
                            return 0;
                        }
                        return 4;
                    }
                    return 1;
                case 21:
                    return 4;
                case 22:
                    return 4;
                case 23:
                    if (attacker == player) {
                        if (player.state == 59) {
                            return 0;
                        }
                        return 4;
                    }
                    return 1;
                case 36:
                    if (attacker == player) {
                        if (target.state == 1) {
                            return 4;
                        }
                        return 0;
                    }
                    return 1;
                default:
                    if (attacker.velY < 0) {
                        return 3;
                    }
                    return 1;
            }
        }
        return 0;
    }

    public static final void resetInputHistory() {
        inputHistory = new int[3];
    }

    private static final void clearInputHistory() {
        inputCount = 3;
        while (--inputCount >= 0) {
            inputHistory[inputCount] = -1;
        }
    }

    public static final void recordInput(int key) {
        if (inputCount < inputHistory.length && key > 0) {
            if (inputCount < 0) {
                inputCount = 0;
            }
            inputHistory[inputCount] = key;
            inputTimer = 300;
            inputCount++;
        }
    }

    private void resolveOverlaps() {
        boolean found;
        do {
            found = false;
            for (int j = 0; j < obstacles.length; j++) {
                if (obstacles[j].alive) {
                    found |= collisionType(this, obstacles[j]) != 0;
                }
            }
            if (found) {
                setPosition(this.screenX + (player.worldX - this.worldX > 0 ? 16 : -16), this.screenY);
            }
        } while (found);
    }

    private static void resetMinions() {
        for (int i = 0; i < summons.length; i++) {
            if (summons[i].alive) {
                summons[i].actionScript = hitScript;
                summons[i].scriptPos = (byte) -1;
                summons[i].advanceScript();
                if (GameScreen3.allUnitsGone()) {
                    GameScreen3.advanceRoute();
                }
            }
        }
    }

    public static final byte summonTypeOf(byte unitType) {
        return (byte) (unitType <= (byte) 12 ? (unitType - 3) : 3);
    }

    private final void beThrown() {
        if (player.state == 31) {
            setAnimation(7);
            this.state = 45;
            setMoveTarget(this.worldX + (player.facing == '\u0000' ? 196608 : -196608), this.worldY, 500, this);
        }
    }

    private final void think() {
        int dx = player.screenX - this.screenX;
        int dy = player.screenY - this.screenY;
        int sidePad = 0;
        if (this.type <= (byte) 17) {
            int dxSq = dx * dx;
            if (((dxSq >> 10) > 64 || !this.visible) && this.state != 4 && this.actionScript == defaultScript) {
                this.setState(4);
            }
            if (player.state == 24 && dxSq < 64 && this.queuedState <= -1 && this.state != 11 && this.actionScript == typeScripts[this.type]) {
                this.queuedState = 11;
            }
        }
        if ((this.type >= (byte) 19 && this.type <= (byte) 23) || this.type == (byte) 36) {
            sidePad = (dy >> 2) + 3;
            if (dx < 16) {
                sidePad = -sidePad;
            }
            dx += sidePad;
            dy = 0;
        } else if (!this.fixedAnim && this.traits != null && this.traits.length > 1 && GameScreen3.maxThreat == this.traits[1] && this.actionScript == defaultScript) {
            this.useTypeScript();
        }
        this.distanceSq = dx * dx + ((dy * dy) << 2);
        if (this.distanceSq <= 4096 && this.state == 47 && player.state != 68 && player.state != 32 && player.state != 31 && this.type != 16 && player.velX == 0 && player.velY == 0 && ((player.worldX - this.worldX < 0 && player.facing == '\u0000') || (player.worldX - this.worldX > 0 && player.facing == '\u0001'))) {
            GameCanvas2.consumeKeys(24576);
            player.setState(68);
            player.facing = this.facingFor(-dx);
            player.velX = 0;
        }
        if (this.state < 53 || this.state > 67 || !GameScreen3.invulnerableOn) {
            int range;
            if (mode == 1 && player.state == 13 && this.distanceSq > 4096) {
                range = 12288;
            } else if (mode == 3 && player.state == 19 && this.distanceSq > 4096) {
                range = 12288;
            } else if (mode == 0 && player.state == 19 && this.distanceSq > 4096) {
                range = 12288;
            } else if (mode == 3 && player.state == 35 && this.distanceSq > 4096) {
                range = 16384;
            } else if (mode == 2 && player.state == 19 && this.distanceSq > 4096) {
                range = 16384;
            } else if (this.type == (byte) 16 && this.state == 30 && this.distanceSq > 4096) {
                range = 12288;
            } else {
                range = 5120;
            }
            boolean horizontalRange = range == 12288 && mode == 1;
            // check whether the player's current attack hits this actor
            if (this.state != 33 && this.actionScript != corpseScript && this.state != 56 && this.state != 55 && this.state != 65 && this.health >= (short) 0
                    && (this.distanceSq <= range && player.state >= 12 && player.state <= 35 || player.state == 58)
                    && (this.type <= (byte) 17 || (this.type == (byte) 21 && mode == 1) || (this.type == (byte) 19 && mode == 3) || (this.type == (byte) 22 && mode == 2) || ((this.type == (byte) 35 || this.type == (byte) 37 || this.type == (byte) 38) && this.state == 1))
                    && (player.state != 31 || this.type != (byte) 16)
                    && (player.facing == this.facingFor(-dx) || (player.state >= 20 && player.state <= 25))) {
                if (comboHits == 2) {
                    GameScreen3.showHudIcon(3);
                }
                if (this.state == 47 && player.state == 32) {
                    player.setState(31);
                }
                if (horizontalRange && this.type != (byte) 21) {
                    this.pendingOffsetX = sidePad;
                    this.stateStartTime = GameScreen3.elapsedTotal;
                    this.state = 33;
                } else if ((mode != 0 || player.state != 24 || GameEngine.playerStats[1] == 3) && ((mode == 1 && player.timer >= 300 && player.timer <= 400) || (player.timer >= player.sprites.frameTicks[player.frame] && player.timer <= player.sprites.frameTicks[player.frame] + 100) || (player.state >= 20 && player.state <= 26))) {
                    if (this.type != (byte) 15 || mode != 0 || (this.state != 24 && this.state != 21)) {
                        player.attack(this, -sidePad, null);
                        if ((this.type < (byte) 19 || this.type > (byte) 23) && this.type != (byte) 36) {
                            if (this.type != (byte) 35 && ((this.type != (byte) 37 && this.type != (byte) 38) || this.state != 1)) {
                                if (this.state == 47 && player.state == 31) {
                                    this.beThrown();
                                } else if ((mode == 0 && (player.state == 14 || player.state == 24 || player.state == 19 || player.state == 22)) || (mode == 3 && (player.state == 15 || player.state == 24 || player.state == 19 || player.state == 21)) || (mode == 1 && (player.state == 13 || player.state == 20 || player.state == 23 || player.state == 33)) || (mode == 2 && (player.state == 22 || player.state == 18 || player.state == 24 || player.state == 14))) {
                                    this.knockBack(player);
                                }
                            } else {
                                this.advanceScript();
                            }
                        }
                        return;
                    }
                }
            }
            if ((this.type <= (byte) 17 || (this.type == (byte) 21 && mode == 1)) && this.state != 47 && this.state != 53) {
                if (this.type == (byte) 13) {
                    Actor2 target = player.findNearbyTarget();
                    if (target != null) {
                        this.attack(player, -sidePad, target);
                        return;
                    }
                } else {
                    Actor2 target = this.findNearbyTarget();
                    if (target != null) {
                        player.attack(this, -sidePad, target);
                        if (this.type != (byte) 21) {
                            this.knockBack(player);
                        }
                        return;
                    }
                }
            }
        }
        switch (this.state) {
            case 1:
                if (this.type >= (byte) 19 && this.type <= (byte) 23) {
                    setAnimation(0 + this.type - 19);
                    if (this.health <= (short) 0) {
                        break;
                    }
                }
                return;
            case 4: {
                int[] vel = GameEngine.normalizeVector(dx + (this.facing != '\u0000' ? 110 : -110), dy, 53 * GameScreen3.frameDelta);
                this.velX = vel[0] >> 10;
                this.velY = vel[1] >> 10;
                int dxSq = dx * dx;
                if (dxSq > 16384) {
                    this.facing = this.facingFor(this.velX);
                }
                if (dxSq > 9216 && dxSq < 16384 && dy * dy < 64) {
                    this.facing = dx < 0 ? '\u0001' : '\u0000';
                    break;
                }
                return;
            }
            case 7: {
                int offX = GameEngine.randomInRange(-32, 32);
                int offY = GameEngine.randomInRange(-16, 16);
                if (this.screenX + offX < GameScreen3.cameraX && offX < 0 || this.screenX + offX > GameScreen3.cameraX + GameEngine.gameAreaWidth && offX > 0) {
                    offX = -offX;
                }
                if (this.screenY + offY < 1 && offY < 0 || this.screenY + offY > 127 && offY > 0) {
                    offY = -offY;
                }
                this.targetX += offX;
                this.targetY += offY;
                if (this.targetX == 0) {
                    this.targetX++;
                }
                if (this.targetY == 0) {
                    this.targetY++;
                }
                int[] vel = GameEngine.normalizeVector(this.targetX, this.targetY, 53 * GameScreen3.frameDelta);
                this.velX = vel[0] >> 10;
                this.velY = vel[1] >> 10;
                if (this.timer >= 4000) {
                    break;
                }
                return;
            }
            case 9: {
                int[] vel = GameEngine.normalizeVector(-dx, 0, 106 * GameScreen3.frameDelta);
                this.velX = vel[0] >> 10;
                this.velY = vel[1] >> 10;
                this.timer += GameScreen3.frameDelta;
                this.facing = facingFor(this.velX);
                setAnimation(1);
                if (this.distanceSq >= 9216) {
                    break;
                }
                return;
            }
            case 10:
            case 11:
                setAnimation(0);
                this.timer += GameScreen3.frameDelta;
                if (this.timer > (this.state == 11 ? 3000 : 1000)) {
                    this.timer = 0;
                    this.facing = facingFor(player.worldX - this.worldX);
                    break;
                }
                return;
            case 12:
            case 13:
            case 14:
            case 15:
            case 19:
            case 22:
            case 23:
            case 34:
            case 35: {
                int dxSq = dx * dx;
                int distanceSqY = (dy * dy) << 4;
                int dist = 4096;
                if (this.type == (byte) 15 && this.state == 19) {
                    dist = 12288;
                } else if (this.state == 35) {
                    dist = 16384;
                } else if (this.type == (byte) 14 && this.state == 19) {
                    dist = 16384;
                }
                if (dxSq <= dist && distanceSqY <= dist && ((this.facing == '\u0001' && player.worldX <= this.worldX) || (this.facing == '\u0000' && player.worldX >= this.worldX))
                        && this.timer >= this.sprites.frameTicks[this.frame] - (this.sprites.frameTicks[this.frame] / 50)
                        && (mode != 0 || player.state != 24 || GameEngine.playerStats[1] == 3) && (mode != 0 || player.state != 24 || GameEngine.playerStats[1] == 3)) {
                    this.attack(player, -sidePad, null);
                    if (this.state == 15 || this.state == 23) {
                        player.knockBack(this);
                    }
                }
                if (this.isAnimationDone()) {
                    break;
                }
                return;
            }
            case 18:
            case 45:
            case 57:
            case 58:
            case 59:
            case 67:
                this.worldX = ((this.targetX * this.timer) / this.stateLength) + this.startX;
                this.worldY = ((this.targetY * this.timer) / this.stateLength) + this.startY;
                if (this.timer >= this.stateLength) {
                    if (((this.state == 18 && this.distanceSq <= 4096 && this.timer >= this.sprites.frameTicks[this.frame]) || (this.state == 58 && dx * dx < 64 && (dy * dy) << 2 < 512))
                            && (mode != 0 || player.state != 24) && GameEngine.playerStats[1] != 3) {
                        this.attack(player, -sidePad, null);
                        player.knockBack(this);
                    }
                    this.advanceScript();
                    return;
                }
                return;
            case 20:
                if (this.isAnimationDone()) {
                    if (GameScreen3.stageId == 14) {
                        GameScreen3.countdown += 2000;
                    }
                    this.alive = false;
                    this.visible = false;
                    if (this.type == (byte) 38) {
                        // the explosion damages nearby actors
                        for (int i = 0; i < actors.length; i++) {
                            if ((actors[i].type < (byte) 24 || actors[i].type > (byte) 34) && actors[i].type != (byte) 20 && actors[i].type != (byte) 23 && actors[i].type != (byte) 22
                                    && actors[i].type != (byte) 35 && actors[i].type != (byte) 0 && actors[i] != this && actors[i].alive && actors[i].screenX >= this.screenX - 64
                                    && actors[i].screenX <= this.screenX + 64 && actors[i].screenY >= this.screenY - 64 && actors[i].screenY <= this.screenY + 64) {
                                this.attack(actors[i], 0, null);
                            }
                        }
                    }
                    if (GameScreen3.stageId == 14) {
                        GameScreen3.itemsLeft--;
                    }
                    if (this.type == (byte) 38) {
                        GameEngine.score += 50;
                    } else if (this.type == (byte) 37) {
                        GameEngine.score += 100;
                    }
                    if (this.type == (byte) 35) {
                        this.spawnBurst(true);
                        return;
                    }
                }
                return;
            case 21: {
                int[] vel = GameEngine.normalizeVector(dx, dy, 53);
                this.targetX = vel[0] >> 10;
                this.targetY = vel[1] >> 10;
                this.velX = this.targetX * GameScreen3.frameDelta;
                this.velY = this.targetY * GameScreen3.frameDelta;
                if (this.distanceSq <= 3072) {
                    if ((mode != 0 || player.state != 24) && GameEngine.playerStats[1] != 3) {
                        this.attack(player, 0, null);
                        player.knockBack(this);
                    }
                    this.advanceScript();
                }
                if (this.timer >= 3000) {
                    break;
                }
                return;
            }
            case 24:
            case 25:
                this.velX = this.targetX * GameScreen3.frameDelta;
                this.velY = this.targetY * GameScreen3.frameDelta;
                if (this.distanceSq <= 512 && (mode != 0 || player.state != 24)) {
                    this.attack(player, 0, null);
                    player.knockBack(this);
                }
                if (this.timer >= 1000) {
                    break;
                }
                return;
            case 26: {
                this.velX = this.targetX * GameScreen3.frameDelta;
                this.velY = this.targetY * GameScreen3.frameDelta;
                int dxSq = dx * dx;
                int distanceSqY = (dy * dy) << 2;
                if (this.type == (byte) 27) {
                    if (this.timer >= this.stateLength) {
                        this.state = 56;
                        this.setAnimation(this.frame + 1);
                        this.velX = 0;
                        this.velY = 0;
                        return;
                    }
                    return;
                }
                if (dxSq < 64 && distanceSqY < 512) {
                    if (player.state != 24) {
                        this.attack(player, -sidePad, null);
                        this.alive = false;
                        this.visible = false;
                        return;
                    }
                    return;
                }
                if (this.type != (byte) 28 && this.type != (byte) 25) {
                    return;
                }
                if (this.timer > 540) {
                    this.velX = 0;
                    this.velY = 0;
                }
                if (this.isAnimationDone()) {
                    this.alive = false;
                    this.visible = false;
                    return;
                }
                return;
            }
            case 27:
                if (dx * dx <= 4096 && ((dy * dy) << 4) <= 4096 && this.timer <= this.sprites.frameTicks[this.frame] << 3
                        && ((this.facing == '\u0001' && player.worldX <= this.worldX) || (this.facing == '\u0000' && player.worldX >= this.worldX))
                        && player.health > (short) 0 && (mode != 0 || player.state != 24) && GameEngine.playerStats[1] != 3) {
                    this.attack(player, -sidePad, null);
                    if (player.health > (short) 0) {
                        player.knockBack(this);
                    }
                }
                if (this.timer >= this.sprites.frameTicks[this.frame] << 3) {
                    break;
                }
                return;
            case 28:
                if (this.isAnimationDone()) {
                    this.spawnChildren(this.worldX + ((this.facing == '\u0000' ? 37 : -37) << 10), this.worldY, this.worldX + ((this.facing == '\u0000' ? 37 : -37) << 10), -262144, 1, -1);
                    break;
                }
                return;
            case 29:
                if (this.isAnimationDone()) {
                    int offsetX = (this.facing == '\u0000' ? 37 : -37) << 10;
                    this.spawnChildren(this.worldX + offsetX, this.worldY, this.worldX + (offsetX << 3), this.worldY, 0, -1);
                    break;
                }
                return;
            case 30:
                if (this.isAnimationDone()) {
                    int offsetX = (this.facing == '\u0000' ? 37 : -37) << 10;
                    this.spawnChildren(this.worldX + offsetX, this.worldY, this.worldX + (offsetX << 3), this.worldY, 0, -1);
                    break;
                }
                return;
            case 33:
                if (this.stateStartTime > 0L && GameScreen3.elapsedTotal >= this.stateStartTime + 500L) {
                    this.stateStartTime = 0L;
                    player.attack(this, -this.pendingOffsetX, null);
                    if (this.type != (byte) 35 && this.type != (byte) 37 && this.type != (byte) 38) {
                        if (this.state == 47 && player.state == 31) {
                            this.beThrown();
                            return;
                        }
                        return;
                    }
                    this.advanceScript();
                    return;
                }
                return;
            case 40: {
                int[] vel = GameEngine.normalizeVector(0, dy + (this.direction ? -GameEngine.halfHeight : GameEngine.halfHeight), 53 * GameScreen3.frameDelta);
                this.velX = vel[0] >> 10;
                this.velY = vel[1] >> 10;
                this.setAnimation(1);
                this.facing = this.facingFor(this.velX);
                if (this.direction && this.screenY <= 10 || !this.direction && this.screenY >= GameEngine.halfHeight - 32) {
                    this.direction = !this.direction;
                    break;
                }
                return;
            }
            case 41: {
                int step = dx > 0 ? -5 : 5;
                if (!this.direction) {
                    step = -step;
                }
                if (dx != 0) {
                    int[] vel = GameEngine.normalizeVector(-dy * step / dx, step, 53 * GameScreen3.frameDelta);
                    this.velX = vel[0] >> 10;
                    this.velY = vel[1] >> 10;
                }
                setAnimation(1);
                if (this.worldY + this.velY <= 0) {
                    this.direction = !this.direction;
                    this.velY = -this.velY;
                }
                this.facing = this.facingFor(this.velX);
                if (this.timer > 7000) {
                    this.timer = 0;
                    break;
                }
                return;
            }
            case 42: {
                int[] vel = GameEngine.normalizeVector(dx + (this.direction ? -GameEngine.gameAreaWidth : GameEngine.gameAreaWidth), 0, 53 * GameScreen3.frameDelta);
                this.velX = vel[0] >> 10;
                this.velY = vel[1] >> 10;
                this.setAnimation(1);
                this.facing = this.facingFor(this.velX);
                if (this.direction && this.screenX - GameScreen3.cameraX <= 5 || !this.direction && this.screenX - GameScreen3.cameraX >= GameEngine.gameAreaWidth) {
                    this.direction = !this.direction;
                    break;
                }
                return;
            }
            case 43:
                if (activeEnemies >= 6) {
                    this.setAnimation(0);
                    break;
                }
                this.facing = this.facingFor(dx);
                if (this.isAnimationDone()) {
                    byte spawnType = summonTypeOf(this.type);
                    int curEnemyCount = 0;
                    int limit = 0;
                    for (int i = 0; i < summons.length; i++) {
                        if (summons[i].alive) {
                            curEnemyCount++;
                        }
                    }
                    for (int i = 0; i < actors.length; i++) {
                        if (actors[i].alive && (actors[i].type == (byte) 4 || actors[i].type == (byte) 12)) {
                            limit++;
                        }
                    }
                    if (this.type >= (byte) 13 && this.type <= (byte) 16) {
                        limit = 2;
                    }
                    int i = 0;
                    while (i < summons.length && curEnemyCount != limit << 1) {
                        if (summons[i].alive) {
                            i++;
                            continue;
                        }
                        summons[i].alive = true;
                        summons[i].visible = true;
                        summons[i].type = spawnType;
                        summons[i].setPosition(GameScreen3.cameraX + (GameEngine.randomInRange(0, 1) == 0 ? GameEngine.gameAreaWidth + 10 : -10), GameEngine.randomInRange(0, 128));
                        summons[i].resolveOverlaps();
                        summons[i].sprites = GameScreen3.unitSheets[spawnType];
                        summons[i].facing = (char) GameEngine.randomInRange(0, 1);
                        summons[i].fixedAnim = false;
                        summons[i].traits = new byte[this.traits.length];
                        for (int j = 0; j < summons[i].traits.length; j++) {
                            summons[i].traits[j] = this.traits[j];
                        }
                        summons[i].traits[1] = (byte) (summons[i].traits[1] + curEnemyCount + 1);
                        summons[i].health = maxHealth[summons[i].type];
                        summons[i].actionScript = defaultScript;
                        summons[i].scriptPos = (byte) GameEngine.randomInRange(0, defaultScript.length);
                        summons[i].seekScript(1024);
                        if (!GameScreen3.addUnit(summons[i])) {
                            summons[i].alive = false;
                        }
                        break;
                    }
                    this.advanceScript();
                    return;
                }
                return;
            case 47:
                if (this.timer > 4000) {
                    break;
                }
                return;
            case 48:
            case 49:
                if (this.isAnimationDone()) {
                    break;
                }
                return;
            case 52:
            case 66:
                if (this.isAnimationDone()) {
                    if (this.health < (short) 0) {
                        if (this.type == (byte) 37 || this.type == (byte) 38) {
                            this.setState(20);
                        } else {
                            this.actionScript = hitScript;
                            if (this.type == (byte) 16) {
                                this.scriptPos = (byte) -1;
                                resetMinions();
                            } else {
                                this.scriptPos = (byte) (this.state == 66 ? 1 : 0);
                            }
                            this.advanceScript();
                        }
                    } else if (this.state == 66 && this.actionScript == hitScript && this.health > (short) 0) {
                        if (this.type != (byte) 16) {
                            this.scriptPos = (byte) -1;
                            seekScript(1024);
                        }
                    } else if (this.state == 66 && (this.type == (byte) 15 || this.type == (byte) 16)) {
                        attackCount = 0;
                        this.seekScript(1026);
                    } else {
                        this.advanceScript();
                    }
                    return;
                }
                return;
            case 53:
                this.velX = this.targetX * GameScreen3.frameDelta;
                if (this.timer >= this.stateLength) {
                    if (this.health > (short) 0) {
                        this.setState(66);
                    } else {
                        this.actionScript = hitScript;
                        if (this.type == (byte) 16) {
                            this.scriptPos = (byte) -1;
                            resetMinions();
                        } else {
                            this.scriptPos = (byte) 1;
                        }
                        this.advanceScript();
                    }
                    return;
                }
                return;
            case 55:
                if (this.isAnimationDone() && this.type <= (byte) 17) {
                    this.advanceScript();
                    this.timer = this.sprites.frameTicks[this.frame];
                    return;
                }
                return;
            case 56:
                if (this.isAnimationDone()) {
                    if (this.type == (byte) 13) {
                        GameScreen3.advanceRoute();
                    }
                    if (this.type == (byte) 27) {
                        this.alive = false;
                        this.visible = false;
                    } else {
                        this.advanceScript();
                    }
                    return;
                }
                return;
            case 61:
                if (this.startY < maxRange << 10) {
                    this.startY += GameCanvas2.frameDelta << 4;
                }
                if (this.startX < this.hitWidth << 10) {
                    this.startX += GameCanvas2.frameDelta << 6;
                    return;
                }
                this.advanceScript();
                return;
            case 62:
                if (this.timer > 750) {
                    break;
                }
                return;
            case 63:
                if (this.timer > 750) {
                    if (this.type != (byte) 16) {
                        this.actionScript = defaultScript;
                    }
                    this.advanceScript();
                }
                return;
            case 64:
                if (this.startY > 0) {
                    this.startY -= GameCanvas2.frameDelta << 6;
                }
                if (this.startX > 0) {
                    this.startX -= GameCanvas2.frameDelta << 8;
                    return;
                }
                this.alive = false;
                this.visible = false;
                if (GameScreen3.allUnitsGone()) {
                    GameScreen3.advanceRoute();
                }
                focusActor = null;
                if ((this.type >= (byte) 13 && this.type <= (byte) 16 || this.type == (byte) 4) && GameEngine.facebookShare == 1) {
                    GameScreen3.sharePending = true;
                }
                return;
            case 65:
                if (this.timer - this.sprites.frameTicks[this.frame] > 1100) {
                    if (this.type != (byte) 16) {
                        this.alive = false;
                        this.visible = false;
                        GameScreen3.activateReserves();
                        if (GameScreen3.allUnitsGone()) {
                            GameScreen3.advanceRoute();
                        }
                        if (this.type >= (byte) 13 && this.type <= (byte) 16 || this.type == (byte) 4) {
                            focusActor = null;
                            if (GameEngine.facebookShare == 1) {
                                GameScreen3.sharePending = true;
                            }
                        }
                        this.spawnBurst(false);
                        return;
                    }
                    this.actionScript = corpseScript;
                    this.scriptPos = (byte) -1;
                    this.advanceScript();
                    if (GameEngine.facebookShare == 1) {
                        GameScreen3.sharePending = true;
                    }
                }
                return;
            case 70:
                if (this.isAnimationDone()) {
                    break;
                }
                return;
            case 72:
                if (this.isAnimationDone()) {
                    this.alive = false;
                    this.visible = false;
                    this.velY = 0;
                    return;
                }
                return;
            default: {
                int[] vel = GameEngine.normalizeVector(dx, dy, 53 * GameScreen3.frameDelta);
                this.velX = vel[0] >> 10;
                this.velY = vel[1] >> 10;
                this.facing = this.facingFor(this.velX);
                this.setAnimation(1);
                if (this.state == 3 && dx * dx <= 4096 && ((dy * dy) << 4) <= 4096
                        && ((this.facing == '\u0001' && player.worldX <= this.worldX) || (this.facing == '\u0000' && player.worldX >= this.worldX))
                        || this.state == 5 && this.distanceSq < 16384
                        || this.state == 6 && (this.distanceSq < 32 || this.timer >= 4000)) {
                    break;
                }
                return;
            }
        }
        this.advanceScript();
    }

    private void spawnBurst(boolean fromCrate) {
        if (this.type >= (byte) 13 && this.type <= (byte) 16) {
            return;
        }
        int count = GameEngine.randomInRange(0, fromCrate ? burstCount : burstCount << 1);
        int start = 0;
        if (fromCrate) {
            int kind;
            if ((kind = GameEngine.randomInRange(0, 7)) <= 3) {
                if (kind < 2) {
                    start = 0;
                } else {
                    start = 2;
                }
                for (int i = count; i < burstCount; i++) {
                    addParticle((i & 1) + start, this.screenX + GameEngine.randomInRange(-20, 20), this.screenY + GameEngine.randomInRange(-18, 18));
                }
                return;
            }
            addParticle(kind, this.screenX + GameEngine.randomInRange(-20, 20), this.screenY + GameEngine.randomInRange(-18, 18));
            return;
        }
        start = GameEngine.randomInRange(0, 4) > 2 ? 2 : 0;
        for (int i = count; i < burstCount; i++) {
            addParticle((i & 1) + start, this.screenX + GameEngine.randomInRange(-20, 20), this.screenY + GameEngine.randomInRange(-18, 18));
        }
    }

    public final void setState(int newState) {
        this.velY = 0;
        this.velX = 0;
        this.stateTime = 0;
        switch (newState) {
            case 1:
                if (this.type == (byte) 35) {
                    setAnimation(5);
                } else if (this.type == (byte) 37 || this.type == (byte) 38) {
                    setAnimation(0);
                } else if (this.type == (byte) 36) {
                    setAnimation(21);
                } else {
                    setAnimation(0);
                }
                break;
            case 3:
            case 9:
                setAnimation(1);
                break;
            case 4:
                this.facing = this.facingFor(player.screenX - this.screenX);
            case 40:
            case 42:
                this.timer = 0;
                setAnimation(1);
                break;
            case 7:
                this.velX = 0;
                this.velY = 0;
                setAnimation(1);
                this.facing = this.facingFor(player.worldX - this.worldX);
                break;
            case 11:
                this.timer = 0;
                setAnimation(0);
                break;
            case 12:
            case 13:
            case 14:
            case 15: {
                boolean barrierBlocked = false;
                if (this.type == (byte) 0) {
                    for (int i = 0; i < hazards.length; i++) {
                        int dx = this.screenX - hazards[i].screenX;
                        int dy = this.screenY - hazards[i].screenY;
                        int range = mode == 1 && newState == 13 && this.distanceSq > 4096 ? 12288 : 4096;
                        if (hazards[i].alive && dx * dx + ((dy * dy) << 2) <= range && ((this.facing == '\u0000' && this.worldX <= hazards[i].worldX) || (this.facing == '\u0001' && this.worldX >= hazards[i].worldX))) {
                            barrierBlocked = true;
                            break;
                        }
                    }
                }
                if (!barrierBlocked) {
                    setAnimation((newState + 2) - 12);
                    break;
                }
                switch (mode) {
                    case 0:
                        if (GameEngine.playerStats[1] == 3) {
                            setAnimation(13);
                            break;
                        }
                        setAnimation(12);
                        break;
                    case 1:
                        setAnimation(11);
                        break;
                    case 2:
                        setAnimation(10);
                        break;
                    case 3:
                        setAnimation(7);
                        break;
                    default:
                        break;
                }
                break;
            }
            case 18:
                setAnimation(15);
                setMoveTarget(player.worldX, player.worldY, this.sprites.frameTicks[15], this);
                break;
            case 19:
                if ((this.type == (byte) 0 && mode == 2) || this.type == (byte) 14) {
                    setAnimation(11);
                } else if (GameEngine.playerStats[1] == 3) {
                    setAnimation(9);
                } else {
                    setAnimation(8);
                }
                break;
            case 20:
                if (this.type == (byte) 35 || this.type == (byte) 37 || this.type == (byte) 38) {
                    if (this.type == (byte) 35) {
                        setAnimation(6);
                    } else if (this.type == (byte) 37) {
                        setAnimation(2);
                    } else {
                        setAnimation(3);
                    }
                }
                break;
            case 21:
                setAnimation(10);
                if (this.type == (byte) 0) {
                    this.facing = (char) ((this.facing + 1) & 1);
                }
                break;
            case 22:
                if (GameEngine.playerStats[1] == 3) {
                    setAnimation(10);
                } else {
                    setAnimation(10);
                }
                break;
            case 23:
                this.facing = this.facingFor(player.screenX - this.screenX);
                setAnimation(11);
                break;
            case 24:
                if (this.type != (byte) 0) {
                    this.facing = this.facingFor(player.screenX - this.screenX);
                    this.targetX = this.facing == '\u0001' ? -159 : 159;
                } else {
                    int dashMode = GameEngine.playerStats[1] == 3 ? 1 : mode == 0 ? 2 : 3;
                    this.targetX = this.facing == '\u0001' ? dashMode * -80 : dashMode * 80;
                }
                this.targetY = 0;
                this.timer = 0;
                if (GameEngine.playerStats[1] == 3) {
                    setAnimation(9);
                } else {
                    setAnimation(11);
                }
                break;
            case 25: {
                setAnimation(11);
                this.facing = this.facingFor(player.screenX - this.screenX);
                int[] dir = GameEngine.normalizeVector(player.screenX - this.screenX, player.screenY - this.screenY, 320);
                this.targetX = dir[0] >> 10;
                this.targetY = dir[1] >> 10;
                break;
            }
            case 27:
                setAnimation(2);
                this.facing = this.facingFor(player.worldX - this.worldX);
                break;
            case 28:
                setAnimation(19);
                break;
            case 29:
                if (this.type != (byte) 0) {
                    this.facing = player.worldX > this.worldX ? '\u0000' : '\u0001';
                }
                setAnimation(9);
                break;
            case 30:
                if (this.type != (byte) 0) {
                    this.facing = player.worldX > this.worldX ? '\u0000' : '\u0001';
                }
                setAnimation(11);
                break;
            case 31:
                switch (mode) {
                    case 0:
                        setAnimation(2);
                        break;
                    case 1:
                        setAnimation(2);
                        break;
                    case 2:
                        setAnimation(11);
                        break;
                    case 3:
                        setAnimation(8);
                        break;
                    default:
                        break;
                }
                break;
            case 32:
                setAnimation(0);
                break;
            case 34:
                setAnimation(9);
                break;
            case 35:
                setAnimation(10);
                break;
            case 43:
                setAnimation(10);
                break;
            case 45:
                setAnimation(0);
                break;
            case 46:
                setAnimation(mode == 0 ? 9 : 7);
                break;
            case 47:
                setAnimation(8);
                break;
            case 48:
                setAnimation(12);
                break;
            case 49:
                setAnimation(this.type == (byte) 0 ? 12 : 11);
                break;
            case 52:
                if (this.type != (byte) 35 && this.type != (byte) 37 && this.type != (byte) 38) {
                    int hurtAnim;
                    if (GameEngine.playerStats[1] == 3) {
                        hurtAnim = 6;
                    } else if (this.type == (byte) 0 && mode == 0 && this.frame == '\u0006') {
                        hurtAnim = 14;
                    } else {
                        hurtAnim = 6;
                    }
                    setAnimation(hurtAnim);
                    this.timer = 0;
                }
                if (this.type == (byte) 37 || this.type == (byte) 38) {
                    setAnimation(1);
                }
                break;
            case 55:
                if (this.type == (byte) 36) {
                    setAnimation(23);
                }
            case 65:
                if (this.type != (byte) 36) {
                    setAnimation(this.type >= (byte) 19 && this.type <= (byte) 23 ? 10 + this.type - 19 : 7);
                }
                break;
            case 56:
                setAnimation(this.type >= (byte) 19 && this.type <= (byte) 23 ? 5 + this.type - 19 : 7);
                if (this.type == (byte) 36) {
                    setAnimation(22);
                }
                break;
            case 57:
                if (this.type == (byte) 0) {
                    setAnimation(15);
                    setMoveTarget(player.worldX + (player.facing == '\u0000' ? 65536 : -65536), player.worldY, 300, this);
                }
                break;
            case 58:
                if (this.type == (byte) 0) {
                    setAnimation(9);
                } else if (this.type == (byte) 29) {
                    this.worldX = player.worldX;
                    setMoveTarget(player.worldX, player.worldY, Math.abs(this.worldY - player.worldY) / 400, this);
                    setAnimation(18);
                }
                break;
            case 59:
                setAnimation(15);
                if (this.type != (byte) 0) {
                    int bdy = 128 - player.screenY;
                    int bdx = player.screenX - GameScreen3.cameraX;
                    int fdx = GameEngine.gameAreaWidth - bdx;
                    setMoveTarget(player.worldX + (GameEngine.randomInRange(-bdx, fdx) << 10), player.worldY + (GameEngine.randomInRange(-player.screenY, bdy) << 10), this.sprites.frameTicks[15], this);
                    this.facing = player.worldX > this.worldX ? '\u0000' : '\u0001';
                }
                break;
            case 61:
                this.timer = 0;
                if (this.type == (byte) 16) {
                    this.hitWidth = this.sprites.getFrameBox(this.frame, 4)[2];
                    maxRange = 32;
                    setPosition(this.screenX, this.screenY);
                } else {
                    setPosition(GameScreen3.cameraX + GameEngine.randomInRange(16, GameEngine.gameAreaWidth - 16), GameEngine.randomInRange(0, 128));
                    resolveOverlaps();
                }
                this.startX = 1000;
                this.startY = 1000;
                break;
            case 62: {
                this.timer = 0;
                int emitOffset = this.hitWidth >> 3;
                for (int j = 0; j < (this.type == (byte) 16 ? 2 : 1); j++) {
                    int relX = this.type == (byte) 16 ? j == 0 ? this.hitWidth >> 2 : -this.hitWidth >> 2 : 0;
                    GameEngine.spawnObject((this.screenX + relX) - emitOffset, (this.screenY + GameScreen3.groundTop) - emitOffset, GameScreen3.bossDeathSparks, GameCanvas2.menu);
                    GameEngine.spawnObject((this.screenX + relX) - emitOffset, this.screenY + GameScreen3.groundTop, GameScreen3.bossDeathSparks, GameCanvas2.menu);
                    GameEngine.spawnObject((this.screenX + relX) + emitOffset, (this.screenY + GameScreen3.groundTop) - emitOffset, GameScreen3.bossDeathSparks, GameCanvas2.menu);
                    GameEngine.spawnObject((this.screenX + relX) + emitOffset, this.screenY + GameScreen3.groundTop, GameScreen3.bossDeathSparks, GameCanvas2.menu);
                    GameEngine.spawnObject(this.screenX + relX, (this.screenY + GameScreen3.groundTop) - (this.hitWidth >> 4), GameScreen3.bossDeathSparks, GameCanvas2.menu);
                }
                GameEngine.spawnObject(this.screenX, this.screenY + GameScreen3.groundTop, GameScreen3.bossDeathParticles, GameCanvas2.menu);
                break;
            }
            case 63:
                this.timer = 0;
                GameEngine.spawnObject(this.screenX, this.screenY + GameScreen3.groundTop, GameScreen3.fadeParticles, GameCanvas2.menu);
                break;
            case 66:
                if (this.type < (byte) 13 || this.type > (byte) 16) {
                    setAnimation(13);
                } else {
                    setAnimation(0);
                }
                break;
            case 67:
                setAnimation(15);
                setMoveTarget(player.worldX + ((this.facing != '\u0000' ? 110 : -110) << 10), player.worldY, this.sprites.frameTicks[15], this);
                break;
            case 68:
                setAnimation(0);
                break;
            case 69:
                setAnimation(9);
                break;
            case 70:
                setAnimation(10);
                for (int i = 0; i < 8; i++) {
                    if (this.type == (byte) 13) {
                        if (this.facing == '\u0000') {
                            spawnChildren(0, 0, GameEngine.randomInRange(8, 32) << 10, 32768, 0, 27);
                        } else {
                            spawnChildren(GameEngine.randomInRange(8, 32) << 10, 0, 0, 32768, 0, 27);
                        }
                    } else if (player.facing == '\u0000') {
                        spawnChildren(0, 0, GameEngine.randomInRange(8, 32) << 10, 32768, 0, 27);
                    } else {
                        spawnChildren(GameEngine.randomInRange(8, 32) << 10, 0, 0, 32768, 0, 27);
                    }
                }
                break;
            case 72:
                setAnimation(20);
            default:
                if (this.type != (byte) 0 && this.type < (byte) 17 && (this.queuedState <= -1 || player.state != 24)) {
                    this.facing = this.facingFor(player.worldX - this.worldX);
                }
                break;
        }
        this.state = newState;
    }

    public static void loadBehaviour() {
        try {
            InputStream in = GameCanvas2.instance.getClass().getResourceAsStream("/behav.dat");
            defaultScript = GameEngine.readIntArray(in);
            routes = GameEngine.readIntMatrix(in);
            corpseScript = GameEngine.readIntArray(in);
            pickupScript = GameEngine.readIntArray(in);
            bonusScript = GameEngine.readIntArray(in);
            hitScript = GameEngine.readIntArray(in);
            bossScript = GameEngine.readIntArray(in);
            lowHealthScript = GameEngine.readIntArray(in);
            typeScripts = GameEngine.readIntMatrix(in);
            in.close();
        } catch (IOException e) {
        }
    }

    public final void advanceScript() {
        boolean handled = false;
        if (this.queuedState > -1) {
            if (this.state >= 12 && this.state <= 35) {
                this.scriptPos--;
            }
            this.setState(this.queuedState);
            this.queuedState = -1;
            handled = true;
        }
        if (handled) {
            return;
        }
        if (this.actionScript == defaultScript) {
            this.scriptPos = (byte) GameEngine.randomInRange(0, defaultScript.length);
            this.setState(this.actionScript[this.scriptPos]);
            return;
        }
        if (++this.scriptPos < this.actionScript.length && this.scriptPos >= 0) {
            // script entries from 1024 to 2462 are control codes, not states
            while ((this.state = this.actionScript[this.scriptPos]) >= 1024 && this.state <= 2462) {
                if (this.state >= 1228 && this.state <= 2252) {
                    GameScreen3.instance.showDialog(GameEngine.getText(this.state - 1228));
                } else if (this.state >= 1127 && this.state <= 1227) {
                    this.scriptPos = (byte) ((byte) (this.state - 1127) - 1);
                } else if (this.state >= 2253 && this.state <= 2262) {
                    this.scriptPos += GameEngine.randomInRange(0, this.state - 2253);
                }
                this.scriptPos = (byte) (++this.scriptPos % this.actionScript.length);
            }
            this.setState(this.actionScript[this.scriptPos]);
            return;
        }
        seekScript(1024);
    }

    public final void restartScript() {
        seekScript(1024);
    }

    private final void seekScript(int searchState) {
        if (this.scriptPos > 0) {
            do {
                if (--this.scriptPos < 0) {
                    break;
                }
                if (searchState == 1026 && this.actionScript[this.scriptPos] >= 1026 && this.actionScript[this.scriptPos] <= 1126) {
                    this.scriptPos = (byte) (this.actionScript[this.scriptPos] - 1026 - 1);
                    break;
                }
            } while (this.actionScript[this.scriptPos] != 1024);
        } else {
            this.scriptPos = (byte) -1;
        }
        advanceScript();
    }

    public final String toString() {
        return "NO THING FOUND";
    }

    public final void clear() {
        this.sprites = null;
        this.traits = null;
        this.actionScript = null;
    }
}
