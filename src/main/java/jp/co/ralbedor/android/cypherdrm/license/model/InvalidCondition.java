/*
 * Wraps an integer condition value and answers date and time validity checks on it through native
 * methods. Each public check passes value to its native method and returns true only when that
 * method returns 0. Each boolean is therefore the negation of its native counterpart.
 */
package jp.co.ralbedor.android.cypherdrm.license.model;

public class InvalidCondition {
    public final int value;

    private native int isBeforeIssueDate(int condition);

    private native int isBeforeLastEndDate(int condition);

    private native int isBeforeLastStartDate(int condition);

    private native int isIllegalCurrentTime(int condition);

    private native int isPassedValidTime(int condition);

    public InvalidCondition(int value) {
        this.value = value;
    }

    /**
     * Only exactly 0 gives true; every non-zero native result, not just 1, gives false.
     */
    public final boolean isZeroResult(int result) {
        return result == 0;
    }

    public boolean isNotBeforeIssueDate() {
        return isZeroResult(isBeforeIssueDate(this.value));
    }

    public boolean isNotBeforeLastStartDate() {
        return isZeroResult(isBeforeLastStartDate(this.value));
    }

    public boolean isNotBeforeLastEndDate() {
        return isZeroResult(isBeforeLastEndDate(this.value));
    }

    public boolean isNotPastValidTime() {
        return isZeroResult(isPassedValidTime(this.value));
    }

    public boolean isCurrentTimeLegal() {
        return isZeroResult(isIllegalCurrentTime(this.value));
    }

    public int getValue() {
        return this.value;
    }
}
