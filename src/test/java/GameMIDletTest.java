import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** GameMIDlet: the start as the phone makes it, the menu, the loop, the soft key and the exit. */
public class GameMIDletTest {
  @Test
  public void startsThroughSplashAndMenuIntoLevelOneReturnsToTheMenuAndExits() throws Exception {
    Phone p = Phone.start();
    // Mode 1 is the splash.
    p.waitFor("the splash", () -> p.mode() == 1 && (Integer) p.field("fadeState") == 1);
    p.tap(Phone.FIRE);
    p.waitFor("the second splash picture", () -> (Integer) p.field("fadeState") == 0);
    p.tap(Phone.FIRE);
    p.tap(Phone.FIRE);
    p.waitFor("the menu", () -> p.mode() == Phone.MENU);
    // A fresh start offers no Continue.
    assertArrayEquals(new String[] {"New game", "Sound: on", "Exit"}, p.entries());

    p.choose("New game");
    p.waitPlaying(0);
    PitfallCaves g = p.game;
    assertEquals(40, g.playerX);
    // The player stands on row 10: 10 * 20 - 25.
    assertEquals(175, g.playerY);
    p.hold(Phone.RIGHT, "a few steps", () -> g.playerX > 60);
    p.waitFor("the player to stop", () -> g.lastVelocityX == 0);

    p.tap(GameScreen.SOFT_KEY);
    p.waitFor("the menu", () -> p.mode() == Phone.MENU);
    int x = g.playerX;
    assertEquals("Continue", p.entries()[0]);
    p.choose("Continue");
    p.waitFor("the game", () -> p.mode() == Phone.GAME);
    // Lets steps pass, so the unchanged x shows that Continue did not reload the level.
    Thread.sleep(200);
    assertEquals(1, p.screenState());
    assertEquals(0, g.currentLevel);
    assertEquals(x, g.playerX);

    // the phone covers the screen (a call) and shows it again: back to the menu
    g.display.hideNotify();
    g.display.showNotify();
    p.waitFor("the menu", () -> p.mode() == Phone.MENU);
    assertEquals("Continue", p.entries()[0]);

    // Exit saves the level in progress and ends the MIDlet
    p.choose("Continue");
    p.toLevel(1);
    p.tap(GameScreen.SOFT_KEY);
    p.waitFor("the menu", () -> p.mode() == Phone.MENU);
    p.choose("Exit");
    p.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != g);
    RecordStore store = RecordStore.openRecordStore("Pitfall3", false);
    // The record's first int is the level to continue.
    assertEquals("saved level", 1, new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readInt());
    store.closeRecordStore();
  }
}
