/*
 * Walks a list of binding keys, looking for a file stored in the disk cache under each key plus
 * the helper's signature. For a file it finds, it tries that file's model loaders until one builds
 * load data whose data class has a load path, then starts that fetch with itself as the callback.
 * State is kept across startNext calls: sourceIndex walks the keys and modelLoaderIndex walks the
 * current file's loaders, so a later call resumes where the last one stopped. Results and failures
 * go to the ready callback, tagged as disk-cache data.
 */
package unnamed;

import java.io.File;
import java.util.List;

public class DataCacheGenerator implements DataFetcherGenerator, DataFetcher.DataCallback
{
    public BindingKey resourceKey;
    public File cacheFile;
    public final DecodeHelper helper;
    public List modelLoaders;
    public final List cacheKeys;
    public int modelLoaderIndex;
    public volatile ModelLoader.LoadData loadData;
    public final DataFetcherGenerator.FetcherReadyCallback callback;
    public int sourceIndex;
    
    public DataCacheGenerator(final DecodeHelper helper, final DataFetcherGenerator.FetcherReadyCallback callback) {
        this(helper.getCacheKeys(), helper, callback);
    }
    
    public DataCacheGenerator(final List cacheKeys, final DecodeHelper helper, final DataFetcherGenerator.FetcherReadyCallback callback) {
        // Starts at -1 because startNext increments it before the first lookup, so the first key
        // read is index 0.
        this.sourceIndex = -1;
        this.cacheKeys = cacheKeys;
        this.helper = helper;
        this.callback = callback;
    }
    
    private boolean hasNextModelLoader() {
        return this.modelLoaderIndex < this.modelLoaders.size();
    }
    
    @Override
    public void cancel() {
        // Reads the volatile field once, so the null check and the cancel act on the same load
        // data even if startNext replaces it meanwhile.
        final ModelLoader.LoadData loadData = this.loadData;
        if (loadData != null) {
            loadData.fetcher.cancel();
        }
    }
    
    @Override
    public void onDataReady(final Object o) {
        // The binding key of the cache file that produced the fetcher is passed as both key
        // arguments.
        this.callback.onDataFetcherReady(this.resourceKey, o, this.loadData.fetcher, DataSource.DATA_DISK_CACHE, this.resourceKey);
    }
    
    @Override
    public void onLoadFailed(final Exception ex) {
        this.callback.onDataFetcherFailed(this.resourceKey, ex, this.loadData.fetcher, DataSource.DATA_DISK_CACHE);
    }
    
    @Override
    public boolean startNext() {
        while (true) {
            while (true) {
                // Only reached while the current file has loaders left. Each loader tried is
                // consumed even when it is rejected, and the result reports whether a fetch
                // started during this pass.
                if (this.modelLoaders != null && this.hasNextModelLoader()) {
                    this.loadData = null;
                    boolean b = false;
                    while (!b && this.hasNextModelLoader()) {
                        this.loadData = ((ModelLoader) this.modelLoaders.get(this.modelLoaderIndex++)).buildLoadData(this.cacheFile, this.helper.getWidth(), this.helper.getHeight(), this.helper.getOptions());
                        if (this.loadData != null && this.helper.hasLoadPath(this.loadData.fetcher.getDataClass())) {
                            this.loadData.fetcher.loadData(this.helper.getPriority(), this);
                            b = true;
                        }
                    }
                    return b;
                }
                // Moves to the next key; once past the last key no cached file remains and the
                // search ends.
                if (++this.sourceIndex >= this.cacheKeys.size()) {
                    return false;
                }
                final BindingKey bindingKey = (BindingKey) this.cacheKeys.get(this.sourceIndex);
                this.cacheFile = this.helper.getDiskCache().get(new DataCacheKey(bindingKey, this.helper.getSignature()));
                // A cache miss leaves modelLoaders as it was (already exhausted or null), so the
                // loop goes on to the next key.
                if (this.cacheFile != null) {
                    this.resourceKey = bindingKey;
                    this.modelLoaders = this.helper.getModelLoaders(this.cacheFile);
                    this.modelLoaderIndex = 0;
                    continue;
                }
                continue;
            }
        }
    }
}
