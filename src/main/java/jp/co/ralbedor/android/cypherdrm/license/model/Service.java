/*
 * Holds one service's id, name and key, its content cipher settings and a last-check timestamp.
 * The values come either from a ServiceInfoResponse or through setters. Every Service instance
 * returns the same fixed file name, and its content, license and policy ids return null.
 */
package jp.co.ralbedor.android.cypherdrm.license.model;

import java.util.Locale;

import unnamed.ServiceInfoResponse;

/**
 * <p>サービス情報を表すクラスです。
 */
public class Service implements CypherDataModel {
    private final String SERVICE_FILE_NAME = "info";

    private String serviceId;
    private String serviceName;
    private String serviceKey;

    /**
     * Neither field is filled from ServiceInfoResponse; they stay empty until their setters are called.
     */
    private String contAlgorithm = "";
    private String contMode = "";
    private int keyLength;

    private long lastCheckDate = 1;

    public Service() {
    }

    public Service(ServiceInfoResponse serviceInfo) {
        // The id is upper-cased with Locale.ENGLISH, so the result doesn't depend on the device
        // locale: "ab12" becomes "AB12". A null id stays null.
        String serviceId = serviceInfo.getServiceId();
        if (serviceId != null) {
            serviceId = serviceId.toUpperCase(Locale.ENGLISH);
        }

        this.serviceId = serviceId;
        this.serviceName = serviceInfo.getServiceName();
        this.serviceKey = serviceInfo.getServiceKey();

        // Stores the key's character count as received. This requires a non-null service key from
        // the response.
        this.keyLength = this.serviceKey.length();
    }

    public String getContAlgorithm() {
        return this.contAlgorithm;
    }

    public String getContMode() {
        return this.contMode;
    }

    public String getContentId() {
        return null;
    }

    public String getFileName() {
        return SERVICE_FILE_NAME;
    }

    public int getKeyLength() {
        return this.keyLength;
    }

    public long getLastCheckDate() {
        return this.lastCheckDate;
    }

    public String getLicenseId() {
        return null;
    }

    public String getPolicyId() {
        return null;
    }

    public String getServiceId() {
        return this.serviceId;
    }

    public String getServiceKey() {
        return this.serviceKey;
    }

    public String getServiceName() {
        return this.serviceName;
    }

    public void setContAlgorithm(String contAlgorithm) {
        this.contAlgorithm = contAlgorithm;
    }

    public void setContMode(String contMode) {
        this.contMode = contMode;
    }

    public void setKeyLength(int keyLength) {
        this.keyLength = keyLength;
    }

    public void setLastCheckDate(long lastCheckDate) {
        this.lastCheckDate = lastCheckDate;
    }

    public void setServiceId(String serviceId) {
        // Unlike the constructor, this setter stores the id without changing its case.
        this.serviceId = serviceId;
    }

    public void setServiceKey(String serviceKey) {
        this.serviceKey = serviceKey;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

}
