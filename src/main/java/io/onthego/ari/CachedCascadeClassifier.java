/*
 * Keeps one OpenCV cascade classifier per model resource name in a Guava cache with soft values.
 * The garbage collector may drop classifiers under memory pressure, and get then rebuilds them by
 * loading again.
 */
package io.onthego.ari;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.concurrent.ExecutionException;

import org.opencv.objdetect.CascadeClassifier;

class CachedCascadeClassifier extends CascadeClassifier {
    private static final LoadingCache<String, CachedCascadeClassifier> cache =
            CacheBuilder.newBuilder().softValues().build(
                    new CacheLoader<String, CachedCascadeClassifier>() {
                @Override
                public CachedCascadeClassifier load(String resourceName) throws Exception {
                    try {
                        return new CachedCascadeClassifier(resourceName);
                    } finally {
                        // Runs even if construction throws, so the decrypted model file written by
                        // getModelPath never outlives the load attempt.
                        ModelLoader.deleteTempFile(resourceName);
                    }
                }
            });

    private CachedCascadeClassifier(String resourceName) throws GeneralSecurityException, IOException {
        super(ModelLoader.getModelPath(resourceName));
    }

    /**
     * Load failures reach the caller wrapped in ExecutionException.
     */
    public static CachedCascadeClassifier get(String resourceName) throws ExecutionException {
        return cache.get(resourceName);
    }
}
