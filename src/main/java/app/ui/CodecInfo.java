package app.ui;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public class CodecInfo {
  public final String value;
  /**
   * Mode 1 stores val unchanged and mode 2 rejects null. Any other mode requires three
   * dot-separated groups of 1–4 digits, such as "1.22.3".
   */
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

  public static CodecInfo fromDolbyConfig(f.u_2 src) {
    src.N(2);
    int header = src.z();
    int profile = header >> 1;
    // Level combines the low bit of header, as bit 5, with bits 3–7 of the next z() value.
    int level = ((src.z() >> 3) & 0x1f) | ((header & 1) << 5);
    String prefix;
    if (profile != 4 && profile != 5 && profile != 7 && profile != 8) {
      if (profile == 9) {
        prefix = "dvav";
      } else {
        // Profiles other than 4, 5, 7, 8, 9 and 10 give null.
        if (profile != 10) return null;
        prefix = "dav1";
      }
    } else { prefix = "dvhe"; }
    // Values below 10 get a leading zero. If z() yields 16 then 48, profile is 8 and level is 6,
    // giving "dvhe.08.06".
    return new CodecInfo(1, prefix + (profile < 10 ? ".0" : ".") + profile + (level < 10 ? ".0" : ".") + level);
  }

  public static CharSequence toCharSequence(Object obj) { Objects.requireNonNull(obj); return obj instanceof CharSequence ? (CharSequence) obj : obj.toString(); }
  /**
   * Puts value between elements only, and an empty iterator appends nothing. A StringBuilder never
   * throws IOException, hence the AssertionError. Null elements throw.
   */
  public void appendTo(StringBuilder builder, Iterator<?> parts) { try { if (parts.hasNext()) { ((Appendable) builder).append(toCharSequence(parts.next())); while (parts.hasNext()) { ((Appendable) builder).append((CharSequence) this.value); ((Appendable) builder).append(toCharSequence(parts.next())); } } } catch (IOException e) { throw new AssertionError(e); } }
  public String join(List<?> list) { Iterator<?> it = list.iterator(); StringBuilder sb = new StringBuilder(); appendTo(sb, it); return sb.toString(); }
}
