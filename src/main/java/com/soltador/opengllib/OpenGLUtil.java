/*
 * Static OpenGL ES 2.0 helpers for compiling shaders, uploading bitmaps as mipmapped textures,
 * reading the framebuffer back into a bitmap, and walking a spatial tree to set alpha or log
 * names. Each texture that loadTexture uploads is recorded in the shared textures map under a
 * running index. cleanupTextures later deletes every recorded handle and empties the map.
 * readPixels and createBitmapFromIntBuffer should get the same width and height, and both treat
 * zero as the renderer's full size.
 */
package com.soltador.opengllib;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLES20;
import android.opengl.GLException;
import android.opengl.GLUtils;
import android.util.Log;
import android.util.SparseIntArray;

import com.soltador.opengllib.renderer.GLRenderer;
import com.soltador.opengllib.shader.AbstractMaterial;
import com.soltador.opengllib.spatial.Geometry;
import com.soltador.opengllib.spatial.Node;
import com.soltador.opengllib.spatial.Spatial;

import java.nio.IntBuffer;

public class OpenGLUtil {
	private static final String TAG = OpenGLUtil.class.getSimpleName();
	
	/**
	 * The argument is cast to Node without a check, so passing a Geometry directly throws
	 * ClassCastException. Nested nodes are recursed, and each geometry's material must be an
	 * AbstractMaterial.
	 */
	public static void setAlpha(Spatial spatial, float alpha) {
		for (Spatial child : ((Node) spatial).getChildren()) {
			if (child instanceof Node) {
				setAlpha(child, alpha);
			} else if (child instanceof Geometry) {
				Geometry g = (Geometry) child;
				AbstractMaterial m = (AbstractMaterial) g.getMaterial();
				
				m.setAlpha(alpha);
			}
		}
	}
	
