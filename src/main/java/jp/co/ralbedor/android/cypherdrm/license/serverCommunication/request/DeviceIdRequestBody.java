/*
 * Builds the XML request body for a device-ID inquiry or validation. A caller constructs it with a
 * request type and must call setContent before toXml, because toXml and each private helper read
 * content directly. toXml writes the fixed header elements, then has the private helpers build the
 * app, library, validate and device sections as XML fragments, which toXml wraps under its own
 * tags. Optional values are written only when ArcDeviceUtils.isNullOrZeroBytes says they are not
 * empty, so absent fields simply drop out of the body.
 */
package jp.co.ralbedor.android.cypherdrm.license.serverCommunication.request;

import unnamed.AndDeviceInfo;
import unnamed.AppDeviceInfo;
import unnamed.ArcDeviceUtils;
import unnamed.BaseDeviceInfo;
import unnamed.CypherDrmInfo;
import unnamed.RequestBody;

/**
 * DeviceIdRequestBody
 *
 */
public class DeviceIdRequestBody extends RequestBody {
    /**
     * Decides both the reqtype text and whether the validate section is written; the constructor
     * sets it.
     */
    public DeviceRequestType type;
    /**
     * Device data read by every part of toXml; its getScheme value decides which concrete subclass
     * getAttributesXml casts it to.
     */
    public BaseDeviceInfo content;
    public final boolean unusedFlag = false;

    /**
     * The two request kinds; getTypeName maps each to a reqtype string spelled the same as the
     * constant.
     */
    public static enum DeviceRequestType {
        inquiry,
        validate;
    }

    public DeviceIdRequestBody(DeviceRequestType deviceRequestType) {
        type = deviceRequestType;
    }

    @Override
    public
    String toXml() {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        sb.append("<reqbody>");
        sb.append(ArcDeviceUtils.toXmlElement("reqtype", getTypeName()));
        sb.append(ArcDeviceUtils.toXmlElement("authid", "AUTH_ID_PLACEHOLDER"));
        // The service info is appended as returned, without an enclosing element of its own.
        sb.append(getServiceInfo());
        sb.append(ArcDeviceUtils.toXmlElement("scheme", content.getScheme()));
        sb.append(ArcDeviceUtils.toXmlElement("app", this.getAppInfoXml()));
        sb.append(ArcDeviceUtils.toXmlElement("library", this.getLibraryInfoXml()));
        // The alias is optional and left out when empty.
        if (!ArcDeviceUtils.isNullOrZeroBytes(content.getAlias()))
            sb.append(ArcDeviceUtils.toXmlElement("alias", content.getAlias()));

        // Only a validate request carries the device ID and revision being checked; an inquiry
        // sends just the device attributes.
        if (DeviceRequestType.validate == type) {
            sb.append(ArcDeviceUtils.toXmlElement("validate", this.getDeviceInfoXml()));
        }
        // The device section is written for both request types; its content depends on the scheme.
        sb.append(ArcDeviceUtils.toXmlElement("device", this.getAttributesXml()));
        // unsupported system
        if (!ArcDeviceUtils.isNullOrZeroBytes(ArcDeviceUtils.getPlatform())) {
            sb.append("<comments>");
            sb.append(ArcDeviceUtils.toXmlElement("comment", "unsupported:" + ArcDeviceUtils.getPlatform()));
            sb.append(ArcDeviceUtils.toXmlElement("comment", "detection:" + ArcDeviceUtils.getArcPaths()));
            sb.append(ArcDeviceUtils.toXmlElement("comment", "hardware:" + CypherDrmInfo.hardware));
            sb.append("</comments>");
        }
        sb.append("</reqbody>");
        return sb.toString();
    }

    /**
     * Returns the inner elements of app: name, versionname and versionnumber, each only when
     * non-empty; if all three are empty, the app element wraps an empty string.
     */
    private String getAppInfoXml() {
        StringBuilder sb = new StringBuilder();
        if (!ArcDeviceUtils.isNullOrZeroBytes(content.getAppName()))
            sb.append(ArcDeviceUtils.toXmlElement("name", content.getAppName()));
        if (!ArcDeviceUtils.isNullOrZeroBytes(content.getAppVersionName()))
            sb.append(ArcDeviceUtils.toXmlElement("versionname", content.getAppVersionName()));
        if (!ArcDeviceUtils.isNullOrZeroBytes(content.getAppVersionNumber()))
            sb.append(ArcDeviceUtils.toXmlElement("versionnumber", content.getAppVersionNumber()));
        return sb.toString();
    }

