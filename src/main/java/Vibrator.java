/**
 * Takes the action the game leaves pending (flushPending): the soft key, a return to the phone's
 * screen or the won game all leave the game screen for the main menu.
 */
public class Vibrator {
  private final GameMIDlet midlet;

  public Vibrator(GameMIDlet midlet) {
    this.midlet = midlet;
  }

  public void vibrate(int action) {
    // Every action value leads back to the main menu.
    this.midlet.showMenu();
  }
}
