/*
 * Orders TimeUnit values by the number of milliseconds each one spans, with the shortest first,
 * and can be serialized.
 */
package com.yy.androidlib.util.prettytime.units;

import com.yy.androidlib.util.prettytime.TimeUnit;

import java.io.Serializable;
import java.util.Comparator;

/**
 * <p>
 * A Comparator used to compare {@link TimeUnit}s
 * 
 * 
 */
public class TimeUnitComparator implements Serializable, Comparator<TimeUnit> {

	private static final long serialVersionUID = 1L;

	/**
	 * @see Comparator#compare(Object, Object)
	 */
	@Override
	public int compare(final TimeUnit first, final TimeUnit second) {
		// The comparison uses explicit less-than and greater-than tests, not subtraction. For
		// example, spans of 1000 and 60000 millis give -1, and equal spans give 0.
		return first.getMillisPerUnit() < second.getMillisPerUnit() ? -1 : first.getMillisPerUnit() > second
				.getMillisPerUnit() ? 1 : 0;
	}
}
