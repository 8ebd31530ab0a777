/*
 * Loads a per-device hardware-info record through native code and creates and stores it on first
 * use. load() asks FileManager for a stored file under the HIF tag and fileId. If there is none,
 * it builds the record natively from the ANDROID_ID identifier and writes it; otherwise it reads
 * the stored bytes. Either way the bytes are parsed natively into a handle, which readHardwareInfo
 * queries and release or finalize frees. A handle of 0 means nothing is loaded, so
 * readHardwareInfo returns something only after load has succeeded.
 */
package jp.co.ralbedor.android.cypherdrm.license.licenseFolder;

import jp.co.ralbedor.android.cypherdrm.monitor.MonitorData;
import jp.co.ralbedor.android.cypherdrm.monitor.MonitorManager;

import auth.error.AuthException;

import unnamed.DeviceIdentifiers;
import unnamed.ErrorMessages;
import unnamed.FileType;

public class HardwareInfo {
    public String fileId;
    public final FileType fileType = FileType.HIF_FILE;
    public final String fileTag = "HIF";
    /**
     * Native handle set by a successful load. The value 0 means not loaded: isLoaded and
     * readHardwareInfo check for it, and release writes it back.
     */
    public long handle = 0;

    private native int createHIFFileJni(String fileId, String identifierValue, byte[][] fileDataOut, MonitorData monitorData);

    private native int getHardwareInfoJni(long handle, String[] infoOut);

    private native int readHIFFileJni(byte[] fileData, long[] handleOut, MonitorData monitorData);

    private native void unloadJni(long handle);

    public HardwareInfo(String fileId) {
        this.fileId = fileId;
    }

    @Override
    public void finalize() throws Throwable {
        try {
            super.finalize();
        } finally {
            // Runs in the finally block so the handle is passed to unloadJni even if the
            // superclass finalizer throws. It is called with whatever handle holds, which is 0
            // after release or when load never succeeded.
            unloadJni(this.handle);
        }
    }

    public void load() throws AuthException {
        byte[] fileData;
        FileManager fileManager = FileManager.getInstance();
        long[] handleOut = new long[1];
        MonitorData monitorData = new MonitorData();
        if (!fileManager.checkFileExistsLocked(this.fileTag, this.fileId, null, this.fileType)) {
            DeviceIdentifier.IdentifierType identifierType = DeviceIdentifier.IdentifierType.ANDROID_ID;
            DeviceIdentifier identifier = DeviceIdentifiers.getIdentifier(identifierType);
            // Creation goes ahead only when the lookup returns an identifier whose kind really is
            // ANDROID_ID. A null result or any other kind fails with code 1232, and no file is
            // written.
            if (identifier != null && identifier.getType().equals(identifierType)) {
                byte[][] createdOut = new byte[1][];
                if (createHIFFileJni(this.fileId, identifier.getValue(), createdOut, monitorData) != 0) {
                    MonitorManager.reportError(1302, monitorData);
                    throw new AuthException(1302, ErrorMessages.getMessage("LI_DEVICE_INFO_CREATION_FAILED"));
                }
                byte[] created = createdOut[0];
                fileManager.writeFile(this.fileTag, created, this.fileId, null, this.fileType, false);
                // The bytes just created are parsed directly, which skips reading back the file
                // that was just written.
                fileData = created;
            } else {
                throw new AuthException(1232, ErrorMessages.getMessage("LI_FILE_LICENSE_OPERATION_FAILED"));
            }
        } else {
            // A stored file already exists, so this null marker sends control into the read branch
            // below.
            fileData = null;
        }
        if (fileData == null) {
            byte[] readData = fileManager.readFileAt(this.fileTag, this.fileId, null, this.fileType);
            if (readData == null) {
                monitorData.setErrorInternalCode("JEIHWIRF01");
                MonitorManager.reportError(1303, monitorData);
                throw new AuthException(1303, ErrorMessages.getMessage("LI_DEVICE_INFO_OPEN_FAILED"));
            }
            fileData = readData;
        }
        // A non-zero native status means the bytes could not be parsed. handle is assigned only
        // after success, so on failure it keeps its previous value.
        if (readHIFFileJni(fileData, handleOut, monitorData) != 0) {
            MonitorManager.reportError(1303, monitorData);
            throw new AuthException(1303, ErrorMessages.getMessage("LI_DEVICE_INFO_OPEN_FAILED"));
        }
        this.handle = handleOut[0];
    }

    public String readHardwareInfo() {
        // Returns null in two cases: nothing is loaded, or the native lookup reports a non-zero
        // status.
        long currentHandle = this.handle;
        if (currentHandle == 0) {
            return null;
        }
        String[] infoOut = new String[1];
        if (getHardwareInfoJni(currentHandle, infoOut) != 0) {
            return null;
        }
        return infoOut[0];
    }

    public void release() {
        unloadJni(this.handle);
        // Zeroing after unload makes isLoaded return false and readHardwareInfo return null until
        // load runs again.
        this.handle = 0L;
    }

    public boolean hasStoredFile() {
        if (FileManager.getInstance().checkFileExistsLocked(this.fileTag, this.fileId, null, this.fileType)) {
            return true;
        }
        return false;
    }

    public boolean isLoaded() {
        return this.handle != 0;
    }
}
