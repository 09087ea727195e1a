import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The level as PitfallCaves reads it from LevelLoader, through the game's own loading stages. */
public class LevelLoadTest {
  @Test
  public void theLevelsObjectsAreWhereItsDataPutsThem() throws Exception {
    Phone p = Phone.newGame();
    PitfallCaves g = p.game;
    // level 0: start (2, 9), so the player stands on row 10; the screen buffer is ready
    assertEquals(40, g.playerX);
    assertEquals(10 * 20 - 25, g.playerY);
    // tileImages[0] is ready 200 px wide.
    assertEquals(200, PitfallCaves.tileImages[0].getWidth());
    assertEquals(16, p.level("levelCount"));

    // level 2: a rope hung at x 9, width 2 (centre 200), from row 1, 7 nodes (140 px long)
    p.toLevel(2);
    // Node 0 hangs at row 1, y 20.
    assertEquals(20, g.ropeY(0, 0));
    int tipY = g.ropeY(0, 6);
    // 7 nodes of 20 px put the tip near 20 + 140 = 160.
    assertTrue("tip at " + tipY, tipY > 150 && tipY <= 160);
    // The swing moves the tip, so only a 20 px window round the centre is checked.
    assertTrue(Math.abs(g.ropeX(0, 6) - 200) <= 20);
    assertEquals(2 * 20, g.playerX);
    assertEquals(8 * 20 - 25, g.playerY);
  }
}
