/*
 * An Actor that runs the three-press throw input and draws its meters. onUpdate reacts to
 * Game.keyMask: state 1 waits for a press, 2 sweeps a pin marker, 6 sweeps an aim offset, 3 sweeps
 * a swing level, and a press in 3 moves to 4. onStateChanged resets each sweep and flags a full
 * redraw. paint draws pins and bar into Game.cachedFrame, but the aim line onto the passed
 * Graphics. loadImages must run first, since it creates every image and the animation.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class PowerMeter extends Actor {
  /**
   * Indexed [lit][segment]: 0 is the unlit image and 1 the lit one, for bar segments 0-4 on each
   * side; segment 5 uses capImages.
   */
  private Image[][] leftSegments;
  private Image[][] rightSegments;
  private Image[] capImages;
  /**
   * x per segment for the left side, y shared by both sides, and x for the right side; index 5 is
   * the cap.
   */
  private int[] leftX = {2, 7, 11, 16, 20, 22};
  private int[] segmentY = {120, 113, 107, 101, 96, 78};
  private int[] rightX = {101, 98, 95, 89, 78, 73};
  /**
   * Highest segment last lit by drawBar; set to -1 on entering state 3 so nothing is darkened on
   * the first draw.
   */
  private int lastLevel;

  /**
   * Indexed [highlighted][pin] for seven pins whose corners are pinX/pinY.
   */
  private Image[][] pinImages;
  private int[] pinX = {16, 23, 38, 56, 70, 83, 90};
  private int[] pinY = {112, 98, 88, 84, 88, 98, 112};
  /**
   * Marker pin in -3..3, drawn as pin pos+3; lastPos is the one drawn last, so it can be cleared.
   */
  public short pos;
  private short lastPos;
  /**
   * Ticks since the last sweep step, shared by states 2 and 3.
   */
  private int frameCounter;
  /**
   * Sweep direction, +1 or -1, for whichever of pos, offset or swing the state moves; it flips at
   * each end.
   */
  public short direction;
  /**
   * Read by paint in state 6 as the x of the aim line's lower end.
   */
  public int power;
  public boolean redrawAll;
  public boolean redrawPins;
  /**
   * Aim offset in -10..10, moved one step a tick in state 6.
   */
  public short offset;
  /**
   * Swing level in 7..12 during state 3; drawBar lights segment swing-7.
   */
  public short swing;

  public PowerMeter() {
    frameCounter = 0;
    redrawAll = false;
    redrawPins = false;
    state = 0;
    nextState = 0;
    centerX = 38;
    centerY = 18;
  }

  /**
   * Decodes a 16-bit little-endian unsigned value, adding 256 to negative bytes to undo Java's
   * signed byte. Bytes 16 and 1 give 16 + 256 = 272, and bytes -1 and 0 give 255. Any size other
   * than 2 returns -1.
   */
  public final int readLittleEndian(byte[] data, int index, int size) {
    if (size == 2) {
      short low = (short) data[index];
      if (low < 0) {
        low = (short) (low + 256);
      }

      short high;
      if ((high = (short) data[index + 1]) < 0) {
        high = (short) (high + 256);
      }

      return low + (high << 8);
    } else {
      return -1;
    }
  }

  // Loads the meter images from /lnc: a sequence of images, each preceded by its
  // 16-bit little-endian length.
  public final void loadImages() {
    // Created before loading, so onStateChanged has an animation even when loading fails.
    this.animation = new Actor2();

    try {
      this.leftSegments = new Image[2][5];
      this.rightSegments = new Image[2][5];
      this.capImages = new Image[2];
      this.pinImages = new Image[2][7];
      // Fixed-size buffer, which Resources.readAll fills until it is full or the stream ends.
      byte[] buffer = new byte[6245];
      String path = "/lnc";
      InputStream stream = path.getClass().getResourceAsStream(path);
      Resources.readAll(stream, buffer);
      stream.close();
      int position = 0;

      // The resource holds consecutive images, each prefixed by a 2-byte length, in a fixed order:
      // 10 left segments (unlit row, then lit), 10 right, 2 caps and 14 pins. position must
      // advance past each length and image, or every later image is misread.
      int length;
      int side;
      for (side = 0; side < 2; ++side) {
        for (int segment = 0; segment < 5; ++segment) {
          length = this.readLittleEndian(buffer, position, 2);
          position += 2;
          this.leftSegments[side][segment] = Image.createImage(buffer, position, length);
          position += length;
        }
      }

      for (side = 0; side < 2; ++side) {
        for (int segment = 0; segment < 5; ++segment) {
          length = this.readLittleEndian(buffer, position, 2);
          position += 2;
          this.rightSegments[side][segment] = Image.createImage(buffer, position, length);
          position += length;
        }
      }

      for (side = 0; side < 2; ++side) {
        length = this.readLittleEndian(buffer, position, 2);
        position += 2;
        this.capImages[side] = Image.createImage(buffer, position, length);
        position += length;
      }

      for (side = 0; side < 2; ++side) {
        for (int pin = 0; pin < 7; ++pin) {
          length = this.readLittleEndian(buffer, position, 2);
          position += 2;
          this.pinImages[side][pin] = Image.createImage(buffer, position, length);
          position += length;
        }
      }

      // Any exception ends loading silently and leaves the remaining image slots null.
      System.gc();
    } catch (Exception e) {
    }
  }

  private void drawFrame(int segment, int lit, boolean onLeft, Graphics g) {
    // Segment 5 is the cap. Both sides share one pair of cap images, and only the x differs.
    if (segment == 5) {
      if (onLeft) {
        g.drawImage(this.capImages[lit], this.leftX[segment], this.segmentY[segment], 0);
      } else {
        g.drawImage(this.capImages[lit], this.rightX[segment], this.segmentY[segment], 0);
      }
    } else if (onLeft) {
      g.drawImage(this.leftSegments[lit][segment], this.leftX[segment], this.segmentY[segment], 0);
    } else {
      g.drawImage(this.rightSegments[lit][segment], this.rightX[segment], this.segmentY[segment], 0);
    }
  }

  private void drawBar(int level, Graphics g) {
    boolean onLeft = false;
    // The bar goes on the left side only while the thrower sits to the right of x 45.
    if (Bowling.game.thrower.animation.posX > 45) {
      onLeft = true;
    }

    int segment;
    // A full redraw lights the segments below level and darkens the rest, consuming the flag set
    // on entering state 3.
    if (this.redrawAll) {
      for (segment = 0; segment < 6; ++segment) {
        if (segment < level) {
          this.drawFrame(segment, 1, onLeft, g);
        } else {
          this.drawFrame(segment, 0, onLeft, g);
        }
      }

      this.redrawAll = false;
    }

    // When the swing falls by one, the segment just above is darkened; on a rise, the lower
    // segments stay lit from earlier draws. For example, swing 9 after 10 gives level 2 and
    // darkens segment 3.
    if (this.lastLevel == level + 1) {
      this.drawFrame(this.lastLevel, 0, onLeft, g);
    }

    this.drawFrame(level, 1, onLeft, g);
    this.lastLevel = level;
  }

  private void drawPin(int index, boolean highlighted, Graphics g) {
    int x = this.pinX[index];
    int y = this.pinY[index];
    Image image;
    if (highlighted) {
      image = this.pinImages[1][index];
    } else {
      image = this.pinImages[0][index];
    }

    // Clips to the pin image, so only its box changes in the cached frame.
    g.setClip(x, y, image.getWidth(), image.getHeight());
    g.drawImage(image, x, y, 0);
  }

  public final void paint(Graphics g, int x, int y, int width, int height) {
    // Pins and the bar are drawn into the cached frame, not on g.
    Graphics canvasGraphics = Bowling.game.cachedFrame.getGraphics();
    switch (this.state) {
      case 2:
        // After entering state 2, all seven pins are drawn unhighlighted once.
        if (this.redrawPins) {
          for (int pin = 0; pin < 7; ++pin) {
            this.drawPin(pin, false, canvasGraphics);
          }

          this.redrawPins = false;
        }

        // Clears the previously marked pin before highlighting the current one; pos -3 maps to pin
        // 0 and pos 3 to pin 6.
        this.drawPin(this.lastPos + 3, false, canvasGraphics);
        this.lastPos = this.pos;
        this.drawPin(this.pos + 3, true, canvasGraphics);
        break;
      case 3:
        this.drawBar(this.swing - 7, canvasGraphics);
        break;
      case 4:
      case 5:
      default:
        break;
      case 6:
        int aimX;
        // The aim line runs from x 64+3*offset at y 40 to x power at y 111, and the clip covers
        // its x range with one pixel to spare on each side. For example, offset 2 gives aimX 70,
        // and power 60 clips x 59 to 71.
        if ((aimX = 64 + 3 * this.offset) > this.power) {
          g.setClip(this.power - 1, 40, aimX - this.power + 3, 71);
        } else {
          g.setClip(aimX - 1, 40, this.power - aimX + 3, 71);
        }

        g.setColor(16777215);
        // A center line is drawn with a line one pixel to each side in a second color, and then
        // the color is set back to 0.
        g.drawLine(aimX, 40, this.power, 111);
        g.setColor(16711680);
        g.drawLine(aimX - 1, 40, this.power - 1, 111);
        g.drawLine(aimX + 1, 40, this.power + 1, 111);
        g.setColor(0);
    }
  }

  public final void onUpdate() {
    switch (this.state) {
      case 1:
        // Each handled press clears keyMask, so one press advances only one state.
        if (Game.keyMask == 1 && Game.levelActive) {
          this.setState((byte) 2);
          this.delay = 0;
          Game.keyMask = 0;
          Game.playSound(11, 1);
        }
        break;
      case 2:
        if (Game.keyMask == 1) {
          this.setState((byte) 6);
          this.delay = 0;
          Game.keyMask = 0;
          Game.playSound(11, 1);
          break;
        }

        // The marker steps every second tick and bounces off -3 and 3.
        if (++this.frameCounter >= 2) {
          this.pos = (short) (this.pos + this.direction);
          this.frameCounter = 0;
        }

        if (this.pos >= 3) {
          this.pos = 3;
          this.direction = -1;
        }

        if (this.pos <= -3) {
          this.pos = -3;
          this.direction = 1;
        }
        break;
      case 3:
        if (Game.keyMask == 1) {
          this.setState((byte) 4);
          // A press at the top of the swing plays a different sound.
          if (this.swing == 12) {
            Game.playSound(14, 1);
          } else {
            Game.playSound(16, 1);
          }

          this.delay = 0;
          Game.keyMask = 0;
          break;
        } else {
          int interval;
          // The step interval is 12-swing capped at 2. The sweep moves every 2 ticks up to swing
          // 10 and every tick at 11; at 12 the interval is 0, so the test passes every tick.
          if ((interval = 12 - this.swing) > 2) {
            interval = 2;
          }

          if (++this.frameCounter >= interval) {
            this.swing = (short) (this.swing + this.direction);
            this.frameCounter = 0;
          }

          if (this.swing >= 12) {
            this.swing = 12;
            this.direction = -1;
          }

          if (this.swing <= 7) {
            this.swing = 7;
            this.direction = 1;
          }
          break;
        }
      // A press moves to state 3; otherwise offset moves one step every tick and bounces at -10
      // and 10.
      case 6:
        if (Game.keyMask == 1) {
          this.setState((byte) 3);
          this.delay = 0;
          Game.keyMask = 0;
          Game.playSound(11, 1);
        } else {
          this.offset = (short) (this.offset + this.direction);
          if (this.offset > 10) {
            this.offset = 10;
            this.direction = -1;
          }

          if (this.offset < -10) {
            this.offset = -10;
            this.direction = 1;
          }
        }
        break;
      case 4:
      case 5:
      default:
    }
  }

  /**
   * Entering 2, 3 or 6 drops the cached frame and sets overlayDirty. States 2 and 3 also pause
   * animation while the meter runs.
   */
  public final void onStateChanged(byte newState) {
    switch (newState) {
      case 0:
        // State 0 undoes the animation pause set by states 2 and 3.
        this.animation.paused = false;
        this.frameCounter = 0;
        this.direction = 1;
        this.offset = 0;
        break;
      case 1:
        Bowling.game.dirty = true;
        this.frameCounter = 0;
        this.direction = 1;
        this.offset = 0;
        break;
      case 2:
        Bowling.game.overlayDirty = true;
        Bowling.game.cachedFrame = null;
        this.redrawPins = true;
        Bowling.game.dirty = true;
        this.animation.paused = true;
        this.frameCounter = 0;
        this.direction = 1;
        this.pos = 0;
        this.lastPos = 0;
        this.posX = 72;
        this.posY = 81;
        break;
      case 3:
        Bowling.game.cachedFrame = null;
        Bowling.game.overlayDirty = true;
        System.gc();
        this.redrawAll = true;
        Bowling.game.dirty = true;
        this.animation.paused = true;
        this.frameCounter = 0;
        this.direction = 1;
        // Starts one below the sweep range: the first update in state 3 clamps swing to 7 and sets
        // direction to 1.
        this.swing = 6;
        this.lastLevel = -1;
        this.posX = 72;
        this.posY = 81;
        break;
      case 4:
      case 5:
      default:
        break;
      case 6:
        Bowling.game.dirty = true;
        Bowling.game.cachedFrame = null;
        Bowling.game.overlayDirty = true;
        System.gc();
    }
  }
}
