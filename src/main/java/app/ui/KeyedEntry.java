package app.ui;

/**
 * Immutable holder of an index, a name and a url.
 */
public final class KeyedEntry {
  public final String name;
  public final String url;
  public final int index;
  public KeyedEntry(int index, String name, String url) { this.name = name; this.url = url; this.index = index; }
}
