package ini.dcm.mediaplayer;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.C;

import java.io.IOException;
import java.util.Date;
import java.util.Locale;

import unnamed.DrmLicenseInfo;
import unnamed.ReferenceTimeMediaDrm;

/**
 * Android PlayReady DRM agent.
 */
public class PlayReadyAgent {

    /**
     * HDS storage file name.
     */
    private static final String STORAGE_FILE = "playready.hds";

    /**
     * A singleton instance.
     */
    private static PlayReadyAgent instance = null;

    /**
     * The underlying DRM agent.
     */
    private final ReferenceTimeMediaDrm drmAgent;

    /**
     * Private; instances are only created through getInstance. DeviceStoreName is set right after
     * creation so the agent uses the given HDS file.
     */
    private PlayReadyAgent(@NonNull String hdsFile) throws UnsupportedDrmException {
        drmAgent = ReferenceTimeMediaDrm.newInstance(C.PLAYREADY_UUID);
        drmAgent.setPropertyString("DeviceStoreName", hdsFile);
    }

    /**
     * Retrieve the DRM data path.
     * @param context the application context
     * @return the path to the media DRM data directory
     */
    @NonNull
    public static String getDrmPath(@NonNull Context context) {
        // Returns "<filesDir>/.drm"; the same directory is passed to
        // ReferenceTimeMediaDrm.initialize.
        MediaLog.logExit(String.format(Locale.US, "context: %s", context));

        //noinspection SpellCheckingInspection
        String filePath = context.getFilesDir().getAbsolutePath() + "/.drm";
        MediaLog.logEnter(String.format(Locale.US, "%s", filePath));
        return filePath;
    }

    /**
     * Retrieve the HDS file path.
     * @param context the application context
     * @return the path to the persisted DRM HDS file
     */
    @NonNull
    public static String getDrmStoragePath(@NonNull Context context) {
        // Always inside getDrmPath, giving "<filesDir>/.drm/playready.hds".
        MediaLog.logExit(String.format(Locale.US, "context: %s", context));

        //noinspection SpellCheckingInspection
        String filePath = getDrmPath(context) + "/" + STORAGE_FILE;
        MediaLog.logEnter(String.format(Locale.US, "%s", filePath));
        return filePath;
    }

    /**
     * Get a PlayReadyAgent instance for the specified context.
     *
     * @param context the context
     * @return the agent, or null if it could not be created
     * @throws IOException due to DRM initialization error
     */
    @Nullable
    public static PlayReadyAgent getInstance(@NonNull Context context) throws IOException {
        MediaLog.logExit(String.format(Locale.US, "context: %s", context));

        // Lazy singleton: creation is tried only while no instance exists and the DRM is
        // available. When unavailable, the current value is returned, which is null if never
        // created.
        if (instance == null && ReferenceTimeMediaDrm.isAvailable()) {
            String libPath = getDrmPath(context);
            String storagePath = getDrmStoragePath(context);

            // Runs before the agent is constructed. After a failed construction instance stays
            // null, so the next call initializes again and retries.
            ReferenceTimeMediaDrm.initialize(context, libPath);

            try {
                instance = new PlayReadyAgent(storagePath);
            } catch (UnsupportedDrmException ude) {
                MediaLog.e("PRAgent", "Failed to get a SWPR instance: " + ude);
                MediaLog.logEnter(String.format(Locale.US, "null"));
                return null;
            }
        }

        MediaLog.logEnter(String.format(Locale.US, "%s", instance));
        return instance;
    }

    /**
     * Determine if the DRM agent is available.
     *
     * @return whether or not the DRM agent is available
     */
    public static boolean isAvailable() {
        MediaLog.logExit("");
        boolean boolReturnValue = ReferenceTimeMediaDrm.isAvailable();
        MediaLog.logEnter(String.format(Locale.US, "%s", boolReturnValue));
        return boolReturnValue;
    }

    /**
     * Cleanup DRM information held by the agent.
     */
    public void cleanup() {
        MediaLog.logExit("");
        drmAgent.cleanup();
        MediaLog.logEnter("<void>");
    }

    public void deleteLicense(@NonNull byte[] keyID) {
        MediaLog.logExit(String.format(Locale.US, "initData: %s", keyID));
        drmAgent.deleteLicense(null, keyID);
        MediaLog.logEnter("<void>");
    }

    public void deleteStorageFile() {
        MediaLog.logExit("");
        drmAgent.deleteStorage(1);
        MediaLog.logEnter("<void>");
    }

    /**
     * Retrieve the license object.
     * @param keyID the keyID
     * @return the License object, or null if the license status is 0
     */
    @Nullable
    public License getLicense(@NonNull byte[] keyID) {
        MediaLog.logExit(String.format(Locale.US, "initData: %s", keyID));
        DrmLicenseInfo myLicense = drmAgent.queryLicense(null, keyID);

        // Status 0 yields null; every other status is wrapped, so callers cannot tell "no license"
        // from other failures by exception.
        if (myLicense.getStatus() == 0) {
            MediaLog.logEnter(String.format(Locale.US, "null"));
            return null;
        }

        License returnValue = new License(myLicense);
        MediaLog.logEnter(String.format(Locale.US, "%s", returnValue));
        return returnValue;
    }

