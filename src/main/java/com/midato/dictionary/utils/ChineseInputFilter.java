package com.midato.dictionary.utils;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Pattern;

/**
 * Keeps only the typed characters that match the regex, tested one character at a time.
 * Deletions pass unchanged.
 */
public class ChineseInputFilter implements InputFilter {
	/**
	 * The basic CJK range plus the comma and line break that ShiciActivity turns into column
	 * separators.
	 */
	private static final String DEFAULT_REGEX = "[\\u4e00-\\u9fa5，,\n]+";
	private Pattern pattern;

	public ChineseInputFilter() {
		this(DEFAULT_REGEX);
	}

	public ChineseInputFilter(String regex) {
		this.pattern = Pattern.compile(regex);
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		StringBuilder sb = new StringBuilder();
		for (int i = start; i < end; i++) {
			char c = source.charAt(i);
			if (pattern.matcher(String.valueOf(c)).matches()) {
				sb.append(c);
			}
		}
		// null keeps the source as typed
		if (sb.length() == end - start) {
			return null;
		}
		return sb.toString();
	}
}
