/*
 * Decides at launch whether the app may continue, from a plan and expiry cached in a private
 * preferences file, and otherwise shows a self-built activation screen that asks the server on a
 * background thread and retries. Once access is granted, a monitor is scheduled once per process
 * on the same single worker thread; it re-checks every 300 seconds and, when access is lost,
 * restarts the launcher activity as a fresh task. The gateVisible flag is shared by the launch
 * path, the monitor and the relaunch code so the gate is not opened twice. Separately, track notes
 * when the app returns from the background so that the next resumed non-launcher screen replays
 * the intro.
 */
package tv.dorsavik.iptv;

import app.ui.BaseActivity;
import app.ui.StartupIntro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import tv.dorsavik.iptv.ActivationClient.Status;

public final class ActivationGate {
  private static final String ENDPOINT = "https://activation.example/activation/device-api.php";
  /**
   * MAIN carries results back to the UI thread; WORKER is a single thread, so launch checks and
   * monitor checks run one after another, never at the same time.
   */
  private static final Handler MAIN = new Handler(Looper.getMainLooper());
  private static final ScheduledExecutorService WORKER = Executors.newSingleThreadScheduledExecutor();
  /**
   * Set by the first startMonitor call, so the periodic check is scheduled at most once per
   * process.
   */
  private static final AtomicBoolean MONITOR = new AtomicBoolean();
  /**
   * True while the launcher gate is shown or about to be; showGateWhenReady does nothing while it
   * is set.
   */
  private static volatile boolean gateVisible;

  private ActivationGate() {}

  private static SharedPreferences state(Context c) {
    return c.getSharedPreferences("activation_live", Context.MODE_PRIVATE);
  }

  private static String devicePrefs(Context c) {
    return "tv.aura.iptv.app".equals(c.getPackageName()) ? "aura_device_upload" : "nexa_device_upload";
  }

  /**
   * Lifetime and grandfathered plans always pass. Trial and annual pass only while the stored
   * expiry, in epoch seconds, is later than now: expires=1000 with now at 999_000 ms (999 s)
   * passes. Any other plan falls back to existing_unverified, so an install found before this gate
   * existed keeps working until the server first answers.
   */
  private static boolean offlineAccess(Context c) {
    SharedPreferences p = state(c);
    String plan = p.getString("plan", "");
    if ("lifetime".equals(plan) || "grandfathered".equals(plan)) {
      return true;
    }
    if ("trial".equals(plan) || "annual".equals(plan)) {
      return p.getLong("expires", 0L) > System.currentTimeMillis() / 1000L;
    }
    return p.getBoolean("existing_unverified", false);
  }

  /**
   * Clears existing_unverified, so after any server answer only the stored plan decides; an
   * inactive status wipes both plan and expiry. commit is synchronous and its failure throws,
   * which lets the caller report a storage problem.
   */
  private static void save(Context c, Status s) {
    SharedPreferences.Editor editor = state(c).edit().putBoolean("existing_unverified", false);
    if (s.active) editor.putString("plan", s.plan).putLong("expires", s.expires);
    else editor.putString("plan", "").putLong("expires", 0L);
    if (!editor.commit()) throw new IllegalStateException("Could not save activation state");
  }

  /**
   * Runs its body once per install, marked by "initialized"; the install counts as existing when
   * the device preference file already holds an "id". synchronized so two callers cannot both
   * initialize.
   */
  public static synchronized void detectInstallation(Context c) {
    SharedPreferences p = state(c);
    if (!p.contains("initialized")) {
      boolean existing = c.getSharedPreferences(devicePrefs(c), Context.MODE_PRIVATE).contains("id");
      p.edit().putBoolean("initialized", true).putBoolean("existing_unverified", existing).commit();
    }
  }

