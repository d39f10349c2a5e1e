/*
 * Stand-in for the platform's DataSet factory: Algo.create(key) gives builders of DataSets; cached
 * DataSets are kept in memory and found by their cache id.
 */
package kd.bos.algo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDException;

public class Algo {
    private static final Map<String, CachedDataSet> CACHE = new ConcurrentHashMap<>();

    public static Algo create(String algoKey) {
        return new Algo();
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return new DataSetBuilder(rowMeta);
    }

    public static CachedDataSet getCacheDataSet(String cacheId) {
        CachedDataSet cached = CACHE.get(cacheId);
        if (cached == null) {
            throw new KDException("Cached DataSet " + cacheId + " not found");
        }
        return cached;
    }

    static CachedDataSet register(CachedDataSet cached) {
        CACHE.put(cached.getCacheId(), cached);
        return cached;
    }
}
