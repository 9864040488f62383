/*
 * Builds the round connect control as a FrameLayout whose button fills the whole circle, with a
 * power icon and a column of captions laid over it. onMeasure and onLayout place the overlays by
 * hand: the icon is centred at a quarter of the height, and the captions start 19dp below the
 * centre inside 78% of the width. setMode rebuilds the backgrounds and icon tint from the mode's
 * colours, while update changes the label, captions and accessibility text only when they differ.
 * Main calls setMode only when the mode changes and update on every render.
 */
package tv.elvirex.testvpn;

import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Round connect button with a power icon above its label and status captions below it.
 */
final class PowerControl extends FrameLayout {
  private static final int CAPTION_COLOR = 0xffbdcde4;
  private static final int LABEL_COLOR = 0xfff1f9ff;

  /**
   * Kept for dp conversion and for the shared button factory.
   */
  private final Main app;
  /**
   * Exposed so Main can attach the click handler, the id and the focus links.
   */
  final Button button;
  private final ImageView power;
  private final LinearLayout captions;
  private final TextView status;
  private final TextView remaining;

  PowerControl(Main app) {
    super(app);
    this.app = app;
    button = app.button("Подключить");
    button.setTextColor(LABEL_COLOR);
    button.setTextSize(23);
    // Autosize from 17 to 23sp in 1sp steps, together with the single line, lets a long label
    // shrink to fit the circle.
    button.setAutoSizeTextTypeUniformWithConfiguration(17, 23, 1,
        android.util.TypedValue.COMPLEX_UNIT_SP);
    button.setGravity(Gravity.CENTER);
    button.setIncludeFontPadding(false);
    button.setSingleLine();
    button.setPadding(app.dp(20), 0, app.dp(20), 0);
    addView(button, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

    power = new ImageView(app);
    power.setImageResource(R.drawable.power_button);
    power.setScaleType(ImageView.ScaleType.FIT_CENTER);
    power.setPadding(app.dp(5), app.dp(5), app.dp(5), app.dp(5));
    // The icon and the captions are hidden from accessibility because update folds their text into
    // the button's content description.
    power.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    addView(power, new LayoutParams(app.dp(46), app.dp(46)));

    captions = new LinearLayout(app);
    captions.setOrientation(LinearLayout.VERTICAL);
    captions.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    // Captions are added in call order, so the two-line status sits above the one-line remaining
    // time.
    status = caption(2);
    remaining = caption(1);
    addView(captions, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    // Applies the idle look so the button has a background before Main's first render.
    setMode(ConnectionBackdrop.Mode.IDLE);
  }

  /**
   * Each caption starts GONE; show() makes it visible only while its text is non-empty.
   */
  private TextView caption(int lines) {
    var view = new TextView(app);
    view.setGravity(Gravity.CENTER);
    view.setTextColor(CAPTION_COLOR);
    view.setTextSize(13);
    view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    view.setMaxLines(lines);
    view.setEllipsize(TextUtils.TruncateAt.END);
    view.setIncludeFontPadding(false);
    view.setVisibility(GONE);
    captions.addView(view,
        new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    return view;
  }

  private GradientDrawable disc(int startColor, int endColor, int stroke, int strokeDp) {
    var drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
        new int[] { startColor, endColor });
    drawable.setShape(GradientDrawable.OVAL);
    // A strokeDp of zero skips the stroke, which the icon background uses for a plain filled disc.
    if (strokeDp > 0) drawable.setStroke(app.dp(strokeDp), stroke);
    return drawable;
  }

  /**
   * All three modes share the same state rules: pressed shows a 4dp white ring, focused a 3dp
   * accent ring and the default a 1dp accent ring.
   */
  void setMode(ConnectionBackdrop.Mode mode) {
    int gradientStart;
    int gradientEnd;
    int accent;
    if (mode == ConnectionBackdrop.Mode.CONNECTED) {
      gradientStart = 0xff25434f;
      gradientEnd = 0xff11272f;
      accent = 0xff86f6d9;
    } else if (mode == ConnectionBackdrop.Mode.CHECKING) {
      gradientStart = 0xff283b5c;
      gradientEnd = 0xff182338;
      accent = 0xffa6c1ff;
    } else {
      gradientStart = 0xff24364b;
      gradientEnd = 0xff172332;
      accent = 0xff9db9de;
    }
    var backgrounds = new StateListDrawable();
    backgrounds.addState(new int[] { android.R.attr.state_pressed },
        disc(gradientStart, gradientEnd, 0xffffffff, 4));
    backgrounds.addState(new int[] { android.R.attr.state_focused },
        disc(gradientStart, gradientEnd, accent, 3));
    backgrounds.addState(new int[0], disc(gradientStart, gradientEnd, accent, 1));
    button.setBackground(backgrounds);
    // Keeps the accent's RGB and sets alpha to 0x21, e.g. accent 0xff86f6d9 becomes 0x2186f6d9, a
    // faint tint behind the icon.
    var iconBackground = 0x21000000 | (accent & 0x00ffffff);
    power.setBackground(disc(iconBackground, iconBackground, 0, 0));
    power.setColorFilter(accent);
  }

  /**
   * The equality checks avoid setting the same text on every 450 ms tick, since each new text can
   * request a new layout.
   */
  void update(String action, String state, String timeRemaining) {
    if (!TextUtils.equals(button.getText(), action)) button.setText(action);
    show(status, state);
    show(remaining, timeRemaining);
    var remainingParams = (LinearLayout.LayoutParams) remaining.getLayoutParams();
    // The 6dp gap is used only when both captions are visible, so one caption alone is not pushed
    // down.
    var captionGap = state.isEmpty() || timeRemaining.isEmpty() ? 0 : app.dp(6);
    if (remainingParams.topMargin != captionGap) {
      remainingParams.topMargin = captionGap;
      remaining.setLayoutParams(remainingParams);
    }
    // Joins the non-empty parts with commas, e.g. action A and state B with no remaining time give
    // "A, B".
    var accessibility = action
        + (state.isEmpty() ? "" : ", " + state)
        + (timeRemaining.isEmpty() ? "" : ", " + timeRemaining);
    if (!TextUtils.equals(button.getContentDescription(), accessibility)) {
      button.setContentDescription(accessibility);
    }
  }

  private void show(TextView view, String text) {
    var visibility = text.isEmpty() ? GONE : VISIBLE;
    if (view.getVisibility() != visibility) view.setVisibility(visibility);
    if (!TextUtils.equals(view.getText(), text)) view.setText(text);
  }

  @Override protected void onMeasure(int widthSpec, int heightSpec) {
    super.onMeasure(widthSpec, heightSpec);
    // The diameter is taken from the measured height; Main sizes this view as a square.
    var diameter = getMeasuredHeight();
    // Keep captions inside the usable chord of the circle.
    var captionWidth = Math.round(getMeasuredWidth() * .78f);
    var top = captionTop(diameter);
    // Example at density 1 with a 208px diameter: captionWidth = 162, top = 104 + 19 = 123, and
    // the captions may be at most 208 - 123 - 18 = 67px tall.
    var maxHeight = Math.max(0, diameter - top - app.dp(18));
    captions.measure(MeasureSpec.makeMeasureSpec(captionWidth, MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST));
  }

  @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    // super places every child at the top left, then the icon and captions are moved to their own
    // positions.
    super.onLayout(changed, left, top, right, bottom);
    var x = (getWidth() - power.getMeasuredWidth()) / 2;
    // Example with a 208px height and a 46px icon: x = 81 and y = 52 - 23 = 29, which centres the
    // icon on the quarter line.
    var y = getHeight() / 4 - power.getMeasuredHeight() / 2;
    power.layout(x, y, x + power.getMeasuredWidth(), y + power.getMeasuredHeight());
    var captionX = (getWidth() - captions.getMeasuredWidth()) / 2;
    var captionY = captionTop(getHeight());
    captions.layout(captionX, captionY, captionX + captions.getMeasuredWidth(),
        captionY + captions.getMeasuredHeight());
  }

  /**
   * Shared by onMeasure and onLayout so the height allowed for the captions matches where they are
   * placed.
   */
  private int captionTop(int diameter) { return diameter / 2 + app.dp(19); }
}
