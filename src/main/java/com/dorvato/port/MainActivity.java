package com.dorvato.port;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Hosts the game: checks for Vulkan, sets up a SurfaceView, passes paths, screen size, UI scale
 * and refresh rate to the native side, and forwards lifecycle, surface, touch, key and pad events
 * to it.
 */
public class MainActivity extends Activity implements SurfaceHolder.Callback {

    static { System.loadLibrary("inside"); }

    // Set once the first onCreate in this process has run; a later onCreate is a
    // recreated activity and only notes that it happened.
    private static boolean sStarted = false;
    // Set when the device lacks Vulkan 1.1; the activity then shows only a dialog
    // and every other callback stays out of the game.
    private boolean mUnsupported = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Returning here skips all window setup and every native call; mUnsupported, set inside
        // unsupported(), makes most later callbacks return early.
        if (!vulkanEnough()) { unsupported(); return; }

        // Nothing must put the display to sleep while the game runs.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The dispatcher exists only from API 33, so older devices must not reach this call; there
        // Back comes through dispatchKeyEvent.
        if (android.os.Build.VERSION.SDK_INT >= 33)
            // On API 33 and later Back arrives through this callback; hand it to the
            // game's own back.
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                MainActivity::nativeBack);

        if (android.os.Build.VERSION.SDK_INT >= 28)
            // Draw into the display cutout area on the short edges instead of
            // leaving it as a black strip.
            getWindow().getAttributes().layoutInDisplayCutoutMode =
                android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;

        // A SurfaceView gives us a Surface directly, which is handed to the native side.
        SurfaceView view = new SurfaceView(this);
        // The callback is added before the view is attached, so surfaceCreated cannot fire unseen.
        view.getHolder().addCallback(this);
        view.setOnTouchListener(new android.view.View.OnTouchListener() {
            // Returning true claims the gesture; without it, the MOVE and UP events after a DOWN
            // would not arrive.
            public boolean onTouch(android.view.View v, MotionEvent ev) { touch(ev); return true; }
        });
        Report.view(view);

        // A clean build shows the bare view; otherwise an FPS counter sits on top of it.
        if (nativeClean()) {
            setContentView(view);
        } else {
            setContentView(withCounter(view));
        }

        hideBars();

        // Where this run is written: each run gets its own timestamped file in the
        // "runs" directory of external storage.
        File runs = new File(getExternalFilesDir(null), "runs");
        // Locale.US keeps the digits ASCII whatever the device locale; two runs started within the
        // same second get the same name.
        String stamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(new Date());
        File crumb;
        if (sStarted) {
            // onCreate ran before in this process and is running again because the
            // activity was recreated.
            Report.note("onCreate again: the activity was recreated (state " + (savedInstanceState != null) + ")");
            // A recreated activity gets a fresh stamp, so nativeStart receives a different path
            // than on the first run.
            crumb = new File(runs, stamp + ".log");
        } else if (nativeTest()) {
            // A test build starts the recorder, which picks the file itself.
            crumb = Report.start(this, stamp);
        } else {
            // No recorder; a non-clean build still makes sure the directory exists.
            if (!nativeClean()) runs.mkdirs();
            crumb = new File(runs, stamp + ".log");
        }
        // Set only after the branch, so the first onCreate takes the test or plain branch.
        sStarted = true;

        // size[1], the short side, serves as both the screen height and the input to the UI scale.
        int[] size = screenPixels();
        // Tell the game the device language before it starts.
        nativeLanguage(java.util.Locale.getDefault().toLanguageTag());
        // Arguments follow nativeStart's order: APK path, internal files directory, run log path,
        // an empty assets directory, landscape width and height, UI scale and refresh rate in Hz.
        nativeStart(getApplicationInfo().sourceDir,
                    getFilesDir().getAbsolutePath(),
                    crumb.getAbsolutePath(),
                    "",
                    size[0], size[1], scaleFor(size[1]), refreshRate());
        Pads.init(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Report.note("onStart");
    }

    /**
     * Layers a half-transparent black label (alpha 0x80) at the top centre over the game view.
     * Padding is in raw pixels, text size in sp.
     */
    private View withCounter(SurfaceView view) {
        FrameLayout layout = new FrameLayout(this);
        layout.addView(view);

        TextView counter = new TextView(this);
        counter.setTextColor(0xFFFFFFFF);
        counter.setBackgroundColor(0x80000000);
        counter.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        counter.setPadding(16, 4, 16, 4);
        layout.addView(counter, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                android.view.Gravity.TOP | android.view.Gravity.CENTER_HORIZONTAL));

        // Refresh the counter text twice a second.
        final Handler handler = new Handler(Looper.getMainLooper());
        // The runnable reposts itself every 500 ms until the activity is destroyed; a null text
        // shows as empty.
        handler.post(new Runnable() {
            public void run() {
                if (isDestroyed()) return;
                String fps = nativeFpsText();
                counter.setText(fps == null ? "" : fps);
                handler.postDelayed(this, 500);
            }
        });
        return layout;
    }

    private int[] screenPixels() {
        // Landscape: the long side is the width, the short side the height.
        DisplayMetrics m = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(m);
        // getRealMetrics includes the bar areas, which matches the fullscreen window. A 1080x2400
        // portrait reading gives {2400, 1080}.
        return new int[]{ Math.max(m.widthPixels, m.heightPixels), Math.min(m.widthPixels, m.heightPixels) };
    }

    // The UI scale is the screen height in units of 414 pixels, rounded to a whole
    // number and kept between 2 and 4.
    static float scaleFor(int height) {
        // Height 720 gives 1.74, so 2; 1080 gives 2.61, so 3; 1440 gives 3.48, so 3; 2160 gives
        // 5.22, clamped to 4.
        return Math.max(2, Math.min(4, Math.round(height / 414f)));
    }

    // The highest rate the panel offers at the current resolution: getRefreshRate alone
    // reports the rate of whatever mode is active right now.
    private int refreshRate() {
        Display d = getWindowManager().getDefaultDisplay();
        float rate = d.getRefreshRate();
        Display.Mode current = d.getMode();
        // Only modes with the current physical resolution count. Active at 60 with a 120 Hz mode
        // of the same size gives 120. The result is never below the current rate.
        for (Display.Mode m : d.getSupportedModes())
            if (m.getPhysicalWidth() == current.getPhysicalWidth()
             && m.getPhysicalHeight() == current.getPhysicalHeight())
                rate = Math.max(rate, m.getRefreshRate());
        return Math.round(rate);
    }

    // ── touch input ──────────────────────────────────────────────────────────────

    private static void touch(MotionEvent e) {
        // The masked action drops the pointer index bits, so POINTER_DOWN and POINTER_UP match
        // their cases. Codes sent: 0 down, 1 move, 2 up, 3 cancel; other actions such as hover are
        // ignored.
        int action = e.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                int i = e.getActionIndex();
                nativeTouch(0, e.getPointerId(i), e.getX(i), e.getY(i), e.getPressure(i));
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP: {
                int i = e.getActionIndex();
                nativeTouch(2, e.getPointerId(i), e.getX(i), e.getY(i), e.getPressure(i));
                break;
            }
            case MotionEvent.ACTION_MOVE:
                // A MOVE carries every pointer still down, so each one is reported.
                for (int i = 0; i < e.getPointerCount(); i++)
                    nativeTouch(1, e.getPointerId(i), e.getX(i), e.getY(i), e.getPressure(i));
                break;
            case MotionEvent.ACTION_CANCEL:
                // The whole gesture was taken away; cancel every pointer.
                for (int i = 0; i < e.getPointerCount(); i++)
                    nativeTouch(3, e.getPointerId(i), e.getX(i), e.getY(i), e.getPressure(i));
                break;
        }
    }

    // ── Surface lifecycle ────────────────────────────────────────────────────────

    @Override public void surfaceCreated(SurfaceHolder holder) {
        Report.note("surfaceCreated " + holder.getSurfaceFrame());
        // Only creation and destruction reach the native side; size changes are just logged.
        nativeSurface(holder.getSurface());
    }
    @Override public void surfaceChanged(SurfaceHolder holder, int fmt, int w, int h) {
        Report.note("surfaceChanged " + w + "x" + h + " format " + fmt);
    }
    @Override public void surfaceDestroyed(SurfaceHolder holder) {
        Report.note("surfaceDestroyed");
        // The game must let go of this surface before it disappears.
        nativeSurface(null);
        Report.note("surfaceDestroyed: the layer let go");
    }

    // ── lifecycle ────────────────────────────────────────────────────────────────

    private boolean vulkanEnough() {
        android.content.pm.PackageManager pm = getPackageManager();
        return pm.hasSystemFeature(android.content.pm.PackageManager.FEATURE_VULKAN_HARDWARE_VERSION,
                                   4198400);   // 0x401000 == VK_MAKE_API_VERSION(0,1,1,0): level 1.1
    }

    // Without Vulkan 1.1 the game cannot draw, so explain that in a dialog and close.
    private void unsupported() {
        mUnsupported = true;
        // Only Russian has its own text; every other language sees English.
        boolean ru = "ru".equals(Locale.getDefault().getLanguage());
        new AlertDialog.Builder(this)
            .setTitle("INSIDE")
            .setMessage(ru
                ? "Это устройство не поддерживает Vulkan 1.1, без которого игра не может рисовать. Нужен Android 9 или новее и видеочип с Vulkan 1.1."
                : "This device does not support Vulkan 1.1, which the game needs to draw. It needs Android 9 or newer and a GPU with Vulkan 1.1.")
            .setPositiveButton(ru ? "Закрыть" : "Close", (d, w) -> finish())
            .setOnCancelListener(d -> finish())
            .show();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (mUnsupported) return;
        Report.note("focus " + hasFocus);
        // System bars can come back while another window holds focus, so they are hidden again
        // each time focus returns.
        if (hasFocus) hideBars();
        else
            // Losing focus releases whatever pad input was held.
            Pads.release();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        if (mUnsupported) return super.dispatchKeyEvent(e);
        Report.key(this, e);
        // Whether the key came from a gamepad or a joystick.
        boolean pad = (e.getSource() & android.view.InputDevice.SOURCE_GAMEPAD)
                      == android.view.InputDevice.SOURCE_GAMEPAD
                   || (e.getSource() & android.view.InputDevice.SOURCE_JOYSTICK)
                      == android.view.InputDevice.SOURCE_JOYSTICK;
        // pad compares whole masks: the gamepad source shares its class bit with keyboards, so a
        // nonzero test alone would count keyboards as pads. A pad's Back goes on to Pads.key.
        if (e.getKeyCode() == KeyEvent.KEYCODE_BACK && !pad) {
            // A Back that is not from a pad belongs to the game. Only act on the first
            // ACTION_DOWN so one press is one back.
            if (e.getAction() == KeyEvent.ACTION_DOWN && e.getRepeatCount() == 0)
                nativeBack();
            // Both down and up are consumed, so the system never acts on a non-pad Back itself.
            return true;
        }
        if (Pads.key(e)) return true;
        return super.dispatchKeyEvent(e);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent e) {
        if (mUnsupported) return super.onGenericMotionEvent(e);
        return Pads.motion(e) || super.onGenericMotionEvent(e);
    }

    @Override
    public void onBackPressed() {
        // Back is otherwise handled in dispatchKeyEvent or by the callback registered
        // on API 33+; only the unsupported dialog closes the app here.
        if (mUnsupported) { finish(); return; }
    }

    // Fullscreen and auto-hide the bars, so the game owns the entire visible rectangle.
    private void hideBars() {
        if (android.os.Build.VERSION.SDK_INT >= 30) {
            getWindow().setDecorFitsSystemWindows(false);
            android.view.WindowInsetsController ic = getWindow().getInsetsController();
            // The controller can be null; then the bars are left as they are.
            if (ic != null) {
                ic.hide(android.view.WindowInsets.Type.systemBars());
                ic.setSystemBarsBehavior(android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            //noinspection deprecation
            getWindow().getDecorView().setSystemUiVisibility(
                    android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
                    | android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        if (mUnsupported) return;
        // Levels: RUNNING_LOW 10, RUNNING_CRITICAL 15, MODERATE 60, COMPLETE 80. RUNNING_MODERATE
        // 5, UI_HIDDEN 20 and BACKGROUND 40 send no warning.
        Report.note("onTrimMemory " + level);
        // Memory is running low while in the foreground, or the process is in the
        // background at moderate pressure or worse.
        if (level == TRIM_MEMORY_RUNNING_LOW || level == TRIM_MEMORY_RUNNING_CRITICAL ||
            level >= TRIM_MEMORY_MODERATE)
            nativeMemoryWarning();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Report.note("onLowMemory");
        if (!mUnsupported) nativeMemoryWarning();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mUnsupported) return;
        Report.note("onPause");
        Pads.pause(this);
        // Pads pause before the game and resume after it, so the two calls nest.
        nativeLifecycle(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mUnsupported) return;
        Report.note("onResume");
        nativeLifecycle(false);
        Pads.resume(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Report.note("onStop");
        // The recorder stops on every onStop, also in the unsupported state.
        Report.stop();
    }

    @Override
    protected void onDestroy() {
        // Logged before super so the note comes before the teardown.
        Report.note("onDestroy (finishing " + isFinishing() + ")");
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Report.note("configuration " + newConfig);
    }

    // ── native bridge ────────────────────────────────────────────────────────────
    static native void nativeStart(String apkPath, String filesDir, String crumbPath, String assetsDir, int screenW, int screenH, float uiScale, int displayRateHz);
    static native void nativeSurface(Surface surface);
    static native void nativeTouch(int action, int pointerId, float x, float y, float pressure);
    static native void nativeCall(boolean ringing);
    static native void nativeLifecycle(boolean paused);
    static native void nativeScreen(int screenW, int screenH, float uiScale, int displayRateHz);
    static native boolean nativeClean();
    static native void nativeBack();
    static native boolean nativeTest();
    static native void nativeMemoryWarning();
    static native String nativeFpsText();
    static native void nativeLanguage(String tag);
}
