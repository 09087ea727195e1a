/*
 * Checks that a Dialog pages forward and back without leaving its text, and that a sign read in a
 * level opens a dialog with string 4 which FIRE closes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The text dialog: its pages, and a sign read in a level. */
public class DialogTest {
  @Test
  public void aLongTextPagesForwardAndBackWithinItself() throws Exception {
    Phone.start();
    Dialog dialog = new Dialog();
    // No icon, so the lines per page come from the 146 px height alone.
    dialog.show(2, 36, 172, 146, 255, 1, null);
    assertTrue(dialog.ready);
    StringBuffer text = new StringBuffer("First page");
    for (int i = 0; i < 40; i++) {
      text.append("\\nline ").append(i);
    }
    // Each "\\n" starts a new line, giving 41 paragraphs.
    dialog.setText(text.toString());
    assertFalse(dialog.ready2());
    dialog.advance(-1);
    assertFalse("stays on the first page", dialog.ready2());
    int pages = 1;
    while (!dialog.ready2()) {
      dialog.advance(1);
      pages++;
    }
    assertTrue(pages >= 3);
    dialog.advance(1);
    assertTrue("stays on the last page", dialog.ready2());
    dialog.advance(-1);
    assertFalse(dialog.ready2());
    // Paints onto an off-screen image.
    dialog.paint(Image.createImage(176, 220).getGraphics());
    dialog.close();
    assertFalse(dialog.ready);
  }

  @Test
  public void readingASignShowsItsStringAndFireClosesIt() throws Exception {
    Phone p = Phone.newGame();
    p.toLevel(1);
    PitfallCaves g = p.game;
    p.hold(Phone.RIGHT, "the sign in reach", () -> g.hitKind == 3);
    p.tap(Phone.FIRE);
    p.waitFor("the sign", () -> g.dialogOpen && g.dialog.ready);
    assertEquals(ResourceLoader.loadString(4), g.dialog.text);
    p.tap(Phone.FIRE);
    p.waitFor("the dialog to close", () -> !g.dialogOpen);
    assertFalse(g.dialog.ready);
    // Closing the sign's dialog returns the game to screen state 1.
    assertEquals(1, p.screenState());
  }
}
