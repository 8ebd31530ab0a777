/*
 * Keeps a Java-side logging flag in step with the native log printing switch; setEnabled updates
 * both together.
 */
package jp.co.ralbedor.android.cypherdrm;

public class CypherDrmLogInfo {
	public static volatile boolean enabled = false;
	
	public static boolean isEnabled() {
		return enabled;
	}
	
	public static void setEnabled(boolean enabled) {
		CypherDrmLogInfo.enabled = enabled;
		CypherDrmLogInfo.setNativeLogprint(enabled);
	}
	
	private static native void setNativeLogprint(boolean enabled);
}
