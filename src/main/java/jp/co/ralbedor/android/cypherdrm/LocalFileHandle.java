/*
 * File reference backed by either a File or a content Uri; each constructor sets one and leaves
 * the other null. isValid checks readability: a File must exist, be a regular file, be readable
 * and be non-empty, while a Uri must open through the content resolver of the stored application
 * context. getDetachedFd opens the same source read-only and returns a raw descriptor, or -1 on
 * failure.
 */
package jp.co.ralbedor.android.cypherdrm;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class LocalFileHandle implements FileHandle {

    public final String path;
    public final File file;
    public final Uri uri;

    public LocalFileHandle(File file) {
        path = file.getPath();
        this.file = file;
        this.uri = null;
    }

    public LocalFileHandle(Uri uri) {
        // For a Uri, the path is the Uri's path component, not necessarily a file-system path.
        path = uri.getPath();
        this.uri = uri;
        this.file = null;
    }

    @Override
    public String getPath() {
        return path;
    }

    /**
     * Detaching hands ownership of the raw descriptor to the caller, which must close it itself.
     */
    private int getDetachedFd() {
        int fd = -1;
        try {
            ParcelFileDescriptor pfd;
            if (file != null) {
                pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            } else if (uri != null) {
                Context appContext = CypherDrmManager.getAppContext();
                if (appContext == null) {
                    // Without an initialized manager there is no context to resolve the Uri.
                    return -1;
                }
                pfd = appContext.getContentResolver().openFileDescriptor(uri, "r");
            } else {
                return fd;
            }
            if (pfd == null) {
                return -1;
            }
            fd = pfd.detachFd();
        } catch (FileNotFoundException e) {
            // Ignore final exception
        }
        return fd;
    }

    @Override
    public boolean isValid() {
        if (file != null) {
            if (!file.exists()) {
                return false;
            }
            if (!file.isFile()) {
                return false;
            }
            if (!file.canRead()) {
                return false;
            }
            // An empty file counts as invalid.
            return file.length() > 0;
        } else if (uri != null) {
            Context appContext = CypherDrmManager.getAppContext();
            if (appContext == null) {
                return false;
            }
            try {
                // This only probes whether the Uri opens; the descriptor is closed straight away.
                ParcelFileDescriptor pfd = appContext.getContentResolver().openFileDescriptor(uri, "r");
                if (pfd != null) {
                    pfd.close();
                }
                return true;
            } catch (SecurityException | IOException ignored) {
                return false;
            }
        } else {
            return false;
        }
    }
}
