package ini.dcm.mediaplayer.ibis.drm;

import android.content.Context;
import android.media.MediaDrm;

import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.drm.DummyExoMediaDrm;
import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;

import ini.dcm.mediaplayer.ibis.MediaLog;
import ini.dcm.mediaplayer.ibis.PlayerConfig;

import java.util.UUID;

import unnamed.ReferenceTimeMediaDrm;

/**
 * Chooses between a ReferenceTimeMediaDrm with a named device store and a FrameworkMediaDrm.
 */
public class IbisMediaDrmFactory implements IbisDrmSessionManager.MediaDrmProvider {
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
	 * Only the PlayReady UUID can use the device store, and only when ReferenceTimeMediaDrm reports
	 * itself available.
	 */
	private boolean supportsDeviceStore(UUID uuid) {
		if (!deviceStoreEnabled)
			return false;
		if (uuid.equals(C.PLAYREADY_UUID)) {
			if (ReferenceTimeMediaDrm.isAvailable())
				return true;
		}
		return false;
	}
	
	@Override
	public ExoMediaDrm createMediaDrm(
			Context context, UUID uuid) {
		try {
			if (supportsDeviceStore(uuid)) {
				// try to use ReferenceTimeMediaDrm first
				ExoMediaDrm mediaDrm = createExoMediaDrm(context, uuid, deviceStoreName);
				// null means ReferenceTimeMediaDrm was not initialized; fall back to FrameworkMediaDrm below.
				if (mediaDrm != null) {
					int referenceTime = settings.drmOfflineTimeReference;
					// Multiplied as a long so large values do not overflow int: 5 becomes
					// "5000000". Zero or negative sends an empty string.
					mediaDrm.setPropertyString("ReferenceTime",
							(referenceTime > 0 ? Long.toString(referenceTime * 1000000L) : ""));
					mediaDrm.setPropertyString("CheckExpiration", (settings.drmRealtimeExpiration ? "1"
							: "0"));
					return mediaDrm;
				}
			}
			
			return FrameworkMediaDrm.newInstance(uuid);
		} catch (UnsupportedDrmException e) {
			MediaLog.info("IbisMediaDrmFactory", "Failed to instantiate an exoMediaDrm for uuid" + uuid + ".");
			// An unsupported scheme yields a DummyExoMediaDrm instead of an exception, so callers
			// always get a non-null drm.
			return new DummyExoMediaDrm();
		}
	}
	
	@Override
	public boolean isSchemeSupported(UUID uuid) {
		// Reports support for the device-store path even when platform MediaDrm lacks the scheme.
		return MediaDrm.isCryptoSchemeSupported(uuid) || supportsDeviceStore(uuid);
	}
	
	private static ExoMediaDrm createExoMediaDrm(Context context, UUID uuid, String deviceStoreName)
			throws UnsupportedDrmException {
		
		if (ReferenceTimeMediaDrm.isInitialized()) {
			final ExoMediaDrm mediaDrm = ReferenceTimeMediaDrm.newInstance(uuid);
			mediaDrm.setPropertyString("DeviceStoreName", deviceStoreName);
			return mediaDrm;
		} else {
			MediaLog.error("IbisMediaDrmFactory", "DRM setup not called");
		}
		
		return null;
	}
}
