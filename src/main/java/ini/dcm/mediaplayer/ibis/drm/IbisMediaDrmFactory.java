package ini.dcm.mediaplayer.ibis.drm;

import android.content.Context;
import android.media.MediaDrm;

import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.drm.k;
import com.google.android.exoplayer2.drm.m;
import com.google.android.exoplayer2.h;

import ini.dcm.mediaplayer.ibis.MediaLog;
import ini.dcm.mediaplayer.ibis.PlayerConfig;

import java.util.UUID;

import unnamed.ReferenceTimeMediaDrm;

/**
 * Chooses between a ReferenceTimeMediaDrm with a named device store and the drm returned by m.a.
 */
public class IbisMediaDrmFactory implements DrmManager.MediaDrmProvider {
	private final PlayerConfig settings;
	private boolean deviceStoreEnabled;
	private String deviceStoreName;
	
	public IbisMediaDrmFactory(PlayerConfig settings) {
		this.settings = settings;
		this.deviceStoreEnabled = false;
		this.deviceStoreName = null;
	}
	
	/**
	 * Naming a store also turns the device-store path on; nothing turns it off again.
	 */
	public IbisMediaDrmFactory setDeviceStoreName(String deviceStoreName) {
		this.deviceStoreName = deviceStoreName;
		this.deviceStoreEnabled = true;
		return this;
	}
	
	/**
	 * Only the UUID h.e can use the device store, and only when ReferenceTimeMediaDrm reports
	 * itself available.
	 */
	private boolean supportsDeviceStore(UUID uuid) {
		if (!deviceStoreEnabled)
			return false;
		if (uuid.equals(h.e)) {
			if (ReferenceTimeMediaDrm.isAvailable())
				return true;
		}
		return false;
	}
	
	@Override
	public k createMediaDrm(
			Context context, UUID uuid) {
		try {
			if (supportsDeviceStore(uuid)) {
				// try to use ReferenceTimeMediaDrm first
				k mediaDrm = createExoMediaDrm(context, uuid, deviceStoreName);
				// null means ReferenceTimeMediaDrm was not initialized; fall back to m.a below.
				if (mediaDrm != null) {
					int referenceTime = settings.referenceTime;
					// Multiplied as a long so large values do not overflow int: 5 becomes
					// "5000000". Zero or negative sends an empty string.
					mediaDrm.a("ReferenceTime",
							(referenceTime > 0 ? Long.toString(referenceTime * 1000000L) : ""));
					mediaDrm.a("CheckExpiration", (settings.checkExpiration ? "1"
							: "0"));
					return mediaDrm;
				}
			}
			
			return m.a(uuid,
					settings.mediaDrmOption);
		} catch (UnsupportedDrmException e) {
			MediaLog.info("IbisMediaDrmFactory", "Failed to instantiate an exoMediaDrm for uuid" + uuid + ".");
			// An unsupported scheme yields an i_2 instance instead of an exception, so callers
			// always get a non-null drm.
			return new com.google.android.exoplayer2.drm.i_2();
		}
	}
	
	@Override
	public boolean isSchemeSupported(UUID uuid) {
		// Reports support for the device-store path even when platform MediaDrm lacks the scheme.
		return MediaDrm.isCryptoSchemeSupported(uuid) || supportsDeviceStore(uuid);
	}
	
	private static k createExoMediaDrm(Context context, UUID uuid, String deviceStoreName)
			throws UnsupportedDrmException {
		
		if (ReferenceTimeMediaDrm.isInitialized()) {
			final k mediaDrm = ReferenceTimeMediaDrm.newInstance(uuid);
			mediaDrm.a("DeviceStoreName", deviceStoreName);
			return mediaDrm;
		} else {
			MediaLog.error("IbisMediaDrmFactory", "DRM setup not called");
		}
		
		return null;
	}
}
