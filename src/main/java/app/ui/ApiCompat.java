/*
 * Static one-line wrappers that forward to Android platform APIs: audio focus requests, receiver
 * registration with a flags argument, view tooltips, picture-in-picture parameter builders,
 * default focus highlight and autofill importance. Callers reach these calls through this one
 * abstract class, which has only static members, instead of calling the platform directly. Each
 * method performs exactly one call and adds no checks of its own, so null arguments fail inside
 * the platform call.
 */
package app.ui;

import android.app.PictureInPictureParams;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.util.Rational;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import tv.dorsavik.iptv.MobileActivity;

public abstract class ApiCompat {
    /**
     * The caller passes the request object it built when gaining focus, so it must keep that
     * AudioFocusRequest for as long as focus is held.
     */
    public static void abandonAudioFocusCompat(AudioManager audioManager, AudioFocusRequest audioFocusRequest) {
        audioManager.abandonAudioFocusRequest(audioFocusRequest);
    }

    /**
     * The int is forwarded unchanged as the builder's focus argument.
     */
    public static AudioFocusRequest.Builder newAudioFocusBuilder(int i) {
        return new AudioFocusRequest.Builder(i);
    }

    /**
     * Equivalent to newAudioFocusBuilder(1); only the argument is fixed.
     */
    public static AudioFocusRequest.Builder newDefaultAudioFocusBuilder() {
        return new AudioFocusRequest.Builder(1);
    }

    /**
     * Same body as registerReceiverCompat except for the host type; both pass flag value 4, so a
     * change to the flags must be made in both.
     */
    public static void registerActivityReceiver(MobileActivity mobileActivity, MultiModeReceiver multiModeReceiver, IntentFilter intentFilter) {
        mobileActivity.registerReceiver(multiModeReceiver, intentFilter, 4);
    }

    public static void registerReceiverCompat(BaseActivity2 baseActivity2, MultiModeReceiver multiModeReceiver, IntentFilter intentFilter) {
        baseActivity2.registerReceiver(multiModeReceiver, intentFilter, 4);
    }

    /**
     * The tooltip strings here are fixed English literals and are not passed through Translation.
     */
    public static void setContinueWatchingTooltip(PosterCardView posterCardView) {
        posterCardView.setTooltipText("Hold OK for Continue Watching options");
    }

    public static void setFolderSwipeTooltip(FrameLayout frameLayout) {
        frameLayout.setTooltipText("Swipe right from the left edge to open folders");
    }

    /**
     * Both PiP setters change the builder in place; the caller still has to build the params from
     * the same builder.
     */
    public static void setPipAspectRatio(PictureInPictureParams.Builder builder, Rational rational) {
        builder.setAspectRatio(rational);
    }

    public static void setPipSourceRect(PictureInPictureParams.Builder builder, Rect rect) {
        builder.setSourceRectHint(rect);
    }

    public static PictureInPictureParams.Builder newPipParamsBuilder() {
        return new PictureInPictureParams.Builder();
    }

    /**
     * Three overloads for three view types with identical bodies; a fourth view type would need
     * its own overload.
     */
    public static void disableFrameFocusHighlight(FrameLayout frameLayout) {
        frameLayout.setDefaultFocusHighlightEnabled(false);
    }

    public static void disableLinearFocusHighlight(LinearLayout linearLayout) {
        linearLayout.setDefaultFocusHighlightEnabled(false);
    }

    public static void disableTextFocusHighlight(TextView textView) {
        textView.setDefaultFocusHighlightEnabled(false);
    }

    /**
     * The value 8 is passed straight to setImportantForAutofill.
     */
    public static void disableAutofill(EditText editText) {
        editText.setImportantForAutofill(8);
    }
}
