/*
 * Checks that Translation.setText follows app_language in nabawy_settings. French replaces a label
 * found in the bundled table and leaves an unlisted label unchanged, and English keeps the given
 * text.
 */
package tv.dorsavik.iptv;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.TextView;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TranslationTest {
    private TextView labelIn(String language) {
        Context context = RuntimeEnvironment.getApplication();
        // commit writes the language synchronously, before the TextView is created and translated.
        context.getSharedPreferences("nabawy_settings", Context.MODE_PRIVATE).edit()
            .putString("app_language", language).commit();
        return new TextView(context);
    }

    @Test
    public void chosenLanguageTranslatesFromTheBundledTable() {
        TextView view = labelIn("fr");
        Translation.setText(view, "Sign in");
        assertEquals("Se connecter", view.getText().toString());
        Translation.setText(view, "A label with no row");
        assertEquals("A label with no row", view.getText().toString());
    }

    @Test
    public void englishKeepsTheGivenText() {
        TextView view = labelIn("en");
        Translation.setText(view, "Sign in");
        assertEquals("Sign in", view.getText().toString());
    }
}
