/*
 * Drives each player-facing job end to end through the MIDlet running in MicroEmulator. Every test
 * starts at the title screen on an emptied record store and ends with Harness.stop. Tests press
 * the key codes and fire the commands that Harness exposes, then check results in three ways:
 * Game's private fields read by reflection (gameState, pendingScreen, menuList, sequence), Game's
 * statics, and pixels sampled from the back buffer. Anything the game thread does per frame is
 * awaited with a time limit. An assert made right after a press expects the key handler to have
 * changed state before it returned.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Harness.DOWN;
import static unnamed.Harness.KEY_5;
import static unnamed.Harness.KEY_6;
import static unnamed.Harness.LEFT;
import static unnamed.Harness.RIGHT;
import static unnamed.Harness.UP;
import static unnamed.Harness.command;
import static unnamed.Harness.enterLevel;
import static unnamed.Harness.get;
import static unnamed.Harness.hold;
import static unnamed.Harness.meter;
import static unnamed.Harness.openLevelSelect;
import static unnamed.Harness.press;
import static unnamed.Harness.scoreBoard;
import static unnamed.Harness.set;
import static unnamed.Harness.softKeys;
import static unnamed.Harness.state;
import static unnamed.Harness.throwBall;
import static unnamed.Harness.waitFor;

import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** One test a job, through the MIDlet running in MicroEmulator. */
public class JobsIT {
  private Game game;

  @Before
  public void startMidlet() {
    // Passing true deletes the .microemulator tree first, so no scores, unlocks or sound setting
    // carry over from an earlier test.
    game = Harness.start(true);
  }

  @After
  public void stopMidlet() {
    // Harness.stop only asks for an exit while Game.settings is set, so tests that already ended
    // the MIDlet themselves do not wait for a second destroyApp.
    Harness.stop();
  }

  private String menuLabel() {
    byte[] menuList = (byte[]) get(game, "menuList");
    // menuList holds the item ids of the menu now shown and menuIndex picks one; the id then
    // indexes UiText.menuItemNames, so the label follows the item's state, as in "Sound is On"
    // turning into "Sound is Off".
    return UiText.menuItemNames[menuList[(Integer) get(game, "menuIndex")]];
  }

  private int pixel(int x, int y) {
    int[] rgb = new int[1];
    ((Image) get(game, "backBuffer")).getRGB(rgb, 0, 1, x, y, 1, 1);
    // The mask drops the alpha byte, so comparisons are against plain 0xRRGGBB values such as
    // 0xffffff for white.
    return rgb[0] & 0xffffff;
  }

  private int[] region(int x, int y, int w, int h) {
    // Pixels come back row by row with a scan length of w, so two regions taken at the same place
    // compare equal element by element.
    int[] rgb = new int[w * h];
    ((Image) get(game, "backBuffer")).getRGB(rgb, 0, w, x, y, w, h);
    return rgb;
  }

  private int pinsDown() {
    int down = 0;
    for (ShotController shot : (ShotController[]) get(game, "shots")) {
      // A shot whose state is 6 is counted here as a fallen pin.
      if (shot.state == 6) {
        down++;
      }
    }
    return down;
  }

  private void openOptions() {
    command("menuCommand");
    // The switch to state 2 is awaited instead of asserted, because the Menu command may take
    // effect on the game thread.
    waitFor("options", () -> state() == 2, 5000);
  }

  private void pause() {
    command("pauseMenuCommand");
    // The pause command sets paused at once, so it is asserted without waiting.
    assertTrue(game.paused);
  }

  @Test
  public void startShowsLoadingThenTitleWithAssetsLoaded() {
    Harness.stop();
    // launch is used instead of start because start only returns at the title, after the loading
    // state 0 this test needs to see.
    Harness.launch(true);
    game = Harness.game;
    waitFor("loading screen", () -> state() == 0, 5000);
    waitFor("title with Menu", () -> state() == 1 && softKeys() == 4, 10000);
    assertTrue(game.assetsLoaded);
    assertNotNull(SpriteTable.tables[0]);
    assertNotNull(Resources.normalImage);
    assertNotNull(Resources.pinImage);
    assertNotNull(game.thrower.animation);
    assertNotNull(meter().animation);
    assertNotNull(get(meter(), "capImages"));
    assertNotNull(scoreBoard().frameBoxes[9]);
    assertNotNull(game.frameImages[1]);
    assertNotNull(game.logoImage);
    // Opening the options shows that the Menu command works once loading is over.
    openOptions();
  }

