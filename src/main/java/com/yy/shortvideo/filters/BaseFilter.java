/*
 * Abstract base for filters that render one frame onto an OutputSurface.
 */
package com.yy.shortvideo.filters;

import com.yy.shortvideo.mediacodec.opengl.OutputSurface;

public abstract class BaseFilter {

	public abstract void drawFrame(OutputSurface surface);
}
