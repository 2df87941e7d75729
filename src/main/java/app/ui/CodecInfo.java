/*
 * Holds a separator string and joins list elements with it. The constructor's mode decides how the
 * string is checked: mode 1 takes any value, mode 2 rejects null, and any other mode requires
 * three dot-separated groups of one to four digits.
 */
package app.ui;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public class CodecInfo {
  public final String value;
  public CodecInfo(int mode, String val) {
    if (mode == 1) {
      this.value = val;
    } else if (mode == 2) {
      this.value = Objects.requireNonNull(val);
    } else {
      if (val == null || !val.matches("[0-9]{1,4}\\.[0-9]{1,4}\\.[0-9]{1,4}")) throw new IllegalArgumentException("Invalid release metadata");
      this.value = val;
    }
  }

  public static CharSequence toCharSequence(Object obj) { Objects.requireNonNull(obj); return obj instanceof CharSequence ? (CharSequence) obj : obj.toString(); }
  /**
   * Writes the first part, then the separator followed by the part for each remaining one. An
   * empty iterator writes nothing, and an IOException, which StringBuilder never throws, would
   * become an AssertionError.
   */
  public void appendTo(StringBuilder builder, Iterator<?> parts) { try { if (parts.hasNext()) { ((Appendable) builder).append(toCharSequence(parts.next())); while (parts.hasNext()) { ((Appendable) builder).append((CharSequence) this.value); ((Appendable) builder).append(toCharSequence(parts.next())); } } } catch (IOException e) { throw new AssertionError(e); } }
  public String join(List<?> list) { Iterator<?> it = list.iterator(); StringBuilder sb = new StringBuilder(); appendTo(sb, it); return sb.toString(); }
}
