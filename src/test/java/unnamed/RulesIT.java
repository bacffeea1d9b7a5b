/*
 * Checks the rules the jobs rest on by calling Game's static methods and the ScoreBoard,
 * ShotController, Resources and Actor2 classes directly. The MIDlet is started once for the whole
 * class so that the shipped data files, sprite tables and images are loaded. All tests share that
 * MIDlet and one record store, and tests write statics such as laneX, laneDepth, stored scores and
 * unlocks without putting them back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules that the jobs rest on; the MIDlet runs so that the shipped files are loaded. */
public class RulesIT {
  private static Game game;

  @BeforeClass
  public static void startMidlet() {
    // Started once on an emptied store, so the unlock check below begins with level 1 still shut.
    game = Harness.start(true);
  }

  @AfterClass
  public static void stopMidlet() {
    Harness.stop();
  }

  private static ScoreBoard card() {
    ScoreBoard card = new ScoreBoard();
    card.init();
    // reset leaves every frame score at -1 until the frame can be scored.
    card.reset();
    return card;
  }

  /** A card whose first nine frames are two gutter balls each. */
  private static ScoreBoard tenthFrameCard() {
    ScoreBoard card = card();
    for (int frame = 1; frame < 10; frame++) {
      card.recordThrow(frame, true, 0);
      card.recordThrow(frame, false, 0);
    }
    return card;
  }

  @Test
  public void scoringOpenSpareAndStrikeFrames() {
    ScoreBoard card = card();
    // A second ball is given as the frame's total pins, not that ball's own count: frame 1 is 3
    // then 7, an open frame worth 7.
    card.recordThrow(1, true, 3);
    card.recordThrow(1, false, 7);
    assertEquals(7, card.frameScores[0]);
    card.recordThrow(2, true, 6);
    card.recordThrow(2, false, 10);
    assertEquals(-1, card.frameScores[1]);
    card.recordThrow(3, true, 5);
    // Frame 2 reaches 10 on the second ball, a spare, so it waits for the next ball: 7 + 10 + 5 =
    // 22.
    assertEquals(22, card.frameScores[1]);
    card.recordThrow(3, false, 5);
    assertEquals(27, card.frameScores[2]);
    card.recordThrow(4, true, 10);
    card.recordThrow(5, true, 3);
    assertEquals(-1, card.frameScores[3]);
    card.recordThrow(5, false, 7);
    // The strike in frame 4 takes the next two balls, 3 and 4 more: 27 + 10 + 7 = 44, and frame 5
    // then scores 44 + 7 = 51.
    assertEquals(44, card.frameScores[3]);
    assertEquals(51, card.frameScores[4]);
    card.recordThrow(6, true, 10);
    card.recordThrow(7, true, 4);
    card.recordThrow(7, false, 10);
    // Frame 6 scores 51 + 10 + 10 = 71 after frame 7 is a spare; frame 7 still waits for a ball,
    // so the card is not ready.
    assertEquals(71, card.frameScores[5]);
    assertFalse(card.scoreReady);
  }

  @Test
  public void tenthFrameBonusThrowsAndPerfectGame() {
    ScoreBoard spare = tenthFrameCard();
    spare.recordThrow(10, true, 5);
    spare.recordThrow(10, false, 10);
    assertFalse(spare.scoreReady);
    // Bonus balls are recorded as frame 11 and onward: a tenth-frame spare plus 7 gives 17, and
    // the card is then ready.
    spare.recordThrow(11, true, 7);
    assertEquals(17, spare.frameScores[9]);
    assertTrue(spare.scoreReady);

    ScoreBoard perfect = card();
    for (int frame = 1; frame <= 11; frame++) {
      perfect.recordThrow(frame, true, 10);
    }
    assertFalse(perfect.scoreReady);
    // Twelve strikes, the last two recorded as frames 11 and 12, give 300.
    perfect.recordThrow(12, true, 10);
    assertEquals(300, perfect.frameScores[9]);
    assertTrue(perfect.scoreReady);
  }

  @Test
  public void tenthBoxDrawsTheSecondBonusThrowAfterAStrike() {
    ScoreBoard card = tenthFrameCard();
    card.recordThrow(10, true, 10);
    card.recordThrow(11, true, 3);
    card.recordThrow(11, false, 8);
    card.setCursor(11, false);
    card.setState((byte) 3);
    card.update();
    Image box = Image.createImage(128, 128);
    // The card is drawn in its final state (3) with the cursor on the second bonus ball.
    card.draw(box.getGraphics(), 0, 0, 0, 0);
    // The third mark's cell lies inside the box, which is filled with 72, 255, 255.
    int[] third = new int[5 * 7];
    box.getRGB(third, 0, 5, card.frameBoxes[9].posX + 18, card.frameBoxes[9].posY + 13, 5, 7);
    boolean drawn = false;
    for (int pixel : third) {
      drawn |= (pixel & 0xffffff) != 0x48ffff;
    }
    assertTrue(drawn);
  }

