/*
 * Two test drawing routines that vary their output with the frame number, cycling red, green and
 * blue every three frames. drawDemoFilter1 uses OpenGL ES 2.0 scissored clears to paint a
 * quarter-size box that moves diagonally. drawDemoFilter2 uses the OpenGL ES 1.0 fixed-function
 * pipeline to draw vertexArray2 as lines through a perspective projection.
 */
package com.yy.shortvideo.filters;

import android.opengl.GLES10;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class FilterDemo {

    // Used for logging
    private static final String TAG = "FilterDemo";

    float vertexArray[] = {
            -0.8f, -0.6928f, 0.0f,
            0.8f,  -0.6928f, 0.0f,
            0.0f,   0.6928f, 0.0f
    };

    float vertexArray2[] = {
            -0.8f, -0.6928f, 0.0f,
            -0.4f,  0.6928f, 0.0f,
            0.0f,  -0.6928f, 0.0f,
            0.4f,   0.6928f, 0.0f
    };


    public void drawDemoFilter1(int frameNum, int width, int height)
    {
        // A negative frameNum gives a negative remainder that matches no case, leaving the clear
        // colour as it was.
        int frameNumFilter1 = frameNum % 3;
        switch(frameNumFilter1)
        {
            case 0:
                GLES20.glClearColor(1.0f, 0, 0, 1.0f);
                break;
            case 1:
                GLES20.glClearColor(0, 1.0f, 0, 1.0f);
                break;
            case 2:
                GLES20.glClearColor(0, 0, 1.0f, 1.0f);
                break;
        }

        int numberOfColors = 100;
        // The box origin moves across the target in 100 steps, then wraps; e.g. frame 150 at
        // 1280x720 gives 150%100=50, so xpos is 640 and ypos is 360.
        int xpos = (int)(width * ((frameNum % numberOfColors)/(float)numberOfColors));
        int ypos = (int)(height * ((frameNum % numberOfColors)/(float)numberOfColors));

        GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
        GLES20.glScissor(xpos, ypos, width / 4, height / 4);
        // With the scissor test on, only the box is cleared and the rest of the buffer keeps its
        // contents.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        // Disabling the test keeps later drawing from being clipped to the box.
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
    }


    public void drawDemoFilter2(int frameNum, int width, int height)
    {
        // A direct, native-order buffer is rebuilt on every call from vertexArray2's four
        // vertices.
        ByteBuffer vbb = ByteBuffer.allocateDirect(vertexArray2.length * 4);
        vbb.order(ByteOrder.nativeOrder());
        FloatBuffer vertexBuffer = vbb.asFloatBuffer();
        vertexBuffer.put(vertexArray2);
        vertexBuffer.position(0);
        GLES10.glMatrixMode(GLES10.GL_PROJECTION);
        GLES10.glLoadIdentity();
        float ratio = (float) width / height;
        // Near 3 and far 7, with the translate of -4 below, put the z=0 vertices at depth 4 inside
        // the frustum; ratio keeps x proportional to the target's aspect.
        GLES10.glFrustumf(-ratio, ratio, -1, 1, 3, 7);
        GLES10.glMatrixMode(GLES10.GL_MODELVIEW);
        GLES10.glLoadIdentity();
        GLES10.glTranslatef(0,0,-4.0f);
        GLES10.glEnableClientState(GLES10.GL_VERTEX_ARRAY);
        GLES10.glVertexPointer(3, GLES10.GL_FLOAT, 0, vertexBuffer);
        int frameNumFilter2 = frameNum % 3;
        switch(frameNumFilter2)
        {
            case 1:
                GLES10.glColor4f(1f, 0, 0, 1);
                // GL_LINES pairs the four vertices into two separate segments; the strip joins
                // them into three, and the loop adds a fourth back to the start.
                GLES10.glDrawArrays(GLES10.GL_LINES, 0, 4);
                break;
            case 2:
                GLES10.glColor4f(0, 1f, 0, 1);
                GLES10.glDrawArrays(GLES10.GL_LINE_STRIP, 0, 4);
                break;
            case 0:
                GLES10.glColor4f(0, 0, 1f, 1);
                GLES10.glDrawArrays(GLES10.GL_LINE_LOOP, 0, 4);
                break;
        }
        GLES10.glDisableClientState(GLES10.GL_VERTEX_ARRAY);

    }
}
