/*
 * A HashMap whose put and putAll check every key and value before storing.
 */
package gov.priretec.pmel.excel2oap;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A HashMap that takes no null key and no null value.
 */
public class NonNullHashMap<K, V> extends HashMap<K, V> {

	private static final long serialVersionUID = 1L;

	@Override
	public V put(K key, V value) {
		return super.put(Objects.requireNonNull(key, "null key"), Objects.requireNonNull(value, "null value"));
	}

	@Override
	public void putAll(Map<? extends K, ? extends V> map) {
		// Each entry goes through put, so a null entry throws after the earlier entries are
		// stored.
		for (Map.Entry<? extends K, ? extends V> entry : map.entrySet()) {
			put(entry.getKey(), entry.getValue());
		}
	}

}
