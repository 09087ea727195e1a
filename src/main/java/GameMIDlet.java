/*
 * Builds the screen and helper objects on the first startApp, then starts a thread that runs the
 * loop: it paints the logo, loads images, plays the splash until updateFade returns false, and
 * shows the menu. After that, each step ticks the game only in GAME mode. The mode field decides
 * where each paint, key and command goes. Each change to mode, and each paint, step and key event,
 * happens under the MIDlet's lock, so the loop thread and the canvas's event calls never
 * interleave. The menu's entries and choices read and write the shared Settings.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The program's own layer between the phone and the game. The phone calls startApp, pauseApp and
 * destroyApp; this class makes the screen and the helper objects, shows the logo and the splash,
 * runs the main menu and, once the menu has started a game, the loop that ticks and paints it.
 * The game (the subclass, a GameCallback) fills in the hooks.
 */
public abstract class GameMIDlet extends MIDlet implements Runnable {
  /**
   * LOGO shows while the loop thread loads images, SPLASH until updateFade returns false, then
   * MENU, and GAME once a game has been started.
   */
  private static final int LOGO = 0;
  private static final int SPLASH = 1;
  private static final int MENU = 2;
  private static final int GAME = 3;
  /**
   * Target length of one loop step in ms. A step plus paint that takes 7 ms sleeps 13; one that
   * takes 25 ms still sleeps 1.
   */
  private static final int STEP = 20;
  /**
   * The labels are also how choose recognises an entry, so both sound labels reach its final else
   * branch.
   */
  private static final String CONTINUE = "Continue";
  private static final String NEW_GAME = "New game";
  private static final String SOUND_ON = "Sound: on";
  private static final String SOUND_OFF = "Sound: off";
  private static final String EXIT = "Exit";

  protected int screenWidth;
  protected int screenHeight;
  protected Settings settings;
  protected Dialog dialog;
  protected Sound sound;
  protected GameScreen display;
  protected Vibrator vibrator;
  private GameCallback game;
  /**
   * Written by destroyApp and by Exit on other threads, and read by the loop thread on every pass.
   */
  private volatile boolean running;
  private int mode = LOGO;
  /**
   * Set by showNotify and startGame, passed to the game's next paint once, then cleared.
   */
  private boolean redraw;
  /**
   * When true, menuEntries lists the six level groups; menuIndex indexes whichever list is
   * showing.
   */
  private boolean groupList;
  private int menuIndex;

  protected void startApp() {
    // startApp can come again after pauseApp; only the first call builds the objects and starts
    // the thread, while onStart runs every time.
    if (this.display == null) {
      // The subclass must implement GameCallback, or this cast throws.
      this.game = (GameCallback) this;
      this.display = new GameScreen(this);
      this.settings = new Settings();
      this.dialog = new Dialog();
      this.sound = new Sound();
      this.vibrator = new Vibrator(this);
      this.screenWidth = this.display.getWidth();
      this.screenHeight = this.display.getHeight();
      onCreate();
      onInit();
      Display.getDisplay(this).setCurrent(this.display);
      // Set before the thread starts, so the loop's first check sees true.
      this.running = true;
      new Thread(this).start();
    }
    onStart();
  }

  protected void pauseApp() {
    onStop();
  }

  protected void destroyApp(boolean unconditional) {
    this.running = false;
    onExit();
  }

  /** The loop: the logo while the images load, then a step every 20 ms until the MIDlet ends. */
  public void run() {
    // The first paint happens while mode is still LOGO, so the logo is on screen during
    // onLoadImages.
    repaintNow();
    onLoadImages();
    // start is the base for the now value that updateFade gets; last is the base for each step's
    // elapsed time.
    long start = System.currentTimeMillis();
    long last = start;
    synchronized (this) {
      this.mode = SPLASH;
    }
    while (this.running) {
      long now = System.currentTimeMillis();
      step((int) (now - last), (int) (now - start));
      last = now;
      repaintNow();
      long spent = System.currentTimeMillis() - now;
      try {
        // The sleep is at least 1 ms, even when a step runs past its 20 ms.
        Thread.sleep(Math.max(1, STEP - spent));
      } catch (InterruptedException e1) {
      }
    }
  }

