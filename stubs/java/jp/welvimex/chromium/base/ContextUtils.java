// Stand-in for the Chromium base runtime (jp.welvimex.chromium.base.ContextUtils) that the mars EPUB
// renderer is built on; the native renderer is not part of this build. Keeps the application context.
package jp.welvimex.chromium.base;

import android.app.Application;
import android.content.Context;

public class ContextUtils {
    private static Context applicationContext;

    public static void initApplicationContext(Context context) {
        applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    public static String getProcessName() {
        return Application.getProcessName();
    }
}