  @Test
  public void hitTestAndSolveQuadratic() {
    // Coefficients are in 4096ths: x^2 - 3x + 2 has roots 1 and 2, which come back in projX and
    // projY as 4096 and 8192, give or take 64.
    assertTrue(Game.solveQuadratic(4096, -3 * 4096, 2 * 4096));
    assertEquals(4096, Game.projX, 64);
    assertEquals(8192, Game.projY, 64);
    // x^2 + 1 has no real root, so the call returns false.
    assertFalse(Game.solveQuadratic(4096, 0, 4096));

    // A ball moving a unit a step straight at a pin 30 units ahead meets it 21.7 units short.
    assertTrue(Game.hitTest(0, 4096, 0, 122880, 88747));
    assertEquals(0, Game.projX);
    assertEquals(88747, Game.projY, 256);
    // The same ball misses a pin 30 units to the side, and reports no hit for a pin 40 units ahead
    // or 10 units behind.
    assertFalse(Game.hitTest(0, 4096, 122880, 122880, 88747));
    assertFalse(Game.hitTest(0, 4096, 0, 163840, 88747));
    assertFalse(Game.hitTest(0, 4096, 0, -40960, 88747));
  }

  private static int[] project(int across, int down) {
    Game.laneX = across;
    Game.laneDepth = down;
    // computeOffsets reads laneX and laneDepth and writes the screen point to screenX and screenY.
    Game.computeOffsets();
    return new int[] {Game.screenX, Game.screenY};
  }

  @Test
  public void computeOffsetsProjectsTheLane() {
    // The near centre of the lane is at 64,119, and 1000 units of depth raise it to y 42. 64 units
    // across give 72 pixels each side at the near end (136 and -8) but only 16 at depth 1000 (80),
    // so the lane narrows with distance.
    assertEquals(64, project(0, 0)[0]);
    assertEquals(119, project(0, 0)[1]);
    assertEquals(42, project(0, 4096000)[1]);
    assertEquals(136, project(262144, 0)[0]);
    assertEquals(-8, project(-262144, 0)[0]);
    assertEquals(80, project(262144, 4096000)[0]);
  }

  private static ShotController pin(int spinMode, int shotCount) {
    ShotController pin = new ShotController();
    // A standing pin is state 4, and nextState starts the same so that any change comes from
    // applyBounce.
    pin.state = 4;
    pin.nextState = 4;
    pin.spinMode = (byte) spinMode;
    pin.shotCount = shotCount;
    return pin;
  }

  private static boolean knocks(int spinMode, int shotCount, boolean left) {
    ShotController dst = pin(0, 0);
    Game.applyBounce(pin(spinMode, shotCount), dst, left, (short) 0, (short) 0);
    // The target is knocked over when applyBounce sets its nextState to 2.
    return dst.nextState == 2;
  }

  @Test
  public void applyBounceOddsFollowTheSpinMode() {
    // With shotCount 200, spin mode 0 knocks from either side, 1 only when left is false, 2 only
    // when left is true, and modes 3 and 4 do not knock; a shotCount of -1 does not knock either.
    assertTrue(knocks(0, 200, true));
    assertTrue(knocks(0, 200, false));
    assertFalse(knocks(1, 200, true));
    assertTrue(knocks(1, 200, false));
    assertTrue(knocks(2, 200, true));
    assertFalse(knocks(2, 200, false));
    assertFalse(knocks(3, 200, true));
    assertFalse(knocks(4, 200, false));
    assertFalse(knocks(0, -1, true));

    ShotController dst = pin(0, 0);
    Game.applyBounce(pin(0, 99), dst, true, (short) 2, (short) -3);
    assertEquals(2, dst.spinMode);
    assertEquals(3, dst.curveMode);
    // The deltas 2 and -3 come back as spin mode 2 and curve mode 3, and the shot count becomes 99
    // - 40 + 6 + 6, that is 71.
    assertEquals(99 - 40 + 6 + 6, dst.shotCount);

    ShotController falling = pin(0, 0);
    falling.state = 2;
    Game.applyBounce(pin(0, 200), falling, true, (short) 0, (short) 0);
    // A pin already falling (state 2) is set to 4.
    assertEquals(4, falling.nextState);
  }

