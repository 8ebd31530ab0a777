/*
 * Holds one content's resume state (playback point, its last-update time in seconds, the
 * resume-info URL and its expiry, and a multi-device flag). It moves that state between a server
 * JSON item, a DownloadRecord, a Parcel and the resume table behind Contents.CONTENT_RESUME_URI.
 * The JSON constructor validates fields and throws StoreException code 101, with a sub-code for
 * the failing field. save() looks up the stored row through findResume and Reader, then reconciles
 * the two before inserting or updating. The start status stays in memory and in the Parcel, but
 * toContentValues does not write it and Reader does not read it, so a record loaded from the table
 * keeps the default START_RESUME.
 */
package com.ixvano.android.danimeapp.contents;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.ixvano.android.danimeapp.StoreException;
import com.ixvano.android.danimeapp.downloads.DownloadRecord;
import com.ixvano.android.danimeapp.util.Fetch;
import com.ixvano.android.danimeapp.util.JSONObjectEx;

import org.json.JSONException;

public class ResumeRecord implements Parcelable {
    /**
     * Row id, filled only by Reader; it is neither parceled nor written back, so it is 0 on
     * records built any other way.
     */
    private long mId;
    public String mContentId;
    /**
     * isStartResume() compares against this; save() zeroes mPoint whenever it is anything other
     * than START_RESUME.
     */
    public int mStartStatus = Contents.START_RESUME;
    public int mPoint;
    public long mLastupdate;
    public String mInfoUrl;
    public long mInfoUrlExpiration;
    public boolean mMultiDeviceState;

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other scrambles every later field.
     */
    public static final Creator<ResumeRecord> CREATOR = new Creator<ResumeRecord>() {
        @Override
        public ResumeRecord createFromParcel(Parcel source) {
            ResumeRecord record = new ResumeRecord();
            record.mContentId = source.readString();
            record.mStartStatus = source.readInt();
            record.mPoint = source.readInt();
            record.mLastupdate = source.readLong();
            record.mInfoUrl = source.readString();
            record.mInfoUrlExpiration = source.readLong();
            record.mMultiDeviceState = source.readInt() == 1;
            return record;
        }

        @Override
        public ResumeRecord[] newArray(int size) {
            return new ResumeRecord[size];
        }
    };

    public ResumeRecord() {
    }

    public void save(ContentResolver resolver, boolean multiDeviceEnabled) {
        save(resolver, multiDeviceEnabled, false);
    }

    /**
     * Reconciles this record with the stored row for the same content_id and writes the result
     * back. With multi-device off, the row is simply inserted or overwritten. With it on, the
     * later of the two update times decides whose point is kept, and isInitialAccess replaces the
     * update time with the current epoch seconds. Fields of this object are changed in place, so
     * the caller sees what was written.
     */
    public void save(ContentResolver resolver, boolean multiDeviceEnabled,
            boolean isInitialAccess) {
        final String[] whereArgs = new String[] { mContentId };
        ResumeRecord rec = findResume(resolver);

        if (!multiDeviceEnabled) {
            if (rec == null) {
                resolver.insert(Contents.CONTENT_RESUME_URI, toContentValues());
            } else {
                resolver.update(Contents.CONTENT_RESUME_URI,
                    toContentValues(), "content_id = ?",
                    whereArgs);
            }
        } else {
            // No stored row: the record is inserted after clearing what it should not carry. A
            // non-multi-device record keeps no point, update time or URL; a multi-device one keeps
            // its point only when starting from resume.
            if (rec == null) {
                if (!isMultiDeviceState() || !isStartResume()) {
                    mPoint = 0;
                }
                if (!isMultiDeviceState()) {
                    mLastupdate = 0;
                    mInfoUrl = null;
                    mInfoUrlExpiration = 0;
                } else if (isInitialAccess) {
                    mLastupdate = System.currentTimeMillis() / 1000;
                } else if (!isStartResume()) {
                    mLastupdate = 0;
                }
                resolver.insert(Contents.CONTENT_RESUME_URI, toContentValues());
            } else if (mMultiDeviceState) {
                if (mLastupdate > rec.mLastupdate) {
                    if (isInitialAccess) {
                        mLastupdate = System.currentTimeMillis() / 1000;
                    }
                    resolver.update(Contents.CONTENT_RESUME_URI,
                            toContentValues(), "content_id = ?",
                            whereArgs);

                } else {
                    mPoint = rec.mPoint;
                    if (isInitialAccess) {
                        mLastupdate = System.currentTimeMillis() / 1000;
                    } else {
                        mLastupdate = rec.mLastupdate;
                    }
                    resolver.update(Contents.CONTENT_RESUME_URI,
                            toContentValues(), "content_id = ?",
                            whereArgs);
                }
            } else {
                mPoint = rec.mPoint;
                mLastupdate = rec.mLastupdate;
                mInfoUrl = rec.mInfoUrl;
                mInfoUrlExpiration = rec.mInfoUrlExpiration;
                mMultiDeviceState = rec.mMultiDeviceState;
                resolver.update(Contents.CONTENT_RESUME_URI,
                        toContentValues(), "content_id = ?",
                        whereArgs);
            }
            // Runs after the write, so a non-resume start shows point 0 to the caller while the
            // row keeps the merged point.
            if (!isStartResume()) {
                mPoint = 0;
            }
        }
    }

