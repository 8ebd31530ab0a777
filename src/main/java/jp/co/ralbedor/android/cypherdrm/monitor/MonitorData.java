/*
 * Gathers the data for one monitoring report and turns it into a nested JSON object. Device, app,
 * library, network and service details live in static fields shared by every instance, while each
 * instance holds event data: when it occurred, error codes, a list of AR errors and
 * license/content details. An instance is filled through createOccurredAt, the error setters,
 * addARMonitorData and setContentInfo, then read out with toJson, which delegates to
 * createJSONFromMap. Null or empty values are left out, and a group is left out when it has
 * nothing in it. Exceptions in the builders and date formatters are swallowed, so failures give
 * fewer fields or an empty object instead of throwing.
 */
package jp.co.ralbedor.android.cypherdrm.monitor;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import jp.co.ralbedor.android.cypherdrm.CypherDrmManager;
import jp.co.ralbedor.android.cypherdrm.license.model.License;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.ArError;
import unnamed.ArcDeviceUtils;
import unnamed.CertificateSession;

public class MonitorData {
    /**
     * Constant values: platform is written into every device_info group and the library name into
     * every library_info group.
     */
    private static final String libraryName = "CypherGuard";
    private static final String platform = "Android";

    /**
     * UTC timestamp for the event. Left out of the JSON while null.
     */
    private volatile String occurredAt = null;
    /**
     * The static fields are shared by all instances and kept across reports. They are volatile so
     * that a value written on one thread, such as the network callback's thread, is seen when
     * another thread serializes.
     */
    private static volatile String serviceId = null;
    private volatile String capsualizedFileServiceId = null;
    private static volatile String deviceId = null;
    private static volatile String osVersion = null;
    private static volatile String osVersionNumber = null;
    private static volatile String modelName = null;
    private static volatile String cpuArch = null;
    private static volatile String appName = null;
    private static volatile String appVersion = null;
    private static volatile String appVersionNumber = null;
    private static volatile String libraryVersion = null;
    private volatile String errorCode = null;
    private volatile String errorInternalCode = null;
    private volatile String errorDetailInfo = null;
    /**
     * Guarded by synchronizing on the list itself, both when adding in addARMonitorData and when
     * iterating in createJSONFromMap.
     */
    private List<ArError> arErrors = new ArrayList<>();
    private static volatile String networkType = null;

    /**
     * Zero means unset: policy_id and content_id are written only when the value is positive.
     */
    private volatile int policyId = 0;
    private volatile int contentId = 0;
    private volatile String userId = null;
    private volatile String licenseId = null;
    private volatile String fileUrl = null;
    private volatile String firstIssueDate = null;
    private volatile String endContractDate = null;
    private volatile String lastUseStartDate = null;
    private volatile String lastUseEndDate = null;