    /**
     * Emits one attribute element per device property, each holding a code and a value. A scheme
     * equal to "AND" means content must be an AndDeviceInfo, and any other scheme means it must be
     * an AppDeviceInfo; a mismatch throws ClassCastException. Values are appended directly between
     * the value tags rather than through toXmlElement.
     */
    private String getAttributesXml() {
        StringBuilder sb = new StringBuilder();

        // getScheme must return a non-null value here, since equals is called on it.
        if (content.getScheme().equals("AND")) {
            AndDeviceInfo andDeviceInfo = (AndDeviceInfo) content;

            sb.append("<attribute>");
            sb.append("<code>AND01</code>");
            sb.append("<value>");
            // AND01 is always written, even when empty; each AND code below is added only when its
            // value is non-empty.
            sb.append(andDeviceInfo.getAnd01());
            sb.append("</value>");
            sb.append("</attribute>");

            if (!ArcDeviceUtils.isNullOrZeroBytes(andDeviceInfo.getAnd02())) {
                sb.append("<attribute>");
                sb.append("<code>AND02</code>");
                sb.append("<value>");
                sb.append(andDeviceInfo.getAnd02());
                sb.append("</value>");
                sb.append("</attribute>");
            }

            if (!ArcDeviceUtils.isNullOrZeroBytes(andDeviceInfo.getAnd03())) {
                sb.append("<attribute>");
                sb.append("<code>AND03</code>");
                sb.append("<value>");
                sb.append(andDeviceInfo.getAnd03());
                sb.append("</value>");
                sb.append("</attribute>");
            }
            if (!ArcDeviceUtils.isNullOrZeroBytes(andDeviceInfo.getAnd04())) {
                sb.append("<attribute>");
                sb.append("<code>AND04</code>");
                sb.append("<value>");
                sb.append(andDeviceInfo.getAnd04());
                sb.append("</value>");
                sb.append("</attribute>");
            }
            if (!ArcDeviceUtils.isNullOrZeroBytes(andDeviceInfo.getAnd06())) {
                sb.append("<attribute>");
                sb.append("<code>AND06</code>");
                sb.append("<value>");
                sb.append(andDeviceInfo.getAnd06());
                sb.append("</value>");
                sb.append("</attribute>");
            }

            if (!ArcDeviceUtils.isNullOrZeroBytes(andDeviceInfo.getAnd07())) {
                sb.append("<attribute>");
                sb.append("<code>AND07</code>");
                sb.append("<value>");
                sb.append(andDeviceInfo.getAnd07());
                sb.append("</value>");
                sb.append("</attribute>");
            }

            if (!ArcDeviceUtils.isNullOrZeroBytes(andDeviceInfo.getAnd08())) {
                sb.append("<attribute>");
                sb.append("<code>AND08</code>");
                sb.append("<value>");
                sb.append(andDeviceInfo.getAnd08());
                sb.append("</value>");
                sb.append("</attribute>");
            }

        } else {
            // Any scheme other than "AND" is sent as two unconditional attributes: APP01 holds the
            // subscheme and APP02 the device ID.
            AppDeviceInfo appDeviceInfo = (AppDeviceInfo) content;
            sb.append("<attribute>");
            sb.append("<code>APP01</code>");
            sb.append("<value>");
            sb.append(appDeviceInfo.getSubscheme());
            sb.append("</value>");
            sb.append("</attribute>");
            sb.append("<attribute>");
            sb.append("<code>APP02</code>");
            sb.append("<value>");
            sb.append(appDeviceInfo.getDeviceId());
            sb.append("</value>");
            sb.append("</attribute>");
        }
        return sb.toString();
    }

    /**
     * Library name and version, each left out when empty.
     */
    private String getLibraryInfoXml() {
        StringBuilder sb = new StringBuilder();
        if (!ArcDeviceUtils.isNullOrZeroBytes(content.getLibraryName()))
            sb.append(ArcDeviceUtils.toXmlElement("name", content.getLibraryName()));
        if (!ArcDeviceUtils.isNullOrZeroBytes(content.getLibraryVersion()))
            sb.append(ArcDeviceUtils.toXmlElement("version", content.getLibraryVersion()));
        return sb.toString();
    }

    /**
     * Content of the validate element: the device ID to check and its revision, each left out when
     * empty.
     */
    private String getDeviceInfoXml() {
        StringBuilder sb = new StringBuilder();
        if (!ArcDeviceUtils.isNullOrZeroBytes(content.getDeviceIdToValidate()))
            sb.append(ArcDeviceUtils.toXmlElement("deviceid", content.getDeviceIdToValidate()));
        if (!ArcDeviceUtils.isNullOrZeroBytes(content.getRevision()))
            sb.append(ArcDeviceUtils.toXmlElement("revision", content.getRevision()));
        return sb.toString();
    }

    /**
     * Maps the enum to its wire name; any other value, such as null, gives null.
     */
    private String getTypeName() {
        if (type == DeviceRequestType.inquiry)
            return "inquiry";
        else if (type == DeviceRequestType.validate)
            return "validate";
        return null;
    }

    /**
     * Must be called before toXml; it stores the reference that later reads go through.
     */
    public void setContent(BaseDeviceInfo deviceInfo) {
        this.content = deviceInfo;
    }
}
