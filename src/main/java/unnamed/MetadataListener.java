package unnamed;

import com.google.android.exoplayer2.metadata.Metadata;

/** Listener for metadata events. */
public interface MetadataListener {

  /** Called when there is metadata associated with the current playback time. */
  void onMetadata(Metadata metadata);
}
