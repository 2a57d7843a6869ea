package com.yy.shortvideo.utils;

public class VideoTimeUtil {

    /**
     * Formats ms with tenths of a second, dropping zero hours and minutes: 3,723,450 gives
     * 01:02:03.5 and 65,040 gives 01:05.0.
     */
    public static String getHMS(int ms) {
        String sHS, sHour, sMinute, sSecond;
        int unit_h = 60 * 60 * 1000;
        int unit_m = 60 * 1000;
        int unit_s = 1000;
        // Rounded to tenths first, so 1960 ms carries into the seconds as 2.0.
        ms = (ms + 50) / 100 * 100;

        int n1 = (int)ms / unit_h;
        int n2 = (int)(ms-n1*unit_h)/unit_m;
        int n3 = (int)(ms-n1*unit_h-n2*unit_m)/unit_s;
        int n4 = (int)(ms-n1*unit_h-n2*unit_m-n3*unit_s);
        // Leftover milliseconds become tenths: 500 ms gives 5.
        n4 = (int) Math.round((float)n4/100.0);

        if(n1 < 10){
            sHour = "0" + n1;
        } else {
            sHour = "" + n1;
        }
        if(n2 < 10){
            sMinute = "0" + n2;
        } else {
            sMinute = "" + n2;
        }
        if(n3 < 10){
            sSecond = "0" + n3;
        } else {
            sSecond = "" + n3 ;
        }
        sHS = sSecond + "." + String.valueOf(n4);
        if (n1 != 0){
            sHS = sHour + ":" + sMinute + ":" + sSecond + "."+ String.valueOf(n4);
        }else if(n2 != 0){
            sHS = sMinute + ":" + sSecond + "."+ String.valueOf(n4);
        }
        return sHS;
    }
}
