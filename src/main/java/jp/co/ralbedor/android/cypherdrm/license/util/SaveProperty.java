/*
 * Stores per-account login settings (user ID, password and an auto-authentication flag) in a
 * private Android preferences file. Each key is a caller-supplied id followed by a PrefKey name.
 * init must run before the getters and savers do anything: until then reads return null or false
 * and saves return false without writing. clear empties the file and drops the cached handle, so
 * init is needed again afterwards. appendInfoId builds a scoped id of the form prefix_infoId.
 */
package jp.co.ralbedor.android.cypherdrm.license.util;

import android.content.Context;
import android.content.SharedPreferences;

import jp.co.ralbedor.android.cypherdrm.capsule.CapsuleServiceInfo;

public class SaveProperty {

	/**
	 * Shared by every method here. Null means init has not run yet, or clear has since reset it.
	 */
	public static SharedPreferences preferences;

	/**
	 * Example: prefix "lic" with an info string of "42" gives "lic_42". A null or empty info
	 * string returns the prefix unchanged.
	 */
	public static String appendInfoId(String prefix, CapsuleServiceInfo capLicenseInfo){
		String infoId = capLicenseInfo.getInfoStringWithId(1);
		if(infoId != null && !infoId.isEmpty()){
			StringBuilder build = new StringBuilder(prefix);
			build.append('_').append(infoId);
			return build.toString();
		}
		return prefix;
	}

	public static void init(Context context) {
		// Keeps the first handle it obtained, so later calls with another Context change nothing.
		if(preferences != null){
			return;
		}
		preferences = context.getSharedPreferences("rigel_license", Context.MODE_PRIVATE);
	}

	public static void clear(Context context){
		// Opens the file directly instead of using the cached field, so the wipe works even before
		// init has run.
		SharedPreferences prefs = context.getSharedPreferences("rigel_license", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.clear();
		edit.commit();
		// Reads and saves stay no-ops until init is called again.
		preferences = null;
	}

	public static boolean isAutoAuth(String id) {
		if (null == preferences) {
			return false;
		}
		// Keys have no separator. For example, id "u1" reads the key "u1AUTO_AUTH", and a missing
		// key gives false.
		return preferences.getBoolean(id + PrefKey.AUTO_AUTH.toString(), false);
	}

	public static boolean saveAutoAuth(String id, boolean isAutoAuth) {
		if (null == preferences) {
			return false;
		}

		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(id + PrefKey.AUTO_AUTH.toString(), isAutoAuth);
		// Returns commit's result, which is true only when the write was stored.
		return editor.commit();
	}

	public static boolean savePassword(String id, String password) {
		if (null == preferences) {
			return false;
		}

		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(id + PrefKey.PASSWORD.toString(), password);
		return editor.commit();
	}

	public static String getPassword(String id) {
		if (null == preferences) {
			return null;
		}
		return preferences.getString(id + PrefKey.PASSWORD.toString(), null);
	}

	/**
	 * Suffixes used to build keys. Only USER_ID, PASSWORD and AUTO_AUTH are used in this class.
	 */
	public static enum PrefKey {
		LICENSE_ID,
		USER_ID,
		PASSWORD,
		SAVE_ID,
		SAVE_PASS,
		AUTO_AUTH
	}

	public static boolean saveUserId(String id, String userId) {
		if (null == preferences) {
			return false;
		}

		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(id +  PrefKey.USER_ID.toString(), userId);
		return editor.commit();
	}

	public static String getUserId(String id) {
		if (null == preferences) {
			return null;
		}
		return preferences.getString(id + PrefKey.USER_ID.toString(), null);
	}

}