  @Test
  public void randomRangeStaysBetweenBoundsInEitherOrder() {
    for (int i = 0; i < 500; i++) {
      // The bounds are given high first; 500 draws all fall between -16384 and 20480 inclusive.
      int value = Game.randomRange(20480, -16384);
      assertTrue(value >= -16384 && value <= 20480);
    }
  }

  @Test
  public void bestScoresAbove127ComeBackWhole() {
    // 300 does not fit in a signed byte, yet it comes back whole.
    Game.storeScore(3, 300);
    assertEquals(300, Game.getScore(3));
    Game.storeScore(3, 150);
    // storeScore writes a lower score too, so keeping the best is left to its callers.
    assertEquals(150, Game.getScore(3));
  }

  @Test
  public void checkLevelUnlockNeedsTheTargetAndLevel9OpensNothing() {
    assertTrue(Game.isUnlocked(1));
    // A score one below pointsRequired[0] leaves isUnlocked(1) at true; reaching the target turns
    // it to false.
    Game.checkLevelUnlock(0, Game.pointsRequired[0] - 1);
    assertTrue(Game.isUnlocked(1));
    Game.checkLevelUnlock(0, Game.pointsRequired[0]);
    assertFalse(Game.isUnlocked(1));
    Game.checkLevelUnlock(9, 300);
    assertFalse(Game.isUnlocked(10));
  }

  @Test
  public void mirroredSpriteCutAtTheLeftEdgeShowsItsOwnColumns() {
    int[] columns = new int[64];
    for (int c = 0; c < 64; c++) {
      // Each column's red channel is four times its index, so a pixel's colour tells which sheet
      // column it came from.
      columns[c] = 0xff000000 | c * 4 << 16;
    }
    Image sheet = Resources.altImage;
    // The shipped sheet is swapped for this one-row test sheet and put back in finally, so later
    // tests still draw from it.
    Resources.altImage = Image.createRGBImage(columns, 64, 1, false);
    Image screen = Image.createImage(10, 1);
    int[] shown = new int[7];
    try {
      // Columns 5-14, mirrored, are columns 49-58 of the sheet; three of them are off the screen.
      Resources.drawSprite(-3, 0, 10, 1, 5, 0, 16384, screen.getGraphics(), '\0');
      screen.getRGB(shown, 0, 7, 0, 0, 7, 1);
    } finally {
      Resources.altImage = sheet;
    }
    for (int i = 0; i < 7; i++) {
      // Screen pixels 0 to 6 hold sheet columns 52 to 58.
      assertEquals(columns[52 + i] & 0xffffff, shown[i] & 0xffffff);
    }
  }

  @Test
  public void shippedFilesParse() {
    SpriteDef thrower = SpriteTable.tables[0];
    for (CharRect part : thrower.parts) {
      // Every part of the thrower sprite lies inside the 64-pixel-wide sheet.
      assertTrue(part.x + part.w <= 64);
    }
    for (byte[] frame : thrower.frameData) {
      assertTrue(frame[0] >= 1);
      // frame[1] counts 4-byte entries after a 6-byte header, so a frame with 3 entries is 18
      // bytes long.
      assertEquals(6 + 4 * frame[1], frame.length);
    }
    assertEquals(5, thrower.stateData.length);
    Actor2 throwing = new Actor2('\0', '\3');
    Set<Integer> shown = new HashSet<Integer>();
    for (int tick = 0; tick < 100 && !throwing.finished; tick++) {
      throwing.advance(true);
      shown.add((int) throwing.frameIndex);
    }
    assertTrue(throwing.finished);
    // The animation ends within 100 ticks and shows frames 14, 15 and 16 along the way.
    assertTrue(shown.contains(14) && shown.contains(15) && shown.contains(16));
    assertEquals(64, Resources.normalImage.getWidth());
    assertEquals(64, Resources.altImage.getWidth());

    assertEquals(19, game.count);
    for (int id = 0; id < game.count; id++) {
      assertTrue(game.columns[id] >= 1);
      assertEquals(game.animationCounts[id], game.sequenceLengths[id].length);
      if (id == 2) {
        // Id 2 has no frame image; every other id's image is as wide as its widths entry.
        assertNull(game.frameImages[id]);
      } else {
        assertEquals(game.widths[id], game.frameImages[id].getWidth());
      }
    }
    assertEquals(7 * 13, game.logoImage.getHeight());
    assertEquals(8, Game.images.length);
    assertNotNull(((Image[][]) Harness.get(Harness.meter(), "pinImages"))[1][6]);
  }
}
