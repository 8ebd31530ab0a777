/*
 * Builds the XML body for license-server requests of three kinds: issuing licenses, confirming
 * them, or fetching an authentication URL for one content. A caller constructs it with a
 * RequestType, fills the public fields through the setters, then calls toXml, which branches on
 * type and pulls in getIssueLicensesXml, getConfirmLicensesXml and getUserAgent as needed. The
 * authurl kind reads only the first license's content ID, while issue and confirm also send the
 * machine ID and current date. User-agent data comes from CypherDrmInfo, CypherDrmManager, the
 * default Locale and a native model lookup.
 */
package jp.co.ralbedor.android.cypherdrm.license.serverCommunication.request;

import android.text.TextUtils;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import jp.co.ralbedor.android.cypherdrm.CypherDrmManager;

import unnamed.ArcDeviceUtils;
import unnamed.CypherDrmInfo;
import unnamed.DateFormats;
import unnamed.DrmLog;
import unnamed.License2;
import unnamed.RequestBody;

/**
 * LicenseRequestBody
 *
 */
public class LicenseRequestBody extends RequestBody {

    /**
     * Licenses to send; toXml reads index 0 for authurl and issue requests, so the list must hold
     * at least one entry for those types.
     */
    public List<License2> licenses;
    /**
     * When true, every license element in an issue request gets an authbeforeissue flag, and the
     * first license's key pin may be sent.
     */
    public boolean authBeforeIssue;
    /**
     * Sent only in issue requests, and only when non-null.
     */
    public String googlePlayDeviceId;
    public String machineId;
    public RequestType type;
    public String clientSpecInfoGetId;
    /**
     * Written in the form yyyy/MM/dd HH:mm:ss for issue and confirm requests.
     */
    public Date currentDate;
    public String deviceIdRevision;
    /**
     * When true, adds an empty offlineauth element to issue requests.
     */
    public boolean offlineAuth;

    static public enum RequestType {
        issue,
        confirm,
        authurl
    }

    /**
     * Both flags start false, so issue requests carry neither authbeforeissue nor offlineauth
     * until they are set.
     */
    public LicenseRequestBody(RequestType type) {
        this.type = type;
        this.authBeforeIssue = false;
        this.offlineAuth = false;
    }

    @Override
    public String toXml() {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        sb.append("<reqbody>");
        sb.append(ArcDeviceUtils.toXmlElement("authid", "AUTH_ID_PLACEHOLDER"));
        // Unlike the device-ID body, this body wraps the service info in its own serviceinfo
        // element.
        sb.append(ArcDeviceUtils.toXmlElement("serviceinfo", getServiceInfo()));
        sb.append(ArcDeviceUtils.toXmlElement("reqtype", this.getRequestTypeName()));
        // An authurl request nests one contentid, taken from the first license, inside authurl and
        // sends nothing else; a list of three licenses still yields a single contentid.
        if (this.type == RequestType.authurl) {
            String contentId = ArcDeviceUtils.toXmlElement("contentid", licenses.get(0).getContentId());
            sb.append(ArcDeviceUtils.toXmlElement("authurl", contentId));
        } else {
            sb.append(ArcDeviceUtils.toXmlElement("uniquemachineid", machineId));
            sb.append(ArcDeviceUtils.toXmlElement("currentdate", DateFormats.format("yyyy/MM/dd HH:mm:ss", currentDate)));
            // Issue requests add the device revision, optional Play device ID, optional offline
            // flag, licenses and user agent, in that order.
            if (this.type == RequestType.issue) {
                sb.append(ArcDeviceUtils.toXmlElement("deviceidrevision", this.deviceIdRevision));
                if (this.googlePlayDeviceId != null) {
                    sb.append(ArcDeviceUtils.toXmlElement("googleplaydeviceid", this.googlePlayDeviceId));
                }
                if (offlineAuth) {
                    sb.append("<offlineauth/>");
                }
                sb.append(ArcDeviceUtils.toXmlElement("licenses", this.getIssueLicensesXml()));
                sb.append(ArcDeviceUtils.toXmlElement("useragent", this.getUserAgent()));
                License2 license = licenses.get(0);
                // The public key pin comes from the first license only, and only when
                // authBeforeIssue is set and that license has a non-empty SPKI value.
                if (authBeforeIssue
                        && !ArcDeviceUtils.isNullOrZeroBytes(license.getSpki())) {
                    sb.append("<publickeypin>");
                    sb.append(ArcDeviceUtils.toXmlElement("algorithm", license.getAlgorithm()));
                    sb.append(ArcDeviceUtils.toXmlElement("spki", license.getSpki()));
                    sb.append("</publickeypin>");
                }
            } else if (this.type == RequestType.confirm) {
                sb.append(ArcDeviceUtils.toXmlElement("licenses", this.getConfirmLicensesXml()));
                // Confirm requests send the client spec ID only when it is non-null.
                if (clientSpecInfoGetId != null) {
                    sb.append(ArcDeviceUtils.toXmlElement("clientspecinfogetid", this.clientSpecInfoGetId));
                }
            }
        }
        sb.append("</reqbody>");
        return sb.toString();
    }

