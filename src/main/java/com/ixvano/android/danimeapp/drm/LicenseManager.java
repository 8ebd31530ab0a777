/*
 * Defines the abstract license-acquisition service, handed out as one process-wide
 * NeoLicenseManager, together with the status codes and the request and result types it shares
 * with callers. A single request runs through execute, either returning a LicenseResult directly
 * or delivering it to an OnLicenseCompleteListener. A batch starts with executeBatch, and its
 * outcome goes out to each registered BatchLicenseCallback through notifyBatchLicenseComplete.
 * clear finishes the current instance and drops it, so the next getInstance builds a fresh one.
 */
package com.ixvano.android.danimeapp.drm;

import android.content.Context;
import android.util.SparseIntArray;

import com.ixvano.android.danimeapp.log.Log;
import com.ixvano.android.danimeapp.util.MiscUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class LicenseManager {
    static final int STATUS_SUCCESS = 200;
    static final int STATUS_REDIRECT = 461;
    static final int STATUS_FAILED_GET_KID = 462;
    static final int STATUS_FAILED_GET_LICENSE_META = 463;
    static final int STATUS_FAILED_GET_CUSTOM_DATA = 464;
    static final int STATUS_FAILED_ACQUIRE_LICENSE = 465;
    static final int STATUS_FORCE_FINISH = 466;
    static final int STATUS_ROOTED = 467;
    static final int STATUS_NETWORK_ERROR = 470;
    /**
     * Keys are OCSP error numbers and values are the statuses reported for them. isSSLError
     * searches by value, so status 473 counts as an SSL error but a raw key such as 92 does not.
     */
    static final SparseIntArray OCSP_ERROR_MAP;

    static {
        OCSP_ERROR_MAP = new SparseIntArray();
        OCSP_ERROR_MAP.append(2, 476);
        OCSP_ERROR_MAP.append(1, 475);
        OCSP_ERROR_MAP.append(91, 472);
        OCSP_ERROR_MAP.append(92, 473);
        OCSP_ERROR_MAP.append(93, 474);
    }

    /**
     * Typed as the concrete subclass; getInstance returns this same object until clear resets it.
     */
    private static NeoLicenseManager sSingleton;

    /**
     * Package-visible so code in this package can change it; this class only reads it.
     */
    boolean mIsBatchRunning = false;
    /**
     * Copy-on-write lets callbacks add or remove themselves while notifyBatchLicenseComplete
     * iterates, without ConcurrentModificationException; the loop sees the list as it was when
     * iteration began.
     */
    private final List<BatchLicenseCallback> mBatchLicenseCallbacks = new CopyOnWriteArrayList<>();

    /**
     * Synchronized so concurrent first calls create only one instance; storing the application
     * context keeps the long-lived singleton from holding a shorter-lived context.
     */
    public static synchronized LicenseManager getInstance(Context context) {
        if (sSingleton == null) {
            sSingleton = new NeoLicenseManager(context.getApplicationContext());
        }
        return sSingleton;
    }

    public abstract void execute(Request request, OnLicenseCompleteListener listener);

    public abstract LicenseResult execute(final Request request);

    public abstract void executeBatch(List<String> localIds);

    public abstract void showToast(LicenseResult responsecode);

    public boolean isRunningBatchLicense() {
        return mIsBatchRunning;
    }

    public void addBatchCallback(BatchLicenseCallback batchCallback) {
        mBatchLicenseCallbacks.add(batchCallback);
    }

    public void notifyBatchLicenseComplete(LicenseResult result) {
        for (BatchLicenseCallback callback: mBatchLicenseCallbacks) {
            callback.notifyLicenseComplete(result);
        }
    }

    public void removeBatchCallback(BatchLicenseCallback batchCallback) {
        mBatchLicenseCallbacks.remove(batchCallback);
    }

    public abstract void revokeProvisioning();

    public abstract void finish();

    /**
     * Acts on the static singleton rather than on this instance, and requires one to exist, since
     * it calls finish before nulling the field.
     */
    public void clear() {
        sSingleton.finish();
        sSingleton = null;
    }

    public interface BatchLicenseCallback {
        void notifyLicenseComplete(LicenseResult result);
    }

    public interface OnLicenseCompleteListener {
        void onComplete(LicenseResult result);
    }

    public static class LicenseResult extends Exception {
        public final int mStatus;
        public final String mMessage;
        public String mErrorCode;
        public Throwable mThrowable;    //Exception that caused the license error
        public String mSslErrorUrl;     //SSL Error URL if applicable
        public int mLicenseErrorCode;   //License error code
        public String mErrorInfo;       //Additional error information

        public UpdateContentInfo updatedData;

        /**
         * Set only by the redirect constructor.
         */
        String mRedirectUrl;            //Redirect url for a redirect status

        /**
         * These counts are filled only by the batch constructor and stay zero otherwise.
         */
        int mTotalCount;
        int mSuccessCount;
        boolean mIsContentsDecreased;

        public long mLicenseExpiration; //Expiration of the acquired license

        public LicenseResult(int status, String msg, String errorCode) {
            mStatus = status;
            mMessage = msg;
            try {
                // An error code that parses as an int is passed through MiscUtils.absIntToLong and
                // stored as the decimal string of the result. Text that Integer.valueOf rejects,
                // including null or values outside int range, is stored unchanged.
                mErrorCode = String.valueOf(MiscUtils.absIntToLong(Integer.valueOf(errorCode)));
            } catch (NumberFormatException nfe) {
                mErrorCode = errorCode;
            }
        }

        public LicenseResult(int status) {
            // The convenience constructors pass "0", so their mErrorCode is the string form of
            // absIntToLong(0).
            this(status, null, "0");
            Log.v("license. status=" + status);
        }

        public LicenseResult(int status, int total, int success, boolean isDecreased) {
            this(status, null, "0");
            mTotalCount = total;
            mSuccessCount = success;
            mIsContentsDecreased = isDecreased;
            Log.v("license batch finished. total=" + total + ", success=" + success);
        }

        public LicenseResult(int status, String redirectUrl) {
            this(status, null, "0");
            mRedirectUrl = redirectUrl;
            Log.v("license. status=" + status + ", redirectUrl=[" + redirectUrl + "]");
        }

        public LicenseResult(int status, Throwable cause) {
            this(status, null, "0");
            // The cause is only logged, not kept in mThrowable, and must be non-null because
            // toString is called on it.
            Log.w("license. status=" + status + ", msg=" + cause.toString());
        }

        public LicenseResult(int status, String msg, String errorCode, Throwable cause, String url) {
            this(status, msg, errorCode);
            mSslErrorUrl = url;
            // Same non-null requirement on cause; only the URL is retained.
            Log.w("license. status=" + status + ", msg=" + cause.toString());
        }

        public LicenseResult(int status, String msg, String errorCode, String url) {
            this(status, msg, errorCode);
            mSslErrorUrl = url;
            Log.w("license. status=" + status + ", url=" + url);
        }

        /**
         * This is the only constructor that keeps the cause and the license error details, and it
         * writes no log line.
         */
        public LicenseResult(int status, String msg, String errorCode, Throwable cause, int licenseErrorCode, String errorInfo) {
            this(status, msg, errorCode);
            mThrowable = cause;
            mLicenseErrorCode = licenseErrorCode;
            mErrorInfo = errorInfo;
        }

        public boolean isOK() {
            return mStatus == STATUS_SUCCESS;
        }

        public boolean isSSLError() {
            // indexOfValue scans the five mapped statuses linearly, which is cheap at this size.
            return OCSP_ERROR_MAP.indexOfValue(mStatus) >= 0;
        }
    }

    public static class UpdateContentInfo {
        public String mContentId;
        public String mTitle;
        public String mChapters;
        public Integer mMinTimeToSkip;
        public Integer mSkipWaitTime;
    }

    public static class Request {
        public String mContentId;
        public String mMpdUrl;
        public String mLicenseUrl;
        public String mCustomDataUrl;
        public String mOneTimeKey;
    }
}
