package unnamed;

import android.util.Log;

import jp.co.ralbedor.android.cypherdrm.CypherDrmLogInfo;
import jp.co.ralbedor.android.cypherdrm.CypherDrmManager;

abstract public class DrmLog {
    /**
     * Suffix appended to every tag, computed once when the class loads from CypherDrmManager.getVersion().
     */
    public static String logTag = String.format(" [%s]", CypherDrmManager.getVersion());
    
    public static void debug(final String message) {
    	// Every method here does nothing unless CypherDrmLogInfo.isEnabled() returns true.
    	if (CypherDrmLogInfo.isEnabled()) {
    		Log.d("#### CDLog" + logTag, message);
    	}
    }

    public static void debugWithTag(final String tag, final String message) {
    	if (CypherDrmLogInfo.isEnabled()) {
    		Log.d(tag + logTag, message);
    	}
    }

    public static void warn(final String tag, final String message) {
        if (CypherDrmLogInfo.isEnabled()) {
            Log.w(tag + logTag, message);
        }
    }

    public static void logThrowable(final Throwable throwable) {
        if (CypherDrmLogInfo.isEnabled()) {
            throwable.printStackTrace();
        }
    }
}
