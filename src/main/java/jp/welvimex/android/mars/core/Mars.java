/*
 * Starts the native engine once per process and registers font files on disk with it. initialize
 * sets the application context and the data-directory suffix, loads the native library, starts the
 * content layer and runs nativeInit, in that order. It then sets the static flag that makes later
 * calls return at once. When native code reports renderer startup, the fonts subdirectory of the
 * app's files directory is scanned.
 */
package jp.welvimex.android.mars.core;

import android.content.Context;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

import jp.welvimex.chromium.base.ContextUtils;
import jp.welvimex.chromium.base.PathUtils;
import jp.welvimex.chromium.base.library_loader.LibraryLoader;
import jp.welvimex.chromium.base.library_loader.ProcessInitException;
import jp.welvimex.chromium.content.app.ContentMain;

import unnamed.TraceLogger;
import unnamed.JniCallback;

public class Mars {

  /**
   * Set only after nativeInit returns, so an exception at any earlier step leaves it false.
   */
  public static boolean initialized = false;

  public static void initialize(Context context) {
    context.getClass();

    if (initialized) {
      return;
    }

    ContextUtils.initApplicationContext(context);
    ContextUtils.getProcessName();
    PathUtils.setPrivateDataDirectorySuffix("mars");

    try {
      LibraryLoader.getInstance().ensureInitialized(1);
    } catch (ProcessInitException e) {
      TraceLogger.logThrowable(e);
      throw new RuntimeException(e);
    }
    ContentMain.start(false);

    nativeInit();
    TraceLogger.logVerbose("nativeInit() done");

    initialized = true;
  }

  @JniCallback
  private static void onRendererProcessStartup() {
    TraceLogger.logVerbose("onRendererProcessStartup()");

    registerCustomFonts(
        ContextUtils.getApplicationContext().getFilesDir().getAbsolutePath() + "/fonts"
    );
  }

  /**
   * Matches .ttf, .ttc or .otf in any letter case, optionally followed by .enc, and .enc is passed
   * on as the scrambled flag. A missing directory or no matching file returns before
   * nativeSetExternalTypefaceProvider is called.
   */
  public static void registerCustomFonts(String dir) {
    final FilenameFilter fontFileFilter = new FilenameFilter() {
      public final Pattern pattern = Pattern.compile("^.*\\.(tt[fc]|otf)(\\.enc)?$", Pattern.CASE_INSENSITIVE);

      @Override
      public boolean accept(File dir, String name) {
        return pattern.matcher(name).matches();
      }
    };

    File[] files = new File(dir).listFiles(fontFileFilter);
    if (files == null || files.length < 1) {
      return;
    }

    for (File file : files) {
      TraceLogger.logVerbose("nativeRegisterCustomFont %s", file.getAbsolutePath());
      nativeRegisterCustomFont(file.getAbsolutePath(), file.getName().toLowerCase().endsWith(".enc"));
    }

    nativeSetExternalTypefaceProvider();
  }

  private static native void nativeInit();

  private static native void nativeRegisterCustomFont(String absolutePath, boolean isScrambled);

  private static native void nativeSetExternalTypefaceProvider();
}
