import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the game's music (MIDI resources) on the phone's MMAPI, one piece at a time.
 */
public class Sound {
  Player player;
  /**
   * The id now playing, or -1 when none is playing.
   */
  int playing = -1;
  private boolean enabled = true;

  public void play(int id) {
    play(id, 1);
  }

  /** Plays resource id count times (-1: without end), stopping the piece that plays. */
  public void play(int id, int count) {
    // The old piece is stopped even when sound is off.
    stopAll();
    if (!this.enabled) {
      return;
    }
    try {
      this.player = Manager.createPlayer(ResourceLoader.openResource(id), "audio/midi");
      // -1 loops without end; MMAPI rejects 0, which ends in the catch below.
      this.player.setLoopCount(count);
      this.player.start();
      // Set only once start succeeds; any failure leaves -1.
      this.playing = id;
    } catch (Exception e1) {
      e1.printStackTrace();
      stopAll();
    } finally {
      ResourceLoader.closeResource();
    }
  }

  public void loop(int id, int count) {
    play(id, count);
  }

  public void stopAll() {
    if (this.player != null) {
      try {
        // A failing stop is ignored so that close still runs.
        this.player.stop();
      } catch (Exception e1) {
      }
      this.player.close();
      this.player = null;
    }
    this.playing = -1;
  }

  /** Off stops what plays and keeps later calls silent until it is on again. */
  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
    if (!enabled) {
      stopAll();
    }
  }
}
