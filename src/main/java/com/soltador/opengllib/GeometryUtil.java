package com.soltador.opengllib;

import android.opengl.GLES20;
import android.util.Log;

import com.soltador.opengllib.spatial.Geometry;
import com.soltador.opengllib.spatial.Mesh;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class GeometryUtil {
	private static final String TAG = GeometryUtil.class.getSimpleName();
	
	
	/** Generates vertex buffer objects (VBOs) for this object.
	 * The reason for creating VBOs is the optimization of performance when rendering multiple meshes.
	 * VBOs are transferred once to GPU memory and only copied from there while cached in video memory.
	 * @param geometry geometry to generate VBO for
	 * @param mesh mesh whose buffers are uploaded
	 */
	public static void generateVBO(Geometry geometry, Mesh mesh) {
		// The slots are fixed: 0 vertices, 1 indices, 2 normals and 3 texture coordinates. The
		// fourth buffer is only generated when the mesh has texture coordinates.
		int vboCount = (mesh.isHasTextureCoords()) ? 4 : 3;
		int[] vboIds = new int[vboCount];
		String failReason;
		try {
			GLES20.glGenBuffers(vboCount, vboIds, 0);
			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vboIds[0]);
			if (mesh.getVertexBuffer().capacity() == 0){
				Log.w(TAG, "Warning: Vertex buffer is empty " + mesh);
			}
			// Rewind so the upload starts at the first float, whatever position earlier reads left
			// behind.
			mesh.getVertexBuffer().position(0);
			// The size is capacity times 4 bytes per float, not the remaining count. For example,
			// 100 vertices at 3 floats each give a capacity of 300, which is 1200 bytes.
			GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, mesh.getVertexBuffer().capacity() * 4, mesh.getVertexBuffer(), GLES20.GL_STATIC_DRAW);
			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
			
			GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, vboIds[1]);
			// Indices are 16-bit shorts, so capacity is multiplied by 2.
			GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, mesh.getIndexBuffer().capacity() * 2, mesh.getIndexBuffer(), GLES20.GL_STATIC_DRAW);
			GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
			if (mesh.getIndexBuffer().capacity() == 0){
				Log.w(TAG, "Warning: Index buffer is empty " + mesh);
			}
			
			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vboIds[2]);
			GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, mesh.getNormalBuffer().capacity() * 4, mesh.getNormalBuffer(), GLES20.GL_STATIC_DRAW);
			if (mesh.getNormalBuffer().capacity() == 0){
				Log.w(TAG, "Warning: Normal buffer is empty " + mesh);
			}
			
			if (vboCount == 4) {
				GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vboIds[3]);
				GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, mesh.getTexCoordBuffer().capacity() * 4, mesh.getTexCoordBuffer(), GLES20.GL_STATIC_DRAW);
				if (mesh.getTexCoordBuffer().capacity() == 0){
					Log.w(TAG, "Warning: Texture coord buffer is empty " + mesh);
				}
			}
			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
		} catch (Exception e) {
			failReason = e.getMessage();
			GLES20.glDeleteBuffers(vboCount, vboIds, 0);
			Log.w(TAG, "generateVBO() Generation of VBO for: " + geometry.getName() + " was unsuccessful with message: " + failReason);
			mesh.setHasVBO(false);
			return;
		} catch (Throwable e) {
			Log.w(TAG, "generateVBO() Generation of VBO for: " + geometry.getName() + " was unsuccessful with message: ");
			mesh.setHasVBO(false);
			throw e;
		}
		Log.v(TAG, "generateVBO() Successfully generated VBO for: " + geometry.getName() );
		// Handles are stored only after every upload has returned without throwing.
		mesh.setVertexBufferVBO(vboIds[0]);
		mesh.setIndexBufferVBO(vboIds[1]);
		mesh.setNormalBufferVBO(vboIds[2]);
		if (vboCount == 4) {
			mesh.setTexCoordBufferVBO(vboIds[3]);
		}
		mesh.setHasVBO(true);
	}
	
	/** Replaces the geometry's mesh with an equal cached mesh if one exists,
	 * otherwise tries to cache the geometry's mesh.
	 */
	public static void processMeshDuplicates(Geometry geometry) {
		Mesh mesh = geometry.getMesh();
		if (mesh == null) {
			return;
		}
		
		// An equal mesh already in the cache replaces this one, so geometries share a single set
		// of buffers.
		Mesh result = Mesh.getCachedMesh(mesh);
		if (result != null) {
			geometry.setMesh(result);
		} else {
			boolean isCached = Mesh.cacheMeshConditionally(mesh);
			if (!isCached) {
				Log.w(TAG, "Could not cache mesh.");
			}
		}
	}
	
	/** Generates vertex buffer objects (VBOs) for this object.
	 * Creates an interleaved VBO with vertices, normals, texture coordinates.
	 * The reason for creating VBOs is the optimization of performance when rendering multiple meshes.
	 * VBOs are transferred once to GPU memory and only copied from there while cached in video memory.
	 * Clears data in RAM memory (CPU main memory) and removes references.
	 */
	public static void generateVBOInterleaved(Mesh mesh) {
		int[] vboIds = new int[2];
		GLES20.glGenBuffers(2, vboIds, 0);
	
		// generate vertices, normals and texture coordinates buffer
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vboIds[0]);
		
		int numVertices = mesh.getNumVertices();
		boolean hasTex = mesh.isHasTextureCoords();
		// Each vertex has 3 position floats, 3 normal floats and optionally 2 texture floats. For
		// example, 10 textured vertices give 80 floats, which is 320 bytes.
		float[] buf = (hasTex) ? new float[numVertices * 8] : new float[numVertices * 6];
		
		int cnt = 0;
		for (int i = 0; i < numVertices; i++) {
			// Absolute get(index) is used, so the source buffers' positions do not matter.
			buf[cnt++] = mesh.getVertexBuffer().get(i * 3 + 0);
			buf[cnt++] = mesh.getVertexBuffer().get(i * 3 + 1);
			buf[cnt++] = mesh.getVertexBuffer().get(i * 3 + 2);
			
			buf[cnt++] = mesh.getNormalBuffer().get(i * 3 + 0);
			buf[cnt++] = mesh.getNormalBuffer().get(i * 3 + 1);
			buf[cnt++] = mesh.getNormalBuffer().get(i * 3 + 2);
			
			if (hasTex) {
				buf[cnt++] = mesh.getTexCoordBuffer().get(i * 2 + 0);
				buf[cnt++] = mesh.getTexCoordBuffer().get(i * 2 + 1);
			}
		}
		
		// GL needs a direct buffer in native byte order. A heap array or the wrong byte order
		// would not upload correctly.
		ByteBuffer bufByte = ByteBuffer.allocateDirect(buf.length * 4);
		bufByte.order(ByteOrder.nativeOrder());
		FloatBuffer vertexBufferInterleaved = bufByte.asFloatBuffer();
		vertexBufferInterleaved.put(buf);
		vertexBufferInterleaved.position(0);
		GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, buf.length * 4, vertexBufferInterleaved, GLES20.GL_STATIC_DRAW);
		
		// store vertex float buffer vbo
		mesh.setVertexBufferVBO(vboIds[0]);
		
		// generate index buffer
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, vboIds[1]);
		GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, mesh.getIndexBuffer().capacity() * 2, mesh.getIndexBuffer(), GLES20.GL_STATIC_DRAW);
		
		// store index buffer vbo
		mesh.setIndexBufferVBO(vboIds[1]);
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
		
		if (mesh.getIndexBuffer().capacity() == 0){
			Log.w(TAG, "Warning: Index buffer is empty " + mesh);
		}
	
		// clear data in ram
		if (mesh.isHasTextureCoords()) {
			mesh.getTexCoordBuffer().limit(0);
			mesh.setTexCoordBuffer(null);
		}
		mesh.getNormalBuffer().limit(0);
		mesh.setNormalBuffer(null);
		mesh.getIndexBuffer().limit(0);
		mesh.setIndexBuffer(null);
		mesh.getVertexBuffer().limit(0);
		mesh.setVertexBuffer(null);
	
		mesh.setHasVBO(true);
	}

}
