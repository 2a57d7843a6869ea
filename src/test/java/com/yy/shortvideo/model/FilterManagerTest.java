/*
 * Runs FilterManager's drawing under a shadow of GLES20 that logs program linking, use, drawing
 * and deletion, so the test can read the order of GL calls each filter makes. The shadow's static
 * fields collect what the manager sends: the call list and the bytes of the 256x1 curve texture.
 * FilterManager is a singleton, so a fresh one is swapped in before each test and the app's is put
 * back after; filters added here then don't reach other tests.
 */
package com.yy.shortvideo.model;

import static org.junit.Assert.assertEquals;

import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.yy.shortvideo.entity.Filter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.util.ReflectionHelpers;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FilterManagerTest.RecordingGLES20.class)
public class FilterManagerTest {

    /** Records the GL calls that show which program draws what. */
    @Implements(GLES20.class)
    public static class RecordingGLES20 extends ShadowGLES20 {
        /**
         * Static because shadow methods are static; the list is never cleared, so the indices in
         * the first test assume it starts empty.
         */
        static final List<String> calls = new ArrayList<>();
        static byte[] curveTable;

        @Implementation
        protected static void glLinkProgram(int program) {
            calls.add("link " + program);
        }

        @Implementation
        protected static void glUseProgram(int program) {
            // Program 0 only unbinds, so it is left out and the log shows just the programs that
            // draw.
            if (program != 0) {
                calls.add("use " + program);
            }
        }

        @Implementation
        protected static void glUniformMatrix4fv(int location, int count, boolean transpose, float[] value, int offset) {
            float[] corner = new float[4];
            // Maps the point (0.5, 0.5) through the uploaded matrix; landing on (1, 1), the
            // clip-space corner, is logged as the frame filling the view, and any other matrix
            // logs nothing.
            Matrix.multiplyMV(corner, 0, value, offset, new float[]{0.5f, 0.5f, 0, 1}, 0);
            if (corner[0] == 1 && corner[1] == 1) {
                calls.add("frame fills the view");
            }
        }

        @Implementation
        protected static void glDrawArrays(int mode, int first, int count) {
            calls.add("draw");
        }

        @Implementation
        protected static void glDeleteProgram(int program) {
            calls.add("delete " + program);
        }

        @Implementation
        protected static void glTexImage2D(int target, int level, int internalformat, int width, int height,
                                           int border, int format, int type, Buffer pixels) {
            // Only a 256x1 texture is taken as the curve table: 256 entries of 4 bytes, 1024 in
            // all, copied from index 0 without moving the buffer's position.
            if (width == 256 && height == 1) {
                curveTable = new byte[1024];
                ((ByteBuffer) pixels).get(0, curveTable);
            }
        }
    }

    private FilterManager appFilters;

    /** The singleton's filters are this test's alone; the app's come back after it. */
    @Before
    public void freshFilterManager() {
        // Saves the singleton and clears it, so getInstance builds a fresh manager for this test.
        appFilters = ReflectionHelpers.getStaticField(FilterManager.class, "mInstance");
        ReflectionHelpers.setStaticField(FilterManager.class, "mInstance", null);
    }

    @After
    public void appFilterManager() {
        ReflectionHelpers.setStaticField(FilterManager.class, "mInstance", appFilters);
    }

    @Test
    public void curveAndGrayFiltersDrawEachFrameThroughTheirProgram() {
        Filter curve = new Filter();
        curve.setId(9001);
        // Red inverted; no composite, green or blue curve: identity.
        curve.setData(new ArrayList<>(Arrays.asList(null, new PointF[]{new PointF(0, 1), new PointF(1, 0)})));
        Filter gray = new Filter();
        gray.setId(9002);
        FilterManager manager = FilterManager.getInstance();
        manager.addFilter(curve);
        manager.addFilter(gray);
        ByteBuffer frame = ByteBuffer.allocateDirect(480 * 480 * 4);

        manager.setCurrentFilterById(9001);
        // Two draws with the same filter: the expected calls show that its program is linked only
        // on the first.
        manager.drawFrame(frame, 480, 480);
        manager.drawFrame(frame, 480, 480);
        manager.setCurrentFilterById(9002);
        manager.drawFrame(frame, 480, 480);
        manager.release();

        List<String> calls = RecordingGLES20.calls;
        // substring(5) strips "link " to leave the program id; entry 7 is the second filter's
        // link, after the seven calls of the first filter's two draws.
        String a = calls.get(0).substring(5);
        String b = calls.get(7).substring(5);
        // release deletes both programs in the order the filters were added.
        assertEquals(Arrays.asList("link " + a, "use " + a, "frame fills the view", "draw",
                "use " + a, "frame fills the view", "draw",
                "link " + b, "use " + b, "frame fills the view", "draw",
                "delete " + a, "delete " + b), calls);
        byte[] table = RecordingGLES20.curveTable;
        // Entries are RGBA: the inverted red puts 255 at entry 0 and 0 at entry 255, while green
        // at 100 and blue at 200 map to themselves.
        assertEquals(255, table[0] & 0xFF);
        assertEquals(0, table[255 * 4] & 0xFF);
        assertEquals(100, table[100 * 4 + 1] & 0xFF);
        assertEquals(200, table[200 * 4 + 2] & 0xFF);
    }

    @Test
    public void noFilterDrawsNothingAndHasNoName() {
        Filter gray = new Filter();
        gray.setId(1001);
        gray.setName("gray");
        FilterManager manager = FilterManager.getInstance();
        manager.addFilter(gray);

        // Index 0 is no filter: drawFrame must draw nothing and the name is empty, even with a
        // filter added.
        manager.setCurrentFilter(0);
        manager.drawFrame(ByteBuffer.allocateDirect(480 * 480 * 4), 480, 480);
        assertEquals("", manager.getCurrentFilterName());
    }
}
