package com.JalnoVo.Android.Tools;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Values listed under int keys, several per key in the order they were added.
 */
public class MultiMap<V>
{
	private final SparseArray<List<V>> map = new SparseArray<List<V>>();

	public void add(int key, V value)
	{
		List<V> list = map.get(key);
		if (list == null) {
			list = new ArrayList<V>();
			map.put(key, list);
		}
		list.add(value);
	}

	public void addAll(MultiMap<V> other)
	{
		if (other == null) return;
		for (int i = 0; i < other.map.size(); i++)
			for (V v : other.map.valueAt(i))
				add(other.map.keyAt(i), v);
	}

	/** The values under the key, never null. */
	public List<V> valuesFor(int key)
	{
		List<V> list = map.get(key);
		return list == null ? Collections.<V>emptyList() : Collections.unmodifiableList(list);
	}

	/** All values, key by key. */
	public List<V> values()
	{
		ArrayList<V> all = new ArrayList<V>();
		for (int i = 0; i < map.size(); i++)
			all.addAll(map.valueAt(i));
		return all;
	}

	/**
	 * @return true if values are listed under the key
	 */
	public boolean removeKey(int key)
	{
		return map.get(key) != null;
	}

	public boolean isEmpty()
	{
		return map.size() == 0;
	}
}