    /**
     * authurl maps to "get" rather than its enum name; issue and confirm keep their own names.
     */
    private String getRequestTypeName() {
        if (this.type == RequestType.issue) {
            return "issue";
        } else if (this.type == RequestType.confirm) {
            return "confirm";
        } else if (this.type == RequestType.authurl) {
            return "get";
        }
        return null;
    }

    /**
     * Writes one license element per list entry, in list order. contentid and licenseid are
     * skipped only when null, so empty strings are still written. An empty list yields an empty
     * string.
     */
    public final String getConfirmLicensesXml() {
        StringBuilder sb = new StringBuilder();
        for (Iterator<License2> i = licenses.iterator(); i.hasNext(); ) {
            License2 license = i.next();
            sb.append("<license>");
            if (license.getContentId() != null) {
                sb.append(ArcDeviceUtils.toXmlElement("contentid", license.getContentId()));
            }
            if (license.getLicenseId() != null) {
                sb.append(ArcDeviceUtils.toXmlElement("licenseid", license.getLicenseId()));
            }
            sb.append("</license>");
        }
        return sb.toString();
    }

    /**
     * Issue variant of the license list: TextUtils.isEmpty skips both null and empty values. A
     * license ID takes precedence over credentials: when licenseid is present, userid and password
     * are not sent at all; otherwise userid is sent, with password only alongside it. Only the
     * user ID and password go through escapeXml.
     */
    public final String getIssueLicensesXml() {
        StringBuilder sb = new StringBuilder();
        for (Iterator<License2> i = licenses.iterator(); i.hasNext(); ) {
            License2 license = i.next();
            sb.append("<license>");
            if (!TextUtils.isEmpty(license.getContentId())) {
                sb.append(ArcDeviceUtils.toXmlElement("contentid", license.getContentId()));
            }
            if (!TextUtils.isEmpty(license.getPolicyId())) {
                sb.append(ArcDeviceUtils.toXmlElement("policyid", license.getPolicyId()));
            }
            if (!TextUtils.isEmpty(license.getLicenseId())) {
                sb.append(ArcDeviceUtils.toXmlElement("licenseid", license.getLicenseId()));
                DrmLog.debugWithTag("LicenseRequestBody", "LicSvrRequestParams LicenseId:\"" + license.getLicenseId() + "\"");
            } else if (!TextUtils.isEmpty(license.getUserId())) {
                sb.append(ArcDeviceUtils.toXmlElement("userid", ArcDeviceUtils.escapeXml(license.getUserId())));
                DrmLog.debugWithTag("LicenseRequestBody", "LicSvrRequestParams UserId:\"" + ArcDeviceUtils.escapeXml(license.getUserId() + "\""));
                if (!TextUtils.isEmpty(license.getPassword())) {
                    sb.append(ArcDeviceUtils.toXmlElement("password", ArcDeviceUtils.escapeXml(license.getPassword())));
                    // the password itself is never written to the log
                    DrmLog.debugWithTag("LicenseRequestBody", "LicSvrRequestParams Password:\"****\"");
                }
            }
            // Repeated inside each license element, not written once for the whole request.
            if (authBeforeIssue) {
                sb.append("<authbeforeissue/>");
            }
            sb.append("</license>");
        }
        return sb.toString();
    }

