/*
 * Keeps a per-service file tree on the device, laid out as root/Services/<uuid>/ with
 * Contents/C<hex id>/, Policies/ and Devices/ beneath it, and reads, writes, copies, lists and
 * deletes files there. Each public entry point takes the shared ReentrantReadWriteLock. The write
 * lock is used for root setup and whole-store clearing, and the read lock for per-file work. Each
 * entry point then resolves the target directory through buildPathForType and hands the work to
 * runner, keyed by that directory. setupFilePath must run first: while filePath is null every
 * directory builder yields "", and most operations return false or null. Write and copy failures
 * become AuthException with a code chosen by buildError from the file type.
 */
package jp.co.ralbedor.android.cypherdrm.license.licenseFolder;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import auth.error.AuthException;

import jp.co.ralbedor.android.cypherdrm.CypherDrmManager;

import unnamed.FileType;
import unnamed.DrmLog;

public class FileManager
{

	/**
	 * Created eagerly when the class loads and returned by getInstance, so every caller shares one
	 * filePath, one runner and one lock.
	 */
	public static FileManager instance = new FileManager();
    /**
     * Root directory with a trailing slash, or null until initFilePath sets it; getRootPathBuffer
     * and every directory builder return an empty path while it is null.
     */
    public String filePath = null;


    /**
     * Receives each directory path as its key, together with the action to run on that directory;
     * only tryRun and runLocked are used here.
     */
    public KeyedLockManager runner = new KeyedLockManager();
    /**
     * Separates root changes from file work: setupFilePath and clearAllFiles hold the write lock,
     * so no read-locked file operation can run while the root is being set or the store is being
     * wiped.
     */
    public ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    public static FileManager getInstance() {
        return instance;
    }

    /**
     * Resolves and possibly migrates the root under the write lock; once filePath is set, later
     * calls leave it as it is.
     */
    public void setupFilePath(Context context)
    {
        // The anonymous LockedAction can only capture a final local, so the parameter is copied
        // into one.
        final Context stableContext = context;
        runWithWriteLock(new LockedAction()
        {
            public Object execute()
            {
                return initFilePath(stableContext);
            }
        });
    }

    /**
     * Uses the unchecked read-lock helper, so an AuthException from the copy reaches the caller
     * unwrapped; both names are resolved inside the same type directory.
     */
    public void copyFileWithLock(final String exist_file_name, final String new_file_name, final String service_uuid, final String content_uuid, final FileType fileType)
    {
        runWithReadLock(new LockedAction()
        {
            public Object execute()
            {
                return copyFileToPath(service_uuid, content_uuid, fileType, exist_file_name, new_file_name);
            }
        });
    }

    /**
     * The cast unboxes the Boolean from clearStorage, which returns false when there is no app
     * context or no root, or when anything survives the deletion.
     */
    public boolean clearAllFiles()
    {
        return (Boolean) runWithWriteLock(new LockedAction()
        {
            public Object execute()
            {
                return clearStorage();
            }
        });
    }

    /**
     * Returns false when the type has no directory or the file is absent; an AuthException is
     * rethrown wrapped in RuntimeException.
     */
    public boolean deleteFileOfType(final String file_name, final String service_uuid, final String content_uuid, final FileType fileType)
    {
        return (Boolean) runWithReadLockChecked(new LockedAction() {
            public Object execute() {
                return deleteTypedFile(service_uuid, content_uuid, fileType, file_name);
            }
        });
    }

    /**
     * Only the read lock is held here, so two concurrent writes to the same directory are
     * serialized only by runner.runLocked inside writeFileGuarded; the result is true unless an
     * AuthException is thrown.
     */
    public boolean writeFile(final String file_name, final byte[] data, final String serviceUuid, final String contentUuid, final FileType fileType, final boolean isBackup)
    {
        return (Boolean) runWithReadLock(new LockedAction() {
            public Object execute() {
                return writeFileGuarded(serviceUuid, contentUuid, fileType, file_name, data);
            }
        });
    }

