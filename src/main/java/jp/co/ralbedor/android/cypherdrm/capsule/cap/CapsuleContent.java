/*
 * Drives one DRM capsule through a fixed sequence: prepareCapsule builds the native capsule and
 * reads its footer, prepareLicense builds the LicenseManager and loads the file info, and open
 * then goes down either the password (embedded) or the license-request branch. Every step shares
 * the native pointer capsulePtr, where zero means none or released. Each failure releases the
 * capsule and reports a DrmError with a null result through the optional callback. A successful
 * license fetch reports code 0 with a ReadResult. getReader lazily builds one cached ContentReader
 * on the same pointer.
 */
package jp.co.ralbedor.android.cypherdrm.capsule.cap;

import android.app.Activity;

import auth.error.AuthException;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import jp.co.ralbedor.android.cypherdrm.AccessCode;
import jp.co.ralbedor.android.cypherdrm.CypherDrmManager;
import jp.co.ralbedor.android.cypherdrm.FileHandle;
import jp.co.ralbedor.android.cypherdrm.capsule.CapsuleServiceInfo;
import jp.co.ralbedor.android.cypherdrm.capsule.reader.ContentReader;
import jp.co.ralbedor.android.cypherdrm.capsule.util.CapsuleErrorCode;
import jp.co.ralbedor.android.cypherdrm.license.licenseFolder.FileManager;
import jp.co.ralbedor.android.cypherdrm.license.model.License;
import jp.co.ralbedor.android.cypherdrm.monitor.MonitorData;
import jp.co.ralbedor.android.cypherdrm.monitor.MonitorManager;

import unnamed.LicenseFetchCallback;
import unnamed.LicenseManager;
import unnamed.DrmError;
import unnamed.LicenseCallback2;
import unnamed.ReadResult;
import unnamed.Flags;
import unnamed.PasswordCallback;
import unnamed.DrmLog;
import unnamed.LicenseUiCallback;
import unnamed.CapsuleConfig;

public class CapsuleContent implements ContentReader.PageChecker {

	/**
	 * Native capsule pointer passed to every native call; zero means absent or released, and
	 * release resets it to zero.
	 */
	public long capsulePtr;
	public FileHandle handle;
	/**
	 * True when the pointer came from a package; release then clears the pointer without unloading
	 * it.
	 */
	public boolean fromPackage;

	public CapsuleConfig config;
	public CapsuleServiceInfo serviceInfo;
	public String serviceId;
	public Flags flags;
	public String contentId;

	public LicenseManager licenseManager;
	
	public ContentReader contentReader;
	/**
	 * Set once getReader has built contentReader; release and releaseReader clear it so a later
	 * getReader builds again.
	 */
	public boolean readerCreated;

	public Activity activity;
	public LicenseCallback2 callback;
	
	public CapsuleContent(FileHandle fh) {
		handle = fh;
	}

	/**
	 * handle stays null here, so prepareCapsule keeps this borrowed pointer and fetchLicense
	 * reports no file URL.
	 */
	public CapsuleContent(long ptr) {
		fromPackage = true;
		capsulePtr = getCapsulePtrFromPkg(ptr);
	}
	
	public void setCallback(LicenseCallback2 callback) {
		this.callback = callback;
	}
	
	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	/**
	 * The page number is ignored; every page counts as enabled once a reader exists.
	 */
	@Override
	public boolean isPageEnabled(int page) {
		return readerCreated;
	}
	
	/**
	 * <p/>コンテンツを利用可能か?
	 * @return 利用可能ならtrue
	 */
	public boolean isAvailable() {
		// The order matters because prepareLicense reads config, serviceId and serviceInfo, which
		// prepareCapsule sets.
		if (!this.prepareCapsule()) {
			return false;
		}
		if (!this.prepareLicense()) {
			return false;
		}
		
		return FileManager.getInstance().hasLicense(serviceId, contentId);
	}

	public void open() {
		if (!this.prepareCapsule()) {
			return;			
		}
		if (!this.prepareLicense()) {
			return;
		}
		
		// Embedded capsules take the password/offline path; all others go through the license
		// request.
		if (config.isEmbedded()) {
			checkPassword(serviceId);
		} else {
			acquireLicense(serviceId);
		}
	}

