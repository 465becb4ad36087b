/*
 * Extends Commons Lang StringUtils so its static helpers are reachable under this name, and adds
 * startWith and endWith checks. The char forms compare a single end character and return false for
 * empty input; the CharSequence forms convert to String and use startsWith or endsWith,
 * lower-casing both sides when ignoreCase is set. The two-argument forms are case-sensitive.
 */
package com.midato.dictionary.utils;

import org.apache.commons.lang3.StringUtils;

public class StrUtil extends StringUtils {

	/**
	 * 判断字符序列是否以指定字符开头
	 * 
	 * @param prototype
	 * @param target
	 * @return 是否以target开头
	 */
	public static boolean startWith(CharSequence prototype, char target) {
		// prototype must not be null, since length() is called on it before anything else.
		return prototype.length() > 0 && target == prototype.charAt(0);
	}

	public static boolean startWith(CharSequence prototype, CharSequence target, boolean ignoreCase) {
		// Two nulls count as a match and a single null never does; otherwise an empty target
		// matches any prototype.
		if(null == prototype || null == target)
			return (null == prototype && null == target);
		if(ignoreCase)
			return prototype.toString().toLowerCase().startsWith(target.toString().toLowerCase());
		else
			return prototype.toString().startsWith(target.toString());
	}

	/**
	 * @param prototype
	 * @param target
	 * @return 是否以target开头（区分大小写）
	 */
	public static boolean startWith(CharSequence prototype, CharSequence target) {
		return startWith(prototype, target, false);
	}

	/**
	 * 判断字符序列是否以指定字符结尾
	 * 
	 * @param prototype
	 * @param target
	 * @return 是否以target结尾
	 */
	public static boolean endWith(CharSequence prototype, char target) {
		return prototype.length() > 0 && target == prototype.charAt(prototype.length() - 1);
	}

	public static boolean endWith(CharSequence prototype, CharSequence target, boolean ignoreCase) {
		// Same null rule as startWith: true only when both are null.
		if(null == prototype || null == target)
			return (null == prototype && null == target);
		if(ignoreCase)
			return prototype.toString().toLowerCase().endsWith(target.toString().toLowerCase());
		else
			return prototype.toString().endsWith(target.toString());
	}

	/**
	 * @param prototype
	 * @param target
	 * @return 是否以target结尾（区分大小写）
	 */
	public static boolean endWith(CharSequence prototype, CharSequence target) {
		return endWith(prototype, target, false);
	}
}
