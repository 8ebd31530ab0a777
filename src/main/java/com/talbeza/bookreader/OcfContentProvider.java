/*
 * Serves the entries of open EPUB containers to other components through content URIs built as
 * base URI + container id + '/' + entry path. registerContainer stores a book under a new id in
 * the shared containers map and returns its key. openAssetFile splits an incoming URI into that
 * key and an entry path, looks the book up, and returns a read-only descriptor. Media entries,
 * chosen by file extension, are copied into temp files under the app data directory and reused per
 * URI; other entries are streamed through a pipe, or through a MemoryFile where the platform has
 * no createPipe. unregisterContainer drops the book and deletes its cached temp files, and
 * onCreate empties the temp directory.
 */
package com.talbeza.bookreader;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.MemoryFile;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.StatFs;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import unnamed.EpubBook2;
import unnamed.TraceLogger;

/**
 * Read-only provider: delete, insert, query, update and getType do nothing and return 0 or null,
 * and only openAssetFile serves data.
 */
public class OcfContentProvider extends ContentProvider {
  public  static       String baseUriFor(String authority) {
                              return buildBaseUri(authority); }
  /**
   * This is an exact string lookup, so the uri must end with the '/' after the container id, as
   * keys built by ContainerKey do.
   */
  public  static       EpubBook2 findContainer(String uri) {
                                  synchronized (containers) { return containers.get(uri); } }
  /**
   * Pairs a container key string with its parsed java.net.URI.
   */
  public  static final class   ContainerKey {
                                 public final URI uri;
                                 public final String key;
                                 /**
                                  * A null key throws NullPointerException, and a string that is
                                  * not a valid URI makes URI.create throw
                                  * IllegalArgumentException.
                                  */
                                 public ContainerKey(String key) {
                                   if (key == null)
                                     throw new NullPointerException();
                                   this.key = key;
                                   this.uri = URI.create(key); }
                                 public ContainerKey(String authority, int counter) {
                                   this(baseUriFor(authority) + Integer.toString(counter) + '/'); }
                                 public static String keyOf(ContainerKey key) { return key.key; } }
  /**
   * Ids come from the shared counter, which is read and incremented under the containers lock so
   * two registrations never get the same id; the book is stored under the key string.
   */
  public        static ContainerKey registerContainer(String authority, EpubBook2 book) {
                        synchronized (containers) {
                          int id = counter++;
                          ContainerKey key = new ContainerKey(authority, id);
                          containers.put(ContainerKey.keyOf(key), book);
                          return key; } }
  /**
   * Returns the removed book, or null if the key was not registered; the container's cached temp
   * files are deleted either way.
   */
  public        static EpubBook2 unregisterContainer(String authority, ContainerKey key) {
                       EpubBook2 book;
                       synchronized (containers) { book = containers.remove(ContainerKey.keyOf(key)); }
                       // keyOf is the same prefix, ending in '/', that extractContainerPrefix
                       // derives from each cached URI, so removeCachedFiles can match on it.
                       if (ContainerKey.keyOf(key) != null)
                         removeCachedFiles(authority, ContainerKey.keyOf(key)); //閉じるときにキャッシュ削除
                       return book; }

  /**
   * Holds lower-case extensions, filled in the static block; openAssetFile checks against them
   * case-sensitively, so "MP4" is not treated as media.
   */
  public static final Set<String> mediaExtensions = new HashSet<String>();
  /**
   * Weak keys mean an entry can disappear once no strong reference to its key string remains; the
   * methods here lock on the map itself.
   */
  public static final Map<String, EpubBook2> containers = new WeakHashMap<String, EpubBook2>();
  /**
   * Guarded by synchronized (tempFiles) in reduceCache, openCachedFile and removeCachedFiles;
   * putCachedFile and getCachedFile are called inside that lock by openCachedFile.
   */
  public static final Map<String, File> tempFiles = new HashMap<String, File>(); // key=uri, value=tmpファイル
  /**
   * Next container id; it grows by one per registration and is never reset.
   */
  public static int counter = 0;
  /**
   * Set by the static block only when createPipe is missing, so at most one of these two
   * reflective methods is non-null.
   */
  public static final Method getFileDescriptorMethod;
  public static final Method createPipeMethod;

