/*
 * Sets a TextView's text to the "NEXA TV" wordmark and colours characters 5 to 7, the "TV", with a
 * span.
 */
package tv.dorsavik.iptv;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

public final class NexaBrand {
  public static void apply(TextView view) {
    SpannableString text = new SpannableString("NEXA TV");
    // Colour the "TV" part of the wordmark.
    text.setSpan(new ForegroundColorSpan(0xFFB6283F), 5, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    view.setText(text);
  }
}
