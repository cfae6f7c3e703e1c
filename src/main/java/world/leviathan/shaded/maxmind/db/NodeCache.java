package world.leviathan.shaded.maxmind.db;

import com.maxmind.db.CacheKey;
import com.maxmind.db.DecodedValue;

import java.io.IOException;

/**
 * Cache used by a {@link Reader} for caching
 */
public interface NodeCache {
    /**
     * Retrieve the data associated with {@code key}
     * @param key the key to look up
     * @param loader loader used if the cache does not contain the desired data
     * @return the object read from the database
     * @throws IOException if the {@link Loader} throws an {@link IOException}
     */
    DecodedValue get(CacheKey key, Loader loader) throws IOException;

    /**
     * Strategy used to load data into the cache
     */
    interface Loader {
        /**
         * Strategy to load data into the cache. An implementation will usually load the data associated with {@code key}
         * from the database
         * @param key the key to load data for
         * @return value associated with {@code key}
         * @throws IOException if an error occurs while reading from the database
         */
        DecodedValue load(CacheKey key) throws IOException;
    }
}
