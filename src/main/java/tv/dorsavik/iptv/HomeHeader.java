/*
 * Adds a top-right action bar with add-playlist, update and settings buttons to HomeActivity's
 * home section. attach first removes any bar already tagged on the root, so repeated calls leave
 * at most one, and it adds nothing outside the home section. The buttons are appended to out in
 * left-to-right order before ActivationGate.attachHome receives the bar and the list. Every button
 * restyles itself on focus change, and the round update button uses its own style.
 */
package tv.dorsavik.iptv;

import app.ui.BaseActivity2;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public final class HomeHeader {
    private static int dp(BaseActivity2 activity, int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    public static void attach(final BaseActivity2 activity, ArrayList<View> out) {
        View old = activity.root.findViewWithTag(TAG);
        if (old != null) activity.root.removeView(old);
        // Removal comes before this check, so a call made after leaving the home section still
        // clears the old bar.
        if (!(activity instanceof HomeActivity) || !((HomeActivity) activity).isHomeSection()) return;
        LinearLayout actions = new LinearLayout(activity);
        actions.setTag(TAG);
        actions.setGravity(Gravity.CENTER_VERTICAL);
        TextView addPlaylist = button(activity, "+  Add playlist", new Runnable() {
            public void run() { addAccount(activity); } });
        final TextView update = button(activity, "↑", new Runnable() {
            public void run() { AppUpdater.open(activity); } });
        update.setTextSize(21);
        // This replaces the listener that button() set, so the update button keeps its round style
        // when focused.
        update.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean focused) {
                styleUpdate(activity, update, focused); } });
        styleUpdate(activity, update, false);
        AppUpdater.badge(activity, update);
        TextView settings = button(activity, "⚙  Settings", new Runnable() {
            public void run() { activity.startActivity(new Intent(activity, SettingsActivity.class)); } });
        actions.addView(addPlaylist, new LinearLayout.LayoutParams(-2, dp(activity, 42)));
        actions.addView(update, new LinearLayout.LayoutParams(dp(activity, 42), dp(activity, 42)));
        actions.addView(settings, new LinearLayout.LayoutParams(-2, dp(activity, 42)));
        // Wrap-content width, 42dp tall, 18dp from the top and right edges of the root.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-2, dp(activity, 42), Gravity.TOP | Gravity.RIGHT);
        params.topMargin = dp(activity, 18); params.rightMargin = dp(activity, 18);
        activity.root.addView(actions, params);
        out.add(addPlaylist); out.add(update); out.add(settings);
        // The bar ActivationGate.attachHome was written for: same 42dp, 13sp entries.
        ActivationGate.attachHome(actions, out);
    }

    /**
     * Focusable and clickable so a D-pad can select it; a click runs action.
     */
    private static TextView button(final BaseActivity2 activity, String text, final Runnable action) {
        final TextView item = new TextView(activity);
        item.setText(text); item.setTextSize(13); item.setSingleLine(true); item.setGravity(Gravity.CENTER);
        item.setPadding(dp(activity, 10), 0, dp(activity, 10), 0);
        item.setTextColor(0xFFEAF0F7); item.setShadowLayer(dp(activity, 2), 0, dp(activity, 1), 0xB0000000);
        item.setFocusable(true); item.setClickable(true); style(activity, item, false);
        item.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean focused) { style(activity, item, focused); } });
        item.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View view) { action.run(); } });
        return item;
    }

    /**
     * A new drawable is built on each focus change: light fill with dark text when focused,
     * transparent with light text otherwise, inset 4dp on every side but the left.
     */
    private static void style(BaseActivity2 activity, TextView item, boolean focused) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(focused ? 0xFFD9DCE1 : 0x00000000);
        drawable.setCornerRadius(dp(activity, 8));
        item.setBackground(new InsetDrawable(drawable, 0, dp(activity, 4), dp(activity, 4), dp(activity, 4)));
        item.setTextColor(focused ? 0xFF102033 : 0xFFEDF4FA);
        // setBackground takes padding from the InsetDrawable's insets, so the 10dp sides are set
        // again after it.
        item.setPadding(dp(activity, 10), 0, dp(activity, 10), 0);
    }

    private static void styleUpdate(BaseActivity2 activity, TextView item, boolean focused) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(focused ? 0xFFD9DCE1 : 0x00000000);
        drawable.setStroke(dp(activity, 1), 0xFFFFFFFF);
        // A 3dp inset on all sides leaves a 36dp ring with a 1dp white stroke inside the 42dp
        // square; padding is zeroed afterwards for the same reason as in style.
        item.setBackground(new InsetDrawable(drawable, dp(activity, 3)));
        item.setTextColor(focused ? 0xFF102033 : 0xFFFFFFFF);
        item.setPadding(0, 0, 0, 0);
    }

    private static void addAccount(BaseActivity2 activity) {
        Intent intent = new Intent(activity, SignInActivity.class);
        intent.putExtra("add_provider_account", true); intent.putExtra("playlist_manager", true);
        activity.startActivity(intent);
    }

    private static final String TAG = "dorsavik-home-account-actions";
}
