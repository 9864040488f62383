/*
 * Builds the whole screen in code: a home layer holding an animated backdrop, a centred power
 * control, an app selector on the left and a two-button rail on the right, plus a settings menu
 * that is hidden and shares the same root. The toggle's click handler decides between
 * disconnecting, an access check, opening the selector, asking for VPN consent, or starting the
 * Tunnel service. render() reads Tunnel's static state, pushes mode changes to the backdrop and
 * power control only when the mode differs, and builds the label and captions. A Handler loop
 * reruns render() every 450 ms from onResume until onPause, and width changes of home resize and
 * shift the controls.
 */
package tv.elvirex.testvpn;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Main extends Activity {
  /**
   * Muted text colour, used only for the version line in the settings menu.
   */
  private static final int MUTED = 0xffbfcde4;
  /**
   * The sizes below are in dp and always pass through dp() before use; COMPACT_WIDTH is the home
   * width under which positionHomeControls switches to the smaller diameter, margin and gap.
   */
  private static final int CONTROL_HEIGHT = 48;
  private static final int CONTROL_DIAMETER = 208;
  private static final int COMPACT_DIAMETER = 192;
  private static final int SELECTOR_WIDTH = 220;
  private static final int SELECTOR_MIN_WIDTH = 136;
  private static final int RAIL_DIAMETER = 48;
  private static final int RAIL_GAP = 12;
  private static final int SCREEN_MARGIN = 34;
  private static final int COMPACT_WIDTH = 550;

  /**
   * One preferences file shared with AppSelector, AccessPanel and Fragments, so all of them read
   * and write the same stored values.
   */
  SharedPreferences prefs;
  FrameLayout home;
  ConnectionBackdrop backdrop;
  Button toggle;
  private PowerControl power;
  private ImageButton settings;
  private ImageButton subscription;
  private LinearLayout rail;
  AppSelector appSelector;
  LinearLayout menu;
  Button fragments;
  Updates updates;
  AccessPanel accessPanel;
  /**
   * Error text from the last toggle attempt; it is cleared at the start of each toggle click, and
   * while it is non-empty render() shows it instead of Tunnel.notice.
   */
  String message = "";
  /**
   * Last mode pushed to the backdrop and power control; it starts null, so the first render()
   * always applies a mode.
   */
  private ConnectionBackdrop.Mode shownMode;

  /**
   * Rounds to the nearest pixel, e.g. at density 1.5, dp(13) = 19.5 rounds to 20 and dp(24) gives
   * 36.
   */
  int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

  /**
   * A 24dp corner radius on controls that are CONTROL_HEIGHT (48dp) tall gives fully rounded ends.
   */
  private GradientDrawable pill(int color, int stroke, int strokeDp) {
    var drawable = new GradientDrawable();
    drawable.setColor(color);
    drawable.setCornerRadius(dp(24));
    drawable.setStroke(dp(strokeDp), stroke);
    return drawable;
  }

  /**
   * StateListDrawable picks the first state set that matches, so the disabled entry comes first to
   * stop a disabled button from looking pressed or focused, and the empty set is the fallback that
   * must stay last.
   */
  StateListDrawable pillBackground() {
    var backgrounds = new StateListDrawable();
    backgrounds.addState(new int[] { -android.R.attr.state_enabled }, pill(0xff152238, 0xff3c5068, 1));
    backgrounds.addState(new int[] { android.R.attr.state_pressed }, pill(0xff456487, 0xffedfaff, 2));
    backgrounds.addState(new int[] { android.R.attr.state_focused }, pill(0xff2c4567, 0xffdaf4ff, 2));
    backgrounds.addState(new int[0], pill(0xff1a2940, 0xff425a77, 1));
    return backgrounds;
  }

  /**
   * Shared factory for the menu buttons and for PowerControl's button; the removed state animator
   * and default focus highlight leave the background's pressed and focused strokes as the only
   * feedback.
   */
  Button button(String text) {
    var button = new Button(this);
    button.setAllCaps(false);
    button.setText(text);
    button.setTextSize(16);
    button.setTextColor(Color.WHITE);
    button.setLetterSpacing(0);
    button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    button.setStateListAnimator(null);
    button.setDefaultFocusHighlightEnabled(false);
    button.setPadding(dp(14), 0, dp(14), 0);
    button.setBackground(pillBackground());
    return button;
  }

  /**
   * Oval with a diagonal top-left to bottom-right gradient and a stroke ring, used as the rail
   * button backgrounds.
   */
  private GradientDrawable disc(int startColor, int endColor, int stroke, int strokeDp) {
    var drawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
        new int[] { startColor, endColor });
    drawable.setShape(GradientDrawable.OVAL);
    drawable.setStroke(dp(strokeDp), stroke);
    return drawable;
  }

  private ImageButton railButton(int icon, String description) {
    var button = new ImageButton(this);
    button.setImageResource(icon);
    button.setScaleType(ImageView.ScaleType.CENTER);
    button.setContentDescription(description);
    button.setTooltipText(description);
    button.setPadding(0, 0, 0, 0);
    button.setStateListAnimator(null);
    button.setDefaultFocusHighlightEnabled(false);
    button.setFocusable(true);
    // A generated id lets onCreate link D-pad focus between the rail buttons and the toggle.
    button.setId(View.generateViewId());
    var backgrounds = new StateListDrawable();
    backgrounds.addState(new int[] { android.R.attr.state_pressed },
        disc(0xff456487, 0xff2c4567, 0xfff0ffff, 2));
    backgrounds.addState(new int[] { android.R.attr.state_focused },
        disc(0xff2c4567, 0xff223653, 0xffdaf4ff, 2));
    backgrounds.addState(new int[0], disc(0xff24364f, 0xff172438, 0xff425a77, 1));
    button.setBackground(backgrounds);
    return button;
  }

  /**
   * Adds a full-width row of the given dp height with an 8dp gap above it.
   */
  void row(LinearLayout parent, View view, int height) {
    var params = new LinearLayout.LayoutParams(MATCH_PARENT, dp(height));
    params.topMargin = dp(8);
    parent.addView(view, params);
  }

  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    prefs = getSharedPreferences("test", MODE_PRIVATE);
    // FLAG_SECURE blocks screenshots and screen recording of this window.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

    var root = new FrameLayout(this);
    root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
        new int[] { 0xff101522, 0xff1c273e, 0xff101421 }));

    home = new FrameLayout(this);
    root.addView(home, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    // The backdrop starts with the full control diameter; positionHomeControls later sends the
    // real diameter and offset.
    backdrop = new ConnectionBackdrop(this, dp(CONTROL_DIAMETER));
    home.addView(backdrop, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    power = new PowerControl(this);
    toggle = power.button;
    // The inner button needs an id so the rail's focus links can point back at it.
    toggle.setId(View.generateViewId());
    home.addView(power, new FrameLayout.LayoutParams(dp(CONTROL_DIAMETER),
        dp(CONTROL_DIAMETER), Gravity.CENTER));
    appSelector = new AppSelector(this, prefs);
    var selectorParams = new FrameLayout.LayoutParams(dp(SELECTOR_WIDTH), WRAP_CONTENT,
        Gravity.CENTER_VERTICAL | Gravity.LEFT);
    selectorParams.leftMargin = dp(SCREEN_MARGIN);
    home.addView(appSelector, selectorParams);
    // Reacts only when the width changes; positionHomeControls itself triggers a new layout with
    // the same width, so this check keeps that pass from re-running it.
    home.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop,
        oldRight, oldBottom) -> {
      if (right - left != oldRight - oldLeft) positionHomeControls(right - left);
    });
    settings = railButton(R.drawable.settings_gear, "Настройки");
    subscription = railButton(R.drawable.subscription_icon, "Подписка");
    rail = new LinearLayout(this);
    rail.setOrientation(LinearLayout.VERTICAL);
    rail.addView(settings, new LinearLayout.LayoutParams(dp(RAIL_DIAMETER), dp(RAIL_DIAMETER)));

    var subscriptionParams = new LinearLayout.LayoutParams(dp(RAIL_DIAMETER), dp(RAIL_DIAMETER));
    subscriptionParams.topMargin = dp(RAIL_GAP);
    rail.addView(subscription, subscriptionParams);
    var railParams = new FrameLayout.LayoutParams(dp(RAIL_DIAMETER), WRAP_CONTENT,
        Gravity.CENTER_VERTICAL | Gravity.RIGHT);
    railParams.rightMargin = dp(SCREEN_MARGIN);
    home.addView(rail, railParams);
    accessPanel = new AccessPanel(this, prefs);

    menu = new LinearLayout(this);
    menu.setOrientation(LinearLayout.VERTICAL);
    var title = new TextView(this);
    title.setText("Настройки");
    title.setTextSize(28);
    title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    title.setTextColor(Color.WHITE);
    title.setPadding(dp(14), 0, 0, dp(12));
    menu.addView(title);
    fragments = button("Фрагментация");
    fragments.setOnClickListener(view -> Fragments.edit(this, prefs));
    row(menu, fragments, CONTROL_HEIGHT);
    var check = button("Проверить обновления");
    updates = new Updates(this, check);
    check.setOnClickListener(view -> updates.check());
    row(menu, check, CONTROL_HEIGHT);
    var back = button("Назад");
    back.setOnClickListener(view -> showHome());
    row(menu, back, CONTROL_HEIGHT);
    // A version line is added only when the package reports a non-empty versionName; if the lookup
    // of our own package fails, the menu simply has no version line.
    try {
      var info = getPackageManager().getPackageInfo(getPackageName(), 0);
      if (info.versionName != null && !info.versionName.isEmpty()) {
        var version = new TextView(this);
        version.setText("Версия " + info.versionName);
        version.setTextColor(MUTED);
        version.setTextSize(14);
        var versionParams = new LinearLayout.LayoutParams(WRAP_CONTENT, dp(42));
        versionParams.gravity = Gravity.RIGHT;
        versionParams.topMargin = dp(10);
        menu.addView(version, versionParams);
      }
    } catch (PackageManager.NameNotFoundException ignored) {}
    // The menu sits in root, not in home, so hiding home does not hide the menu; it starts GONE
    // until the settings button is pressed.
    root.addView(menu, new FrameLayout.LayoutParams(dp(320), WRAP_CONTENT, Gravity.CENTER));
    menu.setVisibility(View.GONE);

    // Stops backdrop motion while home is hidden, swaps the layers and moves focus to the first
    // menu button so D-pad users land inside the menu.
    settings.setOnClickListener(view -> {
      backdrop.setMotionEnabled(false);
      home.setVisibility(View.GONE);
      menu.setVisibility(View.VISIBLE);
      fragments.requestFocus();
    });
    subscription.setOnClickListener(view -> {
      // AccessClient.LIVE_BILLING chooses between the real subscription panel and the
      // BillingPreview screen.
      if (AccessClient.LIVE_BILLING) accessPanel.openSubscription();
      else BillingPreview.show(this);
    });
    // Explicit D-pad links: right from the toggle reaches the rail, left from either rail button
    // returns to the toggle, and up or down moves within the rail.
    toggle.setNextFocusRightId(settings.getId());
    settings.setNextFocusLeftId(toggle.getId());
    settings.setNextFocusDownId(subscription.getId());
    subscription.setNextFocusLeftId(toggle.getId());
    subscription.setNextFocusUpId(settings.getId());
    appSelector.bindNavigation(toggle);

    setContentView(root);

    // Order matters: an active tunnel is always stopped first, then accessPanel.handleConnect may
    // consume the click, then an empty app selection opens the selector, and only then is VPN
    // consent checked.
    toggle.setOnClickListener(view -> {
      message = "";
      if (Tunnel.active) {
        try {
          // Disconnect goes to the running Tunnel as a DISCONNECT action; a failure becomes a
          // message shown by render().
          startService(new Intent(this, Tunnel.class).setAction(Tunnel.DISCONNECT));
        } catch (RuntimeException e) {
          message = ClientError.Operation.DISCONNECT.message(ClientError.Code.VPN_STOP);
          render();
        }
        return;
      }
      if (accessPanel.handleConnect()) return;
      if (!appSelector.hasSelection()) {
        appSelector.open();
        return;
      }
      try {
        // VpnService.prepare returns null when consent has already been granted, so the tunnel
        // starts at once; otherwise the consent intent is launched with request code 1 and handled
        // in onActivityResult.
        var permission = VpnService.prepare(this);
        if (permission == null) startVpn();
        else startActivityForResult(permission, 1);
      } catch (RuntimeException e) {
        message = ClientError.Operation.CONNECT.message(ClientError.Code.VPN_PERMISSION);
        render();
      }
    });

    // Initial focus on the toggle and a first render so the labels are correct before the refresh
    // loop starts in onResume.
    toggle.requestFocus();
    render();
  }

  private void positionHomeControls(int width) {
    var selectorParams = (FrameLayout.LayoutParams) appSelector.getLayoutParams();
    // Widths under COMPACT_WIDTH use a 192dp control, 18dp margins and 12dp gaps instead of 208dp,
    // 34dp and 18dp.
    var compact = width < dp(COMPACT_WIDTH);
    var diameter = dp(compact ? COMPACT_DIAMETER : CONTROL_DIAMETER);
    var radius = diameter / 2;
    var margin = dp(compact ? 18 : SCREEN_MARGIN);
    var gap = dp(compact ? 12 : 18);
    // Narrow the selector so the power button still fits between it and the rail.
    var railLeft = width - margin - dp(RAIL_DIAMETER);
    var selectorLeft = margin;
    // Example at density 1 with width 800: railLeft = 718, centredWidth = max(136, 400 - 34 - 18 -
    // 104) = 244, fittingWidth = 718 - 34 - 208 - 36 = 440, so selectorWidth = min(220, 244, 440)
    // = 220.
    var centredWidth = Math.max(dp(SELECTOR_MIN_WIDTH), width / 2 - margin - gap - radius);
    var fittingWidth = Math.max(1, railLeft - margin - radius * 2 - gap * 2);
    var selectorWidth = Math.min(dp(SELECTOR_WIDTH), Math.min(centredWidth, fittingWidth));
    // setLayoutParams requests a new layout, so params are reassigned only when a value actually
    // changed.
    if (selectorParams.width != selectorWidth || selectorParams.leftMargin != selectorLeft) {
      selectorParams.width = selectorWidth;
      selectorParams.leftMargin = selectorLeft;
      appSelector.setLayoutParams(selectorParams);
    }
    var railParams = (FrameLayout.LayoutParams) rail.getLayoutParams();
    if (railParams.rightMargin != margin) {
      railParams.rightMargin = margin;
      rail.setLayoutParams(railParams);
    }
    var powerParams = (FrameLayout.LayoutParams) power.getLayoutParams();
    if (powerParams.width != diameter) {
      powerParams.width = diameter;
      powerParams.height = diameter;
      power.setLayoutParams(powerParams);
    }
    // Shift the button right from the centre only as far as needed to clear the selector.
    var leftFreeEdge = selectorLeft + selectorWidth + gap;
    var centreX = width / 2f;
    // Continuing the width 800 example: 34 + 220 + 18 + 104 - 400 = -24, so the translation is 0;
    // with width 500 (compact) the selector is 136 wide and 18 + 136 + 12 + 96 - 250 gives a 12px
    // shift right.
    var translation = Math.max(0f, leftFreeEdge + radius - centreX);
    power.setTranslationX(translation);
    // The backdrop gets the same offset and diameter so its drawing stays centred on the shifted
    // button.
    backdrop.setControlGeometry(translation, diameter);
  }

  /**
   * Focus returns to the settings button, which is the one that opened the menu, and backdrop
   * motion is turned back on.
   */
  void showHome() {
    menu.setVisibility(View.GONE);
    home.setVisibility(View.VISIBLE);
    settings.requestFocus();
    backdrop.setMotionEnabled(true);
  }

  /**
   * Back closes the settings menu to home instead of leaving the activity.
   */
  @Override public void onBackPressed() {
    if (menu.getVisibility() == View.VISIBLE) showHome();
    else super.onBackPressed();
  }

  /**
   * Called at every refresh tick and after each error; the mode ranks connected over checking over
   * idle, and both connected and checking require Tunnel.active.
   */
  void render() {
    var active = Tunnel.active;
    var checking = active && Tunnel.checking;
    var connectedAt = Tunnel.connectedAt;
    var connected = active && connectedAt > 0;
    var mode = connected ? ConnectionBackdrop.Mode.CONNECTED
        : checking ? ConnectionBackdrop.Mode.CHECKING : ConnectionBackdrop.Mode.IDLE;
    if (mode != shownMode) {
      backdrop.setMode(mode);
      power.setMode(mode);
      shownMode = mode;
    }

    // Label priority: checking, then active, then accessPanel.needsAccess(), then the default
    // connect label.
    var label = checking ? "Отменить"
        : active ? "Отключить"
        : accessPanel.needsAccess() ? "Продлить"
        : "Подключить";
    var status = checking ? "Подключаемся…"
        : connected ? "Подключено · "
            + DateUtils.formatElapsedTime(Math.max(0, SystemClock.elapsedRealtime()
                - connectedAt) / 1000)
        : "";
    // A local message beats Tunnel.notice, and any notice beats the connection status; the access
    // status is appended on a new line unless it is empty or identical, e.g. primary X with access
    // Y gives X then Y on two lines.
    var notice = message.isEmpty() ? Tunnel.notice : message;
    var access = accessPanel.buttonStatus();
    var primaryStatus = notice.isEmpty() ? status : notice;
    if (!primaryStatus.isEmpty()) {
      access = access.isEmpty() || access.equals(primaryStatus)
          ? primaryStatus
          : primaryStatus + '\n' + access;
    }
    // The third caption comes from the access panel under live billing and from BillingPreview
    // otherwise.
    power.update(label, access, AccessClient.LIVE_BILLING ? accessPanel.buttonRemaining()
        : BillingPreview.homeRemaining(this));
    // The app selection can't be edited while the tunnel is active.
    appSelector.setEditable(!active);
  }

  void startVpn() {
    try {
      // Any RuntimeException from starting the foreground service becomes a connect error shown by
      // render().
      startForegroundService(new Intent(this, Tunnel.class));
    } catch (RuntimeException e) {
      message = ClientError.Operation.CONNECT.message(ClientError.Code.VPN_START);
      render();
    }
  }

  @Override protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    // Request 1 is the VPN consent dialog started from the toggle.
    if (request == Updates.PERMISSION) updates.afterPermission();
    else if (request == 1) {
      // A refused consent dialog yields the same permission error as a failing prepare call in the
      // toggle handler.
      if (result == RESULT_OK) startVpn();
      else {
        message = ClientError.Operation.CONNECT.message(ClientError.Code.VPN_PERMISSION);
        render();
      }
    }
  }

  @Override protected void onResume() {
    super.onResume();
    // The selection and access state are reloaded on every resume, since other screens may have
    // changed them.
    appSelector.reload();
    accessPanel.resume();
    // Motion is turned on only if home is showing; when resuming with the menu open it stays off.
    backdrop.setMotionEnabled(home.getVisibility() == View.VISIBLE);
    // Renders at once and starts the 450 ms refresh chain.
    refresh.run();
  }

  @Override protected void onDestroy() {
    // The null checks let this run even when onCreate did not reach those assignments.
    if (updates != null) updates.close();
    if (accessPanel != null) accessPanel.close();
    super.onDestroy();
  }

  @Override protected void onPause() {
    // Removing the pending callback stops the refresh chain, so each onResume starts exactly one
    // new chain.
    handler.removeCallbacks(refresh);
    accessPanel.pause();
    backdrop.setMotionEnabled(false);
    super.onPause();
  }

  /**
   * The no-argument Handler binds to the looper of the thread that builds the activity, so refresh
   * runs on the UI thread.
   */
  final Handler handler = new Handler();
  /**
   * Re-posts itself after each run, so the connected timer and captions update about twice a
   * second while the activity is resumed.
   */
  final Runnable refresh = new Runnable() {
    @Override public void run() {
      render();
      handler.postDelayed(this, 450);
    }
  };
}
