/*
 * Loads tone curves from an app asset and returns them as a list with one point array per curve.
 * getRgbData reads the stream through readShort, which joins two bytes high byte first. The stream
 * is closed in the finally block whether or not parsing succeeds.
 */
package com.yy.shortvideo.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.PointF;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class RgbCurveFileUtil {

    private static final String TAG = "RgbCurveFileUtil";

    public static ArrayList<PointF[]> getRgbData(Context context, String fileName) {
        ArrayList<PointF[]> rgbData = null;
        InputStream inputStream = null;
        try {
            AssetManager am = context.getAssets();
            inputStream = am.open(fileName);

            // skip the map version
            readShort(inputStream);
            short curveNum = readShort(inputStream);

            // Created only after the header is read, so an IOException before this point returns
            // null. An IOException later returns the curves finished so far, and the curve being
            // read is not added.
            rgbData = new ArrayList<>(curveNum);
            // scales 0..255 values to 0..1
            float pointRate = 0.003921569F;
            for (int i = 0; i < curveNum; i++) {
                short pointNum = readShort(inputStream);
                PointF[] curveData = new PointF[pointNum];
                for (int j = 0; j < pointNum; j++) {
                    short inputPoint = readShort(inputStream);
                    short outputPoint = readShort(inputStream);
                    // The output value becomes x and the input value becomes y, so input 255 with
                    // output 128 gives about (0.502, 1.0).
                    curveData[j] = new PointF(outputPoint * pointRate, inputPoint * pointRate);
                }
                rgbData.add(curveData);
            }
        } catch (IOException e) {
            Log.e(TAG, "Read curve file error: ", e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ie) {
                    Log.e(TAG, "Close curve file input stream error: " + ie.getMessage());
                }
            }
        }
        return rgbData;
    }

    private static short readShort(InputStream is) throws IOException {
        // Big-endian order, so bytes 0x01 then 0x02 give 258.
        return (short) ((is.read() << 8) | is.read());
    }
}
