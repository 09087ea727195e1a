import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the game in MicroEmulator without a window, as the phone starts it (once
 * per test JVM), and drives it through its canvas with key presses, in real time.
 */
public final class Phone {
  /**
   * Canvas key codes of the number keys 2, 4, 5, 6 and 8; STAR and POUND are the * and # keys.
   */
  public static final int UP = 50;
  public static final int LEFT = 52;
  public static final int FIRE = 53;
  public static final int RIGHT = 54;
  public static final int DOWN = 56;
  public static final int STAR = 42;
  public static final int POUND = 35;
  /**
   * Values of mode(), not key codes.
   */
  public static final int MENU = 2;
  public static final int GAME = 3;

  /**
   * One MIDlet per test JVM. Later calls reuse it, so tests share its state and must first bring
   * it to a known screen.
   */
  private static Phone started;

  public final PitfallCaves game;

  private Phone(PitfallCaves game) {
    this.game = game;
  }

  /** The MIDlet, started as the phone starts it, with its splash running or over. */
  public static synchronized Phone start() throws Exception {
    if (started == null) {
      Thread phone = new Thread(() -> Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "PitfallCaves"}));
      // Daemon, so the emulator's thread never keeps the test JVM alive once the tests end.
      phone.setDaemon(true);
      phone.start();
      long end = System.currentTimeMillis() + 30000;
      MIDlet midlet;
      // Also waits for display, since press and release go through it.
      while (!((midlet = MIDletBridge.getCurrentMIDlet()) instanceof PitfallCaves) || ((PitfallCaves) midlet).display == null) {
        if (System.currentTimeMillis() > end) {
          throw new AssertionError("the MIDlet did not start");
        }
        Thread.sleep(20);
      }
      started = new Phone((PitfallCaves) midlet);
    }
    return started;
  }

  /** The MIDlet at its main menu (the splash skipped, or the game left with the soft key). */
  public static Phone atMenu() throws Exception {
    Phone p = start();
    p.waitFor("the splash", () -> p.mode() > 0);
    // A single tap may not leave the splash, so fire is tapped until the mode changes.
    while (p.mode() == 1) {
      p.tap(FIRE);
    }
    // A game left running by an earlier test is left with the soft key.
    if (p.mode() == GAME) {
      p.tap(GameScreen.SOFT_KEY);
    }
    p.waitFor("the menu", () -> p.mode() == MENU);
    return p;
  }

  /** A new game from the first level group, playing level 0. */
  public static Phone newGame() throws Exception {
    Phone p = atMenu();
    p.choose("New game");
    // Still in menu mode means New game opened a choice of level groups; string 40 labels the
    // first group.
    if (p.mode() == MENU) {
      p.choose(ResourceLoader.loadString(40));
    }
    p.waitPlaying(0);
    return p;
  }

  /** What GameMIDlet shows: 0 logo, 1 splash, 2 menu, 3 game. */
  public int mode() {
    return (Integer) get(this.game, GameMIDlet.class, "mode");
  }

  /** A field of the game's LevelLoader, under LevelLoader's name. */
  public Object level(String name) {
    return get(field("level"), LevelLoader.class, name);
  }

  /** A private field of PitfallCaves. */
  public Object field(String name) {
    return get(this.game, PitfallCaves.class, name);
  }

  public int screenState() {
    return (Integer) field("screenState");
  }

  private static Object get(Object owner, Class<?> type, String name) {
    try {
      Field f = type.getDeclaredField(name);
      f.setAccessible(true);
      return f.get(owner);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  public void press(int keyCode) {
    this.game.display.keyPressed(keyCode);
  }

  public void release(int keyCode) {
    this.game.display.keyReleased(keyCode);
  }

  /** Presses the key and releases it after two physics steps of the game (60 ms each). */
  public void tap(int keyCode) throws InterruptedException {
    press(keyCode);
    // 130 ms outlasts two 60 ms steps (120 ms). The 20 ms after release lets the next tap count as
    // a new press.
    Thread.sleep(130);
    release(keyCode);
    Thread.sleep(20);
  }

  /** The labels of the menu's entries, as they are drawn. */
  public String[] entries() {
    try {
      Method entries = GameMIDlet.class.getDeclaredMethod("menuEntries");
      entries.setAccessible(true);
      // Under the game's lock, as in waitFor, so the labels come from one consistent state.
      synchronized (this.game) {
        return (String[]) entries.invoke(this.game);
      }
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  /** The menu entry that is selected. */
  public String selected() {
    synchronized (this.game) {
      // Re-enters the same lock as entries(), so the index and the labels match.
      return entries()[(Integer) get(this.game, GameMIDlet.class, "menuIndex")];
    }
  }

  /** Moves down the menu to the entry with this label and chooses it. */
  public void choose(String label) throws InterruptedException {
    // At most 8 moves down. An entry further away, or absent, fails just below.
    for (int i = 0; i < 8 && !label.equals(selected()); i++) {
      tap(DOWN);
    }
    if (!label.equals(selected())) {
      throw new AssertionError("no menu entry " + label);
    }
    tap(FIRE);
  }

  /** Holds the key until the condition holds. */
  public void hold(int keyCode, String what, Condition until) throws InterruptedException {
    press(keyCode);
    try {
      waitFor(what, until);
    } finally {
      release(keyCode);
    }
  }

  /** Jumps: holds up until the player leaves the ground. */
  public void jump() throws InterruptedException {
    hold(UP, "a jump", () -> this.game.playerState != 0);
  }

  /** Waits, up to 30 s, until the condition holds between two loop steps. */
  public void waitFor(String what, Condition condition) throws InterruptedException {
    long end = System.currentTimeMillis() + 30000;
    while (true) {
      // Checked under the game's lock, so the condition never sees a step half done.
      synchronized (this.game) {
        if (condition.holds()) {
          return;
        }
      }
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting for " + what);
      }
      Thread.sleep(5);
    }
  }

  /** Waits until the level is loaded and playing (no dialog) and the player stands at its start. */
  public void waitPlaying(int level) throws InterruptedException {
    waitFor("level " + level, () -> mode() == GAME && screenState() == 1 && this.game.currentLevel == level
        && !this.game.dialogOpen && this.game.playerState == 0);
  }

  /** Steps forward with # from the level playing to this one. */
  public void toLevel(int level) throws InterruptedException {
    // Each # must load exactly the next level, or waitPlaying times out.
    while (this.game.currentLevel < level) {
      int next = this.game.currentLevel + 1;
      tap(POUND);
      waitPlaying(next);
    }
  }

  public interface Condition {
    boolean holds();
  }
}