	/** 使用権があるかをチェックする */
	public final void acquireLicense(final String exceptionServiceId) {
		try
		{
			ArrayList<String> policylist = buildPolicyList();
			// A license that is already valid skips the request and fetches with gather false;
			// otherwise the fetch follows a successful request with gather true.
			if (licenseManager.isLicenseValid(contentId, policylist)) {
				fetchLicense(false);
				return;
			}
		
			licenseManager.requestLicense(contentId, policylist, new LicenseUiCallback() {
				@Override
				public void onFailed() {
					release();
					LicenseCallback2 callback = CapsuleContent.this.callback;
					if (callback != null) {
						callback.onResult(new DrmError(10031, CapsuleErrorCode.getMessageString(10031)), null);
					}
				}
				
				@Override
				public void onError(int errorCode, String message) {
					release();
					LicenseCallback2 callback = CapsuleContent.this.callback;
					if (callback != null) {
						callback.onResult(new DrmError(errorCode, message), null);
					}
				}
				
				@Override
				public void onSuccess() {
					fetchLicense(true);
				} 
			}, activity);
		} catch (AuthException e) {
			release();
			LicenseCallback2 callback = CapsuleContent.this.callback;
			if (callback != null) {
				callback.onResult(new DrmError(e.getErrorCode(), e.getMessage()), null);
			}
		}
	}

	/** ライセンスの確認 */
	public final void fetchLicense(final boolean gather) {
		try
		{
        	// The numeric content id is sent as its decimal string, the same form prepareLicense
        	// stores in contentId.
        	String id = String.valueOf(getContentId(capsulePtr));
        	int result = 0;
    		ArrayList<String> policylist = buildPolicyList();
    		byte[] body = licenseManager.buildRequest(id, policylist);
    		MonitorData param = new MonitorData();
    		// Any nonzero result, or an error code set in param by the native call, is sent to
    		// MonitorManager, tagged with the service id and, when known, the file path.
    		result = loadContent(capsulePtr, body, param);
            if (result != 0 || param.isErrorCodeSet()) {
    			param.setCapsualizedFileServiceId(serviceId);
    			// handle is null for package-built content, so the file URL is set only for
    			// file-backed capsules.
    			if (handle != null) {
    				param.setFileUrl(handle.getPath());
    			}
    			MonitorManager.report(result, param);
            }
            
    		// Only a zero load result goes on to fetch the license; any other code releases the
    		// capsule and is reported with its message.
    		if (result == 0) {
    			licenseManager.fetchLicense(id, new LicenseFetchCallback(){
					@Override
					public void onLicense(License l) {
						LicenseCallback2 c = callback;
						if (c != null) {
							c.onResult(
								new DrmError(0, null), 
								new ReadResult.Builder()
									.setEndContractDate(new Date(l.getEndContractDate()))
									.setStartDate(new Date(l.getStartDate()))
									.setLicensiblePC(l.getLicensiblePC())
									.setLicensibleIssue(l.getLicensibleIssue())
									.setGathered(gather)
									.build()
							);
						}
					}

					@Override
					public void onFailed() {
						release();
						LicenseCallback2 c = callback;
						if (c != null) { 
							c.onResult(new DrmError(10031, CapsuleErrorCode.getMessageString(10031)), null);
						}
					}
        		}, activity);
        	} else {
        		release();
        		LicenseCallback2 c = callback;
        		if (c != null) { c.onResult(new DrmError(result, CapsuleErrorCode.getMessageString(result)), null); };
        	}
		} catch (AuthException e) {
			release();
			LicenseCallback2 callback = CapsuleContent.this.callback;
			if (callback != null) {
				callback.onResult(new DrmError(e.getErrorCode(), e.getMessage()), null);
			}
		}
	}