    /**
     * Builds plain maps group by group (top level, device_info, app_info, library_info,
     * error_info, ar_error_info, content_info) and wraps the top-level map in a JSONObject at the
     * end. Each string is added only when it is non-null and non-empty, and each nested map only
     * when it holds at least one entry.
     */
    private JSONObject createJSONFromMap() {
        Map<String, Object> mapData = new HashMap<>();
        try {
            String value = occurredAt;
            if (!isNullOrEmpty(value)) {
                mapData.put("occurred_at", value);
            }
            value = getServiceId();
            if (!isNullOrEmpty(value)) {
                mapData.put("service_id", value);
            }
            value = getCapsualizedFileServiceId();
            if (!isNullOrEmpty(value)) {
                mapData.put("capsualized_file_service_id", value);
            }
            // platform is always put, so device_info always appears even when every other device
            // field is unset.
            Map<String, Object> deviceInfoMap = new HashMap<>();
            deviceInfoMap.put("platform", platform);
            value = getDeviceId();
            if (!isNullOrEmpty(value)) {
                deviceInfoMap.put("device_id", value);
            }
            value = getOsVersion();
            if (!isNullOrEmpty(value)) {
                deviceInfoMap.put("os_version", value);
            }
            value = getOsVersionNumber();
            if (!isNullOrEmpty(value)) {
                deviceInfoMap.put("os_version_number", value);
            }
            value = getModelName();
            if (!isNullOrEmpty(value)) {
                deviceInfoMap.put("model_name", value);
            }
            value = getCpuArch();
            if (!isNullOrEmpty(value)) {
                deviceInfoMap.put("cpu_arch", value);
            }
            value = getNetworkType();
            if (!isNullOrEmpty(value)) {
                deviceInfoMap.put("network_type", value);
            }
            if (!deviceInfoMap.isEmpty()) {
                mapData.put("device_info", deviceInfoMap);
            }

            Map<String, Object> appInfoMap = new HashMap<>();
            value = getAppName();
            if (!isNullOrEmpty(value)) {
                appInfoMap.put("app_name", value);
            }
            value = getAppVersion();
            if (!isNullOrEmpty(value)) {
                appInfoMap.put("app_version", value);
            }
            value = getAppVersionNumber();
            if (!isNullOrEmpty(value)) {
                appInfoMap.put("app_version_number", value);
            }
            if (!appInfoMap.isEmpty()) {
                mapData.put("app_info", appInfoMap);
            }
            // library_name is always put, so library_info is always present and the isEmpty check
            // below always passes.
            Map<String, Object> libraryInfoMap = new HashMap<>();
            libraryInfoMap.put("library_name", libraryName);
            value = getLibraryVersion();
            if (!isNullOrEmpty(value)) {
                libraryInfoMap.put("library_version", value);
            }
            if (!libraryInfoMap.isEmpty()) {
                mapData.put("library_info", libraryInfoMap);
            }
            Map<String, Object> errorInfoMap = new HashMap<>();
            value = getErrorCode();
            if (!isNullOrEmpty(value)) {
                errorInfoMap.put("error_code", value);
            }
            value = getErrorInternalCode();
            if (!isNullOrEmpty(value)) {
                errorInfoMap.put("error_internal_code", value);
            }
            value = getErrorDetailInfo();
            if (!isNullOrEmpty(value)) {
                errorInfoMap.put("error_detail_info", value);
            }
            if (!errorInfoMap.isEmpty()) {
                mapData.put("error_info", errorInfoMap);
            }

            // Iterates under the list's lock so that a concurrent addARMonitorData cannot change
            // the list mid-loop. Errors without an error code are skipped, and a null from
            // toArErrorJson is dropped.
            JSONArray jsonArArrayData = new JSONArray();
            synchronized (arErrors) {
                for (ArError arError : arErrors) {
                    if (isNullOrEmpty(arError.getErrorCode())) {
                        continue;
                    }
                    JSONObject jsonArData = toArErrorJson(arError);
                    if (jsonArData != null) {
                        jsonArArrayData.put(jsonArData);
                    }
                }
            }
            if (jsonArArrayData.length() > 0) {
                // Nested so the output reads ar_error_info.ar_error_list[...]. An exception here
                // loses only this group, not the whole report.
                JSONObject jsonArIp = new JSONObject();
                try {
                    jsonArIp.put("ar_error_list", jsonArArrayData);
                    mapData.put("ar_error_info", jsonArIp);
                } catch (Exception ignore) {
                }
            }

            Map<String, Object> contentInfoMap = new HashMap<>();

            // The ints are sent as strings: policyId 7 becomes "7", and 0 or a negative value is
            // left out.
            int iintValue = getPolicyId();
            if (iintValue > 0) {
                contentInfoMap.put("policy_id", Integer.toString(iintValue));
            }
            iintValue = getContentId();
            if (iintValue > 0) {
                contentInfoMap.put("content_id", Integer.toString(iintValue));
            }
            value = getUserId();
            if (!isNullOrEmpty(value)) {
                contentInfoMap.put("user_id", value);
            }
            value = getLicenseId();
            if (!isNullOrEmpty(value)) {
                contentInfoMap.put("license_id", value);
            }
            value = getFileUrl();
            if (!isNullOrEmpty(value)) {
                contentInfoMap.put("file_url", value);
            }
            value = getFirstIssueDate();
            if (!isNullOrEmpty(value)) {
                contentInfoMap.put("first_issue_date", value);
            }
            value = getEndContractDate();
            if (!isNullOrEmpty(value)) {
                contentInfoMap.put("end_contract_date", value);
            }
            value = getLastUseStartDate();
            if (!isNullOrEmpty(value)) {
                contentInfoMap.put("last_use_start_date", value);
            }
            value = getLastUseEndDate();
            if (!isNullOrEmpty(value)) {
                contentInfoMap.put("last_use_end_date", value);
            }
            if (!contentInfoMap.isEmpty()) {
                mapData.put("content_info", contentInfoMap);
            }
            // The source is a HashMap, so the order of keys in the JSON text is not fixed.
            return new JSONObject(mapData);
        } catch (Exception ignore) {
        }
        // Reached only when something above threw, in which case the report carries no fields at
        // all.
        return new JSONObject();
    }

