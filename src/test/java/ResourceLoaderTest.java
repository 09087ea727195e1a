/*
 * Checks ResourceLoader's string formatting, its resource stream and the images and MIDI files it
 * serves, then starts a new game to see that the first sign shows its string.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** ResourceLoader and the resources it serves. */
public class ResourceLoaderTest {
  @Test
  public void formatPutsEachArgumentInItsPlace() {
    // "\\n" in these literals is a backslash and an n, not a line break; the trailing nulls do not
    // show in the result.
    assertEquals("Game over\\n\\nScore: 1234", ResourceLoader.format(38, new String[] {"1234", null, null, null}));
    assertEquals("Level complete!\\n\\nTime bonus: 280\\nCoins: 2\\nCoin bonus: 840\\nScore: 900",
        ResourceLoader.format(46, new String[] {"280", "2", "840", "900"}));
    assertEquals("Upper caves", ResourceLoader.loadString(40));
  }

  @Test
  public void theLevelStreamSkipsExactlyWhatIsAsked() throws Exception {
    InputStream in = ResourceLoader.openResource(1966109);
    assertEquals(16, in.read());
    // skip must return the whole count asked for, not fewer bytes.
    assertEquals(4000, in.skip(4000));
    ResourceLoader.closeResource();
  }

  @Test
  public void everyImageAndSoundTheCodeLoadsIsThereAtTheSizeItCutsFrom() throws Exception {
    Phone.start();
    // Each row is an id, then the least width and height cut from it, so larger images pass.
    int[][] images = {
      {327684, 1, 1}, {1245202, 176, 220}, {393221, 1, 1}, {458758, 1, 1}, {524295, 1, 1},
      {589832, 200, 320}, {655369, 404, 31}, {720906, 261, 13}, {851980, 70, 29}, {786443, 70, 29},
      {917517, 25, 12}, {983054, 30, 13}, {1048591, 60, 80}, {1114128, 21, 20}, {1179665, 60, 60}};
    for (int[] want : images) {
      Image image = ResourceLoader.loadImage(want[0]);
      assertTrue(want[0] + " size", image.getWidth() >= want[1] && image.getHeight() >= want[2]);
    }
    // These widths must be whole multiples of one frame; for example, 200 pixels gives ten
    // 20-pixel frames.
    assertEquals(0, ResourceLoader.loadImage(589832).getWidth() % 20);
    assertEquals(0, ResourceLoader.loadImage(851980).getWidth() % 70);
    assertEquals(0, ResourceLoader.loadImage(1048591).getWidth() % 60);
    for (int id : new int[] {1310739, 1507350, 1703961, 1769498, 1835035, 1900572}) {
      InputStream in = ResourceLoader.openResource(id);
      // A standard MIDI file begins with the bytes MThd.
      assertEquals("MIDI " + id, 'M', in.read());
      ResourceLoader.closeResource();
    }
  }

  @Test
  public void theFirstSignOpensByItselfWithItsText() throws Exception {
    Phone p = Phone.newGame();
    p.hold(Phone.RIGHT, "the first sign", () -> p.game.dialogOpen);
    // hold returns once the dialog opens, so this waits again for its text.
    p.waitFor("the sign's text", () -> p.game.dialog.ready);
    assertEquals(ResourceLoader.loadString(3), p.game.dialog.text);
  }
}
