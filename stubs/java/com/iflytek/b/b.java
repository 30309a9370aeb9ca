// Stand-in for the iFlytek MSC SDK's internal parameter set com.iflytek.b.b (not the real SDK):
// named values, read back as boolean or int with a default.
package com.iflytek.b;

import java.util.HashMap;

public class b {
	private HashMap<String, Object> mValues = new HashMap<String, Object>();

	public b clone() {
		b copy = new b();
		copy.mValues.putAll(mValues);
		return copy;
	}

	public void a(String key, Object value) {
		mValues.put(key, value);
	}

	public boolean a(String key, boolean defValue) {
		Object value = mValues.get(key);
		if (value == null || "".equals(value)) {
			return defValue;
		}
		return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(value.toString());
	}

	public int a(String key, int defValue) {
		Object value = mValues.get(key);
		if (value == null || "".equals(value)) {
			return defValue;
		}
		return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString());
	}
}
