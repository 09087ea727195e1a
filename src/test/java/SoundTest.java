/*
 * Starts a new game, checks which music id plays at levels 0, 6 and 15, then goes to the menu,
 * turns sound off and continues, expecting no player, even after star goes back to level 14.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.media.Player;

import org.junit.Test;

/** The music, played on the phone's MMAPI. */
public class SoundTest {
  @Test
  public void eachLevelLoopsItsMusicAndSoundOffStopsIt() throws Exception {
    Phone p = Phone.newGame();
    Sound sound = p.game.sound;
    assertEquals(1769498, sound.playing);
    assertEquals(Player.STARTED, sound.player.getState());
    p.toLevel(6);
    assertEquals(1835035, sound.playing);
    p.toLevel(15);
    assertEquals("boss music", 1703961, sound.playing);

    // Kept because sound.player is null once sound is off, yet this closed instance must still be
    // checked.
    Player player = sound.player;
    p.tap(GameScreen.SOFT_KEY);
    p.waitFor("the menu", () -> p.mode() == Phone.MENU);
    assertEquals(Player.CLOSED, player.getState());
    p.choose("Sound: on");
    p.choose("Continue");
    p.waitFor("the game", () -> p.mode() == Phone.GAME);
    assertEquals(-1, sound.playing);
    assertNull(sound.player);

    p.tap(Phone.STAR);
    p.waitPlaying(14);
    assertNull("silent while sound is off", sound.player);
  }
}
