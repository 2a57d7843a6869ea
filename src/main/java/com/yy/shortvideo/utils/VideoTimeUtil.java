/*
 * Formats a millisecond duration as a clock string with one decimal digit and leaves out hour and
 * minute fields that are zero. 1960 ms gives "02.0", 65400 ms gives "01:05.4", and 3723000 ms
 * gives "01:02:03.0".
 */
package com.yy.shortvideo.utils;

public class VideoTimeUtil {

    public static String getHMS(int ms) {
        String sHS, sHour, sMinute, sSecond;
        int unit_h = 60 * 60 * 1000;
        int unit_m = 60 * 1000;
        int unit_s = 1000;
        // Rounded to tenths first, so 1960 ms carries into the seconds as 2.0.
        ms = (ms + 50) / 100 * 100;

        // After the rounding above, ms is a multiple of 100, so the leftover lies in 0..900 and
        // the tenths come out exact.
        int hours = ms / unit_h;
        int minutes = (ms-hours*unit_h)/unit_m;
        int seconds = (ms-hours*unit_h-minutes*unit_m)/unit_s;
        int tenths = ms-hours*unit_h-minutes*unit_m-seconds*unit_s;
        // Leftover milliseconds become tenths: 500 ms gives 5.
        tenths = (int) Math.round((float)tenths/100.0);

        // Values of 100 hours or more print with all their digits.
        if(hours < 10){
            sHour = "0" + hours;
        } else {
            sHour = "" + hours;
        }
        if(minutes < 10){
            sMinute = "0" + minutes;
        } else {
            sMinute = "" + minutes;
        }
        if(seconds < 10){
            sSecond = "0" + seconds;
        } else {
            sSecond = "" + seconds ;
        }
        // The seconds-only form is the default; once hours are shown, minutes are always shown
        // too.
        sHS = sSecond + "." + String.valueOf(tenths);
        if (hours != 0){
            sHS = sHour + ":" + sMinute + ":" + sSecond + "."+ String.valueOf(tenths);
        }else if(minutes != 0){
            sHS = sMinute + ":" + sSecond + "."+ String.valueOf(tenths);
        }
        return sHS;
    }
}
