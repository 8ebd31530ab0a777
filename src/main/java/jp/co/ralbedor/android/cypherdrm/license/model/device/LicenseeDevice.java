/*
 * Abstract base for device records that a service keeps on storage through CypherFile. It holds
 * the shared ids, app and library details, the scheme, and a FileType that picks the file kind.
 * Subclasses supply the main id, the subscheme and the matching rules. readFile, saveFile and
 * deleteFile each first require a non-empty serviceId and deviceId, then build a CypherFile of
 * this record's type, pass this record as its data source and report the result as a boolean.
 * Setters store any null or zero-byte value as "", so the string fields never become null through
 * them.
 */
package jp.co.ralbedor.android.cypherdrm.license.model.device;

import auth.error.AuthException;

import jp.co.ralbedor.android.cypherdrm.license.licenseFolder.CypherFile;
import jp.co.ralbedor.android.cypherdrm.license.model.CypherDataModel;

import unnamed.ArcDeviceUtils;
import unnamed.ErrorHandler;
import unnamed.FileType;

/**
 * デバイス情報を提供する抽象スーパークラスクです。
 *
 */
public abstract class LicenseeDevice implements CypherDataModel {
    public static final String SCHEME_TYPE_ANDROID = "AND";
    public static final String SCHEME_TYPE_APPDEFINED = "APP";
    public static final String ANDROID_SCHEME_PREFIX = "AND";
    public static final String APPDEFINED_SCHEME_PREFIX = "APP";

    private String deviceId = "";
    private String revision = "";
    private String alias = "";
    private String addedDeviceId = "";
    private String serviceId = "";

    private String scheme = "";
    private String appName = "";
    private String appVerName = "";
    private String appVerNum = "";
    private String libName = "";
    private String libVersion = "";

    /**
     * Stays null after the no-argument constructor until setFileType is called, and every file
     * method passes it to CypherFile.
     */
    private FileType fileType;

    public LicenseeDevice() {
    }

    /**
     * The scheme and file type are stored exactly as given. The service and device ids replace the
     * "" defaults only when non-empty.
     */
    public LicenseeDevice(FileType fileType, String scheme, String serviceId, String deviceId) {
        this.scheme = scheme;
        this.fileType = fileType;

        if (!ArcDeviceUtils.isNullOrZeroBytes(serviceId)) {
            this.serviceId = serviceId;
        }
        if (!ArcDeviceUtils.isNullOrZeroBytes(deviceId)) {
            this.deviceId = deviceId;
        }
    }

    /**
     * The device id stays "", so the file methods return false until setDeviceId or
     * setDeviceIdInfo supplies one.
     */
    public LicenseeDevice(FileType fileType, String scheme, String serviceId, String appName,
                          String appVerName, String appVerNum, String libName, String libVersion) {
        this.scheme = scheme;
        this.fileType = fileType;

        if (!ArcDeviceUtils.isNullOrZeroBytes(serviceId)) {
            this.serviceId = serviceId;
        }
        if (!ArcDeviceUtils.isNullOrZeroBytes(appName)) {
            this.appName = appName;
        }
        if (!ArcDeviceUtils.isNullOrZeroBytes(appVerName)) {
            this.appVerName = appVerName;
        }
        if (!ArcDeviceUtils.isNullOrZeroBytes(appVerNum)) {
            this.appVerNum = appVerNum;
        }
        if (!ArcDeviceUtils.isNullOrZeroBytes(libName)) {
            this.libName = libName;
        }
        if (!ArcDeviceUtils.isNullOrZeroBytes(libVersion)) {
            this.libVersion = libVersion;
        }

    }

    /**
     * Without both ids no file is touched and the result is false. Like saveFile, this calls
     * setNewFile before setDataSource, and readFile does not.
     */
    public boolean deleteFile() {
        if (ArcDeviceUtils.isNullOrZeroBytes(this.serviceId) ||
                ArcDeviceUtils.isNullOrZeroBytes(this.deviceId)) {
            return false;
        }

        CypherFile cypher = new CypherFile(this.fileType);
        cypher.setNewFile();
        cypher.setDataSource(this);
        return cypher.deleteFile();
    }

    public String getAddedDeviceId() {
        return this.addedDeviceId;
    }

    public String getAlias() {
        return this.alias;
    }

    public String getAppName() {
        return this.appName;
    }

    public String getAppVerName() {
        return this.appVerName;
    }

    public String getAppVerNum() {
        return this.appVerNum;
    }

    public String getContentId() {
        return null;
    }

    public String getDeviceId() {
        return this.deviceId;
    }

    /**
     * The storage name is the device id, unchanged.
     */
    public String getFileName() {
        return this.deviceId;
    }

    public FileType getFileType() {
        return this.fileType;
    }

    public String getLibName() {
        return this.libName;
    }

    public String getLibVersion() {
        return this.libVersion;
    }

    public String getLicenseId() {
        return null;
    }

    public abstract String getMainId();

