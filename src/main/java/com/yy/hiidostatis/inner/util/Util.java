/*
 * String test; a string of only spaces is not empty.
 */
package com.yy.hiidostatis.inner.util;

public class Util {

    /** True for null or "". */
    public static boolean empty(String s) {
        return s == null || s.length() == 0;
    }
}
