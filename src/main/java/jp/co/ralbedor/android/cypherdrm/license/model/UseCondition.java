/*
 * Wraps the integer flag value of a policy's use conditions. Each bit test is handed to a native
 * method that takes the value and returns an int code.
 */
package jp.co.ralbedor.android.cypherdrm.license.model;

/**
 * 利用条件を表すクラスです。
 * JNIフレークワークでの定義を直接表します。
 * {@link Policy}
 */
public class UseCondition {
    public final int value;

    public UseCondition(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * True when any condition bit is set.
     */
    public boolean isEnabled() {
        return this.value != 0;
    }

//*** condition logic ***//
    public final boolean isZeroResult(int code) {
        // Turns a native result code into a boolean: only 0 counts as true.
        return (0 == code);
    }

    /**
     * These native methods need their library loaded before any check runs, or the JVM raises
     * UnsatisfiedLinkError.
     */
    private native int isAccessLimit(int value);
    private native int isAuthenticateAtIssue(int value);
    private native int isAuthenticateAtMake(int value);
    private native int isInvalidDate(int value);
    private native int isMakeAtIssue(int value);
    private native int isMaxLicensibleIssue(int value);
    private native int isMaxLicensiblePC(int value);
    private native int isUserLimit(int value);
    private native int isValidDate(int value);
    private native int isValidTerm(int value);
    private native int isValidTermPC(int value);

    /**
     * Returns true exactly when the native isAccessLimit returns 0 for this value. checkUserLimit
     * below reads isUserLimit the same way.
     */
    public boolean checkAccessLimit() {
        return this.isZeroResult(this.isAccessLimit(this.value));
    }

    public boolean checkUserLimit() {
        return this.isZeroResult(this.isUserLimit(this.value));
    }

//*** logic end ***//
}
