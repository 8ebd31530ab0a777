/*
 * Holds one content record's id, name, vendor name and key as plain strings. Each field is public
 * and also has a getter and setter that read or write it directly with no checks, so null or empty
 * values pass through unchanged.
 */
package unnamed;

/**
 * A content record as the licence server sends it.
 */
public class Content2 {
    public String contentId;
    public String contentName;
    public String vendorName;
    public String contentKey;

    public String getContentId() {
        return contentId;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    public String getContentName() {
        return contentName;
    }

    public void setContentName(String contentName) {
        this.contentName = contentName;
    }

    public String getVendorName() {
        return vendorName;
    }

    public void setVendorName(String vendorName) {
        this.vendorName = vendorName;
    }

    public String getContentKey() {
        return contentKey;
    }

    public void setContentKey(String contentKey) {
        this.contentKey = contentKey;
    }

}
