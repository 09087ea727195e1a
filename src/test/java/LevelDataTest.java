/*
 * Plays the shipped levels through a Phone harness. It checks each level's width, the start
 * position and the next level, and that finishing level 0 saves the record and loads level 1. It
 * also checks that losing the last life restarts the level with 3 lives, and that beating the
 * guardian ends at a menu without Continue.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The shipped levels, played through the game's own code. */
public class LevelDataTest {
  /**
   * Expected width of each of the 16 levels, indexed by level.
   */
  private static final int[] WIDTHS = {24, 30, 30, 30, 26, 30, 28, 30, 30, 30, 26, 30, 28, 30, 30, 30};
  /**
   * The row each level's player stands on at the start.
   */
  private static final int[] FLOORS = {10, 10, 8, 10, 10, 8, 10, 8, 10, 10, 10, 8, 10, 8, 10, 7};

  @Test
  public void allSixteenLevelsLoadWithThePlayerStandingAtTheirStart() throws Exception {
    Phone p = Phone.newGame();
    for (int level = 0; level < 16; level++) {
      p.toLevel(level);
      assertEquals("width of level " + level, WIDTHS[level], p.level("levelWidth"));
      assertEquals(40, p.game.playerX);
      // Starting y is the floor row times 20, less 25: level 2, with floor 8, gives 135.
      assertEquals("level " + level, FLOORS[level] * 20 - 25, p.game.playerY);
      assertEquals("next level after " + level, level + 1, p.level("nextLevel"));
    }
  }

  @Test
  public void walkingLevelZeroToItsExitCompletesItSavesAndLoadsLevelOne() throws Exception {
    Phone p = Phone.newGame();
    PitfallCaves g = p.game;
    p.hold(Phone.RIGHT, "the first sign", () -> g.dialogOpen);
    p.tap(Phone.FIRE);
    p.waitFor("the sign to close", () -> !g.dialogOpen);
    // Screen state 2 is the level-complete screen reached at the exit.
    p.hold(Phone.RIGHT, "the exit", () -> p.screenState() == 2);
    p.waitFor("the level-complete text", () -> g.dialog.ready);
    assertTrue(g.dialog.text.startsWith("Level complete!"));
    assertTrue(g.dialog.text.contains("Coins: 4"));
    assertTrue(g.dialog.text.endsWith("Score: " + g.score));

    // Record 1 of the "Pitfall3" store holds the best level, then the score, as ints.
    RecordStore store = RecordStore.openRecordStore("Pitfall3", false);
    DataInputStream saved = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
    store.closeRecordStore();
    assertEquals("best level", 1, saved.readInt());
    assertEquals("score", g.score, saved.readInt());

    p.tap(Phone.FIRE);
    p.waitPlaying(1);
  }

  @Test
  public void losingTheLastLifeGivesGameOverAndRestartsTheLevel() throws Exception {
    Phone p = Phone.newGame();
    PitfallCaves g = p.game;
    p.toLevel(2);
    p.hold(Phone.RIGHT, "a fall into the deadly pit", () -> g.playerY > 140);
    p.waitFor("game over", () -> p.screenState() == 4 && g.dialog.ready);
    assertEquals(0, g.livesLeft);
    // The game-over text is string 38 with the score put in place of its marker.
    assertEquals(ResourceLoader.format(38, new String[] {"" + g.score}), g.dialog.text);
    p.tap(Phone.FIRE);
    p.waitPlaying(2);
    assertEquals(3, g.livesLeft);
  }

  @Test
  public void beatingTheGuardianWinsAndReturnsToTheMenuWithoutContinue() throws Exception {
    Phone p = Phone.newGame();
    PitfallCaves g = p.game;
    p.toLevel(15);
    p.hold(Phone.RIGHT, "the guardian in reach", () -> g.hitKind == 18 && !g.hitFar);
    // The same array the game updates, so the loop below sees each hit.
    int[] bossHp = (int[]) p.field("bossHp");
    while (bossHp[0] > 0) {
      int hp = bossHp[0];
      // Each strike waits until the guardian is in reach and stunTimer is back at 0.
      p.waitFor("the next strike", () -> g.hitKind == 18 && (Integer) p.field("stunTimer") == 0);
      p.tap(Phone.FIRE);
      p.waitFor("the strike", () -> bossHp[0] < hp);
    }
    p.waitFor("the win text", () -> p.screenState() == 3 && g.dialog.ready);
    assertTrue(g.dialog.text.startsWith(ResourceLoader.loadString(37)));
    // FIRE is tapped until the win text gives way to the menu.
    while (p.mode() != Phone.MENU) {
      p.tap(Phone.FIRE);
    }
    assertArrayEquals(new String[] {"New game", "Sound: on", "Exit"}, p.entries());
    assertTrue(g.gameOver);
    assertFalse(g.dialogOpen);
  }
}
