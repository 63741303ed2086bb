/*
 * Runs a canvas game's shared frame loop, key handling, screen switching and high-score table. A
 * thread started by startThread calls run, which repaints about every 100 ms and advances
 * frameCounter; subclasses draw the screen held in screen, using the draw and handle helpers here.
 * Key events set bits in keyMask, and each press also copies the whole mask into keysPressed,
 * which isKeyPressed consumes. setScreen is the usual way to change screens: it stops the tune,
 * swaps the menu and background images so only one stays loaded, and clears both key masks. Static
 * pools of actors, bullets, sprites and blocks, plus the score, are shared by all game objects.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Abstract canvas base that owns the game thread, input masks, screen state and ranking storage;
 * subclasses supply paint and the game screens.
 */
public abstract class GameEngine extends FullCanvas implements CommandListener, Runnable {
    final byte firstIndex;
    final byte secondIndex;
    final byte thirdIndex;
    public static final byte KEY_DOWN = 13;
    public static final byte KEY_FIRE = 14;
    public static final byte KEY_STAR_ALT_2 = 10;
    /**
     * 场景标识
     */
    public static final byte SCREEN_NONE = 0;
    public static final byte SCREEN_ONE = 1;
    public static final byte SCREEN_START = 2;
    public static final byte SCREEN_THREE = 3;
    public static final byte SCREEN_MENU = 4;
    public static final byte SCREEN_GAME = 5;
    public static final byte SCREEN_SIX = 6;
    public static final byte SCREEN_SEVEN = 7;
    public static final byte SCREEN_EIGHT = 8;
    public static final byte SCREEN_NINE = 9;
    public static final byte SCREEN_SIXTEEN = 16;
    public static final byte SCREEN_TWELVE = 12;
    public static final byte KEY_SOFT_LEFT = 17;
    public static final byte KEY_SOFT_RIGHT = 18;
    public static final byte KEY_SELECT = 19;
    public static final byte KEY_STAR = 15;
    public static final byte KEY_UP = 11;
    public static final byte KEY_LEFT_ALT = 10;
    //重复标识
    public static final byte KEY_DOWN_ALT = 13;
    public static final byte KEY_SOFT_RIGHT_ALT = 18;
    public static final byte KEY_UP_ALT = 11;
    public static final byte SCREEN_SIX_ALT = 6;
    public static final byte KEY_POUND = 16;
    public static final byte SCREEN_FIVE_ALT = 5;
    public static final byte KEY_EIGHT = 8;
    public static final byte KEY_STAR_ALT = 15;
    public static final byte SCREEN_TWO_ALT = 2;
    public static final byte SCREEN_THREE_ALT = 3;
    public static final byte SCREEN_FOUR_ALT = 4;
    public static final byte SCREEN_ZERO_ALT = 0;
    public static final byte SCREEN_ONE_ALT = 1;
    public static final byte SCREEN_NINE_ALT = 9;
    public static final byte KEY_SOFT_LEFT_ALT = 17;
    public static final byte KEY_FIRE_ALT = 14;
    public static final byte SCREEN_SEVEN_ALT = 7;
    public static final byte KEY_RIGHT_ALT = 12;

    Form form;
    public static boolean soundOn;
    public static byte spareB;
    public byte fadeStep;
    public byte transitionStyle;
    public static byte timeStop;
    public static byte spareAm;
    byte selectedIndex;
    byte purchaseStage;
    /**
     * Frame tick that run cycles through 0..11; screens use its parity to blink text and the name
     * cursor.
     */
    public static byte frameCounter = 0;
    byte nameCursor;
    byte keyCursor;
    public static Sprite[] sprites;
    public static Actor[] actors;
    public Font font;
    public static byte startLives;
    public static byte idleTimer;
    public static byte actorCount;
    public static byte blockCount;
    public static byte spareAa;
    public static int score = 0;
    public boolean resumeFlag;
    protected boolean loaded;
    protected Image coverImage;
    private Image logoImage;
    protected Image menuImage;
    public static boolean bossMode;
    public static Block[] blocks;
    // Bit set of held keys; bit index is the key constant above
    int keyMask;
    /**
     * Snapshot of keyMask taken on each key press; the first isKeyPressed or consumeKey that finds
     * its bit set clears all of it, so one press acts once.
     */
    int keysPressed;
    protected byte scrollPos;
    private byte logoTimer;
    public static SmsPurchaser purchaser;

    protected byte menuIndex;
    Image backImage = null;
    public static byte spareY;
    public GameMIDlet midlet;
    protected String[] rankNames;
    byte spareAw;
    public static short maxCount = 500;
    public static byte spareH;
    public static byte spareU = 0;
    public static Sprite[] bullets;
    public static boolean targetAlive;
    public static byte spareQ;
    public static Actor target;
    private static Random random;
    protected int[] rankScores;
    /**
     * Volatile so that stopThread's write is seen by run's loop check on the game thread.
     */
    private volatile Thread gameThread;
    Sound sound;
    byte[] soundData;
    public static byte stage = 0;
    private byte screen;
    char[] nameChars;
    public byte pendingScreen;
    public static byte[][][] stageMaps;
    long frameTime;
    public static byte spareAE;

