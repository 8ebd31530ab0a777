// Stand-in for com.inisoft.playready.android.MediaLicense, the licence record of a proprietary
// PlayReady SDK that no registry serves. It declares the getters that unnamed.MediaLicenseProxy
// looks up; since the engine is absent (see PlayReadyMediaDrm), no licence is ever found.
package com.inisoft.playready.android;

import java.util.Date;

public class MediaLicense {
    public static final int STATUS_NOT_FOUND = 0;

    public int getStatus() {
        return STATUS_NOT_FOUND;
    }

    public boolean isUsable() {
        return false;
    }

    public boolean isPersistent() {
        return false;
    }

    public Date getExpirationDate() {
        return null;
    }

    public Date getExpirationBeginDate() {
        return null;
    }

    public Date getExpirationEndDate() {
        return null;
    }

    public int getFirstPlayExpirationSeconds() {
        return 0;
    }

    public Date getFirstPlayExpirationEndDate() {
        return null;
    }

    public String getErrorMessage() {
        return "the software PlayReady engine is not available";
    }
}
