/*
 * Paints the decorative backdrop behind the connect button: a diagonal gradient, a radial glow
 * centered on the button, and rings whose colors and motion depend on Mode. The gradients are
 * rebuilt only when the mode, the button geometry or the view size changes, and the rebuild is
 * skipped until the view has a size. In CHECKING mode, onDraw schedules its own redraws to spin an
 * arc while motion is enabled.
 */
package tv.elvirex.testvpn;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.View;

final class ConnectionBackdrop extends View {
    private static final int[] IDLE = {0xFF101522, 0xFF1C273E, 0xFF101421};
    private static final int[] CHECKING = {0xFF0E192E, 0xFF233654, 0xFF1B1941};
    private static final int[] CONNECTED = {0xFF061426, 0xFF10384C, 0xFF221A4A};
    private static final int[] IDLE_GLOW = {0x384D678E, 0x203E517F, 0x003E517F};
    private static final int[] CHECKING_GLOW = {0x705478CE, 0x403C5BAF, 0x003C5BAF};
    private static final int[] CONNECTED_GLOW = {0x8024C9C6, 0x401A87A9, 0x001A87A9};
    private static final float[] GLOW_STOPS = {0f, .48f, 1f};

    enum Mode { IDLE, CHECKING, CONNECTED }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arc = new RectF();
    private final float density;
    private Mode mode = Mode.IDLE;
    private Shader background;
    private Shader glow;
    private float centerX;
    private float centerY;
    private float horizontalOffset;
    /**
     * Set in the constructor, but the center stays at 0,0 until onSizeChanged places it.
     */
    private float buttonRadius;
    private boolean motionEnabled;

    ConnectionBackdrop(Context context, int buttonDiameterPx) {
        super(context);
        density = getResources().getDisplayMetrics().density;
        buttonRadius = buttonDiameterPx / 2f;
        paint.setStrokeCap(Paint.Cap.ROUND);
        // Purely decorative, so it is hidden from accessibility services.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    void setMode(Mode value) {
        if (mode == value) return;
        mode = value;
        updateShaders();
        invalidate();
    }

    void setMotionEnabled(boolean enabled) {
        motionEnabled = enabled;
        invalidate();
    }

    void setControlGeometry(float centerOffsetPx, int buttonDiameterPx) {
        float nextRadius = buttonDiameterPx / 2f;
        if (horizontalOffset == centerOffsetPx && buttonRadius == nextRadius) return;
        horizontalOffset = centerOffsetPx;
        buttonRadius = nextRadius;
        // Only the horizontal center moves here; centerY keeps the value from the last
        // onSizeChanged.
        centerX = getWidth() / 2f + centerOffsetPx;
        updateShaders();
        invalidate();
    }

    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        centerX = width / 2f + horizontalOffset;
        centerY = height / 2f;
        updateShaders();
    }

    private void updateShaders() {
        // Before layout there is no size to span, so the shaders stay unset; onSizeChanged builds
        // them once a size arrives.
        if (getWidth() == 0 || getHeight() == 0) return;
        int[] colors = IDLE;
        int[] glowColors = IDLE_GLOW;
        if (mode == Mode.CHECKING) {
            colors = CHECKING;
            glowColors = CHECKING_GLOW;
        } else if (mode == Mode.CONNECTED) {
            colors = CONNECTED;
            glowColors = CONNECTED_GLOW;
        }
        background = new LinearGradient(0f, 0f, getWidth(), getHeight(),
                colors, null, Shader.TileMode.CLAMP);
        // The glow radius is the larger of 220dp and 39% of the width. Example: with density 2 and
        // width 1920, that is max(440, 748.8), so 748.8 px.
        glow = new RadialGradient(centerX, centerY, Math.max(220f * density, getWidth() * .39f),
                glowColors, GLOW_STOPS, Shader.TileMode.CLAMP);
    }

    @Override protected void onDraw(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        // Opaque white, so the paint's alpha does not fade the shader colors.
        paint.setColor(Color.WHITE);
        paint.setShader(background);
        canvas.drawRect(0f, 0f, getWidth(), getHeight(), paint);
        paint.setShader(glow);
        canvas.drawRect(0f, 0f, getWidth(), getHeight(), paint);
        paint.setShader(null);

        // The ring sits 5dp outside the button. Example: a 120 px diameter at density 2 gives 60 +
        // 10 = 70 px.
        float ringRadius = buttonRadius + 5f * density;
        if (mode == Mode.CHECKING) {
            ring(canvas, ringRadius, 0x328AB1FF, 4f);
            // The arc spins only if motion is enabled, the view is shown and system animator
            // scaling is not off.
            boolean animated = motionEnabled && isShown() && ValueAnimator.areAnimatorsEnabled();
            // One full turn every 1.6 s; a fixed angle when motion is off.
            float angle = animated
                    ? SystemClock.uptimeMillis() % 1600L * 360f / 1600f : -100f;
            orbit(canvas, ringRadius, angle, 64f, 0xFFA6C1FF, 2.5f);
            // Redraws about every 32 ms only while animated, so a hidden or static view stops the
            // loop.
            if (animated) postInvalidateDelayed(32L);
        } else if (mode == Mode.CONNECTED) {
            ring(canvas, ringRadius, 0x3786F6D9, 5f);
            ring(canvas, buttonRadius + 12f * density, 0x1986F6D9, 2f);
        } else {
            ring(canvas, ringRadius, 0x249DB9DE, 3f);
        }
    }

    private void ring(Canvas canvas, float radius, int color, float widthDp) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(widthDp * density);
        paint.setColor(color);
        canvas.drawCircle(centerX, centerY, radius, paint);
    }

    private void orbit(Canvas canvas, float radius, float startAngle, float sweep, int color,
                       float widthDp) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(widthDp * density);
        paint.setColor(color);
        arc.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
        canvas.drawArc(arc, startAngle, sweep, false, paint);
    }
}