	/**
	 * オープン処理
	 */
	public final boolean prepareCapsule() {
		// Short-circuiting keeps handle from being read for package content, which keeps its
		// constructor pointer. File content is released and recreated on every call, so
		// isAvailable followed by open starts from a fresh pointer.
		if (!fromPackage && handle.isValid()) {
			release();
			capsulePtr = createCapsule(handle);
		}
		// After release, a package-built object keeps a zero pointer for good, so every later call
		// fails here with 10001.
		if (capsulePtr == 0) {
			LicenseCallback2 c = callback;
			if (c != null) {
				c.onResult(new DrmError(10001, CapsuleErrorCode.getMessageString(10001)), null);
			}
			return false;
		}
		int result = loadFooter(capsulePtr);
		if (result != 0) {
			release();
			LicenseCallback2 c = callback;
			if (c != null) {
				c.onResult(new DrmError(result, CapsuleErrorCode.getMessageString(result)), null);
			}
			return false;
		}
		// config must exist before the license steps run, because prepareLicense and
		// checkAccessCode read its bits.
		config = new CapsuleConfig(getFooterFlag(capsulePtr));
		updateServiceInfo();
		serviceId = getServiceIdUpper();
		// A service id rejected by AccessCode releases the capsule and reports 556.
		if (!isServiceAllowed(serviceId)) {
			release();
			LicenseCallback2 c = callback;
			if (c != null) {
				c.onResult(new DrmError(556, CapsuleErrorCode.getMessageString(556)), null);
			}
			return false;
		}
		return true;
	}

    /** このサービスIDが許可されているかチェックする
     * 
     * @param serviceIdUpper サービスID
     * @return 許可されていれば true
     */
    public static boolean isServiceAllowed(String serviceIdUpper) {
		if (!AccessCode.getInstance().canUseService(serviceIdUpper)) {
			return false;
		}
	
		return true;
	}

	public final boolean prepareLicense() {
		// A new LicenseManager is made on every call, even for embedded content, with info string
		// 4 (possibly null). Only non-embedded content requires that string, failing with 10062
		// when it is null.
		licenseManager = new LicenseManager(serviceId, serviceInfo.getInfoStringWithId(4));
		if (!config.isEmbedded()) {
	       	try {
				if (serviceInfo.getInfoStringWithId(4) == null) {
					release();
					LicenseCallback2 c = callback;
					if (c != null) {
						c.onResult(new DrmError(10062, CapsuleErrorCode.getMessageString(10062)), null);
					}
					return false;
				}
				int result = 0;
				byte[] body = licenseManager.createFileInfoBytes();
				// The bytes from createFileInfoBytes are loaded into the capsule before the
				// file-info flag is read, and a nonzero result aborts.
				result = loadFileInfo(capsulePtr, body);
				if (result != 0) {
					release();
					LicenseCallback2 c = callback;
					if (c != null) {
						c.onResult(new DrmError(result, CapsuleErrorCode.getMessageString(result)), null);
					}
					return false;
				}
			} catch (AuthException e) {
				release();
				LicenseCallback2 callback = CapsuleContent.this.callback;
				if (callback != null) {
					callback.onResult(new DrmError(e.getErrorCode(), e.getMessage()), null);
				}
				return false;
			}
			// flags is set only on the non-embedded path, so embedded content passes whatever
			// flags holds (null on first use) to initialize.
			flags = new Flags(getFileInfoFlag(capsulePtr));
			int result = checkAccessCode();
			if (result != 0) {
				release();
				LicenseCallback2 c = callback;
				if (c != null) {
					c.onResult(new DrmError(result, CapsuleErrorCode.getMessageString(result)), null);
				}
				return false;
			}
		}
		
		contentId =  String.valueOf(getContentId(capsulePtr));
		String contentName = getContentName(capsulePtr);
		if (contentName != null) {
			contentName = contentName.trim();
		}
		// Both lengths come from the native capsule and are handed unchanged to the license
		// manager.
		int l1 = getLicenseSeparatorLength(capsulePtr);
		int l2 = getLicenseLength(capsulePtr);
		licenseManager.initialize(contentId, serviceInfo, config, flags, l1, l2, contentName);

		return true;
	}

