/*
 * Exposes one method: how many milliseconds one unit spans, e.g. 60000 for a minute.
 */
package com.yy.androidlib.util.prettytime;

/**
 * A unit of time, such as a minute or a day, measured by its length in milliseconds.
 */
public interface TimeUnit {

    long getMillisPerUnit();
}
