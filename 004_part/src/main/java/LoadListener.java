/**
 * Implement this interface to receive an event when a requested
 * resource has been loaded.
 */
public interface LoadListener {
    /**
     * Called to notify the listener of progress.
     */
    public void onProgress(int received, int expectedSize);
    
    /**
     * Called when a resource has been loaded.
     */
    public void onLoaded(ResourceFetcher fetcher, ByteDataInput data);
    
    /**
     * Called when a resource is not able to be loaded.
     */
    public void onFailed(ResourceFetcher fetcher, Exception e);
}