    /**
     * A new SimpleDateFormat is made per call because that class is not thread-safe. Z prints a
     * numeric offset and the zone is UTC, so a Date at epoch 0 formats as
     * "1970-01-01T00:00:00+0000". Any exception gives an empty string.
     */
    public static String formatDate(Date date) {
        try {
            String format = "yyyy-MM-dd'T'HH:mm:ssZ";
            DateFormat df = new SimpleDateFormat(format);
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            return df.format(date);
        } catch (Exception ignore) {
        }
        return "";
    }

    /**
     * The value goes straight into new Date, so it is read as milliseconds since the epoch: 1000
     * gives "1970-01-01T00:00:01+0000". A null Long fails on unboxing and gives an empty string.
     */
    private static String formatDateFromUnixTime(Long unixTime) {
        try {
            String format = "yyyy-MM-dd'T'HH:mm:ssZ";
            DateFormat df = new SimpleDateFormat(format);
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            return df.format(new Date(unixTime));
        } catch (Exception ignore) {
        }
        return "";
    }

    public static String getAppName() {
        return appName;
    }

    public static String getAppVersion() {
        return appVersion;
    }

    public static String getAppVersionNumber() {
        return appVersionNumber;
    }

    public static String getCpuArch() {
        return cpuArch;
    }

    public static String getDeviceId() {
        return deviceId;
    }

    public static String getLibraryVersion() {
        return libraryVersion;
    }

    public static String getModelName() {
        return modelName;
    }

    public static String getNetworkType() {
        return networkType;
    }

    public static String getOsVersion() {
        return osVersion;
    }

    public static String getOsVersionNumber() {
        return osVersionNumber;
    }

    public static String getServiceId() {
        return serviceId;
    }