    public String getPolicyId() {
        return null;
    }

    public String getRevision() {
        return this.revision;
    }

    public String getScheme() {
        return this.scheme;
    }

    public String getServiceId() {
        return this.serviceId;
    }

    public abstract String getSubscheme();

    /**
     * Although it declares AuthException, this catches the exception from isExist or readFile,
     * passes it to ErrorHandler.report and returns false. readFile runs only when isExist returns
     * true.
     */
    public boolean readFile() throws AuthException {
        if (ArcDeviceUtils.isNullOrZeroBytes(this.serviceId) ||
                ArcDeviceUtils.isNullOrZeroBytes(this.deviceId)) {
            return false;
        }

        CypherFile cypher = new CypherFile(this.fileType);
        cypher.setDataSource(this);

        try {
            if (cypher.isExist() && cypher.readFile()) {
                return true;
            }
        } catch (AuthException e) {
            ErrorHandler.report(e);
        }

        return false;
    }

    /**
     * The result is the CypherFile save result. An AuthException is reported through ErrorHandler
     * and turned into false instead of being thrown.
     */
    public boolean saveFile() throws AuthException {
        if (ArcDeviceUtils.isNullOrZeroBytes(this.serviceId) ||
                ArcDeviceUtils.isNullOrZeroBytes(this.deviceId)) {
            return false;
        }

        CypherFile cypher = new CypherFile(this.fileType);
        cypher.setNewFile();
        cypher.setDataSource(this);

        try {
            return cypher.saveFile();
        } catch (AuthException e) {
            ErrorHandler.report(e);
        }

        return false;
    }

    public void setAddedDeviceId(String addedDeviceId) {
        if (ArcDeviceUtils.isNullOrZeroBytes(addedDeviceId)) {
            this.addedDeviceId = "";
        } else {
            this.addedDeviceId = addedDeviceId;
        }
    }

    public void setAlias(String alias) {
        if (ArcDeviceUtils.isNullOrZeroBytes(alias)) {
            this.alias = "";
        } else {
            this.alias = alias;
        }
    }

    public void setAppName(String appName) {
        if (ArcDeviceUtils.isNullOrZeroBytes(appName)) {
            this.appName = "";
        } else {
            this.appName = appName;
        }
    }

    public void setAppVerName(String appVerName) {
        if (ArcDeviceUtils.isNullOrZeroBytes(appVerName)) {
            this.appVerName = "";
        } else {
            this.appVerName = appVerName;
        }
    }

    public void setAppVerNum(String appVerNum) {
        if (ArcDeviceUtils.isNullOrZeroBytes(appVerNum)) {
            this.appVerNum = "";
        } else {
            this.appVerNum = appVerNum;
        }
    }

    public void setDeviceId(String deviceId) {
        if (ArcDeviceUtils.isNullOrZeroBytes(deviceId)) {
            this.deviceId = "";
        } else {
            this.deviceId = deviceId;
        }
    }

    /**
     * Copies only the device id, revision, alias and added device id, each through its normalizing
     * setter. The scheme, service id, app and library fields and the file type stay as they were.
     */
    public void setDeviceIdInfo(LicenseeDevice objDeviceInfo) {
        this.setDeviceId(objDeviceInfo.getDeviceId());
        this.setRevision(objDeviceInfo.getRevision());
        this.setAlias(objDeviceInfo.getAlias());
        this.setAddedDeviceId(objDeviceInfo.getAddedDeviceId());
    }

    public void setFileType(final FileType fileType) {
        this.fileType = fileType;
    }

    public void setLibName(String libName) {
        if (ArcDeviceUtils.isNullOrZeroBytes(libName)) {
            this.libName = "";
        } else {
            this.libName = libName;
        }
    }

    public void setLibVersion(String libVersion) {
        if (ArcDeviceUtils.isNullOrZeroBytes(libVersion)) {
            this.libVersion = "";
        } else {
            this.libVersion = libVersion;
        }
    }

    public void setRevision(String revision) {
        if (ArcDeviceUtils.isNullOrZeroBytes(revision)) {
            this.revision = "";
        } else {
            this.revision = revision;
        }
    }

    public void setScheme(String scheme) {
        if (ArcDeviceUtils.isNullOrZeroBytes(scheme)) {
            this.scheme = "";
        } else {
            this.scheme = scheme;
        }
    }

    public void setServiceId(String serviceId) {
        if (ArcDeviceUtils.isNullOrZeroBytes(serviceId)) {
            this.serviceId = "";
        } else {
            this.serviceId = serviceId;
        }
    }

    /**
     * A subclass defines when another record is the same device. AndroidDevice compares the main
     * id, and AppDefinedDevice compares the main id and the subscheme.
     */
    public abstract boolean verifyMajorAttributeValue(LicenseeDevice objDeviceInfo);

    /**
     * Both subclasses shown here return true unconditionally.
     */
    public abstract boolean verifyMinorAttributeValue(LicenseeDevice objDeviceInfo);
}
