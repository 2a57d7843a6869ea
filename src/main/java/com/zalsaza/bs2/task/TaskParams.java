/*
 * Holds a task's parameters in a HashMap under string keys; values of any type go in and come out
 * as their toString text or as a long parsed from that text.
 */
package com.zalsaza.bs2.task;

import java.util.HashMap;

/**
 * The named values a task runs with.
 */
public class TaskParams {
	private HashMap<String, Object> params = new HashMap<String, Object>();

	public void put(String key, Object value) {
		params.put(key, value);
	}

	public String getString(String key) {
		Object value = params.get(key);
		// A missing key and a key put with null both give null.
		return value == null ? null : value.toString();
	}

	/** Throws NumberFormatException when the value is missing or not a number. */
	public long getLong(String key) {
		return Long.parseLong(String.valueOf(params.get(key)));
	}
}
