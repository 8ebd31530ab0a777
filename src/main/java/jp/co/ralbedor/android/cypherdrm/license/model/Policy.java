/*
 * Holds one policy's settings as a CypherDataModel: its ids and name, the use and invalid
 * condition flags wrapped in UseCondition and InvalidCondition, numeric limits, and effective and
 * expiry times in epoch milliseconds. A Policy is either built empty and filled through setters,
 * or copied from a Policy2 for a given service. getFileName derives the storage name from the
 * numeric policy id. The content and license ids return null.
 */
package jp.co.ralbedor.android.cypherdrm.license.model;

import unnamed.Policy2;

/**
 * <p>ポリシーを表すクラスです。
 *
 */
public class Policy implements CypherDataModel {
    private String serviceId;

    private String policyId;

    private String policyName;

    private UseCondition policyFlag;
    private InvalidCondition invalidFlag;

    private int validTerm;
    private int accessLimit;

    private int resubleInterval;
    private int timeCHeckIntervals;

    private long effectiveDate;
    private long expiryDate;

    /** Creates a new instance of Policy */
    public Policy() {
    }

    /**
     * Copies the fields from Policy2 and wraps the raw flag ints in condition objects.
     * resubleInterval and timeCHeckIntervals are not copied and stay 0.
     */
    public Policy(String serviceId, Policy2 policy) {
        this.serviceId = serviceId;
        this.policyId = policy.getPolicyId();
        this.policyName = policy.getPolicyName();

        this.policyFlag = new UseCondition(policy.getPolicyFlag());
        this.invalidFlag = new InvalidCondition(policy.getInvalidFlag());

        this.validTerm = policy.getValidTerm();
        this.accessLimit = policy.getAccessLimit();
        // A null date leaves the field at 0. The same holds for the expiry date below.
        if (policy.getEffectiveDate() != null) {   // ポリシーにの有効期間有り
            this.effectiveDate = policy.getEffectiveDate().getTime();
        }
        if (policy.getExpiryDate() != null) {   // ポリシーにの有効期間有り
            this.expiryDate = policy.getExpiryDate().getTime();
        }
    }

    public int getAccessLimit() {
        return this.accessLimit;
    }

    public String getContentId() {
        return null;
    }

    public long getEffectiveDate() {
        return this.effectiveDate;
    }

    public long getExpiryDate() {
        return this.expiryDate;
    }

    public String getFileName() {
        // parseInt throws NumberFormatException for a null or non-decimal id. The id is formatted
        // as eight uppercase hex digits, so "255" gives "P000000FF" and "-1" gives "PFFFFFFFF".
        final int pId = Integer.parseInt(this.policyId);
        return String.format("P%08X", pId);
    }

    public InvalidCondition getInvalidFlag() {
        return this.invalidFlag;
    }

    /**
     * The invalid flag must be set first. The no-argument constructor leaves it null, so the call
     * would throw until the flag is set.
     */
    public int getInvalidFlagValue() {
        return this.invalidFlag.getValue();
    }

    public String getLicenseId() {
        return null;
    }

    public UseCondition getPolicyFlag() {
        return this.policyFlag;
    }

    /**
     * Like getInvalidFlagValue, this needs policyFlag set by the Policy2 constructor or a setter.
     */
    public int getPolicyFlagValue() {
        return this.policyFlag.getValue();
    }

    public String getPolicyId() {
        return this.policyId;
    }

    public String getPolicyName() {
        return this.policyName;
    }

    public int getResubleInterval() {
        return this.resubleInterval;
    }

    public String getServiceId() {
        return this.serviceId;
    }

    public int getTimeCHeckIntervals() {
        return this.timeCHeckIntervals;
    }

    public int getValidTerm() {
        return this.validTerm;
    }

    public void setAccessLimit(int accessLimit) {
        this.accessLimit = accessLimit;
    }

    public void setEffectiveDate(long effectiveDate) {
        this.effectiveDate = effectiveDate;
    }

    public void setExpiryDate(long expiryDate) {
        this.expiryDate = expiryDate;
    }

    public void setInvalidFlag(InvalidCondition invalidCondition) {
        this.invalidFlag = invalidCondition;
    }

    public void setInvalidFlagValue(int invalidFlagValue) {
        // Replaces the whole condition object built from the raw int. setPolicyFlagValue works the
        // same way.
        this.invalidFlag = new InvalidCondition(invalidFlagValue);
    }

    public void setPolicyFlag(UseCondition useCondition) {
        this.policyFlag = useCondition;
    }

    public void setPolicyFlagValue(int policyFlagValue) {
        this.policyFlag = new UseCondition(policyFlagValue);
    }

    public void setPolicyId(String policyId) {
        this.policyId = policyId;
    }

    public void setPolicyName(String policyName) {
        this.policyName = policyName;
    }

    public void setResubleInterval(int resubleInterval) {
        this.resubleInterval = resubleInterval;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public void setTimeCHeckIntervals(int timeCHeckIntervals) {
        this.timeCHeckIntervals = timeCHeckIntervals;
    }

    public void setValidTerm(int validTerm) {
        this.validTerm = validTerm;
    }
}
