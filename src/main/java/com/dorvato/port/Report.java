package com.dorvato.port;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.SharedPreferences;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.os.StatFs;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Date;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The testers' report. {@link #start} opens a folder for this start and writes into it the device, logcat, the ends of earlier
    starts and any Java exception nothing caught; {@link #stop} packs the folder into its zip.

    {@code log.txt} collects the story of the report; the rest of the folder is the raw evidence: logcat, the exit reasons Android
    kept for earlier starts, and screen copies of frames taken with the volume keys. */
final class Report
{

  private static final String TAG = "inside";
  private static final int RUNS_KEPT = 8;

  /** The report's own thread, for writing, packing and running logcat. */
  private static Handler sHandler;

  private static boolean sOn;
  private static String sStamp;
  private static File sRoot;
  private static File sDir;
  private static File sZips;
  private static long sLastVolumeUp;
  private static long sLastVolumeDown;
  private static SurfaceView sView;
  private static int sScreens;

  private Report()
  {
  }

  static boolean on()
  { return sOn; }

  static void view(SurfaceView pView)
  { sView = pView; }

  static File start(Activity pContext, String pStamp)
  {
    sOn = true;
    sStamp = pStamp;
    sRoot = new File(pContext.getExternalFilesDir(null), "INSIDE-test");
    sDir = new File(sRoot, pStamp);
    sDir.mkdirs();
    sZips = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "INSIDE Test");
    // Before Android 11, or when the Downloads folder cannot be made, zips go next to the folders.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || (!sZips.isDirectory() && !sZips.mkdirs()))
      sZips = sRoot;
    // Old folders that already have a zip go.
    dropOld();

    // One thread for all report work, so tasks run one at a time, in the order they were posted.
    HandlerThread vThread = new HandlerThread("inside-report");
    vThread.start();
    sHandler = new Handler(vThread.getLooper());

    // The native side takes the folder from the environment.
    try
    {
      android.system.Os.setenv("INSIDE_TEST", "1", true);
      android.system.Os.setenv("INSIDE_LOGDIR", sDir.getAbsolutePath(), true);
      // A crash test, once, when the flag file is there; the flag file is used up.
      File vCrashTest = new File(pContext.getExternalFilesDir(null), "crash-test");
      // The environment flag is set only when the delete succeeded, so one flag file gives at most
      // one crash test.
      if (vCrashTest.isFile() && vCrashTest.delete())
        android.system.Os.setenv("INSIDE_CRASH_TEST", "1", true);
    }
    catch (Exception pEx)
    { Log.w(TAG, "report: setenv", pEx); }

    // folderOf reads the first word as the pid; the stamp after it is not parsed. This file is
    // overwritten, not appended.
    write(new File(sDir, "pid.txt"), android.os.Process.myPid() + " " + pStamp + "\n", false);
    File vLog = new File(sDir, "log.txt");

    // The device, at the head of log.txt.
    StringBuilder vDevice = new StringBuilder();
    // On failure the part already gathered is kept, followed by the error.
    try { device(pContext, vDevice); }
    catch (Throwable pEx) { vDevice.append("\n(the device report broke off: ").append(pEx).append(")\n"); }
    // With append off, any earlier log.txt in this folder is cut, and the device block comes
    // first.
    write(vLog, vDevice.toString(), false);

    // A Java exception nothing catches is written, then handed on to the previous handler.
    final Thread.UncaughtExceptionHandler vPrevious = Thread.getDefaultUncaughtExceptionHandler();
    // The handler runs on the crashing thread and writes synchronously. The previous handler is
    // called last, so both files are on disk before it runs.
    Thread.setDefaultUncaughtExceptionHandler((pThread, pEx) ->
    {
      StringWriter vTrace = new StringWriter();
      pEx.printStackTrace(new PrintWriter(vTrace));
      String vText = "===== Java: an exception nothing caught, thread " + pThread.getName() + " =====\n" + vTrace + "\n";
      // In its own file, and also in log.txt, because that is the story of the report.
      write(new File(sDir, "java-crash.txt"), vText);
      // log.txt is appended to, and the blank line sets the trace apart.
      write(vLog, "\n" + vText);
      if (vPrevious != null)
        vPrevious.uncaughtException(pThread, pEx);
    });

    String vPid = String.valueOf(android.os.Process.myPid());
    // What logcat already holds, from the main and system buffers and from the crash buffer; then a logcat of this process
    // that keeps writing into the folder.
    sHandler.post(() ->
    {
      // -d dumps what is held and exits. run gives it 8 seconds before destroying it.
      run(new File(sDir, "logcat-before.txt"), "logcat", "-d", "-v", "threadtime", "-b", "main,system");
      run(new File(sDir, "logcat-crash-before.txt"), "logcat", "-d", "-v", "threadtime", "-b", "crash");
      try
      { Runtime.getRuntime().exec(new String[] { "logcat", "-v", "threadtime", "-b", "main,system,crash", "--pid=" + vPid,
                                                 "-f", new File(sDir, "logcat.txt").getAbsolutePath(), "inside:S", "*:V" }); }
      catch (IOException pEx)
      { Log.w(TAG, "report: no logcat", pEx); }
    });

    // How the earlier starts ended, as Android recorded it.
    sHandler.post(() -> earlierEnds(pContext, vLog));

    return vLog;
  }

  static void stop()
  {
    // This is posted behind every task already queued, so pending PNG writes and earlier packing
    // finish before this folder is zipped. Before start there is no handler, and nothing happens.
    if (sHandler != null)
      sHandler.post(() -> pack(sDir));
  }

  /** A line for the report, through the native side; to logcat when that fails. */
  static void note(String pMessage)
  {
    // Before start, notes are dropped. Throwable is caught because nativeNote throws when the
    // native library is not loaded.
    if (!sOn)
      return;
    try
    { nativeNote(pMessage); }
    catch (Throwable pEx)
    { Log.w(TAG, "report: " + pMessage); }
  }

  /** Two presses of a volume key inside 700 ms: volume up twice switches the native sync mode, volume down twice copies the
      frame shown into the report. */
  static void key(Activity pContext, KeyEvent pEvent)
  {
    // Only the first down event of a press counts; auto-repeat cannot make a pair.
    if (!sOn || pEvent.getAction() != KeyEvent.ACTION_DOWN || pEvent.getRepeatCount() != 0)
      return;
    long vNow = SystemClock.uptimeMillis();
    if (pEvent.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP)
    {
      // Presses at 1000 and 1500 ms fire. The mark is reset to 0, so a third press at 1900 ms
      // starts a new pair instead of firing again.
      if (vNow - sLastVolumeUp < 700)
      {
        sLastVolumeUp = 0;
        int vMode = nativeSyncMode();
        Toast.makeText(pContext, "Режим " + vMode + (vMode == 0 ? " (как было)" : ""), Toast.LENGTH_SHORT).show();
      }
      else
        sLastVolumeUp = vNow;
    }
    else if (pEvent.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN)
    {
      if (vNow - sLastVolumeDown < 700)
      {
        sLastVolumeDown = 0;
        screenCopy();
        Toast.makeText(pContext, "Снимок кадра записан в отчёт", Toast.LENGTH_SHORT).show();
      }
      else
        sLastVolumeDown = vNow;
    }
  }

  /** The frame shown, to the report as a PNG, through PixelCopy on the view. Asynchronous; the native side is told in any case. */
  private static void screenCopy()
  {
    Rect vFrame = sView != null ? sView.getHolder().getSurfaceFrame() : null;
    if (vFrame == null || vFrame.width() <= 0 || vFrame.height() <= 0)
    {
      note("screen copy: no surface");
      nativeCapture();
      return;
    }
    // Numbers start at 1 and are taken before the copy, so a failed copy leaves a gap in the file
    // names.
    final int vNumber = ++sScreens;
    // The surface's own size: PixelCopy copies pixel for pixel.
    final Bitmap vBitmap = Bitmap.createBitmap(vFrame.width(), vFrame.height(), Bitmap.Config.ARGB_8888);
    try
    {
      // The callback runs on the report thread. nativeCapture is called exactly once on every
      // path: here, or in the no-surface or exception branch.
      PixelCopy.request(sView, vBitmap, (pResult) ->
      {
        nativeCapture();
        File vFile = new File(sDir, "screen-" + vNumber + ".png");
        note("screen copy " + vNumber + ": " + vBitmap.getWidth() + "x" + vBitmap.getHeight() + ", result " + pResult
             + " -> " + vFile.getName());
        // The bitmap is recycled on failure here; on success it is recycled after the PNG is
        // written.
        if (pResult != PixelCopy.SUCCESS)
        { vBitmap.recycle(); return; }
        // The PNG is written in a task of its own on the report's thread.
        sHandler.post(() ->
        {
          try (OutputStream vOut = new FileOutputStream(vFile))
          {
            vBitmap.compress(Bitmap.CompressFormat.PNG, 100, vOut);
          }
          catch (IOException pEx)
          { note("screen copy " + vNumber + ": " + pEx); }
          vBitmap.recycle();
        });
      }, sHandler);
    }
    catch (RuntimeException pEx)
    {
      note("screen copy: " + pEx);
      nativeCapture();
    }
  }

  /** How the earlier starts ended, as Android recorded it (from Android 11 on). Each end not read before goes into the report and,
      as a file, into the folder of that start, with its trace when there is one; that folder is packed again. The newest end read
      is remembered. Then every other folder whose zip is missing or older than its files is packed. */
  private static void earlierEnds(Activity pContext, File pLog)
  {
    StringBuilder vWords = new StringBuilder();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
    {
      try
      {
        SharedPreferences vMemory = pContext.getSharedPreferences("report", Activity.MODE_PRIVATE);
        // exit_seen is the newest end timestamp already reported. At 0, on the first start, every
        // end returned is taken.
        long vSeen = vMemory.getLong("exit_seen", 0);
        long vNewest = vSeen;
        int vCount = 0;
        ActivityManager vManager = (ActivityManager) pContext.getSystemService(Activity.ACTIVITY_SERVICE);
        // A null package means this app, and pid 0 means every pid. At most 16 ends come back.
        for (ApplicationExitInfo vInfo : vManager.getHistoricalProcessExitReasons(null, 0, 16))
        {
          if (vInfo.getTimestamp() <= vSeen)
            continue;
          // The mark moves on even if writing the files fails, so an end is reported at most once.
          vNewest = Math.max(vNewest, vInfo.getTimestamp());
          vCount++;
          String vLine = exitText(vInfo);
          vWords.append(vLine);
          // No folder of that pid: it was dropped, or its pid.txt is unreadable. The end goes into
          // this start's folder.
          File vFolder = folderOf(vInfo.getPid());
          if (vFolder == null)
            vFolder = sDir;
          File vBase = new File(vFolder, "android-exit-" + vInfo.getPid() + "-" + vInfo.getTimestamp());
          write(new File(vFolder, vBase.getName() + ".txt"), vLine, false);
          // The trace Android kept with the end, if any: an ANR's goes into "-anr.txt", any other into ".trace".
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
          {
            try (InputStream vTrace = vInfo.getTraceInputStream())
            {
              if (vTrace != null)
              {
                File vFile = new File(vFolder,
                  vBase.getName() + (vInfo.getReason() == ApplicationExitInfo.REASON_ANR ? "-anr.txt" : ".trace"));
                copy(vTrace, vFile);
                vWords.append("  trace: ").append(vFile.getName()).append(", ").append(vFile.length()).append(" bytes\n");
              }
            }
            catch (Exception pEx)
            { vWords.append("  trace: ").append(pEx).append('\n'); }
          }
          // The earlier start's folder has new files: its zip is made again.
          if (vFolder != sDir && !vFolder.equals(sDir))
            pack(vFolder);
        }
        // apply writes in the background and does not wait for the disk.
        vMemory.edit().putLong("exit_seen", vNewest).apply();
        if (vCount == 0)
          vWords.append("android: no new ends of earlier starts\n");
      }
      catch (Throwable pEx)
      { vWords.append("android: the exit reasons cannot be read: ").append(pEx).append('\n'); }
    }
    else
      vWords.append("android: no exit reasons before Android 11\n");
    note("earlier starts:\n" + vWords);
    write(new File(sDir, "android-earlier.txt"), vWords.toString(), false);
    // Every other folder gets a zip when it has none, or when its files are newer than its zip.
    File[] vAll = sRoot.listFiles();
    if (vAll != null)
      for (File vFolder : vAll)
        if (vFolder.isDirectory() && !vFolder.equals(sDir))
        {
          File vZip = zipOf(vFolder);
          if (!vZip.isFile() || vZip.lastModified() < newestIn(vFolder))
            pack(vFolder);
        }
  }

  private static String exitText(ApplicationExitInfo pInfo)
  {
    // The index is ApplicationExitInfo's REASON_ value, from 0 up to 16, so the entries must stay
    // in that order. A reason past the end is printed as its number.
    String[] vReasons = {"unknown", "exit self", "signaled", "low memory", "crash (Java)", "crash (native)", "ANR",
                         "initialisation failure", "permission change", "excessive resource usage", "user requested",
                         "user stopped", "dependency died", "other", "freezer", "package state change", "package updated"};
    int vReason = pInfo.getReason();
    StringBuilder vWord = new StringBuilder("android: an earlier start (pid ").append(pInfo.getPid())
      .append(", ").append(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US).format(new Date(pInfo.getTimestamp())))
      .append(") ended: ").append(vReason >= 0 && vReason < vReasons.length ? vReasons[vReason] : "reason " + vReason)
      .append(", status ").append(pInfo.getStatus()).append(", importance ").append(pInfo.getImportance())
      .append(", pss ").append(pInfo.getPss() >> 10).append(" MB, rss ").append(pInfo.getRss() >> 10).append(" MB");
    if (pInfo.getDescription() != null)
      vWord.append(", \"").append(pInfo.getDescription()).append('"');
    return vWord.append('\n').toString();
  }

  /** The folder of the start with this pid, read from its pid.txt; among several, the one with the greatest name. */
  private static File folderOf(int pPid)
  {
    File[] vAll = sRoot.listFiles();
    if (vAll == null)
      return null;
    File vFolder = null;
    for (File vTry : vAll)
    {
      File vPid = new File(vTry, "pid.txt");
      if (!vPid.isFile())
        continue;
      try
      {
        // Only the first word counts, so the pid must stay the first token of pid.txt.
        int vTheir = Integer.parseInt(read(vPid).trim().split(" ")[0]);
        // Pids come back, so several folders may match. The greatest name wins, which is the
        // newest while stamps sort by age.
        if (vTheir == pPid && (vFolder == null || vTry.getName().compareTo(vFolder.getName()) > 0))
          vFolder = vTry;
      }
      catch (Exception pEx)
      { /* an unreadable pid.txt */ }
    }
    return vFolder;
  }

  /** The newest RUNS_KEPT folders stay; older ones go once they have a zip. */
  private static void dropOld()
  {
    File[] vDirs = sRoot.listFiles((pFile) -> pFile.isDirectory());
    if (vDirs != null && vDirs.length > RUNS_KEPT)
    {
      // Files sort by path, and all of these share sRoot, so this is name order. The oldest come
      // first only while the stamps sort by name the way they do by age. Otherwise newer folders
      // are the ones dropped.
      Arrays.sort(vDirs);
      // Only folders that already have a zip go. With 11 folders, the 3 first are candidates, and
      // any of them without a zip stays, so more than RUNS_KEPT can remain.
      for (int i = 0; i < vDirs.length - RUNS_KEPT; i++)
        if (zipOf(vDirs[i]).isFile())
          delete(vDirs[i]);
    }
  }

  private static void delete(File pFile)
  {
    File[] vKids = pFile.listFiles();
    if (vKids != null)
      for (File vKid : vKids)
        delete(vKid);
    pFile.delete();
  }

  /** Where a folder's zip lives: in the shared Downloads folder when it can be used, otherwise next to the folders. */
  private static File zipOf(File pDir)
  {
    // Characters outside letters, digits, dot, underscore and dash become '_': "Pixel 7" gives
    // "Pixel_7". A null model becomes "phone".
    return new File(sZips, "INSIDE-report-" + (Build.MODEL == null ? "phone" : Build.MODEL.replaceAll("[^A-Za-z0-9._-]", "_"))
                           + "-" + pDir.getName() + ".zip");
  }

  /** The time of the last write in a folder: a zip written later than this needs no repacking. */
  private static long newestIn(File pDir)
  {
    long vNewest = pDir.lastModified();
    File[] vKids = pDir.listFiles();
    if (vKids != null)
      for (File vKid : vKids)
        vNewest = Math.max(vNewest, vKid.isDirectory() ? newestIn(vKid) : vKid.lastModified());
    return vNewest;
  }

  /** Packs a folder into its zip, through a ".part" file that replaces the zip when done. Synchronized: several may call at once. */
  private static synchronized void pack(File pDir)
  {
    File vZip = zipOf(pDir);
    File vTemp = new File(vZip.getPath() + ".part");
    try (ZipOutputStream vZipStream = new ZipOutputStream(new FileOutputStream(vTemp)))
    {
      // Every entry is prefixed with the folder name, so unpacking gives back the folder.
      add(vZipStream, pDir, pDir.getName() + "/");
    }
    catch (IOException pEx)
    {
      // The previous zip, if any, stays.
      Log.w(TAG, "report: cannot pack " + pDir, pEx);
      vTemp.delete();
      return;
    }
    // Between this delete and the rename there is no zip. If the rename fails, the .part file
    // stays.
    vZip.delete();
    if (!vTemp.renameTo(vZip))
      Log.w(TAG, "report: cannot name " + vZip);
  }

  private static void add(ZipOutputStream pZip, File pDir, String pPath) throws IOException
  {
    File[] vKids = pDir.listFiles();
    if (vKids == null)
      return;
    // Files before folders, log.txt first, the rest by name.
    Arrays.sort(vKids, (pFirst, pSecond) -> (pFirst.isDirectory() != pSecond.isDirectory()) ? (pFirst.isDirectory() ? 1 : -1)
      : (pFirst.getName().equals("log.txt") ? -1 : pSecond.getName().equals("log.txt") ? 1 : pFirst.getName().compareTo(pSecond.getName())));
    byte[] vBuffer = new byte[65536];
    for (File vKid : vKids)
    {
      if (vKid.isDirectory())
        add(pZip, vKid, pPath + vKid.getName() + "/");
      else
      {
        // Screen copies are already compressed.
        pZip.setLevel(vKid.getName().endsWith(".png") ? Deflater.BEST_SPEED : 6);
        pZip.putNextEntry(new ZipEntry(pPath + vKid.getName()));
        try (InputStream vIn = new FileInputStream(vKid))
        {
          for (long vLeft = vKid.length(); vLeft > 0; )
          {
            int vRead = vIn.read(vBuffer, 0, (int) Math.min(vBuffer.length, vLeft));
            // read returns -1 at end of file, and the loop stops there.
            if (vRead <= 0)
              break;
            pZip.write(vBuffer, 0, vRead);
            vLeft -= vRead;
          }
        }
        pZip.closeEntry();
      }
    }
  }

  //----------------------------------------------------------------------------------------------------------------------------------
  // The device's passport.

  private static void device(Activity pContext, StringBuilder pWords)
  {
    pWords.append("INSIDE (Android port) - the testers' build: one start's report\n");
    pWords.append("time         ").append(new Date()).append('\n');
    pWords.append("folder       ").append(sDir).append('\n');

    try
    {
      PackageInfo vPackage = pContext.getPackageManager().getPackageInfo(pContext.getPackageName(), 0);
      File vApk = new File(pContext.getApplicationInfo().sourceDir);
      // The APK size is shifted by 20, giving whole MB.
      pWords.append("app          ").append(vPackage.versionName).append(" (").append(vPackage.versionCode).append("), test build; APK ")
        .append(vApk.length() >> 20).append(" MB, target SDK ").append(pContext.getApplicationInfo().targetSdkVersion)
        .append(", installed ").append(new Date(vPackage.firstInstallTime)).append(", updated ").append(new Date(vPackage.lastUpdateTime)).append('\n');
      pWords.append("libraries    ").append(pContext.getApplicationInfo().nativeLibraryDir).append('\n');
    }
    catch (Exception pEx)
    { pWords.append("app          ?\n"); }

    pWords.append("device       ").append(Build.MANUFACTURER).append(" / ").append(Build.BRAND).append(' ').append(Build.MODEL)
      .append(" (device ").append(Build.DEVICE).append(", product ").append(Build.PRODUCT)
      .append(", board ").append(Build.BOARD).append(", hardware ").append(Build.HARDWARE).append(")\n");
    if (Build.VERSION.SDK_INT >= 31)
      pWords.append("soc          ").append(Build.SOC_MANUFACTURER).append(' ').append(Build.SOC_MODEL).append('\n');
    pWords.append("android      ").append(Build.VERSION.RELEASE).append(" (API ").append(Build.VERSION.SDK_INT)
      .append(", patch " + Build.VERSION.SECURITY_PATCH).append("), build ").append(Build.DISPLAY)
      .append(", incremental ").append(Build.VERSION.INCREMENTAL).append('\n');
    pWords.append("fingerprint  ").append(Build.FINGERPRINT).append('\n');
    pWords.append("abis         ").append(String.join(",", Build.SUPPORTED_ABIS)).append('\n');
    pWords.append("kernel       ").append(System.getProperty("os.version")).append('\n');

    try { pWords.append("page size    ").append(android.system.Os.sysconf(android.system.OsConstants._SC_PAGESIZE)).append(" bytes\n"); }
    catch (Throwable pEx) {}
    pWords.append("cpu          ").append(Runtime.getRuntime().availableProcessors()).append(" cores; max kHz");
    // It stops at the first core with no max frequency file, so cores after a gap are not listed.
    for (int i = 0; i < 16; i++)
    {
      String vMax = firstLine("/sys/devices/system/cpu/cpu" + i + "/cpufreq/cpuinfo_max_freq");
      if (vMax.isEmpty())
        break;
      pWords.append(' ').append(vMax);
    }
    pWords.append("; ").append(grep("/proc/cpuinfo", "Hardware")).append('\n');

    ActivityManager vManager = (ActivityManager) pContext.getSystemService(Activity.ACTIVITY_SERVICE);
    ActivityManager.MemoryInfo vMemory = new ActivityManager.MemoryInfo();
    vManager.getMemoryInfo(vMemory);
    pWords.append("memory       total ").append(vMemory.totalMem >> 20).append(" MB, available ").append(vMemory.availMem >> 20)
      .append(" MB, low-memory threshold ").append(vMemory.threshold >> 20).append(" MB, low now ").append(vMemory.lowMemory)
      .append("; low-RAM device ").append(vManager.isLowRamDevice())
      .append(", memory class ").append(vManager.getMemoryClass()).append("/").append(vManager.getLargeMemoryClass()).append(" MB\n");
    pWords.append("meminfo      ").append(grep("/proc/meminfo", "MemTotal")).append("; ").append(grep("/proc/meminfo", "MemAvailable"))
      .append("; ").append(grep("/proc/meminfo", "SwapTotal")).append("; ").append(grep("/proc/meminfo", "SwapFree")).append('\n');

    try
    {
      StatFs vShared = new StatFs(Environment.getExternalStorageDirectory().getPath());
      StatFs vInner = new StatFs(pContext.getFilesDir().getPath());
      pWords.append("storage      shared free ").append(vShared.getAvailableBytes() >> 20)
        .append(" MB, internal free ").append(vInner.getAvailableBytes() >> 20).append(" MB\n");
    }
    catch (Exception pEx)
    { /* StatFs by a path that is not there throws */ }

    Display vDisplay = pContext.getWindowManager().getDefaultDisplay();
    DisplayMetrics vMetrics = new DisplayMetrics();
    vDisplay.getRealMetrics(vMetrics);
    pWords.append("screen       ").append(vMetrics.widthPixels).append('x').append(vMetrics.heightPixels)
      .append(", ").append(vMetrics.densityDpi).append(" dpi (x ").append(vMetrics.xdpi).append(", y ").append(vMetrics.ydpi)
      .append("), density ").append(vMetrics.density).append(", ").append(vDisplay.getRefreshRate()).append(" Hz, rotation ")
      .append(vDisplay.getRotation()).append('\n');
    Display.Mode vMode = vDisplay.getMode();
    pWords.append("modes        ");
    for (Display.Mode vPossible : vDisplay.getSupportedModes())
      pWords.append(vPossible.getModeId() == vMode.getModeId() ? "*" : "").append(vPossible.getPhysicalWidth()).append('x')
        .append(vPossible.getPhysicalHeight()).append('@').append(Math.round(vPossible.getRefreshRate())).append(' ');
    pWords.append('\n');

    Display.HdrCapabilities vHdr = vDisplay.getHdrCapabilities();
    if (vHdr != null)
      pWords.append("hdr          types ").append(Arrays.toString(vHdr.getSupportedHdrTypes())).append('\n');
    pWords.append("wide colour  ").append(vDisplay.isWideColorGamut()).append('\n');

    // Vulkan as the system names it: the API version (major.minor.patch), the hardware level, the compute level and the dEQP level;
    // then the GLES version the device reports.
    PackageManager vPackages = pContext.getPackageManager();
    pWords.append("vulkan      ");
    for (FeatureInfo vFeature : vPackages.getSystemAvailableFeatures())
    {
      if (vFeature.name == null) continue;
      if ("android.hardware.vulkan.version".equals(vFeature.name))
        pWords.append(" version ").append(vFeature.version >> 22).append('.').append((vFeature.version >> 12) & 0x3FF)
          .append('.').append(vFeature.version & 0xFFF).append(";");
      else if ("android.hardware.vulkan.level".equals(vFeature.name))
        pWords.append(" level ").append(vFeature.version).append(";");
      else if ("android.hardware.vulkan.compute".equals(vFeature.name))
        pWords.append(" compute ").append(vFeature.version).append(";");
      else if ("android.software.vulkan.deqp.level".equals(vFeature.name))
        pWords.append(" dEQP ").append(Integer.toHexString(vFeature.version)).append(";");
    }
    pWords.append('\n');
    pWords.append("gles         ")
      .append(Integer.toHexString(vManager.getDeviceConfigurationInfo().reqGlEsVersion)).append('\n');

    PowerManager vPower = (PowerManager) pContext.getSystemService(Activity.POWER_SERVICE);
    pWords.append("power        power save ").append(vPower.isPowerSaveMode());
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
      pWords.append(", thermal status ").append(vPower.getCurrentThermalStatus());
    pWords.append(", sustained performance ").append(vPower.isSustainedPerformanceModeSupported());
    // The game mode the system applies to the app.
    if (Build.VERSION.SDK_INT >= 31)
      try
      {
        android.app.GameManager vGame = pContext.getSystemService(android.app.GameManager.class);
        if (vGame != null)
          pWords.append(", game mode ").append(vGame.getGameMode());
      }
      catch (Throwable pEx) { /* not worth breaking the report */ }
    pWords.append('\n');

    pWords.append("locale       ").append(java.util.Locale.getDefault().toLanguageTag()).append('\n');

    // Global settings on GPU debug layers, driver choice and animation scale, those that are set.
    pWords.append("settings     ");
    String[] vGlobal = {"enable_gpu_debug_layers", "gpu_debug_app", "gpu_debug_layers", "updatable_driver_all_apps",
                        "updatable_driver_production_opt_in_apps", "game_driver_all_apps", "angle_gl_driver_all_angle",
                        "animator_duration_scale"};
    for (String vKey : vGlobal)
      try
      {
        String vValue = android.provider.Settings.Global.getString(pContext.getContentResolver(), vKey);
        if (vValue != null)
          pWords.append(vKey).append('=').append(vValue).append(' ');
      }
      catch (Throwable pEx) { /* a setting is not worth breaking the report */ }
    pWords.append('\n');

    // System properties from getprop, kept by prefix; names that speak of serials, IMEI, MAC, UUID, Bluetooth or Wi-Fi are skipped.
    pWords.append("\n----- properties -----\n");
    String[] vKept = {"ro.product.", "ro.build.", "ro.vendor.build.", "ro.system.build.", "ro.odm.build.", "ro.hardware",
                      "ro.board.", "ro.soc.", "ro.chipname", "ro.opengles.", "ro.gfx.", "ro.surface_flinger.", "debug.hwui.",
                      "debug.sf.", "debug.vulkan.", "debug.renderengine.", "ro.hwui.", "ro.vendor.gpu", "vendor.gpu", "ro.gpu",
                      "graphics.", "ro.config.", "ro.mtk", "ro.vendor.mtk", "ro.vendor.mali", "ro.mediatek.", "ro.vndk.",
                      "ro.treble.", "ro.boot.hardware", "ro.arch", "ro.vendor.qti", "dalvik.vm.heap", "ro.sf.", "persist.sys.gpu",
                      "persist.sys.game", "ro.zygote", "ro.kernel.", "ro.cpu", "ro.hardware.vulkan", "ro.hardware.egl",
                      "ro.vendor.api_level", "ro.board.api_level", "ro.product.first_api_level", "persist.graphics.",
                      "vendor.debug.", "ro.lmk.", "ro.unipnp", "ro.tran", "ro.os_"};
    try
    {
      Process vProp = Runtime.getRuntime().exec(new String[] { "getprop" });
      try (BufferedReader vIn = new BufferedReader(new InputStreamReader(vProp.getInputStream())))
      {
        String vLine;
        while ((vLine = vIn.readLine()) != null)
        {
          // `[name]: [value]`
          if (vLine.length() < 3 || vLine.charAt(0) != '[')
            continue;
          // Without a ']', indexOf gives -1 and max makes the name empty. The empty name matches
          // no prefix, so the line is dropped.
          String vName = vLine.substring(1, Math.max(1, vLine.indexOf(']')));
          String vLow = vName.toLowerCase(java.util.Locale.US);
          // These are substring tests on the lower-cased name, so any name containing "mac" or
          // "bt." anywhere is dropped too.
          if (vLow.contains("serial") || vLow.contains("imei") || vLow.contains("mac") || vLow.contains("uuid")
              || vLow.contains("bt.") || vLow.contains("wifi"))
            continue;
          for (String vKeep : vKept)
            if (vName.startsWith(vKeep))
            { pWords.append(vLine).append('\n'); break; }
        }
      }
      // The output is read to its end before waiting, so a full pipe cannot hold up getprop.
      vProp.waitFor();
    }
    catch (Exception pEx)
    { pWords.append("(getprop: ").append(pEx).append(")\n"); }
    pWords.append("----- properties end -----\n\n");
  }

  //----------------------------------------------------------------------------------------------------------------------------------
  // Helpers.

  private static void run(File pOutput, String... pCommand)
  {
    try
    {
      ProcessBuilder vBuilder = new ProcessBuilder(pCommand);
      vBuilder.redirectErrorStream(true);
      vBuilder.redirectOutput(pOutput);
      Process vProcess = vBuilder.start();
      // After 8 seconds the process is destroyed, and the output file keeps whatever it had.
      if (!vProcess.waitFor(8, java.util.concurrent.TimeUnit.SECONDS))
        vProcess.destroy();
    }
    catch (Exception pEx)
    { write(pOutput, "(" + String.join(" ", pCommand) + ": " + pEx + ")\n"); }
  }

  private static void copy(InputStream pIn, File pOut) throws IOException
  {
    try (OutputStream vOut = new FileOutputStream(pOut))
    {
      byte[] vBuffer = new byte[65536];
      // read returns -1 at end of file. 0 happens only with an empty buffer, which this never is.
      for (int vRead; (vRead = pIn.read(vBuffer)) > 0; )
        vOut.write(vBuffer, 0, vRead);
    }
  }

  private static String firstLine(String pFile)
  {
    try (BufferedReader vIn = new BufferedReader(new java.io.FileReader(pFile)))
    {
      String vLine = vIn.readLine();
      return vLine == null ? "" : vLine.trim();
    }
    catch (IOException pEx)
    { return ""; }
  }

  private static String grep(String pFile, String pKey)
  {
    try (BufferedReader vIn = new BufferedReader(new java.io.FileReader(pFile)))
    {
      for (String vLine; (vLine = vIn.readLine()) != null; )
        if (vLine.startsWith(pKey))
          return vLine.replaceAll("\\s+", " ").trim();
    }
    catch (IOException pEx)
    { /* the file cannot be read */ }
    // A missing key or an unreadable file gives "key ?", so the line keeps its shape.
    return pKey + " ?";
  }

  private static String read(File pFile) throws IOException
  {
    StringBuilder vWords = new StringBuilder();
    try (BufferedReader vIn = new BufferedReader(new java.io.FileReader(pFile)))
    {
      for (String vLine; (vLine = vIn.readLine()) != null; )
        vWords.append(vLine).append('\n');
    }
    return vWords.toString();
  }

  private static void write(File pFile, String pText)
  {
    write(pFile, pText, true);
  }

  private static void write(File pFile, String pText, boolean pAppend)
  {
    try (java.io.Writer vOut = new java.io.FileWriter(pFile, pAppend))
    { vOut.write(pText); }
    catch (IOException pEx)
    { Log.w(TAG, "report: cannot write " + pFile, pEx); }
  }

  static native void nativeNote(String pMessage);

  /** The native side's part of a frame copy. */
  static native void nativeCapture();

  /** Switches the native sync mode and returns the new one; 0 is the mode as it was. */
  static native int nativeSyncMode();
}