    /** アクセスコードチェック */
    public final int checkAccessCode() {
        String id = getServiceIdUpper();
        // The content and commodity range checks run only when one of the three config bits is
        // set, while the auth-type check always runs. The first failing check decides the code:
        // 557, 558 or 559, or 0 when all pass.
        if (config.hasContentRange() || config.hasCommodityRange() || config.hasOnlineCheck()) {
            if (!AccessCode.getInstance().isInContentRange(id, getContentId(capsulePtr))) {
                return 557;
            }
            
            if (!AccessCode.getInstance().isInCommodityRange(id, getCommodityId(capsulePtr))) {
                return 558;
            }    
        }
        
        if (!AccessCode.getInstance().hasAuthType(id, config.getAuthType())) {
        	return 559;
        }

        return 0;
    }
    
    /** エンベディッドライセンスかどうかチェック＆入力 */
    public final void checkPassword(final String exceptionServiceId) {
    	// When no password is needed, offline content is loaded with an empty password; otherwise
    	// the method returns without invoking the callback.
    	if (!config.needsPassword() && !config.needsPasswordAlt()) {
	    	if (config.isOffline()) {
	    		processEmptyOffline();
	    	}
	    	return;
    	}
    	
    	licenseManager.requestPassword(contentId, new PasswordCallback() {
			@Override
			public void onFailed() {
				release();
				LicenseCallback2 c = callback;
				if (c != null) {
					c.onResult(new DrmError(10031, CapsuleErrorCode.getMessageString(10031)), null);
				}
			}

			@Override
			public int onPasswordEntered(String password) {
				// The returned code goes back to the license manager, so 10032 can be handled at
				// the prompt without a callback from here.
				return processOffline(password);
			}

			@Override
			public int onNoPassword() {
				// Returning 0 for no password makes no load call and sends no callback from this
				// class.
				return 0;
			}    	
    	}, activity);
    }

	public final int processOffline(String password) {
		MonitorData param = new MonitorData();
		// getBytes uses the platform default charset to encode the password.
		int result = loadOffline(capsulePtr, password.getBytes(), param);
        // 10032 is neither reported to the monitor nor sent to the callback, yet as a nonzero code
        // it still releases the capsule. Example: result 10032 gives a release, no report, no
        // callback, and 10032 is returned.
        if (result != 10032
        		&& (result != 0 || param.isErrorCodeSet())) {
			param.setCapsualizedFileServiceId(serviceId);
			MonitorManager.report(result, param);
        }
		if (result != 0) {
			release();
		}
		if (result != 10032) {
			LicenseCallback2 c = callback;
			if (c != null) {
				c.onResult(new DrmError(result, CapsuleErrorCode.getMessageString(result)), null);
			}
		}
		
		return result;
	}

	public final void processEmptyOffline() {
		MonitorData param = new MonitorData();
		// Unlike processOffline, every result here reaches the callback, including success as code
		// 0.
		int result = loadOffline(capsulePtr, "".getBytes(), param);
        if (result != 0 || param.isErrorCodeSet()) {
			param.setCapsualizedFileServiceId(serviceId);
			MonitorManager.report(result, param);
        }
		if (result != 0) {
			release();
		}
		LicenseCallback2 c = callback;
		if (c != null) {
			c.onResult(new DrmError(result, CapsuleErrorCode.getMessageString(result)), null);
		}
	}
	
    public final ArrayList<String> buildPolicyList() {
		ArrayList<String> result = new ArrayList<String>();
		// A null native array gives an empty list; otherwise each int policy becomes its decimal
		// string, in order.
		int[] pList = getPolicyArray(capsulePtr);
		if (pList != null) {
			for (int p : pList) {
				result.add(String.valueOf(p));
			}
		}
		return result;
    }
    
    public final String getServiceIdUpper() {
    	// Locale.ENGLISH keeps the upper-casing independent of the device locale, for example
    	// Turkish dotted and dotless i.
    	return getServiceId(capsulePtr).toUpperCase(Locale.ENGLISH);
    }
    
	public final void updateServiceInfo() {
		CapsuleServiceInfo info;

		if (capsulePtr == 0) {
			return;
		}
		info = getServiceInfo(capsulePtr);
		if (info == null) {
			return;
		}
		// An existing serviceInfo (for example one set through setServiceInfo) is merged with the
		// capsule's info instead of being replaced.
		if (serviceInfo == null) {
			serviceInfo = info;
		} else {
			serviceInfo.updateWith(info);
		}
	}
	
