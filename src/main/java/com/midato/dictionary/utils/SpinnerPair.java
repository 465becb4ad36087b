package com.midato.dictionary.utils;

/**
 * One spinner entry: the key the code reads and the label the spinner shows. The plain
 * ArrayAdapters display toString(), so it returns the label.
 */
public class SpinnerPair {
	private String key;
	private String label;
	public SpinnerPair(String key, String label) {
		this.key = key;
		this.label = label;
	}
	public String getKey() {
		return key;
	}
	@Override
	public String toString() {
		return label;
	}
}
