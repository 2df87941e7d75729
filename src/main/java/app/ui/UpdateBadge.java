/*
 * Adds and styles an update indicator on a toolbar button. install attaches a 6 dp dot view plus
 * click and focus listeners, then calls refresh. refresh reads UpdateChecker.pendingNotice and
 * sets the button's background, elevation, shadow colors, icon color, dot visibility and content
 * description. refresh expects the icon as child 0 and the dot as child 1. The button must
 * therefore already hold its IconView as its first child before install adds the dot.
 */
package app.ui;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;

public abstract class UpdateBadge {
    
    /**
     * The set is backed by a WeakHashMap, so a view stored here does not stay reachable through
     * this set alone.
     */
    public static final Set badgeViews = Collections.newSetFromMap(new WeakHashMap<>());

    public static void install(BaseActivity activity, FrameLayout button) {
        ExecutorService executor = UpdateChecker.worker;

        AnimatedOverlayView dotView = new AnimatedOverlayView(activity, button);

        // The dot is 6 dp square, pinned top-right with 5 dp top and right margins.
        FrameLayout.LayoutParams dotParams = new FrameLayout.LayoutParams(
                DisplayUtil.dpToPx(activity, 6.0F),
                DisplayUtil.dpToPx(activity, 6.0F),
                Gravity.TOP | Gravity.RIGHT
        );

        dotParams.setMargins(
                0,
                DisplayUtil.dpToPx(activity, 5.0F),
                DisplayUtil.dpToPx(activity, 5.0F),
                0
        );

        button.addView(dotView, dotParams);

        button.setOnClickListener(
                new ClickDispatcher(dotView, activity, 0)
        );

        button.setOnFocusChangeListener(
                new FocusDispatcher(button, 0)
        );

        // The first refresh styles the button for the current notice state.
        refresh(button);
    }

    public static void refresh(FrameLayout button) {
        CodecInfo notice = UpdateChecker.pendingNotice;

        String latestVersion = notice == null ? null : notice.value;

        // An update counts as available only when pendingNotice exists with a non-null
        // value.
        boolean available = latestVersion != null;
        boolean focused = button.hasFocus();
        boolean isTv = LibraryUtils.isTelevision(button.getContext());

        // The fill is white when focused, the accent color when an update is available, and the
        // third value otherwise.
        GradientDrawable background =
                UiHelper.createSolidBackground(
                        button.getContext(),
                        24,
                        focused
                                ? -1
                                : available
                                ? -11520991
                                : 270874184
                );

        // The outline stroke appears only for an available update when the button is unfocused.
        if (available && !focused) {
            background.setStroke(
                    DisplayUtil.dpToPx(button.getContext(), 1.0F),
                    -28340
            );
        }

        // Only TV uses the solid background built above. Other devices get a rounded background
        // from LibraryUtils, inset by 5 dp.
        Drawable finalBackground =
                isTv
                        ? background
                        : new InsetDrawable(
                        LibraryUtils.createRoundedBackground(
                                button.getContext(),
                                20,
                                available,
                                true
                        ),
                        DisplayUtil.dpToPx(button.getContext(), 5.0F)
                );

        button.setBackground(finalBackground);
        // The button gains 6 dp elevation only while an update is available.
        button.setElevation(
                DisplayUtil.dpToPx(button.getContext(), available ? 6.0F : 0.0F)
        );

        // Shadow color setters exist only from API 28 (P) on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            button.setOutlineSpotShadowColor(
                    isTv ? -39675 : 1720488602
            );

            button.setOutlineAmbientShadowColor(
                    isTv ? -39675 : 1150063258
            );
        }

        IconView icon = (IconView) button.getChildAt(0);

        // On TV the icon color follows the focus and update state. Other devices always use white
        // (-1).
        icon.setColor(
                isTv
                        ? focused
                        ? -15457229
                        : available
                        ? -28340
                        : -1
                        : -1
        );

        AnimatedOverlayView dot = (AnimatedOverlayView) button.getChildAt(1);
        dot.active = available;
        // The dot is GONE when no update is available. scheduleAnimation runs either way and
        // receives the new active state.
        dot.setVisibility(available ? View.VISIBLE : View.GONE);
        dot.scheduleAnimation();

        // The description names the pending version when an update is available, otherwise a
        // generic label.
        button.setContentDescription(
                available
                        ? "Update available: Nexa TV "
                        + (UpdateChecker.pendingNotice != null
                        ? UpdateChecker.pendingNotice.value
                        : null)
                        : "App updates"
        );
    }
}