  @Test
  public void optionsMenuCyclesAndConfirms() {
    openOptions();
    assertEquals("New Game", menuLabel());
    String[] expected = {"High Scores", "Sound is On", "About", "Exit", "New Game"};
    // Five RIGHT presses from New Game go round the whole menu and come back to New Game, so the
    // cursor wraps at the end.
    for (String label : expected) {
      press(RIGHT);
      assertEquals(label, menuLabel());
    }
    press(LEFT);
    assertEquals("Exit", menuLabel());
    press(RIGHT);
    press(RIGHT);
    // From Exit, two RIGHT presses wrap to New Game and then High Scores; KEY_5 opens it, which is
    // state 4.
    press(KEY_5);
    assertEquals(4, state());
    command("backCommand");
    waitFor("options", () -> state() == 2, 5000);
    press(DOWN);
    // The cursor stays on High Scores after Back, and DOWN steps like RIGHT: High Scores, Sound,
    // About.
    press(DOWN);
    assertEquals("About", menuLabel());
    command("okCommand");
    assertEquals(3, state());
  }

  @Test
  public void levelSelectClampsAndKeepsLockedLevelsShut() {
    openLevelSelect();
    press(UP);
    // UP on entry 0 stays at 0 and twelve DOWN presses stop at 10, so the entries run from 0 to 10
    // and do not wrap.
    assertEquals(0, Game.levelSelect);
    for (int i = 0; i < 12; i++) {
      press(DOWN);
    }
    assertEquals(10, Game.levelSelect);
    while (Game.levelSelect > 2) {
      press(UP);
    }
    // On a fresh store entry 2 is shut: only Back is offered (soft keys 1) and KEY_5 leaves the
    // game in level select; entry 1 offers Ok and Back.
    assertEquals(1, softKeys());
    press(KEY_5);
    assertEquals(5, state());
    press(UP);
    assertEquals(0, softKeys());
    command("backCommand");
    waitFor("options", () -> state() == 2, 5000);
  }

  @Test
  public void tutorialShowsHintTakesOneThrowAndReturns() {
    openLevelSelect();
    // Level select opens on entry 0, which starts the tutorial in state 101.
    press(KEY_5);
    waitFor("tutorial", () -> state() == 101 && Game.levelActive, 10000);
    assertTrue(Game.tutorialShown);
    // The white pixel at 5,67 marks the hint box.
    waitFor("hint box", () -> pixel(5, 67) == 0xffffff, 2000);
    throwBall();
    waitFor("good luck", () -> state() == 106, 10000);
    // The tutorial ends after the single throw and goes back to level select, with no further
    // frames.
    waitFor("level select", () -> state() == 5, 15000);
  }

  @Test
  public void throwRollsTheBallKnocksPinsAndScores() {
    openLevelSelect();
    enterLevel(1);
    press(KEY_6);
    // KEY_6 moves the thrower right, past 64 in posX.
    waitFor("thrower moved", () -> game.thrower.posX > 64, 2000);
    throwBall();
    ScoreBoard card = scoreBoard();
    waitFor("score card", () -> card.state == 1 || card.state == 3, 5000);
    int down = pinsDown();
    assertTrue(down > 0);
    int[] firstThrows = (int[]) get(card, "firstThrows");
    // firstThrows keeps the first ball's pin count and stores a strike as -2; seven pins down
    // would read 7.
    assertEquals(down == 10 ? -2 : down, firstThrows[0]);
    waitFor("next throw", () -> state() == 114, 15000);
    // sequence is the frame number: an open first ball leaves it on frame 1 for the second ball,
    // and a strike moves it to frame 2.
    assertEquals(down == 10 ? 2 : 1, get(game, "sequence"));
  }

  @Test
  public void bombCountdownEndsTheThrow() {
    // Entry 8 plays level 7, which a fresh store keeps shut, so it is opened first.
    Game.unlockLevel(7);
    openLevelSelect();
    enterLevel(8);
    Bowler bomb = ((Bowler[]) get(game, "sprites"))[0];
    int start = bomb.variant;
    waitFor("countdown", () -> bomb.variant < start, 5000);
    Ball ball = (Ball) get(game, "ball");
    // The bomb has gone off once the ball is in state 7; the throw then ends early and is scored
    // as no pins on the first ball.
    waitFor("bomb", () -> ball.state == 7, 20000);
    waitFor("throw cut short", () -> game.thrower.state == 5, 1000);
    waitFor("throw scored", () -> state() == 112 && scoreBoard().state != 0, 10000);
    assertEquals(0, ((int[]) get(scoreBoard(), "firstThrows"))[0]);
  }

