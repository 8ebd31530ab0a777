// Stand-in for the licence record that the proprietary software PlayReady engine returns from a
// licence query (see ReferenceTimeMediaDrm, which is never available here): its status, validity
// window, first-play limit and persistence, as given when it is made.
package unnamed;

import java.util.Date;

public class DrmLicenseInfo {
    private final int status;
    private final Date beginDate;
    private final Date endDate;
    private final int firstPlaySeconds;
    private final boolean persistent;

    public DrmLicenseInfo(int status, Date beginDate, Date endDate, int firstPlaySeconds, boolean persistent) {
        this.status = status;
        this.beginDate = beginDate;
        this.endDate = endDate;
        this.firstPlaySeconds = firstPlaySeconds;
        this.persistent = persistent;
    }

    /** 0 when no licence was found. */
    public int getStatus() {
        return status;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public int getFirstPlaySeconds() {
        return firstPlaySeconds;
    }

    public boolean isPersistent() {
        return persistent;
    }
}
