/*
 * Builds a full-window native cover on top of the web view and removes it after a timed welcome.
 * The constructor stacks a background image, a shade and a square media box, with a text line
 * below the box. The box holds the final still image, the intro video and a drawn frame, and a
 * layout listener sizes it. resume and pause start and stop a delayed revealWeb call while keeping
 * the time left, and the video's completion or error swaps the video for the still image.
 * revealWeb and dispose detach the cover, and a small Capacitor plugin returns the stored language
 * preference to the web side.
 */
package es.brireto.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * Native welcome cover shown over the web view: a blurred galaxy background, an intro video
 * that ends on a fixed final frame, and a signature below it.
 */
final class AppWelcome {
    @CapacitorPlugin(name = "AppEntry")
    public static class EntryPreferences extends Plugin {
        /**
         * Reads the stored language from the same private preferences file that preferences()
         * opens, passing null as the default when nothing has been stored under that key.
         */
        @PluginMethod public void getLanguage(PluginCall call) {
            JSObject result = new JSObject();
            result.put(LANGUAGE, preferences(getContext()).getString(LANGUAGE, null));
            call.resolve(result);
        }
    }

    private static final String LANGUAGE = "language";
    private static final int MOTION_END_MS = 5170;
    private static final int NIGHT = Color.rgb(10, 13, 30);
    private static final int GOLD = Color.rgb(250, 222, 155);
    private static final int LIGHT = Color.rgb(247, 242, 251);

    private final Activity activity;
    private final WebView web;
    private final FrameLayout cover;
    private final ImageView finalFrame;
    private final VideoView intro;
    /**
     * Set once the video has ended or failed; after that, resume and pause leave the video alone.
     */
    private boolean finished;
    /**
     * Set by dispose and never cleared, so resume, pause and finishIntro do nothing afterwards.
     */
    private boolean disposed;
    /**
     * One shared instance, so removeCallbacks in pause and dispose can cancel exactly what resume
     * posted.
     */
    private final Runnable enterApp = this::revealWeb;
    /**
     * Welcome time still to run before the web view is revealed; pause lowers it by the time that
     * passed.
     */
    private long remainingMs = 6500L;
    /**
     * -1 means the timer is not running. Otherwise it holds the uptime at which resume last
     * started it.
     */
    private long startedAt = -1L;

