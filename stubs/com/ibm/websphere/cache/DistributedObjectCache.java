/*
 * Stand-in for the application server's DistributedObjectCache, which is not rebuilt here:
 * a local in-memory map holding the stored objects by reference, with only the members that
 * SiscoUserLookupCache calls.
 */
package com.ibm.websphere.cache;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DistributedObjectCache {

	/**
	 * Entries stay until removed, because unlike the server's cache this map never evicts them
	 * when full.
	 */
	private final Map<Object, Object> entries = new ConcurrentHashMap<Object, Object>();

	public Object get(Object key) {
		return entries.get(key);
	}

	public Object put(Object key, Object value) {
		return entries.put(key, value);
	}

	public Object remove(Object key) {
		return entries.remove(key);
	}

	public Set<Object> keySet() {
		return entries.keySet();
	}
}
