/*
 * Holds GLSL ES source for the renderers: vertex shaders that transform aPosition by uMVPMatrix
 * and forward a texture coordinate, and fragment shaders that copy an RGBA texture, convert RGB to
 * YUV, convert three single-channel Y, U and V textures to RGB, or sample an external OES texture.
 */
package com.yy.shortvideo.mediacodec.opengl;

public class GLShaders 
{
	/**
	 * aTexCoord is forwarded unchanged, so any flip or crop must come from the coordinates the
	 * caller supplies.
	 */
	public static final String VERTEX_TEXTURE_SHADER = 
            "attribute vec4 aPosition;\n" +
            "attribute vec2 aTexCoord;\n" +
            "uniform mat4 uMVPMatrix;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "gl_Position = uMVPMatrix * aPosition;\n" +
            "vTexCoord = aTexCoord;\n" +
            "}\n";
	
	/**
	 * Copies the sampled texel, alpha included, to the output.
	 */
	public static final String FRAGMENT_TEXTURE_SHADER = 
			"precision mediump float;\n" +
            "uniform sampler2D uTexture;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "gl_FragColor = texture2D(uTexture, vTexCoord.st);\n" +
            "}\n";
	
	
	/**
	 * Same source as VERTEX_TEXTURE_SHADER. In the fragment shader that follows, the mat3
	 * constructor fills columns, so each listed triple weights one input channel: Y = 0.257R +
	 * 0.504G + 0.098B + 0.062, U = -0.148R - 0.291G + 0.439B + 0.5, V = 0.439R - 0.368G - 0.071B +
	 * 0.5. White gives Y of about 0.921 with U and V at 0.5, since the U and V weights each sum to
	 * zero. Y, U and V land in red, green and blue, with alpha 1.
	 */
	public static final String VERTEX_RGBA2YUV_SHADER = 
            "attribute vec4 aPosition;\n" +
            "attribute vec2 aTexCoord;\n" +
            "uniform mat4 uMVPMatrix;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "gl_Position = uMVPMatrix * aPosition;\n" +
            "vTexCoord = aTexCoord;\n" +
            "}\n";
	
	/**
	 * buf1: Y, buf2: U, buf3: V
	 * 0.257, -0.148, 0.439,    R
	 * 0.504, -0.291, -0.368,   G
	 * 0.098, 0.439,  -0.071,   B
	 */
	public static final String FRAGMENT_RGBA2YUV_SHADER = 
			"precision mediump float;\n" +
            "uniform sampler2D uTexture;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "vec3 yuv;\n" +
            "vec3 rgb = texture2D(uTexture, vTexCoord.st).rgb;\n" +
            "yuv = mat3(0.257, -0.148, 0.439,\n" +
            "           0.504, -0.291, -0.368,\n" +
            "           0.098, 0.439,  -0.071) * rgb;\n" +
            "yuv.x = yuv.x + 0.062;\n" +
            "yuv.y = yuv.y + 0.5;\n" +
            "yuv.z = yuv.z + 0.5;\n" +
            "gl_FragColor = vec4(yuv, 1);\n" +
            "}\n";
	
	/**
	 * Same source as VERTEX_TEXTURE_SHADER. The fragment shader after it fills its matrix by
	 * columns, giving R = Y + 1.5958V, G = Y - 0.39173U - 0.8129V and B = Y + 2.017U after Y is
	 * expanded. A Y sample of 0.0625 with U and V at 0.5 yields black; a Y of 235/255 expands to
	 * about 1.0, white.
	 */
	public static final String VERTEX_YUV2RGBA_SHADER = 
            "attribute vec4 aPosition;\n" +
            "attribute vec2 aTexCoord;\n" +
            "uniform mat4 uMVPMatrix;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "gl_Position = uMVPMatrix * aPosition;\n" +
            "vTexCoord = aTexCoord;\n" +
            "}\n";
	
	/**
	 * buf1: R, buf2: G, buf3: B
	 * 1,       1,         1,
	 * 0,       -0.39173,  2.017,
	 * 1.5958,  -0.81290,  0
	 */
	
	public static final String FRAGMENT_YUV2RGBA_SHADER = 
			"precision mediump float;\n" +
            "uniform sampler2D uTex_y;\n" +
            "uniform sampler2D uTex_u;\n" +
            "uniform sampler2D uTex_v;\n" +
            "uniform float uPanels;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "vec3 yuv;\n" +
            "vec3 rgb;\n" +
            "if(false){\n" +
            "yuv.x = texture2D(uTex_y, vTexCoord.st).r;\n" +
            "yuv.y = texture2D(uTex_u, vTexCoord.st).r - 0.5;\n" +
            "yuv.z = texture2D(uTex_u, vTexCoord.st).a - 0.5;\n" + 
            "} else {\n" +
            "yuv.x = texture2D(uTex_y, vTexCoord.st).r;\n" +
            "yuv.y = texture2D(uTex_u, vTexCoord.st).r - 0.5;\n" + //这里的0.5实际是0x80 - u,v的存储格式是以byte存储的,得到没有符号的0 -0xff的无符号值，但是运算需要转化为符号char的-128~127，所以要减0.5即减0x80，0x80作为中央值，变成了0
            "yuv.z = texture2D(uTex_v, vTexCoord.st).r - 0.5;\n" +
            "}\n" +
            "yuv.x = 1.1643 * (yuv.x - 0.0625);\n" +  // remove the 16/256 luma offset and expand 219 levels to the full range (255/219 ~ 1.1643)
            "rgb = mat3(1,       1,         1,\n" +
            "           0,       -0.39173,  2.017,\n" +
            "           1.5958,  -0.81290,  0) * yuv;\n" +
            "gl_FragColor = vec4(rgb, 1);\n" +
            "}\n";

	/**
	 * Vertex shader with a texture matrix, for the OES camera/decoder texture and the video filters.
	 */
	public static final String VERTEX_ST_SHADER =
            "uniform mat4 uMVPMatrix;\n" +
            "uniform mat4 uSTMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTexCoord;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "gl_Position = uMVPMatrix * aPosition;\n" +
            "vTexCoord = (uSTMatrix * aTexCoord).xy;\n" +
            "}\n";

	/**
	 * Pairs with VERTEX_ST_SHADER, which applies uSTMatrix to the texture coordinate;
	 * samplerExternalOES requires the GL_OES_EGL_image_external extension, so the shader fails to
	 * compile where it is absent.
	 */
	public static final String FRAGMENT_OES_SHADER =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "void main() {\n" +
            "gl_FragColor = texture2D(sTexture, vTexCoord);\n" +
            "}\n";
}
