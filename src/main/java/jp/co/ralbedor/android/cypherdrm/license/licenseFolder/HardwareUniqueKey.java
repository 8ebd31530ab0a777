/*
 * Loads a device-bound unique-key record through native code and creates it when no stored file
 * exists. load(identifierValue) encodes fileId as UTF-8 and checks FileManager for a HUK file. If
 * there is none, it matches the supplied value against the ANDROID_ID, SERIAL_NUMBER and
 * MAC_ADRESS identifiers, creates the file natively with the matching kind's code and writes it.
 * The created or stored bytes are then parsed natively, again with identifierValue, into a handle.
 * release and finalize free that handle, and a handle of 0 means nothing is loaded.
 */
package jp.co.ralbedor.android.cypherdrm.license.licenseFolder;

import java.io.UnsupportedEncodingException;

import jp.co.ralbedor.android.cypherdrm.monitor.MonitorData;
import jp.co.ralbedor.android.cypherdrm.monitor.MonitorManager;

import auth.error.AuthException;

import unnamed.DeviceIdentifiers;
import unnamed.ErrorMessages;
import unnamed.FileType;

public class HardwareUniqueKey {
    public String fileId;
    public final FileType fileType = FileType.HUK_FILE;
    public final String fileTag = "HUK";
    /**
     * Native handle set only after readHUKFileJni succeeds; 0 means not loaded.
     */
    public long handle = 0;

    private native int createHUKFileJni(byte[] fileIdBytes, String identifierValue, int identifierType, byte[][] fileDataOut, MonitorData monitorData);

    private native int getUniqueKeyJni(long handle, String key);

    private native int readHUKFileJni(byte[] fileIdBytes, byte[] fileData, String identifierValue, long[] handleOut, MonitorData monitorData);

    private native void unloadJni(long handle);

    public HardwareUniqueKey(String fileId) {
        this.fileId = fileId;
    }

    /**
     * Returns the first device identifier whose value equals identifierValue, checking ANDROID_ID,
     * then SERIAL_NUMBER, then MAC_ADRESS. If nothing matches it returns null, and a null
     * identifierValue also gives null because String.equals(null) is false.
     */
    public final DeviceIdentifier findMatchingIdentifier(String identifierValue) {
        DeviceIdentifier identifier = DeviceIdentifiers.getIdentifier(DeviceIdentifier.IdentifierType.ANDROID_ID);
        if (identifier != null && identifier.getValue() != null && identifier.getValue().equals(identifierValue)) {
            return identifier;
        }
        DeviceIdentifier serialIdentifier = DeviceIdentifiers.getIdentifier(DeviceIdentifier.IdentifierType.SERIAL_NUMBER);
        if (serialIdentifier != null && serialIdentifier.getValue() != null && serialIdentifier.getValue().equals(identifierValue)) {
            return serialIdentifier;
        }
        DeviceIdentifier macIdentifier = DeviceIdentifiers.getIdentifier(DeviceIdentifier.IdentifierType.MAC_ADRESS);
        if (macIdentifier != null && macIdentifier.getValue() != null && macIdentifier.getValue().equals(identifierValue)) {
            return macIdentifier;
        }
        return null;
    }

    @Override
    public void finalize() throws Throwable {
        try {
            super.finalize();
        } finally {
            // Frees the handle even if the superclass finalizer throws. It is called with 0 as
            // well when nothing is loaded.
            unloadJni(this.handle);
        }
    }

    public void load(String identifierValue) throws AuthException {
        byte[] fileData;
        FileManager fileManager = FileManager.getInstance();
        long[] handleOut = new long[1];
        MonitorData monitorData = new MonitorData();
        try {
            // UTF-8 is a charset every Java platform must support, so the
            // UnsupportedEncodingException branch that maps to code 200 does not run in practice.
            byte[] bytes = this.fileId.getBytes("UTF-8");
            String tag = this.fileTag;
            String id = this.fileId;
            FileType fileType = this.fileType;
            // Stays null when a stored file already exists, and that selects the read branch
            // further down.
            byte[] created = null;
            if (!fileManager.checkFileExistsLocked(tag, id, null, fileType)) {
                DeviceIdentifier findMatchingIdentifier = findMatchingIdentifier(identifierValue);
                if (findMatchingIdentifier != null && findMatchingIdentifier.getValue() != null) {
                    byte[][] createdOut = new byte[1][];
                    // The matched kind's integer code goes to native code. For example, a value
                    // that matched the serial number passes 4.
                    if (createHUKFileJni(bytes, identifierValue, findMatchingIdentifier.getType().getValue(), createdOut, monitorData) != 0) {
                        MonitorManager.reportError(1300, monitorData);
                        throw new AuthException(1300, ErrorMessages.getMessage("LI_DEVICE_INFO_CREATION_FAILED"));
                    }
                    created = createdOut[0];
                    fileManager.writeFile(this.fileTag, created, this.fileId, null, this.fileType, false);
                } else {
                    // No device identifier has the supplied value, so no key file can be created.
                    // This is reported and thrown as 1231.
                    MonitorManager.reportError(1231, monitorData);
                    throw new AuthException(1231, ErrorMessages.getMessage("LI_FILE_LICENSE_BROKEN"));
                }
            }
            if (created != null) {
                fileData = created;
            } else {
                // A file exists, so its stored bytes are read. A null read fails with 1301 and the
                // internal code JEIHUKRF01.
                fileData = fileManager.readFileAt(this.fileTag, this.fileId, null, this.fileType);
                if (fileData == null) {
                    monitorData.setErrorInternalCode("JEIHUKRF01");
                    MonitorManager.reportError(1301, monitorData);
                    throw new AuthException(1301, ErrorMessages.getMessage("LI_DEVICE_INFO_OPEN_FAILED"));
                }
            }
            // identifierValue is passed again at read time, both for a file created just now and
            // for one found on disk.
            if (readHUKFileJni(bytes, fileData, identifierValue, handleOut, monitorData) != 0) {
                MonitorManager.reportError(1301, monitorData);
                throw new AuthException(1301, ErrorMessages.getMessage("LI_DEVICE_INFO_OPEN_FAILED"));
            }
            this.handle = handleOut[0];
        } catch (UnsupportedEncodingException e) {
            throw new AuthException(200, ErrorMessages.getMessage("LI_INTERNAL_ERROR"));
        }
    }

    public void release() {
        unloadJni(this.handle);
        // Zeroing after unload makes isLoaded return false until load runs again.
        this.handle = 0L;
    }

    public boolean isLoaded() {
        return this.handle != 0;
    }
}
