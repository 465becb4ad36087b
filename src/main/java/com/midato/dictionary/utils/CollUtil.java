/*
 * Null-safe emptiness check: a null collection counts as empty.
 */
package com.midato.dictionary.utils;

import java.util.Collection;

public class CollUtil {

	public static boolean isNotEmpty(Collection<?> collection) {
		return collection != null && !collection.isEmpty();
	}
}