  public static void start(LauncherActivity activity) {
    // Set before the check so a monitor tick cannot start a second gate while this one is being
    // built.
    gateVisible = true;
    detectInstallation(activity);
    if (offlineAccess(activity)) {
      gateVisible = false;
      startMonitor(activity.getApplicationContext());
      activity.continueLaunch();
      return;
    }
    // Sizes are given in dp and scaled by density; at density 2 the padding is 44 px.
    float d = activity.getResources().getDisplayMetrics().density;
    int pad = Math.round(22 * d);
    boolean aura = "tv.aura.iptv.app".equals(activity.getPackageName());
    int accent = aura ? 0xff922a3d : 0xffb6283f;

    LinearLayout root = new LinearLayout(activity);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setGravity(Gravity.CENTER);
    root.setPadding(pad, pad, pad, pad);
    root.setBackgroundColor(aura ? 0xff0e0e10 : 0xff080f1a);

    LinearLayout card = new LinearLayout(activity);
    card.setOrientation(LinearLayout.VERTICAL);
    card.setGravity(Gravity.CENTER);
    card.setPadding(pad, pad, pad, pad);
    GradientDrawable bg = new GradientDrawable();
    bg.setColor(aura ? 0xff202022 : 0xff211f21);
    bg.setCornerRadius(14 * d);
    bg.setStroke(Math.max(1, Math.round(d)), accent);
    card.setBackground(bg);
    // Kept invisible until a check fails, so a device that passes on the first check never sees
    // the card flash.
    card.setVisibility(View.INVISIBLE);
    // Card width is 520 dp, capped at the screen width minus the padding on both sides.
    LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(
        Math.min(Math.round(520 * d), activity.getResources().getDisplayMetrics().widthPixels - pad * 2),
        ViewGroup.LayoutParams.WRAP_CONTENT);
    root.addView(card, cardLp);

    TextView title = new TextView(activity);
    title.setText(aura ? "AURA TV" : "NEXA TV");
    title.setTextSize(23);
    title.setTypeface(null, Typeface.BOLD);
    title.setTextColor(0xffffffff);
    title.setGravity(Gravity.CENTER);
    card.addView(title);

    TextView message = new TextView(activity);
    message.setText("Checking activation…");
    message.setTextColor(0xffffffff);
    message.setTextSize(16);
    message.setGravity(Gravity.CENTER);
    message.setPadding(0, pad, 0, pad);
    card.addView(message);

    TextView deviceId = new TextView(activity);
    deviceId.setText("Device ID: " + RemotePlaylist.id(activity));
    deviceId.setTextColor(0xffd2d7de);
    deviceId.setGravity(Gravity.CENTER);
    deviceId.setTextSize(13);
    card.addView(deviceId);

    Button retry = new Button(activity);
    retry.setText("Check activation");
    retry.setAllCaps(false);
    retry.setTextColor(0xffffffff);
    // Enabled only after the first check has finished.
    retry.setEnabled(false);
    GradientDrawable button = new GradientDrawable();
    button.setColor(accent);
    button.setCornerRadius(8 * d);
    retry.setBackground(button);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, Math.round(48 * d));
    lp.topMargin = pad;
    card.addView(retry, lp);
    activity.setContentView(root);

