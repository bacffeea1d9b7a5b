package unnamed;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless mode, with the record store on disk under
 * user.home, and drives it through Game's own key and command handlers.
 */
final class Harness {
  /**
   * The number keys arrive as their character codes, 53 for '5' and 54 for '6'; the arrow keys
   * arrive as these negative codes.
   */
  static final int UP = -1;
  static final int DOWN = -2;
  static final int LEFT = -3;
  static final int RIGHT = -4;
  static final int KEY_5 = 53;
  static final int KEY_6 = 54;

  static Game game;

  private Harness() {
  }

  /** Starts the MIDlet and waits for the title screen; fresh drops the saved records first. */
  static Game start(boolean fresh) {
    launch(fresh);
    // State 1 with soft-key set 4 is the title screen with its Menu key up, which only appears
    // once loading is done.
    waitFor("title", () -> state() == 1 && softKeys() == 4, 15000);
    return game;
  }

  static void launch(boolean fresh) {
    if (fresh) {
      // With "--rms file" the records live under this directory, so deleting it starts the run
      // with no saved progress or settings.
      deleteTree(new File(System.getProperty("user.home"), ".microemulator"));
    }
    // A phone starts each run in a fresh VM: the statics that outlive a MIDlet here start over.
    Bowling.game = null;
    Game.levelSelect = 0;
    Game.sleeping = false;
    Game.levelActive = false;
    Game.tutorialShown = false;
    Game.keyMask = 0;
    // File-backed records outlive the MIDlet, so start(false) reads back what the run before it
    // saved.
    Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "unnamed.Bowling"});
    game = Bowling.game;
  }

  /** Ends the MIDlet through the exit request that Game.run serves, and waits for destroyApp. */
  static void stop() {
    // A null settings table means destroyApp has already run, and a second exit request would only
    // wait out its timeout.
    if (game != null && Game.settings != null) {
      exit(game);
    }
    game = null;
  }

  /**
   * Asks run to exit until destroyApp has run. run clears nextScreen after acting on a request, so
   * an exit asked while it still acts on the one before (gameState already set) would be lost. A
   * MIDlet just started serves it once loadGame is done.
   */
  static void exit(Object midletGame) {
    // The request is written again on every 10 ms poll, so one that run drops is simply asked for
    // again.
    waitFor("destroyApp", () -> {
      set(midletGame, "nextScreen", (byte) 125);
      return get(midletGame, "settings") == null;
    }, 15000);
  }

  /** destroyApp has run once releaseResources has dropped the static tables. */
  static void awaitDestroyed() {
    waitFor("destroyApp", () -> Game.settings == null, 5000);
  }

  static int state() {
    return (Byte) get(game, "gameState");
  }

  /** The soft keys that setCommands put up: 0 Ok and Back, 1 Back, 2 Ok, 3 pause Menu, 4 Menu. */
  static int softKeys() {
    return (Integer) get(game, "pendingScreen");
  }

  static PowerMeter meter() {
    return (PowerMeter) get(game, "powerMeter");
  }

  static ScoreBoard scoreBoard() {
    return (ScoreBoard) get(game, "scoreBoard");
  }

  static void waitFor(String what, BooleanSupplier condition, long millis) {
    long end = System.currentTimeMillis() + millis;
    while (!condition.getAsBoolean()) {
      // The timeout is checked only after the condition fails, so a condition that holds at the
      // last poll still passes.
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting for " + what);
      }
      sleep(10);
    }
  }

  static void press(int key) {
    // Press and release go out in one call, so a key that the game reads only once per frame can
    // be missed; use hold for those.
    game.keyPressed(key);
    game.keyReleased(key);
  }

  /** Holds a key until the game has acted on it, as the game reads some keys only per frame. */
  static void hold(int key, String what, BooleanSupplier acted) {
    game.keyPressed(key);
    try {
      waitFor(what, acted, 5000);
    } finally {
      // The key is released even on a timeout, so no key stays down for the steps that follow.
      game.keyReleased(key);
    }
  }

  static void command(String name) {
    game.commandAction((Command) get(game, name), game);
  }

  /** From level select, starts the highlighted entry and waits until its first throw is ready. */
  static void enterLevel(int entry) {
    // Each press moves one entry. The entry has to be one that level select can reach, or these
    // loops never end.
    while (Game.levelSelect < entry) {
      press(DOWN);
    }
    while (Game.levelSelect > entry) {
      press(UP);
    }
    press(KEY_5);
    // Some levels first show a welcome screen (103) that waits for a key; others go straight to
    // throwing (114).
    waitFor("welcome", () -> state() == 103 || state() == 114, 10000);
    if (state() == 103) {
      press(KEY_5);
    }
    // Ready means the throw state, the pause Menu soft key (set 3) and the meter waiting for spin
    // (state 1).
    waitFor("throw ready", () -> state() == 114 && softKeys() == 3 && meter().state == 1, 10000);
  }

  /** From the title, opens the options and then level select. */
  static void openLevelSelect() {
    press(KEY_5);
    press(KEY_5);
    waitFor("level select", () -> state() == 5, 10000);
  }

  /** One throw: spin, a direction near the middle of the lane, power; waits for the roll. */
  static void throwBall() {
    PowerMeter meter = meter();
    hold(KEY_5, "spin", () -> meter.state == 2);
    hold(KEY_5, "direction", () -> meter.state == 6);
    // Direction is fixed at the next key, so waiting until the swing is within 2 of the centre
    // keeps the roll near the middle of the lane.
    waitFor("aim", () -> Math.abs(meter.offset) <= 2, 5000);
    hold(KEY_5, "power", () -> meter.state == 3);
    hold(KEY_5, "release", () -> meter.state == 4);
    waitFor("the roll", () -> state() == 112, 20000);
  }

  static Object get(Object target, String name) {
    try {
      return field(target, name).get(target);
    } catch (IllegalAccessException e) {
      throw new AssertionError(e);
    }
  }

  static void set(Object target, String name, Object value) {
    try {
      field(target, name).set(target, value);
    } catch (IllegalAccessException e) {
      throw new AssertionError(e);
    }
  }

  private static Field field(Object target, String name) {
    // getDeclaredField sees only a class's own fields, so each superclass is searched in turn.
    for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
      try {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
      } catch (NoSuchFieldException e) {
        // look in the superclass
      }
    }
    throw new AssertionError("no field " + name);
  }

  static void sleep(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      throw new AssertionError(e);
    }
  }

  private static void deleteTree(File file) {
    // listFiles gives null for a plain file or a missing path, which ends the recursion there.
    File[] children = file.listFiles();
    if (children != null) {
      for (File child : children) {
        deleteTree(child);
      }
    }
    file.delete();
  }
}