    AppWelcome(Activity activity, WebView web) {
        this.activity = activity;
        this.web = web;

        cover = new FrameLayout(activity);
        cover.setBackgroundColor(NIGHT);
        // A clickable, focusable cover takes touches and focus itself, so they do not reach the
        // web view beneath it.
        cover.setClickable(true);
        cover.setFocusable(true);

        ImageView base = new ImageView(activity);
        base.setImageResource(R.drawable.soulstar_welcome_galaxy);
        base.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // RenderEffect needs API 31; on older devices the background is drawn without blur.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            base.setRenderEffect(RenderEffect.createBlurEffect(dp(5), dp(5), Shader.TileMode.CLAMP));
        }
        base.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        cover.addView(base, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        View shade = new View(activity);
        shade.setBackground(new GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            new int[] {0x140A0D1E, 0x160A0D1E, 0xE60A0D1E}));
        cover.addView(shade, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER);
        cover.addView(column, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // Pads the column by the system bar insets plus a fixed margin, so content stays clear of
        // status and navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(cover, (view, raw) -> {
            Insets bars = raw.getInsets(WindowInsetsCompat.Type.systemBars());
            column.setPadding(bars.left + dp(24), bars.top + dp(12), bars.right + dp(24), bars.bottom + dp(24));
            return raw;
        });

        FrameLayout film = new FrameLayout(activity);
        column.addView(film, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

        LinearLayout filmColumn = new LinearLayout(activity);
        filmColumn.setOrientation(LinearLayout.VERTICAL);
        filmColumn.setGravity(Gravity.CENTER_HORIZONTAL);
        film.addView(filmColumn, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.CENTER));

        FrameLayout media = new FrameLayout(activity);
        media.setBackgroundColor(NIGHT);
        // Starts at one pixel square. The layout listener below replaces this size once the film
        // area has been measured.
        LinearLayout.LayoutParams mediaSize = new LinearLayout.LayoutParams(dp(1), dp(1));
        filmColumn.addView(media, mediaSize);

        finalFrame = new ImageView(activity);
        finalFrame.setImageResource(R.drawable.soulstar_welcome_final);
        finalFrame.setScaleType(ImageView.ScaleType.FIT_CENTER);
        finalFrame.setContentDescription("SoulStar Music");
        finalFrame.setVisibility(View.INVISIBLE);
        media.addView(finalFrame, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER));

        intro = new VideoView(activity);
        // VideoView.setAudioFocusRequest exists only from API 26, so older devices keep the
        // default focus handling.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intro.setAudioFocusRequest(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
        }
        intro.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        intro.setOnCompletionListener(player -> finishIntro());
        // Returning true marks the error as handled, so VideoView shows no error dialog; a failed
        // video ends on the still image just as a finished one does.
        intro.setOnErrorListener((player, what, extra) -> {
            finishIntro();
            return true;
        });
        media.addView(intro, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER));

        // Drawn above the video so the rounded frame covers the video's square corners.
        View square = new GoldFrame(activity, dp(21), dp(3), dp(1));
        square.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        media.addView(square, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // On short screens the label and its margins are made smaller.
        float screenHeight = activity.getResources().getConfiguration().screenHeightDp;
        // screenHeightDp is in dp, so the cutoff does not depend on pixel density.
        boolean compactHeight = screenHeight < 490f;
        TextView signature = new TextView(activity);
        signature.setText("Lucas Ferrer Ibarra");
        signature.setGravity(Gravity.CENTER);
        signature.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        signature.setTextColor(0xFFE5CA97);
        signature.setTextSize(compactHeight ? 19 : 24);
        signature.setTypeface(ResourcesCompat.getFont(activity, R.font.cormorant_garamond_semibold));
        signature.setLetterSpacing(.025f);
        signature.setIncludeFontPadding(false);
        LinearLayout.LayoutParams signatureSize = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        signatureSize.gravity = Gravity.CENTER_HORIZONTAL;
        signatureSize.topMargin = dp(compactHeight ? 7 : 14);
        signatureSize.bottomMargin = dp(compactHeight ? 6 : 16);
        filmColumn.addView(signature, signatureSize);

        film.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            // The square media box takes the space left above the label, capped at 510dp.
            int freeHeight = film.getHeight()
                - signature.getMeasuredHeight() - signatureSize.topMargin - signatureSize.bottomMargin
                - dp(6);
            // Worked case at density 2 with a 1080x1600 px film, an 80 px label and 28+32 px
            // margins: freeHeight = 1600-80-28-32-12 = 1448, the smaller side is 1080, and the
            // 1020 px cap gives 1020. Math.max keeps at least 1 px when the label leaves no room.
            int diameter = Math.max(1, Math.min(dp(510), Math.min(film.getWidth(), freeHeight)));
            // Only a real change calls setLayoutParams, which asks for a new layout. This keeps
            // the listener from requesting layout passes over and over with the same size.
            if (mediaSize.width != diameter) {
                mediaSize.width = diameter;
                mediaSize.height = diameter;
                media.setLayoutParams(mediaSize);
            }
        });

        // Added after the existing content, so the cover is drawn above the web view.
        activity.getWindow().addContentView(cover, new ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // Requests a fresh insets dispatch so the listener above runs for a view attached after
        // the window's first pass.
        ViewCompat.requestApplyInsets(cover);
        web.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        intro.setVideoURI(Uri.parse("android.resource://" + activity.getPackageName() + "/" + R.raw.soulstar_welcome_intro));
        resume();
    }

    /**
     * Returns early once the cover is detached, so a late timer call or a second call does
     * nothing. Otherwise it gives the web view back to accessibility services and then disposes.
     */
    void revealWeb() {
        if (cover.getParent() == null) return;
        web.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        dispose();
    }

    private void finishIntro() {
        if (finished || disposed) return;
        finished = true;
        finalFrame.setVisibility(View.VISIBLE);
        intro.setVisibility(View.GONE);
        intro.stopPlayback();
    }

    /** True while the cover is still attached and not disposed. */
    boolean isShowing() { return !disposed && cover.getParent() != null; }

    /** Starts, or continues, the welcome timer and the intro video from where they were paused. */
    void resume() {
        // The startedAt check keeps a second resume from posting a second reveal while the timer
        // is already running.
        if (disposed || startedAt >= 0) return;
        startedAt = SystemClock.uptimeMillis();
        cover.postDelayed(enterApp, remainingMs);
        if (!finished) intro.start();
    }

    /**
     * Stops the welcome timer and the intro video, keeping the time that is left.
     */
    void pause() {
        if (disposed || startedAt < 0) return;
        cover.removeCallbacks(enterApp);
        // Example: with 6500 ms left and a pause after 2000 ms, the next resume posts the reveal
        // 4500 ms out. Math.max keeps the value from going below zero.
        remainingMs = Math.max(0, remainingMs - (SystemClock.uptimeMillis() - startedAt));
        startedAt = -1;
        if (!finished) intro.pause();
    }

    /**
     * Unlike revealWeb, this leaves the web view's accessibility setting unchanged. Calling it
     * again only repeats the same removals.
     */
    void dispose() {
        cover.removeCallbacks(enterApp);
        disposed = true;
        intro.stopPlayback();
        if (cover.getParent() instanceof ViewGroup) ((ViewGroup) cover.getParent()).removeView(cover);
    }

    /**
     * Rounds to whole pixels. At density 2.625, dp(21) is 55.125, which gives 55.
     */
    private int dp(int value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("soulstar-entry", Context.MODE_PRIVATE);
    }

    /** Rounded metallic frame with a thin inner line; the corners outside it are filled with the background colour. */
    private static final class GoldFrame extends View {
        private final float radius;
        private final float stroke;
        private final float hairline;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF outline = new RectF();
        private final RectF inside = new RectF();
        private final Path corners = new Path();
        private LinearGradient metal;

        GoldFrame(Context context, float radius, float stroke, float hairline) {
            super(context);
            this.radius = radius;
            this.stroke = stroke;
            this.hairline = hairline;
        }

        @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            super.onSizeChanged(width, height, oldWidth, oldHeight);
            // A view no wider or taller than two strokes leaves metal null, and onDraw then draws
            // nothing.
            if (width <= stroke * 2f || height <= stroke * 2f) return;
            // A stroke is centred on its path, so insetting by half a stroke keeps the whole gold
            // line inside the view bounds.
            float center = stroke / 2f;
            outline.set(center, center, width - center, height - center);
            inside.set(outline);
            // The hairline sits a full stroke plus one hairline inside the outline, for example
            // 6+2 = 8 px at density 2.
            inside.inset(stroke + hairline, stroke + hairline);

            // The area between the view bounds and the rounded outline.
            corners.reset();
            // With even-odd filling, the rectangle minus the rounded outline leaves only the four
            // corner pieces. Filling them hides the video's square corners.
            corners.setFillType(Path.FillType.EVEN_ODD);
            corners.addRect(0, 0, width, height, Path.Direction.CW);
            corners.addRoundRect(outline, radius, radius, Path.Direction.CW);
            // The gradient runs along the diagonal and is rebuilt for each new size, so it always
            // spans the current bounds.
            metal = new LinearGradient(0, 0, width, height,
                new int[] {0xFF9B6A31, 0xFFFFE2A3, 0xFFB18449, 0xFFEFC77D},
                new float[] {0f, .27f, .66f, 1f}, Shader.TileMode.CLAMP);
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (metal == null) return;
            // The shared paint still holds the shader and style from the last draw, so they are
            // reset before the corners are filled with the cover colour.
            paint.setShader(null);
            paint.setColor(NIGHT);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawPath(corners, paint);

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(stroke);
            paint.setShader(metal);
            canvas.drawRoundRect(outline, radius, radius, paint);

            if (inside.width() <= 0 || inside.height() <= 0) return;
            paint.setShader(null);
            paint.setStrokeWidth(hairline);
            paint.setColor(0x8CFFDC9E);
            // The inner radius shrinks by the same distance as the inset, which keeps the curves
            // concentric. For example, 42-6-2 = 34 px at density 2; it never goes below zero.
            float innerRadius = Math.max(0, radius - stroke - hairline);
            canvas.drawRoundRect(inside, innerRadius, innerRadius, paint);
        }
    }
}
