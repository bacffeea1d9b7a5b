/*
 * MIDlet entry point that builds the one Game and keeps static references that other classes read,
 * such as Bowling.game. If the Game constructor throws, game stays null. pauseApp marks the game
 * hidden, and destroyApp releases its resources.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Bowling extends MIDlet {
  final long buildStamp = 21950478L;
  static Bowling instance;
  public static Game game;
  public static boolean paused = false;

  public Bowling() {
    try {
      instance = this;
      game = new Game();
    } catch (Exception e) {
    }
  }

  protected final void destroyApp(boolean unconditional) {
    // Both destroy and pause stop the sound (id -1) before acting.
    Game.playSound(-1, 1);
    game.releaseResources();
    Display.getDisplay(this).setCurrent(null);
    this.notifyDestroyed();
  }

  protected final void pauseApp() {
    Game.playSound(-1, 1);
    game.hidden = true;
    this.notifyPaused();
  }

  protected final void startApp() {
  }
}
