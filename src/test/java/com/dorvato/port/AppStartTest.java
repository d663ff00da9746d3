/*
 * Launches MainActivity through Start with and without Start.vulkan(). Without it, a localized
 * dialog explains the lack and finishes the activity whether it is closed or cancelled. With it, a
 * full-screen surface and a label appear, and the game gets its language and then its start
 * arguments.
 */
package com.dorvato.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.dorvato.standin.Game;
import com.dorvato.standin.Start;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

/** The start without Vulkan 1.1 and with it. */
public class AppStartTest extends AppCase {

    @Test
    public void withoutVulkanADialogExplainsAndCloseFinishes() throws Exception {
        // No Start.vulkan() first, so the launch shows the dialog and never calls the game.
        Activity activity = Start.launch().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("This device does not support Vulkan 1.1, which the game needs to draw. "
                + "It needs Android 9 or newer and a GPU with Vulkan 1.1.", shadowOf(dialog).getMessage().toString());
        assertEquals("Close", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The finish that the click triggers runs through the main looper, so the looper is idled
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertTrue(Game.calls.isEmpty());
    }

    @Test
    @Config(qualifiers = "ru")
    public void withoutVulkanInRussianCancelFinishes() throws Exception {
        // The ru qualifier picks the Russian strings; cancelling the dialog finishes the activity
        // just as the button does.
        Activity activity = Start.launch().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Это устройство не поддерживает Vulkan 1.1"));
        assertEquals("Закрыть", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withVulkanTheGameStartsInAFullScreenView() throws Exception {
        Start.vulkan();
        Activity activity = Start.launch().get();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // Content holds one ViewGroup whose children are the game's SurfaceView at index 0 and the
        // fps TextView at index 1.
        ViewGroup layer = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(layer.getChildAt(0) instanceof SurfaceView);
        assertTrue(layer.getChildAt(1) instanceof TextView);

        assertEquals(List.of("en-US"), List.of(Game.calls("nativeLanguage").get(0)));
        Object[] start = Game.calls("nativeStart").get(0);
        // nativeStart gets the APK path, the files directory, a new .log file under external
        // files/runs, an empty string, and then 470, 320, the scale 2f and the rate 60.
        assertEquals(activity.getApplicationInfo().sourceDir, start[0]);
        assertEquals(activity.getFilesDir().getAbsolutePath(), start[1]);
        File log = new File((String) start[2]);
        assertEquals(new File(activity.getExternalFilesDir(null), "runs"), log.getParentFile());
        assertTrue(log.getParentFile().isDirectory() && log.getName().endsWith(".log"));
        assertEquals("", start[3]);
        assertEquals(List.of(470, 320, 2f, 60), List.of(start).subList(4, 8));
        // Language before the start, and the pads after it.
        assertEquals("nativeLanguage", Game.calls.get(0)[0]);
        assertEquals("nativeStart", Game.calls.get(1)[0]);
    }

    @Test
    public void aCleanBuildShowsTheBareView() throws Exception {
        // With game.clean set, the SurfaceView sits straight in content with no label layer, and
        // no runs directory for logs is made.
        System.setProperty("game.clean", "true");
        Start.vulkan();
        Activity activity = Start.launch().get();
        assertTrue(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0) instanceof SurfaceView);
        assertTrue(!new File(activity.getExternalFilesDir(null), "runs").exists());
    }
}