    // busy stops a click and the timer from starting overlapping checks; done makes sure
    // continueLaunch runs only once.
    AtomicBoolean busy = new AtomicBoolean();
    AtomicBoolean done = new AtomicBoolean();
    Runnable run = new Runnable() {
      @Override public void run() {
        if (activity.isFinishing() || activity.isDestroyed() || done.get() || !busy.compareAndSet(false, true)) return;
        retry.setEnabled(false);
        message.setText("Checking activation…");
        WORKER.execute(() -> {
          Status status = null;
          // Any failure leaves status null, which is later reported as a connection problem.
          try { status = ActivationClient.check(activity.getApplicationContext(), ENDPOINT); } catch (Exception ignored) {}
          Status result = status;
          MAIN.post(() -> {
            busy.set(false);
            // Checked again because the activity may have closed while the worker was running.
            if (activity.isFinishing() || activity.isDestroyed() || done.get()) return;
            boolean allowed = false;
            boolean storageError = false;
            if (result != null) {
              try {
                save(activity, result);
                allowed = result.active;
              } catch (Exception e) { storageError = true; }
            } else {
              // With no server answer, the cached plan decides.
              allowed = offlineAccess(activity);
            }
            if (allowed && done.compareAndSet(false, true)) {
              gateVisible = false;
              startMonitor(activity.getApplicationContext());
              activity.continueLaunch();
              return;
            }
            // Message priority: a storage error first, then no answer, then an inactive plan.
            card.setVisibility(View.VISIBLE);
            message.setText(storageError ? "Cannot save activation. Free some storage and try again."
                : result == null ? "Cannot check activation. Check your internet connection and try again."
                : "Your trial or subscription has ended. Please contact your provider to activate this TV.");
            retry.setEnabled(true);
            retry.requestFocus();
            // Schedules this same Runnable again after 15 seconds; it goes back through the guards
            // above, so the screen keeps polling until access is granted or the activity closes.
            MAIN.postDelayed(this, 15_000);
          });
        });
      }
    };
    retry.setOnClickListener(v -> run.run());
    run.run();
  }

  /**
   * Adds a focusable "Activation" entry to nav and appends it to targets. Clicking it reads only
   * the cached state, with no server call, and shows it together with the device id.
   */
  public static void attachHome(LinearLayout nav, ArrayList<View> targets) {
    Activity activity = (Activity) nav.getContext();
    float d = activity.getResources().getDisplayMetrics().density;
    TextView label = new TextView(activity);
    label.setText("Activation");
    label.setTextSize(13);
    label.setTextColor(0xffedf4fa);
    label.setGravity(Gravity.CENTER);
    label.setSingleLine(true);
    int pad = Math.round(9 * d);
    label.setPadding(pad, 0, pad, 0);
    label.setFocusable(true);
    label.setClickable(true);
    // The background is rebuilt on every focus change: filled when focused, transparent when not.
    label.setOnFocusChangeListener((v, focused) -> {
      GradientDrawable bg = new GradientDrawable();
      bg.setColor(focused ? 0xffd9dce1 : 0x00000000);
      bg.setCornerRadius(8 * d);
      v.setBackground(bg);
      label.setTextColor(focused ? 0xff102033 : 0xffedf4fa);
    });
    label.setOnClickListener(v -> {
      SharedPreferences p = state(activity);
      String plan = p.getString("plan", "");
      long expires = p.getLong("expires", 0L);
      String status;
      if ("lifetime".equals(plan) || "grandfathered".equals(plan)) {
        status = "Active · Lifetime";
      } else if (("trial".equals(plan) || "annual".equals(plan))
          && expires > System.currentTimeMillis() / 1000L) {
        // The expiry is stored in seconds, so it is multiplied by 1000 for Date.
        status = ("trial".equals(plan) ? "Trial" : "Active")
            + " · Expires " + DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(expires * 1000L));
      } else status = p.getBoolean("existing_unverified", false)
          ? "Checking activation status" : "Activation required";
      new AlertDialog.Builder(activity).setTitle("Activation")
          .setMessage(status + "\n\nDevice ID: " + RemotePlaylist.id(activity))
          .setPositiveButton("Close", null).show();
    });
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, Math.round(42 * d));
    nav.addView(label, lp);
    targets.add(label);
  }

  /**
   * Counts started activities. A stop that brings the count to zero, and is not a configuration
   * change, marks the app as backgrounded. The next first start sets showIntro, and the following
   * resume consumes it. The launcher is skipped, and the intent extra is set before
   * StartupIntro.show runs.
   */
  public static void track(Application application) {
    application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
      int started;
      boolean wasBackground;
      boolean showIntro;

      @Override public void onActivityStarted(Activity a) {
        if (started++ == 0 && wasBackground) {
          wasBackground = false;
          showIntro = true;
        }
      }
      @Override public void onActivityResumed(Activity a) {
        if (!showIntro) return;
        showIntro = false;
        if (a instanceof LauncherActivity) return;
        if (a instanceof BaseActivity && a.getIntent() != null) {
          a.getIntent().putExtra("launch_intro", true);
          StartupIntro.show((BaseActivity) a);
        }
      }
      @Override public void onActivityStopped(Activity a) {
        // The started>0 guard keeps the counter from going negative when a stop arrives without a
        // matching counted start.
        if (started > 0 && --started == 0 && !a.isChangingConfigurations()) wasBackground = true;
      }
      @Override public void onActivityCreated(Activity a, Bundle b) {}
      @Override public void onActivityPaused(Activity a) {}
      @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
      @Override public void onActivityDestroyed(Activity a) {}
    });
  }

  /**
   * When no usable foreground activity exists, it retries every 500 ms up to attempts times; 20
   * attempts give about 10 seconds. CLEAR_TASK drops the back stack, so the user cannot navigate
   * back past the gate.
   */
  private static void showGateWhenReady(int attempts) {
    if (gateVisible) return;
    Activity a = (Activity) NabawyApplication.instance.get();
    if (a != null && !a.isFinishing() && !a.isDestroyed() && !(a instanceof LauncherActivity)) {
      gateVisible = true;
      a.startActivity(new Intent(a, LauncherActivity.class).addFlags(
          Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    } else if (attempts > 0) MAIN.postDelayed(() -> showGateWhenReady(attempts - 1), 500);
  }

  // Re-checks activation every five minutes and brings the gate back once access is lost.
  private static void startMonitor(Context context) {
    if (!MONITOR.compareAndSet(false, true)) return;
    // The first run is immediate, and each later run starts 300 seconds after the previous one
    // ends. allow starts from the cached state, so a network failure keeps the cached decision,
    // while a server answer overrides it.
    WORKER.scheduleWithFixedDelay(() -> {
      boolean allow = offlineAccess(context);
      try {
        Status status = ActivationClient.check(context, ENDPOINT);
        // If save throws, the assignment below is skipped and allow keeps the cached value.
        save(context, status);
        allow = status.active;
      } catch (Exception ignored) {}
      // Posted to the main thread because showGateWhenReady starts activities.
      if (!allow) MAIN.post(() -> showGateWhenReady(20));
    }, 0, 300, TimeUnit.SECONDS);
  }
}
