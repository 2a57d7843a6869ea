/*
 * Builds the lookup texture once, in onInit, from four curve tables, each a natural cubic spline
 * sampled at 256 inputs, then on every draw binds it on unit 1 so the fragment shader maps each
 * channel through it. mRgbData is read only while the table is built, so changing it later has no
 * effect until the filter is destroyed and initialised again.
 */
package com.yy.shortvideo.filters.videofilter;

import android.graphics.PointF;
import android.opengl.GLES20;

import com.yy.shortvideo.mediacodec.opengl.GLShaders;
import com.yy.shortvideo.mediacodec.opengl.GLUtil;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Tone curves as in a Photoshop .acv file: curve 0 is the composite, 1-3 are red, green, blue;
 * each colour goes through its channel curve, then the composite. The curves become a 256 x 1
 * lookup texture on unit 1. Points are (input, output) in 0..1; null data is the identity curve.
 */
public class VideoCurveFilter extends VideoBaseFilter {
    /**
     * The at line moves a 0..1 colour onto texel centres of the 256-wide table: 0 samples 0.5/256,
     * the centre of texel 0, and 1 samples 255.5/256, the centre of texel 255, so each exact 8-bit
     * value hits its own texel.
     */
    private static final String FRAGMENT_CURVE_SHADER =
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform sampler2D sTexture;\n" +
            "uniform sampler2D sCurve;\n" +
            "void main() {\n" +
            "vec4 color = texture2D(sTexture, vTexCoord);\n" +
            "vec3 at = color.rgb * (255.0 / 256.0) + 0.5 / 256.0;\n" +
            "gl_FragColor = vec4(texture2D(sCurve, vec2(at.r, 0.5)).r,\n" +
            "                    texture2D(sCurve, vec2(at.g, 0.5)).g,\n" +
            "                    texture2D(sCurve, vec2(at.b, 0.5)).b, color.a);\n" +
            "}\n";

    /**
     * Index 0 is the composite and 1-3 red, green, blue; an index beyond the list's size counts as
     * identity.
     */
    private ArrayList<PointF[]> mRgbData = null;
    private int mCurveTextureId = 0;
    private int muCurveLoc;

    public VideoCurveFilter(boolean isOESScene) {
        super(isOESScene, GLShaders.VERTEX_ST_SHADER, FRAGMENT_CURVE_SHADER);
    }

    /**
     * Call before init().
     */
    public void setRgbData(ArrayList<PointF[]> rgbData) {
        mRgbData = rgbData;
    }

    @Override
    public void onInit() {
        super.onInit();
        muCurveLoc = GLUtil.getShaderUniformLocation(getProgram(), "sCurve");
        int[] composite = curveTable(0);
        ByteBuffer lookup = ByteBuffer.allocateDirect(256 * 4);
        for (int c = 1; c <= 3; c++) {
            int[] channel = curveTable(c);
            for (int i = 0; i < 256; i++) {
                // Channel curve first, composite second: if the red table maps 100 to 120 and the
                // composite maps 120 to 130, byte 0 of texel 100 holds 130. Red, green and blue
                // fill bytes 0-2 of each texel, which the shader reads back as .r, .g and .b.
                lookup.put(i * 4 + c - 1, (byte) composite[channel[i]]);
            }
        }
        for (int i = 0; i < 256; i++) {
            // Alpha is fixed at 255; the shader keeps the frame's own alpha in any case.
            lookup.put(i * 4 + 3, (byte) 255);
        }
        mCurveTextureId = GLUtil.createTextureImages(1, GLES20.GL_TEXTURE1)[0];
        GLUtil.updateTextureData(true, mCurveTextureId, 256, 1, GLES20.GL_RGBA, lookup);
        // Switches back to unit 0, where the base class keeps its frame texture, after the lookup
        // texture work on unit 1.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        GLUtil.destroyTexture(mCurveTextureId);
        mCurveTextureId = 0;
    }

    @Override
    protected void onDrawFramePre() {
        // drawFrame unbinds only unit 0 after drawing, so this binding on unit 1 is redone on each
        // call.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mCurveTextureId);
        GLES20.glUniform1i(muCurveLoc, 1);
    }

    /**
     * The curve through the points as a 256-entry table (a natural cubic spline); identity when
     * the curve is missing or has fewer than two points.
     */
    private int[] curveTable(int index) {
        int[] table = new int[256];
        PointF[] points = mRgbData != null && index < mRgbData.size() ? mRgbData.get(index) : null;
        if (points == null || points.length < 2) {
            for (int i = 0; i < 256; i++) {
                table[i] = i;
            }
            return table;
        }
        // Sorts a copy, so the caller's array keeps its order while the spline sees increasing x.
        PointF[] p = points.clone();
        Arrays.sort(p, new Comparator<PointF>() {
            @Override
            public int compare(PointF a, PointF b) {
                return Float.compare(a.x, b.x);
            }
        });
        int n = p.length;
        // Second derivatives at the points (natural ends), by the tridiagonal sweep.
        double[] y2 = new double[n];
        // The forward-sweep terms; y2 and u at index 0, and y2 at n-1, stay 0, which are the
        // natural end conditions.
        double[] u = new double[n];
        for (int i = 1; i < n - 1; i++) {
            double sig = (p[i].x - p[i - 1].x) / (p[i + 1].x - p[i - 1].x);
            double q = sig * y2[i - 1] + 2;
            y2[i] = (sig - 1) / q;
            double d = (p[i + 1].y - p[i].y) / (p[i + 1].x - p[i].x)
                    - (p[i].y - p[i - 1].y) / (p[i].x - p[i - 1].x);
            u[i] = (6 * d / (p[i + 1].x - p[i - 1].x) - sig * u[i - 1]) / q;
        }
        // Back substitution; y2[0] comes out 0 because y2[0] and u[0] were never set.
        for (int i = n - 2; i >= 0; i--) {
            y2[i] = y2[i] * y2[i + 1] + u[i];
        }
        // x only grows with i, so the segment index k only moves forward and the whole table takes
        // one pass over the points.
        int k = 0;
        for (int i = 0; i < 256; i++) {
            double x = i / 255.0;
            double y;
            // Before the first point and past the last, the curve is flat at their outputs.
            if (x <= p[0].x) {
                y = p[0].y;
            } else if (x >= p[n - 1].x) {
                y = p[n - 1].y;
            } else {
                while (x > p[k + 1].x) {
                    k++;
                }
                double h = p[k + 1].x - p[k].x;
                double a = (p[k + 1].x - x) / h;
                double b = (x - p[k].x) / h;
                y = a * p[k].y + b * p[k + 1].y
                        + ((a * a * a - a) * y2[k] + (b * b * b - b) * y2[k + 1]) * h * h / 6;
            }
            // Rounded and clamped because a spline can overshoot 0..1 between points. Example:
            // points (0,0) and (1,1) give n = 2, all second derivatives 0, a straight line and
            // table[i] = i.
            table[i] = (int) Math.max(0, Math.min(255, Math.round(y * 255)));
        }
        return table;
    }
}
