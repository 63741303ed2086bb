/*
 * Abstract full-screen Nokia canvas that drives the game's screens. A thread started by startLoop
 * repaints about every 100 ms. Screen methods such as the logo, cover, menu, sound, ranking, name
 * entry, shop and wipe read keys while drawing and switch screens through setState. keyPressed and
 * keyReleased turn key events into bit masks in heldKeys and pressedKeys, which isKeyPressed and
 * consumeKey read. Static fields hold shared play data: object pools, score, lives, stage and boss
 * values, with helpers that fill pools, apply damage and roll pickups. Rankings are stored as five
 * name and score pairs in the "rank" record.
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
import javax.microedition.lcdui.List;

public abstract class GameScreen extends FullCanvas
  implements CommandListener, Runnable
{
  /**
   * shopAsking, shopWaiting and shopResult name the three values of shopStep that drawShop
   * switches on: show the offer, wait for the purchase, show its outcome.
   */
  final byte shopWaiting = 1;
  final byte shopResult = 2;
  final byte shopAsking = 0;
  /**
   * Bit positions within heldKeys and pressedKeys, tested by isKeyPressed and consumeKey; they
   * match the masks keyPressed sets, e.g. KEY_UP is bit 11, mask 2048.
   */
  public static final byte KEY_DOWN = 13;
  public static final byte KEY_FIRE = 14;
  public static final byte KEY_LEFT = 10;
  public static final byte KEY_NUM0 = 0;
  public static final byte KEY_NUM1 = 1;
  public static final byte KEY_NUM2 = 2;
  public static final byte KEY_NUM3 = 3;
  public static final byte KEY_NUM4 = 4;
  public static final byte KEY_NUM5 = 5;
  public static final byte KEY_NUM6 = 6;
  public static final byte KEY_NUM7 = 7;
  public static final byte KEY_NUM8 = 8;
  public static final byte KEY_NUM9 = 9;
  public static final byte KEY_POUND = 16;
  public static final byte KEY_RIGHT = 12;
  public static final byte KEY_SOFT_LEFT = 17;
  public static final byte KEY_SOFT_RIGHT = 18;
  public static final byte KEY_SELECT = 19;
  public static final byte KEY_STAR = 15;
  public static final byte KEY_UP = 11;
  /**
   * Values held in state; setState loads or frees resources for some of them.
   */
  public static final byte STATE_UNUSED = 10;
  public static final byte STATE_TRANSITION = 13;
  public static final byte STATE_SHOP = 18;
  public static final byte STATE_COVER = 11;
  public static final byte STATE_STAGE_CLEAR = 6;
  public static final byte STATE_GAME_OVER = 16;
  public static final byte STATE_PLAY = 5;
  public static final byte STATE_HELP = 8;
  public static final byte STATE_NAME_ENTRY = 15;
  public static final byte STATE_NEW_GAME = 2;
  public static final byte STATE_LOGO = 3;
  public static final byte STATE_MENU = 4;
  public static final byte STATE_INIT = 0;
  public static final byte STATE_LOADING = 1;
  public static final byte STATE_SOUND = 9;
  public static final byte STATE_PAUSE = 17;
  public static final byte STATE_RANK = 14;
  public static final byte STATE_NEXT_STAGE = 7;
  public static final byte STATE_WIN = 12;
  public static boolean soundEnabled = true;
  public static byte gameMode;
  /**
   * transitionTimer counts down from 10 during the state-13 wipe; in transitionStyle, bit 0 adds
   * vertical bars and bit 1 horizontal bars.
   */
  public byte transitionTimer = 0;
  public byte transitionStyle = 1;
  public static byte bombTimer = 0;
  public static byte bombCount;
  byte selectedIndex;
  byte shopStep = 0;
  /**
   * Frame counter stepped by run, cycling 0 to 11; its parity makes text and the name cursor blink
   * on alternate frames.
   */
  public static byte seqIndex = 0;
  byte nameCursor;
  byte letterIndex;
  public static Bullet[] playerShots = new Bullet[40];
  /**
   * Fixed pool of 20 where a null entry is a free slot for addSprite.
   */
  public static GameObject[] sprites = new GameObject[20];
  public Font font;
  public static byte bombs = 3;
  public static byte lives = 0;
  public static byte spriteTotal = 0;
  public static byte pickupTotal = 0;
  public static byte killCount = 0;
  public static int score = 0;
  public boolean canContinue = false;
  protected boolean spritesLoaded = false;
  protected Image coverImage = null;
  private Image logoImage = null;
  protected Image menuImage = null;
  public static boolean finalStage;
  /**
   * Fixed pool of 10; addPickup fills the first null entry.
   */
  public static PowerUp[] pickups = new PowerUp[10];
  // One bit per key: 0-9 digits, 10-14 directions and fire, 15 '*', 16 '#', 17-19 soft keys and select
  int heldKeys = 0;
  /**
   * Set to the whole of heldKeys on each key press, so it records that a press happened since the
   * last clear; isKeyPressed, consumeKey and clearKeys reset it.
   */
  int pressedKeys = 0;
  List helpList = null;
  Form helpForm = null;
  protected byte mode = 0;
  private byte logoTimer = 0;
  public static SmsPurchaser shop = null;
  protected byte menuIndex = 0;
  Image backgroundImage = null;
  public static byte bossIndex;
  public GameMIDlet midlet = null;
  /**
   * rankNames and rankScores run in parallel with six slots: five stored entries plus a last slot
   * where name entry puts the new score before sorting.
   */
  protected String[] rankNames = null;
  byte pauseIndex;
  byte idleCount;
  byte loadStep;
  public static short bossEnergy = 500;
  public static byte weaponLevel;
  public static byte playerShotTotal = 0;
  public static Bullet[] enemyShots = new Bullet[30];
  public static boolean paused = false;
  public static byte enemyWave;
  public static GameObject target;
  private static Random random = new Random();
  protected int[] rankScores = null;
  /**
   * Volatile because stopThread and startLoop write it while run reads it every frame to decide
   * whether to keep looping.
   */
  private volatile Thread gameThread;
  /**
   * Tone data handed to the Sound object below, started by playSound and stopped by stopSound.
   */
  byte[] melody = { 2, 74, 58, 64, 4, 1, 85, 30, 78, 4, 32, 78, 4, 16, 66, 4, -96, 66, 4, -96, 65, 4, 32, -125, -112,
      33, 3, 80, 33, 2, 112, 33, 3, -112, 32, 66, 16, 57, 2, 16, 53, 2, 16, 39, 2, 16, 57, 2, 4, 33, 4, -110,
      -127, 8, 32, -28, 8, 64, -44, 8, 65, 37, 96, 65, -124, 32, 78, 4, 32, 74, 4, 24, 66, 4, -32, 66, 4, -32,
      65, 4, 32, 74, 4, 32, 74, 4, 16, 66, 8, 57, 2, 16, 53, 2, 16, 39, 2, 16, 57, 2, 4, 33, 3, -112, 33, 3,
      80, 33, 2, 112, 33, 3, -112, 32, 66, 16, 73, 40, 16, -126, 14, 64, -124, 13, 64, -124, 18, 86, 4, 24,
      66, 4, -32, 66, 4, -96, 65, -124, 32, 78, 4, 16, 66, 4, -96, 65, -124, 32, 78, 4, 24, 66, 5, 96, 66, 4,
      -32, 65, 4, 32, -125, 80, 32, 66, 16, 49, 2, 8, 33, 3, 16, 32, -62, 16, 53, 2, 12, 33, 3, -112, 33, 3,
      80, 32, -62, 16, 53, 2, 12, 33, 3, -112, 32, -62, 16, 73, 40, 16, 97, 8, 19, -127, 4, 16, -127, 40, 16,
      97, 8, 19, -127, 6, 16, -127, 88, 16, -127, 56, 16, 65, 8, 32, -44, 8, 16, -124, 12, 64, -124, 11, -64,
      -124, 12, 64, -124, 13, 64, -127, 8, 64, -28, 8, 64, -44, 8, 64, -28, 8, 65, 36, -96, 0 };
  Sound music = new Sound(melody, 1);
  public static byte currentStage = 0;
  /**
   * Current screen; setState changes it with side effects, while startFlash and tryUnlock assign
   * it directly.
   */
  private byte state = 0;
  char[] nameChars;
  /**
   * State entered once the wipe or the shop screen finishes.
   */
  public byte pendingState;
  public static byte[][][] map;
  /**
   * Holds the frame's start time, then the milliseconds spent painting.
   */
  long frameTime;
  public static byte stageProgress;
  public static byte enemyShotTotal;
  public static byte hpTrail;
  public static byte sweepStep;
  public static byte fireDelay;
  public static byte fireCooldown;
  public static byte respawnDelay;

  /**
   * Starts at the logo screen. When no rank record is found, six default entries are made, already
   * ordered from 30000 down to 1000.
   */
  public GameScreen(GameMIDlet midlet)
  {
    this.midlet = midlet;
    this.font = Font.getFont(0, 0, 8);
    this.spritesLoaded = false;
    soundEnabled = true;
    setState(STATE_LOGO);
    if (!loadRank())
    {
      this.rankNames = new String[] { "AAA", "AAA", "AAA", "AAA", "AAA", "AAA" };
      this.rankScores = new int[] { 30000, 20000, 10000, 5000, 2000, 1000 };
    }
  }

  /**
   * Called when the canvas leaves the display. Only during play does it drop to the menu, with the
   * cursor on item 1, which handleMenuInput treats as resume; other states are left as they are.
   */
  protected void hideNotify()
  {
    if (getState() == 5)
    {
      this.menuIndex = 1;
      setState(STATE_MENU);
    }
  }

  public static void addSprite(int kind, byte variant)
  {
    // Takes the first free slot. When all 20 are used, the sprite is dropped silently and
    // spriteTotal is unchanged.
    for (int k = 0; k < sprites.length; ++k)
    {
      if (sprites[k] == null)
      {
        sprites[k] = new GameObject(kind, variant);
        spriteTotal++;
        return;
      }
    }
  }

  /**
   * Fills the first null slot of the ten; with all full, the pickup is dropped and pickupTotal is
   * unchanged.
   */
  public static void addPickup(int x, int y, int type, int value)
  {
    for (int k = 0; k < pickups.length; ++k)
    {
      if (pickups[k] == null)
      {
        pickups[k] = new PowerUp(x, y, type, value);
        pickupTotal++;
        return;
      }
    }
  }

  public static void addScore(int points)
  {
    score += points;
  }

  /**
   * Each call makes a new thread and stores it in gameThread; a running loop exits once gameThread
   * no longer refers to its own thread, so starting a new loop ends the old one.
   */
  public synchronized void startLoop()
  {
    gameThread = new Thread(this);
    gameThread.start();
  }

  /**
   * Command type 2 is BACK and 4 is OK in MIDP. In the help list, BACK returns to this canvas, and
   * any other command, including the list's implicit select, opens a form with the selected
   * topic's text. The form's only command is OK-typed though labelled with the back label, and it
   * returns to the list.
   */
  public void commandAction(Command c, Displayable d)
  {
    if (d == helpList)
    {
      if (c.getCommandType() == 2)
      {
        this.midlet.display.setCurrent(this);
        helpList = null;
      }
      else
      {
        helpForm = new Form(GameUtil.getLabels(GameUtil.HELP_TOPICS)[helpList.getSelectedIndex()]);
        helpForm.append(GameUtil.getLabels(GameUtil.HELP_TEXTS)[helpList.getSelectedIndex()]);
        helpForm.addCommand(new Command(GameUtil.getLabel(GameUtil.LABEL_BACK), 4, 1));
        helpForm.setCommandListener(this);
        this.midlet.display.setCurrent(helpForm);
      }
    }
    else if ((d == helpForm) && (c.getCommandType() == 4))
    {
      this.midlet.display.setCurrent(helpList);
      helpForm = null;
    }
  }

  /**
   * Draws one step of the wipe per frame. At timer 10 the bars sit at multiples of 16 (0, 16 ...
   * 112); at timer 1 they are 18 pixels further (18, 34 ...). After ten drawn frames, the call
   * that finds the timer at zero enters pendingState through setState.
   */
  protected void drawTransition(Graphics g)
  {
    if (transitionTimer == 0)
    {
      setState(this.pendingState);
      return;
    }
    // drawClipped leaves the clip on its own rectangle, so the clip is reset to the full 128x128
    // screen before the bars are drawn.
    g.setClip(0, 0, 128, 128);
    g.setColor(0);
    if ((transitionStyle & 0x1) == 1)
      for (int k = 0; k < 8; ++k)
        g.fillRect(16 * k + 2 * (10 - transitionTimer), 0, 2, 128);
    if ((transitionStyle >> 1 & 0x1) == 1)
      for (int k = 0; k < 8; ++k)
        g.fillRect(0, 16 * k + 2 * (10 - transitionTimer), 128, 2);
    transitionTimer = (byte)(transitionTimer - 1);
  }

  protected void clearScreen(Graphics g)
  {
    g.setColor(0);
    g.fillRect(0, 0, 128, 128);
  }

  /**
   * Shop screen driven by shopStep. Step 0 shows the offer for selectedIndex: for index 0 the text
   * says pickups appear only after a one-yuan purchase, and for 1 and 2 it says the purchase
   * unlocks stage two or three. The left soft key starts the purchase through shop.start; the
   * right soft key declines, which for index 0 goes on to pendingState and for 1 or 2 returns to
   * the menu with Continue disabled.
   */
  public void drawShop(Graphics g)
  {
    g.setColor(0);
    g.fillRect(0, 0, 128, 128);
    g.setColor(16777215);
    switch (this.shopStep)
    {
    case 0:
      g.drawString("购买", 0, 128, 4 | 0x20);
      g.drawString("不购买", 128, 128, 8 | 0x20);
      switch (this.selectedIndex)
      {
      case 0:
        g.drawString("您需要花一元购买", 64, 10, 17);
        g.drawString("后在游戏中打倒敌", 64, 25, 17);
        g.drawString("人才会出现道具。", 64, 40, 17);
        if (isKeyPressed((byte)17))
        {
          this.shopStep = 1;
          shop.start(this.selectedIndex);
          break;
        }
        if (isKeyPressed((byte)18))
          setState(this.pendingState);
        break;
      case 1:
        g.drawString("您需要花一元购买后", 64, 10, 17);
        g.drawString("才会进入第二关。", 64, 25, 17);
        if (isKeyPressed((byte)17))
        {
          this.shopStep = 1;
          shop.start(this.selectedIndex);
          break;
        }
        if (isKeyPressed((byte)18))
        {
          this.canContinue = false;
          setState((byte)4);
        }
        break;
      case 2:
        g.drawString("您需要花一元购买后", 64, 10, 17);
        g.drawString("才会进入第三关。", 64, 25, 17);
        if (isKeyPressed((byte)17))
        {
          this.shopStep = 1;
          shop.start(this.selectedIndex);
          break;
        }
        if (isKeyPressed((byte)18))
        {
          this.canContinue = false;
          setState((byte)4);
        }
        break;
      }
      break;
    // Step 1 repeats each frame and does not advance until shop.running reads true.
    case 1:
      g.drawString("购买中，请稍等", 64, 30, 17);
      GameUtil.log(shop.running + "");
      // Polled every frame; stop runs once, on the frame when completion is seen.
      if (shop.running)
      {
        this.shopStep = 2;
        shop.stop();
      }
      break;
    // Step 2 reports shop.flags for selectedIndex and waits for '*'. A failed purchase of index 0
    // still goes on to pendingState, with drops left off in hitSprite; a failed stage unlock
    // returns to the menu and disables Continue.
    case 2:
      if (shop.flags[this.selectedIndex])
        g.drawString("购买成功", 64, 20, 17);
      else
        g.drawString("购买失败", 64, 20, 17);
      g.drawString("按'*'键继续", 64, 60, 17);
      if (isKeyPressed((byte)15))
      {
        if (shop.flags[this.selectedIndex])
        {
          setState(this.pendingState);
          break;
        }
        switch (this.selectedIndex)
        {
        case 0:
          setState(this.pendingState);
          break;
        default:
          setState((byte)4);
          this.canContinue = false;
        }
      }
      break;
    }
  }

  /**
   * Any key leaves for the menu and frees the cover image; otherwise the image is loaded on first
   * need and the prompt is shown on even values of seqIndex, so it blinks.
   */
  protected void drawCover(Graphics g)
  {
    if (this.pressedKeys != 0)
    {
      setState(STATE_MENU);
      this.coverImage = null;
      return;
    }
    if (this.coverImage == null)
      this.coverImage = loadImage("/cover.png");
    if (this.coverImage != null)
      g.drawImage(this.coverImage, 0, 0, 20);
    if (seqIndex % 2 == 0)
    {
      g.setColor(16777215);
      g.drawString(GameUtil.getLabel(GameUtil.LABEL_PRESS_ANY_KEY), 64, 84, 17);
    }
  }

  /**
   * Shows the w-by-h region of img that starts at (x, y) at screen position (drawX, drawY) by
   * clipping to the target rectangle and shifting the image. With x=16, y=0, w=h=16, drawX=50,
   * drawY=40 the image is drawn at (34, 40), so only its columns 16 to 31 land inside the clip.
   * The clip stays set afterwards.
   */
  public static void drawClipped(Graphics g, Image img, int x, int y, int w, int h, int drawX, int drawY)
  {
    g.setClip(drawX, drawY, w, h);
    g.drawImage(img, drawX - x, drawY - y, 4 | 0x10);
  }

  /**
   * Lays out 28 cells, seven per row: 0 to 25 are A to Z, 26 is a blank shown as '_', 27 steps
   * back. Cell j sits at x = 10 + (j % 7) * 16, y = 35 + (j / 7) * 16, so 'J' (j=9) is at (42,
   * 51). The selected cell is white, the rest orange, and the name slot under nameCursor blinks.
   */
  protected void drawNameEntry(Graphics g)
  {
    // handleNameInput returns true after committing, which also sets nameChars to null, so drawing
    // on that frame must be skipped.
    if (handleNameInput())
      return;
    clearScreen(g);
    g.setColor(255, 157, 17);
    g.drawString(GameUtil.getLabel(21), 5, 5, 20);
    for (int j = 0; j < 3; ++j)
    {
      if ((j != this.nameCursor) || (seqIndex % 2 == 0))
        g.drawChar(this.nameChars[j], 80 + j * 10, 5, 20);
    }
    for (int j = 0; j < 28; ++j)
    {
      if (j == this.letterIndex)
        g.setColor(16777215);
      switch (j)
      {
      case 26:
        g.drawChar('_', 10 + j % 7 * 16, 35 + j / 7 * 16, 20);
        break;
      case 27:
        g.drawString("后退", 5 + j % 7 * 16, 35 + j / 7 * 16, 20);
        break;
      default:
        g.drawChar((char)(65 + j), 10 + j % 7 * 16, 35 + j / 7 * 16, 20);
      }
      if (j != this.letterIndex)
        continue;
      g.setColor(255, 157, 17);
    }
    g.setColor(16776960);
    g.drawString("选择", 12, 120, 4 | 0x20);
    g.drawString("确定", 116, 120, 8 | 0x20);
  }

  /**
   * logo_0 loads on frame 0 and logo_1 on frame 20; each is painted on the frame it loads and
   * released right after, so other frames paint nothing. Any held or pressed key, or reaching
   * frame 50 (about five seconds at 100 ms per frame), goes to the cover.
   */
  protected final void drawLogo(Graphics g)
  {
    if ((this.pressedKeys != 0) || (this.heldKeys != 0) || (this.logoTimer == 50))
    {
      if (this.logoImage != null)
      {
        this.logoImage = null;
        System.gc();
      }
      this.logoTimer = 0;
      setState(STATE_COVER);
      return;
    }
    switch (this.logoTimer)
    {
    case 0:
      this.logoImage = loadImage("/logo_0.png");
      break;
    case 20:
      this.logoImage = loadImage("/logo_1.png");
      break;
    }
    if (this.logoImage != null)
    {
      g.setColor(16777215);
      g.fillRect(0, 0, 128, 128);
      g.drawImage(this.logoImage, 64, 64, 3);
      this.logoImage = null;
    }
    this.logoTimer = (byte)(this.logoTimer + 1);
  }

  /**
   * The yellow panel is 78 pixels tall, six rows of 13, and the current row gets a red bar, or
   * grey when it is Continue and canContinue is false; menuIndex 2 puts the bar at y=51. The menu
   * image is drawn last, over the bars.
   */
  protected final void drawMenu(Graphics g)
  {
    if (handleMenuKeys())
      return;
    int menuY = 20;
    clearScreen(g);
    g.setColor(16776960);
    g.fillRect(73, menuY + 5, 47, 78);
    if ((this.menuIndex == 1) && (!this.canContinue))
      g.setColor(11184810);
    else
      g.setColor(16711680);
    g.fillRect(73, menuY + 5 + this.menuIndex * 13, 47, 13);
    g.drawImage(this.menuImage, 0, 0, 20);
  }

  /**
   * Left turns sound on, right turns it off, and either soft key or fire returns to the menu. Keys
   * are cleared after the checks, so each press is acted on in one frame only.
   */
  protected final void drawSound(Graphics g)
  {
    if ((isKeyPressed(KEY_SOFT_LEFT)) || (isKeyPressed(KEY_SOFT_RIGHT)) || (isKeyPressed(KEY_FIRE)))
    {
      setState(STATE_MENU);
      return;
    }
    if (isKeyPressed(KEY_LEFT))
      soundEnabled = true;
    else if (isKeyPressed(KEY_RIGHT))
      soundEnabled = false;
    clearKeys();
    g.setColor(46, 49, 146);
    g.fillRect(34, 34, 60, 60);
    g.setColor(16776960);
    g.drawString(GameUtil.getLabel(17), 64, 40, 17);
    g.setColor(soundEnabled ? 16777215 : 8947848);
    g.drawString(GameUtil.getLabel(GameUtil.LABEL_ON), 50, 70, 17);
    g.setColor(soundEnabled ? 8947848 : 16777215);
    g.drawString(GameUtil.getLabel(26), 78, 70, 17);
  }

  /**
   * Shows only the first five slots; the sixth is the scratch slot used by name entry.
   */
  protected void drawRanking(Graphics g)
  {
    if ((isKeyPressed(KEY_SOFT_RIGHT)) || (isKeyPressed(KEY_SOFT_LEFT)) || (isKeyPressed(KEY_FIRE)))
    {
      setState(STATE_MENU);
      return;
    }
    clearScreen(g);
    g.setColor(255, 157, 17);
    g.drawString("排行榜", 64, 10, 1 | 0x10);
    g.drawString("名次", 10, 30, 20);
    g.drawString("姓名", 40, 30, 20);
    g.drawString("成绩", 113, 30, 8 | 0x10);
    g.setColor(16777215);
    for (int k = 0; k < 5; ++k)
    {
      g.drawString("" + (k + 1), 18, 45 + k * 15, 20);
      g.drawString(this.rankNames[k], 40, 45 + k * 15, 20);
      g.drawString("" + this.rankScores[k], 118, 45 + k * 15, 8 | 0x10);
    }
  }

  /**
   * Stops the tone only while it reports state 0, playing in the Nokia Sound API.
   */
  public void stopSound()
  {
    if (this.music.getState() == 0)
      this.music.stop();
  }

  /**
   * Subtracts deltaHp; a surviving sprite gets hurtTimer 6 only when it is zero, so repeated hits
   * do not restart it. The stage-3 pool check runs on every call, whichever sprite o is.
   */
  public static void hitSprite(GameObject o, byte deltaHp)
  {
    o.hp -= deltaHp;
    // In the final stage 3, sprites[0] and sprites[1] share one pool. Once their combined hp
    // falls to 1300 or less, both are killed and only sprites[0].points is scored. Both slots must
    // be filled at that point.
    if ((finalStage) && (currentStage == 3) && (sprites[0].hp + sprites[1].hp <= 1300))
    {
      addScore(sprites[0].points);
      sprites[0].state = 6;
      sprites[1].state = 6;
    }
    // hp is the hit points. Reaching zero or below kills the sprite and, once index 0 is
    // bought, gives it a chance to drop a pickup.
    if (o.hp <= 0)
    {
      addScore(o.points);
      o.state = 6;
      if (shop.flags[0])
        dropPickup(o);
      return;
    }
    if (o.hurtTimer == 0)
      o.hurtTimer = 6;
  }

  /**
   * Returns 4 for kinds 0 to 3, 7 for kinds 4 and 5 and 10 for any other kind, e.g. kind 5 gives
   * 7; level does not affect the result.
   */
  public static byte spawnDelay(int kind, int level)
  {
    return (byte)((kind < 0) || (kind > 5) ? 10 : (kind < 4) ? 4 : 7);
  }

  /**
   * Rolls a drop by kind: kinds 0 to 3 get a 1 in 5 chance of type 4 worth 400 + kind * 100 (kind
   * 2 gives 600); kind 5 a 1 in 4 chance of type 0 with value 8; kind 4 a 1 in 4 chance of type 1
   * with value 1; kind 6 always drops type 2 or 3 with equal odds. Other kinds drop nothing, and
   * any drop still needs a free pickup slot.
   */
  public static void dropPickup(GameObject o)
  {
    switch (o.kind)
    {
    case 0:
    case 1:
    case 2:
    case 3:
      if (nextRandom() % 5 == 0)
        addPickup(o.x, o.y, 4, 400 + o.kind * 100);
      break;
    case 5:
      if (nextRandom() % 4 == 0)
        addPickup(o.x, o.y, 0, 8);
      break;
    case 4:
      if (nextRandom() % 4 == 0)
        addPickup(o.x, o.y, 1, 1);
      break;
    case 6:
      addPickup(o.x, o.y, nextRandom() % 2 == 0 ? 3 : 2, 0);
    }
  }

  /**
   * Builds the path from the stage, e.g. /back2.png for stage 2, but only when no image is held,
   * so clearBackground must run before a new stage's image can load.
   */
  protected void loadBackground()
  {
    if (this.backgroundImage == null)
      this.backgroundImage = loadImage(new StringBuffer().append("/back").append(currentStage).append(".png").toString());
  }

  private void loadMenuImage()
  {
    if (this.menuImage == null)
      this.menuImage = loadImage("/menu.png");
  }

  /**
   * Shifting left then unsigned right clears the sign bit, giving 0 to 2147483647; -1 becomes
   * 2147483647. This keeps the modulo results in dropPickup and randomRange non-negative.
   */
  public static int nextRandom()
  {
    return random.nextInt() << 1 >>> 1;
  }

  /**
   * Inclusive range: randomRange(2, 5) takes nextRandom() % 4 + 2, giving 2 to 5. Needs max >=
   * min; max = min - 1 would divide by zero.
   */
  public static int randomRange(int min, int max)
  {
    return nextRandom() % (max - min + 1) + min;
  }

  public final byte getState()
  {
    return this.state;
  }

  /**
   * True if key was pressed since the last clear or is held now. A match on the pressed bits
   * clears all of pressedKeys, so later checks in the same frame see only held keys.
   */
  public boolean isKeyPressed(byte key)
  {
    if ((this.pressedKeys >>> key & 1) == 1)
    {
      this.pressedKeys = 0;
      return true;
    }
    if ((this.heldKeys >>> key & 1) == 1)
      return true;
    return false;
  }

  /**
   * Only a fresh press counts, and a match also clears held keys, so the key does not count again
   * until pressed anew.
   */
  public boolean consumeKey(byte key)
  {
    if ((this.pressedKeys >>> key & 1) == 1)
    {
      this.pressedKeys = 0;
      this.heldKeys = 0;
      return true;
    }
    return false;
  }

  /**
   * Sets the bit for the raw key code and the bit for its game action, so a key that maps to an
   * action sets both. pressedKeys then becomes every key held at this moment.
   */
  protected void keyPressed(int keyCode)
  {
    switch (keyCode)
    {
    case 48:
      this.heldKeys |= 1;
      break;
    case 49:
      this.heldKeys |= 2;
      break;
    case 50:
      this.heldKeys |= 4;
      break;
    case 51:
      this.heldKeys |= 8;
      break;
    case 52:
      this.heldKeys |= 16;
      break;
    case 53:
      this.heldKeys |= 32;
      break;
    case 54:
      this.heldKeys |= 64;
      break;
    case 55:
      this.heldKeys |= 128;
      break;
    case 56:
      this.heldKeys |= 256;
      break;
    case 57:
      this.heldKeys |= 512;
      break;
    case 42:
      this.heldKeys |= 32768;
      break;
    case 35:
      this.heldKeys |= 65536;
      break;
    case -6:
      this.heldKeys |= 131072;
      break;
    case -7:
      this.heldKeys |= 262144;
      break;
    case -5:
      this.heldKeys |= 524288;
    }
    switch (getGameAction(keyCode))
    {
    case 1:
      this.heldKeys |= 2048;
      break;
    case 6:
      this.heldKeys |= 8192;
      break;
    case 5:
      this.heldKeys |= 4096;
      break;
    case 2:
      this.heldKeys |= 1024;
      break;
    case 8:
      this.heldKeys |= 16384;
    }
    this.pressedKeys = this.heldKeys;
  }

  /**
   * Clears the same bits keyPressed sets; pressedKeys is left alone, so a press released before
   * the next frame is still seen.
   */
  protected void keyReleased(int keyCode)
  {
    switch (keyCode)
    {
    case 48:
      this.heldKeys &= -2;
      break;
    case 49:
      this.heldKeys &= -3;
      break;
    case 50:
      this.heldKeys &= -5;
      break;
    case 51:
      this.heldKeys &= -9;
      break;
    case 52:
      this.heldKeys &= -17;
      break;
    case 53:
      this.heldKeys &= -33;
      break;
    case 54:
      this.heldKeys &= -65;
      break;
    case 55:
      this.heldKeys &= -129;
      break;
    case 56:
      this.heldKeys &= -257;
      break;
    case 57:
      this.heldKeys &= -513;
      break;
    case 42:
      this.heldKeys &= -32769;
      break;
    case 35:
      this.heldKeys &= -65537;
      break;
    case -6:
      this.heldKeys &= -131073;
      break;
    case -7:
      this.heldKeys &= -262145;
      break;
    case -5:
      this.heldKeys &= -524289;
    }
    switch (getGameAction(keyCode))
    {
    case 1:
      this.heldKeys &= -2049;
      break;
    case 2:
      this.heldKeys &= -1025;
      break;
    case 5:
      this.heldKeys &= -4097;
      break;
    case 6:
      this.heldKeys &= -8193;
      break;
    case 8:
      this.heldKeys &= -16385;
    }
  }

  /**
   * Returns null instead of throwing when the image is missing or unreadable, so callers must
   * check for null.
   */
  public static final Image loadImage(String filename)
  {
    Image image;
    try
    {
      image = Image.createImage(filename);
    }
    catch (Exception e)
    {
      image = null;
    }
    return image;
  }

  /**
   * Reads up to five UTF name and int score pairs; slot six stays null and 0. A read error is
   * ignored, leaves later slots unset, and still returns true; only a null record returns false,
   * leaving the defaults to the constructor.
   */
  protected boolean loadRank()
  {
    byte[] data = GameUtil.accessRecord(true, null, "rank");
    if (data != null)
    {
      this.rankNames = new String[6];
      this.rankScores = new int[6];
      try
      {
        ByteArrayInputStream bin = new ByteArrayInputStream(data);
        DataInputStream din = new DataInputStream(bin);
        for (int k = 0; k < this.rankNames.length - 1; ++k)
        {
          this.rankNames[k] = din.readUTF();
          this.rankScores[k] = din.readInt();
        }
        bin.close();
        din.close();
      }
      catch (Exception e)
      {
      }
      return true;
    }
    return false;
  }

  /**
   * Acts on menuIndex: 0 starts a new game from stage 0, 1 resumes play only if canContinue, 2
   * opens the ranking, 3 sound, 4 help, and 5 stops the loop and exits.
   */
  private void handleMenuInput()
  {
    switch (this.menuIndex)
    {
    case 0:
      currentStage = 0;
      setState(STATE_NEW_GAME);
      break;
    case 1:
      if (this.canContinue)
        setState(STATE_PLAY);
      break;
    case 2:
      setState(STATE_RANK);
      break;
    case 3:
      setState(STATE_SOUND);
      break;
    case 4:
      setState(STATE_HELP);
      break;
    case 5:
      stopThread();
      this.midlet.exitGame();
    }
  }

  /**
   * Returns true when a selection changed state, so drawMenu skips painting the old menu; choosing
   * item 1 while canContinue is false returns false and the menu stays. Up and down wrap over the
   * length of GameUtil.MENU_ITEMS, and the final clearKeys makes one press move one step.
   */
  private boolean handleMenuKeys()
  {
    if (this.pressedKeys != 0)
    {
      boolean canceled = false;
      if ((isKeyPressed(KEY_FIRE)) || (isKeyPressed(KEY_SOFT_LEFT)))
      {
        handleMenuInput();
        if ((this.menuIndex != 1) || (this.canContinue))
          canceled = true;
      }
      else if (isKeyPressed(KEY_UP))
      {
        this.menuIndex = (byte)(this.menuIndex - 1);
        if (this.menuIndex < 0)
          this.menuIndex = (byte)(GameUtil.MENU_ITEMS.length - 1);
      }
      else if (isKeyPressed(KEY_DOWN))
      {
        this.menuIndex = (byte)(this.menuIndex + 1);
        if (this.menuIndex == GameUtil.MENU_ITEMS.length)
          this.menuIndex = 0;
      }
      clearKeys();
      return canceled;
    }
    return false;
  }

  /**
   * The confirm keys (left soft, select or 5) apply the chosen cell: a letter or blank is written
   * at nameCursor, which advances but stops at the third slot; the back cell moves the cursor left
   * without erasing. Up and down move one row of seven and wrap over 28: from 3, up gives -4 + 28
   * = 24, and down from 24 gives 31 - 28 = 3.
   */
  protected boolean handleNameInput()
  {
    if (this.pressedKeys != 0)
    {
      boolean canceled = false;
      if ((isKeyPressed(KEY_SOFT_LEFT)) || (isKeyPressed(KEY_SELECT)) || (isKeyPressed(KEY_NUM5)))
        switch (this.letterIndex)
        {
        case 26:
          this.nameChars[this.nameCursor] = '_';
          if (this.nameCursor < 2)
            this.nameCursor = (byte)(this.nameCursor + 1);
          break;
        case 27:
          if (this.nameCursor > 0)
            this.nameCursor = (byte)(this.nameCursor - 1);
          break;
        default:
          this.nameChars[this.nameCursor] = (char)(65 + this.letterIndex);
          if (this.nameCursor < 2)
            this.nameCursor = (byte)(this.nameCursor + 1);
        }
      else if (isKeyPressed(KEY_SOFT_RIGHT))
      {
        // The new entry goes in the sixth slot; saveRank sorts all six and keeps the top five, so
        // a score below all five stored ones is discarded.
        setState(STATE_RANK);
        this.rankNames[(this.rankNames.length - 1)] = String.valueOf(this.nameChars);
        this.rankScores[(this.rankScores.length - 1)] = score;
        saveRank();
        this.nameChars = null;
        canceled = true;
      }
      else if (isKeyPressed(KEY_LEFT))
      {
        this.letterIndex = (byte)(this.letterIndex - 1);
        if (this.letterIndex < 0)
          this.letterIndex = 27;
      }
      else if (isKeyPressed(KEY_RIGHT))
      {
        this.letterIndex = (byte)(this.letterIndex + 1);
        if (this.letterIndex >= 28)
          this.letterIndex = 0;
      }
      else if (isKeyPressed(KEY_UP))
      {
        this.letterIndex = (byte)(this.letterIndex - 7);
        if (this.letterIndex < 0)
          this.letterIndex = (byte)(this.letterIndex + 28);
      }
      else if (isKeyPressed(KEY_DOWN))
      {
        this.letterIndex = (byte)(this.letterIndex + 7);
        if (this.letterIndex >= 28)
          this.letterIndex = (byte)(this.letterIndex - 28);
      }
      clearKeys();
      return canceled;
    }
    return false;
  }

  public void playSound()
  {
    if (this.music.getState() == 1)
      this.music.play(1);
  }

  /**
   * Clamps hp at 0 and sets state 6, the value hitSprite uses for a kill, and clears paused; a
   * surviving target gets hurtTimer 9.
   */
  public static void damageTarget(byte damage)
  {
    // While bombTimer is positive, all damage to target is ignored.
    if (bombTimer > 0)
      return;
    target.hp -= damage;
    if (target.hp > 0)
    {
      target.hurtTimer = 9;
      return;
    }
    target.hp = 0;
    target.state = 6;
    paused = false;
  }

  protected void clearBackground()
  {
    this.backgroundImage = null;
  }

  private void clearMenuImage()
  {
    this.menuImage = null;
  }

  public final void clearKeys()
  {
    this.pressedKeys = 0;
    this.heldKeys = 0;
  }

  /**
   * Steps seqIndex, repaints, then waits out the rest of 100 ms, e.g. a 30 ms paint waits 70 ms;
   * frames that take 100 ms or more only yield. Exceptions are swallowed, so one failing frame
   * does not end the loop, which stops only when gameThread no longer refers to this thread.
   */
  public void run()
  {
    Thread thread = Thread.currentThread();
    while (thread == gameThread)
      try
      {
        seqIndex = (byte)(seqIndex >= 11 ? 0 : seqIndex + 1);
        this.frameTime = System.currentTimeMillis();
        if (isShown())
        {
          repaint();
          // serviceRepaints blocks until the paint finishes, so the measured frame time includes
          // painting.
          serviceRepaints();
        }
        this.frameTime = System.currentTimeMillis() - this.frameTime;
        if (this.frameTime < 100L)
          synchronized (this)
          {
            wait(100L - this.frameTime);
          }
        else
          Thread.yield();
      }
      catch (Exception e)
      {
      }
  }

  /**
   * Sorts all six slots by score, highest first, then stores only the first five as UTF name and
   * int score pairs under "rank"; errors are ignored.
   */
  protected void saveRank()
  {
    sortRank(0, this.rankNames.length - 1);
    try
    {
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      DataOutputStream dout = new DataOutputStream(bout);
      for (int k = 0; k < this.rankNames.length - 1; ++k)
      {
        dout.writeUTF(this.rankNames[k]);
        dout.writeInt(this.rankScores[k]);
      }
      GameUtil.accessRecord(false, bout.toByteArray(), "rank");
      dout.close();
      bout.close();
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Assigns state directly rather than through setState, so images and keys stay as they are until
   * the wipe ends and setState runs; the style is 1, 2 or 3.
   */
  public final void startFlash(byte pendingState)
  {
    this.state = 13;
    this.pendingState = pendingState;
    transitionTimer = 10;
    transitionStyle = (byte)(nextRandom() % 3 + 1);
  }

  /**
   * Goes straight to pendingState when index is already bought; otherwise opens the shop (state
   * 18) at its first step for that index, with pendingState kept for afterwards.
   */
  public void tryUnlock(byte pendingState, byte index)
  {
    if (shop.flags[index])
    {
      setState(pendingState);
      return;
    }
    this.pendingState = pendingState;
    this.state = 18;
    this.shopStep = 0;
    this.selectedIndex = index;
  }

  /**
   * Any state but play stops the music. The menu frees the stage background and loads its image,
   * play does the reverse, and name entry starts with three blank slots and both cursors at 0.
   * Keys are cleared last so the key that caused the change does not act on the new screen.
   */
  public final void setState(byte nextState)
  {
    this.state = nextState;
    if (this.state != 5)
      stopSound();
    switch (this.state)
    {
    case 2:
      clearMenuImage();
      break;
    case 4:
      clearBackground();
      loadMenuImage();
      break;
    case 5:
      clearMenuImage();
      loadBackground();
      break;
    case 15:
      this.nameChars = new char[] { '_', '_', '_' };
      this.nameCursor = 0;
      this.letterIndex = 0;
      break;
    // The win and game-over screens both close the run, so Continue is disabled.
    case 12:
    case 16:
      clearBackground();
      this.canContinue = false;
      break;
    }
    clearKeys();
  }

  /**
   * Built once and reused; the canvas is set to the menu state so the menu is shown when the list
   * hands control back.
   */
  protected final void showHelpList()
  {
    if (helpList == null)
    {
      helpList = new List(GameUtil.getLabel(GameUtil.LABEL_HELP), 3);
      for (int k = 0; k < GameUtil.getLabels(GameUtil.HELP_TOPICS).length; ++k)
        helpList.append(GameUtil.getLabels(GameUtil.HELP_TOPICS)[k], null);
      helpList.addCommand(new Command(GameUtil.getLabel(GameUtil.LABEL_BACK), 2, 1));
      helpList.addCommand(new Command(GameUtil.getLabel(GameUtil.LABEL_OK), 4, 1));
      helpList.setCommandListener(this);
    }
    this.midlet.display.setCurrent(helpList);
    setState(STATE_MENU);
  }

  /**
   * Quicksort over rankScores from left to right inclusive, highest first, with the first score as
   * pivot and names swapped alongside. Scores 30000, 20000, 10000, 5000, 2000 with a new 25000 in
   * slot six end as 30000, 25000, 20000, 10000, 5000, 2000.
   */
  protected void sortRank(int left, int right)
  {
    int i = left;
    int j = right;
    int p = this.rankScores[i];
    while (i < j)
    {
      while (this.rankScores[i] > p)
        ++i;
      while (this.rankScores[j] < p)
        --j;
      if (i <= j)
      {
        int t1 = this.rankScores[i];
        this.rankScores[i] = this.rankScores[j];
        this.rankScores[j] = t1;
        String t2 = this.rankNames[i];
        this.rankNames[i] = this.rankNames[j];
        this.rankNames[j] = t2;
        ++i;
        --j;
      }
    }
    if (j > left)
      sortRank(left, j);
    if (i < right)
      sortRank(i, right);
  }

  // Integer square root, found one result bit at a time.
  public static int isqrt(int n)
  {
    // j holds i * i; each step tests t = (i + 2^p)^2 = i * i + i * 2^(p+1) + 4^p and keeps bit p
    // when t <= n. For n = 50, bits 2, 1 and 0 pass with t = 16, 36 and 49, giving 7. A negative n
    // passes no test and gives 0.
    int one = 32768;
    int i = 0;
    int j = 0;
    for (int p = 15; p >= 0; p--)
    {
      int t = j + (i << p + 1) + (one << p);
      if (n >= t)
      {
        i |= one;
        j = t;
      }
      one >>= 1;
    }
    return i;
  }

  /**
   * Clearing gameThread makes run exit after its current frame.
   */
  public synchronized void stopThread()
  {
    gameThread = null;
  }
}
