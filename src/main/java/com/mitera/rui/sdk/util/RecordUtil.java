package com.mitera.rui.sdk.util;

import java.util.List;

public final class RecordUtil {

	private RecordUtil() {
		super();
	}

	// ===================================================================================
	/**
	 * Index of the first record that starts with the prefix, or -1.
	 */
	public static int containsPrefix(List<String> records, String prefix) {
		for (int i = 0; i < records.size(); i++) {
			// Null records never match, nor does a null prefix; an empty prefix matches the first
			// non-null record.
			if (StringUtil.startsWith(records.get(i), prefix)) return i;
		}
		return -1;
	}
}
