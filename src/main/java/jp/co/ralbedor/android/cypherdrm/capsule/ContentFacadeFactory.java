/*
 * Turns a File or Uri into a capsule controller, but only while JNI use is switched on. The source
 * is wrapped in a LocalFileHandle, and an invalid handle is rejected. Two native checks then run
 * in turn, capsule first and package second, and the first match picks DrmContentHolder or
 * DrmContentHolder2. A null source, any other type, or no match gives null.
 */
package jp.co.ralbedor.android.cypherdrm.capsule;

import android.net.Uri;

import java.io.File;

import jp.co.ralbedor.android.cypherdrm.CypherDrmManager;
import jp.co.ralbedor.android.cypherdrm.FileHandle;
import jp.co.ralbedor.android.cypherdrm.LocalFileHandle;

import unnamed.DrmContentHolder;
import unnamed.CapsuleController;
import unnamed.DrmLog;
import unnamed.DrmContentHolder2;

public class ContentFacadeFactory {
	public ContentFacadeFactory() {
	}
	
	public static CapsuleController createFacadeForFile(final File file) {
		return createFacade(file);
	}

	public static CapsuleController createFacade(final Object source) {
        DrmLog.debug("createContentFacade: isUse[" + CypherDrmManager.isUseJni() + "]");

        // The JNI flag is checked before the source, so every input yields null while JNI use is
        // off.
        if (!CypherDrmManager.isUseJni() || source == null) {
            return null;
        }

        final FileHandle fh;
        if (source instanceof File) {
            fh = new LocalFileHandle((File)source);
        }
        else if (source instanceof Uri) {
            fh = new LocalFileHandle((Uri)source);
        }
        else {
            return null;
        }

        if (!fh.isValid()) {
        	return null;
        }
        
        // The capsule check wins when both native checks would match, because the package check is
        // then never reached.
        if (isCapsuleContent(fh)) {
        	return new DrmContentHolder(fh);
        }
        
        if (isPackageContent(fh.getPath(), fh)) {
        	return new DrmContentHolder2(fh);
        }

        return null;
	}
	
	/** カプセルコンテンツかどうかのチェック */
    private static native boolean isCapsuleContent(FileHandle fh);

    /** パッケージファイルのチェック */
    private static native boolean isPackageContent(String filePath, FileHandle fh);
}
