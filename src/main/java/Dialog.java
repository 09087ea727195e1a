import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A text box on the game screen: the text is laid out in lines that fit the box's width, broken
 * also at the two characters \n, and shown a page (the lines that fit its height) at a time.
 */
public class Dialog {
  private static final int MARGIN = 4;

  public boolean ready;
  public int x;
  public int y;
  public int w;
  public int h;
  public int color;
  public int style;
  public Image icon;
  public String text;
  private final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  private Vector lines = new Vector();
  private int page;

  /** Opens the box: color is its fill, a style other than 0 draws its border; icon may be null. */
  public void show(int x, int y, int w, int h, int color, int style, Image icon) {
    this.x = x;
    this.y = y;
    this.w = w;
    this.h = h;
    this.color = color;
    this.style = style;
    this.icon = icon;
    this.ready = true;
  }

  public void setText(String text) {
    this.text = text;
    this.lines = new Vector();
    this.page = 0;
    // The margins are left on both sides, so a 172-wide box leaves 164 px for each line.
    int width = this.w - 2 * MARGIN;
    int start = 0;
    // The <= lets text that ends in \n add an empty last line. Empty text gives one empty line.
    // Because start skips both marker characters, the loop ends after the last segment.
    while (start <= text.length()) {
      int end = text.indexOf("\\n", start);
      if (end == -1) {
        end = text.length();
      }
      wrap(text.substring(start, end), width);
      start = end + 2;
    }
  }

  /** Adds the paragraph's lines, broken at spaces (or anywhere, for a word wider than the box). */
  private void wrap(String paragraph, int width) {
    // A do-while, so an empty paragraph still takes one empty line.
    do {
      int cut = paragraph.length();
      // Since cut never drops below 1, each line takes at least one character and the loop always
      // ends.
      while (cut > 1 && this.font.stringWidth(paragraph.substring(0, cut)) > width) {
        int space = paragraph.lastIndexOf(' ', cut - 1);
        // A space at index 0 is not used, because cutting there would leave an empty line.
        cut = space > 0 ? space : cut - 1;
      }
      this.lines.addElement(paragraph.substring(0, cut));
      // This drops the space at the cut and the leading spaces of the rest. Only the first line of
      // a paragraph keeps its leading spaces.
      paragraph = paragraph.substring(cut).trim();
    } while (paragraph.length() > 0);
  }

  private int linesPerPage() {
    int room = this.h - 2 * MARGIN - (this.icon != null ? this.icon.getHeight() + MARGIN : 0);
    // At least one line, so a box too small for text still pages and pageCount never divides by
    // zero.
    return Math.max(1, room / this.font.getHeight());
  }

  private int pageCount() {
    // Rounds up: 41 lines at 9 a page make 5 pages. With no lines there are 0 pages.
    return (this.lines.size() + linesPerPage() - 1) / linesPerPage();
  }

  public void paint(Graphics graphics) {
    graphics.setClip(this.x, this.y, this.w, this.h);
    graphics.setColor(this.color);
    graphics.fillRect(this.x, this.y, this.w, this.h);
    graphics.setColor(16777215);
    if (this.style != 0) {
      // Using w - 1 and h - 1 keeps the right and bottom edges inside the clip.
      graphics.drawRect(this.x, this.y, this.w - 1, this.h - 1);
    }
    int ty = this.y + MARGIN;
    if (this.icon != null) {
      graphics.drawImage(this.icon, this.x + MARGIN, ty, Graphics.TOP | Graphics.LEFT);
      ty += this.icon.getHeight() + MARGIN;
    }
    graphics.setFont(this.font);
    int first = this.page * linesPerPage();
    for (int i = first; i < first + linesPerPage() && i < this.lines.size(); i++) {
      graphics.drawString((String) this.lines.elementAt(i), this.x + MARGIN, ty, Graphics.TOP | Graphics.LEFT);
      ty += this.font.getHeight();
    }
  }

  /** +1 shows the next page, -1 the previous one, kept within the text. */
  public void advance(int step) {
    // With no lines pageCount is 0, and the page stays 0.
    this.page = Math.max(0, Math.min(pageCount() - 1, this.page + step));
  }

  /** True when the last page is showing. */
  public boolean ready2() {
    return this.page >= pageCount() - 1;
  }

  public void close() {
    this.ready = false;
  }
}
