/*
 * Runs the game's screen, main loop and input on a Canvas. The constructor reads app properties,
 * starts GameEngine and picks the first startup state. The thread in run() updates the game screen
 * in state 16, then sets needsRedraw and repaints; paint draws the screen for the current state
 * and clears the flag, which lets the loop step again. setState swaps between the GameScreen3 game
 * view (16) and the LevelMapScreen menu (32), releasing one before building the other. Key and
 * touch input become bit flags in the static pressedKeys mask, which other classes read through
 * isPressed, consumeKeys and clearKeys.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas2 extends Canvas implements Runnable, CommandListener {
    /**
     * paint stores its Graphics here so static drawing helpers can reach it, and sets it back to
     * null at the end of the paused and normal paths.
     */
    public static Graphics graphics;
    /**
     * Top edge of the overlay image and the origin of the touch keypad zones; sizeChanged sets it
     * to the fixed game area height of 260.
     */
    private static int offsetY;
    public static GameCanvas2 instance;
    public final Main midlet;
    private GameScreen3 gameScreen;
    public static LevelMapScreen menuScreen;
    /**
     * Time the current timed screen began: state 128 moves on after 1000 ms, states 65 and 64
     * after 4000 ms.
     */
    private long stateStartTime;
    private long lastFrameTime;
    /**
     * Milliseconds between loop iterations; capped at 70 before it reaches the game update, and it
     * also sets how long run sleeps.
     */
    public static int frameDelta = 1;
    private boolean paused;
    private boolean finished;
    /**
     * Handshake flag: run sets it before repainting and skips its update step while it is still
     * set; paint and setState clear it.
     */
    private boolean needsRedraw;
    /**
     * Set by sizeChanged when the width exceeds the height by more than 12 pixels; paint then
     * shows only a notice, and keyPressed exits on any key.
     */
    private boolean landscapeBlocked = false;
    /**
     * Logo image for states 65 and 64; null means the state has not yet had its first paint, so
     * the next paint loads it and starts the timer.
     */
    private Image stateImage;
    private Image overlayImage;
    /**
     * Icon sheet laid out in cells of 20 by 18 pixels, two cells per row; loaded once and shared
     * across instances.
     */
    private static Image softkeyIcons;
    public static Sprite2 menu = null;
    public static Sprite2 loadScreen = null;
    public static int borderTime = 0;
    public static int borderFrame = 0;
    /**
     * Width and height of frame 0 of the MENU sprite; the Width and Height fields below hold twice
     * these values.
     */
    public static int menuHalfWidth = 0;
    public static int menuHalfHeight = 0;
    public static int menuWidth = 0;
    public static int menuHeight = 0;
    /**
     * Startup states have bit 64 set (64 title, 65 logo, 66 language, 67 sound); 16 is the game,
     * 32 the menu and 128 a one-second text screen before the game.
     */
    public int state;
    /**
     * Highlighted row on the language and sound screens; keyPressed wraps it into range.
     */
    private static int menuSelection = 0;
    /**
     * Static, so showNotify starts the loop thread only once even after repeated show events.
     */
    private static Thread gameThread = null;
    public static boolean keyInputSeen = false;
    /**
     * Accumulates the action bit of every released key; nothing in this class clears it.
     */
    public static int releasedKeys;
    /**
     * Action bits of keys held or not yet consumed; the softkey bits 65536 and 131072 replace the
     * whole mask when pressed, other keys are ORed in.
     */
    public static int pressedKeys;

    /**
     * Sets finished so run leaves its loop after the current iteration, then calls
     * GameEngine.loadSaveData(false).
     */
    public final void stop() {
        this.finished = true;
        GameEngine.loadSaveData(false);
    }

    /**
     * Reads the optional MIDlet-Version, default-lang and Facebook properties into GameEngine
     * before starting it. A parse failure in either numeric property lands in the catch and sets
     * defaultLanguage to -1, even if default-lang was already read.
     */
    public GameCanvas2(Main main) {
        setFullScreenMode(true);
        this.midlet = main;
        try {
            String version = this.midlet.getAppProperty("MIDlet-Version");
            if (version != null) {
                GameEngine.appVersion = version;
            }
            String langProp = this.midlet.getAppProperty("default-lang");
            if (langProp != null) {
                GameEngine.defaultLanguage = (byte) Integer.parseInt(langProp);
            }
            String facebookProp = this.midlet.getAppProperty("Facebook");
            if (facebookProp != null) {
                GameEngine.facebookShare = Integer.parseInt(facebookProp);
            }
        } catch (Exception e) {
            GameEngine.defaultLanguage = -1;
        }
        GameEngine.start(this);
        instance = this;
        if (softkeyIcons == null) {
            softkeyIcons = GameEngine.loadImageResource("CMND", 0);
        }
        // On first start the language screen (66) appears only when more than one language exists
        // and no default was given, e.g. default-lang "2" goes straight to the sound choice (67);
        // later starts begin at the logo (65).
        if (GameEngine.firstStart) {
            menuSelection = 0;
            if (GameEngine.languageCount <= 1 || GameEngine.defaultLanguage >= 0) {
                setState(67);
            } else {
                setState(66);
            }
        } else {
            setState(65);
        }
        this.overlayImage = GameEngine.loadImageResource("TBR1", 0);
        // Called directly so the screen size fields in GameEngine are set before the first paint.
        sizeChanged(getWidth(), getHeight());
    }

    /**
     * Stops sound, calls loadSaveData(false), drops the engine's canvas reference and ends the
     * loop before asking the MIDlet to destroy itself.
     */
    public final void exitApp() {
        GameEngine.stopSound();
        GameEngine.loadSaveData(false);
        GameEngine.canvas = null;
        this.finished = true;
        this.midlet.destroyApp(false);
    }

    public final void commandAction(Command command, Displayable displayable) {
    }

    /**
     * Copies the real width into GameEngine but fixes both heights at 260 whatever the device
     * reports. Example: width 360 gives centerX 180, quarterWidth 90, eighthWidth 45; height 260
     * gives centerY 130, quarterHeight 65, eighthHeight 32.
     */
    protected final void sizeChanged(int width, int height) {
        // Example: 640 by 360 is blocked, 360 by 360 is not, since 360 is not above 360 + 12.
        this.landscapeBlocked = width > height + 12;
        GameEngine.screenWidth = width;
        GameEngine.gameAreaWidth = width;
        GameEngine.screenHeight = height;
        GameEngine.gameAreaHeight = height;
        GameEngine.gameAreaHeight = 260;
        GameEngine.screenHeight = 260;
        // The area below the 260-pixel game area holds the overlay image and the touch keypad
        // zones.
        offsetY = GameEngine.gameAreaHeight;
        GameEngine.halfWidth = GameEngine.centerX = GameEngine.screenWidth >> 1;
        GameEngine.halfHeight = GameEngine.centerY = GameEngine.screenHeight >> 1;
        GameEngine.quarterWidth = GameEngine.screenWidth >> 2;
        GameEngine.quarterHeight = GameEngine.screenHeight >> 2;
        GameEngine.eighthWidth = GameEngine.screenWidth >> 3;
        GameEngine.eighthHeight = GameEngine.screenHeight >> 3;
    }

    /**
     * On becoming visible while not paused, starts the loop thread or repaints, and restarts the
     * looping track of the current state: sound 1 for the menu or the level's musicId in game.
     */
    protected final void showNotify() {
        GameScreen3.needsRedraw = true;
        pressedKeys = 0;
        if (!this.paused) {
            if (GameCanvas2.gameThread == null) {
                GameCanvas2.gameThread = new Thread(this);
                GameCanvas2.gameThread.start();
            } else {
                repaint();
            }
            // Resetting the frame clock keeps the time spent hidden out of the next frameDelta.
            this.lastFrameTime = System.currentTimeMillis();
            if (this.state == 32) {
                GameEngine.requestSound(1, true);
            } else if (this.state == 16 && GameScreen3.musicId != 0) {
                GameEngine.requestSound(GameScreen3.musicId, true);
            }
            // Clearing the flag lets run perform an update on its next iteration instead of
            // waiting for a paint.
            this.needsRedraw = false;
            System.gc();
        }
        if (this.state == 16) {
            GameScreen3.resetInputHistory();
        }
    }

    /**
     * When not paused this calls pauseGame, which sets paused and calls hideNotify again; that
     * inner call skips this branch, so the recursion ends after one level.
     */
    protected final void hideNotify() {
        GameScreen3.needsRedraw = true;
        if (!this.paused) {
            pressedKeys = 0;
            pauseGame();
            // Repainting at once draws the paused screen before the canvas is hidden.
            repaint();
            serviceRepaints();
        }
        pressedKeys = 0;
        if (this.state == 16) {
            GameScreen3.resetInputHistory();
        }
    }

    /**
     * Opening the game screen's menu means play resumes there rather than directly in action.
     */
    public final void pauseGame() {
        this.paused = true;
        if (this.gameScreen != null) {
            this.gameScreen.openMenu();
        }
        GameEngine.cancelSound();
        hideNotify();
    }

    /**
     * Main loop: each pass updates and repaints only after paint has cleared needsRedraw, then
     * yields and sleeps. Any exception escaping the loop ends the thread without a report.
     */
    public final void run() {
        try {
            while (!this.finished) {
                long currentTimeMillis = System.currentTimeMillis();
                if (!this.needsRedraw) {
                    frameDelta = (int) (currentTimeMillis - this.lastFrameTime);
                    this.lastFrameTime = currentTimeMillis;
                    if (!this.paused && this.state == 16) {
                        if (frameDelta > 70) {
                            frameDelta = 70;
                        }
                        this.gameScreen.update(frameDelta);
                    }
                    GameEngine.playPendingSound();
                    this.needsRedraw = true;
                    repaint();
                    serviceRepaints();
                }
                Thread.yield();
                try {
                    // Targets about 50 ms per pass: a 20 ms frame sleeps 30 ms, a 47 ms frame
                    // sleeps 5 ms, and the sleep never drops below 5 ms.
                    if (frameDelta < 45) {
                        Thread.sleep(Math.max(5, 50 - frameDelta));
                    } else {
                        Thread.sleep(5L);
                    }
                } catch (InterruptedException e) {
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Synchronized, so paint does not run twice at once. In landscape only the notice is drawn;
     * when paused a black screen with text 125 is drawn; otherwise the screen for the current
     * state is drawn when run has requested it.
     */
    public final synchronized void paint(Graphics graphics) {
        GameCanvas2.graphics = graphics;
        try {
            if (this.landscapeBlocked) {
                // One message per language, each split into lines, indexed by
                // GameEngine.languageIndex.
                String[][] messages = new String[][]{new String[]{"Landscape mode", "not supported!", "Return to normal", "mode to continue."}, new String[]{"Modo paisaje no soportado! Volver a modo normal para continuar."}, new String[]{"Querformatsmodus", "wird nicht", "unterst\u00fctzt! Um", "fortzufahren, gehe", "zur\u00fcck in den", "normalen Modus."}, new String[]{"Le mode Paysage", "n'est pas pris en", "charge. Pour continuer,", "revenir en mode normal."}, new String[]{"Formato orizzontale", "non supportato! Torna", "al modo normale", "per continuare."}, new String[]{"Landscape mode", "not supported!", "Return to normal", "mode to continue."}};
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, getWidth(), getHeight());
                graphics.setColor(0);
                for (int i = 0; i < messages[GameEngine.languageIndex].length; i++) {
                    // Anchor 17 is Graphics.TOP | HCENTER; lines are centered horizontally, 20
                    // pixels apart, starting at y 10.
                    graphics.drawString(messages[GameEngine.languageIndex][i], getWidth() >> 1, (i * 20) + 10, 17);
                }
                return;
            }
            if (this.paused) {
                pressedKeys = 0;
                GameEngine.setFontIndex(GameEngine.fontIndexSmall);
                GameEngine.fillScreen(0);
                GameEngine.drawText(125, GameEngine.halfWidth, GameEngine.halfHeight, 17);
                GameEngine.setFontIndex(GameEngine.fontIndexSmall);
                if (this.overlayImage != null) {
                    graphics.setClip(0, 0, getWidth(), getHeight());
                    graphics.drawImage(this.overlayImage, 0, offsetY, 0);
                }
                GameCanvas2.graphics = null;
                return;
            } else if (this.needsRedraw) {
                if (this.state == 128) {
                    GameEngine.setFontIndex(0);
                    GameEngine.drawStringAt(GameEngine.getText(105), GameEngine.halfWidth, GameEngine.halfHeight - (GameEngine.fontLineHeight >> 1), 1);
                    GameEngine.setFontIndex(GameEngine.fontIndexSmall);
                    // Text 105 stays up for one second of repaints, then the game state begins.
                    if (System.currentTimeMillis() - this.stateStartTime > 1000) {
                        setState(16);
                    }
                } else if (this.state == 16) {
                    this.gameScreen.paint(graphics);
                } else if (this.state == 32) {
                    menuScreen.paint(graphics, GameCanvas2.frameDelta);
                } else if ((this.state & 64) != 0) {
                    GameEngine.setFontIndex(GameEngine.fontIndexSmall);
                    if (this.state == 65) {
                        // Logo splash, then the loading sprite
                        if (this.stateImage == null) {
                            GameEngine.logoImageName = "LOGC";
                            this.stateImage = GameEngine.loadImageResource(GameEngine.logoImageName, 0);
                            this.stateStartTime = System.currentTimeMillis();
                            GameEngine.fillScreen(16777215);
                            graphics.drawImage(this.stateImage, GameEngine.centerX - (this.stateImage.getWidth() >> 1), GameEngine.centerY - (this.stateImage.getHeight() >> 1), 0);
                        } else if (loadScreen == null) {
                            loadScreen = new Sprite2("LOAD");
                            GameEngine.loadFonts(0);
                        }
                        if (System.currentTimeMillis() - this.stateStartTime > 4000L) {
                            this.stateImage = null;
                            setState(64);
                        }
                    } else if (this.state == 64) {
                        // Title screen while the menu resources load
                        GameEngine.fillScreen(0);
                        // First paint loads the title image and starts the timer; the next paint
                        // loads the number and huge fonts and the MENU sprite once, while the
                        // title keeps being redrawn.
                        if (this.stateImage == null) {
                            this.stateStartTime = System.currentTimeMillis();
                            this.stateImage = GameEngine.loadImageResource(GameEngine.logoTag, 0);
                        } else if (menu == null) {
                            GameEngine.loadFonts(GameEngine.fontIndexNumbers);
                            GameEngine.loadFonts(GameEngine.fontIndexHuge);
                            menuHalfWidth = (menu = new Sprite2("MENU")).frameWidths[0];
                            menuHalfHeight = menu.frameHeights[0];
                            menuWidth = menuHalfWidth << 1;
                            menuHeight = menuHalfHeight << 1;
                        }
                        graphics.drawImage(this.stateImage, GameEngine.centerX - (this.stateImage.getWidth() >> 1), GameEngine.centerY - (this.stateImage.getHeight() >> 1), 0);
                        if (System.currentTimeMillis() - this.stateStartTime > 4000L) {
                            this.stateImage = null;
                            setState(32);
                        }
                    } else if (this.state == 66) {
                        // Language selection
                        if (!isPressed(32768) && !isPressed(65536)) {
                            GameEngine.fillScreen(0);
                            for (int i = 0; i < GameEngine.languageCount; i++) {
                                GameEngine.drawStringAt(new StringBuffer().append(menuSelection == i ? "<" : "").append(GameEngine.getText(i + 96))
                                        .append(menuSelection == i ? ">" : "").toString(), GameEngine.halfWidth, GameEngine.halfHeight - (GameEngine.languageCount * 17 >> 1) + i * 17, 1);
                            }
                            drawSoftkeyIcons(graphics, 5, -1);
                        } else if (isPressed(32768)) {
                            // Confirming loads the chosen language, resets the selection for the
                            // sound screen and clears the key mask so the same press does not also
                            // confirm it.
                            GameEngine.languageIndex = (byte) menuSelection;
                            GameEngine.loadLanguage((byte) menuSelection);
                            menuSelection = 0;
                            setState(67);
                            pressedKeys = 0;
                        }
                        GameEngine.setFontIndex(GameEngine.fontIndexSmall);
                    } else if (this.state == 67) {
                        // Sound on/off choice on first start
                        if (GameEngine.firstStart) {
                            if (!isPressed(32768) && !isPressed(65536)) {
                                GameEngine.fillScreen(0);
                                GameEngine.drawStringAt(new StringBuffer().append(menuSelection == 0 ? "<" : "").append(GameEngine.getText(134))
                                        .append(menuSelection == 0 ? ">" : "").toString(), GameEngine.halfWidth, GameEngine.halfHeight - 8, 1);
                                GameEngine.drawStringAt(new StringBuffer().append(menuSelection == 1 ? "<" : "").append(GameEngine.getText(133))
                                        .append(menuSelection == 1 ? ">" : "").toString(), GameEngine.halfWidth, GameEngine.halfHeight + 8, 1);
                                drawSoftkeyIcons(graphics, 5, -1);
                            } else {
                                GameEngine.firstStart = false;
                                if (menuSelection == 0) {
                                    GameEngine.soundOn = true;
                                    setState(65);
                                } else {
                                    GameEngine.soundOn = false;
                                    setState(65);
                                }
                                GameEngine.writeSaveData(true);
                            }
                        }
                    } else {
                        GameEngine.setFontIndex(GameEngine.fontIndexSmall);
                    }
                }
                this.needsRedraw = false;
            }
        } catch (Exception e) {
        }
        // Drawn after every state except landscape; the clip is reset first because
        // drawSoftkeyIcon leaves a small clip set.
        if (this.overlayImage != null) {
            graphics.setClip(0, 0, getWidth(), getHeight());
            graphics.drawImage(this.overlayImage, 0, offsetY, 0);
        }
        GameCanvas2.graphics = null;
    }

    /**
     * Sets up resources for the new state, then records the state. Entering 16 releases the menu
     * screen before creating the game screen; entering 32 drops the game screen, reuses or creates
     * the menu screen, starts sound 1 if it is not playing and saves.
     */
    public final void setState(int newState) {
        if (newState == 16) {
            if (GameCanvas2.menuScreen != null) {
                GameCanvas2.menuScreen.release();
                GameCanvas2.menuScreen = null;
            }
            System.gc();
            this.gameScreen = GameScreen3.create(this);
        } else if (newState == 32) {
            this.gameScreen = null;
            System.gc();
            if (GameCanvas2.menuScreen == null) {
                GameCanvas2.menuScreen = new LevelMapScreen(this);
            }
            GameCanvas2.menuScreen.enterState(0);
            if (!GameEngine.isSoundPlaying(1)) {
                GameEngine.cancelSound();
                GameEngine.requestSound(1, true);
            }
            GameEngine.writeSaveData(true);
        } else if (newState == 128) {
            this.stateStartTime = System.currentTimeMillis();
        } else if ((newState & 64) != 0 && newState != 65) {
            if (newState == 64) {
                GameEngine.requestSound(0, false);
            } else if (!(newState == 67 || newState == 66 || GameCanvas2.menuScreen != null)) {
                GameCanvas2.menuScreen = new LevelMapScreen(this);
            }
        }
        this.lastFrameTime = (int) System.currentTimeMillis();
        this.state = newState;
        // Clearing the flag lets run update and repaint the new state on its next pass.
        this.needsRedraw = false;
    }

    /**
     * Draws an up chevron with a black shadow one pixel right and down, then the coloured lines:
     * the tip is at (x, y - 1) and the arms end at x ± 3, y + 3 after y is raised by half a line
     * height.
     */
    public static void drawUpArrow(Graphics graphics, int x, int y, int i3, int i4, int color, int i6) {
        y -= GameEngine.fontLineHeight / 2;
        graphics.setColor(0);
        graphics.drawLine(x + 1, (y + 1) - 1, (x + 1) + 3, (y + 1) + 3);
        graphics.drawLine(x + 1, (y + 1) - 1, (x + 1) - 3, (y + 1) + 3);
        graphics.setColor(color);
        graphics.drawLine(x, y - 1, x + 3, y + 3);
        graphics.drawLine(x, y - 1, x - 3, y + 3);
    }

    /**
     * Draws a down chevron the same way: the arms start at x ± 3, y - 3 and meet at (x, y + 1),
     * with the shadow one pixel right and down.
     */
    public static void drawDownArrow(Graphics graphics, int x, int y, int i3, int i4, int color, int i6) {
        y -= GameEngine.fontLineHeight / 2;
        graphics.setColor(0);
        graphics.drawLine((x + 3) + 1, (y - 3) + 1, x + 1, (y + 1) + 1);
        graphics.drawLine((x - 3) + 1, (y - 3) + 1, x + 1, (y + 1) + 1);
        graphics.setColor(color);
        graphics.drawLine(x + 3, y - 3, x, y + 1);
        graphics.drawLine(x - 3, y - 3, x, y + 1);
    }

    /**
     * A negative icon index skips that side. With gameAreaHeight 260 both icons sit at y 240; the
     * left at x 2, the right at gameAreaWidth - 22.
     */
    public static final void drawSoftkeyIcons(Graphics graphics, int leftIcon, int rightIcon) {
        if (leftIcon >= 0) {
            drawSoftkeyIcon(graphics, leftIcon, 2, (GameEngine.gameAreaHeight - 18) - 2);
        }
        if (rightIcon >= 0) {
            drawSoftkeyIcon(graphics, rightIcon, (GameEngine.gameAreaWidth - 20) - 2, (GameEngine.gameAreaHeight - 18) - 2);
        }
    }

    /**
     * Maps the device's game actions to the same bits as the number keys 2, 4, 6, 8 and 5, and
     * returns 0 for anything else.
     */
    private int keyToAction(int keyCode) {
        switch (getGameAction(keyCode)) {
            case Canvas.UP:
                return 2048;
            case Canvas.LEFT:
                return 16384;
            case Canvas.RIGHT:
                return 8192;
            case Canvas.DOWN:
                return 4096;
            case Canvas.FIRE:
                return 32768;
            default:
                return 0;
        }
    }

    // Touch zones of the on-screen keypad below the game area, by screen width
    public final void pointerPressed(int x, int y) {
        // Screens 350 to 356 also get the raw touch position before the keypad zones are checked.
        if (GameScreen3.screenId >= 350 && GameScreen3.screenId <= 356) {
            GameScreen3.hitTargets(x, y);
        }
        int barY;
        // Zones are in pixels relative to offsetY and checked in order, first match wins. Example
        // on a 360-wide screen: a tap at (50, 300) gives barY 40, inside the left softkey zone, so
        // key -6 is pressed.
        if (getWidth() == 360) {
            barY = y - offsetY;
            if (x >= 16 && x <= 82 && barY >= 13 && barY <= 63) {
                keyPressed(-6);
                return;
            } else if (x >= 283 && x <= 349 && barY >= 13 && barY <= 63) {
                keyPressed(-7);
                return;
            } else if (x >= 98 && x <= 166 && barY >= 8 && barY <= 75) {
                keyPressed(Canvas.KEY_NUM2);
                return;
            } else if (x >= 98 && x <= 166 && barY >= 76 && barY <= 138) {
                keyPressed(Canvas.KEY_NUM8);
                return;
            } else if (x >= 11 && x < 98 && barY >= 76 && barY <= 132) {
                keyPressed(Canvas.KEY_NUM4);
                return;
            } else if (x > 166 && x <= 253 && barY >= 76 && barY <= 132) {
                keyPressed(Canvas.KEY_NUM6);
                return;
            } else if (x >= 279 && x <= 353 && barY >= 76 && barY <= 132) {
                keyPressed(Canvas.KEY_NUM5);
                return;
            } else {
                return;
            }
        } else if (getWidth() == 480) {
            barY = y - offsetY;
            if (x >= 21 && x <= 111 && barY >= 13 && barY <= 63) {
                keyPressed(-6);
                return;
            } else if (x >= 377 && x <= 466 && barY >= 13 && barY <= 63) {
                keyPressed(-7);
                return;
            } else if (x >= 131 && x <= 220 && barY >= 8 && barY <= 75) {
                keyPressed(Canvas.KEY_NUM2);
                return;
            } else if (x >= 131 && x <= 220 && barY >= 76 && barY <= 138) {
                keyPressed(Canvas.KEY_NUM8);
                return;
            } else if (x >= 15 && x <= 130 && barY >= 76 && barY <= 132) {
                keyPressed(Canvas.KEY_NUM4);
                return;
            } else if (x >= 221 && x <= 334 && barY >= 76 && barY <= 132) {
                keyPressed(Canvas.KEY_NUM6);
                return;
            } else if (x >= 371 && x <= 472 && barY >= 76 && barY <= 132) {
                keyPressed(Canvas.KEY_NUM5);
                return;
            } else {
                return;
            }
        } else {
            // Widths other than 360 and 480 use this smaller layout.
            barY = y - offsetY;
            if (x >= 11 && x <= 55 && barY >= 9 && barY <= 41) {
                keyPressed(-6);
                return;
            } else if (x >= 189 && x <= 232 && barY >= 9 && barY <= 41) {
                keyPressed(-7);
                return;
            } else if (x >= 65 && x <= 109 && barY >= 5 && barY <= 50) {
                keyPressed(Canvas.KEY_NUM2);
                return;
            } else if (x >= 65 && x <= 109 && barY >= 51 && barY <= 90) {
                keyPressed(Canvas.KEY_NUM8);
                return;
            } else if (x >= 8 && x <= 64 && barY >= 51 && barY <= 88) {
                keyPressed(Canvas.KEY_NUM4);
                return;
            } else if (x >= 110 && x <= 166 && barY >= 51 && barY <= 88) {
                keyPressed(Canvas.KEY_NUM6);
                return;
            } else if (x >= 186 && x <= 235 && barY >= 51 && barY <= 88) {
                keyPressed(Canvas.KEY_NUM5);
                return;
            } else {
                return;
            }
        }
    }

    /**
     * The release point is not mapped to a zone, so every key the touch pad can press is released.
     */
    public final void pointerReleased(int x, int y) {
        keyReleased(Canvas.KEY_NUM5);
        keyReleased(Canvas.KEY_NUM2);
        keyReleased(Canvas.KEY_NUM4);
        keyReleased(Canvas.KEY_NUM6);
        keyReleased(Canvas.KEY_NUM8);
        keyReleased(-6);
        keyReleased(-7);
    }

    /**
     * In landscape any key pauses and exits. While paused any non-zero key code resumes. Otherwise
     * the key becomes an action bit, moves the selection on the startup menus, updates pressedKeys
     * and goes to the menu or game screen.
     */
    protected final void keyPressed(int keyCode) {
        if (this.landscapeBlocked) {
            pauseGame();
            exitApp();
        } else if (this.paused && (keyCode == Canvas.KEY_NUM5 || keyCode != 0)) {
            pressedKeys = 0;
            this.paused = false;
            showNotify();
            GameScreen3.needsRedraw = true;
        } else if (!this.paused) {
            int action;
            switch (keyCode) {
                // Keys -7 and -11 and the value 131072 itself all map to the right softkey bit; -6
                // and 65536 map to the left softkey bit.
                case -11:
                case -7:
                case 131072:
                    action = 131072;
                    break;
                case -6:
                case 65536:
                    action = 65536;
                    break;
                case Canvas.KEY_POUND:
                    action = 35;
                    break;
                case Canvas.KEY_STAR:
                    action = 42;
                    break;
                case Canvas.KEY_NUM0:
                    action = 262144;
                    break;
                case Canvas.KEY_NUM1:
                    action = 524288;
                    break;
                case Canvas.KEY_NUM2:
                    action = 2048;
                    break;
                case Canvas.KEY_NUM3:
                    action = 2097152;
                    break;
                case Canvas.KEY_NUM4:
                    action = 16384;
                    break;
                case Canvas.KEY_NUM5:
                    action = 32768;
                    break;
                case Canvas.KEY_NUM6:
                    action = 8192;
                    break;
                case Canvas.KEY_NUM7:
                    action = 33554432;
                    break;
                case Canvas.KEY_NUM8:
                    action = 4096;
                    break;
                case Canvas.KEY_NUM9:
                    action = 134217728;
                    break;
                default:
                    action = keyToAction(keyCode);
                    break;
            }
            // On the language and sound screens up and down move the selection, and the left
            // softkey acts as FIRE.
            if (this.state == 67 || this.state == 66) {
                if (action == 2048) {
                    menuSelection--;
                } else if (action == 4096) {
                    menuSelection++;
                } else if (action == 65536) {
                    action = 32768;
                }
                if (this.state == 67) {
                    // Two rows: -1 & 1 is 1 and 2 & 1 is 0, so the selection wraps.
                    menuSelection &= 1;
                } else {
                    // Example with 5 languages: -1 becomes (-1 + 5) % 5 = 4, and 5 becomes 10 % 5
                    // = 0.
                    menuSelection = (menuSelection + GameEngine.languageCount) % GameEngine.languageCount;
                }
            }
            // A softkey press replaces the mask, dropping any held direction bits; other keys are
            // added to it.
            if (action == 65536 || action == 131072) {
                pressedKeys = action;
            } else {
                pressedKeys |= action;
            }
            if (this.state == 32) {
                menuScreen.handleInput(action, keyCode);
            } else if (this.state == 16) {
                GameScreen3.keyPressed(action, keyCode);
            }
        }
    }

    /**
     * Uses the same number key mapping as keyPressed; codes with no case here go through
     * keyToAction. Nothing happens while paused.
     */
    protected final void keyReleased(int i) {
        if (!this.paused) {
            switch (i) {
                case Canvas.KEY_POUND:
                    i = 35;
                    break;
                case Canvas.KEY_STAR:
                    i = 42;
                    break;
                case Canvas.KEY_NUM0:
                    i = 262144;
                    break;
                case Canvas.KEY_NUM1:
                    i = 524288;
                    break;
                case Canvas.KEY_NUM2:
                    i = 2048;
                    break;
                case Canvas.KEY_NUM3:
                    i = 2097152;
                    break;
                case Canvas.KEY_NUM4:
                    i = 16384;
                    break;
                case Canvas.KEY_NUM5:
                    i = 32768;
                    break;
                case Canvas.KEY_NUM6:
                    i = 8192;
                    break;
                case Canvas.KEY_NUM7:
                    i = 33554432;
                    break;
                case Canvas.KEY_NUM8:
                    i = 4096;
                    break;
                case Canvas.KEY_NUM9:
                    i = 134217728;
                    break;
                default:
                    i = keyToAction(i);
                    break;
            }
            GameScreen3.keyReleased(i);
            releasedKeys |= i;
            if (!keyInputSeen) {
                keyInputSeen = true;
            }
        }
    }

    /**
     * Clips to one 20 by 18 cell and shifts the sheet so that cell lands there. Example: icon 5 is
     * column 1, row 2, so the sheet is drawn at (x - 20, y - 36).
     */
    private static void drawSoftkeyIcon(Graphics graphics, int icon, int x, int y) {
        graphics.setClip(x, y, 20, 18);
        graphics.drawImage(softkeyIcons, x - (20 * (icon & 1)), y - (18 * (icon >> 1)), 0);
    }

    public static final boolean isPressed(int keys) {
        if ((pressedKeys & keys) != 0) {
            return true;
        }
        return false;
    }

    /**
     * keys ^ -1 is the bitwise complement, so only the given bits are cleared.
     */
    public static final void clearKeys(int keys) {
        pressedKeys &= keys ^ -1;
    }

    /**
     * Tests and clears the given bits in one call, so a press is seen once.
     */
    public static final boolean consumeKeys(int keys) {
        boolean wasPressed = (pressedKeys & keys) != 0;
        pressedKeys &= keys ^ -1;
        return wasPressed;
    }
}
