/*
 * Runs one side-menu action, selected by the action code, on a SideMenuController. Codes 0 to 7 go
 * back, open global VOD search, return home, open the vod, series or live section, or launch My
 * List or Settings. Any other code builds an information panel. The panel shows the app name,
 * installed version, device model and Android release, then fixed developer, email and website
 * rows, a privacy button and a Close button. It is placed against the menu's "Information" button.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;

import tv.dorsavik.iptv.BrowseActivity;
import tv.dorsavik.iptv.HomeActivity;
import tv.dorsavik.iptv.MyListActivity;
import tv.dorsavik.iptv.SettingsActivity;

public final class MenuActionRunnable implements Runnable {
    public final int action;
          public final SideMenuController navigator;
    
          public MenuActionRunnable(SideMenuController navigator, int action) { this.action = action; this.navigator = navigator; }
    @Override public final void run() {
        switch (action) {
          case 0: navigator.handleBack(); return;
          // The search screen opens in global mode, with type "vod".
          case 1: navigator.launchActivity(BrowseActivity.class, new Intent().putExtra("search", true)
                  .putExtra("global_search", true).putExtra("type", "vod")); return;
          case 2: {
              navigator.closeMenu();
              Activity home = (BaseActivity) navigator.context;
              // The menu closes first. CLEAR_TOP together with SINGLE_TOP reuses a HomeActivity
              // already in the task: the activities above it are removed, and it receives this
              // intent through onNewIntent instead of a new instance being created.
              home.startActivity(new Intent(home, HomeActivity.class).putExtra("type", "vod")
                      .putExtra("section", "home").putExtra("focus_dock", true)
                      .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
              return;
          }
          case 3: navigator.openSection("vod"); return;
          case 4: navigator.openSection("series"); return;
          case 5: navigator.openSection("live"); return;
          case 6: navigator.launchActivity(MyListActivity.class, new Intent()); return;
          case 7: navigator.launchActivity(SettingsActivity.class, new Intent()); return;
          default: break;
        }
        BaseActivity a = (BaseActivity) navigator.context;
        // The anchor is looked up under the key "Information" in the controller's button map.
        View anchor = (View) ((HashMap) navigator.buttonsById).get("Information");
          Dialog d = new Dialog(a);
        LinearLayout panel = UiHelper.createColumn(a);
        panel.setPadding(DisplayUtil.dpToPx(a, 20), DisplayUtil.dpToPx(a, 19), DisplayUtil.dpToPx(a, 20), DisplayUtil.dpToPx(a, 17));
        panel.setBackground(new RoundedBackground(panel, 20, true));
          LinearLayout head = new LinearLayout(a);
        head.setGravity(16);
          ImageView logo = new ImageView(a);
          // The drawable is found by name at run time. getIdentifier returns 0 when no such
          // resource exists, and the logo then stays empty but still takes its 42dp.
          int id = a.getResources().getIdentifier("nabawy_icon", "drawable", a.getPackageName());
          if (id != 0) logo.setImageResource(id);
        head.addView(logo, new LinearLayout.LayoutParams(DisplayUtil.dpToPx(a, 42), DisplayUtil.dpToPx(a, 42)));
          LinearLayout copy = UiHelper.createColumn(a);
          LinearLayout.LayoutParams copyParams = new LinearLayout.LayoutParams(0, -2, 1f);
        copyParams.leftMargin = DisplayUtil.dpToPx(a, 13);
        head.addView(copy, copyParams);
        copy.addView(UiHelper.createTextView(a, "Nexa TV", 20, 0xfff2f6fb));
          // If the package lookup throws, the version stays empty and the line reads "Version ".
          String version = "";
        try {
          version = a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionName;
        } catch (Exception ignored) {
        }

        copy.addView(UiHelper.createTextView(a, "Version " + version, 11, 0xffaebfce));
          // A long model name is cut to one line with an ellipsis at the end.
          TextView device = UiHelper.createTextView(a, Build.MODEL + " · Android " + Build.VERSION.RELEASE, 10, 0xff9fb6c7);
        device.setSingleLine(true);
        device.setEllipsize(TextUtils.TruncateAt.END);
        copy.addView(device);
        panel.addView(head);
        UiHelper.addSpacer(panel, 17);
        panel.addView(UiHelper.createTextView(a, "Developer", 10, 0xff9fb6c7));
        UiHelper.addSpacer(panel, 3);
          TextView developer = UiHelper.createTextView(a, "demo", 16, 0xfff2f6fb);
        // These values read left-to-right even under an RTL locale.
        developer.setTextDirection(View.TEXT_DIRECTION_LTR);
        panel.addView(developer);
        UiHelper.addSpacer(panel, 12);
        panel.addView(UiHelper.createTextView(a, "Email", 10, 0xff9fb6c7));
        UiHelper.addSpacer(panel, 3);
          TextView email = UiHelper.createTextView(a, "demo@demo.com", 14, 0xfff2f6fb);
        // 3 is the value of View.TEXT_DIRECTION_LTR.
        email.setTextDirection(3);
        panel.addView(email);
        UiHelper.addSpacer(panel, 12);
        panel.addView(UiHelper.createTextView(a, "App website", 10, 0xff9fb6c7));
        UiHelper.addSpacer(panel, 3);
          TextView site = UiHelper.createTextView(a, "Nexa TV website not configured", 14, 0xfff2f6fb);
        site.setTextDirection(3);
        panel.addView(site);
        UiHelper.addSpacer(panel, 18);
        panel.addView(UiHelper.createButton(a, "Privacy and terms", new FolderLaunchTask(a, 0)), new LinearLayout.LayoutParams(-1, DisplayUtil.dpToPx(a, 35)));
        UiHelper.addSpacer(panel, 8);
          TextView close = UiHelper.createButton(a, "Close", new DispatchRunnable(0, d));
        close.setTextSize(12);
        close.setPadding(DisplayUtil.dpToPx(a, 10), 0, DisplayUtil.dpToPx(a, 10), 0);
        panel.addView(close, new LinearLayout.LayoutParams(-1, DisplayUtil.dpToPx(a, 35)));
        LibraryUtils.showAnchoredPanel(a, d, anchor, panel, 310, 0, .25f);
        // Focus is requested after the panel has been handed to the dialog, so a D-pad user starts
        // on Close.
        close.requestFocus();
    }
}