  /**
   * Fills frames 1 to 9 directly, with one ball a frame for a strike (10) and two balls otherwise.
   * Setting sequence to 10 then has the game play the tenth frame for real until the result state
   * 106. For 10 that is nine strikes ahead of the tenth.
   */
  private void playLastFrame(int pinsPerThrow) {
    ScoreBoard card = scoreBoard();
    for (int frame = 1; frame < 10; frame++) {
      card.recordThrow(frame, true, pinsPerThrow);
      if (pinsPerThrow < 10) {
        card.recordThrow(frame, false, pinsPerThrow);
      }
    }
    set(game, "sequence", 10);
    while (state() != 106) {
      throwBall();
      waitFor("next throw or result", () -> state() == 114 || state() == 106, 20000);
    }
  }

  @Test
  public void passingCardUnlocksTheNextLevelAndKeepsTheBest() {
    openLevelSelect();
    enterLevel(1);
    playLastFrame(10);
    int score = scoreBoard().frameScores[9];
    assertTrue(score >= Game.pointsRequired[0]);
    // isUnlocked(1) reads false once level 1 has been opened by passing the card, and true while
    // it is still shut, as the failing case below shows.
    assertFalse(Game.isUnlocked(1));
    assertEquals(score, Game.getScore(0));
    // The banner is detected by a black pixel at the top left corner.
    waitFor("banner", () -> pixel(0, 0) == 0, 5000);
    waitFor("level select", () -> state() == 5, 15000);
  }

  @Test
  public void failingCardSaysTooBadAndStartsAgain() {
    openLevelSelect();
    enterLevel(1);
    playLastFrame(4);
    int best = scoreBoard().frameScores[9];
    assertTrue(best < Game.pointsRequired[0]);
    assertEquals(best, Game.getScore(0));
    assertTrue(Game.isUnlocked(1));
    // The "too bad" box is detected by a white pixel at 13,86.
    waitFor("too bad box", () -> pixel(13, 86) == 0xffffff, 5000);
    waitFor("level again", () -> state() == 114, 15000);
    assertEquals(1, get(game, "sequence"));
    // The restarted level is back on frame 1 with an empty card; -1 marks a frame not yet scored.
    assertEquals(-1, scoreBoard().frameScores[0]);
    // A lower card on the restarted level keeps the best score.
    playLastFrame(0);
    assertTrue(scoreBoard().frameScores[9] < best);
    // The stored score for the level stays at the earlier, higher total.
    assertEquals(best, Game.getScore(0));
  }

  @Test
  public void pauseResumesAndContinuesTheSameThrowPhase() {
    openLevelSelect();
    enterLevel(1);
    // Soft keys 3 are the pause Menu shown while a throw is being set up.
    assertEquals(3, softKeys());
    pause();
    // The pause box opens with its cursor on entry 0, and KEY_5 there resumes the game.
    assertEquals(0, game.menuCursor);
    press(KEY_5);
    assertFalse(game.paused);
    hold(KEY_5, "spin", () -> meter().state == 2);
    pause();
    press(DOWN);
    press(KEY_5);
    // DOWN then KEY_5 in the pause box leaves for the title with the level kept asleep.
    assertEquals(1, state());
    assertTrue(Game.sleeping);
    press(KEY_5);
    press(RIGHT);
    // The options reached from the title while the level sleeps offer Continue one step to the
    // right.
    assertEquals("Continue", menuLabel());
    press(KEY_5);
    waitFor("same level", () -> state() == 114, 10000);
    assertEquals(0, game.level);
    // The throw resumes in the spin phase it was paused in (meter state 2) rather than starting
    // over.
    assertEquals(2, meter().state);
  }

  @Test
  public void highScoresShowEachLevelsBestOnTwoPages() {
    openOptions();
    press(RIGHT);
    press(KEY_5);
    assertEquals(4, state());
    // The white pixel at 60,109 marks page 0 of the high scores.
    waitFor("page 0", () -> pixel(60, 109) == 0xffffff, 2000);
    int[] firstRow = region(80, 39, 30, 12);
    Game.storeScore(0, 150);
    // Storing a score while the screen is up changes the row for level 0, so the list is drawn
    // from the stored scores on each frame.
    waitFor("level 0's score", () -> !Arrays.equals(firstRow, region(80, 39, 30, 12)), 2000);
    press(DOWN);
    press(DOWN);
    // Two DOWN presses reach page 1 and one UP returns to page 0.
    assertEquals(1, get(game, "page"));
    waitFor("page 1", () -> pixel(60, 111) == 0xffffff, 2000);
    int[] lastRow = region(80, 95, 30, 12);
    Game.storeScore(9, 300);
    // Level 9's row is the last one on page 1, at y 95.
    waitFor("level 9's score", () -> !Arrays.equals(lastRow, region(80, 95, 30, 12)), 2000);
    press(UP);
    assertEquals(0, get(game, "page"));
  }

