import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Serves the resources packed in the jar: each is the file named by its id, at the jar's root.
 * Strings come from strings.txt, one a line: line n (counted from 1) is string n.
 */
public class ResourceLoader {
  /**
   * Only the last stream is tracked, so close each one before opening the next.
   */
  private static InputStream lastOpened;
  private static String[] strings;

  /**
   * Opens resource id, read whole into memory: readLevel skips by offsets and relies on skip
   * skipping exactly what it asks, which a jar stream may not do.
   */
  public static InputStream openResource(int id) {
    lastOpened = new ByteArrayInputStream(readAll("/" + id));
    return lastOpened;
  }

  /** Closes the stream that openResource opened last. */
  public static void closeResource() {
    try {
      if (lastOpened != null) {
        lastOpened.close();
      }
    } catch (IOException e1) {
    }
    lastOpened = null;
  }

  public static Image loadImage(int id) {
    try {
      return Image.createImage(openResource(id));
    } catch (IOException e1) {
      throw new RuntimeException(new StringBuffer().append("image ").append(id).append(": ").append(e1).toString());
    } finally {
      // Closed even when the image cannot be made.
      closeResource();
    }
  }

  public static String loadString(int id) {
    if (strings == null) {
      strings = readLines("/strings.txt");
    }
    // Ids count from 1. Id 0, or one past the last line, throws ArrayIndexOutOfBoundsException.
    return strings[id - 1];
  }

  /** String id with each marker {i} replaced by args[i]. */
  public static String format(int id, String[] args) {
    String text = loadString(id);
    for (int a = 0; a < args.length; a++) {
      String marker = new StringBuffer().append('{').append(a).append('}').toString();
      // The search resumes after the inserted text, so an argument holding its own marker is not
      // replaced again. For a string "{0} of {1}" with {"3", "5"}, the result is "3 of 5".
      for (int at = text.indexOf(marker); at != -1; at = text.indexOf(marker, at + args[a].length())) {
        text = new StringBuffer().append(text.substring(0, at)).append(args[a]).append(text.substring(at + marker.length())).toString();
      }
    }
    return text;
  }

  private static String[] readLines(String name) {
    String text;
    try {
      text = new String(readAll(name), "UTF-8");
    } catch (IOException e1) {
      throw new RuntimeException(e1.toString());
    }
    // One more line than there are newlines: a trailing newline gives an empty last string, and \r
    // line ends stay on each string.
    int count = 1;
    for (int i = text.indexOf('\n'); i != -1; i = text.indexOf('\n', i + 1)) {
      count++;
    }
    String[] lines = new String[count];
    int start = 0;
    for (int n = 0; n < count; n++) {
      int end = text.indexOf('\n', start);
      if (end == -1) {
        end = text.length();
      }
      lines[n] = text.substring(start, end);
      start = end + 1;
    }
    return lines;
  }

  private static byte[] readAll(String name) {
    // The leading "/" makes the name resolve from the jar's root.
    InputStream in = ResourceLoader.class.getResourceAsStream(name);
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
        out.write(buffer, 0, n);
      }
      return out.toByteArray();
    } catch (IOException e1) {
      throw new RuntimeException(new StringBuffer().append(name).append(": ").append(e1).toString());
    } finally {
      try {
        in.close();
      } catch (IOException e1) {
      }
    }
  }
}
