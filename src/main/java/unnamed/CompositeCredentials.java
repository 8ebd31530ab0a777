/*
 * Combines two CallCredentials into one. applyRequestMetadata starts with creds1, passing it a
 * CombinedMetadataApplier that carries the request info, the executor, the caller's applier and
 * the RequestContext current at call time.
 */
package unnamed;

import com.google.common.base.Preconditions;

import java.util.concurrent.Executor;

public final class CompositeCredentials extends CallCredentials {
  public final CallCredentials creds1;
  public final CallCredentials creds2;

  public CompositeCredentials(CallCredentials creds1, CallCredentials creds2) {
    // Both credentials must be non-null; checkNotNull throws NullPointerException naming the
    // missing argument.
    this.creds1 = Preconditions.checkNotNull(creds1, "creds1");
    this.creds2 = Preconditions.checkNotNull(creds2, "creds2");
  }

  @Override
  public void applyRequestMetadata(final CallCredentials.RequestInfo requestInfo,
      final Executor appExecutor, final MetadataApplier applier) {
    creds1.applyRequestMetadata(requestInfo, appExecutor,
        new CombinedMetadataApplier(requestInfo, appExecutor, applier, RequestContext.current()));
  }

  public final class CombinedMetadataApplier extends CallCredentials.MetadataApplier {
    public final MetadataApplier delegate;
    public final RequestContext context;
    public final RequestInfo requestInfo;
    public final Executor appExecutor;

    public CombinedMetadataApplier(CallCredentials.RequestInfo requestInfo, Executor appExecutor,
        MetadataApplier delegate, RequestContext context) {
      this.requestInfo = requestInfo;
      this.appExecutor = appExecutor;
      // Only delegate and context are null-checked; requestInfo and the executor are stored as
      // given.
      this.delegate = Preconditions.checkNotNull(delegate, "delegate");
      this.context = Preconditions.checkNotNull(context, "context");
    }
  }
}
