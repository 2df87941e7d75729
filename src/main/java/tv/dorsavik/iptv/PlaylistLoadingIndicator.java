/*
 * Shows a full-screen overlay with a progress ring, a title and a phase line over a root
 * FrameLayout while a first playlist download is running. attach builds the views hidden, then
 * starts a self-reposting poll on the root's message queue. Each poll reads the sync preferences,
 * shows or hides the overlay and pushes the current step into the Ring. The Ring holds only that
 * step and redraws when the poll invalidates it. Its label uses the same estimatedPercent as the
 * accessibility text, so both give the same number.
 */
package tv.dorsavik.iptv;

import app.ui.LibrarySync;
import app.ui.LibraryUtils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Draws the overlay shown while the first playlist download runs. */
public final class PlaylistLoadingIndicator {

    /**
     * The overlay is added last, so it draws above every child already in root. It starts GONE, so
     * nothing shows until a poll finds an active download.
     */
    public static void attach(final FrameLayout root) {

        final Context context = root.getContext();
        final FrameLayout overlay = new FrameLayout(context);

        overlay.setTag("nexa-playlist-loading");
        overlay.setBackgroundColor(0xee1a1e29);
        overlay.setVisibility(View.GONE);
        overlay.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);

        final LinearLayout content = new LinearLayout(context);

        content.setGravity(Gravity.CENTER);
        content.setOrientation(LinearLayout.VERTICAL);

        final Ring ring = new Ring(context);

        // dp converts at the display density; for example, 145 dp at density 2.0 gives a 290 px
        // square ring.
        content.addView(
                ring,
                new LinearLayout.LayoutParams(
                        dp(context, 145),
                        dp(context, 145)
                )
        );

        TextView title = new TextView(context);

        title.setText("Loading your playlist");
        title.setTextColor(0xffffffff);
        title.setTextSize(23);
        title.setGravity(Gravity.CENTER);
        title.setTypeface(null, Typeface.BOLD);

        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, and the height of the text.
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                -1,
                -2
        );

        titleParams.topMargin = dp(context, 18);

        content.addView(title, titleParams);

        final TextView phase = new TextView(context);

        phase.setTextColor(0xffd3d3d8);
        phase.setTextSize(14);
        phase.setGravity(Gravity.CENTER);

        LinearLayout.LayoutParams phaseParams = new LinearLayout.LayoutParams(
                -1,
                -2
        );

        phaseParams.topMargin = dp(context, 8);

        content.addView(phase, phaseParams);
        overlay.addView(content, new FrameLayout.LayoutParams(-1, -1));
        root.addView(overlay, new FrameLayout.LayoutParams(-1, -1));

        // Polls the sync state every 500 ms while the root stays attached.
        root.post(new Runnable() {
            @Override
            public void run() {

                // Returning without reposting ends the loop for good; reattaching the root later
                // does not restart it.
                if (!root.isAttachedToWindow()) return;

                SharedPreferences sync =
                        LibraryUtils.getProviderPrefs(context, "nabawy_sync");

                // Both must hold. A running sync without the first_download flag, or the flag with
                // no sync running, keeps the overlay hidden.
                boolean active =
                        LibrarySync.isSyncRunning(context)
                                && sync.getBoolean("first_download", false);

                overlay.setVisibility(active ? View.VISIBLE : View.GONE);

                if (active) {

                    // The clamp keeps the arc at or below 6/7 of a circle, and turns a negative
                    // stored step into 0, which shows the spinner.
                    int step = Math.max(0, Math.min(6, sync.getInt("step", 0)));

                    ring.step = step;
                    ring.invalidate();

                    String message = sync.getString(
                            "phase",
                            "Connecting to your provider…"
                    );

                    // getString falls back to its default only when the key is absent, so a stored
                    // empty string is replaced here as well.
                    if (message == null || message.isEmpty()) {

                        message = "Connecting to your provider…";
                    }

                    phase.setText(message);

                    overlay.setContentDescription(
                            "Loading your playlist. About "
                                    + estimatedPercent(step)
                                    + " percent. "
                                    + phase.getText()
                    );
                }

                // The poll reposts even while inactive, so the overlay appears within about 500 ms
                // of a download starting.
                root.postDelayed(this, 500);
            }
        });
    }

    // Rough percentage for a download step clamped to 0..6 out of 7.
    static int estimatedPercent(int step) {

        // Integer division truncates. Step 3 gives 300 / 7 = 42, and the top step 6 gives 85, so
        // the estimate never reaches 100.
        return Math.max(0, Math.min(6, step)) * 100 / 7;
    }

    private static int dp(Context context, float dp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        return Math.round(dp * metrics.density);
    }

    private static final int RED = 0xfff3f4f7;

    private static final class Ring extends View {

        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        int step;

        Ring(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {

            super.onDraw(canvas);

            final float w = getWidth();
            final float h = getHeight();
            // Half the stroke plus 3 dp keeps the rounded stroke inside the view bounds.
            final float stroke = dp(getContext(), 9);
            final float inset = stroke / 2 + dp(getContext(), 3);
            final RectF box = new RectF(inset, inset, w - inset, h - inset);

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(stroke);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setColor(0xff33343c);
            // The full grey circle is drawn first as a track, so the arc painted next covers it.
            canvas.drawArc(box, -90, 360, false, paint);

            paint.setColor(RED);
            // With a step, the arc starts at the top (-90°) and sweeps 360·step/7; step 3 sweeps
            // about 154°. At step 0, a fixed 65° arc starts at an angle that advances one degree
            // per 12 ms, one turn per 4.32 s. It moves on each redraw the poll triggers, about 42°
            // per 500 ms.
            float angle = step > 0 ? 360f * step / 7f : 65f;
            float start;
            if (step > 0) {
                start = -90;
            } else {
                long rotationSteps = SystemClock.uptimeMillis() / 12 % 360L;
                start = rotationSteps;
            }
            canvas.drawArc(box, start, angle, false, paint);

            float cx = w / 2f;
            float cy = h * .39f;
            float logo = w / 11f;

            // The style is still STROKE and the colour is the arc's, so the glyph matches the arc;
            // only the width changes.
            paint.setStrokeWidth(dp(getContext(), 6));

            // The vertical stem runs from one logo unit above cy to 0.45 units below. logo is
            // w/11, about 26 px for a 290 px ring.
            float stemTop = cy - logo;
            float stemBott = cy + .45f * logo;
            canvas.drawLine(cx, stemTop, cx, stemBott, paint);

            float dx = .55f * logo;
            float forkY = cy - .1f * logo;
            // Two lines from the stem's bottom point, running up and outward, form a downward
            // arrowhead.
            canvas.drawLine(cx, stemBott, cx - dx, forkY, paint);
            canvas.drawLine(cx, stemBott, cx + dx, forkY, paint);

            float barHalf = .8f * logo;
            float barY = cy + barHalf;
            // A horizontal bar 1.6 logo units wide sits 0.8 units below cy, under the arrow.
            canvas.drawLine(cx - barHalf, barY, cx + barHalf, barY, paint);

            // Text needs FILL; the same Paint is set back to STROKE at the start of every draw.
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xffffffff);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setTextSize(dp(getContext(), 23));
            // A baseline at 71% of the height puts the percentage below the glyph, which is
            // centred near 39%.
            canvas.drawText("~" + estimatedPercent(step) + "%", cx, h * .71f, paint);
        }
    }
}