    /**
     * True when the content's folder holds a file besides its "info" content file, that is a
     * licence file.
     */
    public boolean hasLicense(final String serviceUuid, final String contentUuid)
    {
        // A null list means the content directory is missing, unreadable or empty, so it counts as
        // having no licence.
        List files = listContentFiles(serviceUuid, contentUuid);
        if (files == null) {
            return false;
        }
        // Example: ["info", "L1"] returns true at "L1", while ["info"] alone falls through to
        // false.
        for (Object name : files) {
            if (!"info".equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lists only regular files in the content directory; the result is null rather than an empty
     * list for a missing or empty directory.
     */
    public List listContentFiles(final String serviceUuid, final String contentUuid)
    {
        return (List) runWithReadLockChecked(new LockedAction() {
            public Object execute() {
                return listContentFileNames(serviceUuid, contentUuid);
            }
        });
    }

    public boolean removeContentsDir(final String service_uuid, final String content_uuid)
    {
        return (Boolean) runWithReadLockChecked(new LockedAction() {
            public Object execute() {
                return deleteContentsDir(service_uuid, content_uuid);
            }
        });
    }

    public boolean checkFileExistsLocked(final String file_name, final String service_uuid, final String content_uuid, final FileType fileType)
    {
        return (Boolean) runWithReadLockChecked(new LockedAction() {
            public Object execute() {
                return checkFileExists(service_uuid, content_uuid, fileType, file_name);
            }
        });
    }

    /**
     * Returns the file's bytes, or null when the path cannot be built or the read fails; read
     * errors are logged, not thrown.
     */
    public byte[] readFileAt(final String file_name, final String service_uuid, final String content_uuid, final FileType fileType)
    {
        return (byte[]) runWithReadLockChecked(new LockedAction() {
            public Object execute() {
                return readFileFromDir(service_uuid, content_uuid, fileType, file_name);
            }
        });
    }

    /**
     * Besides checking, this may delete the whole directory; see validateDirectory.
     */
    public boolean isContentValid(final String file_name, final String service_uuid, final String content_uuid, final FileType fileType)
    {
        return (Boolean) runWithReadLockChecked(new LockedAction() {
            public Object execute()
            {
                return validateContentDir(service_uuid, content_uuid, fileType, file_name);
            }
        });
    }

    public List listDevices(final String service_uuid)
    {
        return (List) runWithReadLockChecked(new LockedAction() {
            public Object execute() {
                return listDeviceFileNames(service_uuid);
            }
        });
    }

    /**
     * Runs without any lock; the name is resolved against dir_path, and only existence is tested,
     * not the kind of entry.
     */
    public static Boolean fileExists(final String file_name, final String dir_path)
    {
        final File file = new File(dir_path,file_name);
        return file.exists();
    }

    /**
     * Returns null so it can serve as a LockedAction result. A null context clears filePath, which
     * disables every path-based operation until a later call with a context.
     */
    public final Object initFilePath(Context context)
    {
        boolean migrated = false;

        if (context != null) {
            // Makes setup idempotent: an existing root is neither re-migrated nor overwritten.
            if (filePath != null) {
                return null;
            }

            // On success this has already set filePath to the no-backup location; on failure the
            // root stays under getFilesDir.
            migrated = migrateToNoBackupDir(context);

            if (!migrated)
                filePath = context.getFilesDir().getPath() + "/.Cypher License Information LT/";

            // Removes the licence folder left inside a "ckup" directory under getFilesDir, and
            // then that directory too if it ends up empty.
            File oldBackupDir = new File(context.getFilesDir(), "ckup");
            cleanEmptyDir(oldBackupDir);

            DrmLog.debugWithTag("FileManager","setFilePath:"+ filePath);
        }else{
            filePath = null;
        }

        return null;
    }

    /**
     * Returns true only when the directory and the named file exist and no regular file directly
     * in the directory has zero length.
     */
    public final Boolean validateDirectory(String fileName, String dirPath) {
        final File dir_ = new File(dirPath);
        if (!dir_.exists()) {
            return false;
        }

        final File file_ = new File(dirPath,fileName);
        if (!file_.exists()) {
            return false;
        }

        // listFiles returns null when the path is not a readable directory.
        File[] files = dir_.listFiles();
        if (files == null) {
            return false;
        }

        // an empty file marks the whole directory as broken
        for (File f : files) {
            // Subdirectories are not inspected for empty files, but deleteRecursively below still
            // removes them with the rest.
            if (f.isDirectory())
                continue;

            // Example: a directory holding info (20 bytes) and L1 (0 bytes) is removed entirely
            // and false is returned, so later reads find nothing.
            if (f.length() == 0) {
                deleteRecursively(dir_);
                return false;
            }
        }

        return true;
    }

    /**
     * CONTENT_FILE is passed only to pick the content directory, so the whole C<hex id> folder and
     * its licences are removed.
     */
    public final Boolean deleteContentsDir(String serviceName, String contentName) {
        final StringBuffer strBuffer = buildPathForType(serviceName,contentName,FileType.CONTENT_FILE);
        String filePath_;
        // An empty buffer means filePath is unset; the caller then gets false without runner being
        // involved.
        if (strBuffer.length() == 0) {
            return false;
        }

        filePath_ = strBuffer.toString();
        final String file_path = filePath_;
        // The lambda receives the directory as dirPath and reports true once nothing remains at
        // that path.
        return (Boolean)runner.tryRun(file_path, dirPath -> deleteDirectory(dirPath));
    }

    public final Boolean checkFileExists(String serviceName, String contentName, final FileType type, String fileName) {
        final StringBuffer strBuffer = buildPathForType(serviceName,contentName,type);
        String filePath_;

        if (strBuffer.length() == 0) {
            return false;
        }

        filePath_ = strBuffer.toString();
        final String file_path = filePath_;
        final String file_name = fileName;

        // The result says whether the named entry exists in the type's directory; a missing
        // directory simply yields false.
        return (Boolean)runner.tryRun(file_path, dirPath -> fileExists(file_name, dirPath));
    }

    public final byte[] readFileFromDir(String serviceName, String contentName, final FileType type, String fileName) {
        final StringBuffer strBuffer = buildPathForType(serviceName,contentName,type);
        String filePath_;

        // Without a root there is nothing to read, so null is returned just as for a failed read.
        if (strBuffer.length() == 0) {
            return null;
        }

        filePath_ = strBuffer.toString();
        final String file_path = filePath_;
        final String file_name = fileName;

        return (byte[])runner.tryRun(file_path, dirPath -> readFileBytes(file_name, type, dirPath));
    }

    /**
     * Same path resolution as the other typed operations, then validateDirectory, which can delete
     * the directory it checks.
     */
    public final Boolean validateContentDir(String serviceName, String contentName, final FileType type, String fileName)
    {
        final StringBuffer strBuffer = buildPathForType(serviceName,contentName,type);
        String filePath_;

        if (strBuffer.length() == 0) {
            return false;
        }

        filePath_ = strBuffer.toString();
        final String file_path = filePath_;
        final String file_name = fileName;

        return (Boolean)runner.tryRun(file_path, dirPath -> validateDirectory(file_name, dirPath));
    }

    /**
     * Deletes one named entry, or a whole subtree if the name is a directory, inside the type's
     * directory.
     */
    public final Boolean deleteTypedFile(String serviceName, String contentName, final FileType type, String fileName)
    {
        final StringBuffer strBuffer = buildPathForType(serviceName,contentName,type);
        String filePath_;
        if (strBuffer.length() == 0) {
            return false;
        }

        filePath_ = strBuffer.toString();
        final String file_path = filePath_;
        final String file_name = fileName;

        return (Boolean)runner.tryRun(file_path, dirPath -> deleteFileIn(file_name, dirPath));
    }


    /**
     * Success is judged by the path being gone afterwards, not by deleteFileTree's return value,
     * so an already-missing directory yields true.
     */
    public final Boolean deleteDirectory(String dirPath) {

        final File dir = new File(dirPath);
        deleteFileTree(dir);

        if (dir.exists()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns false when the entry is absent, unlike deleteDirectory, which counts absence as
     * success.
     */
    public final Boolean deleteFileIn(String fileName, String dirPath) {
        return deleteFileTree(new File(dirPath, fileName));
    }

    /**
     * There is no empty-path check here: an empty path reaches writeFileBytes, which turns it into
     * a write-error AuthException.
     */
    public final Boolean writeFileGuarded(String serviceName, String contentName, final FileType type, String fileName, final byte[] data) {
        final StringBuffer strBuffer = buildPathForType(serviceName,contentName,type);

        final String file_path = strBuffer.toString();
        final String file_name = fileName;
        final byte[] byte_buffer = data;


        // This uses runLocked, while the read and delete paths use tryRun.
        return (Boolean)runner.runLocked(file_path, dirPath -> writeFileBytes(file_name, byte_buffer, type, dirPath));
    }

    /**
     * Creates missing directories and overwrites any existing file of the same name, since
     * FileOutputStream truncates it. It returns true unless an AuthException is thrown carrying
     * the type's write code and the cause's stack trace.
     */
    public final Boolean writeFileBytes(String filename, byte[] data, final FileType type, String dirPath) {

        final File dir = new File(dirPath);
        final File file = new File(dirPath,filename);
        FileOutputStream fos = null;
        try {
            // Guards against a root that was never set, since new File("", name) would resolve
            // against the filesystem root.
            if(dirPath.length()==0)
            {
                throw new Exception("Fail to get file path.");
            }

            // mkdirs builds every missing level, so a first write for a service creates
            // Services/<uuid>/ and the subfolder together.
            if (!dir.exists()) {
                if (!dir.mkdirs()) {
                    throw new Exception("Fail to create directory.");
                }
            }
            // Opening the stream creates or truncates the file before the writability check, so a
            // failed check can leave an empty file behind.
            fos = new FileOutputStream(file);
            if(!file.canWrite()){
                DrmLog.debugWithTag("File can not write",file.getPath());
                throw new Exception();
            }

            fos.write(data);
            fos.close();
        } catch (SecurityException e) {
            // these failures are ignored and the write is still reported as successful
        } catch (IllegalArgumentException e) {
        } catch (NoSuchMethodException e) {
        } catch (ClassNotFoundException e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        } catch (FileNotFoundException e) {
            // The original exception is dropped; only its stack trace is copied onto the
            // AuthException.
            AuthException ex = buildError(type, true, false);
            ex.setStackTrace(e.getStackTrace());
            throw ex;
        } catch (IOException e) {
            AuthException ex = buildError(type, true, false);
            ex.setStackTrace(e.getStackTrace());
            throw ex;
        } catch (Exception e) {
            AuthException ex = buildError(type, true, false);
            ex.setStackTrace(e.getStackTrace());
            throw ex;
        }  finally {
            // Runs after the successful close too; closing a FileOutputStream again has no effect,
            // so only a real close failure throws.
            try {
                if (fos != null) {
                    fos.close();
                }

            } catch (IOException e) {
                AuthException ex = buildError(type, true, false);
                ex.setStackTrace(e.getStackTrace());
                throw ex;
            }
        }

        DrmLog.debugWithTag("File Create",String.format("Success : %s", file.getPath()));
        return true;

    }

    /**
     * Maps a file type plus an error direction to a numeric code, and isWriteError wins when both
     * flags are set. Example: LICENSE_FILE with a read error gives 1228, and both device types
     * share 1400 and 1401.
     */
    public final AuthException buildError(final FileType type, boolean isWriteError, boolean isReadError)
    {
        AuthException exp = new AuthException();
        // Stays 0 when neither flag is set.
        int errorCode = 0;
        switch(type)
        {
            case SERVICE_FILE:
                // Every case checks the write flag first, so the read code applies only when
                // isWriteError is false.
                if (isWriteError)
                    errorCode = 1207;
                else if (isReadError)
                    errorCode = 1208;
                break;
            case HUK_FILE:
                if (isWriteError)
                    errorCode = 1300;
                else if (isReadError)
                    errorCode = 1301;
                break;
            case HIF_FILE:
                if (isWriteError)
                    errorCode = 1302;
                else if (isReadError)
                    errorCode = 1303;
                break;
            case CONTENT_FILE:
                if (isWriteError)
                    errorCode = 1214;
                else if (isReadError)
                    errorCode = 1215;
                break;
            case LICENSE_FILE:
                if (isWriteError)
                    errorCode = 1226;
                else if (isReadError)
                    errorCode = 1228;
                break;
            case ANDROID_DEVICE_FILE:
            case APPDEFINED_DEVICE_FILE:
                if (isWriteError)
                    errorCode = 1400;
                else if (isReadError)
                    errorCode = 1401;
                break;
            case POLICY_FILE:
                if (isWriteError)
                    errorCode = 1220;
                else if (isReadError)
                    errorCode = 1221;
                break;
            default:
                break;
        }
        exp.setErrorCode(errorCode);

        return exp;

    }

    /**
     * Both originalPath and fileName are names inside the same type directory, so this duplicates
     * a file in place, for example a content file into a second name next to it.
     */
    public final Object copyFileToPath(String serviceUuid, String contentUuid, final FileType type, String originalPath, String fileName)
    {
        final StringBuffer strBuffer = buildPathForType(serviceUuid,contentUuid,type);
        String path;

        path = strBuffer.toString();
        final String dir_path = path;
        final String new_filename = fileName;
        final String origin_path = originalPath;

        // Always returns null; success is signalled by the absence of an AuthException.
        return runner.runLocked(dir_path, dirPath -> copyFileChannel(origin_path, new_filename, type, dirPath));
    }

    /**
     * Any failure, including a missing source file or an empty directory path, becomes an
     * AuthException with the type's write code, not its read code.
     */
    public final Object copyFileChannel(String originalPath, String fileName, final FileType type, String dirPath)
    {
        FileChannel read_channel = null, write_channel = null;
        File new_file = null;

        try{
            if (dirPath.isEmpty()) {
                throw new Exception( "directory path is empty." );
            }

            File exist_file = new File(dirPath, originalPath);
            new_file = new File(dirPath, fileName);

            // A missing source throws FileNotFoundException here, before the destination is
            // opened, so no empty destination is created in that case.
            read_channel = new FileInputStream(exist_file).getChannel();
            write_channel = new FileOutputStream(new_file).getChannel();
            // Transfers from position 0 for the source's full size, as measured when the call is
            // made.
            read_channel.transferTo(0, read_channel.size(), write_channel);

        } catch (Exception e) {

            // A close failure in the finally block would throw a second AuthException that
            // replaces this one.
            AuthException ex = buildError(type, true, false);
            ex.setStackTrace(e.getStackTrace());
            throw ex;

        }finally{
            try {
                if (read_channel != null) {
                    read_channel.close();
                }
            } catch(IOException e){
                AuthException ex = buildError(type, true, false);
                ex.setStackTrace(e.getStackTrace());
                throw ex;
            }

            try {
                if (write_channel != null) {
                    write_channel.close();
                }
            } catch(IOException e){
                AuthException ex = buildError(type, true, false);
                ex.setStackTrace(e.getStackTrace());
                throw ex;
            }
        }

        return null;
    }

    /**
     * Reads the context from CypherDrmManager rather than taking it as a parameter, so it returns
     * false until that manager holds an app context.
     */
    public final Boolean clearStorage()
    {
        // The context is needed only to locate the pre-migration entry under getFilesDir.
        Context context = CypherDrmManager.getAppContext();

        if (context == null)
        {
            return false;
        }


        String folder_path  = getRootPathBuffer().toString();
        if (folder_path.isEmpty()) {
            return false;
        }

        final File dir = new File(folder_path);
        // Removes the current root, which after migration is the no-backup copy.
        deleteFileTree(dir);

        // Also deletes the entry of the same name at the old location under getFilesDir, so the
        // check below covers both places.
        File legacyEntry = new File(context.getFilesDir(),".Cypher License Information LT");
        legacyEntry.delete();

        // Any leftover at either location makes the whole clear report failure.
        if (dir.exists() || legacyEntry.exists()) {
            return false;
        }

        return true;
    }

    /**
     * Returns a fresh buffer on each call, so callers can append to it without changing filePath.
     */
    public final StringBuffer getRootPathBuffer()
    {
        if(filePath == null)
        {
            return new StringBuffer();
        }

        return new StringBuffer(filePath);
    }

    /**
     * Example: with root R/ and a 32-character uuid, this gives R/Services/<uuid with hyphens
     * inserted>/, and "" when the root is unset.
     */
    public final String getServicesDir(String serviceUuid)
    {
        final StringBuffer fileBuffer = getRootPathBuffer();
        String serviceDirPath_;
        if(fileBuffer.length() == 0)
        {
            return "";
        }

        // The trailing "/" lets child folders and file names be appended directly.
        serviceDirPath_ = fileBuffer
                .append("Services")
                .append("/")
                .append(formatUuid(serviceUuid))
                .append("/")
                .toString();

        return serviceDirPath_;
    }

    /**
     * Yields R/Services/<uuid>/Contents/C<hex id>/, the folder that holds the "info" file and the
     * licences; an empty service dir propagates as "".
     */
    public final String getContentsDir(String serviceUuid,String contentUuid)
    {
        final String serviceDir = getServicesDir(serviceUuid);
        String contentDir;
        if(serviceDir.isEmpty())
        {
            return "";
        }

        contentDir = new StringBuffer()
                .append(serviceDir)
                .append("Contents")
                .append("/")
                .append(toContentId(contentUuid))
                .append("/")
                .toString();
        return contentDir;
    }

    /**
     * Parses the id as a decimal long and formats it as "C" plus at least 8 uppercase hex digits.
     * For example, "255" gives "C000000FF", and -1 gives "C" followed by 16 F digits.
     */
    public final String toContentId(String contentUuid)
    {
        // A non-numeric or null id throws NumberFormatException, which the lock wrappers do not
        // catch.
        long lContId = Long.parseLong(contentUuid);
        return String.format("C%08X", lContId);
    }

    /**
     * Policy files for a service share one folder, with no per-content level.
     */
    public final String getPoliciesDir(String serviceUuid)
    {
        final String serviceDir = getServicesDir(serviceUuid);
        String policyDir;

        if(serviceDir.isEmpty())
        {
            return "";
        }

        policyDir = new StringBuffer()
                .append(serviceDir)
                .append("Policies")
                .append("/")
                .toString();

        return policyDir;
    }

    /**
     * Device files for a service share one folder, listed by listDeviceFileNames.
     */
    public final String getDevicesDir(String serviceUuid)
    {
        final String serviceDir = getServicesDir(serviceUuid);
        String deviceDir;

        if(serviceDir.isEmpty())
        {
            return "";
        }

        deviceDir = new StringBuffer()
                .append(serviceDir)
                .append("Devices")
                .append("/")
                .toString();

        return deviceDir;
    }

    /**
     * SERVICE_FILE, HIF_FILE and HUK_FILE map to the service folder, both device types to
     * Devices/, POLICY_FILE to Policies/, and LICENSE_FILE and CONTENT_FILE to the content folder.
     * contentUuid is read only for those last two.
     */
    public final StringBuffer buildPathForType(final String serviceUuid, final String contentUuid, final FileType type)
    {
        String tmp;
        StringBuffer strBuffer = new StringBuffer();

        switch (type)
        {
            case SERVICE_FILE:
                tmp = getServicesDir(serviceUuid);
                strBuffer.append(tmp);
                break;
            case APPDEFINED_DEVICE_FILE:
            case ANDROID_DEVICE_FILE:
                tmp = getDevicesDir(serviceUuid);
                strBuffer.append(tmp);
                break;
            case POLICY_FILE:
                tmp = getPoliciesDir(serviceUuid);
                strBuffer.append(tmp);
                break;
            case HIF_FILE:
                tmp = getServicesDir(serviceUuid);
                strBuffer.append(tmp);
                break;
            case HUK_FILE:
                tmp = getServicesDir(serviceUuid);
                strBuffer.append(tmp);
                break;
            case LICENSE_FILE:
                tmp = getContentsDir(serviceUuid,contentUuid);
                strBuffer.append(tmp);
                break;
            case CONTENT_FILE:
                tmp = getContentsDir(serviceUuid,contentUuid);
                strBuffer.append(tmp);
                break;
            // Any other type yields an empty buffer, which the callers treat like an unset root.
            default:
                strBuffer = new StringBuffer();
        }

        return strBuffer;
    }

    /**
     * Deletes depth-first so each directory is empty before its own delete. Individual failures
     * are ignored and nothing is returned.
     */
    public final void deleteRecursively(File path) {

        final File[] files = path.listFiles();
        if (files != null) {
            for (File f : files) {

                deleteRecursively(f);

            }
        }

        path.delete();
    }

    /**
     * Used on the "ckup" directory: its licence subfolder goes first, and the parent is deleted
     * only if nothing else is left in it.
     */
    public final void cleanEmptyDir(File deleteDir)
    {
        // A missing subfolder is harmless, since listFiles returns null and delete just fails.
        deleteRecursively(new File(deleteDir, ".Cypher License Information LT"));
        File[] files = deleteDir.listFiles();
        if (files != null && 0 == files.length) {
            deleteDir.delete();
        }
    }

    /**
     * Returns names of regular files only; null when the path is not a listable directory or is
     * completely empty; and an empty list when it holds only subdirectories.
     */
    public static ArrayList listFileNamesCopy(String path) {
        ArrayList arrayList = new ArrayList();

        final File folder = new File(path);

        File[] list = folder.listFiles();
        // listFiles gives null for a missing path or a plain file, so callers cannot tell that
        // apart from an empty folder.
        if (list == null) {
            return null;
        }

        // This branch is why an empty folder returns null and not an empty list.
        if (1 <= list.length) {
            for (int i = 0; i < list.length; i++) {
                if (list[i].isFile()) {
                    arrayList.add(list[i].getName());
                }
            }
        } else {
            arrayList = null;
        }

        return arrayList;

    }

    /**
     * Returns null without touching runner when the root is unset; otherwise it returns whatever
     * listFileNamesCopy yields for the content folder.
     */
    public final ArrayList listContentFileNames(String serviceUuid, String contentUuid) {

        String dir_path = getContentsDir(serviceUuid, contentUuid);
        ArrayList ret = null;
        if (dir_path.isEmpty()) {
            return null;
        }

        final String path = dir_path;
        ret = (ArrayList)runner.tryRun(path, dirPath -> listFileNamesCopy(dirPath));
        return ret;
    }

    /**
     * Same contract as listContentFileNames, applied to the service's Devices/ folder.
     */
    public final ArrayList listDeviceFileNames(String service_uuid) {

        String dir_path = getDevicesDir(service_uuid);
        ArrayList ret = null;
        if (dir_path.isEmpty()) {
            return null;
        }

        final String path = dir_path;
        ret = (ArrayList)runner.tryRun(path, dirPath -> listFileNames(dirPath));

        return ret;
    }

    /**
     * Behaves exactly like listFileNamesCopy: a null result means missing or empty, and
     * subdirectories are skipped.
     */
    public static ArrayList listFileNames(String path) {
        ArrayList arrayList = new ArrayList();

        final File folder = new File(path);

        File[] list = folder.listFiles();
        if (list == null) {
            return null;
        }

        if (1 <= list.length) {
            for (int i = 0; i < list.length; i++) {
                if (list[i].isFile()) {
                    arrayList.add(list[i].getName());
                }
            }
        } else {
            arrayList = null;
        }

        return arrayList;
    }

    /**
     * Returns the file's bytes, or null on any failure, including a missing file. The
     * AuthException built in the catch is only used to log its code; it is never thrown.
     */
    public final byte[] readFileBytes(String filename, FileType type, String path)
    {
        byte[] data = null;
        File file;
        FileInputStream fileInputStream = null;
        ByteArrayOutputStream ba = null;

        try {
            file = new File(path, filename);
            // For a missing file length() is 0, so this succeeds and the FileInputStream
            // constructor is what throws.
            data = new byte[(int) file.length()];
            fileInputStream = new FileInputStream(file);
            ba = new ByteArrayOutputStream();
            int len;
            while (true) {
                // The file-sized array serves as the chunk buffer and each read is appended to ba.
                // For a zero-length file read returns 0 at once and an empty array is returned.
                if (0 < (len = fileInputStream.read(data))) {
                    ba.write(data, 0, len);
                    continue;
                }
                break;
            }
            fileInputStream.close();
            ba.close();
            // Taking the result from ba returns exactly the bytes read, even if the file changed
            // size after length() was measured.
            data = ba.toByteArray();

        } catch(Exception e){
            try {
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
                if (ba != null) {
                    ba.close();
                }
            }catch (Exception closeException){
            }
            // Passes isReadError so the logged code is the type's read code, for example 1215 for
            // CONTENT_FILE.
            AuthException exp = buildError(type,false,true);
            DrmLog.debugWithTag("readFile error",path+" ErrorCode : "+exp.getErrorCode());
            e.printStackTrace();
            data = null;
        }

        return data;
    }

    /**
     * Deletes a file or a whole tree; the result reflects only the final delete of the top entry,
     * and false is returned when it did not exist.
     */
    public final boolean deleteFileTree(File dir) {
        boolean ret = false;

        if (!dir.exists()) {
            DrmLog.debugWithTag("Delete File", "File No Exists : " + dir.getPath());
            return false;
        }

        if (dir.isFile()) {
            DrmLog.debugWithTag("Delete File", "SUCCESS : " + dir.getPath());
            ret = dir.delete();
            return ret;
        } else if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            // Children are deleted before the directory itself, because File.delete fails on a
            // non-empty directory.
            for (File file_ : files) {
                deleteFileTree(file_);
            }
            DrmLog.debugWithTag("Delete Directory", "SUCCESS : " + dir.getPath());
            // The "SUCCESS" log above is written before this delete, so it appears even if the
            // delete fails.
            ret = dir.delete();
            return ret;
        }
        return ret;
    }

    /**
     * Turns a 32-character uuid into the 8-4-4-4-12 hyphenated form and leaves any other length
     * unchanged. For example, "0123456789abcdef0123456789abcdef" becomes
     * "01234567-89ab-cdef-0123-456789abcdef". A null uuid throws NullPointerException.
     */
    public final String formatUuid(String serviceUuid)
    {
        if((serviceUuid.length() == 36))
        {
            return serviceUuid;
        }
        else if (serviceUuid.length() == 32)
        {
            // The offsets 8, 12, 16 and 20 split the 32 characters into groups of 8, 4, 4, 4 and
            // 12.
            StringBuffer formattedBuffer = new StringBuffer().append(serviceUuid.substring(0, 8))
                    .append("-")
                    .append(serviceUuid.substring(8, 12))
                    .append("-")
                    .append(serviceUuid.substring(12, 16))
                    .append("-")
                    .append(serviceUuid.substring(16, 20))
                    .append("-")
                    .append(serviceUuid.substring(20, 32));

            return formattedBuffer.toString();
        }
        else
        {
            return serviceUuid;
        }

    }

    /**
     * Unlocks in finally, so an exception from the action still releases the lock. An
     * AuthException propagates unchanged to the caller.
     */
    public final Object runWithReadLock(LockedAction operation)
    {
        lock.readLock().lock();
        try {
            return operation.execute();
        }
        finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Same as runWithReadLock, except that AuthException is rethrown wrapped in RuntimeException;
     * other runtime exceptions pass through unwrapped.
     */
    public final Object runWithReadLockChecked(LockedAction operation)
    {
        lock.readLock().lock();
        try {
            return operation.execute();
        } catch (AuthException ex) {
            throw new RuntimeException(ex);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Exclusive counterpart used for root setup and clearing; it waits until no read-locked
     * operation is in progress.
     */
    public final Object runWithWriteLock(LockedAction operation)
    {
        lock.writeLock().lock();
        try {
            return operation.execute();
        } catch (AuthException ex) {
            throw new RuntimeException(ex);
        }
        finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Moves the store from getFilesDir to getNoBackupFilesDir and points filePath at the new
     * place. It returns false, leaving filePath untouched, when the no-backup dir cannot be
     * obtained or is the same path as the old location.
     */
    public final boolean migrateToNoBackupDir(Context context)
    {
        File noBackupDir;

        try {
            // Any exception here is treated as "no migration", and initFilePath then keeps the
            // store under getFilesDir.
            noBackupDir = context.getNoBackupFilesDir();

        } catch(Exception e){
            e.printStackTrace();
            return false;
        }

        File oldPath = new File(context.getFilesDir(),".Cypher License Information LT");
        File newPath = new File(noBackupDir,".Cypher License Information LT");

        // When the two directories resolve to the same path there is nothing to move, and the
        // caller sets the root itself.
        if (oldPath.getAbsolutePath().equals(newPath.getAbsolutePath())) {
            return false;
        }

        // filePath is set before the move so the root is the new location whatever the native
        // calls do.
        filePath = newPath.getPath() + "/";

        // The old location is passed first and the new one second, and the old entry's path is
        // then reused for the link.
        renameOrMergeDir(oldPath.getPath(), newPath.getPath());

        createRelativeSymlink(oldPath, newPath);
        return true;
    }

    // links the old location to the new one using a path relative to the old parent directory
    public final void createRelativeSymlink(File oldPath, File newPath)
    {
        // Example: old parent /data/user/0/app/files and new parent /data/user/0/app/no_backup
        // share 5 split elements (the leading "" included), which gives the target
        // "../no_backup/.Cypher License Information LT".
        String newParentPath = newPath.getParentFile().getAbsolutePath();
        String oldParentPath = oldPath.getParentFile().getAbsolutePath();

        String[] oldDirs = oldParentPath.split("/");
        String[] newDirs = newParentPath.split("/");

        int commonRange = Math.min(oldDirs.length, newDirs.length);
        int commonDepth;
        StringBuilder relativePath = new StringBuilder();

        // Counts the leading path elements the two parents share; the first mismatch ends the
        // count.
        for( commonDepth = 0; commonDepth < commonRange; ++commonDepth) {
            if (!oldDirs[commonDepth].equals(newDirs[commonDepth])) {
                break;
            }
        }

        // One "../" for each element of the old parent below the shared prefix, to climb to the
        // common ancestor.
        for (int i = commonDepth; i < oldDirs.length; ++i) {
            relativePath.append("../");
        }

        // Then descends through the new parent's remaining elements before the folder name is
        // appended.
        for (int i = commonDepth; i < newDirs.length; ++i) {
            relativePath.append(newDirs[i]);
            relativePath.append("/");
        }

        relativePath.append(".Cypher License Information LT");


        createSymlink(oldPath.getPath(), newPath.getPath(), relativePath.toString());
    }

    private native void createSymlink(String oldPath, String linkPath, String target);

    private native void renameOrMergeDir(String oldPath, String newPath);

    /**
     * Callback run by the lock helpers. Callers that return a primitive boolean unbox the Object
     * result, so an action returning null there would throw NullPointerException.
     */
    public interface LockedAction
    {
        public Object execute();
    }

}