  private synchronized void step(int elapsed, int now) {
    if (this.mode == SPLASH) {
      // When the splash ends, its images are released and the menu takes over; in MENU mode, step
      // does nothing.
      if (!updateFade(elapsed, now)) {
        onUnloadImages();
        showMenu();
      }
    } else if (this.mode == GAME) {
      this.game.tick(elapsed, this.display.keys);
      this.game.flushPending();
    }
  }

  private void repaintNow() {
    this.display.repaint();
    // Must run without the MIDlet's lock: serviceRepaints waits for paint, and paintScreen needs
    // that lock.
    this.display.serviceRepaints();
  }

  /** Leaves whatever shows for the main menu. */
  public synchronized void showMenu() {
    this.mode = MENU;
    this.groupList = false;
    this.menuIndex = 0;
  }

  synchronized void paintScreen(Graphics graphics) {
    switch (this.mode) {
      case LOGO:
        paintLogo(graphics);
        break;
      case SPLASH:
        paintFade(graphics);
        break;
      case MENU:
        paintMenu(graphics);
        break;
      default:
        this.game.paint(graphics, this.redraw);
        this.redraw = false;
        break;
    }
  }

  /**
   * Keys during SPLASH fall into the default case, so the game's onKey gets them too.
   */
  synchronized void keyPressed(int keyCode, int action) {
    switch (this.mode) {
      case MENU:
        menuKey(keyCode, action);
        break;
      case LOGO:
        onIdle(keyCode, action);
        break;
      default:
        this.game.onKey(keyCode, action);
        break;
    }
  }

  synchronized void keyRepeated(int keyCode, int action) {
    if (this.mode == GAME) {
      this.game.onKeyRepeat(keyCode, action);
    }
  }

  synchronized void keyReleased(int keyCode, int action) {
    if (this.mode == GAME) {
      this.game.releaseKey(keyCode, action);
    }
  }

  synchronized void commandAction(Command command) {
    if (this.mode == GAME) {
      this.game.onCommand(command);
    }
  }

  synchronized void showNotify() {
    this.redraw = true;
    onShow();
  }

  synchronized void hideNotify() {
    onHide();
  }

  /** The entries: Continue while settings 6 is 0, New game, sound, Exit; or the level groups. */
  private String[] menuEntries() {
    if (this.groupList) {
      String[] groups = new String[6];
      for (int i = 0; i < 6; i++) {
        groups[i] = ResourceLoader.loadString(40 + i);
      }
      return groups;
    }
    String sound = this.settings.getValue(3) == 0 ? SOUND_ON : SOUND_OFF;
    if (this.settings.getValue(6) == 0) {
      return new String[] {CONTINUE, NEW_GAME, sound, EXIT};
    }
    return new String[] {NEW_GAME, sound, EXIT};
  }

  /** Group 0 is always open; group g, 1 to 5, is locked while settings 7 + g is 2. */
  private boolean groupOpen(int group) {
    return group == 0 || this.settings.getValue(7 + group) != 2;
  }

  private void menuKey(int keyCode, int action) {
    String[] entries = menuEntries();
    // Adding length before subtracting keeps the index non-negative: from 0 with 4 entries, up
    // gives (0 + 3) % 4 = 3.
    if (keyCode == Canvas.KEY_NUM2 || action == Canvas.UP) {
      this.menuIndex = (this.menuIndex + entries.length - 1) % entries.length;
    } else if (keyCode == Canvas.KEY_NUM8 || action == Canvas.DOWN) {
      this.menuIndex = (this.menuIndex + 1) % entries.length;
    } else if (keyCode == GameScreen.SOFT_KEY && this.groupList) {
      this.groupList = false;
      this.menuIndex = 0;
    } else if (keyCode == Canvas.KEY_NUM5 || action == Canvas.FIRE) {
      choose(entries[this.menuIndex]);
    } else {
      onIdle(keyCode, action);
    }
  }

