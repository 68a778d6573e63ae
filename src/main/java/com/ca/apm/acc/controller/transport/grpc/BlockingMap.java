package com.ca.apm.acc.controller.transport.grpc;

import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Thread-safe map holding at most one value per key, with blocking get that
 * removes the value. Inserting while a value is present for the key throws.
 * @param <K> Key type
 * @param <V> Value type
 */
public class BlockingMap<K, V> {
	private final Map<K, ArrayBlockingQueue<V>> queueMap = new ConcurrentHashMap<>();

	/**
	 * Each key gets a queue of capacity 1. Queues are never removed, so every key ever used keeps
	 * an entry.
	 */
	private synchronized BlockingQueue<V> lookupQueueForKey(K key) {
		return queueMap.computeIfAbsent(key, k -> new ArrayBlockingQueue<>(1));
	}

	public void put(K key, V value) {
		// offer fails when the key's queue is full, that is, when a value is already waiting.
		if (!lookupQueueForKey(key).offer(value)) {
			throw new IllegalStateException("Cannot insert to blocking map: " + key + ", " + value);
		}
	}

	public V get(K key) throws InterruptedException {
		return lookupQueueForKey(key).take();
	}

	public V get(K key, long timeout, TimeUnit unit) throws InterruptedException {
		// Returns null if no value arrives within the timeout.
		return lookupQueueForKey(key).poll(timeout, unit);
	}

	public boolean hasValue(K key) {
		// Checks for a waiting value without removing it.
		return !lookupQueueForKey(key).isEmpty();
	}
}
