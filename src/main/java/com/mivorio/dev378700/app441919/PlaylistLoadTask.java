package com.mivorio.dev378700.app441919;

/**
 * Marker for work that loads or caches a playlist's tracks. It declares no members: screens keep a
 * field of this type only to drop it when the cache service disconnects.
 */
public interface PlaylistLoadTask {
}
