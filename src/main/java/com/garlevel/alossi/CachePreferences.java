/*
 * Fixed answers for the cache settings; both checks always return true, so callers' disabled
 * branches never run.
 */
package com.garlevel.alossi;

/**
 * The audio cache settings. The app has no screen that changes them: caching and the download
 * queue are always on.
 */
public final class CachePreferences {
	private CachePreferences() {
	}

	public static boolean isCacheEnabled() {
		return true;
	}

	public static boolean isQueueEnabled() {
		return true;
	}
}