    public byte[] getPropertyByteArray(String name) {
        MediaLog.logExit(String.format(Locale.US, "propertyName: %s", name));
        byte[] bytes = drmAgent.getPropertyByteArray(name);
        MediaLog.logEnter(String.format(Locale.US, "%s", bytes));
        return bytes;
    }

    public String getPropertyString(String name) {
        MediaLog.logExit(String.format(Locale.US, "propertyName: %s", name));
        String returnValue = drmAgent.getPropertyString(name);
        MediaLog.logEnter(String.format(Locale.US, "%s", returnValue));
        return returnValue;
    }

    /**
     * Get the DRM time
     *
     * @return the value of the "Time" property
     */
    public String getTime() {
        MediaLog.logExit("");
        // Returned exactly as the DRM reports it; no parsing or time zone handling here.
        String currentTime = drmAgent.getPropertyString("Time");
        MediaLog.logEnter(String.format(Locale.US, "%s", currentTime));
        return currentTime;
    }

    /**
     * Release the agent; this only logs the call.
     */
    public void release() {
        // The singleton remains set, so getInstance keeps returning this agent; cleanup and
        // deleteStorageFile are the calls that act on the DRM.
        MediaLog.logExit("");
        MediaLog.logEnter("<void>");
    }

    /**
     * This class represents a license.
     */
    public static final class License {
        /**
         * Getters read the wrapped info on every call; nothing is cached.
         */
        private final DrmLicenseInfo license;

        public License(DrmLicenseInfo license) {
            this.license = license;
        }

        /**
         * Returns the date when the license is valid.
         *
         * @return the start date when the license becomes valid or null
         */
        @Nullable
        public Date getExpirationBeginDate() {
            MediaLog.logExit("");
            Date date = license.getBeginDate();
            MediaLog.logEnter(String.format(Locale.US, "%s", date));
            return date;
        }

        /**
         * Returns the date when the license expires.
         *
         * @return the expiration date of the license or null
         */
        @Nullable
        public Date getExpirationEndDate() {
            MediaLog.logExit("");
            Date date = license.getEndDate();
            MediaLog.logEnter(String.format(Locale.US, "%s", date));
            return date;
        }

        /**
         * Returns the first play expiration period in seconds.
         *
         * @return the first play expiration period, or 0 if there is none
         */
        public int getFirstPlayExpiration() {
            MediaLog.logExit("");

            // Zero and negative first-play seconds both report 0, since hasFirstPlayExpiration
            // requires a strictly positive value.
            int returnValue = 0;
            if (hasFirstPlayExpiration()) {
                returnValue = license.getFirstPlaySeconds();
            }

            MediaLog.logEnter(String.format(Locale.US, "%s", returnValue));
            return returnValue;
        }

        /**
         * Determines whether the license is expirable or not.
         *
         * @return true if the license has a begin or end date, false otherwise
         */
        public boolean hasExpiration() {
            MediaLog.logExit("");
            // Either bound alone counts, e.g. only an end date set gives true.
            boolean returnValue = license.getBeginDate() != null || license.getEndDate() != null;
            MediaLog.logEnter(String.format(Locale.US, "%s", returnValue));
            return returnValue;
        }

        /**
         * Determine whether the license is first play type.
         *
         * @return true if the license is first play type, false otherwise
         */
        public boolean hasFirstPlayExpiration() {
            MediaLog.logExit("");
            boolean returnValue = license.getFirstPlaySeconds() > 0;
            MediaLog.logEnter(String.format(Locale.US, "%s", returnValue));
            return returnValue;
        }

        @Override
        public String toString() {
            MediaLog.logExit("");
            StringBuilder sb = new StringBuilder();
            String dateRange = "";
            String firstPlayExpiration = "";

            // Example result: status 2, non-persistent, no dates, 60 first-play seconds gives
            // "License( status=2 non-persist fpe(seconds=60))". Each helper call logs its own
            // enter and exit pair.
            String type = license.isPersistent() ? "persist" : "non-persist";

            if (hasExpiration()) {
                dateRange = " exp(" +
                        getExpirationBeginDate() + " ~ " + getExpirationEndDate() + ")";
            }

            if (hasFirstPlayExpiration()) {
                firstPlayExpiration = " fpe(seconds=" + getFirstPlayExpiration() + ")";
            }

            String returnValue = sb.append("License(")
                    .append(" status=")
                    .append(license.getStatus())
                    .append(" ")
                    .append(type)
                    .append(dateRange)
                    .append(firstPlayExpiration)
                    .append(")")
                    .toString();
            MediaLog.logEnter(String.format(Locale.US, "%s", returnValue));
            return returnValue;
        }
    }
}