	/**
	 * Creates and compiles a shader.
	 * 
	 * @param type
	 *            shader type
	 * @param shaderCode
	 *            GLSL source code
	 * @return OpenGL handle of the shader
	 */
	public static int loadShader(int type, String shaderCode){
	    int shader = GLES20.glCreateShader(type);
	    checkGlError("create shader " + shader);

	    GLES20.glShaderSource(shader, shaderCode);
	    checkGlError("shader source " + shader);
	    GLES20.glCompileShader(shader);
	    checkGlError("compile shader " + shader);
	    int[] compiled = new int[1];
	    GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
	    // A zero status means compilation failed. The shader is deleted before throwing so its
	    // handle is not left allocated, and the info log is put into the exception message.
	    if (compiled[0] == 0) {
	        String info = GLES20.glGetShaderInfoLog(shader);
	        GLES20.glDeleteShader(shader);
	        throw new RuntimeException("compile shader " + shader + ": " + info);
	    }

	    return shader;
	}

	
	/**
	 * Checks if an OpenGL error occurred.
	 * 
	 * @param glOperation
	 *            Name of the OpenGL call to check.
	 */
	public static void checkGlError(String glOperation) {
	    int error;
	    // The loop throws on the first pending error, so a call reports at most one code and any
	    // further queued errors wait for the next check.
	    while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
	        throw new RuntimeException(glOperation + ": glError " + error);
	    }
	}
 
	public static int loadTexture(final Bitmap bitmap, boolean isClamped) {
		return loadTexture(bitmap, isClamped, -1); 
	}

	/**
	 * Keys are 0, 1, 2 and so on in load order, so nextTextureIndex - 1 is the most recent entry.
	 */
	public static SparseIntArray textures = new SparseIntArray();
	private static int nextTextureIndex = 0;

	/**
	 * @param bitmap bitmap to upload, recycled afterwards
	 * @param isClamped whether texture coordinates are clamped to the edge instead of repeated
	 * @param textureReplaceRef texture to replace
	 * @return OpenGL handle of the texture
	 */
	public static int loadTexture(final Bitmap bitmap, boolean isClamped, int textureReplaceRef) {
		int[] textures = new int[1];

		/* generate one texture pointer and bind it as current */
		if (textureReplaceRef < 1) {
			if (bitmap.isRecycled()) {
				// Before any texture has loaded, nextTextureIndex is 0, and get(-1) finds no key
				// and returns SparseIntArray's default of 0.
				Log.d(TAG, " Texture is recycled. Returning " + OpenGLUtil.textures.get(nextTextureIndex - 1) );
				return OpenGLUtil.textures.get(nextTextureIndex - 1);
			}
			GLES20.glGenTextures(1, textures, 0);
			checkGlError("glGenTextures " + textures[0]);
		} else {
			textures[0] = textureReplaceRef;
		}
		
		if (textures[0] == 0) {
			throw new RuntimeException("Error loading texture. loadtexture"); 
		}

		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
		// This min filter samples mipmaps, which are built below only when a bitmap is given.
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		
		if (isClamped) {
			// Specifies the wrap parameters for texture coordinates
			GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
			GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		} else {
			// Specifies the wrap parameters for texture coordinates
			GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
			GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
		}

		if (bitmap != null) {
			// generate the texture from our bitmap and store the data
			GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
			GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
			// The caller's bitmap is recycled here, so a later call with the same bitmap takes the
			// recycled branch above.
			bitmap.recycle();
		}

		OpenGLUtil.checkGlError("loading textures " + textures);
		// A replaced texture is also appended here, so its handle gains another key.
		OpenGLUtil.textures.append(nextTextureIndex++, textures[0]);
		return textures[0];
	}

	public static void deleteTexture(int textureRef) {
		int[] tex = new int[1];
		tex[0] = textureRef;
		GLES20.glDeleteTextures(1, tex, 0);
	}
	
	public static void cleanupTextures() {
		Log.v(TAG, "cleanupTextures()");
		for (int i = 0; i < textures.size(); i++) {
			deleteTexture(textures.valueAt(i));
		}
		textures.clear();
	}
	
	public static IntBuffer readPixels( int width, int height) { 
		long dbg = System.currentTimeMillis();
		if (width == 0) {
			width = GLRenderer.getWidth();
		}
		if (height == 0) {
			height = GLRenderer.getHeight();
		}
		// center the read area on the screen
		int x = (width < GLRenderer.getWidth()) ? (GLRenderer.getWidth() - width) / 2 : 0;
		int y = (height < GLRenderer.getHeight()) ? (GLRenderer.getHeight() - height) / 2 : 0;
		IntBuffer pixelBuffer = IntBuffer.allocate(width * height);
		pixelBuffer.position(0);
		// With an alignment of 1, returned rows are tightly packed. glFinish then makes all queued
		// drawing complete before the read.
		GLES20.glPixelStorei(GLES20.GL_PACK_ALIGNMENT, 1); 
		checkGlError("before readPixels");
		try {
			GLES20.glFinish(); 
			// Pixels come back as 16-bit RGB 565, which matches the RGB_565 bitmap built by
			// createBitmapFromIntBuffer.
			GLES20.glReadPixels(x, y, width, height, GLES20.GL_RGB, GLES20.GL_UNSIGNED_SHORT_5_6_5, pixelBuffer );
		} catch (GLException e) {
			e.printStackTrace();
		}
		checkGlError("after readPixels");
		
		Log.d(TAG, "readPixels " + (System.currentTimeMillis() - dbg) + "ms " + width + " " + height);
	    return pixelBuffer;   
	}
	
	public static IntBuffer readFullPixels() {
		return readPixels (0,0);
	}
	
	public static Bitmap createBitmapFromIntBuffer(IntBuffer pixelBuffer, int width, int height) throws OutOfMemoryError {
		if (width == 0) {
			width = GLRenderer.getWidth();
		}
		if (height == 0) {
			height = GLRenderer.getHeight();
		}
		// copyPixelsFromBuffer reads from the buffer's current position, so rewinding makes the
		// copy start at the first pixel.
		pixelBuffer.rewind();

		Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		bm.copyPixelsFromBuffer(pixelBuffer);
		pixelBuffer.clear();
		// OpenGL rows start at the bottom, so flip vertically
		Matrix flip = new Matrix();
		// A y scale of -1 mirrors the rows, turning the bottom-up OpenGL image upright.
		flip.preScale(1f, -1f);
		return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), flip, false);
	}
	
	public static void printSpatialTree(Spatial s, int level, int maxLevel) {
		// level starts at the caller's value and grows by one per depth, adding two spaces of
		// indent each time. A null spatial throws in getName and is logged as "n/a".
		if (level >= maxLevel) {
			return;
		}
		String tab = "";
		for (int i = 0; i < level; i++) {
			tab += "  ";
		}
		try {
			Log.d(TAG, tab + s.getName());
		} catch (NullPointerException e) {
			Log.d(TAG, tab + "n/a");
		}
		if (s instanceof Node) {
			Node n = (Node) s;
			for (int i = 0; i < n.getChildCount(); i++) {
				Spatial child = n.getChild(i);
				printSpatialTree(child, level + 1, maxLevel);
			}
		}
	}
}
