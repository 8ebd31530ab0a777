/*
 * Carries one licence policy's identity, flags, validity dates, term and access limit as mutable
 * fields with matching getters and setters.
 */
package unnamed;

import java.util.Date;

/**
 * A policy as the licence server sends it.
 */
public class Policy2 {
    /**
     * Each field is public as well as wrapped by an accessor; both reach the same storage.
     */
    public String policyId;
    public String policyName;
    public int policyFlag;
    public int invalidFlag;
    /**
     * Dates stay null until set and are stored by reference, so changing a Date passed in or
     * returned changes this policy's.
     */
    public Date effectiveDate;
    public Date expiryDate;
    /**
     * An int never set reads as 0, so an absent term or limit can't be told from a value of 0.
     */
    public int validTerm;
    public int accessLimit;

    public String getPolicyId() {
        return policyId;
    }

    public void setPolicyId(String policyId) {
        this.policyId = policyId;
    }

    public String getPolicyName() {
        return policyName;
    }

    public void setPolicyName(String policyName) {
        this.policyName = policyName;
    }

    public int getPolicyFlag() {
        return policyFlag;
    }

    public void setPolicyFlag(int policyFlag) {
        this.policyFlag = policyFlag;
    }

    public int getInvalidFlag() {
        return invalidFlag;
    }

    public void setInvalidFlag(int invalidFlag) {
        this.invalidFlag = invalidFlag;
    }

    public Date getEffectiveDate() {
        return effectiveDate;
    }

    public void setEffectiveDate(Date effectiveDate) {
        this.effectiveDate = effectiveDate;
    }

    public Date getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(Date expiryDate) {
        this.expiryDate = expiryDate;
    }

    public int getValidTerm() {
        return validTerm;
    }

    public void setValidTerm(int validTerm) {
        this.validTerm = validTerm;
    }

    public int getAccessLimit() {
        return accessLimit;
    }

    public void setAccessLimit(int accessLimit) {
        this.accessLimit = accessLimit;
    }

}
