/*
 * Restores offline DRM licenses into a session and keeps a SharedPreferences index that maps a URL
 * to an instance id and that instance id to a key set id, all Base64 encoded.
 * restoreOfflineLicense first asks checkOfflineSupport whether to try at all. It then either
 * restores keys from the response data and checks that they are usable, or looks up a stored key
 * set id and restores that. storeLicense writes both mappings in one edit, and removeLicense
 * deletes both, starting from the URL.
 */
package ini.dcm.mediaplayer.ibis.drm;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.extractor.mp4.PsshAtomUtil;
import com.google.android.exoplayer2.util.Util;

import ini.dcm.mediaplayer.MediaLog;

import java.util.Map;
import java.util.UUID;

import unnamed.ReferenceTimeMediaDrm;

public class OfflineLicenseManager {
	private boolean offlineEnabled;
	private SharedPreferences licenseStore;
	
	/**
	 * A STATUS of "OK" means usable. Otherwise only a valid_license value other than "true"
	 * rejects the keys, so a map with neither entry counts as usable. A query that throws counts
	 * as unusable.
	 */
	private boolean isLicenseUsable(
			ExoMediaDrm drm, byte[] instanceId) {
		try {
			Map values = drm.queryKeyStatus(instanceId);
			
			String status = (String) values.get("STATUS");
			if (status != null && status.equals("OK")) {
				return true;
			}
			
			String licenseValid = (String) values.get("valid_license");
			if (licenseValid != null && !licenseValid.equals("true")) {
				values.containsKey("license_start_time");
				return false;
			}
			
			return true;
		} catch (Exception e) {
			MediaLog.w("OfflineLicenseUtil", "failed to query key status "
					+ e, e);
		}
		
		return false;
	}
	
	private boolean restoreKeys(
			ExoMediaDrm drm, byte[] instanceId,
			byte[] response) {
		boolean keysLoaded = false;
		byte[] exoKeySetId = null;
		// If the response parses as a PSSH box, its scheme-specific data is used as the key set
		// id; otherwise the raw response is used.
		UUID exoUuid = PsshAtomUtil.parseUuid(response);
		if (exoUuid != null) {
			exoKeySetId = PsshAtomUtil.parseSchemeSpecificData(response, exoUuid);
		}
		
		try {
			if (exoKeySetId != null) {
				drm.restoreKeys(instanceId, exoKeySetId);
			} else {
				drm.restoreKeys(instanceId, response);
			}
			// Restoring without an exception is not enough; the keys must also pass
			// isLicenseUsable.
			keysLoaded = isLicenseUsable(drm, instanceId);
		} catch (Exception e) {
			MediaLog.w("OfflineLicenseUtil", "failed to restore keys "
					+ e, e);
		}
		return keysLoaded;
	}
	
	// 0 means stored licenses cannot be restored for this scheme and drm
	public int checkOfflineSupport(UUID uuid,
			ExoMediaDrm drm) {
		// Returns 2 for PlayReady when offline is disabled. It returns 0 for PlayReady with a drm other than
		// ReferenceTimeMediaDrm while offline is enabled.
		if (C.PLAYREADY_UUID.equals(uuid)) {
			if (drm instanceof ReferenceTimeMediaDrm)
				return 1;
			else if (!isEnabled())
				return 2;
		} else if (C.WIDEVINE_UUID.equals(uuid)) {
			// Widevine returns 1 except where isFireTvDevice reports true.
			if (com.google.android.exoplayer2.util.AmazonQuirks.isFireTvDevice()) {
				return 0;
			}
			return 1;
		}
		return 0;
	}
	
	public boolean restoreOfflineLicense(UUID uuid, ExoMediaDrm drm,
			byte[] instanceId, byte[] response) {
		// A null instance id fails at once, before any support check.
		if (instanceId == null)
			return false;
		
		// check if offline is supported
		int supported = checkOfflineSupport(uuid, drm);
		if (supported != 0) {
			boolean keysLoaded;
			
			// For PlayReady with a FrameworkMediaDrm, keys come from the response and are checked for
			// usability. Other cases look up a stored key set.
			if (uuid.equals(C.PLAYREADY_UUID) && drm instanceof FrameworkMediaDrm) {
				keysLoaded = restoreKeys(drm, instanceId, response);
			} else {
				// The response bytes serve as the lookup key into the store; a missing entry ends
				// with false.
				byte[] rightsResponse = getStoredLicense(response);
				if (rightsResponse == null)
					return false;
				
				try {
					drm.restoreKeys(instanceId, rightsResponse);
					keysLoaded = true;
				} catch (Exception e) {
					MediaLog.w("OfflineLicenseUtil", "failed to restore keys: " + e, e);
					keysLoaded = false;
				}
			}
			
			if (keysLoaded)
				return true;
		}
		
		return false;
	}
	
	public boolean isEnabled() {
		return offlineEnabled;
	}
	
	public byte[] getStoredLicense(byte[] instanceId) {
		// Flag 2 is Base64.NO_WRAP, so the key has no line breaks and matches the form that
		// storeLicense wrote.
		String encodedInstanceId = Base64.encodeToString(instanceId, 2);
		
		String encodedKeySetId = licenseStore.getString(encodedInstanceId,
				null);
		if (encodedKeySetId == null)
			return null;
		
		return Base64.decode(encodedKeySetId, 2);
	}
	
	public void storeLicense(String daiUrl, byte[] instanceId,
			byte[] keySetId) {
		SharedPreferences.Editor editor = licenseStore.edit();
		
		String encodedInstanceId = Base64.encodeToString(instanceId, 2);
		// Both entries go into one editor; apply writes them asynchronously.
		editor.putString(daiUrl, encodedInstanceId);
		editor.putString(encodedInstanceId,
				Base64.encodeToString(keySetId, 2));
		
		editor.apply();
	}
	
	public void removeLicense(String daiUrl) {
		// The URL entry is needed to find the second key, so without it nothing is removed.
		String encodedInstanceId = licenseStore.getString(daiUrl, null);
		if (encodedInstanceId == null)
			return;
		
		SharedPreferences.Editor editor = licenseStore.edit();
		
		editor.remove(daiUrl);
		editor.remove(encodedInstanceId);
		editor.apply();
	}
	
	public OfflineLicenseManager(Context context) {
		// Offline support is enabled only when Util.isTv reports a TV device.
		offlineEnabled = Util.isTv(context);
		licenseStore = context.getSharedPreferences(
				"NEWIBIS_DRM_SETTINGS", 0);
	}
	
	public void clearLicenses() {
		// Removes every entry in the preference file, including both kinds of mapping.
		licenseStore.edit().clear().apply();
	}
	
}
