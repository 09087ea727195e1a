import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The main menu and its settings, as a player uses them. The tests share one MIDlet; the first
 * (by name) continues a saved game before any game has been played.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
  /** Saves the record, then reads it with fresh settings, as the next start of the MIDlet does. */
  private static void record(Phone p, int bestLevel, int unlockedLevels) throws Exception {
    // The lock is on the MIDlet, whose loop steps under it, so no step sees the record half
    // changed.
    synchronized (p.game) {
      p.game.bestLevel = bestLevel;
      p.game.unlockedLevels = unlockedLevels;
      p.game.gameOver = false;
      p.game.saveRecord();
      p.game.settings = new Settings();
      p.game.onInit();
    }
  }

  @Test
  public void newGameOffersTheOpenLevelGroupsAndStartsTheChosenOne() throws Exception {
    Phone p = Phone.atMenu();
    // With 3 levels unlocked, groups 0 to 2 are open and Steam vents is locked.
    record(p, 6, 3);
    p.choose("New game");
    assertArrayEquals(new String[] {"Upper caves", "Crystal halls", "Deep tunnels", "Steam vents", "Sunken ruins", "The guardian"},
        p.entries());

    p.choose("Steam vents");
    assertEquals("a locked group is not started", Phone.MENU, p.mode());
    p.tap(GameScreen.SOFT_KEY);
    // The soft key goes back to the main entries, with Continue first as a record exists.
    assertEquals("the soft key goes back", "Continue", p.entries()[0]);

    p.choose("New game");
    p.choose("Deep tunnels");
    // The chosen group starts at level 6 with a full 3 lives.
    p.waitPlaying(6);
    assertEquals(3, p.game.livesLeft);
  }

  @Test
  public void continueAtStartResumesTheSavedLevel() throws Exception {
    Phone p = Phone.atMenu();
    record(p, 4, 2);
    p.choose("Continue");
    p.waitPlaying(4);
  }

  @Test
  public void damagedRecordIsRebuiltAndOffersNoContinue() throws Exception {
    Phone p = Phone.atMenu();
    // A best level of -1 is a damaged record: it is not loaded and only 1 level stays unlocked.
    record(p, -1, 3);
    assertFalse(p.game.recordLoaded);
    assertEquals(1, p.game.unlockedLevels);
    assertArrayEquals(new String[] {"New game", "Sound: on", "Exit"}, p.entries());
    p.choose("New game");
    p.waitPlaying(0);
  }

  @Test
  public void theSoundEntrySwitchesTheMusic() throws Exception {
    Phone p = Phone.atMenu();
    p.choose("Sound: on");
    assertEquals("Sound: off", p.selected());
    // Setting 3 becomes 1 (off), and the music stops.
    assertEquals(1, p.game.settings.getValue(3));
    assertEquals(-1, p.game.sound.playing);

    p.choose("Sound: off");
    assertEquals("Sound: on", p.selected());
    // Turning sound back on restarts the title music.
    assertEquals("the title music", 1310739, p.game.sound.playing);
  }
}
