/*
 * Subclass that only swaps in a fragment shader; texture upload, matrices and drawing all come
 * from VideoBaseFilter.
 */
package com.yy.shortvideo.filters.videofilter;

import com.yy.shortvideo.mediacodec.opengl.GLShaders;

/**
 * Draws the frame in grey: each pixel takes its luminance (Rec. 601 weights).
 */
public class VideoGrayFilter extends VideoBaseFilter {
    /**
     * The weights sum to 1, so white stays white, while a pure red pixel becomes grey 0.299, about
     * 76 of 255.
     */
    private static final String FRAGMENT_GRAY_SHADER =
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform sampler2D sTexture;\n" +
            "void main() {\n" +
            "vec4 color = texture2D(sTexture, vTexCoord);\n" +
            "float y = dot(color.rgb, vec3(0.299, 0.587, 0.114));\n" +
            "gl_FragColor = vec4(y, y, y, color.a);\n" +
            "}\n";

    public VideoGrayFilter(boolean isOESScene) {
        super(isOESScene, GLShaders.VERTEX_ST_SHADER, FRAGMENT_GRAY_SHADER);
    }
}
