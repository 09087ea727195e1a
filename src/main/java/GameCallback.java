import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * What GameMIDlet's loop and canvas call on the game once the menu has started it.
 */
public interface GameCallback {
  /** One loop step: elapsed ms since the last one, keys held as bits (1 << game action). */
  void tick(int elapsed, int keys);

  /** Draws the game; redraw is true on the first paint after the game screen was covered. */
  void paint(Graphics graphics, boolean redraw);

  /** Called by the menu when the player starts or continues a game (settings 7 says which). */
  void startLevel();

  /** Carries out what the game asked for during the step, after tick. */
  void flushPending();

  /**
   * Also called during the splash; repeats, releases and commands come only in the game.
   */
  void onKey(int keyCode, int action);

  void onKeyRepeat(int keyCode, int action);

  void releaseKey(int keyCode, int action);

  /**
   * Only reached through the soft key while a command is set.
   */
  void onCommand(Command command);
}
