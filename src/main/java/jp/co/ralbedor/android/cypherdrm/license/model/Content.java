/*
 * Data model for one content item: service and content IDs, name, vendor name, content key, and
 * its licenses keyed by license ID. It implements CypherDataModel with the fixed file name info
 * and null license and policy IDs. It can be built empty or filled from a Content2 record tagged
 * with a service ID.
 */
package jp.co.ralbedor.android.cypherdrm.license.model;

import java.util.HashMap;
import java.util.Map;

import unnamed.Content2;

public class Content implements CypherDataModel {
    private final String CONTENT_FILE_NAME;
    private String contentId;
    private String contentKey;
    private String contentName;
    private Map<String, License> licenses;
    private String serviceId;
    private String venderName;

    @Override // jp.co.ralbedor.android.cypherdrm.license.model.CypherDataModel
    public String getFileName() {
        return "info";
    }

    @Override // jp.co.ralbedor.android.cypherdrm.license.model.CypherDataModel
    public String getLicenseId() {
        return null;
    }

    @Override // jp.co.ralbedor.android.cypherdrm.license.model.CypherDataModel
    public String getPolicyId() {
        return null;
    }

    public Content() {
        this.CONTENT_FILE_NAME = "info";
        this.licenses = new HashMap();
    }

    /**
     * Copies the descriptive fields from contentData. The licenses map starts empty and is filled
     * through addLicenseMap.
     */
    public Content(String serviceId, Content2 contentData) {
        this.CONTENT_FILE_NAME = "info";
        this.licenses = new HashMap();
        this.serviceId = serviceId;
        this.contentId = contentData.getContentId();
        this.contentName = contentData.getContentName();
        this.venderName = contentData.getVendorName();
        this.contentKey = contentData.getContentKey();
    }

    /**
     * Picks the i-th license in the HashMap's iteration order, which the map does not keep fixed.
     * It returns null when i is at or past the size, for example i=2 with two licenses.
     */
    private License getLicensesValue(int i) {
        if (this.licenses.size() <= i) {
            return null;
        }
        return (License) this.licenses.values().toArray()[i];
    }

    /**
     * Keeps the first license stored under an ID; a later license with the same ID is ignored
     * rather than replacing it. The key is License.getLicenseId, which has hyphens removed.
     */
    public void addLicenseMap(License license) {
        if (this.licenses.containsKey(license.getLicenseId())) {
            return;
        }
        this.licenses.put(license.getLicenseId(), license);
    }

    @Override // jp.co.ralbedor.android.cypherdrm.license.model.CypherDataModel
    public String getContentId() {
        return this.contentId;
    }

    public String getContentKey() {
        return this.contentKey;
    }

    public String getContentName() {
        return this.contentName;
    }

    /**
     * Returns the map object itself, so changes made by the caller change this content's licenses.
     */
    public Map<String, License> getLicenses() {
        return this.licenses;
    }

    @Override // jp.co.ralbedor.android.cypherdrm.license.model.CypherDataModel
    public String getServiceId() {
        return this.serviceId;
    }

    public String getVendorName() {
        return this.venderName;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    public void setContentKey(String contentKey) {
        this.contentKey = contentKey;
    }

    public void setContentName(String contentName) {
        this.contentName = contentName;
    }

    /**
     * Replaces the map reference, so later addLicenseMap calls write into the map passed here.
     */
    public void setLicenses(Map<String, License> licenses) {
        this.licenses = licenses;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public void setVenderName(String venderName) {
        this.venderName = venderName;
    }
}