  @Test
  public void aboutHasThreePagesAndTheJarVersion() throws Exception {
    openOptions();
    press(LEFT);
    press(LEFT);
    // Two LEFT presses from New Game pass Exit and land on About.
    assertEquals("About", menuLabel());
    press(KEY_5);
    assertEquals(3, state());
    for (int i = 0; i < 3; i++) {
      press(DOWN);
    }
    // Three DOWN presses stop at credit page 2, so the pages do not wrap.
    assertEquals(2, get(game, "creditPage"));
    command("backCommand");
    waitFor("options", () -> state() == 2, 5000);
    Harness.stop();
    // The first page's version comes from the jar's manifest, as the emulator's own MIDlet class
    // loader serves it (the test JVM's class path starts with the test runner's jar).
    Headless.main(new String[] {"--rms", "file", "unnamed.Bowling"});
    Class<?> midlet = MIDletBridge.getCurrentMIDlet().getClass();
    // The MIDlet started here is reached through the class MIDletBridge reports and through
    // reflection, not through Bowling.game.
    Object emulated = midlet.getField("game").get(null);
    Method readVersion = emulated.getClass().getDeclaredMethod("readVersion");
    readVersion.setAccessible(true);
    assertEquals("1.0.0", readVersion.invoke(emulated));
    // Harness.exit takes this object, since Harness.stop only knows Harness.game, which is null by
    // now.
    Harness.exit(emulated);
  }

  @Test
  public void soundToggleInOptionsAndPauseBox() {
    openOptions();
    press(RIGHT);
    press(RIGHT);
    assertEquals("Sound is On", menuLabel());
    press(KEY_5);
    // settings[0] holds the sound setting: 1 while on, 0 after KEY_5 turns it off.
    assertEquals(0, Game.settings[0]);
    assertEquals("Sound is Off", menuLabel());
    press(LEFT);
    press(LEFT);
    press(KEY_5);
    // Two LEFT presses go back from Sound to New Game, which opens level select.
    waitFor("level select", () -> state() == 5, 5000);
    enterLevel(1);
    pause();
    press(UP);
    press(UP);
    press(KEY_5);
    assertEquals(1, Game.settings[0]);
    press(KEY_5);
    // Two UP presses reach the sound entry of the pause box, and each KEY_5 there flips
    // settings[0].
    assertEquals(0, Game.settings[0]);
  }

  @Test
  public void exitSavesTheRecordsAndEndsTheMidlet() {
    openOptions();
    press(RIGHT);
    press(RIGHT);
    press(KEY_5);
    press(RIGHT);
    press(RIGHT);
    // Sound is turned off first; two RIGHT presses then step from the sound entry through About to
    // Exit.
    assertEquals("Exit", menuLabel());
    press(KEY_5);
    Harness.awaitDestroyed();
    // destroyApp releases the static image table along with the settings.
    assertNull(Game.images);
    Harness.start(false);
    // Restarting without dropping the records shows the sound setting was saved on exit.
    assertEquals(0, Game.settings[0]);
  }

  @Test
  public void progressIsThereAgainAfterARestart() {
    openLevelSelect();
    enterLevel(1);
    Game.checkLevelUnlock(0, 140);
    // The unlock and the best score are written through the static methods rather than by playing
    // a card.
    Game.storeScore(0, 140);
    pause();
    press(UP);
    press(UP);
    press(KEY_5);
    press(DOWN);
    // After the sound toggle, DOWN then KEY_5 in the pause box ends the MIDlet.
    press(KEY_5);
    Harness.awaitDestroyed();
    game = Harness.start(false);
    assertEquals(0, Game.settings[0]);
    assertEquals(140, Game.getScore(0));
    openLevelSelect();
    press(DOWN);
    press(DOWN);
    // Entry 2, which plays level 1, offers Ok after the restart, so the unlock was saved.
    assertEquals(0, softKeys());
  }
}
