import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The full-screen canvas that the logo, splash, menu and game are drawn on. It hands paints, keys
 * and screen events to GameMIDlet, and draws the game's soft key command as an image in the
 * corner of the right soft key, which runs it.
 */
public class GameScreen extends Canvas {
  /** The right soft key of MicroEmulator's default phone. */
  public static final int SOFT_KEY = -7;

  private final GameMIDlet midlet;
  /**
   * Both fields are set and cleared together; paint reads the image once, so a removal in between
   * cannot null it mid-draw.
   */
  private Command softCommand;
  private Image softImage;
  /** Game actions held, as bits 1 << action. */
  int keys;

  public GameScreen(GameMIDlet midlet) {
    this.midlet = midlet;
    setFullScreenMode(true);
  }

  /** Puts the command on the soft key, shown as the image. */
  public void addCommand(Command command, Image image) {
    this.softCommand = command;
    this.softImage = image;
  }

  public void removeCommand(Command command) {
    if (command == this.softCommand) {
      this.softCommand = null;
      this.softImage = null;
    }
  }

  protected void paint(Graphics graphics) {
    this.midlet.paintScreen(graphics);
    Image image = this.softImage;
    if (image != null) {
      // The clip is reset, as the screen's paint may leave a narrower one, such as a dialog's.
      graphics.setClip(0, 0, getWidth(), getHeight());
      graphics.drawImage(image, getWidth() - 2, getHeight() - 2, Graphics.BOTTOM | Graphics.RIGHT);
    }
  }

  protected void keyPressed(int keyCode) {
    int action = getGameAction(keyCode);
    // The action's bit is set even when the soft key runs the command.
    this.keys |= 1 << action;
    // While a command is set the soft key only runs it; GameMIDlet passes it on in the game alone.
    if (keyCode == SOFT_KEY && this.softCommand != null) {
      this.midlet.commandAction(this.softCommand);
    } else {
      this.midlet.keyPressed(keyCode, action);
    }
  }

  protected void keyRepeated(int keyCode) {
    this.midlet.keyRepeated(keyCode, getGameAction(keyCode));
  }

  protected void keyReleased(int keyCode) {
    int action = getGameAction(keyCode);
    this.keys &= ~(1 << action);
    this.midlet.keyReleased(keyCode, action);
  }

  protected void showNotify() {
    this.midlet.showNotify();
  }

  protected void hideNotify() {
    this.midlet.hideNotify();
  }
}
