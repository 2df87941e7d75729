package app.details;

import tv.dorsavik.iptv.SignInActivity;
import tv.dorsavik.iptv.Translation;

/**
 * Holds the screen a QR pairing reports to. The pairing tasks read the sign-in screen back from
 * {@link #value} and show their progress through {@link #showStatus}.
 */
public final class ProviderSource {
    public final Object value;

    public ProviderSource(Object value) {
        this.value = value;
    }

    /** Shows a pairing status line under the QR code. */
    public void showStatus(String text) {
        Translation.setText(((SignInActivity) value).qrStatus, text);
    }
}
