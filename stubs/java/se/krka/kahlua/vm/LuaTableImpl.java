// Stand-in for the Kahlua VM's LuaTableImpl (se.krka.kahlua.vm; not the real library): a working
// table keeping its keys in insertion order. As in Lua, a number key is the same key whatever its
// Java type (1 and 1.0 are one key); it is held as a Double.
package se.krka.kahlua.vm;

import java.util.Iterator;
import java.util.LinkedHashMap;

public class LuaTableImpl implements LuaTable {
	private LinkedHashMap<Object, Object> mEntries = new LinkedHashMap<Object, Object>();

	private static Object normalize(Object key) {
		return key instanceof Number ? (Object) Double.valueOf(((Number) key).doubleValue()) : key;
	}

	@Override
	public Object rawget(Object key) {
		return mEntries.get(normalize(key));
	}

	@Override
	public void rawset(Object key, Object value) {
		// Null and NaN keys are stored here; Kahlua's own table refuses both with an error.
		if (value == null) {
			mEntries.remove(normalize(key));
		} else {
			mEntries.put(normalize(key), value);
		}
	}

	@Override
	public Object next(Object key) {
		Iterator<Object> keys = mEntries.keySet().iterator();
		if (key != null) {
			Object k = normalize(key);
			while (keys.hasNext()) {
				if (keys.next().equals(k)) {
					break;
				}
			}
		}
		return keys.hasNext() ? keys.next() : null;
	}
}
