/*
 * Declares only the nested callback; key names the cache entry whose CacheState changed.
 */
package com.garlevel.alossi;

/**
 * A service that keeps track of cached audio. StatusCallback is told when a cache entry's state
 * changes.
 */
public interface ServiceTracker {
	interface StatusCallback {
		void onStatusChanged(String key, CacheItem.CacheState state);
	}
}
