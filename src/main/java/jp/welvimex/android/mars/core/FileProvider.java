/*
 * Callback through which native code reads files by path: their size, their contents, and whether
 * they are scrambled.
 */
package jp.welvimex.android.mars.core;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;

import unnamed.JniCallback;

@JniCallback
public interface FileProvider {

  /**
   * -1 is within the annotated range, besides non-negative sizes.
   */
  @IntRange(from = -1)
  long getContentSize(@NonNull String path);

  /**
   * The result may be null, and the call may throw IOException.
   */
  @Nullable
  InputStream getInputStream(@NonNull String path) throws IOException;

  boolean isScrambled(@NonNull String path);
}