  /**
   * Deletes the files directly inside the temp directory, then the directory itself, and creates
   * it again empty; the tempFiles map is left as it is.
   */
  public         final void        clearVideoCache() {
                                   File fDir = getTempDir();
                                   if (fDir.exists()) {
                                     TraceLogger.logDebug("Video Directory exists");
                                     for (File f : fDir.listFiles()) {
                                       TraceLogger.logDebug("Video delete %s", f.getPath());
                                       f.delete(); }
                                     fDir.delete(); }
                                   fDir.mkdir(); }
  
  @Override            public      int         delete(Uri uri, String selection, String[] selectionArgs) {
                                   return 0; }
  @Override            public      String      getType(Uri uri) {
                                   return null; }
  @Override            public      Uri         insert(Uri uri, ContentValues values) {
                                   return null; }
  @Override            public      boolean     onCreate() {
                                   clearVideoCache();
                                   return false; }
  @Override            public      Cursor      query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
                                   return null; }
  @Override            public      int         update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
                                   return 0; }
  @Override            public      AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
                                   String path = uri.toString();
                                   String baseUri = buildBaseUri(getContext().getPackageName());
                                   if (!path.startsWith(baseUri))
                                     throw new FileNotFoundException(path);
                                   // The first '/' after the base ends the container id; a URI
                                   // with no such slash names no entry and fails.
                                   int containerEnd = path.indexOf('/', baseUri.length());
                                   if (containerEnd < 0)
                                     throw new FileNotFoundException(path);
                                   EpubBook2 book = findContainer(path.substring(0, containerEnd + 1));
                                   if (book == null)
                                     throw new FileNotFoundException("container closed");
                                   path = uri.getPath().substring(
                                       1 + containerEnd - (baseUri.length() - "/content/".length()));
                                   try {
                                     // The size is needed up front because every branch returns a
                                     // descriptor of exactly len bytes.
                                     long len = book.getSize(path);
                                     if (len < 0)
                                       throw new FileNotFoundException(
                                           "getContentSize returned negative");
                                     InputStream is = book.openStream(path);
                                     // The extension is taken from the whole URI string after its
                                     // query is removed.
                                     String extension = extensionOf(uri.toString());
                                     if (mediaExtensions.contains(extension)) {
                                       return openCachedFile(is, len, uri.toString());
                                     } else {
                                       // Non-media entries are not cached, so each open streams
                                       // the entry again.
                                       return createPipeMethod == null
                                           ? openViaMemoryFile(is, len)
                                           : openViaPipe(is, len);
                                     } } catch (IOException ex) {
                                       // Wrapping keeps the IOException as the cause, since
                                       // openAssetFile may only throw FileNotFoundException.
                                       FileNotFoundException fnfe
                                         = new FileNotFoundException(uri.toString());
                                       fnfe.initCause(ex);
                                       throw fnfe; } }
  public         final void        putCachedFile(String key, File file) { tempFiles.put(key, file); }
  public         final File        getCachedFile(String key) { return tempFiles.get(key); }
  /**
   * dataDir is the app's private data directory; clearVideoCache recreates this same path.
   */
  public         final File        getTempDir() { return new File(getContext().getApplicationInfo().dataDir, "epub_media_temp"); }
  /**
   * Free bytes on the file system holding the temp directory, computed as a long product so large
   * volumes do not overflow.
   */
  public         final long        availableBytes(StatFs stat) { return stat.getBlockSizeLong() * stat.getAvailableBlocksLong(); }
  /**
   * Deletes cached files one at a time, in HashMap iteration order (not by age or size), until
   * free space is at least reservedSpaceBytes plus 10 MiB. Example: reserving 50 MiB with 55 MiB
   * free requires 60 MiB, so files are removed until the refreshed count reaches that. Returns
   * false if the map runs out first.
   */
  public         final boolean     reduceCache(long reservedSpaceBytes) { synchronized (tempFiles) {
                                   StatFs stat = new StatFs(getTempDir().getAbsolutePath());
                                   for (Iterator<Map.Entry<String, File>> it = tempFiles.entrySet().iterator(); it.hasNext();) {
                                     Map.Entry<String, File> entry = it.next();
                                     long margin = 10 * 1024 * 1024; // +10M以上の余裕が出来るまで繰り返し
                                     // This check runs before each deletion, so the gain from the
                                     // last deletion is only seen by the check after the loop.
                                     if (availableBytes(stat) >= reservedSpaceBytes + margin) {
                                       TraceLogger.logDebug("cache reduced.");
                                       return true;
                                     }
                                     TraceLogger.logDebug("removing cache : %s", entry.getKey());
                                     entry.getValue().delete();
                                     it.remove();
                                     // StatFs keeps a snapshot; refresh it after freeing space
                                     stat.restat(getTempDir().getAbsolutePath());
                                   }
                                   TraceLogger.logDebug("reducing cache : %b",
                                                        availableBytes(stat) >= reservedSpaceBytes + 10 * 1024 * 1024);
                                   return availableBytes(stat) >= reservedSpaceBytes + 10 * 1024 * 1024; } }
  /**
   * Keeps one temp file per URI string. The first open copies the entry, and later opens reuse the
   * file and close the unused stream. The lock stops two opens of the same URI from each writing a
   * copy.
   */
  public         final AssetFileDescriptor openCachedFile(InputStream is, long len, String key) throws IOException { synchronized (tempFiles) {
                                   File file = getCachedFile(key);
                                   if (file == null) {
                                     // Frees room for len bytes plus the 10 MiB margin before the
                                     // copy starts.
                                     reduceCache(len);
                                     file = writeToTempFile(is, len);
                                     putCachedFile(key, file); } else {
                                     is.close(); }
                                   ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                                   return new AssetFileDescriptor(pfd, 0, len); } }
  /**
   * Copies the whole stream into a new "epub" temp file in the temp directory and closes the
   * stream. On an IOException the stream and file are closed, the partial file is deleted, and the
   * exception is rethrown.
   */
  public         final File        writeToTempFile(InputStream is, long len) throws IOException {
                                   int size = 10 * 1024;
                                   // The buffer is min(10 KiB, len): a 4000-byte entry uses a
                                   // 4000-byte buffer, while a 0-byte entry gets an empty buffer,
                                   // read returns 0, and the file stays empty.
                                   size = (int) (size > len ? len : size);
                                   TraceLogger.logDebug("Video write to file");                                 
                                   byte[] buffer = new byte[size];
                                   File out = null;
                                   FileOutputStream fos = null;
                                   try {
                                     out = File.createTempFile("epub", null, getTempDir());
                                     fos = new FileOutputStream(out);
                                     for (; ; ) {
                                       int count = is.read(buffer); if (count <= 0)
                                         break;
                                       fos.write(buffer, 0, count); }
                                     is.close(); fos.close();
                                     return out;
                                   } catch (IOException ex) {
                                     try { is.close(); } catch (IOException ex2) {}
                                     if (fos != null)
                                       try { fos.close(); } catch (IOException ex2) {}
                                     if (out != null)
                                       out.delete();
                                     throw ex; } }
                       /**
                        * Used when createPipe is missing: the whole entry is copied into a
                        * MemoryFile of len bytes, whose descriptor is obtained reflectively and
                        * returned.
                        */
                       public final AssetFileDescriptor openViaMemoryFile(InputStream is, long len) throws IOException {
                                    int size = 10 * 1024;
                                    size = (int) (size > len ? len : size);
                                    byte[] buffer = new byte[size];
                                    MemoryFile mf = new MemoryFile(null, (int) len);
                                    for (int i = 0; ; ) {
                                      int count = is.read(buffer); if (count <= 0)
                                        break;
                                      // i is the write offset into the MemoryFile and advances by
                                      // the bytes just read.
                                      mf.writeBytes(buffer, 0, i, count);
                                      i += count; }
                                    is.close();
                                    // The Parcel round trip turns the raw FileDescriptor into a
                                    // ParcelFileDescriptor. writeFileDescriptor stores a
                                    // duplicate, which is why mf can be closed before the
                                    // descriptor is read back.
                                    Parcel parcel = Parcel.obtain();
                                    try {
                                      FileDescriptor fd = null;
                                      if (getFileDescriptorMethod != null) {
                                        fd = (FileDescriptor) getFileDescriptorMethod.invoke(mf); }
                                      else {
                                        TraceLogger.logInfo("GET_FILE_DESCRIPTOR = null"); }
                                      parcel.writeFileDescriptor(fd);
                                    } catch (InvocationTargetException | IllegalAccessException ex) {
                                      throw new RuntimeException(ex); }
                                    mf.close();
                                    // Rewinds so readFileDescriptor reads the descriptor that was
                                    // just written.
                                    parcel.setDataPosition(0);
                                    ParcelFileDescriptor pfd = parcel.readFileDescriptor();
                                    parcel.recycle();
                                    return new AssetFileDescriptor(pfd, 0, len); }
  /**
   * Returns the read end at once while a background thread fills the write end, so callers can
   * start reading before the entry is fully copied.
   */
  public        static AssetFileDescriptor openViaPipe(InputStream is, long len) throws IOException {
                                   // Index 0 is the read side and index 1 is the write side.
                                   ParcelFileDescriptor[] pfds = createPipe();
                                   pumpToPipe(len, is, pfds[1]);
                                   return new AssetFileDescriptor(pfds[0], 0, len); }
  public        static void        pumpToPipe(final long len, final InputStream is, ParcelFileDescriptor pfd) throws IOException {
                                   // An empty entry gets no thread: closing the write end right
                                   // away gives the reader end-of-file.
                                   if (len == 0) {
                                     try { is.close(); } catch (IOException ex) {}
                                     pfd.close();
                                     return; }
                                   // AutoCloseOutputStream closes pfd when os is closed, and that
                                   // close is what signals end-of-file to the reader.
                                   final OutputStream os = new ParcelFileDescriptor.AutoCloseOutputStream(pfd);
                                   Thread pumpThread = new Thread("OcfContentProvider pipe writer") {
                                     @Override public void run() {
                                       int size = 10 * 1024;
                                       try {
                                         // Same buffer rule as writeToTempFile; len is above 0
                                         // here, so the buffer has at least one byte.
                                         size = (int) (size > len ? len : size);
                                         byte[] buffer = new byte[size];
                                         for (; ; ) {
                                           // The loop ends only when read returns -1 (end of
                                           // stream).
                                           int count = is.read(buffer); if (count < 0)
                                             break;
                                           os.write(buffer, 0, count); }
                                       } catch (IOException ex) {
                                         // A broken pipe means the reader closed its end;
                                         // there is no need to log it.
                                         if (!"Broken pipe".equals(ex.getMessage())) {
                                           TraceLogger.logThrowable(ex); }
                                       } finally {
                                         // Both streams are closed on every exit, normal or
                                         // failed, so the reader always reaches end-of-file.
                                         try { is.close(); } catch (IOException ex2) {}
                                         try { os.close(); } catch (IOException ex2) {} } } };
                                   pumpThread.start(); }
                       /**
                        * Calls ParcelFileDescriptor.createPipe reflectively and unwraps its
                        * exceptions. Unchecked ones are rethrown unchanged, and checked ones such
                        * as IOException come back as UndeclaredThrowableException. Call this only
                        * when createPipeMethod is non-null.
                        */
                       public static ParcelFileDescriptor[] createPipe() {
                                    try {
                                      return (ParcelFileDescriptor[]) createPipeMethod.invoke(null);
                                    } catch (IllegalAccessException ex) {
                                      TraceLogger.logThrowable(ex);
                                      throw new IllegalAccessError(createPipeMethod.toString());
                                    } catch (InvocationTargetException ex) {
                                      Throwable t = ex.getTargetException();
                                      if (t instanceof RuntimeException)
                                        throw (RuntimeException) t;
                                      if (t instanceof Error)
                                        throw (Error) t;
                                      throw new UndeclaredThrowableException(t, createPipeMethod.toString()); } }
                       public static String    buildBaseUri(String packageName) {
                                    return "content://" + packageName + ".ocfcontentprovider/content/"; }


  // Returns the uri up to and including the '/' after its container id, or null if there is none
  public static String extractContainerPrefix(String packageName, String uri) {
    int uriIndex = uri.indexOf('/', buildBaseUri(packageName).length());
    if (uriIndex < 0)
      return null;
    return uri.substring(0, uriIndex + 1);
  }
  
  /**
   * Deletes and forgets every cached temp file whose URI has containerPrefix as its container
   * part; for example, prefix ".../content/7/" removes all ".../content/7/..." files.
   */
  public        static void        removeCachedFiles(String packageName, String containerPrefix) {
                                   synchronized (tempFiles) {
                                     for (Iterator<Map.Entry<String, File>> it = OcfContentProvider.tempFiles.entrySet().iterator(); it.hasNext();) {
                                       Map.Entry<String, File> entry = it.next();
                                       // extractContainerPrefix returns null for a key with no
                                       // slash after the base, and equals on a non-null prefix
                                       // simply returns false in that case.
                                       if (containerPrefix.equals(extractContainerPrefix(packageName, entry.getKey()))) {
                                         it.remove();
                                         entry.getValue().delete(); } } } }
  /**
   * Example: ".../content/7/OEBPS/v.mp4?t=1" gives "mp4", while "a/b" and "a/b." give "".
   */
  public        static String      extensionOf(String name) {
                                   if (name == null || name.isEmpty())
                                     return "";
                                   // Strip the query
                                   int fragment = name.lastIndexOf('?');
                                   // Only a '?' after the first character cuts off the query.
                                   if (fragment > 0)
                                     name = name.substring(0, fragment);
                                   // Find the file name (after the last '/')
                                   int sep = name.lastIndexOf('/');
                                   if (sep >= 0)
                                     name = name.substring(sep + 1);
                                   if (name.isEmpty())
                                     return "";
                                   // Extract the extension
                                   int dot = name.lastIndexOf('.');
                                   // The last dot is the one used, so "v.tar.gz" gives "gz" and
                                   // ".mp4" gives "mp4".
                                   return dot < 0 ? "" : name.substring(dot + 1); }
  static {
    // Entries with these extensions are served through temp files rather than pipes.
    mediaExtensions.add("m4v");
    mediaExtensions.add("3gp");
    mediaExtensions.add("mp4");
    mediaExtensions.add("m4a");
    mediaExtensions.add("aac");
    mediaExtensions.add("ts");
    mediaExtensions.add("flac");
    mediaExtensions.add("mp3");
    mediaExtensions.add("mid");
    mediaExtensions.add("xmf");
    mediaExtensions.add("mxmf");
    mediaExtensions.add("rtttl");
    mediaExtensions.add("rtx");
    mediaExtensions.add("ota");
    mediaExtensions.add("imy");
    mediaExtensions.add("ogg");
    mediaExtensions.add("mkv");
    mediaExtensions.add("wav");
    mediaExtensions.add("webm");

    // createPipe is looked up first, and MemoryFile.getFileDescriptor only when createPipe is
    // missing, so both can end up null.
    Method createPipeMethodLocal = null;
    try {
      createPipeMethodLocal = ParcelFileDescriptor.class.getMethod("createPipe");
    } catch (NoSuchMethodException ex) {
      // not available on this platform
    }
    createPipeMethod = createPipeMethodLocal;

    Method getFileDescriptorMethodLocal = null;
    if (createPipeMethodLocal == null) {
      try {
        getFileDescriptorMethodLocal = MemoryFile.class.getMethod("getFileDescriptor");
      } catch (NoSuchMethodException ex) {
        // not available on this platform
      }
    }
    getFileDescriptorMethod = getFileDescriptorMethodLocal;
  }
}