  private void choose(String entry) {
    if (this.groupList) {
      // A locked group shows in grey but does nothing when chosen. An open one stores 0 in
      // settings 7 (new game) and index + 3 in settings 8, so "Deep tunnels", at index 2, stores
      // 5.
      if (groupOpen(this.menuIndex)) {
        this.settings.setValue(7, 0);
        this.settings.setValue(8, this.menuIndex + 3);
        startGame();
      }
    } else if (CONTINUE.equals(entry)) {
      this.settings.setValue(7, 1);
      startGame();
    } else if (NEW_GAME.equals(entry)) {
      // With group 1 locked, the group list is skipped and the new game starts with settings 8
      // left as it is.
      if (groupOpen(1)) {
        this.groupList = true;
        this.menuIndex = 0;
      } else {
        this.settings.setValue(7, 0);
        startGame();
      }
    } else if (EXIT.equals(entry)) {
      // The platform does not call destroyApp after notifyDestroyed, so the loop is stopped and
      // onExit called here.
      this.running = false;
      onExit();
      notifyDestroyed();
    } else {
      // 1 - value flips the sound setting between 0 and 1.
      this.settings.setValue(3, 1 - this.settings.getValue(3));
      onSoundToggle();
    }
  }

  private void startGame() {
    this.mode = GAME;
    this.redraw = true;
    this.game.startLevel();
  }

  private void paintMenu(Graphics graphics) {
    // The clip left by the previous painter, such as a Dialog, is reset before the whole screen is
    // filled.
    graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
    graphics.setColor(0);
    graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
    paintLogo(graphics);
    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    graphics.setFont(font);
    String[] entries = menuEntries();
    int lineH = font.getHeight() + 4;
    // The list is centred vertically: 3 entries with a 16 px font give lineH 20, and on a 220 px
    // screen the first row starts at (220 - 60) / 2 = 80.
    int y = (this.screenHeight - entries.length * lineH) / 2;
    for (int i = 0; i < entries.length; i++) {
      if (i == this.menuIndex) {
        graphics.setColor(235, 131, 16);
        graphics.fillRect(8, y, this.screenWidth - 16, lineH);
      }
      if (this.groupList && !groupOpen(i)) {
        graphics.setColor(128, 128, 128);
      } else {
        graphics.setColor(16777215);
      }
      graphics.drawString(entries[i], this.screenWidth / 2, y + 2, Graphics.TOP | Graphics.HCENTER);
      y += lineH;
    }
  }

  /**
   * onCreate, then onInit, run once on the first startApp; onStart runs on every startApp, onStop
   * on pauseApp, and onExit on destroyApp or the menu's Exit.
   */
  protected abstract void onCreate();

  protected abstract void onInit();

  protected abstract void onStart();

  protected abstract void onShow();

  protected abstract void onHide();

  protected abstract void onStop();

  protected abstract void onExit();

  /**
   * Runs on the loop thread while the logo shows; onUnloadImages runs when the splash is over.
   */
  protected abstract void onLoadImages();

  protected abstract void onUnloadImages();

  /** One splash step; false when the splash is over. */
  protected abstract boolean updateFade(int stepTime, int now);

  protected abstract void paintFade(Graphics graphics);

  /**
   * Runs after settings 3 has already been flipped.
   */
  protected abstract void onSoundToggle();

  /** A key that nothing on the current screen takes. */
  protected abstract void onIdle(int keyCode, int action);

  /**
   * Also paints the backdrop behind the menu.
   */
  protected abstract void paintLogo(Graphics graphics);
}
