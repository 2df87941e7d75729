package app.ui;

/**
 * Immutable profile: its avatar index, its id and its name.
 */
public final class KeyedEntry {
  public final String id;
  public final String name;
  public final int avatar;
  public KeyedEntry(int avatar, String id, String name) { this.id = id; this.name = name; this.avatar = avatar; }
}
