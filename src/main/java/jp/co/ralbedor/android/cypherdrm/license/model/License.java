/*
 * Model of one license: its IDs, status, credits, use counts, issue and use dates, contract dates,
 * device binding and policy. It can be built empty, from a License2 record plus a service ID, or
 * as a copy of another License. Use, end, cancel, invalidate and the status check are handed to a
 * LicenseUsage created with this license. The license ID and file name it reports come from the
 * stored ID with its hyphens removed.
 */
package jp.co.ralbedor.android.cypherdrm.license.model;

import unnamed.ArcDeviceUtils;
import unnamed.License2;

public class License implements CypherDataModel {
    /**
     * Values stored in status.
     */
    public static final int STATUS_HOLD = 2;
    public static final int STATUS_INVALID = 0;
    public static final int STATUS_VALID = 1;
    private String commodityId;
    private String contentId;
    private int creaditsLeft;
    private long endContractDate;
    private long firstIssueDate;
    private long firstUsedDate;
    private long firstUsedDateAfterReIssue;
    private long lastEndDate;
    private long lastIssueDate;
    private long lastStartDate;
    private Integer licensibleIssue;
    private Integer licensiblePC;
    private String licenseId;
    private Policy policy;
    private String policyId;
    private int salesId;
    private String serviceId;
    private long startDate;
    private int status;
    private int totalUseCnt;
    /**
     * These three start as empty strings. setDeviceId and setAlias store an empty string whenever
     * ArcDeviceUtils.isNullOrZeroBytes reports true.
     */
    private String machineNo = "";
    public String deviceId = "";
    private String alias = "";
    /**
     * This field initializer runs once per instance, including through the chained this() calls,
     * so each License gets its own LicenseUsage tied to this object.
     */
    private final LicenseUsage licensibility = new LicenseUsage(this);

    public License() {
    }

    public License(String serviceId, License2 licenseData) {
        this();
        this.serviceId = serviceId;
        this.licenseId = licenseData.getLicenseId();
        this.contentId = licenseData.getContentId();
        this.policyId = licenseData.getPolicyId();
        this.commodityId = licenseData.getCommodityId();
        // salesId arrives as a string. A non-numeric value makes Integer.parseInt throw
        // NumberFormatException and construction fails.
        this.salesId = Integer.parseInt(licenseData.getSalesId());
        this.creaditsLeft = licenseData.getCreditsLeft();
        // The dates are optional, and a null Date leaves the field at 0.
        if (licenseData.getStartDate() != null) {
            this.startDate = licenseData.getStartDate().getTime();
        }
        if (licenseData.getEndContractDate() != null) {
            this.endContractDate = licenseData.getEndContractDate().getTime();
        }
        // Goes through the setters so empty device IDs and aliases are stored as empty strings.
        setDeviceId(licenseData.getDeviceId());
        setAlias(licenseData.getAlias());
        this.licensiblePC = licenseData.getLicensiblePC();
        this.licensibleIssue = licenseData.getLicensibleIssue();
    }

    /**
     * The copy does not take alias, machineNo, salesId or policy, so they fall back to "", "", 0
     * and null. licenseId is copied through getLicenseId, so the copy holds it without hyphens.
     * The copy also gets a fresh LicenseUsage of its own.
     */
    public License(License license) {
        this();
        this.serviceId = license.getServiceId();
        this.licenseId = license.getLicenseId();
        this.contentId = license.getContentId();
        this.policyId = license.getPolicyId();
        this.commodityId = license.getCommodityId();
        this.status = license.getStatus();
        this.totalUseCnt = license.getTotalUseCnt();
        this.creaditsLeft = license.getCreaditsLeft();
        this.firstIssueDate = license.getFirstIssueDate();
        this.lastIssueDate = license.getLastIssueDate();
        this.firstUsedDate = license.getFirstUsedDate();
        this.firstUsedDateAfterReIssue = license.getFirstUseDateAfterReIssue();
        this.lastStartDate = license.getLastStartDate();
        this.lastEndDate = license.getLastEndDate();
        this.startDate = license.getStartDate();
        this.endContractDate = license.getEndContractDate();
        this.deviceId = license.getDeviceId();
        this.licensiblePC = license.getLicensiblePC();
        this.licensibleIssue = license.getLicensibleIssue();
    }

    /**
     * Example: "ab-cd-ef" becomes "abcdef", and a null ID stays null.
     */
    private String getLicenseIdNoHyphen() {
        String id = this.licenseId;
        if (id == null) {
            return null;
        }
        return id.replace("-", "");
    }

    public void cancel() {
        this.licensibility.resetState();
    }

    public LicenseUsage.AvailabilityStatus checkAndInvalidate() {
        return this.licensibility.checkStatus();
    }

    public void end() {
        this.licensibility.finishUse();
    }

    public String getAlias() {
        return this.alias;
    }

    public String getCommodityId() {
        return this.commodityId;
    }

    public long getCommodityIdNum() {
        // Throws NumberFormatException if commodityId is null or is not a decimal long.
        return Long.parseLong(this.commodityId);
    }

    @Override // jp.co.ralbedor.android.cypherdrm.license.model.CypherDataModel
    public String getContentId() {
        return this.contentId;
    }

    public int getCreaditsLeft() {
        return this.creaditsLeft;
    }

    public String getDeviceId() {
        return this.deviceId;
    }