    /**
     * ar_error_code is always written; the caller has already skipped entries with an empty code.
     * The internal code and detail are added only when present. Returns null on failure, and the
     * caller drops a null.
     */
    private static JSONObject toArErrorJson(ArError arError) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ar_error_code", arError.getErrorCode());
            if (!isNullOrEmpty(arError.getErrorInternalCode())) {
                jsonObject.put("ar_error_internal_code", arError.getErrorInternalCode());
            }
            if (!isNullOrEmpty(arError.getErrorDetailInfo())) {
                jsonObject.put("ar_error_detail_info", arError.getErrorDetailInfo());
            }
            return jsonObject;
        } catch (Exception ignore) {
        }
        return null;
    }

    /**
     * Depends only on networkType, which the callback registered by setNetworkInfo sets to a
     * transport name or clears to null.
     */
    public static boolean isAvailableNetwork() {
        return !ArcDeviceUtils.isNullOrZeroBytes(networkType);
    }

    private static boolean isNullOrEmpty(String str) {
        return (str == null || str.isEmpty());
    }

    public static void setAppName(String value) {
        appName = value;
    }

    public static void setAppVersion(String value) {
        appVersion = value;
    }

    public static void setAppVersionNumber(String value) {
        appVersionNumber = value;
    }

    public static void setCpuArch(String value) {
        cpuArch = value;
    }

    public static void setDeviceId(String value) {
        deviceId = value;
    }

    public static void setLibraryVersion(String value) {
        libraryVersion = value;
    }

    public static void setModelName(String value) {
        modelName = value;
    }

    // Registers a callback that records the transport type of each network that becomes available.
    public static void setNetworkInfo() {
        try {
            Context context = CypherDrmManager.getAppContext();
            // With no app context, or without ACCESS_NETWORK_STATE permission, nothing is
            // registered and networkType keeps whatever value it had.
            if (context == null) {
                return;
            }
            if (context.checkSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                // Builds a request with no added constraints. Each call to this method registers
                // one more callback.
                NetworkRequest req = new NetworkRequest.Builder().build();
                connectivityManager.registerNetworkCallback(req, new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        // A null network, null capabilities or an exception leaves the previous
                        // networkType in place.
                        if (network != null) {
                            try {
                                NetworkCapabilities nc = connectivityManager.getNetworkCapabilities(network);
                                if (nc != null) {
                                    // The checks run in a fixed priority order: a network that
                                    // reports both Wi-Fi and VPN records "wifi". "other" is
                                    // recorded only when none of the five listed transports is
                                    // present.
                                    if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                                        MonitorData.setNetworkType("wifi");
                                        return;
                                    }
                                    if (nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                                        MonitorData.setNetworkType("mobile");
                                        return;
                                    }
                                    if (nc.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) {
                                        MonitorData.setNetworkType("blt");
                                        return;
                                    }
                                    if (nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                                        MonitorData.setNetworkType("vpn");
                                        return;
                                    }
                                    if (nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                                        MonitorData.setNetworkType("eth");
                                        return;
                                    }
                                    MonitorData.setNetworkType("other");
                                }
                            } catch (Exception ignore) {
                            }
                        }
                    }

                    @Override
                    public void onLost(Network network) {
                        try {
                            // If another network is still active, it is classified by calling
                            // onAvailable again. If no network is active, or the lost one was the
                            // active one, the type is cleared, so isAvailableNetwork then depends
                            // on the null value.
                            Network active = connectivityManager.getActiveNetwork();
                            if (active == null || active.equals(network)) {
                                MonitorData.setNetworkType(null);
                            } else {
                                onAvailable(active);
                            }
                        } catch (Exception ignore) {
                        }
                    }
                });
            }
        } catch (Exception ignore) {
        }
    }

    public static void setNetworkType(String value) {
        networkType = value;
    }

    public static void setOsVersion(String value) {
        osVersion = value;
    }

    public static void setOsVersionNumber(String value) {
        osVersionNumber = value;
    }

    public static void setServiceId(String value) {
        serviceId = value;
    }

    /**
     * Appends under the same lock that createJSONFromMap holds while iterating. An entry with an
     * empty error code is kept here but skipped when serializing.
     */
    public void addARMonitorData(String errorCode, String errorInternalCode, String errorDetailInfo) {
        ArError data = new ArError(errorCode, errorInternalCode, errorDetailInfo);
        synchronized (arErrors) {
            arErrors.add(data);
        }
    }

    /**
     * Uses the same UTC pattern as formatDate, stamped with the current time. If formatting fails,
     * occurredAt keeps its previous value.
     */
    public void createOccurredAt() {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            String occurredAt = sdf.format(new Date(System.currentTimeMillis()));
            setOccurredAt(occurredAt);
        } catch (Exception ignore) {
        }
    }

    public String getCapsualizedFileServiceId() {
        return capsualizedFileServiceId;
    }

    public int getContentId() {
        return contentId;
    }

    public String getEndContractDate() {
        return endContractDate;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorDetailInfo() {
        return errorDetailInfo;
    }

    public String getErrorInternalCode() {
        return errorInternalCode;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public String getFirstIssueDate() {
        return firstIssueDate;
    }

    public String getLastUseEndDate() {
        return lastUseEndDate;
    }

    public String getLastUseStartDate() {
        return lastUseStartDate;
    }

    public String getLicenseId() {
        return licenseId;
    }

    public int getPolicyId() {
        return policyId;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Same null-or-empty test that createJSONFromMap uses to decide whether error_code is written.
     */
    public boolean isErrorCodeSet() {
        return (errorCode != null) && !errorCode.isEmpty();
    }

    public void setCapsualizedFileServiceId(String value) {
        capsualizedFileServiceId = value;
    }

    public void setContentId(int contentId) {
        this.contentId = contentId;
    }

    /**
     * Input that is null or not numeric leaves contentId unchanged: "12" sets 12, while "abc"
     * keeps the old value.
     */
    public void setContentId(String value) {
        try {
            contentId = Integer.parseInt(value);
        } catch (Exception ignore) {
        }
    }

    /**
     * Copies over only the license fields that are set. Dates are copied only when positive and
     * are formatted through formatDateFromUnixTime. Ids are copied unless
     * ArcDeviceUtils.isNullOrZeroBytes holds for them. The policy and content ids are parsed in
     * their own try blocks, so one bad number does not skip the fields after it. The user id comes
     * from CertificateSession rather than from the license.
     */
    public void setContentInfo(License license) {
        if (license == null) {
            return;
        }
        try {
            if (license.getFirstIssueDate() > 0) {
                setFirstIssueDate(formatDateFromUnixTime(license.getFirstIssueDate()));
            }
            if (license.getEndContractDate() > 0) {
                setEndContractDate(formatDateFromUnixTime(license.getEndContractDate()));
            }
            if (license.getLastStartDate() > 0) {
                setLastUseStartDate(formatDateFromUnixTime(license.getLastStartDate()));
            }
            if (license.getLastEndDate() > 0) {
                setLastUseEndDate(formatDateFromUnixTime(license.getLastEndDate()));
            }
            if (!ArcDeviceUtils.isNullOrZeroBytes(license.getLicenseId())) {
                setLicenseId(license.getLicenseId());
            }
            if (!ArcDeviceUtils.isNullOrZeroBytes(license.getPolicyId())) {
                try {
                    setPolicyId(Integer.parseInt(license.getPolicyId()));
                } catch (Exception ignore) {
                }
            }
            if (!ArcDeviceUtils.isNullOrZeroBytes(license.getContentId())) {
                try {
                    setContentId(Integer.parseInt(license.getContentId()));
                } catch (Exception ignore) {
                }
            }
            // getUserId is called twice, once to test the value and once to store it.
            if (!ArcDeviceUtils.isNullOrZeroBytes(CertificateSession.getInstance().getUserId())) {
                setUserId(CertificateSession.getInstance().getUserId());
            }
            if (!ArcDeviceUtils.isNullOrZeroBytes(license.getDeviceId())) {
                // deviceId is static, so this sets the device id in every instance's report, not
                // just this one.
                setDeviceId(license.getDeviceId());
            }
        } catch (Exception ignore) {
        }
    }

    public void setEndContractDate(String endContractDate) {
        this.endContractDate = endContractDate;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setErrorDetailInfo(String errorDetailInfo) {
        this.errorDetailInfo = errorDetailInfo;
    }

    public void setErrorInternalCode(String errorInternalCode) {
        this.errorInternalCode = errorInternalCode;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public void setFirstIssueDate(String firstIssueDate) {
        this.firstIssueDate = firstIssueDate;
    }

    public void setLastUseEndDate(String lastUseEndDate) {
        this.lastUseEndDate = lastUseEndDate;
    }

    public void setLastUseStartDate(String lastUseStartDate) {
        this.lastUseStartDate = lastUseStartDate;
    }

    public void setLicenseId(String licenseId) {
        this.licenseId = licenseId;
    }

    public void setOccurredAt(String occurredAt) {
        this.occurredAt = occurredAt;
    }

    public void setPolicyId(int policyId) {
        this.policyId = policyId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Never throws from building the JSON: on failure it returns the text of an empty JSON object.
     */
    public String toJson() {
        return createJSONFromMap().toString();
    }
}
