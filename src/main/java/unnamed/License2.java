/*
 * Mutable record of one licence, used both to build requests and to hold what reply parsers read.
 * Every field is public and also has a getter and setter, so a value set either way is seen both
 * ways. Nothing is checked or converted: numbers start at 0 and all other fields at null until
 * set.
 */
package unnamed;

import java.util.Date;

/**
 * A licence record: what a request asks for (content, policy, user or licence id) and what the server issues.
 */
public class License2 {
    /**
     * LicenseListHandler sets this from a licenseid element of a licence list reply.
     */
    public String licenseId;
    public String contentId;
    /**
     * LicenseManager.authorizeLicenseId matches this against the policy ids in an issue reply to
     * find the licence's policy.
     */
    public String policyId;
    public String userId;
    public String password;
    public String commodityId;
    public String salesId;
    public Date startDate;
    public Date endContractDate;
    public int creditsLeft;
    public int licensiblePC;
    public int licensibleIssue;
    /**
     * Per-licence error code from an issue reply. LicenseManager.authorizeLicenseId skips every
     * licence whose value is not 0.
     */
    public int error;
    public String uniqueMachineId;
    public String deviceId;
    public String alias;
    public String algorithm;
    public String spki;

    public String getLicenseId() {
        return licenseId;
    }

    public void setLicenseId(String licenseId) {
        this.licenseId = licenseId;
    }

    public String getContentId() {
        return contentId;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    public String getPolicyId() {
        return policyId;
    }

    public void setPolicyId(String policyId) {
        this.policyId = policyId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getCommodityId() {
        return commodityId;
    }

    public void setCommodityId(String commodityId) {
        this.commodityId = commodityId;
    }

    public String getSalesId() {
        return salesId;
    }

    public void setSalesId(String salesId) {
        this.salesId = salesId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndContractDate() {
        return endContractDate;
    }

    public void setEndContractDate(Date endContractDate) {
        this.endContractDate = endContractDate;
    }

    public int getCreditsLeft() {
        return creditsLeft;
    }

    public void setCreditsLeft(int creditsLeft) {
        this.creditsLeft = creditsLeft;
    }

    public int getLicensiblePC() {
        return licensiblePC;
    }

    public void setLicensiblePC(int licensiblePC) {
        this.licensiblePC = licensiblePC;
    }

    public int getLicensibleIssue() {
        return licensibleIssue;
    }

    public void setLicensibleIssue(int licensibleIssue) {
        this.licensibleIssue = licensibleIssue;
    }

    public int getError() {
        return error;
    }

    public void setError(int error) {
        this.error = error;
    }

    public String getUniqueMachineId() {
        return uniqueMachineId;
    }

    public void setUniqueMachineId(String uniqueMachineId) {
        this.uniqueMachineId = uniqueMachineId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    public String getSpki() {
        return spki;
    }

    public void setSpki(String spki) {
        this.spki = spki;
    }

    /**
     * Writes the same field as setLicensiblePC, so either spelling sets licensiblePC.
     */
    public void setLicensiblePc(int licensiblePC) {
        this.licensiblePC = licensiblePC;
    }
}