    public long getEndContractDate() {
        return this.endContractDate;
    }

    @Override // jp.co.ralbedor.android.cypherdrm.license.model.CypherDataModel
    public String getFileName() {
        // Example: license ID "ab-cd" with device ID "d1" gives "abcd-d1", and with no device ID
        // it is just "abcd". A null license ID appends the text "null".
        StringBuilder sb = new StringBuilder();
        sb.append(getLicenseIdNoHyphen());
        if (!ArcDeviceUtils.isNullOrZeroBytes(this.deviceId)) {
            sb.append("-");
            sb.append(this.deviceId);
        }
        return sb.toString();
    }

    public long getFirstIssueDate() {
        return this.firstIssueDate;
    }

    public long getFirstUseDateAfterReIssue() {
        return this.firstUsedDateAfterReIssue;
    }

    public long getFirstUsedDate() {
        return this.firstUsedDate;
    }

    public long getLastEndDate() {
        return this.lastEndDate;
    }

    public long getLastIssueDate() {
        return this.lastIssueDate;
    }

    public long getLastStartDate() {
        return this.lastStartDate;
    }

    @Override // jp.co.ralbedor.android.cypherdrm.license.model.CypherDataModel
    public String getLicenseId() {
        // Returns the hyphen-free form. Content.addLicenseMap keys licenses by this value, so
        // lookups there must use IDs without hyphens.
        return getLicenseIdNoHyphen();
    }

    public LicenseUsage getLicensibility() {
        return this.licensibility;
    }

    public Integer getLicensibleIssue() {
        return this.licensibleIssue;
    }

    public Integer getLicensiblePC() {
        return this.licensiblePC;
    }

    public String getMachineNo() {
        return this.machineNo;
    }

    public Policy getPolicy() {
        return this.policy;
    }

    @Override // jp.co.ralbedor.android.cypherdrm.license.model.CypherDataModel
    public String getPolicyId() {
        return this.policyId;
    }

    public int getSalesId() {
        return this.salesId;
    }

    @Override // jp.co.ralbedor.android.cypherdrm.license.model.CypherDataModel
    public String getServiceId() {
        return this.serviceId;
    }

    public long getStartDate() {
        return this.startDate;
    }

    public int getStatus() {
        return this.status;
    }

    public int getTotalUseCnt() {
        return this.totalUseCnt;
    }

    public void invalidate() {
        this.licensibility.invalidateLicense();
    }

    public boolean isUsing() {
        // Returns exactly what LicenseUsage.isIdle reports.
        return this.licensibility.isIdle();
    }

    public void setAlias(String alias) {
        // A value that isNullOrZeroBytes flags is stored as "", so getAlias never returns null
        // through this setter.
        if (ArcDeviceUtils.isNullOrZeroBytes(alias)) {
            this.alias = "";
        } else {
            this.alias = alias;
        }
    }

    public void setCommodityId(String commodityId) {
        this.commodityId = commodityId;
    }

    public void setCommodityIdNum(long commodityIdNum) {
        // Stored as a decimal string, for example 42 becomes "42", which getCommodityIdNum parses
        // back.
        this.commodityId = String.valueOf(commodityIdNum);
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    public void setCreaditsLeft(int creaditsLeft) {
        this.creaditsLeft = creaditsLeft;
    }

    public void setDeviceId(String deviceId) {
        if (ArcDeviceUtils.isNullOrZeroBytes(deviceId)) {
            this.deviceId = "";
        } else {
            this.deviceId = deviceId;
        }
    }

    public void setEndContractDate(long endContractDate) {
        this.endContractDate = endContractDate;
    }

    public void setFirstIssueDate(long firstIssueDate) {
        this.firstIssueDate = firstIssueDate;
    }

    public void setFirstUseDateAfterReIssue(long firstUsedDateAfterReIssue) {
        this.firstUsedDateAfterReIssue = firstUsedDateAfterReIssue;
    }

    public void setFirstUsedDate(long firstUsedDate) {
        this.firstUsedDate = firstUsedDate;
    }

    public void setLastEndDate(long lastEndDate) {
        this.lastEndDate = lastEndDate;
    }

    public void setLastIssueDate(long lastIssueDate) {
        this.lastIssueDate = lastIssueDate;
    }

    public void setLastStartDate(long lastStartDate) {
        this.lastStartDate = lastStartDate;
    }

    public void setLicenseId(String licenseId) {
        this.licenseId = licenseId;
    }

    public void setLicensibleIssue(Integer licensibleIssue) {
        this.licensibleIssue = licensibleIssue;
    }

    public void setLicensiblePC(Integer licensiblePC) {
        this.licensiblePC = licensiblePC;
    }

    public void setMachineNo(String machineNo) {
        this.machineNo = machineNo;
    }

    public void setPolicy(Policy policy) {
        this.policy = policy;
    }

    public void setPolicyId(String policyId) {
        this.policyId = policyId;
    }

    public void setSalesId(int salesId) {
        this.salesId = salesId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public void setStartDate(long startDate) {
        this.startDate = startDate;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTotalUseCnt(int totalUseCnt) {
        this.totalUseCnt = totalUseCnt;
    }

    public void use() {
        // Starts a use through LicenseUsage. end, cancel and invalidate hand the other transitions
        // to the same object.
        this.licensibility.startUse();
    }
}
