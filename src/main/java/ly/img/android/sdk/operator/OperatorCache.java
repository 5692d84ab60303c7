/*
 * Keeps results for just two operations of an Operator: the current one and the one directly below
 * it. Each has its own LRU cache, bounded to a tenth of the maximum heap and measured by each
 * result's byte size. Operations in neither slot are neither read from nor stored.
 * setCurrentOperation moves the slots when the Operator reports a changed state, and reuses the
 * old current cache as the lower one when the chain moves up by one step.
 */
package ly.img.android.sdk.operator;

import android.support.v4.util.LruCache;

import java.util.Map;

import ly.img.android.sdk.models.chunk.RequestResultI;
import ly.img.android.sdk.models.chunk.ResultRegionI;

public class OperatorCache {


    private Cache lowerCache;
    private Cache currentCache;
    private Operation lowerOperation = null;
    private Operation currentOperation = null;
    private Operator operator;

    public OperatorCache(Operator operator) {
        this.operator = operator;
        this.lowerCache = new Cache((int) (Runtime.getRuntime().maxMemory() / 10));
        this.currentCache = new Cache((int) (Runtime.getRuntime().maxMemory() / 10));
    }

    RequestResultI getResult(Operation operation, ResultRegionI result) {
        if (result != null) {
            OperatorCache.Cache cache = getCacheFor(operation);
            if (cache != null) return cache.getResult(result);
        }
        return null;
    }

    public OperatorCache.Cache getCacheFor(Operation operation) {
        // Matching is by identity; any other operation gets null, which callers treat as no
        // caching.
        return lowerOperation == operation ? lowerCache : currentOperation == operation ? currentCache : null;
    }

    public void evictAll() {
        lowerCache.evictAll();
        currentCache.evictAll();
    }

    void putResult(Operation operation, ResultRegionI result, RequestResultI answer) {
        if (result != null && answer != null) {
            OperatorCache.Cache cache = getCacheFor(operation);
            if (cache != null) {
                cache.putResult(result, answer);
            }
        }
    }

    void setCurrentOperation(Operation operation) {
        Operation lower = (Operation) operator.lower(operation);

        // When the lower slot changes, the results of the operation leaving it are released.
        if (lowerOperation != lower) {
            Cache cache = this.getCacheFor(lowerOperation);
            if (cache != null) {
                cache.releaseResults();
            }
        }

        // Example: with B current and A below it, making C current with B below swaps the caches,
        // so B keeps its results as the lower cache and C gets the released cache of A.
        if (lower == currentOperation) {
            Cache tmpCache = lowerCache;
            lowerCache = currentCache;
            currentCache = tmpCache;
        } else if (this.getCacheFor(currentOperation) != null) {
            currentCache.releaseResults();
        }
        lowerOperation = lower;
        currentOperation = operation;
    }

    /**
     * Sized in bytes, since sizeOf returns each result's byte size and the limit is given in
     * bytes.
     */
    private static class Cache extends LruCache {

        Cache(int maxSize) {
            super(maxSize);
        }

        protected int resultSize(ResultRegionI key, RequestResultI value) {
            return value.getByteSize();
        }

        public RequestResultI getResult(ResultRegionI key) {
            RequestResultI tmp = (RequestResultI) get(key);

            if (tmp != null) {
                // A result that has been recycled counts as a miss; otherwise the caller gets what
                // obtain(null) returns for the entry.
                if (tmp.isRecycled()) {
                    tmp = null;
                } else {
                    tmp = tmp.obtain(null);
                }
            }

            return tmp;
        }

        public void releaseResults() {
            // Iterates a snapshot and only releases each result; the entries stay in the cache.
            Map cacheEntrys = snapshot();
            for (Object requestResultEntry : cacheEntrys.values()) {
                ((RequestResultI)requestResultEntry).release();
            }
        }

        protected void onEntryRemoved(boolean evicted, ResultRegionI key, RequestResultI oldValue, RequestResultI newValue) {
            // Every value that leaves the cache through eviction, removal or replacement by put is
            // recycled.
            oldValue.recycle();
            super.entryRemoved(evicted, key, oldValue, newValue);
        }

        public void putResult(ResultRegionI key, RequestResultI newValue) {
            if (newValue != null) {
                // Any existing entry for the same region is handed to obtain before the new value
                // takes its place.
                RequestResultI oldValue = (RequestResultI) get(key);
                newValue = newValue.obtain(oldValue);
            }

            put(key, newValue);
        }

        @Override
        protected void entryRemoved(boolean evicted, Object key, Object oldValue, Object newValue) {
            onEntryRemoved(evicted, (ResultRegionI) key, (RequestResultI) oldValue, (RequestResultI) newValue);
        }

        @Override
        protected int sizeOf(Object key, Object value) {
            return resultSize((ResultRegionI) key, (RequestResultI) value);
        }
    }


}
