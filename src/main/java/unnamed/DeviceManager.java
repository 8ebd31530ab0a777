/*
 * Keeps the device records for one app id and reconciles them with the device files stored for
 * that app, asking the license server to validate or inquire device ids where needed. getDeviceIds
 * drives this: it loads the stored devices and matches each in-memory device against them by major
 * attributes and app name. A match copies the stored id info; differing minor attributes trigger a
 * server validation, and a device still lacking an id triggers an inquiry. resolveDeviceId and
 * resolveLicenseDevice consume the resulting ids, preferring the first one. ensureLicenseFile runs
 * resolveLicenseDevice only when a matching license file exists for the content.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.co.ralbedor.android.cypherdrm.crypto.CryptoJni;
import jp.co.ralbedor.android.cypherdrm.license.licenseFolder.CypherFile;
import jp.co.ralbedor.android.cypherdrm.license.licenseFolder.FileManager;
import jp.co.ralbedor.android.cypherdrm.license.model.License;
import jp.co.ralbedor.android.cypherdrm.license.model.device.AndroidDevice;
import jp.co.ralbedor.android.cypherdrm.license.model.device.AppDefinedDevice;
import jp.co.ralbedor.android.cypherdrm.license.model.device.LicenseeDevice;
import jp.co.ralbedor.android.cypherdrm.license.serverCommunication.request.DeviceIdRequestBody;
import jp.co.ralbedor.android.cypherdrm.monitor.MonitorData;
import auth.error.AuthException;

public class DeviceManager
{
    /**
     * Used as the key for listing device files and building devices; null until a constructor or
     * setAppId sets it.
     */
    public String appId = null;
    /**
     * Raw list of LicenseeDevice objects; getDevices hands out this same list, so callers see and
     * share later changes.
     */
    public List devices = new ArrayList();
    /**
     * DeviceFactory is an inner class, so each factory belongs to this manager instance.
     */
    public DeviceFactory deviceFactory = new DeviceFactory();

    public final int maxDevices = 16;

    public DeviceManager()
    {

    }

    /**
     * The app id must be stored before addDevice, because createDevice passes it into the new
     * device and into the alias lookup.
     */
    public DeviceManager(String paramString)
    {
        this.appId = paramString;

        // This may add nothing when no Android id is available; devices then stays empty and
        // resolveDeviceId fails with 1402.
        addDevice(new DeviceInfo());
    }

    /**
     * Deletes the file of every device in the list whose scheme equals the given string and drops
     * it from that list; removal goes through the iterator so the list can change while it is
     * walked.
     */
    public static void removeDevicesByScheme(String paramString, List paramList) {

        Iterator localIterator = paramList.iterator();

        while (localIterator.hasNext()) {

            LicenseeDevice localLicenseeDevice = (LicenseeDevice)localIterator.next();

            if (localLicenseeDevice.getScheme().equals(paramString)) {

                localLicenseeDevice.deleteFile();
                localIterator.remove();
            }
        }
    }

    /**
     * Sends one validation request tagged with a fresh 16-byte random request id. Every failure is
     * logged and turned into a null return, including a null reply, so callers must test for null
     * rather than catch.
     */
    public synchronized LicenseResponse request(BaseDeviceInfo paramBaseDeviceInfo, DeviceIdRequestBody.DeviceRequestType paramDeviceRequestType)
    {
        LicenseResponse response = null;

        LicenseServerClient client = LicenseServerClient.getInstance();
        CryptoJni cryptoJni = new CryptoJni();
        byte[] requestId = cryptoJni.createRandomBytes(16);

        try {
            response = client.sendValidationRequest(this.appId, requestId, paramBaseDeviceInfo, paramDeviceRequestType);

            if (response == null)
            {
                // The 508 error only reaches the catch below, where it is logged and the method
                // still returns null.
                throw new AuthException(508, ErrorMessages.getMessage("LI_COMM_INVALID_SERVER_RESPONSE"));
            }

        } catch (AuthException le) {

            DrmLog.debugWithTag("DeviceManager", "LicenseException=" + le.getMessage());
        } catch (Exception e) {

            DrmLog.debugWithTag("DeviceManager", "Exception=" + e.getMessage());
        }

        return response;
    }

    /**
     * Throws 1402 with one message when there are no devices at all and another when none of them
     * resolved to an id.
     */
    public synchronized String resolveDeviceId()
            throws AuthException
    {
        if (ArcDeviceUtils.isEmptyList(this.devices))
        {
            throw new AuthException(1402, ErrorMessages.getMessage("LI_FILE_DEVICE_NOT_FOUND"));
        }

        List list = getDeviceIds();
        if (ArcDeviceUtils.isEmptyList(list)) {

            throw new AuthException(1402, ErrorMessages.getMessage("LI_LICSVR_INET_ERROR"));
        }

        // The id is reported before it is returned; reportDeviceId ignores its own failures, so
        // monitoring cannot break this lookup.
        reportDeviceId((String)list.get(0));

        return (String)list.get(0);
    }

    public synchronized String lookupAlias(String paramString)
    {
        String str = null;
        return str;
    }

    public synchronized LicenseeDevice createDevice(DeviceInfo paramDeviceInfo)
    {
        LicenseeDevice localLicenseeDevice = this.deviceFactory.buildAndroidDevice(this.appId, paramDeviceInfo);
        return localLicenseeDevice;
    }

    /**
     * Leaves a license that already has a device id alone. Otherwise it tries each resolved id on
     * a copy, and the first id whose license file exists is written back. For example, with ids
     * ["A","B"] and a file only for B, A fails, B matches, and the license gets B. If no id
     * matches but a file exists under the license as given, that file is copied to the first id's
     * file name and the license takes the first id.
     */
    public final void resolveLicenseDevice(License paramLicense)
            throws AuthException
    {
        if (!ArcDeviceUtils.isNullOrZeroBytes(paramLicense.getDeviceId())) {

            return;
        }

        if (ArcDeviceUtils.isEmptyList(this.devices))
        {

            throw new AuthException(1402, ErrorMessages.getMessage("LI_FILE_DEVICE_NOT_FOUND"));
        }

        List list = getDeviceIds();
        if (ArcDeviceUtils.isEmptyList(list))
        {

            throw new AuthException(1402, ErrorMessages.getMessage("LI_LICSVR_INET_ERROR"));
        }

        // Probing happens on a copy so the caller's license keeps its empty id until a matching
        // file is found.
        License localLicense1 = new License(paramLicense);
        CypherFile localCypherFile = new CypherFile(FileType.LICENSE_FILE);
        Iterator localIterator = list.iterator();

        String str;
        while (localIterator.hasNext()) {

            str = (String)localIterator.next();
            localLicense1.setDeviceId(str);

            localCypherFile.setDataSource(localLicense1);
            if (localCypherFile.isExist()) {

                paramLicense.setDeviceId(str);

                return;
            }
        }

        // No license file for any known device id: move the existing one to the first device id
        localCypherFile.setDataSource(paramLicense);
        // When this file does not exist either, the method returns with the license's device id
        // still empty.
        if (localCypherFile.isExist()) {

            localLicense1.setDeviceId((String)list.get(0));

            localCypherFile.copyFile(localLicense1.getFileName());

            paramLicense.setDeviceId((String)list.get(0));

            return;
        }
    }

    /**
     * For an "AND" device, stored "AND" device files are deleted from the given list first, so
     * only the record saved below remains. A null or error reply leaves the device untouched;
     * otherwise id, revision and alias from the reply are stored and saved.
     */
    public synchronized void inquireDevice(LicenseeDevice paramLicenseeDevice, List paramList)
            throws AuthException
    {
        if ((!ArcDeviceUtils.isEmptyList(paramList)) && 
                ("AND".equals(paramLicenseeDevice.getScheme())))
        {
            removeDevicesByScheme(paramLicenseeDevice.getScheme(), paramList);
        }

        BaseDeviceInfo localBaseDeviceInfo = this.deviceFactory.createRequest(paramLicenseeDevice);
        LicenseResponse localLicenseResponse = request(localBaseDeviceInfo, DeviceIdRequestBody.DeviceRequestType.inquiry);
        if ((localLicenseResponse == null) || (localLicenseResponse.isError()))
        {

            return;
        }

        paramLicenseeDevice.setDeviceId(localLicenseResponse.getDeviceId());
        paramLicenseeDevice.setRevision(localLicenseResponse.getRevision());
        paramLicenseeDevice.setAlias(localLicenseResponse.getAlias());

        paramLicenseeDevice.saveFile();
    }

    /**
     * Linear search returning the alias of the first device whose id equals the argument, or null
     * when none does.
     */
    public synchronized String getAliasByDeviceId(String paramString)
    {
        Iterator iterator = devices.iterator();

        LicenseeDevice localLicenseeDevice;
        while (iterator.hasNext()) {

            localLicenseeDevice = (LicenseeDevice)iterator.next();

            if (localLicenseeDevice.getDeviceId().equals(paramString))
            {
                return localLicenseeDevice.getAlias();
            }
        }

        return null;
    }

    /**
     * Every pass reloads the stored device files, so results follow the files on disk rather than
     * a cache. The returned list follows the order of devices and holds only devices that end with
     * a non-empty id.
     */
    public final List getDeviceIds()
            throws AuthException
    {
        List localList1 = null;
        List localList2 = new ArrayList();
        localList1 = loadDevices();

        Iterator iterator1 = devices.iterator();

        while (iterator1.hasNext()) {

            LicenseeDevice localLicenseeDevice1 = (LicenseeDevice)iterator1.next();
            // Records whether validation ran for this device, so an inquiry is not also sent for
            // it in the same pass.
            boolean bool = false;

            if (!ArcDeviceUtils.isEmptyList(localList1))
            {

                Iterator iterator2 = localList1.iterator();

                while (iterator2.hasNext()) {

                    LicenseeDevice localLicenseeDevice2 = (LicenseeDevice)iterator2.next();

                    // A stored entry is used only when both the major attributes verify and the
                    // app names are equal.
                    if ((!localLicenseeDevice1.verifyMajorAttributeValue(localLicenseeDevice2)) || 
                            (!localLicenseeDevice1.getAppName().equals(localLicenseeDevice2.getAppName())))
                    {

                        continue;
                    }

                    // The stored id info is adopted first, so a later validation starts from the
                    // stored record.
                    localLicenseeDevice1.setDeviceIdInfo(localLicenseeDevice2);

                    // When the minor attributes match too, the stored id is kept without asking
                    // the server.
                    if (localLicenseeDevice1.verifyMinorAttributeValue(localLicenseeDevice2))
                    {

                        continue;
                    }
                    validateDevice(localLicenseeDevice1, localList1);
                    bool = true;
                }
            }

            // An inquiry is sent only when no id was found and no validation was attempted.
            if ((ArcDeviceUtils.isNullOrZeroBytes(localLicenseeDevice1.getDeviceId())) && 
                    (!bool)) {
                inquireDevice(localLicenseeDevice1, localList1);
            }

            // Devices whose validation or inquiry failed are skipped. For example, with two
            // devices where one matches fully and the other's inquiry fails, the result holds one
            // id.
            if (ArcDeviceUtils.isNullOrZeroBytes(localLicenseeDevice1.getDeviceId())) {
                continue;
            }

            localList2.add(localLicenseeDevice1.getDeviceId());
        }

        return localList2;
    }

    public synchronized LicenseeDevice createDefaultDevice(DeviceInfo paramDeviceInfo)
    {
        LicenseeDevice localLicenseeDevice = null;
        return localLicenseeDevice;
    }

    /**
     * Acts only on a license without a device id whose content has a file named exactly like the
     * license, or named with the license name plus "-". An AuthException from resolveLicenseDevice
     * is dropped only when the exact match exists and the prefix match does not; otherwise it is
     * rethrown.
     */
    public synchronized void ensureLicenseFile(License paramLicense)
            throws AuthException
    {
        if (!ArcDeviceUtils.isNullOrZeroBytes(paramLicense.getDeviceId())) {
            return;
        }

        LicenseMatcher localLicenseMatcher = new LicenseMatcher(this.appId);

        if ((!LicenseMatcher.matchesExact(localLicenseMatcher, paramLicense)) && 
                (!LicenseMatcher.matchesPrefix(localLicenseMatcher, paramLicense)))
        {

            return;
        }

        try {

            resolveLicenseDevice(paramLicense);
        } catch (AuthException le) {

            // For example, content files ["lic"] for license "lic" give exact true and prefix
            // false, so the error is ignored; ["lic-1"] gives a prefix match, so it is rethrown.
            if ((LicenseMatcher.matchesExact(localLicenseMatcher, paramLicense)) && 
                    (!LicenseMatcher.matchesPrefix(localLicenseMatcher, paramLicense)))
            {

                return;
            }

            throw le;
        }
    }

    /**
     * The request is built before the id, revision and alias are cleared. A null reply, or a
     * status above zero other than 329, leaves the device with empty values, which getDeviceIds
     * then omits. A status at or below zero is success: the reply's values are stored and saved.
     */
    public final void validateDevice(LicenseeDevice paramLicenseeDevice, List paramList)
            throws AuthException
    {
        BaseDeviceInfo localBaseDeviceInfo = this.deviceFactory.createRequest(paramLicenseeDevice);

        paramLicenseeDevice.setDeviceId("");
        paramLicenseeDevice.setRevision("");
        paramLicenseeDevice.setAlias("");

        LicenseResponse localLicenseResponse = request(localBaseDeviceInfo, DeviceIdRequestBody.DeviceRequestType.validate);
        if (localLicenseResponse == null)
        {
            return;
        }

        if (localLicenseResponse.getStatusCode() <= 0) {

            paramLicenseeDevice.setDeviceId(localLicenseResponse.getDeviceId());
            paramLicenseeDevice.setRevision(localLicenseResponse.getRevision());
            paramLicenseeDevice.setAlias(localLicenseResponse.getAlias());

            paramLicenseeDevice.saveFile();

            return;
        }

        // Status 329 falls back to a fresh inquiry
        if (329 == (localLicenseResponse.getStatusCode() & 0xFFFF))
        {
            inquireDevice(paramLicenseeDevice, paramList);
        }
    }

    /**
     * Same search as getAliasByDeviceId, returning the revision of the first matching device, or
     * null.
     */
    public synchronized String getRevisionByDeviceId(String paramString)
    {
        Iterator iterator = devices.iterator();

        while (iterator.hasNext()) {

            LicenseeDevice localLicenseeDevice = (LicenseeDevice)iterator.next();

            if (localLicenseeDevice.getDeviceId().equals(paramString))
            {
                return localLicenseeDevice.getRevision();
            }
        }

        return null;
    }

    /**
     * Returns the live list, not a copy; changes made through it affect this manager.
     */
    public synchronized List getDevices()
    {
        return this.devices;
    }

    /**
     * The default device is added first, then the Android device; each is added only when its
     * builder returns non-null.
     */
    public synchronized void addDevice(DeviceInfo paramDeviceInfo)
    {
        LicenseeDevice localLicenseeDevice = createDefaultDevice(paramDeviceInfo);
        if (localLicenseeDevice != null)
        {
            this.devices.add(localLicenseeDevice);
        }

        localLicenseeDevice = createDevice(paramDeviceInfo);
        if (localLicenseeDevice != null)
        {
            this.devices.add(localLicenseeDevice);
            return;
        }
    }

    public synchronized String getAppId() {

        return this.appId;
    }

    /**
     * Any exception from the monitor is ignored, so reporting never fails the caller.
     */
    public void reportDeviceId(String paramString)
    {
        try {
            MonitorData.setDeviceId(paramString);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Returns null when the file manager gives no list, which callers treat like an empty result.
     * Files whose name prefix is unknown, or whose contents cannot be read, are skipped rather
     * than failing the load.
     */
    public synchronized List loadDevices()
            throws AuthException
    {

        List localList1 = FileManager.getInstance().listDevices(this.appId);
        if (localList1 == null)
        {
            return null;
        }

        List localList2 = new ArrayList();
        Iterator iterator = localList1.iterator();

        while (iterator.hasNext()) {

            String str = (String)iterator.next();

            LicenseeDevice localLicenseeDevice = this.deviceFactory.loadDeviceFile(this.appId, str);
            if (localLicenseeDevice == null) {
                continue;
            }

            localList2.add(localLicenseeDevice);
        }

        return localList2;
    }

    public synchronized void setAppId(String paramString) {

        this.appId = paramString;
    }

    public class DeviceFactory
    {
        public DeviceFactory()
        {
        }

        /**
         * Chooses the request type by scheme: "AND" and "APP" get their own request wrappers, and
         * any other scheme yields null.
         */
        public BaseDeviceInfo createRequest(LicenseeDevice paramLicenseeDevice)
        {
            BaseDeviceInfo localBaseDeviceInfo = null;

            if (paramLicenseeDevice.getScheme().equals("AND")) {

                localBaseDeviceInfo = new AndDeviceInfo((AndroidDevice)paramLicenseeDevice);
            }
            else if (paramLicenseeDevice.getScheme().equals("APP")) {

                localBaseDeviceInfo = new AppDeviceInfo((AppDefinedDevice)paramLicenseeDevice);
            }

            return localBaseDeviceInfo;
        }

        /**
         * Returns null when the Android id is null or empty, before any hardware fields are filled
         * in.
         */
        public LicenseeDevice buildAndroidDevice(String paramString, DeviceInfo paramDeviceInfo)
        {
            AndroidDevice localAndroidDevice = new AndroidDevice(paramString, paramDeviceInfo.getPackageName(), paramDeviceInfo.getAppName(), paramDeviceInfo.getOsVersion(), paramDeviceInfo.getManufacturer(), paramDeviceInfo.getBrand());

            // isSchemeAvailable returns true for "AND", so the alias is always set here.
            if (isSchemeAvailable("AND", paramString))
            {

                localAndroidDevice.setAlias(paramDeviceInfo.getAlias(paramString));
            }

            String str = paramDeviceInfo.getAndroidId();
            if (ArcDeviceUtils.isNullOrZeroBytes(str))
            {

                return null;
            }

            localAndroidDevice.setAndroidId(str);
            localAndroidDevice.setImei(paramDeviceInfo.getImei());
            localAndroidDevice.setSerial(paramDeviceInfo.getSerial());
            localAndroidDevice.setEmmc(paramDeviceInfo.getEmmc());
            localAndroidDevice.setBuild(paramDeviceInfo.getBuild());
            localAndroidDevice.setModel(DeviceInfo.getModel());
            localAndroidDevice.setCpu(paramDeviceInfo.getCpu());

            return localAndroidDevice;
        }

        // "APP" is only available while no stored device file uses that scheme
        public final boolean isSchemeAvailable(String paramString1, String paramString2)
        {
            // "AND" is always available, and any scheme other than "AND" or "APP" never is.
            boolean bool = false;

            if (paramString1.equals("AND")) {

                bool = true;
            }
            else if (paramString1.equals("APP")) {

                List<String> localList = FileManager.getInstance().listDevices(paramString2);
                if (ArcDeviceUtils.isEmptyList(localList))
                {

                    bool = true;
                }
                else
                {

                    Iterator<String> localIterator = localList.iterator();

                    while (localIterator.hasNext()) {

                        String str = (String)localIterator.next();

                        // The three-character prefix check assumes every listed file name has at
                        // least three characters; shorter names make substring throw.
                        if (str.substring(0, 3).equals("APP")) {

                            return bool;
                        }
                    }

                    bool = true;
                }
            }

            return bool;
        }

        /**
         * The scheme is read from the first three characters of the file name, so "AND…" loads an
         * Android device and "APP…" an app-defined one. An unknown prefix or a failed read gives
         * null.
         */
        public LicenseeDevice loadDeviceFile(String paramString1, String paramString2)
                throws AuthException
        {

            String str = paramString2.substring(0, 3);

            LicenseeDevice localLicenseeDevice = null;

            if (str.equals("AND")) {

                localLicenseeDevice = new AndroidDevice(paramString1, paramString2);
            }
            else if (str.equals("APP")) {

                localLicenseeDevice = new AppDefinedDevice(paramString1, paramString2);
            }
            else
            {
                return null;
            }

            if (!localLicenseeDevice.readFile()) {

                return null;
            }

            return localLicenseeDevice;
        }
    }

    /**
     * Checks whether license files for a license's content exist under this app id, in exact or
     * prefix mode.
     */
    static class LicenseMatcher
    {
        public String appId = null;

        public LicenseMatcher(String paramString)
        {
            this.appId = paramString;
        }

        public static boolean matchesPrefix(LicenseMatcher matcher, License paramLicense) {

            return matcher.prefixMatch(paramLicense);
        }

        public static boolean matchesExact(LicenseMatcher matcher, License paramLicense) {

            return matcher.exactMatch(paramLicense);
        }

        public final boolean prefixMatch(License paramLicense)
        {
            return matches(paramLicense, true);
        }

        // Looks for the license file name among the stored files of the content
        public final boolean matches(License paramLicense, boolean paramBoolean) {

            FileManager localFileManager = FileManager.getInstance();

            List localList = localFileManager.listContentFiles(this.appId, paramLicense.getContentId());
            if (ArcDeviceUtils.isEmptyList(localList))
            {
                return false;
            }

            // In prefix mode a name must start with the license file name followed by "-", so
            // "lic-1" matches license "lic" but "lic2" does not; exact mode needs full equality.
            StringBuffer localStringBuffer = new StringBuffer();
            localStringBuffer.append(paramLicense.getFileName());
            localStringBuffer.append("-");

            Iterator localIterator = localList.iterator();

            while (localIterator.hasNext()) {

                String str = (String)localIterator.next();

                if (paramBoolean) {

                    if (str.startsWith(localStringBuffer.toString()))
                    {
                        return true;
                    }
                }
                else if (str.equals(paramLicense.getFileName()))
                {
                    return true;
                }
            }

            return false;
        }

        public final boolean exactMatch(License paramLicense) {

            return matches(paramLicense, false);
        }
    }
}
