/*
 * Wraps a native handle to a parsed access code and answers permission queries against it through
 * one shared instance. loadAccessCode frees any earlier handle, parses the new code natively,
 * publishes the service id to the monitoring data, and registers a fixed service id with the
 * service id provider when the code permits it. Every query method is synchronized on the
 * instance. While the handle is zero, each query returns false, or an empty id, without calling
 * native code. So queries made before a load, or after a release, are refused.
 */
package jp.co.ralbedor.android.cypherdrm;

import auth.error.AuthException;

import jp.co.ralbedor.android.cypherdrm.monitor.MonitorData;

import unnamed.ServiceIdProvider;

public class AccessCode {
	public static AccessCode instance = new AccessCode();
	/**
	 * Zero means no code is loaded; every query checks it before passing the handle to native
	 * code.
	 */
	public long accessHandle = 0;
	public static AccessCode getInstance() {
		return instance;
	}
	public void releaseAccessCode() {
		synchronized (this) {
			if (this.accessHandle == 0) { return; }
			// The field takes whatever the native unload returns, rather than being set to zero
			// here.
			this.accessHandle = this.unloadAccessCode(this.accessHandle);
		}
	}
	
	public void loadAccessCode(String accessCode) {
		if (accessCode == null) return;
		releaseAccessCode();
		synchronized (this) {
			this.accessHandle = this.readAccessCode(accessCode);
			// The native reader reports failure as -1 or -2. Both collapse to zero, so later
			// queries treat a bad code as no code loaded.
			if (this.accessHandle == -1 || this.accessHandle == -2) {
				this.accessHandle = 0;
			}
		}
		// This runs outside the lock; getServiceId takes the lock itself.
		this.updateMonitorServiceId();
		if (this.canUseService("FFFFFFFF-FFFF-FFFF-FFFF-FFFFFFFFFFFF")) {
			try {
				ServiceIdProvider.getInstance().registerServiceId("FFFFFFFF-FFFF-FFFF-FFFF-FFFFFFFFFFFF");
			} catch (AuthException ex) {
				// A registration failure reaches the caller as an unchecked exception, which
				// propagates out of CypherDrmManager.initialize.
				throw new RuntimeException(ex);
			}
		}
	}
	
	public final void updateMonitorServiceId() {
		try {
			// Any exception is swallowed, so a monitoring failure cannot stop a load.
			MonitorData.setServiceId(this.getServiceId());
		} catch (Exception ex) {}
	}
	
	public synchronized boolean canUseService(String usedServiceId) {
		if (this.accessHandle == 0 || usedServiceId == null) { return false; }
		
		return this.isUseServiceId(this.accessHandle, usedServiceId);
	}
	
	public synchronized boolean hasAuthType(String usedServiceId, int authType) {
		if (this.accessHandle == 0 || usedServiceId == null) { return false; }
		
		// maps the auth type to the flag bit understood by the native side
		switch (authType) {
			// Types 1, 2 and 8 share flag 0x01. For example, hasAuthType(id, 64) asks the native
			// side about 0x04, while an unlisted type such as 4 returns false with no native call.
			case 1:
			case 2:
			case 8:
				return this.isAuthTypeFlags(this.accessHandle, usedServiceId, 0x01);
			case 32:
				return this.isAuthTypeFlags(this.accessHandle, usedServiceId, 0x02);
			case 64:
				return this.isAuthTypeFlags(this.accessHandle, usedServiceId, 0x04);
			case 128:
				return this.isAuthTypeFlags(this.accessHandle, usedServiceId, 0x08);
			default: return false;
		}
	}
	
	public synchronized boolean isInCommodityRange(String usedServiceId, long commodityId) {
		if (this.accessHandle == 0 || usedServiceId == null) { return false; }
		
		return this.isRangeOfCommodityId(this.accessHandle, usedServiceId, commodityId);
	}
	
	public synchronized boolean isInContentRange(String usedServiceId, long contentId) {
		if (this.accessHandle == 0 || usedServiceId == null) { return false; }
		
		return this.isRangeOfContentId(this.accessHandle, usedServiceId, contentId);
	}
	
	public synchronized String getServiceId() {
		// Returns an empty string rather than null, so the monitoring data gets a non-null id when
		// nothing is loaded.
		if (this.accessHandle == 0) { return ""; }
		
		return this.readServiceId(this.accessHandle);
	}
	
	private native long unloadAccessCode(long accessHandle);
	private native long readAccessCode(String accessCode);
	private native boolean isRangeOfCommodityId(long accessHandle, String usedServiceId, long commodityId);
	private native boolean isRangeOfContentId(long accessHandle, String usedServiceId, long contentId);
	private native boolean isAuthTypeFlags(long accessHandle, String usedServiceId, int authTypeFlags);
	private native boolean isUseServiceId(long accessHandle, String usedServiceId);
	private native String readServiceId(long accessHandle);
}