    /**
     * Returns null for any type other than issue; toXml calls it only in the issue branch. It
     * writes app, library, a fixed Android platform, OS, model and the default locale's language
     * code.
     */
    public String getUserAgent() {
        if (this.type != RequestType.issue) {
            return null;
        }
        StringBuilder result = new StringBuilder();

        String app = ArcDeviceUtils.toXmlElement("app", getAppInfo());
        result.append(app);

        String library = ArcDeviceUtils.toXmlElement("library", getLibraryInfo());
        result.append(library);

        String platform = ArcDeviceUtils.toXmlElement("platform", "Android");
        result.append(platform);

        String os = ArcDeviceUtils.toXmlElement("os", CypherDrmInfo.getOsInfo());
        result.append(os);

        // The model string from CypherDrmInfo passes through the native getExtraModel before being
        // sent.
        String model = ArcDeviceUtils.toXmlElement("model", getExtraModel(CypherDrmInfo.getModelInfo()));
        result.append(model);
        String lang = ArcDeviceUtils.toXmlElement("lang", Locale.getDefault().getLanguage());
        result.append(lang);
        return result.toString();
    }

    /**
     * Implemented in a native library, which must be loaded before getUserAgent runs or the call
     * throws UnsatisfiedLinkError.
     */
    private native String getExtraModel(String model);

    static private String getAppInfo() {
        StringBuilder result = new StringBuilder();
        String name = ArcDeviceUtils.toXmlElement("name", CypherDrmInfo.getAppName());
        result.append(name);
        String versionName = ArcDeviceUtils.toXmlElement("versionname", CypherDrmInfo.getAppVersion());
        result.append(versionName);
        // The integer version code becomes its decimal string, for example 42 becomes "42".
        String versionCode = ArcDeviceUtils.toXmlElement("versionnumber", Integer.toString(CypherDrmInfo.getAppVersionCode()));
        result.append(versionCode);
        return result.toString();
    }

    /**
     * The library name is a fixed string; only the version comes from CypherDrmManager.
     */
    static public String getLibraryInfo() {
        StringBuilder result = new StringBuilder();
        String name = ArcDeviceUtils.toXmlElement("name", "CypherGuard SDK");
        result.append(name);
        String version = ArcDeviceUtils.toXmlElement("version", CypherDrmManager.getVersion());
        result.append(version);
        return result.toString();
    }

    public void setCurrentDate(Date currentDate) {
        this.currentDate = currentDate;
    }

    /**
     * Stores the list reference, so later changes to the list show up in toXml.
     */
    public void setLicenses(List<License2> licenses) {
        this.licenses = licenses;
    }

    public void setAuthBeforeIssue(boolean authBeforeIssue) {
        this.authBeforeIssue = authBeforeIssue;
    }

    public void setGooglePlayDeviceId(String googlePlayDeviceId) {
        this.googlePlayDeviceId = googlePlayDeviceId;
    }

    public void setClientSpecInfoGetId(String clientSpecInfoGetId) {
        this.clientSpecInfoGetId = clientSpecInfoGetId;
    }

    public void setMachineId(String machineId) {
        this.machineId = machineId;
    }

    public void setDeviceIdRevision(String deviceIdRevision) {
        this.deviceIdRevision = deviceIdRevision;
    }

}
