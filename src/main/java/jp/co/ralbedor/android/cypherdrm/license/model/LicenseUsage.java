/*
 * Tracks how one License is being used (idle, in use or invalid) and decides whether it may be
 * used right now. checkStatus reads the license status code. For status 1 it compares the current
 * time with the license's dates and counters under the Policy's flags, and it invalidates and
 * saves the license for some failures. startUse and finishUse record start and end times, use
 * counts and credits on the License, and they switch the shared mutable state field. saveLicense
 * writes the whole License through a CypherFile.
 */
package jp.co.ralbedor.android.cypherdrm.license.model;

import java.util.Date;

import auth.error.AuthException;

import jp.co.ralbedor.android.cypherdrm.license.licenseFolder.CypherFile;

import unnamed.FileType;
import unnamed.IdleState;
import unnamed.InUseState;
import unnamed.InvalidState;
import unnamed.UseState;

public class LicenseUsage {

    public final License license;
    public UseState state;

    public LicenseUsage(License lic) {
        this.license = lic;
        this.state = new IdleState();
    }

    public void resetState() {
        this.state = new IdleState();
    }

    /**
     * When the policy's InvalidCondition reports isCurrentTimeLegal as true, this sets status 0,
     * switches to InvalidState and writes the file, then returns true. Otherwise nothing changes.
     * checkStatus ignores the result and returns its failure status either way.
     */
    public final boolean invalidateOnFlag(final Policy p) {
        InvalidCondition ic = p.getInvalidFlag();
        if (ic.isCurrentTimeLegal()) {
            this.invalidateLicense();
            this.saveLicense();
            return true;
        }
        return false;
    }

    public enum AvailabilityStatus {
        AVAILABLE,
        INVALID_STATUS,
        UNMUCH_LOGON_USER,
        P_BEFORE_ISSUE_DATE,
        P_BEFORE_LAST_START_DATE,
        P_BEFORE_LAST_END_DATE,
        L_BEFORE_START_DATE,
        L_PASSED_END_CONTRACT_DATE,
        L_OVER_USER_LIMIT,
        L_OVER_ACCES_LIMIT,
        CORRUPTED_FILE;
    }

    public AvailabilityStatus checkStatus() {

        // Status 0 and status 2 both give INVALID_STATUS, and status 1 runs the checks below. Any
        // other code, such as 3 or -1, gives CORRUPTED_FILE.
        switch (this.license.getStatus()) {
            case 0:
                return AvailabilityStatus.INVALID_STATUS;

            case 2:
                return AvailabilityStatus.INVALID_STATUS;

            case 1:
                // One timestamp is taken and used for every comparison, so all the checks judge
                // the same instant.
                long now = (new Date()).getTime();
                // Check Policy Flag 'Not before issue date'
                Policy p = this.license.getPolicy();
                if (p.getInvalidFlag().isNotBeforeIssueDate()) {
                    // A last issue date counts only when it is positive. Example: with first issue
                    // at 1000, last issue at 0 and now at 900, the first test fails and
                    // P_BEFORE_ISSUE_DATE is returned.
                    if (now < this.license.getFirstIssueDate() ||
                            (0 < this.license.getLastIssueDate() && now < this.license.getLastIssueDate())) {
                        this.invalidateOnFlag(p);
                        return AvailabilityStatus.P_BEFORE_ISSUE_DATE;
                    }
                }

                // Check Policy flag 'Not before last end date'
                if (p.getInvalidFlag().isNotBeforeLastEndDate()) {
                    // The checks run in a fixed order and the first failure returns. With both
                    // flags set and the clock earlier than both the last end and last start dates,
                    // P_BEFORE_LAST_END_DATE is reported.
                    if (now < this.license.getLastEndDate()) {
                        this.invalidateOnFlag(p);
                        return AvailabilityStatus.P_BEFORE_LAST_END_DATE;
                    }
                }

                // check Policy Flag 'Not before last start date'
                if (p.getInvalidFlag().isNotBeforeLastStartDate()) {
                    if (now < this.license.getLastStartDate()) {
                        this.invalidateOnFlag(p);
                        return AvailabilityStatus.P_BEFORE_LAST_START_DATE;
                    }
                }

                // Check Start contract date
                if (0 < this.license.getStartDate()) {
                    // The start date is checked only when it is positive. This failure never
                    // invalidates or saves the license.
                    if (now < this.license.getStartDate()) {
                        return AvailabilityStatus.L_BEFORE_START_DATE;
                    }
                }

                // Check End contract date
                if (0 != this.license.getEndContractDate()) {
                    if (this.license.getEndContractDate() < now) {
                        // The license is invalidated only under the isNotPastValidTime flag, but
                        // the status is returned in both cases.
                        if (p.getInvalidFlag().isNotPastValidTime()) {
                            this.invalidateLicense();
                            this.saveLicense();
                        }
                        return AvailabilityStatus.L_PASSED_END_CONTRACT_DATE;
                    }
                }

                // Check Policy flag Access limit
                if (p.getPolicyFlag().checkAccessLimit()) {
                    // A zero or negative credit count always invalidates and saves, with no flag
                    // needed, whenever the access limit applies.
                    if (this.license.getCreaditsLeft() <= 0) {
                        this.invalidateLicense();
                        this.saveLicense();
                        return AvailabilityStatus.L_OVER_ACCES_LIMIT;
                    }
                }

                return AvailabilityStatus.AVAILABLE;

            default:
                return AvailabilityStatus.CORRUPTED_FILE;
        }
    }

    /**
     * Changes only memory. Callers call saveLicense afterwards when the change must persist.
     */
    public void invalidateLicense() {
        this.license.setStatus(0);
        this.state = new InvalidState();
    }

    public boolean isIdle() {
        return this.state.isActive();
    }

    /**
     * An AuthException is caught and printed, so the caller gets no sign that saving failed.
     */
    public final void saveLicense(){
        final CypherFile file = new CypherFile(FileType.LICENSE_FILE);
        file.setDataSource(this.license);
        try{
            file.saveFile();
        } catch (AuthException e){
            e.printStackTrace();
        }
    }

    /**
     * Only an active state records the end time. When the access limit applies and no credits are
     * left, the method returns early and leaves InvalidState. Every other path ends in IdleState.
     */
    public void finishUse() {

        if (this.state.isActive()) {
            Date end = new Date();
            this.license.setLastEndDate(end.getTime());

            if (this.license.getPolicy().getPolicyFlag().checkAccessLimit()) {
                if (this.license.getCreaditsLeft() <= 0) {
                    this.invalidateLicense();
                    return;
                }
            }
        }
        this.state = new IdleState();
    }

    /**
     * The first-use dates are written only while they are still 0, so they keep the earliest
     * start. Example: with credits at 1, a start drops them to 0 and the following finishUse
     * invalidates the license. Nothing is saved here.
     */
    public void startUse() {
        if (!this.state.isActive()) {
            final long startTime = (new Date()).getTime();
            if (0 == this.license.getFirstUsedDate()) {
                this.license.setFirstUsedDate(startTime);
            }
            if (0 == this.license.getFirstUseDateAfterReIssue()) {
                this.license.setFirstUseDateAfterReIssue(startTime);
            }

            this.license.setLastStartDate(startTime);
            this.license.setTotalUseCnt(this.license.getTotalUseCnt() + 1);

            if (this.license.getPolicy().getPolicyFlag().checkAccessLimit()) {
                this.license.setCreaditsLeft(this.license.getCreaditsLeft() - 1);
            }
        }
        // Reached on every path, so a second call while active doesn't count a second use.
        this.state = new InUseState();
    }
}
