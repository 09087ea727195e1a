/*
 * Checks that # loads the next level and * the previous one, and that * on level 0 leaves the
 * level and the player's position as they are.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The * and # keys step to the previous and next level. */
public class LevelKeysTest {
  @Test
  public void poundStepsForwardAndStarBackButNotBeforeTheFirstLevel() throws Exception {
    Phone p = Phone.newGame();
    PitfallCaves g = p.game;
    p.hold(Phone.RIGHT, "a few steps", () -> g.playerX > 50);
    p.waitFor("the player to stop", () -> g.lastVelocityX == 0);
    int x = g.playerX;
    // On level 0, * must change nothing; the unchanged playerX shows that the level was not loaded
    // again.
    p.tap(Phone.STAR);
    Thread.sleep(300);
    assertEquals(0, g.currentLevel);
    assertEquals("the level was not loaded again", x, g.playerX);

    p.tap(Phone.POUND);
    p.waitPlaying(1);
    p.tap(Phone.STAR);
    p.waitPlaying(0);
    // After stepping back, fromLevel records level 1 as the level just left.
    assertEquals(1, g.fromLevel);
    assertEquals(40, g.playerX);
  }
}