	public void setServiceInfo(CapsuleServiceInfo info) {
		serviceInfo = info;
	}
	
//--------------------
//private native method
//--------------------
	/**
	 * ファイル情報を読み込む
	 * @return 0の場合は成功
	 */
	private native int loadFileInfo(long ptr, byte[] data);
	/**
	 * コンテンツ利用に必要なライセンス情報を読み込む
	 * @return 0の場合は成功
	 */
	private native int loadContent(long ptr, byte[] data, MonitorData param);

	/** オフライン時のデータを読み込む */
	private native int loadOffline(long ptr, byte[] data, MonitorData param);

	/**
	 * パッケージからカプセルのポインタを取得する
	 */
	private native long getCapsulePtrFromPkg(long ptr);

	/** キャプセルを作成する（ローカルファイルの場合） */
	private native long createCapsule(FileHandle fd);
	/** フッター読み込み */
	private native int loadFooter(long ptr);
	/** リソースを解放する */
	private native void unloadCapsule(long ptr);
	/** リソース解放 */
	private native void unloadContentReader(long ptr);

	/** ContentReaderを生成する */
	private native long getContentReader(long capsulePtr, int readerType, CapsuleErrorCode code);


	private native long getContentId(long capsulePtr);
	private native String getServiceId(long capsulePtr);
	private native String getContentName(long capsulePtr);
	private native long getCommodityId(long capsulePtr);
	private native String getDataType(long capsulePtr);
	private native int getLicenseLength(long capsulePtr);
	private native int getLicenseSeparatorLength(long capsulePtr);
	private native int getFooterFlag(long capsulePtr);
	private native int getFileInfoFlag(long capsulePtr);
	private native int[] getPolicyArray(long capsulePtr);
	/** サービス情報 */
	private native CapsuleServiceInfo getServiceInfo(long capsulePtr);
	
	public void releaseLicenseManager() {
		if (licenseManager != null) {
			licenseManager.release();
		}
	}
	
	/**
	 * Synchronized so concurrent callers share one reader; the cached reader is returned until a
	 * release clears readerCreated.
	 */
	public synchronized ContentReader getReader() {
		long reader;

		if (capsulePtr == 0) {
			return null;
		}
		if (readerCreated) {
			return contentReader;
		}
   		CapsuleErrorCode err = new CapsuleErrorCode();
		// The current CypherDrmManager status is passed as the reader type, and the native call
		// reports failure through err, not through the return value.
		reader = getContentReader(capsulePtr, CypherDrmManager.getStatus(), err);
		if (err.getCode() != 0) {
			DrmLog.warn(getClass().getSimpleName(), String.format("getContentReader return ERROR!!!! [%d]", err.getCode()));
			// On error readerCreated stays false, so the next call tries again.
			return null;
		}
		// This object is passed as the PageChecker, so the reader's page checks come back to
		// isPageEnabled.
		contentReader = new ContentReader(reader, 1, this);
		readerCreated = true;
		
		return contentReader;
	}
	
	/** リソース解放 */
	public void release() {
		// The zero check makes repeated release calls harmless and lets finalize run after an
		// explicit release.
		if (capsulePtr == 0) {
			return;
		}
		if (licenseManager != null) {
			licenseManager.release();
		}
		// Package-borrowed pointers are only cleared, never unloaded, here.
		if (!fromPackage) {
			unloadCapsule(capsulePtr);
		}
		capsulePtr = 0;
		readerCreated = false;
	}
	

	/** ContentReader用にリーダーのみ解放する */
	public void releaseReader() {
		if (capsulePtr == 0) {
			return;
		}
		// capsulePtr is kept, so getReader can build a new reader on the same capsule.
		readerCreated = false;
		unloadContentReader(capsulePtr);
	}
	
	/** ガベージコレクタから呼び出される場合用の処理 */
	@Override
	public void finalize() throws Throwable {
		// release runs in finally, so it still runs if super.finalize throws.
		try {
			super.finalize();
		} finally {
			release();
		}
	}
}
