/*
 * Reads, writes, deletes and lists image files under the app's image cache directory, one
 * subdirectory level deep. Each entry holds a CacheKey of subdirectory and file name, and every
 * operation resolves the same file through CacheKey.getFile. Entries come from a directory name
 * and a URL, which is turned into a file name, or from an existing file. Failures are logged
 * instead of thrown.
 */
package unnamed;

import android.content.Context;

import com.ixvano.android.danimeapp.log.Log;
import com.ixvano.android.danimeapp.util.ContextUtils;
import com.ixvano.android.danimeapp.util.IOUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

// 画像キャッシュのCRUD
public class ImageCacheEntry {
    public final Context context;
    public final CacheKey cacheKey;

    /**
     * Collects files from each direct child of the cache directory. Files lying directly in the
     * cache directory are skipped, because listing a plain file returns null.
     */
    public static List listCachedFiles(final Context context) {

        final List result = new ArrayList();

        final File imageCacheDirectory = ContextUtils.getImageCacheDir(context);
        final File[] imageCacheDirectories = imageCacheDirectory.listFiles();

        if (null != imageCacheDirectories) {

            for (final File cacheDirectory : imageCacheDirectories) {
                final String cacheDirectoryName = cacheDirectory.getName();
                final List cachedFilesIn = listCachedFilesIn(context, cacheDirectoryName);
                result.addAll(cachedFilesIn);
            }
        }

        return result;
    }

    /**
     * Returns an empty list when the subdirectory is missing or unreadable. Each file found
     * becomes an entry keyed by its parent's name and its own name.
     */
    public static List listCachedFilesIn(final Context context, final String cacheDirectoryName) {

        final List result = new ArrayList();

        final File imageCacheDirectory = ContextUtils.getImageCacheDir(context);
        final String cacheDirectoryPath = imageCacheDirectory + "/" + cacheDirectoryName;
        final File cacheDirectory = new File(cacheDirectoryPath);
        final File[] files = cacheDirectory.listFiles();

        if (null != files) {

            for (final File file : files) {
                final ImageCacheEntry imageCacheEntry = new ImageCacheEntry(context, file);
                result.add(imageCacheEntry);
            }
        }

        return result;
    }

    public ImageCacheEntry(final Context context, final String directoryName, final String url) {
        this.context = context;
        this.cacheKey = new CacheKey(directoryName, url);
    }

    public ImageCacheEntry(final Context context, final File imageFile) {
        this.context = context;
        this.cacheKey = new CacheKey(imageFile);
    }

    public boolean existsInCache() {

        final File cacheFile = this.cacheKey.getFile();
        return cacheFile.exists();
    }

    /**
     * Only FileNotFoundException is caught, and in that case null is returned.
     */
    public byte[] readBytes() {

        final File file = this.cacheKey.getFile();

        try {
            final InputStream in = new BufferedInputStream(new FileInputStream(file));
            return IOUtils.streamToBytes(in);
        } catch (final FileNotFoundException e) {
            Log.e("file not found, error = " + e.getMessage());
        }

        return null;
    }

    /**
     * Deletes the file, then removes its parent directory if that directory is now empty. A
     * directory at the key's path is only logged and left in place.
     */
    public void deleteFromCache() {

        final File file = this.cacheKey.getFile();

        if (file.exists() && file.isFile()) {

            if (file.delete()) {

                final File directory = file.getParentFile();

                if (null != directory) {

                    final File[] sibling = directory.listFiles();

                    if (null != sibling && 0 == sibling.length) {

                        if (!directory.delete()) {
                            Log.w("delete failed. directory = " + directory);
                        }
                    }
                }
            } else {
                Log.w("delete failed. file=" + this.cacheKey);
            }
        } else if (file.exists() && file.isDirectory()) {
            Log.w("file is directory. file=" + this.cacheKey);
        }
    }

    /**
     * An existing file is deleted first and the parent directory is created if needed. Then a new
     * file is created and written. Any failed step logs and returns without writing, and so does
     * createNewFile returning false.
     */
    public void writeBytes(final byte[] bytes) {

        final File file = this.cacheKey.getFile();

        if (file.exists() && file.isFile()) {

            if (!file.delete()) {
                Log.w("save. delete failed. file=" + this.cacheKey);
                return;
            }
        } else if (file.exists() && file.isDirectory()) {
            Log.w("save. file is directory. file=" + this.cacheKey);
            return;
        }

        final File directory = file.getParentFile();

        if (null != directory && !directory.exists() && !directory.mkdirs()) {
            Log.w("save. mkdir failed. directory=" + directory);
            return;
        }

        try {

            if (file.createNewFile()) {
                IOUtils.writeFileToByte(file, bytes);
            }
        } catch (final IOException e) {
            Log.e("write failed, error = " + e.getMessage());
        }
    }

    /**
     * Identifies a cached file as a subdirectory name plus a file name. The path is relative to
     * the image cache directory, and the file's name is its toString.
     */
    public class CacheKey {

        public final String directory;
        public final String name;

        public CacheKey(final String directoryName, final String url) {

            this.directory = directoryName;
            // The file name is derived from the URL by FileNameCreator.
            this.name = new FileNameCreator().createAnimeFileName(url);
        }

        public CacheKey(final File file) {

            // The parent's simple name is used. A file without a parent gets an empty directory
            // name.
            final File directory = file.getParentFile();

            if (null != directory) {
                this.directory = directory.getName();
            } else {
                this.directory = "";
            }

            this.name = file.getName();
        }

        public File getFile() {

            final File imageCacheDir = ContextUtils.getImageCacheDir(ImageCacheEntry.this.context);
            // Example: directory "covers" and name "a.jpg" resolve to the cache directory plus
            // "/covers/a.jpg".
            final String filePath = imageCacheDir + "/" + this;
            return new File(filePath);
        }

        @Override
        public String toString() {

            return this.directory + "/" + this.name;
        }
    }
}