    /**
     * startTop forces status TOP, with point and update time 0. Otherwise point and update time
     * are read only for multi-device items and stay 0 for the rest. A -1 default marks a missing
     * value, which is rejected only when the status is resume. A JSONException from the typed
     * getters maps to the same sub-code as a missing value.
     */
    public ResumeRecord(JSONObjectEx json, boolean startTop)
            throws StoreException, JSONException {
        mContentId = json.getString("contentId");
        if (startTop) {
            mStartStatus = Contents.toStartStatus("TOP");
        } else {
            mStartStatus = Contents.toStartStatus(json.optString(
                    "startStatus", "TOP"));
        }

        // Only the value 1 counts as multi-device; an absent key defaults to 0.
        mMultiDeviceState = json.optIntEx(
                "multideviceState", 0) == 1;

        mInfoUrl = json.optString("resumeInfoUrl");
        if (mMultiDeviceState && TextUtils.isEmpty(mInfoUrl)) {
            throw new StoreException(
                    101,
                    "resumeInfoUrl required on multi-device",
                    "6");
        }

        if (startTop) {
            mPoint = 0;
        } else if (mMultiDeviceState) {
            try {
                mPoint = json.optIntEx("resumePoint", -1);
                if (isStartResume() && mPoint < 0) {
                    throw new StoreException(
                            101,
                            "resumePoint required on resume",
                            "4");
                }
            } catch (JSONException e) {
                throw new StoreException(
                        101,
                        "resumePoint is type mismatch.",
                        "4");
            }
        }

        if (startTop) {
            mLastupdate = 0;
        } else if (mMultiDeviceState) {
            try {
                mLastupdate = json.optLongEx(
                        "resumePointLastupdate", -1L);
                if (isStartResume() && mLastupdate < 0) {
                    throw new StoreException(
                            101,
                            "resumePointLastupdate required on resume.",
                            "5");
                }
            } catch (JSONException e) {
                throw new StoreException(
                        101,
                        "resumePointLastupdate is type mismatch.",
                        "5");
            }
        }

        // Required on every multi-device item, even with startTop; 0 passes, and only a negative
        // or missing value fails.
        if (mMultiDeviceState) {
            try {
                mInfoUrlExpiration = json
                        .optLongEx(
                                "resumeInfoUrlExpiration",
                                -1L);
                if (mInfoUrlExpiration < 0) {
                    throw new StoreException(
                            101,
                            "resumeInfoUrlExpiration required on multi-device.",
                            "7");
                }
            } catch (JSONException e) {
                throw new StoreException(
                        101,
                        "resumeInfoUrlExpiration is type mismatch.",
                        "7");
            }
        }
    }

    public ResumeRecord(DownloadRecord dlRec) {
        mContentId = dlRec.mContentId;
        mStartStatus = dlRec.mStartStatus;
        mPoint = dlRec.mResumePoint;
        mLastupdate = dlRec.mResumePointLastupdate;
        mInfoUrl = dlRec.mResumeInfoUrl;
        mInfoUrlExpiration = dlRec.mResumeInfoUrlExpiration;
        mMultiDeviceState = dlRec.mMultiDeviceState;
    }

    /**
     * Returns the first matching row, or null when there is none or no cursor comes back; the
     * finally block closes the cursor even if reading throws.
     */
    private ResumeRecord findResume(ContentResolver resolver) {
        final String whereClause = "content_id = ?";
        final String[] whereArgs = new String[] { mContentId };
        Cursor c = null;
        try {
            c = resolver.query(Contents.CONTENT_RESUME_URI, null,
                    whereClause, whereArgs, null);
            return (c != null && c.moveToFirst()) ?
                    new Reader(c).newRecord() : null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    private boolean isValidResumeInfoUrl() {
        return !TextUtils.isEmpty(mInfoUrl);
    }

    private ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("content_id", mContentId);
        values.put("resume_point", mPoint);
        values.put("resume_point_lastupdate", mLastupdate);
        values.put("resume_info_url", mInfoUrl);
        values.put("resume_info_url_expiration", mInfoUrlExpiration);
        values.put("multi_device_state", mMultiDeviceState);
        return values;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean isMultiDeviceState() {
        return mMultiDeviceState;
    }

    public boolean isStartResume() {
        return mStartStatus == Contents.START_RESUME;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mContentId);
        dest.writeInt(mStartStatus);
        dest.writeInt(mPoint);
        dest.writeLong(mLastupdate);
        dest.writeString(mInfoUrl);
        dest.writeLong(mInfoUrlExpiration);
        dest.writeInt(mMultiDeviceState ? 1 : 0);
    }

    /**
     * True only for a multi-device record with a non-empty info URL.
     */
    public boolean shouldSendResume() {
        return mMultiDeviceState && isValidResumeInfoUrl();
    }

    public static class Reader extends Fetch {
        public Reader(Cursor cursor) {
            super(cursor);
        }

        public ResumeRecord newRecord() {
            ResumeRecord rec = new ResumeRecord();
            updateFromDB(rec);
            return rec;
        }

        /**
         * Fills rec from the cursor's current row and leaves the start status untouched; the
         * boolean put by toContentValues is read back as 1 for true.
         */
        public void updateFromDB(ResumeRecord rec) {
            rec.mId = getLong("_id");
            rec.mContentId = getString(rec.mContentId,
                    "content_id");
            rec.mPoint = getInt("resume_point");
            rec.mLastupdate = getLong("resume_point_lastupdate");
            rec.mInfoUrl = getString(rec.mInfoUrl,
                    "resume_info_url");
            rec.mInfoUrlExpiration = getLong(
                    "resume_info_url_expiration");
            rec.mMultiDeviceState = (getInt("multi_device_state") == 1);
        }
    }
}
