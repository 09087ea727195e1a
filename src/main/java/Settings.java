/**
 * The menu's values, an int per index; all start at 0. PitfallCaves and GameMIDlet's menu share
 * them: 3 sound (0 on), 6 Continue offered (0) or not (1), 7 what the player chose (1 Continue),
 * 8 to 12 level groups 2 to 6 (2 locked, 0 open), 8 also the group chosen for a new game (3 to 8).
 */
public class Settings {
  private final int[] values = new int[13];

  public int getValue(int index) {
    // Indices 0 to 12 only; any other throws.
    return this.values[index];
  }

  public void setValue(int index, int value) {
    this.values[index] = value;
  }
}