    static {
        timeStop = 0;
        targetAlive = false;
        actors = new Actor[20];
        bullets = new Sprite[30];
        sprites = new Sprite[40];
        blocks = new Block[10];
        actorCount = 0;
        blockCount = 0;
        idleTimer = 0;
        spareAa = 0;
        startLives = 3;
        score = 0;
        soundOn = true;
        purchaser = null;
        random = new Random();
    }

    public GameEngine(GameMIDlet midlet) {
        fadeStep = 0;
        transitionStyle = 1;
        resumeFlag = false;
        this.midlet = null;
        screen = 0;
        keyMask = 0;
        keysPressed = 0;
        logoImage = null;
        logoTimer = 0;
        menuImage = null;
        menuIndex = 0;
        coverImage = null;
        scrollPos = 0;
        rankNames = null;
        rankScores = null;
        loaded = false;
        form = null;
        // Tune data handed to the Sound object below; playSound and stopSound control it.
        soundData = new byte[]{
                2, 74, 58, 64, 4, 1, 85, 30, 78, 4, 32, 78, 4, 16, 66, 4, -96, 66, 4,
                -96, 65, 4, 32, -125, -112, 33, 3, 80, 33, 2, 112, 33, 3, -112, 32, 66, 16, 57, 2,
                16, 53, 2, 16, 39, 2, 16, 57, 2, 4, 33, 4, -110, -127, 8, 32, -28, 8, 64,
                -44, 8, 65, 37, 96, 65, -124, 32, 78, 4, 32, 74, 4, 24, 66, 4, -32, 66, 4, -32,
                65, 4, 32, 74, 4, 32, 74, 4, 16, 66, 8, 57, 2, 16, 53, 2, 16, 39, 2,
                16, 57, 2, 4, 33, 3, -112, 33, 3, 80, 33, 2, 112, 33, 3, -112, 32,
                66, 16, 73, 40, 16, -126, 14, 64, -124, 13, 64, -124, 18, 86, 4, 24, 66, 4, -32,
                66, 4, -96, 65, -124, 32, 78, 4, 16, 66, 4, -96, 65, -124, 32, 78, 4, 24,
                66, 5, 96, 66, 4, -32, 65, 4, 32, -125, 80, 32, 66, 16, 49, 2, 8, 33,
                3, 16, 32, -62, 16, 53, 2, 12, 33, 3, -112, 33, 3, 80, 32, -62, 16, 53, 2,
                12, 33, 3, -112, 32, -62, 16, 73, 40, 16, 97, 8, 19, -127, 4, 16, -127, 40,
                16, 97, 8, 19, -127, 6, 16, -127, 88, 16, -127, 56, 16, 65, 8, 32, -44, 8,
                16, -124, 12, 64, -124, 11, -64, -124, 12, 64, -124, 13, 64, -127, 8, 64, -28, 8,
                64, -44, 8, 64, -28, 8, 65, 36, -96, 0
        };

        sound = new Sound(soundData, 1);
        purchaseStage = 0;

        firstIndex = 0;
        secondIndex = 1;
        thirdIndex = 2;
        this.midlet = midlet;
        // Size 8 is Font.SIZE_SMALL.
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, 8);
        loaded = false;
        soundOn = true;
        // Starts on screen 3 and clears the key masks through setScreen.
        setScreen(SCREEN_THREE);
        // With no stored ranking, six default entries are used; slot 5 is a scratch slot that
        // handleNameKeys overwrites before saving.
        if (!loadRanking()) {
            rankNames = new String[]{"AAA", "AAA", "AAA", "AAA", "AAA", "AAA"};
            rankScores = new int[]{30000, 20000, 10000, 5000, 2000, 1000};
        }
    }

    /**
     * Puts a new actor in the first free slot and counts it; when all 20 slots are taken the call
     * does nothing.
     */
    public static void addActor(int i, byte type) {
        for (int j = 0; j < actors.length; j++) {
            if (actors[j] == null) {
                actors[j] = new Actor(i, type);
                actorCount++;
                return;
            }
        }
    }

    /**
     * Same first-free-slot rule as addActor, over the 10 block slots.
     */
    public static void addBlock(int i, int j, int k, int l) {
        for (int n = 0; n < blocks.length; n++) {
            if (blocks[n] == null) {
                blocks[n] = new Block(i, j, k, l);
                blockCount++;
                return;
            }
        }

    }

    public static void addScore(int i) {
        score += i;
    }

    public synchronized void startThread() {
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Only Back on the info form from showPurchaseForm is handled: the canvas becomes current
     * again and the form is dropped, so the next showPurchaseForm builds it again.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (displayable == form && command.getCommandType() == Command.BACK) {
        	midlet.display.setCurrent(this);
            form = null;
        }
    }

    /**
     * Draws one frame of a wipe started by startTransition, then switches to pendingScreen once
     * fadeStep reaches 0.
     */
    protected void drawTransition(Graphics g) {
        if (fadeStep == 0) {
            setScreen(pendingScreen);
            return;
        }
        g.setClip(0, 0, 128, 160);
        g.setColor(0);
        // Each frame draws eight 2-pixel bars, one per 16-pixel column, shifted right 2 pixels per
        // step: fadeStep 10 puts them at x 0, 16, ..., 112 and fadeStep 1 at x 18, 34, ....
        for (int i = 0; i < 8; i++) g.fillRect(i * 16 + (10 - fadeStep) * 2, 0, 2, 160);
        fadeStep--;
    }

    protected void clearScreen(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 128, 160);
    }

    /**
     * Three-step purchase dialog for item selectedIndex: stage 0 asks, stage 1 waits for the
     * purchaser, stage 2 shows the result. Item 0 continues to pendingScreen even when declined or
     * failed; items 1 and 2 go back to the menu and clear resumeFlag.
     */
    public void drawPurchase(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 128, 160);
        g.setColor(0xffffff);
        switch (purchaseStage) {
            case 0: // '\0'
                g.drawString("\u8D2D\u4E70", 0, 155, 4 | 0x20);
                g.drawString("\u4E0D\u8D2D\u4E70", 128, 155, 8 | 0x20);
                switch (selectedIndex) {
                    case 0: // '\0'
                        g.drawString("\u60A8\u9700\u8981\u82B1\u4E00\u5143\u8D2D\u4E70", 64, 10, 17);
                        g.drawString("\u540E\u5728\u6E38\u620F\u4E2D\u6253\u5012\u654C", 64, 25, 17);
                        g.drawString("\u4EBA\u624D\u4F1A\u51FA\u73B0\u9053\u5177\u3002", 64, 40, 17);
                        if (isKeyPressed(KEY_SOFT_LEFT)) {
                            purchaseStage = 1;
                            // The purchaser runs the request; stage 1 then polls purchaser.done
                            // once per frame.
                            purchaser.start(selectedIndex);
                            break;
                        }
                        if (isKeyPressed(KEY_SOFT_RIGHT))
                            setScreen(pendingScreen);
                        break;
                    case 1: // '\001'
                        g.drawString("\u60A8\u9700\u8981\u82B1\u4E00\u5143\u8D2D\u4E70\u540E", 64, 10, 17);
                        g.drawString("\u624D\u4F1A\u8FDB\u5165\u7B2C\u4E8C\u5173\u3002", 64, 25, 17);
                        if (isKeyPressed(KEY_SOFT_LEFT)) {
                            purchaseStage = 1;
                            purchaser.start(selectedIndex);
                        } else if (isKeyPressed(KEY_SOFT_RIGHT)) {
                            resumeFlag = false;
                            setScreen(SCREEN_MENU);
                        }
                        break;
                    case 2: // '\002'
                        g.drawString("\u60A8\u9700\u8981\u82B1\u4E00\u5143\u8D2D\u4E70\u540E", 64, 10, 17);
                        g.drawString("\u624D\u4F1A\u8FDB\u5165\u7B2C\u4E09\u5173\u3002", 64, 25, 17);
                        if (isKeyPressed(KEY_SOFT_LEFT)) {
                            purchaseStage = 1;
                            purchaser.start(selectedIndex);
                        } else if (isKeyPressed(KEY_SOFT_RIGHT)) {
                            resumeFlag = false;
                            setScreen(SCREEN_MENU);
                        }
                        break;
                }
                break;

            case 1: // '\001'
                g.drawString("\u8D2D\u4E70\u4E2D\uFF0C\u8BF7\u7A0D\u7B49", 64, 30, 17);
                Util.log((new StringBuffer()).append(purchaser.done).append("").toString());
                if (purchaser.done) {
                    purchaseStage = 2;
                    // The purchaser is stopped once it reports done, before the result is read in
                    // stage 2.
                    purchaser.stop();
                }
                break;

            case 2: // '\002'
                if (purchaser.purchased[selectedIndex])
                    g.drawString("\u8D2D\u4E70\u6210\u529F", 64, 20, 17);
                else
                    g.drawString("\u8D2D\u4E70\u5931\u8D25", 64, 20, 17);
                g.drawString("\u6309'*'\u952E\u7EE7\u7EED", 64, 60, 17);
                // Continues only on the star key, so a held soft key from stage 0 cannot skip the
                // result.
                if (isKeyPressed(KEY_STAR))
                    if (purchaser.purchased[selectedIndex]) {
                        setScreen(pendingScreen);
                    } else {
                        switch (selectedIndex) {
                            case 0: // '\0'
                                setScreen(pendingScreen);
                                break;

                            default:
                                setScreen(SCREEN_MENU);
                                resumeFlag = false;
                                break;
                        }
                    }
                break;
        }
    }

    protected void drawCover(Graphics g) {
        // Any key press leaves the cover for the menu and drops the cover image to free memory.
        if (keysPressed != 0) {
            setScreen(SCREEN_MENU);
            coverImage = null;
            return;
        }
        if (coverImage == null)
            coverImage = loadImage("/cover.png");
        if (coverImage != null)
            g.drawImage(coverImage, 0, 0, 20);
        // frameCounter runs 0..11, so the prompt shows on 6 of every 12 frames, a blink with a
        // period of about 1.2 s.
        if (frameCounter % 2 == 0) {
            g.setColor(0xffffff);
            g.drawString(Util.getString(22), 4, 80, 20);
        }
    }

    /**
     * Draws part of an image: the clip is the destination rectangle and the image is shifted so
     * source pixel (srcX, srcY) lands on (x, y). For example srcX 32 and x 10 draw the image at x
     * -22, so column 32 appears at 10.
     */
    public static void drawClipped(Graphics g, Image image, int srcX, int srcY, int width, int height, int x, int y) {
        g.setClip(x, y, width, height);
        g.drawImage(image, x - srcX, y - srcY, 0x10 | 4);
    }

    /**
     * Name entry for a new high score. handleNameKeys runs first and returns true once the name is
     * saved and the screen has changed; then this frame draws nothing.
     */
    protected void drawNameEntry(Graphics g) {
        if (handleNameKeys())
            return;
        clearScreen(g);
        g.setColor(255, 157, 17);
        g.drawString(Util.getString(21), 5, 5, 20);
        // The character under nameCursor blinks by being skipped on odd frames.
        for (int i = 0; i < 3; i++)
            if (i != nameCursor || (frameCounter & 1) == 0)
                g.drawChar(nameChars[i], 80 + i * 10, 5, 20);

        // A 7-column by 4-row key grid: cells 0..25 are 'A'..'Z', 26 is '_' and 27 is BACK. Cell i
        // sits at x 10 + (i % 7) * 16 and y 35 + (i / 7) * 16, so cell 9 ('J') is at (42, 51).
        for (int i = 0; i < 28; i++) {

            // Only the cell under keyCursor is drawn in white; the colour is put back to orange
            // right after it.
            if (i == keyCursor)
                g.setColor(0xffffff);//当前文字颜色
            switch (i) {
                case 26: // '\032'
                    g.drawChar('_', 10 + i % 7 * 16, 35 + (i / 7) * 16, 20);
                    break;

                case 27: // '\033'
                    g.drawString("BACK", 5 + i % 7 * 16, 35 + (i / 7) * 16, 20);
                    break;

                default:
                    g.drawChar((char) (65 + i), 10 + i % 7 * 16, 35 + (i / 7) * 16, 20);
                    break;
            }
            if (i == keyCursor)
                g.setColor(255, 157, 17);
        }

        g.setColor(0xffff00);
        g.drawString("SELECT",12, 152, Graphics.LEFT | Graphics.BOTTOM);
        g.drawString("OK", 116, 152, Graphics.RIGHT | Graphics.BOTTOM);
    }

    /**
     * Logo screen: any key, or 50 frames, moves on to screen 11.
     */
    protected final void drawLogo(Graphics g) {
        if (keysPressed != 0 || keyMask != 0 || logoTimer == 50) {
            if (logoImage != null) {
                logoImage = null;
                System.gc();
            }
            logoTimer = 0;
            setScreen((byte) 11);
            return;
        }
        // The images load on frame 0 and frame 20, and each is drawn once and dropped at once, so
        // the screen is repainted only on those frames.
        switch (logoTimer) {
            case 0:
                logoImage = loadImage("/logo_0.png");
                break;

            case 20:
                logoImage = loadImage("/logo_1.png");
                break;
        }
        if (logoImage != null) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, 128, 160);
            g.drawImage(logoImage, 64, 80, 3);
            logoImage = null;
        }
        logoTimer++;
    }

    protected final void drawMenu(Graphics g) {
        // handleMenuKeys returns true after a selection has changed screens; the menu is then not
        // drawn this frame.
        if (handleMenuKeys())
            return;
        if (menuImage == null)
            return;
        byte menuTop = 20;
        clearScreen(g);
        g.setColor(0xffff00);
        g.fillRect(73, 25, 47, 78);
        g.setColor((menuIndex != 1 || resumeFlag) ? 0xff0000 : 0xaaaaaa);
        // Highlight bar for the current item, 13 pixels per row from y 25; menuIndex 2 draws it at
        // y 51. Item 1 (resume) is grey when resumeFlag is false.
        g.fillRect(73, menuIndex * 13 + 5 + menuTop, 47, 13);
        g.drawImage(menuImage, 0, 0, 20);
    }

    /**
     * Sound toggle: up turns sound on, down turns it off, and soft keys or fire return to the
     * menu.
     */
    protected final void drawSound(Graphics g) {
        if (isKeyPressed(KEY_SOFT_LEFT) || isKeyPressed(KEY_SOFT_RIGHT) || isKeyPressed(KEY_FIRE)) {
            setScreen(SCREEN_MENU);
            return;
        }
        if (isKeyPressed(KEY_UP))
            soundOn = true;
        else if (isKeyPressed(KEY_DOWN))
            soundOn = false;
        // Needed because isKeyPressed also reports keys still held in keyMask; without it a held
        // key would act on every frame.
        clearKeys();
        g.setColor(46, 49, 146);
        g.fillRect(34, 34, 60, 60);
        g.setColor(0xffff00);
        g.drawString(Util.getString(17), 64, 40, 16 | Graphics.HCENTER);
        g.setColor(soundOn ? 0xffffff : 0x888888);
        g.drawString(Util.getString(25), 64, 60, 16 | Graphics.HCENTER);
        g.setColor(soundOn ? 0x888888 : 0xffffff);
        g.drawString(Util.getString(26), 64, 75, 16 | Graphics.HCENTER);
    }

    /**
     * Shows the first five ranking entries; slot 5 of the arrays is never shown.
     */
    protected void drawRanking(Graphics g) {
        if (isKeyPressed(KEY_SOFT_RIGHT) || isKeyPressed(KEY_SOFT_LEFT) || isKeyPressed(KEY_FIRE)) {
            setScreen(SCREEN_MENU);
            return;
        }
        clearScreen(g);
        g.setColor(255, 157, 17);
        g.drawString("\u6392\u884C\u699C", 64, 10, Graphics.TOP | Graphics.HCENTER);
        g.drawString("\u540D\u6B21", 10, 30, 20);
        g.drawString("\u59D3\u540D", 40, 30, 20);
        g.drawString("\u6210\u7EE9", 113, 30, 16 | Graphics.RIGHT);
        g.setColor(0xffffff);
        for (int i = 0; i < 5; i++) {
            g.drawString((new StringBuffer()).append(i + 1).append("").toString(), 18, 45 + i * 15, 20);
            g.drawString(rankNames[i], 40, 45 + i * 15, 20);
            g.drawString((new StringBuffer()).append(rankScores[i]).append("").toString(), 118, 45 + i * 15, 16 | Graphics.RIGHT);
        }

    }

    /**
     * Stops the tune only when its state is 0, the Sound API's playing state.
     */
    public void stopSound() {
        if (sound.getState() == 0) {
            sound.stop();
        }
    }

    /**
     * Lowers an actor's hp and, at zero or below, scores it and sets state 6. The hit timer
     * restarts only when it has run out, so repeated hits do not extend it.
     */
    public static void damageActor(Actor actorA, byte damage) {
        actorA.hp -= damage;

        // In boss mode on stage 3 the first two actors share one life: once their hp totals 1300
        // or less, both are set to state 6 and actors[0].points is added once.
        if (bossMode && stage == 3 && actors[0].hp + actors[1].hp <= 1300) {
            addScore(actors[0].points);
            actors[0].state = 6;
            actors[1].state = 6;
        }
        if (actorA.hp <= 0) {
            addScore(actorA.points);
            actorA.state = 6;
            // Drops from defeated actors happen only after item 0 has been purchased.
            if (purchaser.purchased[0]) {
                actorAttack(actorA);
            }
        } else if (actorA.hitTimer == 0) {
            actorA.hitTimer = 6;
        }

    }

    /**
     * Collision radius by actor type: types 0..3 give 4, types 4 and 5 give 7, and any other type
     * gives 10.
     */
    public static byte actorRadius(int type, int l) {
        switch (type) {
            case 0: // '\0'
            case 1: // '\001'
            case 2: // '\002'
            case 3: // '\003'
                return 4;

            case 4: // '\004'
            case 5: // '\005'
                return 7;
        }
        return 10;
    }

    /**
     * Randomly adds a block at the actor's position, with odds and arguments set by type. Types 4
     * and 5 add one 1 time in 4; types 0..3 add one 1 time in 5, with a last argument of 400 +
     * type * 100 (type 2 gives 600). Type 6 always adds one, choosing kind 2 or 3 at random.
     */
    public static void actorAttack(Actor actor) {
        switch (actor.type) {
            case 4: // '\004'
                if (nextRandom() % 4 == 0)
                    addBlock(actor.x, actor.y, 1, 1);
                break;

            case 5: // '\005'
                if (nextRandom() % 4 == 0)
                    addBlock(actor.x, actor.y, 0, 8);
                break;

            case 0: // '\0'
            case 1: // '\001'
            case 2: // '\002'
            case 3: // '\003'
                if (nextRandom() % 5 == 0)
                    addBlock(actor.x, actor.y, 4, 400 + actor.type * 100);
                break;

            case 6: // '\006'
                addBlock(actor.x, actor.y, nextRandom() % 2 != 0 ? 2 : 3, 0);
                break;
        }
    }

    /**
     * Loads "/back" + stage + ".png" once; clearBackground must run first for a new stage's image
     * to load.
     */
    protected void loadBackground() {
        if (backImage == null)
            backImage = loadImage((new StringBuffer()).append("/back").append(stage).append(".png").toString());
    }

    private void loadMenuImage() {
        if (menuImage == null)
            menuImage = loadImage("/menu.png");
    }

    public static int nextRandom() {
        // Shifting left then right unsigned clears the sign bit, so the result is in 0..2^31-1 and
        // % gives no negative values.
        return random.nextInt() << 1 >>> 1;
    }

    /**
     * Inclusive range: randomRange(2, 5) is nextRandom() % 4 + 2, one of 2..5.
     */
    public static int randomRange(int min, int max) {
        return nextRandom() % (max - min + 1) + min;
    }

    public final byte getScreen() {
        return screen;
    }

    /**
     * Leaving the display during play goes to the menu with item 1 (resume) selected.
     */
    protected void hideNotify() {
        if (getScreen() == 5) {
            menuIndex = 1;
            setScreen(SCREEN_MENU);
        }
    }

    /**
     * True for a fresh press, which clears every latched press, or for a key still held in
     * keyMask. A held key is therefore reported every frame until clearKeys.
     */
    public boolean isKeyPressed(byte key) {
        if ((keysPressed >>> key & 1) == 1) {
            keysPressed = 0;
            return true;
        }
        if ((keyMask >>> key & 1) == 1) {
            return true;
        }
        return false;
    }

    /**
     * Answers only for fresh presses, and on a hit clears both masks so a held key is not reported
     * again.
     */
    public boolean consumeKey(byte key) {
        if ((keysPressed >>> key & 1) == 1) {
            keysPressed = 0;
            keyMask = 0;
            return true;
        }
        return false;
    }

    /**
     * Maps key codes to bits: '#' (35) to bit 16, '*' (42) to bit 15, digits 0..9 to bits 0..9,
     * and key codes -6, -7 and -5 to bits 17, 18 and 19 (KEY_SOFT_LEFT, KEY_SOFT_RIGHT,
     * KEY_SELECT).
     */
    protected void keyPressed(int keyCode) {
        switch (keyCode) {
            case 35:
                keyMask |= 0x10000;
                break;

            case 42:
                keyMask |= 0x8000;
                break;

            case KEY_NUM0:
                keyMask |= 1;
                break;

            case KEY_NUM1:
                keyMask |= 2;
                break;

            case KEY_NUM2:
                keyMask |= 4;
                break;

            case KEY_NUM3:
                keyMask |= 8;
                break;

            case KEY_NUM4:
                keyMask |= 16;
                break;

            case KEY_NUM5:
                keyMask |= 32;
                break;

            case KEY_NUM6:
                keyMask |= 64;
                break;

            case KEY_NUM7:
                keyMask |= 128;
                break;

            case KEY_NUM8:
                keyMask |= 256;
                break;

            case KEY_NUM9:
                keyMask |= 512;
                break;

            case -7:
                keyMask |= 0x40000;
                break;

            case -6:
                keyMask |= 0x20000;
                break;

            case -5:
                keyMask |= 0x80000;
                break;
        }
        // Game actions give the direction bits: UP to bit 11, LEFT to 10, RIGHT to 12, DOWN to 13
        // and FIRE to 14. A key can set both a digit bit and an action bit.
        switch (getGameAction(keyCode)) {
            case 1: // '\001'
                keyMask |= 2048;
                break;

            case 6: // '\006'
                keyMask |= 0x2000;
                break;

            case 2: // '\002'
                keyMask |= 1024;
                break;

            case 5: // '\005'
                keyMask |= 0x1000;
                break;

            case 8: // '\b'
                keyMask |= 0x4000;
                break;
        }
        // The latch is the whole mask, so a press while another key is held latches both.
        keysPressed = keyMask;
    }

    /**
     * Clears the same bits that keyPressed set; keysPressed is left as is, so a press still counts
     * after the key is released.
     */
    protected void keyReleased(int keyCode) {
        switch (keyCode) {
            case 35:
                keyMask &= 0xfffeffff;
                break;

            case 42:
                keyMask &= 0xffff7fff;
                break;

            case KEY_NUM0:
                keyMask &= 0xfffffffe;
                break;

            case KEY_NUM1:
                keyMask &= 0xfffffffd;
                break;

            case KEY_NUM2:
                keyMask &= 0xfffffffb;
                break;

            case KEY_NUM3:
                keyMask &= 0xfffffff7;
                break;

            case KEY_NUM4:
                keyMask &= 0xffffffef;
                break;

            case KEY_NUM5:
                keyMask &= 0xffffffdf;
                break;

            case KEY_NUM6:
                keyMask &= 0xffffffbf;
                break;

            case KEY_NUM7:
                keyMask &= 0xffffff7f;
                break;

            case KEY_NUM8:
                keyMask &= 0xfffffeff;
                break;

            case KEY_NUM9:
                keyMask &= 0xfffffdff;
                break;

            case -7:
                keyMask &= 0xfffbffff;
                break;

            case -6:
                keyMask &= 0xfffdffff;
                break;

            case -5:
                keyMask &= 0xfff7ffff;
                break;
        }
        switch (getGameAction(keyCode)) {
            case 1: // '\001'
                keyMask &= 0xfffff7ff;
                break;

            case 6: // '\006'
                keyMask &= 0xffffdfff;
                break;

            case 2: // '\002'
                keyMask &= 0xfffffbff;
                break;

            case 5: // '\005'
                keyMask &= 0xffffefff;
                break;

            case 8: // '\b'
                keyMask &= 0xffffbfff;
                break;
        }
    }

    /**
     * Returns null if the image cannot be created; callers check for null before drawing.
     */
    public static final Image loadImage(String s) {
        Image image = null;
        try {
            image = Image.createImage(s);
        } catch (Exception ex) {
        }

        return image;
    }

    /**
     * Reads five name and score pairs from the "rank" record store into six-slot arrays, leaving
     * slot 5 for a new entry. Returns true whenever stored data exists; read errors are ignored.
     */
    protected boolean loadRanking() {
        byte data[] = Util.recordStore(true, null, "rank");
        if (data != null) {
            rankNames = new String[6];
            rankScores = new int[6];
            try {
                ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
                DataInputStream dataStream = new DataInputStream(byteStream);
                for (int i = 0; i < rankNames.length - 1; i++) {
                    rankNames[i] = dataStream.readUTF();
                    rankScores[i] = dataStream.readInt();
                }

                byteStream.close();
                dataStream.close();
            } catch (Exception ex) {
            }
            return true;
        }
        return false;
    }

    /**
     * Menu actions: 0 starts a new game from stage 0, 1 resumes only when resumeFlag is set, 2..4
     * open screens 14, 9 and 8, and 5 stops the loop and exits the MIDlet.
     */
    private void handleMenuSelect() {
        switch (menuIndex) {
            case 0: // '\0'
                stage = 0;
                setScreen(SCREEN_START);
                break;

            case 1: // '\001'
                if (resumeFlag)
                    setScreen(SCREEN_GAME);
                break;

            case 2: // '\002'
                setScreen((byte) 14);
                break;

            case 3: // '\003'
                setScreen(SCREEN_NINE);
                break;

            case 4: // '\004'
                setScreen(SCREEN_EIGHT);
                break;

            case 5: // '\005'
                stopThread();
                midlet.exit();
                break;
        }
    }

    /**
     * Returns true only if a selection changed screen. Choosing resume with nothing to resume
     * returns false, so the menu keeps drawing. Up and down wrap around Util.menuItems.
     */
    private boolean handleMenuKeys() {
        if (keysPressed == 0)
            return false;
        boolean flag = false;
        if (isKeyPressed(KEY_FIRE) || isKeyPressed(KEY_SOFT_LEFT)) {
            handleMenuSelect();
            if (menuIndex == 1 && !resumeFlag)
                flag = false;
            else
                flag = true;
        } else if (isKeyPressed(KEY_UP)) {
            menuIndex--;
            if (menuIndex < 0)
                menuIndex = (byte) (Util.menuItems.length - 1);
        } else if (isKeyPressed(KEY_DOWN)) {
            menuIndex++;
            if (menuIndex == Util.menuItems.length)
                menuIndex = 0;
        }
        clearKeys();
        return flag;
    }

    /**
     * Select, the left soft key or key 5 types the highlighted cell: a letter or '_' fills the
     * current slot and moves on, stopping at slot 2, and BACK moves the cursor left. The right
     * soft key saves the name.
     */
    protected boolean handleNameKeys() {
        if (keysPressed == 0)
            return false;
        boolean flag = false;
        if (isKeyPressed(KEY_SOFT_LEFT) || isKeyPressed(KEY_SELECT) || isKeyPressed((byte) 5)) {
            switch (keyCursor) {
                case 26: // '\032'
                    nameChars[nameCursor] = '_';
                    if (nameCursor < 2)
                        nameCursor++;
                    break;

                case 27: // '\033'
                    if (nameCursor > 0)
                        nameCursor--;
                    break;

                default:
                    nameChars[nameCursor] = (char) (keyCursor + 65);
                    if (nameCursor < 2)
                        nameCursor++;
                    break;
            }
        } else if (isKeyPressed(KEY_SOFT_RIGHT)) {
            setScreen((byte) 14);
            // The new entry goes into scratch slot 5; saveRanking sorts all six and writes the top
            // five, so the lowest score drops out.
            rankNames[rankNames.length - 1] = String.valueOf(nameChars);
            rankScores[rankScores.length - 1] = score;
            saveRanking();
            nameChars = null;
            flag = true;
        } else if (isKeyPressed(KEY_LEFT_ALT)) {
            keyCursor--;
            if (keyCursor < 0)
                keyCursor = 27;
        } else if (isKeyPressed(KEY_RIGHT_ALT)) {
            keyCursor++;
            if (keyCursor >= 28)
                keyCursor = 0;
        } else if (isKeyPressed(KEY_UP)) {
            // Up and down move one grid row (7 cells) and wrap over the 28 cells: cell 3 up gives
            // -4 + 28 = 24, the bottom row.
            keyCursor -= 7;
            if (keyCursor < 0)
                keyCursor += 28;
        } else if (isKeyPressed(KEY_DOWN)) {
            keyCursor += 7;
            if (keyCursor >= 28)
                keyCursor -= 28;
        }
        clearKeys();
        return flag;
    }

    /**
     * Plays the tune once, only from state 1, the stopped state, so a tune that is already playing
     * is not restarted.
     */
    public void playSound() {
        if (sound.getState() == 1) {
            sound.play(1);
        }
    }

    /**
     * No damage while timeStop is positive. At zero hp the value is clamped to 0 and the target is
     * marked dead; otherwise a 9-frame hit timer starts.
     */
    public static void damageTarget(byte damage) {
        if (timeStop > 0)
            return;
        target.hp -= damage;
        if (target.hp > 0) {
            target.hitTimer = (byte) 9;
        } else {
            target.hp = 0;
            target.state = 6;
            targetAlive = false;
        }
    }

    protected void clearBackground() {
        backImage = null;
    }

    private void clearMenuImage() {
        menuImage = null;
    }

    public final void clearKeys() {
        keysPressed = 0;
        keyMask = 0;
    }
    @Override
    public void run() {
        Thread thread = Thread.currentThread();
        while (thread == gameThread) {
            try {
                frameCounter = frameCounter >= 11 ? (byte)0 : (byte)(frameCounter+1);
                frameTime = System.currentTimeMillis();
                if (isShown()) {
                    repaint();
                    serviceRepaints();
                }
                frameTime = System.currentTimeMillis() - frameTime;
                if (frameTime < 100L) {
                    // wait needs the monitor; a notify on this object would end the wait early.
                    synchronized (this) {
                        wait(100L - frameTime);
                    }
                } else {
                    Thread.yield();
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Sorts all six entries by score, highest first, and stores the first five under "rank", the
     * format loadRanking reads. Errors are ignored.
     */
    protected void saveRanking() {
        sortRanking(0, rankNames.length - 1);
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(byteStream);
            for (int i = 0; i < rankNames.length - 1; i++) {
                dataStream.writeUTF(rankNames[i]);
                dataStream.writeInt(rankScores[i]);
            }
            Util.recordStore(false, byteStream.toByteArray(), "rank");
            dataStream.close();
            byteStream.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Sets screen 13 directly, without setScreen, so keys and sound are left alone during the
     * wipe. drawTransition then runs 10 frames before switching to newScreen. transitionStyle is
     * picked at random from 1..3.
     */
    public final void startTransition(byte newScreen) {
        screen = (byte) 13;
        pendingScreen = newScreen;
        fadeStep = 10;
        transitionStyle = (byte) (nextRandom() % 3 + 1);
    }

    /**
     * Enters an unpurchased screen through the purchase dialog (screen 18) instead. type indexes
     * purchaser.purchased and becomes the item drawPurchase offers.
     */
    public void requestScreen(byte screen, byte type) {
        if (purchaser.purchased[type]) {
            setScreen(screen);
        } else {
            pendingScreen = screen;
            this.screen = (byte) 18;
            purchaseStage = 0;
            selectedIndex = type;
        }
    }

    /**
     * Central screen switch: stops the tune unless entering the game, keeps only one of the menu
     * and background images loaded, and clears both key masks so the key that caused the switch
     * does not carry over.
     */
    public final void setScreen(byte screen) {
        this.screen = screen;
        if (this.screen != SCREEN_GAME) {
            stopSound();
        }
        switch (this.screen) {
            case SCREEN_MENU: // '\004'
                clearBackground();
                loadMenuImage();
                break;

            case SCREEN_GAME: // '\005'
                clearMenuImage();
                loadBackground();
                break;

            case SCREEN_START: // '\002'
                clearMenuImage();
                break;

            // Screens 12 and 16 drop the background and clear resumeFlag, so the menu no longer
            // offers resume.
            case SCREEN_TWELVE: // '\f'
            case SCREEN_SIXTEEN: // '\020'
                clearBackground();
                resumeFlag = false;
                break;

            // Screen 15 resets name entry to three blanks, with both cursors at 0.
            case 15:
                nameChars = new char[]{
                        '_', '_', '_'
                };
                nameCursor = 0;
                keyCursor = 0;
                break;
        }
        clearKeys();
    }

    /**
     * Builds the info form once and reuses it. The canvas is set to the menu behind it, so Back in
     * commandAction returns to the menu.
     */
    protected final void showPurchaseForm() {
        if (form == null) {
            form = new Form("MagicBroom");
            form.append(Util.getString(15));
            form.addCommand(new Command(Util.getString(16), Command.BACK, 1));
            form.setCommandListener(this);
        }
        midlet.display.setCurrent(form);
        setScreen(SCREEN_MENU);
    }

    /**
     * Quicksort with the first element as pivot, in descending score order; names are swapped with
     * their scores so pairs stay together. For example, scores 500, 900, 100 become 900, 500, 100.
     */
    protected void sortRanking(int i, int j) {
        int k = i;
        int l = j;
        int pivot = rankScores[k];
        while (k < l) {
            while (rankScores[k] > pivot) k++;
            while (rankScores[l] < pivot) l--;
            if (k <= l) {
                int tmp = rankScores[k];
                rankScores[k] = rankScores[l];
                rankScores[l] = tmp;
                String s = rankNames[k];
                rankNames[k] = rankNames[l];
                rankNames[l] = s;
                k++;
                l--;
            }
        }

        if (l > i)
            sortRanking(i, l);
        if (k < j)
            sortRanking(k, j);
    }

    // Integer square root, computed one result bit at a time
    public static int isqrt(int i) {
        // Each step tries the next lower bit of the root. The term is (root << (shift+1)) + (bit
        // << shift), that is 2*root*bit + bit*bit, so candidate is (root + bit) squared. For i =
        // 10: bit 2 gives 4 <= 10 so root is 2; bit 1 gives 9 <= 10 so root is 3. Inputs below 1
        // return 0.
        int bit = 32768;
        int root = 0;
        int square = 0;
        for (int shift = 15; shift >= 0; shift--) {
            int term = (root << shift + 1) + (bit << shift);
            int candidate = term + square;
            if (candidate <= i) {
                root |= bit;
                square = candidate;
            }
            bit >>= 1;
        }
        return root;
    }
    
    /**
     * run sees the null on its next loop check and ends; the current frame finishes first.
     */
    public synchronized void stopThread() {
        gameThread = null;
    }
}
