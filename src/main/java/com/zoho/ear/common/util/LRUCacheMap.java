package com.zoho.ear.common.util;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.concurrent.TimeUnit;

/**
 * A thread-safe cache in least recently used order. An entry older than the validity counts as
 * absent, and a put that takes the size past maxEntries evicts the evictionBatchSize least
 * recently used entries.
 */
public class LRUCacheMap<K, V> {

	private final int maxEntries;
	private final int evictionBatchSize;
	private final long validityMillis;
	private final LinkedHashMap<K, CacheEntry<V>> map = new LinkedHashMap<>(16, 0.75f, true);

	private static class CacheEntry<V> {
		private final V value;
		private final long createdTime = System.currentTimeMillis();

		private CacheEntry(V value) {
			this.value = value;
		}
	}

	public LRUCacheMap(int maxEntries, int evictionBatchSize, long validity, TimeUnit unit) {
		this.maxEntries = maxEntries;
		this.evictionBatchSize = evictionBatchSize;
		this.validityMillis = unit.toMillis(validity);
	}

	public synchronized boolean containsKey(K key) {
		return getEntry(key) != null;
	}

	public synchronized V get(K key) {
		CacheEntry<V> entry = getEntry(key);
		return entry == null ? null : entry.value;
	}

	public synchronized void put(K key, V value) {
		map.put(key, new CacheEntry<>(value));
		if (map.size() > maxEntries) {
			Iterator<K> eldest = map.keySet().iterator();
			for (int i = 0; i < evictionBatchSize && eldest.hasNext(); i++) {
				eldest.next();
				eldest.remove();
			}
		}
	}

	private CacheEntry<V> getEntry(K key) {
		CacheEntry<V> entry = map.get(key);
		if (entry != null && System.currentTimeMillis() - entry.createdTime > validityMillis) {
			map.remove(key);
			return null;
		}
		return entry;
	}
}
