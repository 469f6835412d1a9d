/*
 * Callback interface receiving the key and new cache state of a changed entry.
 */
package com.mivorio.dev378700.app441919;

/** Told by an AudioCacheMap whenever one of its entries is created or changed. */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheState state);
}
