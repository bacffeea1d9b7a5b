/*
 * Runs a ten-level bowling game on a 128×127 canvas. The constructor starts a thread that loads
 * assets and then loops every 120 ms: it renders into an off-screen back buffer, applies any
 * screen request left in nextScreen, and advances the gameState machine through updateState.
 * gameState values 0–5 are menu screens (loading, splash, options, credits, high scores, level
 * select), and values from 100 up are in-level phases that drive the ball, power meter, thrower,
 * ten ShotController objects and the level's Bowler sprites. Key and soft-command handlers run on
 * the UI thread and mostly set fields that the loop reads on its next pass. Level access, best
 * scores, the sound switch and cleared flags are kept in static byte arrays mirrored to four
 * records of a record store.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class Game extends Canvas implements Runnable, PlayerListener,
    CommandListener {

  /**
   * The four soft commands are built in the constructor, and setCommands decides which of them are
   * on screen. commandAction tells them apart by identity, so the two "Menu" commands must stay
   * separate objects.
   */
  private Command okCommand = null;
  private Command backCommand = null;
  private Command menuCommand = null;
  private Command pauseMenuCommand = null;
  /**
   * Forces drawGame to copy the whole cached frame instead of its clipped regions. drawGame clears
   * it after each draw.
   */
  public boolean dirty = false;
  private boolean returning = false;
  /**
   * True from the power meter's phase 2 or 3 until its phase 4. While set, drawGame blits the full
   * frame and renderOffscreen skips drawHud.
   */
  public boolean fading = false;
  /**
   * Every frame is drawn into this 128×127 image, and paint copies it to the screen. run must
   * create it before loadGame, because loadGame draws the loading screen into it.
   */
  private Image backBuffer = null;
  /**
   * Holds the level background with pins and shadows baked in. Setting it to null makes drawGame
   * rebuild it on the next frame, which is how most state changes force a full repaint.
   */
  public Image cachedFrame = null;
  /**
   * A 128×40 strip that drawHud uses to redraw the bottom rows of an image together with the
   * thrower.
   */
  private Image overlayBuffer = null;
  /**
   * Makes drawGame call redrawLevel, which repaints the pin area of the cached frame. redrawLevel
   * clears the flag.
   */
  public boolean needsFullRedraw = false;
  /**
   * Asks drawGame to run drawHud on the cached frame once. It is cleared after that draw.
   */
  public boolean overlayDirty = false;
  /**
   * A one-shot request consumed by run and reset to 122 (no request) on each pass. 1 opens the
   * splash, 2 the options, 125 exits, and any other value is copied straight into gameState.
   */
  private byte nextScreen;
  /**
   * Guards renderOffscreen against re-entry. Each exit path of renderOffscreen resets it.
   */
  private boolean rendering = false;
  /**
   * Lets applyHit play sound 3 once per throw. It is re-armed whenever the power meter is in phase
   * 2 or 3.
   */
  private static boolean firstSound = true;
  /**
   * Remembers the last id passed to setCommands, so repeated calls with the same id are skipped.
   * pauseGame reads it to check that the pause command is showing (id 3).
   */
  private int pendingScreen = -1;
  /**
   * One cycle of a 16-step wave with amplitude 100. Shifted right by 4 it gives vertical offsets
   * from -7 to 6 pixels for the bobbing celebration text.
   */
  private int[] sineTable = new int[]{
      0, 39, 71, 92, 100, 92, 71, 39, 0, -39, -71, -92, -100, -92, -71, -39};
  /**
   * When true, checkLevelUnlock opens the next level whatever the score, and renderOffscreen shows
   * the celebration.
   */
  boolean bonusUnlocked = false;
  /**
   * When true, a finished level is treated as short of its target, both in updateState's state 106
   * and in renderOffscreen.
   */
  boolean forceEnd = false;
  /**
   * Current level, 0–9. It indexes pointsRequired, the record arrays and the per-level switches.
   */
  public int level;
  /**
   * loadGame runs loadAssets only while this is 0 and sets it back to 2 afterwards.
   */
  public byte initPhase = 2;
  public boolean assetsLoaded = false;
  public Image logoImage = null;
  private Ball ball;
  private ShotController[] shots;
  private PowerMeter powerMeter;
  public ThrowController thrower;
  private ScoreBoard scoreBoard;
  /**
   * Bowlers for the current level, built by setupLevel. The array is empty for level 0 and after
   * resetGame, so the loops over it do nothing then.
   */
  private Bowler[] sprites;
  private byte gameState;
  /**
   * Tick counter for the timed states (103, 106, 112) and for one-off sounds on splash and result
   * screens. Code sets it to 0 on entering those states.
   */
  private int stateTicks;
  /**
   * updateState does nothing while this stays above zero after its decrement. Otherwise it is
   * pinned at 0.
   */
  private int tickCountdown = 0;
  private Image background = null;
  private Image levelOverlay = null;
  private int bestScore;
  /**
   * True for the first throw of a frame and false for the second. It is passed to the score board
   * with each throw.
   */
  private boolean retryAllowed;
  /**
   * Number of the current frame, passed to the score board. It is set to 0 on a reset and
   * incremented when a new frame starts.
   */
  private int sequence;
  /**
   * Counts the ShotControllers not in state 4 when a throw is scored. Pins knocked over by the
   * first throw stay in state 6, so on the second throw the count is cumulative.
   */
  private int unlockedCount;
  private boolean scoreVisible = false;
  /**
   * renderOffscreen draws in-level states only while this is true. pauseGame and openLevelSelect
   * clear it to freeze the picture.
   */
  public boolean pressed;
  /**
   * Chooses between the two outcomes of state 106. resetGame sets it true for the single-throw
   * practice run that ends with "Good luck!". Entering a level through state 123 sets it false for
   * a scored game.
   */
  private boolean released = false;
  public static boolean levelActive = false;
  private int maxLength = 20;
  private byte startIndex = 1;
  private long loadStartTime = 0;
  /**
   * High-score page, 0 or 1. keyPressed clamps it.
   */
  private int page = 0;
  private int creditPage = 0;
  /**
   * The credits page last drawn. drawCredits repaints only when creditPage differs, and -1 forces
   * a repaint.
   */
  private int lastCreditPage = -1;
  /**
   * Set by a cursor key so that drawMenu plays the click sound on its next frame.
   */
  private boolean inputPending = false;
  /**
   * Title-screen images decoded from "/ttl". Entries may be nulled to free memory and are reloaded
   * on demand by loadTitleImages.
   */
  public static Image[] images;
  private int[] pinOffsets = new int[]{21, 18, 17, 15, 18, 12, 12, 13, 15, 8,
      10};
  /**
   * Maps each levelSelect value (0–10) to the entry of images shown as that level's picture.
   */
  public static int[] imageIndex;
  private int frameSlot;
  private int splashSlot;
  private final int maxState;
  /**
   * Level-select cursor from 0 to 10. 0 starts the practice run from level 0, and n from 1 to 10
   * means level n-1, hence the recurring levelSelect - 1.
   */
  public static int levelSelect = 0;
  /**
   * Set when the player leaves a level through the pause box. buildOptions then adds option 5,
   * which resumes that level.
   */
  public static boolean sleeping = false;
  boolean transitionPending;
  public static int savedLevel;
  public static boolean levelNext = false;
  /**
   * Option ids in display order, filled by buildOptions. menuIndex is the cursor into it, and
   * optionCount is how many entries are valid.
   */
  private byte[] menuList;
  /**
   * Two label ids, one per soft key, where -1 means no label. The three set...Labels methods write
   * it.
   */
  private int[] menuIndices;
  private int menuIndex;
  private int optionCount;
  private static RecordStore recordStore = null;
  private static RecordEnumeration recordEnum = null;
  public static Random random = new Random();
  /**
   * Two bytes per level, high byte first, holding the best score for that level. getScore and
   * storeScore read and write it, and it is saved as record 2.
   */
  private static byte[] levelProgress;
  /**
   * A 1 marks a level opened by unlockLevel, and level 0 starts at 1. isUnlocked returns true only
   * for entries that are still 0, so elsewhere !isUnlocked(n) is the test for a playable level.
   */
  private static byte[] levelLocked;
  /**
   * settings[0] is the sound switch. When it is 0, playSound returns at once and the menus offer
   * to turn sound on.
   */
  public static byte[] settings;
  /**
   * A 1 once a level's welcome check has run (state 121). Later entries to that level skip
   * straight to the score lookup.
   */
  public static byte[] levelCleared;
  /**
   * The score the last frame (frameScores[9]) must reach to open the next level. Level 9 has no
   * next level, so checkLevelUnlock ignores its 0.
   */
  public static int[] pointsRequired = new int[]{
      120, 120, 120, 150, 130, 130, 140, 150, 140, 0};
  private byte pinImageIndex;
  /**
   * While true, run skips updateState, paint draws the pause box, and keyPressed sends keys only
   * to that box.
   */
  boolean paused;
  /**
   * Set by hideNotify. run turns it into a pause on the loop thread and clears it.
   */
  boolean hidden;
  /**
   * Action ids for the four rows of the pause box. updateMenuIcon switches entry 2 between 2 (turn
   * sound on) and 3 (turn sound off).
   */
  private byte[] menuActions;
  byte menuCursor;
  public static boolean tutorialShown = false;
  /**
   * Direction and confirm bits read by the game objects: 1 for key 5 during a throw, 4 for key 4
   * and 8 for key 6.
   */
  public static int keyMask;
  public static boolean keyHeld;
  /**
   * The gameState saved by pauseGame. run restores it when transitionPending is set.
   */
  byte pausedState;
  private static boolean soundPlaying = false;
  static Player sfxPlayer = null;
  static Player introMusic = null;
  static Player levelMusic = null;
  static Player endMusic = null;
  /**
   * Number of animation entries read from "/act". The arrays below are indexed by entry.
   */
  public byte count;
  public byte[] animationCounts;
  public byte[] columns;
  public byte[] frameHeights;
  public byte[] widths;
  public byte[][] sequenceLengths;
  public byte[][][] frameSequences;
  public byte[][][] frameDelays;
  public Image[] frameImages;
  public boolean unlockedNext;
  /**
   * projX and projY are the outputs of solveQuadratic and hitTest. laneX and laneDepth are inputs
   * to computeOffsets, and screenX and screenY are its outputs.
   */
  static int projX;
  static int projY;
  static int laneX;
  static int laneDepth;
  static int screenX;
  static int screenY;
  /**
   * When true, drawLevelSelect repaints the whole screen. Otherwise it clears only the centre
   * panel.
   */
  private boolean menuDirty;

  /**
   * Reads "/ttl": a count byte, then for each image a two-byte length stored low byte first,
   * followed by the image bytes. Images already decoded are kept, but their bytes are still read
   * to stay aligned. A mode of -1 stops after the first image, and any other mode reads them all.
   * Any failure is swallowed, so later entries may stay null.
   */
  private final void loadTitleImages(int mode) {
    try {
      byte[] header = new byte[2];
      DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/ttl"));
      int count = in.read();
      if (images == null) {
        images = new Image[count];
      }
      for (byte i = 0; i < count; i++) {
        in.readFully(header);
        short len = makeShort(header[1], header[0]);
        byte[] data = new byte[len];
        in.readFully(data);
        if (images[i] == null) {
          images[i] = Image.createImage(data, 0, len);
        }
        if (mode == -1) {
          in.close();
          return;
        }
      }
      in.close();
    } catch (Exception e) {
    }
  }

  /**
   * Rebuilds menuList from the current flags. Example: not sleeping with sound on gives 4, 6, 8,
   * 9, 10 (five entries). Sleeping inserts 5 after the 4, giving six. Both branches put 4 at index
   * 0, which keyPressed relies on.
   */
  public final void buildOptions() {
    int i = 0;
    if (sleeping) {
      optionCount = 6;
      menuList[i++] = 4;
      menuList[i++] = 5;
    } else {
      optionCount = 5;
      menuList[i++] = 4;
    }
    menuList[i++] = 6;
    // Id 7 is shown while sound is off (turn it on) and id 8 while it is on (turn it off).
    if (settings[0] == 0) {
      menuList[i++] = 7;
    } else {
      menuList[i++] = 8;
    }
    menuList[i++] = 9;
    menuList[i++] = 10;
  }

  public final void setOptionsStartLabels() {
    menuIndices[0] = 0;
    menuIndices[1] = 1;
  }

  public final void setSelectBackLabels() {
    menuIndices[0] = 2;
    menuIndices[1] = 3;
  }

  public final void setBackOnlyLabels() {
    menuIndices[0] = -1;
    menuIndices[1] = 3;
  }

  /**
   * Runs the option with the given id, either from a menu pick or from the cursor through case 2.
   * On the option screen, ids 1 and 4 open level select. On level select they start the chosen
   * level, or the practice run for levelSelect 0. Other ids switch screens, toggle sound, resume a
   * left level or save and exit.
   */
  public final void onCommand(int option) {
    switch (option) {
      case 0:
        setSelectBackLabels();
        playSound(10, 1);
        break;
      case 1:
      case 4:
        // On the option screen these ids open level select and draw the loading screen at once.
        if (gameState == 2) {
          gameState = 5;
          menuDirty = true;
          showLoading();
          return;
        }
        // Starts play only for the practice entry or a playable level. A closed level falls
        // through to the label and sound change.
        if (levelSelect == 0 || !isUnlocked(levelSelect - 1)) {
          showLoading();
          // The first eight title images are dropped before level graphics load, to lower peak
          // memory. loadTitleImages brings them back when a menu needs them.
          for (int j = 0; j <= 7; j++) {
            images[j] = null;
          }
          System.gc();
          // levelSelect 0 runs resetGame's practice throw. Otherwise the level is set up directly
          // and enters state 123.
          if (levelSelect == 0) {
            Bowling.game.loadLevelImages();
            Bowling.game.resetGame();
            Bowling.paused = true;
          } else {
            levelActive = true;
            Bowling.game.level = levelSelect - 1;
            Bowling.game.setupLevel();
            gameState = 123;
            setCommands(-1);
          }
        }
        setOptionsStartLabels();
        playSound(16, 1);
        break;
      case 2:
        onCommand(menuList[menuIndex]);
        break;
      case 3:
        enterOptions();
        page = 0;
        creditPage = 0;
        setOptionsStartLabels();
        playSound(10, 1);
        break;
      case 5:
        // transitionPending makes run restore pausedState on its next pass, resuming the level
        // left through the pause box.
        transitionPending = true;
        showLoading();
        for (int j = 0; j <= 7; j++) {
          images[j] = null;
        }
        System.gc();
        Bowling.game.loadLevelImages();
        // Keeps the level-select cursor on the resumed level, since the cursor is one above the
        // level number.
        levelSelect = Bowling.game.level + 1;
        Bowling.game.pressed = true;
        Bowling.paused = true;
        setOptionsStartLabels();
        playSound(16, 1);
        break;
      case 6:
        // State 4 is the high-score screen, which has only a Back command.
        gameState = 4;
        setBackOnlyLabels();
        playSound(16, 1);
        break;
      case 7:
        settings[0] = 1;
        buildOptions();
        updateMenuIcon();
        playSound(16, 1);
        break;
      case 8:
        playSound(16, 1);
        settings[0] = 0;
        buildOptions();
        updateMenuIcon();
        break;
      case 9:
        setBackOnlyLabels();
        gameState = 3;
        lastCreditPage = -1;
        creditPage = 0;
        playSound(16, 1);
        break;
      case 10:
        playSound(16, 1);
        // Records are saved before nextScreen 125 makes run draw the exit screen and leave its
        // loop.
        saveRecords();
        nextScreen = 125;
        break;
      default:
        break;
    }
  }

  /**
   * Draws a three-row chooser in a fixed box: the entry before sel, sel itself highlighted in a
   * black bar, and the entry after. Neighbours wrap between 0 and last, so sel 0 with last 3 shows
   * 3, 0, 1. Each label is found through order, as labels[order[i]].
   */
  public static final void drawChoiceBox(Graphics graphics, String title,
      int sel, int last, String[] labels, byte[] order) {
    graphics.setColor(0);
    graphics.drawRect(20, 32, 87, 61);
    graphics.drawRect(21, 33, 87, 61);
    graphics.setColor(16777215);
    graphics.fillRect(21, 33, 86, 60);
    graphics.setColor(0);
    graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
    graphics.drawString(title, 65, 34, 17);
    graphics.drawLine(20, 48, 107, 48);
    int prev = sel - 1;
    int cur = sel;
    int next = sel + 1;
    if (prev < 0) {
      prev = last;
    }
    if (next > last) {
      next = 0;
    }
    graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
    // With a single entry (last 0), prev, cur and next are equal and only the highlighted row is
    // drawn.
    if (prev != cur || cur != next) {
      graphics.drawString(labels[order[prev]], 24, 50, 20);
      graphics.drawString(labels[order[next]], 24, 79, 20);
    }
    graphics.fillRect(22, 64, 84, 15);
    graphics.setColor(16777215);
    graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
    graphics.drawString(labels[order[cur]], 24, 64, 20);
  }

  /**
   * The record arrays must exist before the thread starts, because run calls loadGame, which fills
   * them. Making the canvas current before starting the thread puts it on screen while loading
   * runs.
   */
  public Game() {
    this.maxState = 11;
    this.transitionPending = false;
    this.paused = false;
    this.hidden = false;
    this.menuActions = new byte[]{0, 1, 3, 4};
    this.menuCursor = 0;
    this.pausedState = -1;
    this.menuDirty = true;
    levelProgress = new byte[20];
    levelLocked = new byte[10];
    settings = new byte[2];
    levelCleared = new byte[10];
    this.okCommand = new Command("Ok", Command.OK, 1);
    this.backCommand = new Command("Back", Command.ITEM, 1);
    this.menuCommand = new Command("Menu", Command.ITEM, 1);
    this.pauseMenuCommand = new Command("Menu", Command.ITEM, 1);
    setCommandListener(this);
    this.nextScreen = 122;
    Display.getDisplay(Bowling.instance).setCurrent(this);
    new Thread(this).start();
  }

  /**
   * Runs on the game thread at the start of run. It seeds the random source, loads records, shows
   * a loading screen, loads the first title image and creates the game objects. Assets follow
   * through loadAssets.
   */
  public final void loadGame() {
    random.setSeed(System.currentTimeMillis());
    System.gc();
    loadRecords();
    updateMenuIcon();
    Bowling.game.initPhase = 0;
    try {
      this.frameSlot = 0;
      this.splashSlot = 7;
      imageIndex = new int[11];
      imageIndex[0] = 1;
      imageIndex[1] = 1;
      imageIndex[2] = 2;
      imageIndex[3] = 2;
      imageIndex[4] = 6;
      imageIndex[5] = 3;
      imageIndex[6] = 4;
      imageIndex[7] = 3;
      imageIndex[8] = 1;
      imageIndex[9] = 5;
      imageIndex[10] = 5;
      this.menuList = new byte[8];
      this.menuIndices = new int[2];
      this.menuIndex = 0;
      // gameState is 122 while the loading screen is drawn, so drawLoading's two-second check
      // cannot fire yet. Setting 0 and loadStartTime afterwards starts that timer.
      this.gameState = 122;
      drawLoading(this.backBuffer.getGraphics());
      this.backBuffer.getGraphics().drawString("Loading...", 64, 90, 17);
      // The loop is not running yet, so repaint and serviceRepaints push the loading screen out
      // directly.
      repaint();
      serviceRepaints();
      this.gameState = 0;
      this.loadStartTime = System.currentTimeMillis();
      loadTitleImages(-1);
    } catch (Exception e) {
    }
    setOptionsStartLabels();
    buildOptions();
    this.ball = new Ball();
    this.powerMeter = new PowerMeter();
    this.thrower = new ThrowController();
    this.shots = new ShotController[10];
    for (int i = 0; i < 10; i++) {
      this.shots[i] = new ShotController();
    }
    this.scoreBoard = new ScoreBoard();
    // loadAssets runs only while initPhase is 0, and initPhase is set back to 2 afterwards.
    if (this.initPhase == 0) {
      loadAssets();
      this.initPhase = 2;
    }
    this.pressed = false;
  }

  /**
   * Loads music, the "/act" animation tables, Resources and the per-object images in one try
   * block. A failure skips the remaining steps of that block, but the score board is still
   * initialised and assetsLoaded is still set.
   */
  public final void loadAssets() {
    try {
      System.gc();
      loadMusic();
      InputStream stream = this.getClass().getResourceAsStream("/act");
      readLevelData(stream);
      stream.close();
      Resources.load();
      // Gives shots[0] to shots[9] levels 1 to 10.
      for (int i = 10; i > 0; i--) {
        this.shots[i - 1].setLevel((byte)i);
      }
      this.powerMeter.loadImages();
      this.ball.init();
      this.thrower.init();
    } catch (Exception e) {
    }
    this.scoreBoard.init();
    for (int i = 0; i < 10; i++) {
      this.scoreBoard.frameBoxes[i].active = false;
    }
    this.assetsLoaded = true;
  }

  /**
   * Loads the level's background and builds its Bowlers, with a kind per level. Level 0 has none,
   * level 2 has two and level 8 has three. Setting state 123 makes the next update run the
   * level-entry sequence.
   */
  public final void setupLevel() {
    try {
      loadLevelImages();
      switch (this.level) {
        case 0:
          this.sprites = new Bowler[0];
          break;
        case 1:
          this.sprites = new Bowler[1];
          this.sprites[0] = new Bowler();
          this.sprites[0].setKind((byte)0);
          break;
        case 2:
          this.sprites = new Bowler[2];
          this.sprites[0] = new Bowler();
          this.sprites[0].setKind((byte)1);
          this.sprites[1] = new Bowler();
          this.sprites[1].setKind((byte)1);
          break;
        case 3:
          this.sprites = new Bowler[1];
          this.sprites[0] = new Bowler();
          this.sprites[0].setKind((byte)3);
          break;
        case 4:
          this.sprites = new Bowler[1];
          this.sprites[0] = new Bowler();
          this.sprites[0].setKind((byte) 2);
          break;
        case 5:
          this.sprites = new Bowler[1];
          this.sprites[0] = new Bowler();
          this.sprites[0].setKind((byte)4);
          break;
        case 6:
          this.sprites = new Bowler[1];
          this.sprites[0] = new Bowler();
          this.sprites[0].setKind((byte)8);
          break;
        case 7:
          this.sprites = new Bowler[1];
          this.sprites[0] = new Bowler();
          this.sprites[0].setKind((byte)7);
          break;
        case 8:
          this.sprites = new Bowler[3];
          for (int i = 0; i < 3; i++) {
            this.sprites[i] = new Bowler();
            this.sprites[i].setKind((byte)5);
          }
          break;
        case 9:
          this.sprites = new Bowler[1];
          for (int i = 0; i < 1; i++) {
            this.sprites[i] = new Bowler();
            this.sprites[i].setKind((byte)6);
          }
          break;
      }
      this.gameState = 123;
      setCommands(-1);
    } catch (Exception e) {
    }
  }

  /**
   * Called when a throw is prepared (state 111) to put each level's Bowlers into their moving
   * states. Level 7 only changes state without touching visibility, and level 8 keeps its second
   * Bowler hidden. Level 0 has no case.
   */
  private void activateSprites() {
    switch (this.level) {
      case 1:
        this.sprites[0].sprite.active = true;
        this.sprites[0].setState((byte)6);
        break;
      case 2:
        this.sprites[0].variant = 0;
        this.sprites[0].sprite.active = true;
        this.sprites[0].setState((byte)4);
        this.sprites[1].variant = 1;
        this.sprites[1].sprite.active = true;
        this.sprites[1].setState((byte)4);
        break;
      case 3:
        this.sprites[0].sprite.active = true;
        this.sprites[0].setState((byte)8);
        break;
      case 4:
        this.sprites[0].sprite.active = true;
        this.sprites[0].setState((byte)10);
        break;
      case 5:
        this.sprites[0].sprite.active = true;
        this.sprites[0].setState((byte)12);
        break;
      case 6:
        this.sprites[0].sprite.active = true;
        this.sprites[0].setState((byte)25);
        break;
      case 7:
        this.sprites[0].setState((byte)23);
        break;
      case 8:
        this.sprites[0].variant = 0;
        this.sprites[0].sprite.active = true;
        this.sprites[0].setState((byte)18);
        this.sprites[1].variant = 1;
        this.sprites[1].sprite.active = false;
        this.sprites[1].setState((byte)20);
        this.sprites[2].variant = 2;
        this.sprites[2].sprite.active = true;
        this.sprites[2].setState((byte)19);
        break;
      case 9:
        this.sprites[0].sprite.active = true;
        this.sprites[0].setState((byte)21);
        break;
    }
  }

  /**
   * The counterpart of activateSprites, called in state 112 once a throw is scored. It hides the
   * Bowlers and sets their resting states.
   */
  private void deactivateSprites() {
    switch (this.level) {
      case 1:
        this.sprites[0].sprite.active = false;
        this.sprites[0].setState((byte)7);
        break;
      case 2:
        this.sprites[0].variant = 0;
        this.sprites[0].sprite.active = false;
        this.sprites[0].setState((byte)5);
        this.sprites[1].variant = 1;
        this.sprites[1].sprite.active = false;
        this.sprites[1].setState((byte)5);
        break;
      case 3:
        this.sprites[0].sprite.active = false;
        this.sprites[0].setState((byte)9);
        break;
      case 4:
        this.sprites[0].sprite.active = false;
        this.sprites[0].setState((byte)11);
        break;
      case 5:
        this.sprites[0].sprite.active = false;
        this.sprites[0].setState((byte)13);
        break;
      case 6:
        this.sprites[0].sprite.active = false;
        this.sprites[0].setState((byte)0);
        break;
      case 7:
        this.sprites[0].setState((byte)24);
        break;
      case 8:
        this.sprites[0].sprite.active = false;
        this.sprites[0].setState((byte)0);
        this.sprites[1].sprite.active = false;
        this.sprites[1].setState((byte)0);
        this.sprites[2].sprite.active = false;
        this.sprites[2].setState((byte)0);
        break;
      case 9:
        this.sprites[0].sprite.active = false;
        this.sprites[0].setState((byte)0);
        break;
    }
  }

  /**
   * Drops the old background and overlay and collects garbage before decoding new ones, to keep
   * peak memory low. "/mp" starts with a pair count and that many two-byte pairs per level,
   * followed by an image count and images with two-byte lengths stored low byte first. Only the
   * image chosen by the level's first pair byte is decoded, and the others are skipped. Level 1
   * also reads one extra image after the list as an overlay.
   */
  public final void loadLevelImages() {
    try {
      this.background = null;
      this.levelOverlay = null;
      System.gc();
    } catch (Exception e) {
    }
    try {
      byte[] table = new byte[30];
      DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/mp"));
      // The pair table holds 30 bytes, so the stream's count can cover at most 15 levels.
      in.readFully(table, 0, in.read() * 2);
      this.pinImageIndex = table[this.level * 2];
      byte extraIndex = table[this.level * 2 + 1];
      byte[] sizeBuf = new byte[2];
      System.gc();
      int imageCount = in.read();
      for (byte i = 0; i < imageCount; i++) {
        in.readFully(sizeBuf);
        short len = makeShort(sizeBuf[1], sizeBuf[0]);
        if (i == this.pinImageIndex) {
          byte[] imageData = new byte[len];
          in.readFully(imageData, 0, len);
          this.background = Image.createImage(imageData, 0, len);
        } else {
          in.skip(len);
        }
      }
      if (this.level == 1) {
        in.readFully(sizeBuf);
        short len = makeShort(sizeBuf[1], sizeBuf[0]);
        byte[] imageData = new byte[len];
        in.readFully(imageData, 0, len);
        this.levelOverlay = Image.createImage(imageData, 0, len);
      }
      in.close();
      System.gc();
    } catch (Exception e) {
    }
  }

  /**
   * Starts the practice run on level 0. setupLevel's state 123 is overridden by 101, so the
   * tutorial throw begins at once with all pins standing. released is set true, so after the first
   * scored throw state 112 ends the game and state 106 returns to level select.
   */
  public final void resetGame() {
    int prev = this.level;
    levelActive = false;
    tutorialShown = true;
    this.level = 0;
    setupLevel();
    this.scoreBoard.reset();
    this.sequence = 0;
    this.retryAllowed = true;
    keyHeld = false;
    this.unlockedCount = 0;
    this.scoreVisible = false;
    this.ball.setState((byte)1);
    this.ball.update();
    for (int i = 0; i < 10; i++) {
      this.shots[i].update();
    }
    this.thrower.setState((byte)1);
    this.thrower.update();
    this.powerMeter.setState((byte)1);
    this.powerMeter.update();
    for (int i = 0; i < 10; i++) {
      this.shots[i].setState((byte)4);
      this.shots[i].sprite.active = true;
    }
    this.needsFullRedraw = true;
    this.powerMeter.animation.paused = false;
    this.thrower.animation.paused = true;
    this.ball.sprite.active = false;
    this.sprites = new Bowler[0];
    // The frame counter starts at 1 for the practice throw.
    this.sequence++;
    this.gameState = 101;
    this.cachedFrame = null;
    setCommands(-1);
    this.pressed = true;
    this.released = true;
  }

  /**
   * Advances the in-level state machine by one tick, then updates every game object. The object
   * updates run for any state reached here, including ones without a case.
   */
  private void updateState() {
    if (--this.tickCountdown > 0) {
      return;
    }
    this.tickCountdown = 0;
    switch (this.gameState) {
      case 100:
        this.gameState = 101;
        break;
      // State 101 is the tutorial throw and state 114 the normal one. Both share the aim, spin and
      // power sequence.
      case 101:
        setCommands(3);
        byte phase = this.powerMeter.state;
        // Power-meter phases 2 and 3 hand over to the thrower. They also re-arm firstSound, so the
        // first pin hit in this throw plays sound 3.
        if (phase == 3 || phase == 2) {
          this.thrower.setState((byte)2);
          firstSound = true;
          this.fading = true;
        }
        // In phase 1 the meter's power follows the thrower's aim. Example: aimOffset 0 gives power
        // 64.
        if (phase == 1) {
          this.powerMeter.power = this.thrower.aimOffset + 64;
        }
        // Phase 4 with a paused meter animation starts the throw animation, ends the fading phase
        // and drops the cached frame so the full scene is repainted.
        if (phase == 4 && this.powerMeter.animation.paused) {
          this.powerMeter.animation.paused = false;
          this.thrower.setState((byte)3);
          this.fading = false;
          this.cachedFrame = null;
        }
        // Thrower state 4 releases the ball with the aim, offset, position and swing chosen. Pins
        // in state 1 go back to standing, the meter is switched off, and state 116 rolls the ball.
        if (this.thrower.state == 4) {
          this.ball.setState((byte)2);
          this.ball.launch(this.thrower.aimOffset,
              this.powerMeter.offset,
              this.powerMeter.pos,
              this.powerMeter.swing);
          this.ball.sprite.active = true;
          for (int i = 0; i < 10; i++) {
            if (this.shots[i].state == 1) {
              this.shots[i].setState((byte)4);
            }
          }
          this.powerMeter.setState((byte)0);
          this.gameState = 116;
        }
        break;
      case 103:
        // Shows the welcome box until the counter passes 60, which is 61 ticks or about 7.3 s at
        // 120 ms per tick. A key press skips it through keyPressed.
        setCommands(-1);
        if (++this.stateTicks > 60) {
          this.gameState = 107;
          this.cachedFrame = null;
          this.stateTicks = 0;
        }
        break;
      // Result screen. In a scored game, a level that ended short of its target (or with forceEnd)
      // restarts through 107 after 60 ticks, while a reached target is handled by
      // renderOffscreen's celebration. In the practice run, the game returns to level select after
      // 50 ticks.
      case 106:
        setCommands(-1);
        this.stateTicks++;
        if (!this.released && this.stateTicks > 60
            && (this.scoreBoard.frameScores[9] < pointsRequired[this.level]
            || this.forceEnd)) {
          this.gameState = 107;
        }
        if (this.released && this.stateTicks > 50) {
          this.gameState = 5;
          this.menuDirty = true;
          this.returning = false;
          this.cachedFrame = null;
          System.gc();
          showLoading();
        }
        break;
      // Restarts scoring on the current level and then starts its first frame.
      case 107:
        setCommands(-1);
        this.cachedFrame = null;
        this.sequence = 0;
        this.scoreBoard.reset();
        this.ball.setState((byte)1);
        this.gameState = 108;
        break;
      // Starts a new frame: every pin stands again, the frame number advances, and the first throw
      // is allowed.
      case 108:
        setCommands(-1);
        for (int i = 0; i < 10; i++) {
          this.shots[i].setState((byte)4);
        }
        for (int i = 0; i < 10; i++) {
          this.shots[i].setState((byte)4);
        }
        this.sequence++;
        this.retryAllowed = true;
        this.gameState = 111;
        this.cachedFrame = null;
        this.needsFullRedraw = true;
        break;
      case 109:
        setCommands(-1);
        this.ball.setState((byte)0);
        break;
      // Prepares one throw: Bowlers move, the ball, thrower and meter go back to their start
      // states, standing pins are shown, and the key state is cleared.
      case 111:
        setCommands(-1);
        this.dirty = true;
        activateSprites();
        keyHeld = false;
        this.unlockedCount = 0;
        this.scoreVisible = false;
        this.ball.setState((byte)1);
        this.thrower.setState((byte)1);
        this.powerMeter.setState((byte)1);
        for (int i = 0; i < 10; i++) {
          if (this.shots[i].state == 4) {
            this.shots[i].sprite.active = true;
          }
        }
        this.cachedFrame = null;
        System.gc();
        this.needsFullRedraw = true;
        this.powerMeter.animation.paused = false;
        this.thrower.animation.paused = true;
        this.ball.sprite.active = false;
        this.gameState = 114;
        break;
      // Scores a finished throw. Waiting until tick 5 lets falling pins settle before
      // ShotControllers not in state 4 are counted and sent to state 6. The method then waits for
      // the score board to reach state 2 before choosing the next state.
      case 112:
        setCommands(-1);
        this.stateTicks++;
        if (this.stateTicks >= 5) {
          if (this.stateTicks == 5) {
            for (int i = 0; i < 10; i++) {
              if (this.shots[i].state != 4) {
                this.shots[i].setState((byte)6);
                this.shots[i].sprite.active = true;
                this.unlockedCount++;
              }
            }
            this.needsFullRedraw = true;
            this.scoreBoard.setCursor(this.sequence, this.retryAllowed);
            this.scoreBoard.recordThrow(this.sequence,
                this.retryAllowed,
                this.unlockedCount);
            this.scoreBoard.setState((byte)1);
            this.scoreVisible = true;
            this.overlayDirty = true;
            deactivateSprites();
          }
          // This lets execution continue only when the score board is exactly in state 2.
          if (this.scoreBoard.state == 3 || this.scoreBoard.state != 2) {
            break;
          }
          this.stateTicks = 0;
          // In the practice run, the first scored throw ends the game.
          if (this.released) {
            this.scoreBoard.scoreReady = true;
          }
          if (this.scoreBoard.scoreReady) {
            // Before the check, true means the next level is still closed. Afterwards it stays
            // true only if checkLevelUnlock has just opened it, so the celebration shows once per
            // newly opened level.
            this.unlockedNext = isUnlocked(this.level + 1);
            checkLevelUnlock(this.level, this.scoreBoard.frameScores[9]);
            if (this.unlockedNext && !isUnlocked(this.level + 1)) {
              this.unlockedNext = true;
            } else {
              this.unlockedNext = false;
            }
            // A better score is written to the record store straight away.
            if (this.scoreBoard.frameScores[9] > this.bestScore) {
              storeScore(this.level, this.scoreBoard.frameScores[9]);
              this.bestScore = this.scoreBoard.frameScores[9];
            }
            this.gameState = 106;
            this.stateTicks = 0;
          } else if (this.retryAllowed && this.unlockedCount < 10) {
            this.gameState = 111;
            this.retryAllowed = false;
          } else {
            this.gameState = 108;
          }
          // Pins knocked down this frame stay in state 6, and the rest stand again for the next
          // throw.
          for (int i = 0; i < 10; i++) {
            if (this.shots[i].state != 6) {
              this.shots[i].setState((byte)4);
            }
          }
          this.needsFullRedraw = true;
          this.scoreVisible = false;
        }
        break;
      case 114:
        setCommands(3);
        byte phase114 = this.powerMeter.state;
        if (phase114 == 3 || phase114 == 2) {
          this.thrower.setState((byte)2);
          firstSound = true;
          this.fading = true;
        }
        if (phase114 == 1) {
          this.powerMeter.power = this.thrower.aimOffset + 64;
        }
        if (phase114 == 4 && this.powerMeter.animation.paused) {
          this.powerMeter.animation.paused = false;
          this.thrower.setState((byte)3);
          this.fading = false;
          this.cachedFrame = null;
        }
        if (this.thrower.state == 4) {
          this.ball.setState((byte)2);
          this.ball.launch(this.thrower.aimOffset,
              this.powerMeter.offset,
              this.powerMeter.pos,
              this.powerMeter.swing);
          this.ball.sprite.active = true;
          for (int i = 0; i < 10; i++) {
            if (this.shots[i].state == 1) {
              this.shots[i].setState((byte)4);
            }
          }
          this.powerMeter.setState((byte)0);
          this.gameState = 116;
        }
        // On level 7 the ball rides at the thrower's position. If Bowler 0 reports a hit before
        // release, the throw is ended early and play goes to the rolling state.
        if (this.level == 7) {
          this.ball.screenX = this.thrower.posX + 8;
          this.ball.screenY = 101;
          if (this.sprites[0].checkHit(this.ball)) {
            this.thrower.setState((byte)5);
            this.powerMeter.animation.paused = false;
            this.powerMeter.setState((byte)4);
            this.gameState = 116;
          }
        }
        break;
      // Rolling phase. Ball state 3 checks contact with the pins, ball state 2 checks the Bowlers,
      // and ball state 5 ends the throw, stops the sound effect and moves to scoring.
      case 116:
        if (!this.paused) {
          setCommands(3);
        }
        if (this.ball.state == 3) {
          checkCollisions();
        }
        if (this.ball.state == 2) {
          updateBowlers();
        }
        if (this.ball.state == 5) {
          this.ball.setState((byte)1);
          this.ball.sprite.active = false;
          this.stateTicks = 0;
          this.gameState = 112;
          setCommands(-1);
          playSound(-1, 1);
        }
        break;
      // First entry to a level. Level 9 skips the welcome box, and marking the level cleared means
      // later entries take the shorter path in state 123.
      case 121:
        setCommands(-1);
        this.bestScore = getScore(this.level);
        if (this.level != 9) {
          this.gameState = 103;
        } else {
          this.gameState = 107;
        }
        markCleared(this.level);
        break;
      // Level entry. The ball, meter, score board and pins are switched off, and the next step
      // depends on whether this level was seen before and whether the next level is still closed.
      case 123:
        setCommands(-1);
        this.fading = false;
        this.thrower.setState((byte)0);
        this.ball.setState((byte)0);
        this.ball.sprite.active = false;
        this.ball.impactSprite.active = false;
        this.ball.trailSprite.active = false;
        this.powerMeter.setState((byte)0);
        this.scoreBoard.setState((byte)0);
        for (int i = 0; i < 10; i++) {
          this.shots[i].setState((byte)0);
          this.shots[i].sprite.active = false;
        }
        this.needsFullRedraw = true;
        if (!isCleared(this.level)) {
          this.gameState = 121;
          this.stateTicks = 0;
        } else {
          this.bestScore = getScore(this.level);
          // On a seen level, the welcome box reappears only while the next level is still closed.
          // Otherwise play starts at once.
          if (isUnlocked(this.level + 1)) {
            this.gameState = 103;
            this.stateTicks = 0;
          } else {
            this.gameState = 107;
            this.cachedFrame = null;
          }
        }
        // Sets up a scored game: drawing resumes and released is false.
        this.pressed = true;
        this.released = false;
        break;
      // Leaves the level after the celebration. All objects are reset, the resume option is
      // dropped by clearing sleeping, and level select opens.
      case 124:
        setCommands(-1);
        sleeping = false;
        this.thrower.setState((byte)0);
        this.ball.setState((byte)0);
        this.powerMeter.setState((byte)0);
        this.scoreBoard.setState((byte)0);
        for (int i = 0; i < 10; i++) {
          this.shots[i].setState((byte)0);
        }
        for (int i = 0; i < this.sprites.length; i++) {
          this.sprites[i].setState((byte)0);
        }
        this.needsFullRedraw = true;
        this.gameState = 122;
        openLevelSelect();
        break;
    }
    this.ball.update();
    this.powerMeter.update();
    this.thrower.update();
    for (int i = 0; i < 10; i++) {
      this.shots[i].update();
    }
    for (int i = 0; i < this.sprites.length; i++) {
      this.sprites[i].update();
    }
    this.scoreBoard.update();
  }

  /**
   * Lets each Bowler test the rolling ball for contact.
   */
  private void updateBowlers() {
    for (int i = 0; i < this.sprites.length; i++) {
      this.sprites[i].checkHit(this.ball);
    }
  }

  /**
   * Pins still standing (state 4) are tested against the ball. Each pin just hit (state 2) gets
   * one chance to topple two pins behind it: 0 reaches 1 and 2, 1 reaches 3 and 4, 2 reaches 4 and
   * 5, 3 reaches 6 and 7, 4 reaches 7 and 8, and 5 reaches 8 and 9. Pins 6–9 reach none.
   */
  private void checkCollisions() {
    for (int i = 0; i < 10; i++) {
      byte shotState = this.shots[i].state;
      if (shotState == 4) {
        if (applyHit(this.ball,
            this.shots[i],
            this.powerMeter.swing,
            this.powerMeter.pos)) {
          // Shows the impact effect 17 pixels left of and 12 pixels above the ball's screen
          // position.
          this.ball.trailSprite.setAnimation((byte)1);
          this.ball.trailSprite.posX = (short)(this.ball.screenX - 12 - 5);
          this.ball.trailSprite.posY = (short)(this.ball.screenY - 12);
          this.ball.trailSprite.active = true;
          this.needsFullRedraw = true;
        }
      } else if (shotState == 2) {
        switch (i) {
          case 0:
            applyBounce(this.shots[0],
                this.shots[1],
                true,
                this.powerMeter.swing,
                this.powerMeter.pos);
            applyBounce(this.shots[0],
                this.shots[2],
                false,
                this.powerMeter.swing,
                this.powerMeter.pos);
            break;
          case 1:
            applyBounce(this.shots[1],
                this.shots[3],
                true,
                this.powerMeter.swing,
                this.powerMeter.pos);
            applyBounce(this.shots[1],
                this.shots[4],
                false,
                this.powerMeter.swing,
                this.powerMeter.pos);
            break;
          case 2:
            applyBounce(this.shots[2],
                this.shots[4],
                true,
                this.powerMeter.swing,
                this.powerMeter.pos);
            applyBounce(this.shots[2],
                this.shots[5],
                false,
                this.powerMeter.swing,
                this.powerMeter.pos);
            break;
          case 3:
            applyBounce(this.shots[3],
                this.shots[6],
                true,
                this.powerMeter.swing,
                this.powerMeter.pos);
            applyBounce(this.shots[3],
                this.shots[7],
                false,
                this.powerMeter.swing,
                this.powerMeter.pos);
            break;
          case 4:
            applyBounce(this.shots[4],
                this.shots[7],
                true,
                this.powerMeter.swing,
                this.powerMeter.pos);
            applyBounce(this.shots[4],
                this.shots[8],
                false,
                this.powerMeter.swing,
                this.powerMeter.pos);
            break;
          case 5:
            applyBounce(this.shots[5],
                this.shots[8],
                true,
                this.powerMeter.swing,
                this.powerMeter.pos);
            applyBounce(this.shots[5],
                this.shots[9],
                false,
                this.powerMeter.swing,
                this.powerMeter.pos);
            break;
        }
        // Zeroing shotCount means a later applyBounce from this pin goes ahead only when
        // randomInt(100) returns 0.
        this.shots[i].shotCount = 0;
        this.needsFullRedraw = true;
      }
    }
  }

  /**
   * Runs a pause-box row. 0 resumes the level. 1 leaves it for the title screen while remembering
   * the level. 2 and 3 turn sound on and off. 4 saves and exits.
   */
  private final void onMenuAction(byte action) {
    switch (action) {
      case 0:
        this.paused = false;
        this.hidden = false;
        // pressed is restored so renderOffscreen draws the level again, and dirty forces a full
        // blit over the pause box.
        this.pressed = true;
        this.dirty = true;
        break;
      case 1:
        this.paused = false;
        this.hidden = false;
        sleeping = true;
        // The level graphics are dropped to make room for the title images. The option list is
        // rebuilt with the resume entry, because sleeping is now true.
        savedLevel = this.level;
        this.background = null;
        this.levelOverlay = null;
        this.cachedFrame = null;
        System.gc();
        setOptionsStartLabels();
        buildOptions();
        this.menuCursor = 0;
        loadTitleImages(-1);
        enterMenu();
        break;
      case 2:
        settings[0] = 1;
        updateMenuIcon();
        buildOptions();
        playSound(16, 1);
        break;
      case 3:
        settings[0] = 0;
        buildOptions();
        updateMenuIcon();
        break;
      case 4:
        saveRecords();
        this.paused = false;
        this.hidden = false;
        this.nextScreen = 125;
        break;
    }
  }

  public final void updateMenuIcon() {
    if (settings[0] == 0) {
      this.menuActions[2] = 2;
    } else {
      this.menuActions[2] = 3;
    }
  }

  /**
   * The game thread. Each pass renders, waits for the paint, applies a pending resume and any
   * visibility pause, consumes nextScreen, and ticks the level logic unless a menu screen or the
   * pause box is up. The loop ends when gameState becomes 125 or on any exception, and the MIDlet
   * is then destroyed.
   */
  public final void run() {
    this.backBuffer = Image.createImage(128, 127);
    this.overlayBuffer = Image.createImage(128, 40);
    this.transitionPending = false;
    loadGame();
    try {
      while (this.gameState != 125) {
        long frameStart = System.currentTimeMillis();
        renderOffscreen(this.backBuffer.getGraphics());
        repaint();
        // serviceRepaints blocks until paint has copied the frame, so the logic below never
        // changes state in the middle of a draw.
        serviceRepaints();
        if (this.transitionPending) {
          this.gameState = this.pausedState;
          this.transitionPending = false;
          // Resuming into an aiming phase (meter phase 2 or 3) needs the same full repaint as a
          // fade, and the meter is told which of its parts to redraw.
          int pending = 0;
          if ((this.gameState == 114 || this.gameState == 101)
              && (this.powerMeter.state == 3
              || this.powerMeter.state == 2)) {
            pending = 1;
          }
          if (this.fading || pending != 0) {
            this.cachedFrame = null;
            this.dirty = true;
            this.overlayDirty = true;
            if (this.powerMeter.state == 2) {
              this.powerMeter.redrawPins = true;
            }
            if (this.powerMeter.state == 3) {
              this.powerMeter.redrawAll = true;
            }
          }
        }
        // hideNotify only sets the flag, and the pause itself is applied here on the loop thread.
        if (this.hidden) {
          pauseGame();
          this.hidden = false;
        }
        switch (this.nextScreen) {
          case 1:
            enterMenu();
            break;
          case 2:
            enterOptions();
            break;
          case 122:
            break;
          case 125:
            drawExitScreen(this.backBuffer.getGraphics());
            repaint();
            serviceRepaints();
            this.gameState = 125;
            break;
          default:
            this.gameState = this.nextScreen;
            break;
        }
        this.nextScreen = 122;
        // Menu screens 0–5 and the exit state 125 have no tick logic.
        if (this.gameState != 0 && this.gameState != 1
            && this.gameState != 2 && this.gameState != 5
            && this.gameState != 3 && this.gameState != 125
            && this.gameState != 4 && !this.paused) {
          updateState();
        }
        long frameEnd = System.currentTimeMillis();
        // Keeps the loop near 120 ms per pass. Example: a 30 ms frame sleeps 90 ms, and a frame
        // slower than 120 ms does not sleep.
        if (frameEnd - frameStart < 120) {
          Thread.sleep(120 - (frameEnd - frameStart));
        }
      }
    } catch (Exception e) {
    }
    Bowling.instance.destroyApp(true);
  }

  /**
   * The pause box is drawn into the back buffer itself. pauseGame clears pressed, so
   * renderOffscreen stops drawing the level and the box stays on screen. last is 3 for the four
   * pause rows.
   */
  public final void paint(Graphics graphics) {
    if (this.paused) {
      drawChoiceBox(this.backBuffer.getGraphics(),
          "Paused",
          this.menuCursor,
          3,
          UiText.pauseMenuItems,
          this.menuActions);
    }
    graphics.drawImage(this.backBuffer, 0, 0, 0);
  }

  /**
   * Draws a white 2×2 square at (x - x0, y - y0). It resets the clip to the whole screen, so any
   * clip the caller set no longer applies afterwards.
   */
  private final void drawDot(Graphics graphics, int x0, int y0, int x, int y) {
    graphics.setClip(0, 0, 128, 127);
    graphics.setColor(-1);
    graphics.fillRect(x - x0, y - y0, 2, 2);
  }

  /**
   * Three lines form a small upward triangle, 1, 2·step+1 and 4·step+1 pixels wide. Example: x 59,
   * step 2 gives a tip at 63, then 61–65, then 59–67.
   */
  private final void drawChevronUp(Graphics graphics, int x, int y, int step) {
    graphics.drawLine(x + 2 * step, y, x + 2 * step, y);
    graphics.drawLine(x + 1 * step, y + 1, x + 3 * step, y + 1);
    graphics.drawLine(x, y + 2, x + 4 * step, y + 2);
  }

  /**
   * The same triangle as drawChevronUp, flipped so the tip is on the bottom row.
   */
  private final void drawChevronDown(Graphics graphics, int x, int y, int step) {
    graphics.drawLine(x + 2 * step, y + 2, x + 2 * step, y + 2);
    graphics.drawLine(x + 1 * step, y + 1, x + 3 * step, y + 1);
    graphics.drawLine(x, y, x + 4 * step, y);
  }

  /**
   * Runs on the UI thread. A key on the result screen only speeds it up. In menus, cursor and fire
   * keys move or pick. While paused, keys drive the pause box. In play, keys set keyMask and
   * keyHeld for the game objects.
   */
  protected final void keyPressed(int keyCode) {
    if (this.gameState == 106) {
      // The next update raises the counter to 61, which passes both the 60-tick and 50-tick checks
      // of state 106.
      this.stateTicks = 60;
      return;
    }
    int gameAction = getGameAction(keyCode);
    // On menu screens, keys 4 and 6 are kept as their own codes, which match no case below, so
    // they do nothing even on devices that map them to LEFT or RIGHT. Key 5 reaches the fire case
    // either way.
    if (this.gameState == 1 || this.gameState == 2 || this.gameState == 5
        || this.gameState == 3 || this.gameState == 4) {
      switch (keyCode) {
        case KEY_NUM4:
          gameAction = KEY_NUM4;
          break;
        case KEY_NUM5:
          gameAction = KEY_NUM5;
          break;
        case KEY_NUM6:
          gameAction = KEY_NUM6;
          break;
        default:
          break;
      }
    }
    switch (gameAction) {
      case UP:
      case LEFT:
        if (this.gameState == 2) {
          this.menuIndex--;
          if (this.menuIndex < 0) {
            this.menuIndex = this.optionCount - 1;
          }
        } else if (this.gameState == 5) {
          levelSelect--;
          if (levelSelect < 0) {
            levelSelect = 0;
          }
          // The soft keys follow the highlighted level: Back only for a closed level (1), and OK
          // with Back for a playable one (0).
          if (isUnlocked(levelSelect - 1)) {
            setCommands(1);
          } else {
            setCommands(0);
          }
        } else if (this.gameState == 3) {
          this.creditPage--;
          if (this.creditPage < 0) {
            this.creditPage = 0;
          }
        } else if (this.gameState == 4) {
          this.page--;
          if (this.page < 0) {
            this.page = 0;
          }
        }
        this.inputPending = true;
        break;
      case RIGHT:
      case DOWN:
        if (this.gameState == 2) {
          this.menuIndex++;
          if (this.menuIndex >= this.optionCount) {
            this.menuIndex = 0;
          }
        } else if (this.gameState == 5) {
          levelSelect++;
          if (levelSelect >= 11) {
            levelSelect = 10;
          }
          if (isUnlocked(levelSelect - 1)) {
            setCommands(1);
          } else {
            setCommands(0);
          }
        } else if (this.gameState == 3) {
          this.creditPage++;
          if (this.creditPage > 2) {
            this.creditPage = 2;
          }
        } else if (this.gameState == 4) {
          this.page++;
          if (this.page > 1) {
            this.page = 1;
          }
        }
        this.inputPending = true;
        break;
      // On splash, fire opens the options. On level select, a playable entry shows the loading
      // screen and sets returning so drawLevelSelect stops drawing over it. menuIndex 0 then
      // selects menuList[0], which buildOptions sets to 4, so the dispatch below starts the level.
      case FIRE:
      case KEY_NUM5:
        if (this.gameState == 1) {
          enterOptions();
          return;
        }
        if (this.gameState == 5) {
          if (!isUnlocked(levelSelect - 1)) {
            this.menuIndex = 0;
            this.menuDirty = true;
            this.cachedFrame = null;
            this.returning = true;
            showLoading();
          }
        }
        // A closed level is not dispatched, so fire does nothing there.
        if ((this.gameState == 1 || this.gameState == 2
            || this.gameState == 5 && !isUnlocked(levelSelect - 1)
            || this.gameState == 3 || this.gameState == 4)
            && this.menuList != null) {
          onCommand(this.menuList[this.menuIndex]);
        }
        break;
      default:
        break;
    }
    // While paused, up and down wrap the cursor over rows 0–3. Fire, key 5 or the raw soft-key
    // codes -6 and -7 run the selected row. The return keeps these keys out of play.
    if (this.paused) {
      if (keyCode == KEY_NUM5) {
        gameAction = FIRE;
      }
      switch (gameAction) {
        case UP:
          this.menuCursor--;
          if (this.menuCursor < 0) {
            this.menuCursor = 3;
          }
          playSound(10, 1);
          repaint();
          break;
        case DOWN:
          this.menuCursor++;
          if (this.menuCursor > 3) {
            this.menuCursor = 0;
          }
          playSound(10, 1);
          repaint();
          break;
        case FIRE:
          playSound(16, 1);
          if (this.menuActions != null) {
            onMenuAction(this.menuActions[this.menuCursor]);
          }
          repaint();
          break;
        default:
          if (keyCode != -7 && keyCode != -6) {
            break;
          }
          playSound(16, 1);
          if (this.menuActions != null) {
            onMenuAction(this.menuActions[this.menuCursor]);
          }
          break;
      }
      return;
    }
    // Any key skips the welcome box.
    if (this.gameState == 103) {
      this.gameState = 107;
      this.stateTicks = 0;
      return;
    }
    if (this.gameState == 106) {
      if (this.level < 9 && this.stateTicks >= 48
          || this.level == 9 && this.stateTicks >= 56) {
        this.gameState = 124;
        this.sleeping = false;
      }
      return;
    }
    // Key 5 counts only during a throw. The codes -5, -4 and -3 are handled like keys 5, 6 and 4.
    // The first 4 or 6 press in an active level hides the tutorial text.
    this.keyMask = 0;
    switch (keyCode) {
      case -5:
      case KEY_NUM5:
        if (this.gameState == 114 || this.gameState == 101) {
          this.keyMask = 1;
          break;
        }
        break;
      case -4:
      case KEY_NUM6:
        this.keyMask = 8;
        break;
      case -3:
      case KEY_NUM4:
        this.keyMask = 4;
        break;
    }
    if ((this.keyMask == 4 || this.keyMask == 8) && levelActive
        && tutorialShown) {
      tutorialShown = false;
    }
    this.keyHeld = true;
  }

  /**
   * Releasing key 5 clears the mask only in the tutorial state. Releasing 4 or 6 leaves that key's
   * direction bit set, and any other key clears the mask.
   */
  protected final void keyReleased(int keyCode) {
    switch (keyCode) {
      case -5:
      case KEY_NUM5:
        if (this.gameState == 101) {
          this.keyMask = 0;
        }
        break;
      case -4:
      case KEY_NUM6:
        this.keyMask = 8;
        break;
      case -3:
      case KEY_NUM4:
        this.keyMask = 4;
        break;
      default:
        this.keyMask = 0;
        break;
    }
    this.keyHeld = false;
  }

  /**
   * Frees the level graphics, loads every title image (mode 1), stops in-level drawing and opens
   * level select. The loading screen is shown at once, because the full redraw follows on a later
   * frame.
   */
  public final void openLevelSelect() {
    this.background = null;
    this.levelOverlay = null;
    System.gc();
    loadTitleImages(1);
    this.pressed = false;
    setOptionsStartLabels();
    buildOptions();
    this.gameState = 5;
    this.returning = false;
    this.menuDirty = true;
    showLoading();
  }

  /**
   * Builds, realizes and prefetches the three MIDI players for ids 11, 16 and 3, so their first
   * start is quick. A failure leaves that player and later ones null, and playSound then builds
   * them on demand.
   */
  private static final void loadMusic() {
    try {
      String path = "/11";
      InputStream stream = path.getClass().getResourceAsStream(path);
      introMusic = Manager.createPlayer(stream, "audio/midi");
      introMusic.addPlayerListener(Bowling.game);
      introMusic.realize();
      introMusic.setLoopCount(1);
      introMusic.prefetch();
      stream.close();
      String path1 = "/16";
      InputStream stream1 = path1.getClass().getResourceAsStream(path1);
      levelMusic = Manager.createPlayer(stream1, "audio/midi");
      levelMusic.addPlayerListener(Bowling.game);
      levelMusic.realize();
      levelMusic.setLoopCount(1);
      levelMusic.prefetch();
      stream1.close();
      String path2 = "/3";
      InputStream stream2 = path2.getClass().getResourceAsStream(path2);
      endMusic = Manager.createPlayer(stream2, "audio/midi");
      endMusic.addPlayerListener(Bowling.game);
      endMusic.realize();
      endMusic.setLoopCount(1);
      endMusic.prefetch();
      stream2.close();
    } catch (Exception e) {
    }
  }

  /**
   * Plays sound id with the given loop count unless sound is off. Ids 11, 16 and 3 reuse their
   * cached players when these are still prefetched and are rebuilt otherwise. Other ids load a new
   * sfxPlayer each call from resource "/" + id, so 10 loads "/10". Id -1 stops and releases
   * sfxPlayer.
   */
  static final void playSound(int id, int loops) {
    if (settings[0] == 0) {
      return;
    }
    if (id == -1) {
      if (sfxPlayer != null) {
        try {
          sfxPlayer.stop();
          sfxPlayer.deallocate();
          sfxPlayer.close();
          sfxPlayer = null;
          System.gc();
        } catch (Exception e) {
        }
      }
      soundPlaying = false;
      return;
    }
    soundPlaying = true;
    try {
      if (id == 11) {
        // A prefetched player is started again as it is. A player in any other state is released
        // and rebuilt from its resource.
        if (introMusic != null && introMusic.getState() != Player.PREFETCHED) {
          introMusic.deallocate();
          introMusic.close();
          introMusic = null;
          System.gc();
        }
        if (introMusic == null) {
          String path = "/11";
          InputStream stream = path.getClass().getResourceAsStream(path);
          introMusic = Manager.createPlayer(stream, "audio/midi");
          introMusic.addPlayerListener(Bowling.game);
          introMusic.setLoopCount(1);
          introMusic.prefetch();
          stream.close();
        }
        if (introMusic != null) {
          introMusic.start();
        }
      } else if (id == 16) {
        if (levelMusic != null && levelMusic.getState() != Player.PREFETCHED) {
          levelMusic.deallocate();
          levelMusic.close();
          levelMusic = null;
          System.gc();
        }
        if (levelMusic == null) {
          String path = "/16";
          InputStream stream = path.getClass().getResourceAsStream(path);
          levelMusic = Manager.createPlayer(stream, "audio/midi");
          levelMusic.addPlayerListener(Bowling.game);
          levelMusic.setLoopCount(1);
          levelMusic.prefetch();
          stream.close();
        }
        if (levelMusic != null) {
          levelMusic.start();
        }
      } else if (id == 3) {
        if (endMusic != null && endMusic.getState() != Player.PREFETCHED) {
          endMusic.deallocate();
          endMusic.close();
          endMusic = null;
          System.gc();
        }
        if (endMusic == null) {
          String path = "/3";
          InputStream stream = path.getClass().getResourceAsStream(path);
          endMusic = Manager.createPlayer(stream, "audio/midi");
          endMusic.addPlayerListener(Bowling.game);
          endMusic.setLoopCount(1);
          endMusic.prefetch();
          stream.close();
        }
        if (endMusic != null) {
          endMusic.start();
        }
      } else {
        if (sfxPlayer != null && sfxPlayer.getState() != Player.PREFETCHED) {
          sfxPlayer.deallocate();
          sfxPlayer.close();
          sfxPlayer = null;
          System.gc();
        }
        String path = "/".concat(String.valueOf(id));
        InputStream stream = path.getClass().getResourceAsStream(path);
        sfxPlayer = Manager.createPlayer(stream, "audio/midi");
        sfxPlayer.addPlayerListener(Bowling.game);
        // Only one-off effects use the loops argument, while the three cached players are set to
        // play once.
        sfxPlayer.setLoopCount(loops);
        sfxPlayer.prefetch();
        sfxPlayer.start();
        stream.close();
      }
    } catch (Exception e) {
    }
  }

  public final void readLevelData(InputStream stream) {
    DataInputStream in = new DataInputStream(stream);
    try {
      // The count byte includes the logo record that is read after the loop, hence the decrement.
      // Each entry holds columns, frameHeights, widths, animationCounts, the sequence lengths, the
      // frame and delay sequences, one ignored byte, a size stored low byte first, and the image
      // bytes. Counts and lengths are signed bytes, so each must be 0–127. Otherwise allocation
      // throws and the rest of the stream is abandoned.
      this.count = (byte) stream.read();
      this.count--;
      this.animationCounts = new byte[this.count];
      this.columns = new byte[this.count];
      this.frameHeights = new byte[this.count];
      this.widths = new byte[this.count];
      this.sequenceLengths = new byte[this.count][];
      this.frameSequences = new byte[this.count][][];
      this.frameDelays = new byte[this.count][][];
      this.frameImages = new Image[this.count];
      for (byte i = 0; i < this.count; i++) {
        this.columns[i] = (byte) stream.read();
        this.frameHeights[i] = (byte) stream.read();
        this.widths[i] = (byte) stream.read();
        this.animationCounts[i] = (byte) stream.read();
        this.sequenceLengths[i] = new byte[this.animationCounts[i]];
        in.readFully(this.sequenceLengths[i], 0, this.animationCounts[i]);
        this.frameSequences[i] = new byte[this.animationCounts[i]][];
        for (byte j = 0; j < this.animationCounts[i]; j++) {
          this.frameSequences[i][j] = new byte[this.sequenceLengths[i][j]];
          in.readFully(this.frameSequences[i][j], 0, this.sequenceLengths[i][j]);
        }
        this.frameDelays[i] = new byte[this.animationCounts[i]][];
        for (byte j = 0; j < this.animationCounts[i]; j++) {
          this.frameDelays[i][j] = new byte[this.sequenceLengths[i][j]];
          in.readFully(this.frameDelays[i][j], 0, this.sequenceLengths[i][j]);
        }
        stream.read();
        // The size is two bytes stored low byte first, each made unsigned. Example: low -16 and
        // high 1 give 240 + 256 = 496, and a high byte of -1 adds 255 << 8 = 65280.
        byte sizeLo = (byte) stream.read();
        int sizeLoU;
        if (sizeLo < 0) {
          sizeLoU = sizeLo + 256;
        } else {
          sizeLoU = sizeLo;
        }
        byte sizeHi = (byte) stream.read();
        int size;
        if (sizeHi < 0) {
          size = sizeLoU + (256 + sizeHi << 8);
        } else {
          size = sizeLoU + (sizeHi << 8);
        }
        byte[] data = new byte[size];
        in.readFully(data, 0, size);
        try {
          // Entry 2's bytes are still read to keep the stream aligned, but no image is made for
          // them, so frameImages[2] stays null.
          if (i != 2) {
            this.frameImages[i] = Image.createImage(data, 0, size);
          }
        } catch (Exception e) {
        }
      }
      // The logo record that closes the stream is a two-byte length stored low byte first,
      // followed by the image bytes.
      byte[] data = new byte[2];
      in.readFully(data);
      short len = makeShort(data[1], data[0]);
      byte[] bigData = new byte[len];
      in.readFully(bigData);
      this.logoImage = Image.createImage(bigData, 0, len);
    } catch (Exception e) {
    }
  }

  /**
   * Sets defaults first: level 0 open, scores zero, sound on and nothing cleared. It then loads
   * records 1–4 from store "rec", or creates them from the defaults on a first run. The ids come
   * from the order of the four addRecord calls. Any failure leaves the defaults in memory.
   */
  public static final void loadRecords() {
    levelLocked[0] = 1;
    for (int i = 1; i < 10; i++) {
      levelLocked[i] = 0;
    }
    for (int i = 0; i < 20; i++) {
      levelProgress[i] = 0;
    }
    settings[0] = 1;
    for (int i = 1; i < 2; i++) {
      settings[i] = 0;
    }
    for (int i = 0; i < 10; i++) {
      levelCleared[i] = 0;
    }
    try {
      recordStore = RecordStore.openRecordStore("rec", true);
      if (recordStore.getNumRecords() > 0) {
        recordStore.getRecord(1, levelLocked, 0);
        recordStore.getRecord(2, levelProgress, 0);
        recordStore.getRecord(3, settings, 0);
        recordStore.getRecord(4, levelCleared, 0);
      } else {
        recordStore.addRecord(levelLocked, 0, 10);
        recordStore.addRecord(levelProgress, 0, 20);
        recordStore.addRecord(settings, 0, 2);
        recordStore.addRecord(levelCleared, 0, 10);
      }
      recordStore.closeRecordStore();
    } catch (Exception e) {
    }
  }

  /**
   * Overwrites records 1–4 from the arrays. Errors are ignored, so an unsaved change lives only in
   * memory.
   */
  public static final void saveRecords() {
    try {
      recordStore = RecordStore.openRecordStore("rec", true);
      recordStore.setRecord(1, levelLocked, 0, 10);
      recordStore.setRecord(2, levelProgress, 0, 20);
      recordStore.setRecord(3, settings, 0, 2);
      recordStore.setRecord(4, levelCleared, 0, 10);
      recordStore.closeRecordStore();
    } catch (Exception e) {
    }
  }

  /**
   * Levels above 9 count as not cleared.
   */
  public static final boolean isCleared(int level) {
    if (level > 9) {
      return false;
    }
    return levelCleared[level] == 1;
  }

  public static final void markCleared(int level) {
    if (level > 9) {
      return;
    }
    levelCleared[level] = 1;
  }

  /**
   * Returns true only for entries still 0, which marks a closed level. Out-of-range values return
   * false, so levelSelect 0 gives isUnlocked(-1) false and the practice entry counts as playable.
   */
  public static final boolean isUnlocked(int level) {
    if (level >= 0 && level <= 9) {
      return levelLocked[level] == 0;
    }
    return false;
  }

  /**
   * Saves records only when the entry actually changes from closed to open.
   */
  public static final void unlockLevel(int level) {
    if (levelLocked[level] == 1) {
      return;
    }
    levelLocked[level] = 1;
    saveRecords();
  }

  /**
   * Joins the two stored bytes, high byte first. Example: bytes 0 and -106 give -106 + 256 = 150.
   */
  public static final int getScore(int level) {
    return makeShort(levelProgress[2 * level], levelProgress[2 * level + 1]);
  }

  /**
   * Example: score 300 stores 1 and 44 (256 + 44) and saves at once.
   */
  public static final void storeScore(int level, int score) {
    int idx = level;
    levelProgress[2 * idx + 1] = (byte)(score & 255);
    levelProgress[2 * idx] = (byte)(score >> 8 & 255);
    saveRecords();
  }

  /**
   * Example: a level 0 score of 125 reaches the 120 target and opens level 1.
   */
  public static final void checkLevelUnlock(int level, int score) {
    if (level == 9) {
      return;
    }
    if (score >= pointsRequired[level] || Bowling.game.bonusUnlocked) {
      unlockLevel(level + 1);
    }
  }

  // Fixed-point arithmetic with 12 fractional bits.
  public static final int fixedMul(int a, int b) {
    return (int)(((long)a * b) >> 12);
  }

  /**
   * Example: fixedDiv(4096, 8192) gives 2048, which is 1/2. b equal to 0 throws
   * ArithmeticException.
   */
  public static final int fixedDiv(int a, int b) {
    return (int)(((long)a << 12) / b);
  }

  /**
   * Runs Newton's method on the raw integer and stops once a step is within ±1. Because the raw
   * value is x·4096, its square root is √x·64, and the shift by 6 turns that into √x in fixed
   * point. Example: 16384 (4.0) converges to 128 and returns 8192 (2.0). The zero check avoids a
   * zero starting guess.
   */
  public static final int sqrtFixed(int value) {
    if (value == 0) {
      return 0;
    }
    int root = value / 2;
    int delta;
    do {
      delta = (value / root - root) / 2;
      root += delta;
    } while (delta > 1 || delta < -1);
    return root << 6;
  }

  // Stores both roots in projX and projY.
  public static final boolean solveQuadratic(int a, int b, int c) {
    // 16384 is 4.0 and 8192 is 2.0, so this computes b² - 4ac and roots (-b ∓ √disc)/(2a).
    // Example: a 4096, b -12288, c 8192 (1, -3, 2) give projX 4096 and projY 8192 (1.0 and 2.0). A
    // negative discriminant returns false and leaves both outputs unchanged.
    int term = fixedMul(fixedMul(a, c), 16384);
    int disc = fixedMul(b, b) - term;
    if (disc < 0) {
      return false;
    }
    int root = sqrtFixed(disc);
    int scaled = fixedMul(8192, a);
    projX = -b;
    projY = -b;
    projX -= root;
    projY += root;
    projX = fixedDiv(projX, scaled);
    projY = fixedDiv(projY, scaled);
    return true;
  }

  /**
   * Solves |t·(x1,y1) - (x2,y2)|² = r² for t, using -8192 (-2.0) for the middle coefficient. A hit
   * is accepted when the smaller root lies from -2.0 to 10.0. projX and projY then hold the offset
   * from the contact point on the ball's path to the target point.
   */
  public static final boolean hitTest(int x1, int y1, int x2, int y2, int r) {
    int sqA = fixedMul(x1, x1);
    int sqB = fixedMul(y1, y1);
    int sqC = fixedMul(x2, x2);
    int sqD = fixedMul(y2, y2);
    int crossA = fixedMul(x1, x2);
    int crossB = fixedMul(y1, y2);
    int sqR = fixedMul(r, r);
    if (!solveQuadratic(sqA + sqB, fixedMul(-8192, crossA + crossB),
        sqC + sqD - sqR)) {
      return false;
    }
    if (projX <= 40960 && projX >= -8192) {
      projY = fixedMul(y1, projX);
      projX = fixedMul(x1, projX);
      projX = x2 - projX;
      projY = y2 - projY;
      return true;
    }
    return false;
  }

  /**
   * Tests only pins within 60.0 units (245760) of the ball on both axes. The ratio of the contact
   * offset chooses one of five bands split at ±2.0 and ±0.5. Each band sets the pin's two modes
   * and a knock-on chance in shotCount, and moves its position by 30.0 units (122880) in that
   * direction.
   */
  public static final boolean applyHit(Ball ball, ShotController shot,
      short swing, short pos) {
    int dx = shot.shotX - ball.posX2;
    int dy = shot.shotY - ball.posY2;
    int accel = ball.accel;
    int speed = ball.speed;
    if (dx <= 245760 && dx >= -245760
        && dy <= 245760 && dy >= -245760) {
      if (!hitTest(accel, speed, dx, dy, 88747)) {
        return false;
      }
      if (firstSound) {
        playSound(3, 1);
        firstSound = false;
      }
      int angle = fixedDiv(projX, projY);
      shot.setState((byte)2);
      if (angle < -8192) {
        shot.curveMode = 4;
        shot.spinMode = 4;
        shot.shotCount = 30;
        // Both branches add 3·|pos|. Example: pos -4 gives 30 + 12 = 42.
        if (pos < 0) {
          shot.shotCount = shot.shotCount - (3 * pos);
        } else {
          shot.shotCount = shot.shotCount + (3 * pos);
        }
        shot.shotX = shot.shotX - 122880;
      } else if (angle < -2048) {
        shot.curveMode = 4;
        shot.spinMode = 2;
        shot.shotCount = 89 + swing;
        shot.shotX = shot.shotX - 122880;
        shot.shotY = shot.shotY + 122880;
      } else if (angle < 2048) {
        // A nearly straight hit picks either curve mode at random.
        if (randomInt(2) == 1) {
          shot.curveMode = 4;
        } else {
          shot.curveMode = 3;
        }
        shot.spinMode = 0;
        shot.shotCount = 50 + 2 * swing;
        shot.shotY = shot.shotY + 122880;
      } else if (angle < 8192) {
        shot.curveMode = 3;
        shot.spinMode = 1;
        shot.shotCount = 89 + swing;
        shot.shotX = shot.shotX + 122880;
        shot.shotY = shot.shotY + 122880;
      } else {
        shot.curveMode = 4;
        shot.spinMode = 3;
        shot.shotCount = 30;
        if (pos > 0) {
          shot.shotCount = shot.shotCount + (3 * pos);
        } else {
          shot.shotCount = shot.shotCount - (3 * pos);
        }
        shot.shotX = shot.shotX + 122880;
      }
      ball.spin = 0;
      return true;
    }
    return false;
  }

  /**
   * Topples dst only if it is still standing and randomInt(100) is at most src.shotCount, so a
   * shotCount of 60 passes 61 times in 100. Spin mode 0 reaches both neighbours, modes 1 and 3
   * only the one passed with left false, and modes 2 and 4 only the one passed with left true.
   * Each step lowers the chance by 40 to 50, so it fades across the rack.
   */
  public static final void applyBounce(ShotController src, ShotController dst,
      boolean left, short swing, short pos) {
    if (dst.state != 4) {
      return;
    }
    if (randomInt(100) > src.shotCount) {
      return;
    }
    switch (src.spinMode) {
      case 0:
        if (left) {
          dst.spinMode = 2;
          // Example: src shotCount 70, pos 5 and swing 2 give 70 - 40 = 30, plus 10 for pos, plus
          // 6 for swing at the end, so 46.
          dst.shotCount = src.shotCount - 40;
          if (pos < 0) {
            dst.shotCount = dst.shotCount - (2 * pos);
          } else {
            dst.shotCount = dst.shotCount + (2 * pos);
          }
          dst.curveMode = 3;
          dst.shotX = dst.shotX - 61440;
          dst.shotY = dst.shotY + 61440;
          break;
        }
        dst.spinMode = 1;
        dst.shotCount = src.shotCount - 40;
        if (pos > 0) {
          dst.shotCount = dst.shotCount + (2 * pos);
        } else {
          dst.shotCount = dst.shotCount - (2 * pos);
        }
        dst.curveMode = 4;
        dst.shotX = dst.shotX + 61440;
        dst.shotY = dst.shotY + 61440;
        break;
      case 1:
        if (left) {
          return;
        }
        dst.spinMode = 1;
        dst.shotCount = src.shotCount - 45;
        if (pos > 0) {
          dst.shotCount = dst.shotCount + (3 * pos);
        } else {
          dst.shotCount = dst.shotCount - (3 * pos);
        }
        dst.curveMode = 3;
        dst.shotX = dst.shotX + 61440;
        dst.shotY = dst.shotY + -61440;
        break;
      case 2:
        if (!left) {
          return;
        }
        dst.spinMode = 2;
        dst.shotCount = src.shotCount - 45;
        if (pos < 0) {
          dst.shotCount = dst.shotCount - (3 * pos);
        } else {
          dst.shotCount = dst.shotCount + (3 * pos);
        }
        dst.curveMode = 4;
        dst.shotX = dst.shotX - 61440;
        dst.shotY = dst.shotY + 61440;
        break;
      case 3:
        if (left) {
          return;
        }
        dst.spinMode = 1;
        dst.shotCount = src.shotCount - 50;
        dst.curveMode = 3;
        dst.shotX = dst.shotX + 61440;
        dst.shotY = dst.shotY + 61440;
        break;
      case 4:
        if (!left) {
          return;
        }
        dst.spinMode = 2;
        dst.shotCount = src.shotCount - 50;
        dst.curveMode = 3;
        dst.shotX = dst.shotX - 61440;
        dst.shotY = dst.shotY + 61440;
        break;
    }
    dst.shotCount = dst.shotCount + 3 * swing;
    dst.setState((byte)2);
  }

  /**
   * Maps laneX and laneDepth to screenX and screenY. Greater depth raises rise and narrows the
   * horizontal offset.
   */
  public static final void computeOffsets() {
    // (v + 2048) & -4096 rounds a fixed-point value to the nearest whole unit before >> 12.
    // Example: laneDepth 1000.0 (4096000) gives a ratio of 0.5, so rise = 77.0 and screenY = 77 -
    // 77 + 42 = 42. screenX is centred on 64.
    int adjusted = laneDepth + 4096000;
    int rise = fixedMul(fixedDiv(laneDepth, adjusted), 630784);
    int offsetX = fixedMul(fixedDiv(fixedMul(405504 - rise, laneX),
        fixedMul(405504, 487424)), 548864);
    offsetX = offsetX + 2048 & -4096;
    screenY = (short)((315392 - (rise + 2048 & -4096)) >> 12);
    screenY = screenY + 42;
    screenX = (short)(offsetX >> 12);
    screenX = screenX + 64;
  }

  /**
   * Returns 0 to bound - 1 from the magnitude of a random int. A bound of 0 throws
   * ArithmeticException.
   */
  public static final int randomInt(int bound) {
    int value = random.nextInt();
    if (value < 0) {
      value = -value;
    }
    return value % bound;
  }

  public static final int randomRange(int from, int to) {
    // The bounds may come in either order; both can be drawn.
    return Math.min(from, to) + randomInt(Math.abs(to - from) + 1);
  }

  /**
   * lo is sign-extended when added, so 256 is added back when it is negative. Example: hi 1 and lo
   * -1 give 256 - 1 + 256 = 511.
   */
  public static final short makeShort(byte hi, byte lo) {
    short result = (short)((hi << 8) + lo);
    if (lo < 0) {
      result = (short)(result + 256);
    }
    return result;
  }

  /**
   * Draws the current state into the back buffer. In-level states draw only while pressed is set,
   * and they cover the result screens, the game scene, the tutorial and the welcome box. Menu
   * states 0–5 dispatch to their own screens and set the matching soft keys.
   */
  protected final void renderOffscreen(Graphics graphics) {
    if (this.rendering) {
      return;
    }
    this.rendering = true;
    if (this.gameState != 0 && this.gameState != 1 && this.gameState != 2
        && this.gameState != 5 && this.gameState != 3
        && this.gameState != 4) {
      try {
        if (!this.pressed) {
          this.rendering = false;
          return;
        }
        if (this.gameState == 124) {
          this.rendering = false;
          setCommands(-1);
          return;
        }
        if (this.gameState == 106) {
          setCommands(-1);
          if (!this.released) {
            try {
              // The celebration shows when the target was met and the next level has just opened,
              // on level 9, or when bonusUnlocked is set.
              if ((this.scoreBoard.frameScores[9] >= pointsRequired[this.level]
                  && this.unlockedNext)
                  || this.level == 9 || this.bonusUnlocked) {
                this.background = null;
                System.gc();
                // The first tick clears the screen and plays the fanfare. Later ticks clear only
                // the 40-row text band.
                if (this.stateTicks == 0) {
                  playSound(18, 1);
                }
                graphics.setClip(0, 0, 128, 127);
                graphics.setColor(0);
                if (this.stateTicks == 0) {
                  graphics.fillRect(0, 0, 128, 127);
                } else {
                  graphics.fillRect(0, 40, 128, 40);
                }
                graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
                    Font.SIZE_LARGE));
                graphics.setColor(255, 255, 255);
                String text;
                if (this.level == 9) {
                  text = "Congratulations";
                } else {
                  text = "Level unlocked";
                }
                // Subtraction binds tighter than the shift, so this centres the text: (128 -
                // width) / 2.
                int x = 128 - graphics.getFont().stringWidth(text) >> 1;
                for (int i = 0; i < text.length(); i++) {
                  int y = 55
                      + (this.sineTable[(this.stateTicks + i) % 16] >> 4);
                  graphics.drawString(text.substring(i, i + 1), x, y, 20);
                  x += graphics.getFont().substringWidth(text, i, 1);
                }
                // After 48 ticks (56 on level 9) this leaves for level select.
                if (this.level < 9 && this.stateTicks >= 48
                    || this.level == 9 && this.stateTicks >= 56) {
                  this.gameState = 124;
                  this.sleeping = false;
                  openLevelSelect();
                }
              } else if (this.scoreBoard.frameScores[9]
                  >= pointsRequired[this.level] && !this.forceEnd) {
                // The target was met but no new level opened, so play goes straight to state 124
                // without a celebration.
                if ((this.scoreBoard.frameScores[9]
                    >= pointsRequired[this.level])
                    || this.level == 9) {
                  if (!this.unlockedNext) {
                    this.gameState = 124;
                  }
                }
              } else {
                drawTooBad(graphics);
              }
            } catch (Exception e) {
            }
          } else {
            // The practice run ends here, and the menu redraws in full afterwards.
            if (this.background != null) {
              graphics.drawImage(this.background, 0, 0, 0);
            }
            this.scoreBoard.strikeOverlay.draw(graphics, 0, 0, 128, 127);
            this.scoreBoard.strikeSprite.draw(graphics, 0, 0, 128, 127);
            this.scoreBoard.strikeSprite.update();
            graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
                Font.SIZE_LARGE));
            graphics.setClip(0, 0, 128, 127);
            graphics.drawString("Good luck!", 64, 75, 1 | 0x10);
            this.menuDirty = true;
            this.cachedFrame = null;
          }
        } else {
          drawGame(graphics);
          graphics.setColor(0);
          // These levels draw their Bowlers over the scene each frame. Level 1 bakes them into the
          // cached frame and level 3 draws them inside drawGame.
          if (this.level == 2 || this.level == 4 || this.level == 5
              || this.level == 6 || this.level == 8 || this.level == 9) {
            for (int i = 0; i < this.sprites.length; i++) {
              if (this.sprites[i].sprite.active) {
                this.sprites[i].sprite.draw(graphics, 0, 0, 128, 127);
              }
            }
          }
          this.powerMeter.paint(graphics, 0, 0, 128, 127);
          if (this.ball.sprite.posY > 107) {
            this.ball.sprite.active = false;
          }
          // During the thrower's frames 14–16 the ball is drawn 16 pixels right of it, at row 107.
          if (this.thrower.animation.frameIndex >= 14
              && this.thrower.animation.frameIndex <= 16) {
            this.ball.sprite.posX = (short)(this.thrower.animation.posX + 16);
            this.ball.sprite.posY = 107;
            this.ball.sprite.draw(graphics, 0, 0, 128, 127);
          }
          if (this.ball.sprite.active) {
            this.ball.sprite.draw(graphics, 0, 0, 128, 127);
          }
          this.ball.draw(graphics, 0, 0, 128, 127);
          if (this.thrower.animation.paused && !this.fading && !this.scoreVisible) {
            drawHud(this.backBuffer);
          }
          if (this.level == 7) {
            graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
                Font.SIZE_LARGE));
            graphics.setClip(113, 105, 15, 23);
            // 48 is the code of '0', so variant 2 shows the digit 2 in the bottom-right corner.
            graphics.drawChar((char)(this.sprites[0].variant + 48), 113, 105,
                4 | 0x10);
          }
          if (this.scoreVisible) {
            this.scoreBoard.draw(graphics, 0, 0, 128, 127);
            // The score board covers the pins, so their shadows are refreshed in the cached frame.
            if (this.cachedFrame != null) {
              drawPinShadows(this.cachedFrame.getGraphics());
            }
          }
          if (this.gameState == 101) {
            drawTutorial(graphics);
          } else if (this.gameState == 103 || this.gameState == 121) {
            if (this.gameState != 121) {
              this.cachedFrame = null;
              System.gc();
              graphics.setClip(0, 0, 128, 127);
              graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
                  Font.SIZE_MEDIUM));
              graphics.drawRect(7, 43, 114, 42);
              graphics.setColor(255, 255, 255);
              graphics.fillRect(8, 44, 113, 41);
              graphics.setColor(0, 0, 0);
              graphics.drawString("Welcome!", 64, 45, 0x10 | 1);
              graphics.drawString(new StringBuffer("Get ")
                      .append(pointsRequired[this.level])
                      .append(" pts to").toString(),
                  64,
                  58,
                  0x10 | 1);
              graphics.drawString("unlock the next level!", 64, 71,
                  0x10 | 1);
            }
          }
        }
      } catch (Exception e) {
      }
      this.rendering = false;
      return;
    }
    switch (this.gameState) {
      case 0:
        drawLoading(graphics);
        setCommands(-1);
        break;
      case 1:
        drawSplash(graphics);
        setCommands(4);
        break;
      case 2:
        if (!this.transitionPending) {
          drawMenu(graphics);
          setCommands(2);
        }
        break;
      case 3:
        drawCredits(graphics);
        setCommands(1);
        break;
      case 4:
        drawHighScores(graphics);
        setCommands(1);
        break;
      case 5:
        // returning keeps the loading screen up while a level starts.
        if (!this.returning) {
          drawLevelSelect(graphics);
        }
        break;
    }
    this.rendering = false;
  }

  /**
   * Draws a white loading screen with an image and a caption. After 2000 ms in state 0 it moves on
   * to the splash screen.
   */
  private void drawLoading(Graphics graphics) {
    try {
      graphics.setColor(255, 255, 255);
      graphics.fillRect(0, 0, 128, 127);
      graphics.drawImage(Image.createImage("/gft.png"), 17, 53, 0);
      this.backBuffer.getGraphics().drawString("Loading...", 64, 90, 17);
    } catch (Exception e) {
    }
    if (this.gameState == 0
        && System.currentTimeMillis() - this.loadStartTime > 2000) {
      enterMenu();
    }
  }

  /**
   * Sound 15 plays on the first frame after enterMenu resets the counter.
   */
  private void drawSplash(Graphics graphics) {
    if (images[0] != null) {
      graphics.drawImage(images[0], 0, 0, 4 | 0x10);
    }
    if (this.stateTicks++ == 0) {
      playSound(15, 1);
    }
  }

  /**
   * Shows the highlighted option between angle brackets, centred on row 107.
   */
  private void drawMenu(Graphics graphics) {
    if (this.inputPending) {
      playSound(10, 1);
      this.inputPending = false;
    }
    if (images[this.frameSlot] != null) {
      graphics.drawImage(images[this.frameSlot], 0, 0, 4 | 0x10);
    }
    graphics.setColor(16777215);
    graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    graphics.drawString(new StringBuffer("< ")
        .append(UiText.menuItemNames[this.menuList[this.menuIndex]])
        .append(" >").toString(), 64, 107, 1 | 0x10);
  }

  /**
   * Draws the level picker. The full screen is redrawn only when menuDirty is set, and otherwise
   * just the 48×58 centre panel. The up chevron is hidden at 0 and the down chevron at 10, and
   * closed levels get a red cross over their picture.
   */
  private void drawLevelSelect(Graphics graphics) {
    if (images[imageIndex[levelSelect]] == null) {
      loadTitleImages(1);
    }
    // levelNext advances the cursor once and is then cleared, clamping at 10.
    if (levelNext) {
      levelSelect++;
      if (levelSelect >= 11) {
        levelSelect = 10;
      }
      levelNext = false;
    }
    if (this.menuDirty) {
      if (images[0] == null) {
        loadTitleImages(-1);
      }
      if (images[this.frameSlot] != null) {
        graphics.drawImage(images[this.frameSlot], 0, 0, 4 | 0x10);
      }
      graphics.setColor(16777215);
      graphics.fillRect(24, 26, 80, 76);
      graphics.drawLine(24, 44, 103, 44);
      graphics.setColor(0, 0, 255);
      graphics.fillRect(25, 27, 79, 17);
      graphics.setColor(16777215);
      graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      graphics.drawString("Select Level", 64, 31, 17);
      if (isUnlocked(levelSelect - 1)) {
        setCommands(1);
      } else {
        setCommands(0);
      }
    } else {
      graphics.setColor(16777215);
      graphics.fillRect(40, 44, 48, 58);
    }
    this.menuDirty = false;
    graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
    graphics.setColor(0);
    if (levelSelect != 0) {
      drawChevronUp(graphics, 59, 48, 2);
    }
    if (levelSelect != 10) {
      drawChevronDown(graphics, 59, 98, 2);
    }
    if (levelSelect != 0 && isUnlocked(levelSelect - 1)) {
      try {
        graphics.drawImage(images[imageIndex[levelSelect]], 40, 53,
            4 | 0x10);
        // The colour is restored after the cross, so the level name below is drawn in its own
        // colour.
        int savedColor = graphics.getColor();
        graphics.setColor(16711680);
        graphics.drawLine(41, 54, 86, 77);
        graphics.drawLine(42, 54, 86, 76);
        graphics.drawLine(41, 55, 85, 77);
        graphics.drawLine(41, 77, 86, 54);
        graphics.drawLine(41, 76, 85, 54);
        graphics.drawLine(42, 77, 86, 55);
        graphics.setColor(savedColor);
      } catch (Exception e) {
      }
      graphics.setColor(0, 0, 128);
      graphics.drawString(UiText.levelNames[levelSelect], 64, 81, 1 | 0x10);
    } else {
      try {
        graphics.drawImage(images[imageIndex[levelSelect]], 40, 53,
            0x10 | 4);
      } catch (Exception e) {
      }
      graphics.setColor(0, 0, 128);
      graphics.drawString(UiText.levelNames[levelSelect], 64, 81, 1 | 0x10);
    }
  }

  /**
   * Reads up to 512 characters of the manifest and returns the value after "\nMIDlet-Version:",
   * trimmed of spaces and line ends. It returns null if the key is absent, and a key on the very
   * first line has no newline before it and is not found. Example: "\nMIDlet-Version: abc\r\n"
   * returns "abc".
   */
  private String readVersion() {
    String key = "MIDlet-Version";
    InputStreamReader reader = new InputStreamReader(this.getClass()
        .getResourceAsStream("/META-INF/MANIFEST.MF"));
    if (reader == null) {
      return null;
    }
    char[] chars = new char[512];
    int n;
    try {
      n = reader.read(chars, 0, 512);
      reader.close();
    } catch (IOException e) {
      return null;
    }
    if (n == 0) {
      return null;
    }
    String text = new String(chars, 0, n);
    int keyPos;
    if ((keyPos = text.indexOf(
        new StringBuffer("\n").append(key).append(":").toString())) < 0) {
      return null;
    }
    int valueStart;
    // The 2 covers the newline before the key and the colon after it.
    if ((valueStart = keyPos + (2 + key.length())) >= n) {
      return null;
    }
    int valueEnd;
    if ((valueEnd = text.indexOf(10, valueStart)) < 0) {
      valueEnd = n - 1;
    }
    while (valueStart < n && text.charAt(valueStart) == ' ') {
      valueStart++;
    }
    char ch;
    while (valueEnd > 0 && ((ch = text.charAt(valueEnd)) == '\n'
        || ch == '\r' || ch == ' ')) {
      valueEnd--;
    }
    // substring's end is exclusive, so the end moves one past the last kept character.
    if (valueEnd < n - 1) {
      valueEnd++;
    }
    if (valueStart > valueEnd) {
      return null;
    }
    return text.substring(valueStart, valueEnd);
  }

  /**
   * Draws one of three credit pages, only when the page has changed. Page 0 loads its image into
   * the background field, which is free while menus are up. The chevrons show which directions
   * have more pages.
   */
  private void drawCredits(Graphics graphics) {
    if (this.creditPage == this.lastCreditPage) {
      return;
    }
    this.lastCreditPage = this.creditPage;
    graphics.setColor(16777215);
    graphics.fillRect(0, 0, 128, 127);
    switch (this.creditPage) {
      case 0:
        String versionLine = "Version ".concat(
            String.valueOf(readVersion()));
        graphics.setColor(0, 0, 125);
        try {
          this.background = Image.createImage("/gft.png");
        } catch (Exception e) {
        }
        graphics.drawImage(this.background, 17, 101, 0);
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
        graphics.drawString("Rayman Bowling", 64, 5, 1 | 0x10);
        graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        graphics.drawString(versionLine, 64, 22, 1 | 0x10);
        graphics.drawString("Copyright 2003", 64, 88, 1 | 0x10);
        graphics.drawString("Info and support:", 64, 40, 1 | 0x10);
        graphics.drawString("www.studio.example", 64, 52, 1 | 0x10);
        graphics.drawString("support@studio.example", 64, 64, 1 | 0x10);
        break;
      case 1:
        graphics.setColor(0, 0, 125);
        graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        graphics.drawString("Producer", 64, 5, 1 | 0x10);
        graphics.drawString("Programmer", 64, 34, 1 | 0x10);
        graphics.drawString("Additional GFX", 64, 63, 1 | 0x10);
        graphics.drawString("Executive Producer", 64, 92, 1 | 0x10);
        graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        graphics.drawString("Anna Berg", 64, 18, 1 | 0x10);
        graphics.drawString("Tom Walker", 64, 47, 1 | 0x10);
        graphics.drawString("Lisa Moreno", 64, 76, 1 | 0x10);
        graphics.drawString("Mark Jensen", 64, 105, 1 | 0x10);
        break;
      case 2:
        graphics.setColor(0, 0, 125);
        graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        graphics.drawString("Quality Assurance", 64, 48, 1 | 0x10);
        graphics.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        graphics.drawString("Sara Klein", 64, 62, 1 | 0x10);
        graphics.drawString("David Holt", 64, 74, 1 | 0x10);
        break;
    }
    graphics.setColor(0);
    if (this.creditPage == 1 || this.creditPage == 2) {
      drawChevronUp(graphics, 60, 0, 2);
    }
    if (this.creditPage == 0 || this.creditPage == 1) {
      drawChevronDown(graphics, 60, 123, 2);
    }
  }

  /**
   * Lists five levels per page, and page 1 covers scores 5–9. Names come from levelNames one entry
   * above the score index, matching levelSelect's numbering, where entry n + 1 is level n.
   */
  private void drawHighScores(Graphics graphics) {
    graphics.setColor(7, 61, 141);
    graphics.fillRect(0, 0, 128, 127);
    graphics.setColor(16777215);
    graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
    graphics.drawString("High Scores", 28, 14, 4 | 0x10);
    graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
    for (int i = 0; i < 5; i++) {
      int score = getScore(this.page * 5 + i > 9
          ? 9 : this.page * 5 + i);
      graphics.drawString(UiText.levelNames[i + this.page * 5 + 1], 20,
          39 + i * 14, 4 | 0x10);
      graphics.drawString(String.valueOf(score), 110, 39 + i * 14,
          8 | 0x10);
    }
    if (this.page == 1) {
      drawChevronUp(graphics, 60, 109, 2);
    } else {
      drawChevronDown(graphics, 60, 109, 2);
    }
  }

  /**
   * END_OF_MEDIA is compared by reference with the interface constant. Only the one-off effect
   * player is released here. The three cached players are kept for playSound.
   */
  public final void playerUpdate(Player player, String event, Object data) {
    if (event == PlayerListener.END_OF_MEDIA) {
      soundPlaying = false;
      if (sfxPlayer == player) {
        try {
          sfxPlayer.stop();
          sfxPlayer.deallocate();
          sfxPlayer.close();
          sfxPlayer = null;
          System.gc();
        } catch (Exception e) {
        }
      }
    }
  }

  /**
   * Sound 17 plays on the first tick. The box shows the final score against the target, for
   * example "Points: 95/120".
   */
  private void drawTooBad(Graphics graphics) {
    if (this.stateTicks == 0) {
      playSound(17, 1);
    }
    graphics.setColor(0);
    graphics.drawRect(10, 38, 107, 51);
    graphics.setColor(16777215);
    graphics.fillRect(11, 39, 106, 50);
    graphics.setColor(0);
    graphics.drawRect(12, 40, 103, 47);
    graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
    graphics.drawString(new StringBuffer("Points: ")
            .append(this.scoreBoard.frameScores[9])
            .append("/")
            .append(pointsRequired[this.level]).toString(),
        64,
        42,
        17);
    graphics.drawString("Too Bad !", 64, 56, 17);
    graphics.drawString("Start again !", 64, 70, 17);
  }

  /**
   * Rebuilds the cached frame when it is null: background, the level 1 overlay at row 66, pin
   * shadows and level 1's Bowlers. The pin area is refreshed when the frame is new or flagged.
   */
  private void drawGame(Graphics graphics) {
    int created = 0;
    if (this.cachedFrame == null) {
      created = 1;
      this.cachedFrame = Image.createImage(128, 127);
      Graphics buffer = this.cachedFrame.getGraphics();
      if (this.gameState != 121) {
        buffer.drawImage(this.background, 0, 0, 0);
        if (this.level == 1 && this.levelOverlay != null) {
          buffer.drawImage(this.levelOverlay, 0, 66, 20);
        }
        drawPinShadows(buffer);
        if (this.level == 1) {
          for (int i = 0; i < this.sprites.length; i++) {
            this.sprites[i].sprite.draw(this.cachedFrame.getGraphics(),
                0, 0, 128, 127);
          }
        }
      }
    }
    if (created != 0 || this.needsFullRedraw) {
      redrawLevel();
    }
    if (this.level == 3) {
      for (int i = 0; i < this.sprites.length; i++) {
        if (this.sprites[i].sprite.active) {
          this.sprites[i].sprite.draw(this.cachedFrame.getGraphics(),
              0, 0, 128, 127);
        }
      }
    }
    if (this.overlayDirty) {
      drawHud(this.cachedFrame);
    }
    // When nothing changed, only the bottom-right corner and the top 89 rows are copied. The rest
    // of the bottom strip keeps what drawHud put there.
    if (created == 0 && !this.dirty && !this.fading && this.thrower.state != 3
        && this.thrower.state != 4) {
      graphics.setClip(113, 105, 15, 23);
      graphics.drawImage(this.cachedFrame, 0, 0, 0);
      graphics.setClip(0, 0, 128, 89);
    } else {
      graphics.setClip(0, 0, 128, 127);
    }
    graphics.drawImage(this.cachedFrame, 0, 0, 0);
    this.overlayDirty = false;
    this.dirty = false;
  }

  /**
   * Repaints the 64×30 pin area at (32,30) from the background. Active pins are drawn from 9 down
   * to 0, so lower-numbered pins overlap higher ones.
   */
  private void redrawLevel() {
    Graphics graphics = this.cachedFrame.getGraphics();
    graphics.setClip(32, 30, 64, 30);
    graphics.drawImage(this.background, 0, 0, 0);
    for (int i = 9; i >= 0; i--) {
      if (this.shots[i].sprite.active) {
        this.shots[i].sprite.draw(graphics, 0, 0, 128, 127);
      }
    }
    this.needsFullRedraw = false;
  }

  /**
   * Shows the hint for the meter's current phase only while tutorialShown is set. It also marks
   * the level active, so keyPressed can hide the hints on the first 4 or 6 press.
   */
  private void drawTutorial(Graphics graphics) {
    byte phase = this.powerMeter.state;
    graphics.setClip(0, 0, 128, 127);
    graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
    if (tutorialShown) {
      switch (phase) {
        case 1:
          graphics.drawRect(2, 9, 123, 61);
          graphics.setColor(255, 255, 255);
          graphics.fillRect(3, 10, 122, 60);
          graphics.setColor(0, 0, 0);
          graphics.drawString("Welcome! Try to", 64, 11, 1 | 0x10);
          graphics.drawString("move Rayman with", 64, 25, 1 | 0x10);
          graphics.drawString("the 4 and 6 key,", 64, 39, 1 | 0x10);
          graphics.drawString("press 5 to confirm.", 64, 53, 1 | 0x10);
          break;
        case 2:
          graphics.drawRect(2, 9, 123, 47);
          graphics.setColor(255, 255, 255);
          graphics.fillRect(3, 10, 122, 46);
          graphics.setColor(0, 0, 0);
          graphics.drawString("Then, choose", 64, 11, 1 | 0x10);
          graphics.drawString("spin effect,", 64, 25, 1 | 0x10);
          graphics.drawString("press 5 to confirm.", 64, 39, 1 | 0x10);
          break;
        case 3:
          graphics.drawRect(2, 9, 123, 47);
          graphics.setColor(255, 255, 255);
          graphics.fillRect(3, 10, 122, 46);
          graphics.setColor(0, 0, 0);
          graphics.drawString("Finally, choose", 64, 11, 1 | 0x10);
          graphics.drawString("the power, press 5", 64, 25, 1 | 0x10);
          graphics.drawString("to launch the ball.", 64, 39, 1 | 0x10);
          break;
        case 6:
          graphics.drawRect(2, 9, 123, 33);
          graphics.setColor(255, 255, 255);
          graphics.fillRect(3, 10, 122, 32);
          graphics.setColor(0, 0, 0);
          graphics.drawString("Choose the direction,", 64, 11, 1 | 0x10);
          graphics.drawString("press 5 to confirm.", 64, 25, 1 | 0x10);
          break;
      }
    }
    levelActive = true;
  }

  /**
   * Restores a 35×15 strip at (46,5) from the background. It then draws a dot at each pin's table
   * position if the pin's sprite is active with a non-zero animation and the pin is not in state 2
   * or 3.
   */
  private void drawPinShadows(Graphics graphics) {
    graphics.setClip(46, 5, 35, 15);
    graphics.drawImage(this.background, 0, 0, 0);
    for (int i = 9; i >= 0; i--) {
      int shadowOn = 0;
      if (this.shots[i].sprite.active
          && this.shots[i].sprite.currentAnim != 0) {
        shadowOn = 1;
      }
      if (this.shots[i].state == 2 || this.shots[i].state == 3) {
        shadowOn = 0;
      }
      if (shadowOn != 0) {
        drawDot(graphics,
            0,
            0,
            ShotController.levelBoundsTable[i][0],
            ShotController.levelBoundsTable[i][1]);
      }
    }
  }

  /**
   * The pause command pauses only during play, when a level background exists. While paused, OK
   * acts as key 5 on the pause box. Back on the info screens and Menu on the splash return to the
   * options. OK on the options and level select acts as key 5.
   */
  public final void commandAction(Command command, Displayable displayable) {
    if (command == this.pauseMenuCommand && !this.paused
        && this.background != null) {
      pauseGame();
    }
    if (this.paused && command == this.okCommand) {
      keyPressed(KEY_NUM5);
      keyReleased(KEY_NUM5);
      return;
    }
    if (this.gameState == 4 || this.gameState == 3 || this.gameState == 5) {
      if (command == this.backCommand) {
        this.nextScreen = 2;
        return;
      }
    }
    if (this.gameState == 1 && command == this.menuCommand) {
      this.nextScreen = 2;
      return;
    }
    if (this.gameState == 2 || this.gameState == 5) {
      if (command == this.okCommand) {
        keyPressed(KEY_NUM5);
        keyReleased(KEY_NUM5);
        return;
      }
    }
  }

  /**
   * Opens the splash screen. Resetting stateTicks lets drawSplash play its sound again.
   */
  public final void enterMenu() {
    this.gameState = 1;
    this.stateTicks = 0;
    this.returning = false;
    setCommands(4);
  }

  public final void enterOptions() {
    this.gameState = 2;
    setCommands(2);
  }

  /**
   * Paints the loading screen at once with a blocking repaint. It is called before slow loads,
   * including from keyPressed on the UI thread.
   */
  private void showLoading() {
    setCommands(-1);
    Graphics graphics = this.backBuffer.getGraphics();
    graphics.setClip(0, 0, 128, 127);
    if (images[0] == null) {
      loadTitleImages(-1);
    }
    graphics.drawImage(images[0], 0, 0, 20);
    graphics.setColor(255, 255, 255);
    graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
    graphics.drawString("Loading...", 64, 102, 17);
    repaint();
    serviceRepaints();
  }

  /**
   * Shows the soft keys for one id: -1 none, 0 OK and Back, 1 Back, 2 OK, 3 the pause Menu, 4 the
   * splash Menu. A repeated id returns early, so the per-frame calls do not rebuild the command
   * list.
   */
  public final void setCommands(int screen) {
    if (screen == this.pendingScreen) {
      return;
    }
    removeCommand(this.okCommand);
    removeCommand(this.backCommand);
    removeCommand(this.menuCommand);
    removeCommand(this.pauseMenuCommand);
    if (screen == 0 || screen == 2) {
      addCommand(this.okCommand);
    }
    if (screen == 0 || screen == 1) {
      addCommand(this.backCommand);
    }
    if (screen == 3) {
      addCommand(this.pauseMenuCommand);
    }
    if (screen == 4) {
      addCommand(this.menuCommand);
    }
    this.pendingScreen = screen;
  }

  /**
   * Drops every reference the game holds, including the static record arrays and players. The game
   * cannot continue after this call.
   */
  public final void releaseResources() {
    this.okCommand = null;
    this.backCommand = null;
    this.menuCommand = null;
    this.pauseMenuCommand = null;
    this.logoImage = null;
    this.ball = null;
    if (this.shots != null) {
      for (int i = 0; i < this.shots.length; i++) {
        this.shots[i] = null;
      }
    }
    this.shots = null;
    this.powerMeter = null;
    this.thrower = null;
    this.scoreBoard = null;
    if (this.sprites != null) {
      for (int i = 0; i < this.sprites.length; i++) {
        this.sprites[i] = null;
      }
    }
    this.sprites = null;
    this.background = null;
    this.levelOverlay = null;
    if (images != null) {
      for (int i = 0; i < images.length; i++) {
        images[i] = null;
      }
    }
    images = null;
    this.menuList = null;
    this.menuIndices = null;
    imageIndex = null;
    sfxPlayer = null;
    introMusic = null;
    levelMusic = null;
    endMusic = null;
    levelProgress = null;
    levelLocked = null;
    settings = null;
    levelCleared = null;
    this.animationCounts = null;
    this.columns = null;
    this.frameHeights = null;
    this.widths = null;
    if (this.sequenceLengths != null) {
      for (int i = 0; i < this.sequenceLengths.length; i++) {
        this.sequenceLengths[i] = null;
      }
    }
    this.sequenceLengths = null;
    if (this.frameSequences != null) {
      for (int i = 0; i < this.frameSequences.length; i++) {
        if (this.frameSequences[i] != null) {
          for (int j = 0; j < this.frameSequences[i].length; j++) {
            this.frameSequences[i][j] = null;
          }
        }
      }
    }
    this.frameSequences = null;
    if (this.frameDelays != null) {
      for (int i = 0; i < this.frameDelays.length; i++) {
        if (this.frameDelays[i] != null) {
          for (int j = 0; j < this.frameDelays[i].length; j++) {
            this.frameDelays[i][j] = null;
          }
        }
      }
    }
    this.frameDelays = null;
    if (this.frameImages != null) {
      for (int i = 0; i < this.frameImages.length; i++) {
        this.frameImages[i] = null;
      }
    }
    this.frameImages = null;
    this.cachedFrame = null;
    this.backBuffer = null;
    this.overlayBuffer = null;
    System.gc();
  }

  // Redraws the bottom strip of the image with the thrower on top.
  private void drawHud(Image image) {
    // Copies rows 87–126 of image into the 40-row overlay, draws the thrower 87 rows higher to
    // match, then pastes the strip back. Example: an actor at posY 100 lands at 13 in the overlay
    // and at 100 again on image.
    this.overlayBuffer.getGraphics()
        .drawImage(image, 0, -87, 0);
    this.thrower.animation.draw(this.thrower.animation.posX,
        this.thrower.animation.posY - 127 + 40,
        0,
        this.overlayBuffer.getGraphics());
    image.getGraphics().drawImage(this.overlayBuffer, 0, 87, 0);
  }

  /**
   * Puts the scene back to the aiming start: thrower paused, meter running, cached frame rebuilt
   * and no fade.
   */
  public final void resetView() {
    this.thrower.animation.paused = true;
    this.powerMeter.animation.paused = false;
    this.cachedFrame = null;
    this.fading = false;
  }

  /**
   * Draws the exit caption over the first title image and shows it at once, before run leaves its
   * loop.
   */
  private void drawExitScreen(Graphics graphics) {
    setCommands(-1);
    graphics.setClip(0, 0, 128, 127);
    if (images[0] == null) {
      loadTitleImages(-1);
    }
    graphics.drawImage(images[0], 0, 0, 20);
    graphics.setColor(255, 255, 255);
    graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
    graphics.drawString("Exiting...", 64, 102, 17);
    repaint();
    serviceRepaints();
  }

  /**
   * Only records the event, and run applies the pause on the loop thread.
   */
  protected final void hideNotify() {
    this.hidden = true;
  }

  protected final void showNotify() {
    this.hidden = false;
  }

  /**
   * Pauses only when the in-play pause command is showing and a level background exists. Clearing
   * pressed freezes the level picture under the box. The state is saved for a later resume, and
   * the soft keys switch to OK.
   */
  public final void pauseGame() {
    if (this.pendingScreen == 3 && !this.paused && this.background != null) {
      this.pressed = false;
      this.paused = true;
      this.pausedState = this.gameState;
      setCommands(2);
    }
  }
}
