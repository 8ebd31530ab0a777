/*
 * Keeps OCSP check results as empty marker files in one directory, with all data held in the file
 * name: key, status, thisUpdate and nextUpdate. createCacheFile builds that name, deletes earlier
 * files for the same key, creates the new file and then trims the directory. getCacheStatus picks
 * the newest entry for a key, deletes stale or expired ones and refreshes the file's modification
 * time on a hit. Keys come from buildCacheKey, so each certificate maps to one name prefix.
 * createCacheFile and getCacheStatus do their file work while holding the shared lock, and
 * cacheDir must be set before any listing or creation.
 */
package unnamed;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public abstract class OcspCache {

    /**
     * Directory holding the cache files; it is null until setCacheDir is called, and the listing
     * methods dereference it, so hasCacheDir is the check to run first.
     */
    public static File cacheDir;

    /**
     * Keeps the delete, create and trim steps of createCacheFile apart from the read, delete and
     * touch steps of getCacheStatus.
     */
    public static final Object lock;

    /**
     * Accepts only names ending in ".ocsp", so trimCacheFiles counts and removes cache files and
     * leaves other files in the directory alone.
     */
    public static final FilenameFilter ocspFilter;


    static
    {
        lock = new Object();
        ocspFilter = new FilenameFilter() {

            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".ocsp");
            }
        };
    }

    /**
     * thisUpdate must not be null. A file is made only when now
     * lies within [thisUpdate, nextUpdate].
     */
    public static void createCacheFile(String cacheKey, int status, Date thisUpdate, Date nextUpdate) {
        if(cacheKey == null) {
            OcspLogger.trace("Cachekey is null. No cache file created.");
            return;
        }
        long now = System.currentTimeMillis();
        // With thisUpdate 1000, nextUpdate 5000 and now 6000 the response is already stale and
        // nothing is stored; a null nextUpdate passes this test but is turned away just below.
        if(now < thisUpdate.getTime() || nextUpdate != null && now > nextUpdate.getTime()) {
            OcspLogger.trace("Current time is out of range of validation period. No cache file created.");
            return;
        }
        if(nextUpdate == null) {
            OcspLogger.trace("nextUpdate not set. No cache file created.");
            return;
        }
        // A cache entry is kept for at most seven days.
        long maxExpiry = now + 604800000L;
        StringBuilder fileName = new StringBuilder();
        // The key already contains one '_', so the finished name splits on '_' and '.' into six
        // parts, the layout the CacheEntry constructor parses.
        fileName.append(cacheKey).append("_").append(status).append("_").append(thisUpdate.getTime()).append("_");
        // A nextUpdate ten days ahead is cut down to now plus seven days, while one three days
        // ahead is stored unchanged.
        if(maxExpiry < nextUpdate.getTime())
            fileName.append(maxExpiry);
        else
            fileName.append(nextUpdate.getTime());
        fileName.append(".ocsp");
        OcspLogger.trace((new StringBuilder()).append("Cache file name : ").append(fileName).toString());
        synchronized(lock) {
            // Deleting every earlier file for the key first leaves at most one file per key, and
            // because this runs under the lock a concurrent getCacheStatus sees either the old
            // entry or the new one.
            deleteCacheFiles(cacheKey);
            // The file is left empty because its name carries all the data; a failure to create it
            // is only logged, so trimming below still runs.
            try
            {
                (new File((new StringBuilder()).append(cacheDir.getPath()).append("/").append(fileName).toString())).createNewFile();
                OcspLogger.trace((new StringBuilder()).append("Cache file created. ").append(fileName).toString());
            }
            catch(IOException e)
            {
                OcspLogger.trace((new StringBuilder()).append("Failed to create cache file. ").append(e.getMessage()).toString());
            }
            catch(NullPointerException e)
            {
                OcspLogger.trace((new StringBuilder()).append("Failed to create cache file. ").append(e.getMessage()).toString());
            }
            // Trimming after each insert keeps the directory from growing without bound.
            trimCacheFiles();
        }
    }

    /**
     * Matches by name prefix, so any file starting with the key and '_' is removed, whatever its
     * extension.
     */
    public static void deleteCacheFiles(String cacheKey) {
        File files[] = listCacheFiles(cacheKey);
        if(files != null) {
            int count = files.length;
            for(int j = 0; j < count; j++) {
                File file = files[j];
                OcspLogger.trace((new StringBuilder()).append("Delete cache file. ").append(file.getName()).toString());
                file.delete();
            }

        }
    }

    /**
     * The key is the lowercase hex SHA-256 of the issuer's distinguished name in UTF-8, then '_',
     * then the serial number in base 16, such as a 64-character hash followed by "_1a2b". Neither
     * part contains '_' or '.', which the name parsing in CacheEntry relies on. Returns null when
     * the digest or the encoding is unavailable, and createCacheFile then stores nothing.
     */
    public static String buildCacheKey(X509Certificate certificate) {
        String issuerHash;
        MessageDigest digest;
        try
        {
            digest = MessageDigest.getInstance("SHA-256");
            digest.update(certificate.getIssuerX500Principal().getName().getBytes("UTF-8"));
            issuerHash = org.bouncycastle.util.encoders.Hex.toHexString(digest.digest());
            String serial = certificate.getSerialNumber().toString(16);
            OcspLogger.trace((new StringBuilder()).append("CacheKey : ").append(issuerHash).append("_").append(serial).toString());
            return (new StringBuilder()).append(issuerHash).append("_").append(serial).toString();
        }
        catch(NoSuchAlgorithmException e)
        {
            OcspLogger.trace((new StringBuilder()).append("Internal error : SHA-256 algorithm not found. ").append(e.getMessage()).toString());
        }
        catch(UnsupportedEncodingException e)
        {
            OcspLogger.trace((new StringBuilder()).append("Internal error : Failed  to UTF-8 encoded. ").append(e.getMessage()).toString());
        }
        return null;
    }

    /**
     * Appending '_' to the prefix stops key "ab_1" from matching files for key "ab_12".
     * File.listFiles returns null rather than an empty array when the directory cannot be listed,
     * so callers test for null.
     */
    public static File[] listCacheFiles(final String prefix) {
        FilenameFilter filter = new FilenameFilter() {

            @Override
            public boolean accept(File dir, String name) {
                return name.startsWith(prefix + "_");
            }
        };
        return cacheDir.listFiles(filter);
    }

    /**
     * Returns the entry with the latest nextUpdate and deletes every other file for the key, or
     * returns null when there are none; getCacheStatus calls it while holding the lock.
     */
    public static CacheEntry pickLatestCache(String cacheKey) {
        List list = listCacheEntries(cacheKey);
        int size = list.size();
        if(size == 0)
            return null;
        if(size != 1) {
            OcspLogger.trace("Deprecate cache files found.");
            // The sort is descending by nextUpdate, so entries with 300 and 500 order as 500 then
            // 300, and the 300 file is deleted by the loop.
            Collections.sort(list, new CacheEntryComparator());
            for(int i = 1; i < list.size(); i++) {
                OcspLogger.trace((new StringBuilder()).append("Delete old cache. ").append(((CacheEntry)list.get(i)).getFileName()).toString());
                ((CacheEntry)list.get(i)).delete();
            }
        }
        return (CacheEntry)list.get(0);
    }

    /**
     * Builds one CacheEntry per matching file; a name whose numeric fields do not parse is deleted
     * on the spot, so the list holds only parsed entries and is empty when none remain.
     */
    public static List listCacheEntries(String cacheKey) {
        File files[] = listCacheFiles(cacheKey);
        ArrayList entries = new ArrayList();
        if(files == null)
            return entries;
        int count = files.length;
        for(int j = 0; j < count; j++) {
            File file = files[j];
            try {
                entries.add(new CacheEntry(file));
            }
            catch(NumberFormatException e) {
                OcspLogger.trace((new StringBuilder()).append("Cache is corrupted. (delete) ").append(file.getName()).toString());
                file.delete();
            }
        }

        return entries;
    }

    public static void setCacheDir(File file) {
        cacheDir = file;
    }

    /**
     * True only when a directory has been set and exists on disk.
     */
    public static boolean hasCacheDir() {
        return cacheDir != null && cacheDir.exists();
    }

    public static void trimCacheFiles() {
        File files[] = cacheDir.listFiles(ocspFilter);
        if(files == null)
            return;
        // Above 100 cache files, the 50 with the newest modification time are kept and the rest
        // are deleted, so 101 files drop to 50. Because getCacheStatus touches each hit, recently
        // read entries survive.
        if(files.length > 100) {
            OcspLogger.trace("The number of cache files exceeded a threshold.");
            List list = Arrays.asList(files);
            Collections.sort(list, new FileModifiedComparator());
            for(int i = 50; i < list.size(); i++) {
                OcspLogger.trace((new StringBuilder()).append("Delete cache file. ").append(((File)list.get(i)).getName()).toString());
                ((File)list.get(i)).delete();
            }

        }
    }

    /**
     * Returns the stored status for the key, or 2 both when no entry exists and when the entry is
     * outside its validity window.
     */
    public static int getCacheStatus(String cacheKey)
    {
        synchronized(lock)
        {
            CacheEntry entry = pickLatestCache(cacheKey);
            if(entry == null)
            {
                OcspLogger.trace("No cache found.");
                return 2;
            }
            OcspLogger.trace((new StringBuilder()).append("Cache found. ").append(entry.getFileName()).toString());
            long now = System.currentTimeMillis();
            // Both ends of the window count as expired: with thisUpdate 1000 and nextUpdate 2000,
            // a read at exactly 1000 or 2000 deletes the entry and returns 2.
            if(now <= entry.getThisUpdate() || now >= entry.getNextUpdate())
            {
                OcspLogger.trace((new StringBuilder()).append("Cache is expired. (delete) ").append(entry.getFileName()).toString());
                entry.delete();
                return 2;
            }
            // Refreshing the modification time marks the entry as recently used, which
            // trimCacheFiles orders by.
            entry.touch(now);
            OcspLogger.trace((new StringBuilder()).append("Cache is valid. status : ").append(entry.getStatus()).toString());
            return entry.getStatus();
        }
    }

    /**
     * Parsed view of one cache file name together with the file itself; the fields are set once in
     * the constructor and never change.
     */
    public static class CacheEntry
    {

        public final int status;
        public final long thisUpdate;
        public final long nextUpdate;
        public final File file;

        public void delete() {
            file.delete();
        }

        public String getFileName() {
            return file.getName();
        }

        // The file name is <key>_<status>_<thisUpdate>_<nextUpdate>.ocsp, where the key itself contains one '_'.
        public CacheEntry(File cacheFile) {
            // For "ab_1f_0_1000_2000.ocsp" the parts are ab, 1f, 0, 1000, 2000 and ocsp, so
            // indexes 2 to 4 give status, thisUpdate and nextUpdate. A non-numeric field throws
            // NumberFormatException, which listCacheEntries handles by deleting the file.
            String parts[] = cacheFile.getName().split("[\\._]");
            status = Integer.parseInt(parts[2]);
            thisUpdate = Long.parseLong(parts[3]);
            nextUpdate = Long.parseLong(parts[4]);
            file = cacheFile;
        }

        public long getNextUpdate() {
            return nextUpdate;
        }

        public int getStatus() {
            return status;
        }

        public long getThisUpdate() {
            return thisUpdate;
        }

        public void touch(long time) {
            file.setLastModified(time);
        }
    }

    /**
     * Orders entries by nextUpdate, latest first, and treats a null on either side as equal.
     */
    public static class CacheEntryComparator implements Comparator, Serializable {

        public CacheEntryComparator() {
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareEntries((CacheEntry)o1, (CacheEntry)o2);
        }

        public int compareEntries(CacheEntry first, CacheEntry second) {
            if(first == null || second == null)
                return 0;
            else
                return (int)Math.signum(second.getNextUpdate() - first.getNextUpdate());
        }

    }

    /**
     * Orders files by last-modified time, newest first, with a null on either side comparing as
     * equal; trimCacheFiles relies on this to keep the most recent files.
     */
    public static class FileModifiedComparator implements Comparator, Serializable
    {

        public FileModifiedComparator() {
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareFiles((File)o1, (File)o2);
        }

        public int compareFiles(File first, File second) {
            if(first == null || second == null)
                return 0;
            else
                return (int)Math.signum(second.lastModified() - first.lastModified());
        }

    }

}
