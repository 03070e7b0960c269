/*
 * Renders a scene graph through OpenGL ES 2.0 as the GLSurfaceView renderer: surface callbacks set
 * GL state and the projection, and each frame rebuilds the view-projection matrix, runs the
 * listener's update, throttles to a 20 ms frame budget, then hands itself to the root Node to
 * draw. Nodes call back into setActiveMaterial and drawMesh, which share the cached shader handles
 * and matrices, so a material must be active before any mesh is drawn. Work enqueued from other
 * threads runs on the GL thread after each frame's drawing.
 */
package com.soltador.opengllib.renderer;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.Log;

import com.soltador.opengllib.OpenGLUtil;
import com.soltador.opengllib.shader.Material;
import com.soltador.opengllib.shader.SimpleTexturedMaterial;
import com.soltador.opengllib.spatial.Mesh;
import com.soltador.opengllib.spatial.Node;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLRenderer implements GLSurfaceView.Renderer {

   private static final String TAG = "GLRenderer";

   /**
    * Matches the -1 that glGetAttribLocation and glGetUniformLocation return for a missing name,
    * so a handle holding it reads as absent either way.
    */
   private static final int NOT_INIT = -1;
   private int mPositionHandle;
   private int mTexCoordHandle, mNormalHandle;
   private int mMVPMatrixHandle;
   private int mMVMatrixHandle;
   private int mViewMatrixHandle;
   private int mLightPosHandle;

   private static final int COORDS_PER_VERTEX = 3;
   private static final int VERTEX_STRIDE = COORDS_PER_VERTEX * 4; // 4 bytes per float
   /**
    * 12 * 2 / 3 = 8 bytes, the size of one two-float texture coordinate.
    */
   private static final int TEX_COORD_STRIDE = VERTEX_STRIDE * 2 / 3;
   private static final int INTERLEAVED_STRIDE = 32; // Interleaved stride 3 floats pos, 3 floats normal and 2 floats texCoord -> 8 * 4 bytes = 32 bytes

   private static final String A_POSITION = "aPosition";
   private static final String A_TEXCOORD = "aTexCoord";
   private static final String A_NORMAL = "aNormal";
   private static final String U_MVP_MATRIX = "uMVPMatrix";
   private static final String U_MV_MATRIX = "uMVMatrix";
   private static final String U_VIEW_MATRIX = "uViewMatrix";
   private static final String U_LIGHTPOS = "u_LightPos";

   /**
    * Static, so every renderer instance shares the last surface size, and getWidth/getHeight can
    * be read without an instance.
    */
   private static int sWidth, sHeight;

   private IRendererListener mRendererListener;

   private float[] mMVPMatrix = new float[16];
   private float[] mProjectionMatrix = new float[16];
   private float[] mViewMatrix = new float[16];
   private float[] mTempMatrix = new float[16];

   private Node mRootNode = new Node();

   private Material mActiveMaterial;
   private static final String SIMPLE_TEXTURED_MATERIAL = SimpleTexturedMaterial.class.getSimpleName();

   private float mTotalTime = 0;
   private float mTPF;
   private static final int FRAME_COUNTER = 100;
   private static final float FPS = 50f;
   private int mCounter;
   private final static long FRAME_TIME = (long) (1000 / FPS);

   /**
    * A raw Callable list filled by enqueue from any thread and drained only by executeCallables on
    * the GL thread.
    */
   private final List<Callable> mCallables = Collections.synchronizedList(new ArrayList<Callable>());
   private boolean mUseVBOs = true;
   private float mViewFrustum = 30;
   private static boolean sSupportNewAnimations = false;

   // Set the background frame color
   private static final float[] mBackgroundColor = new float[]{1.0f, 1.0f, 1.0f, 1.0f};

   public void onSurfaceCreated(GL10 unused, EGLConfig config) {
      Log.v(TAG, "onSurfaceCreated()");
      GLES20.glClearColor(mBackgroundColor[0], mBackgroundColor[1], mBackgroundColor[2], mBackgroundColor[3]);
      OpenGLUtil.checkGlError("glSurfaceCreated ");

      // Initiate OpenGL states
      GLES20.glEnable(GLES20.GL_DEPTH_TEST);
      OpenGLUtil.checkGlError("glSurfaceCreated ");
      GLES20.glDepthFunc(GLES20.GL_LEQUAL);
      OpenGLUtil.checkGlError("glSurfaceCreated ");
      GLES20.glFrontFace(GLES20.GL_CCW);
      OpenGLUtil.checkGlError("glSurfaceCreated ");
      GLES20.glEnable(GLES20.GL_CULL_FACE);
      OpenGLUtil.checkGlError("glSurfaceCreated ");
      GLES20.glCullFace(GLES20.GL_BACK);
      OpenGLUtil.checkGlError("glSurfaceCreated ");

      // Setting the material to null forces the next setActiveMaterial to look up handles again,
      // because handles from the previous GL context no longer apply.
      mActiveMaterial = null;
      mMVPMatrix = new float[16];
      mProjectionMatrix = new float[16];
      mViewMatrix = new float[16];
      mTexCoordHandle = NOT_INIT;
      mPositionHandle = NOT_INIT;
      mNormalHandle = NOT_INIT;
      mMVPMatrixHandle = NOT_INIT;
      mMVMatrixHandle = NOT_INIT;
      mViewMatrixHandle = NOT_INIT;
      mLightPosHandle = NOT_INIT;
      // No null check here, so a listener must be set before the surface is created or this throws
      // NullPointerException.
      mRendererListener.notifyRendererInitialized();
   }

   public void onSurfaceChanged(GL10 unused, int width, int height) {
      Log.v(TAG, "onSurfaceChanged() width: " + width + " height: " + height);
      try {
         GLES20.glViewport(0, 0, width, height);
         OpenGLUtil.checkGlError("glSurfaceChanged ");
         sWidth = width;
         sHeight = height;
         // The frustum value is the vertical field of view in degrees. For a 1080x1920 surface the
         // ratio is 0.5625, with near plane 0.1 and far plane 100.
         Matrix.perspectiveM(mProjectionMatrix, 0, mViewFrustum, getRatio(), 0.1f, 100f);
         OpenGLUtil.checkGlError("glSurfaceChanged ");
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public void onDrawFrame(GL10 unused) {
      final long startTime = System.currentTimeMillis();

      //Straighten the matrices
      GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
      // Eye at (1,0,0) looking at the origin with +Z as up, so the scene is seen along the -X
      // axis.
      Matrix.setLookAtM(mViewMatrix, 0, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f);
      // Holds projection * view only; drawMesh multiplies each mesh's world matrix onto it.
      Matrix.multiplyMM(mMVPMatrix, 0, mProjectionMatrix, 0, mViewMatrix, 0);

      //Update game logic callback
      if (mRendererListener != null) {
         // Receives the previous frame's duration in seconds; on the first frame mTPF is still 0.
         mRendererListener.update(mTPF);
      }

      // Throttle to the target frame time
      final long gLthread = System.currentTimeMillis() - startTime;
      // FRAME_TIME is (long)(1000 / 50f) = 20 ms. If update took 5 ms the thread sleeps 15 ms; if
      // it took 25 ms, sleepTime is negative and no sleep happens.
      final long sleepTime = FRAME_TIME - gLthread;
      if (sleepTime > 0) {
         try {
            Thread.sleep(sleepTime);
         } catch (InterruptedException e) {
            Log.e(TAG, e.getMessage());
         }
      }

      mRootNode.draw(this);

      executeCallables();

      // Measured after the sleep, drawing and callables, so it covers the whole frame and is
      // normally at least 20 ms.
      mTPF = (System.currentTimeMillis() - startTime) / 1000f;
      mTotalTime += mTPF;
      mCounter++;

      // Average FPS
      if (mCounter == FRAME_COUNTER) {
         // Frames divided by accumulated seconds: 100 frames in 2.5 s gives 40 FPS, after which
         // both counters restart.
         final float averageFPS = FRAME_COUNTER / mTotalTime;
         mCounter = 0;
         mTotalTime = 0;
      }
   }

   private void executeCallables() {
      // Locking the list itself matches the lock that Collections.synchronizedList uses, so
      // enqueue() from another thread cannot add while this loop iterates. A callable that throws is skipped, and the
      // list is cleared only after every callable has run.
      synchronized (mCallables) {
         if (!mCallables.isEmpty()) {
            for (int i = 0; i < mCallables.size(); i++) {
               Callable executable = mCallables.get(i);
               try {
                  executable.call();
               } catch (Exception e) {
                  continue;
               }
            }
            mCallables.clear();
         }
      }
   }

   private float getRatio() {
      // Before onSurfaceChanged both sizes are 0, and 0f / 0 gives NaN.
      return (float) sWidth / sHeight;
   }

   /**
    * Draw with an interleaved VBO.
    */
   private void drawWithVBOInterleaved(Mesh meshData) {
      // Pass in the position information
      GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, meshData.getVertexBufferVBO());
      // The interleaved layout holds 8 floats per vertex, so vertex n's texture coordinate starts
      // at byte 32n + 24. Without texture coordinates each vertex is 6 floats (24 bytes).
      if (meshData.isHasTextureCoords()) {
         // todo: Check if the material supports textures before enabling
         GLES20.glVertexAttribPointer(mPositionHandle, COORDS_PER_VERTEX, GLES20.GL_FLOAT, false,
                 INTERLEAVED_STRIDE, 0);

         // Pass in the normal information
         // offset is 3 pos floats times 4 bytes -> 12
         GLES20.glVertexAttribPointer(mNormalHandle, 3, GLES20.GL_FLOAT, false,
                 INTERLEAVED_STRIDE, 12);

         //offset is 3 pos and 3 normal floats times 4 bytes -> 24
         //Pass in tex coords data
         GLES20.glVertexAttribPointer(mTexCoordHandle, 2, GLES20.GL_FLOAT, false,
                 INTERLEAVED_STRIDE, 24);
      } else {
         // stride is 3 pos and 3 normal floats times 4 bytes -> 24
         GLES20.glVertexAttribPointer(mPositionHandle, COORDS_PER_VERTEX, GLES20.GL_FLOAT, false, 24, 0);

         // Pass in the normal information
         GLES20.glVertexAttribPointer(mNormalHandle, 3, GLES20.GL_FLOAT, false,
                 24, 12);
      }

      // Bind to 0 means not using buffers anymore
      GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
      // Attribute pointers keep the buffer bound when they were set, so the array buffer can be
      // unbound before the index buffer is bound for drawing.
      GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, meshData.getIndexBufferVBO());
      GLES20.glDrawElements(GLES20.GL_TRIANGLES, meshData.getNumIndices(),
              GLES20.GL_UNSIGNED_SHORT, 0);
      GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
   }

   /**
    * Draw with VBO.
    */
   private void drawWithVBO(Mesh meshData) {
      // Pass in the position information
      GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, meshData.getVertexBufferVBO());
      // Stride 0 means the positions are tightly packed in their own buffer, separate from normals
      // and texture coordinates.
      GLES20.glVertexAttribPointer(mPositionHandle, COORDS_PER_VERTEX, GLES20.GL_FLOAT, false, 0, 0);

      // Pass in the normal information
      if (!SIMPLE_TEXTURED_MATERIAL.equals(mActiveMaterial.getMaterialName())) {
         GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, meshData.getNormalBufferVBO());
         GLES20.glVertexAttribPointer(mNormalHandle, COORDS_PER_VERTEX, GLES20.GL_FLOAT, false,
                 0, 0);
      }

      // Requires both a texture attribute in the shader (handle not -1) and a texture buffer id on
      // the mesh.
      if (mTexCoordHandle >= 0 && meshData.getTexCoordBufferVBO() > -1) {
         //pass in the texture coordinate information
         GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, meshData.getTexCoordBufferVBO());
         GLES20.glVertexAttribPointer(mTexCoordHandle, 2, GLES20.GL_FLOAT, false, 0, 0);
      }

      // Bind to 0 means not using buffers anymore
      GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
      GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, meshData.getIndexBufferVBO());
      GLES20.glDrawElements(GLES20.GL_TRIANGLES, meshData.getNumIndices(), GLES20.GL_UNSIGNED_SHORT, 0);
      GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
   }

   /**
    * Client-side path: attributes and indices come straight from the mesh's Java buffers on every
    * call instead of from GPU buffer objects.
    */
   private void draw(Mesh meshData) {
      // Pass in the position information
      GLES20.glVertexAttribPointer(mPositionHandle, COORDS_PER_VERTEX, GLES20.GL_FLOAT, false, VERTEX_STRIDE, meshData.getVertexBuffer());

      // Pass in the normal information
      if (!SIMPLE_TEXTURED_MATERIAL.equals(mActiveMaterial.getMaterialName())) {
         GLES20.glVertexAttribPointer(mNormalHandle, COORDS_PER_VERTEX, GLES20.GL_FLOAT, false,
                 VERTEX_STRIDE, meshData.getNormalBuffer());
      }

      if (mTexCoordHandle >= 0 && meshData.getTexCoordBuffer() != null) {
         //pass in the texture coordinate information
         GLES20.glVertexAttribPointer(mTexCoordHandle, 2, GLES20.GL_FLOAT, false,
                 TEX_COORD_STRIDE, meshData.getTexCoordBuffer());
      }

      // Indices are unsigned shorts, so a mesh can address at most 65536 vertices.
      GLES20.glDrawElements(GLES20.GL_TRIANGLES, meshData.getNumIndices(), GLES20.GL_UNSIGNED_SHORT, meshData.getIndexBuffer());
   }

   public void setActiveMaterial(Material material) {
      // Compares references, so activating the same material again skips the handle lookups.
      if (mActiveMaterial != material) {
         mActiveMaterial = material;
         // A program id of -1 marks a material whose shader has not been built yet; initialize
         // must run before its program can be queried.
         if (material.getShaderProgram() == -1) {
            Log.v(TAG, "Initiating shader program for material " + mActiveMaterial.getName());
            mActiveMaterial.initialize();
         }

         mPositionHandle = GLES20.glGetAttribLocation(material.getShaderProgram(), A_POSITION);
         mTexCoordHandle = GLES20.glGetAttribLocation(material.getShaderProgram(), A_TEXCOORD);
         mMVPMatrixHandle = GLES20.glGetUniformLocation(material.getShaderProgram(), U_MVP_MATRIX);

         // For the simple textured material the lighting and normal handles keep their earlier
         // values, which are either NOT_INIT or left over from the previous material.
         if (!SIMPLE_TEXTURED_MATERIAL.equals(mActiveMaterial.getMaterialName())) {
            mMVMatrixHandle = GLES20.glGetUniformLocation(material.getShaderProgram(), U_MV_MATRIX);
            mViewMatrixHandle = GLES20.glGetUniformLocation(material.getShaderProgram(), U_VIEW_MATRIX);
            mLightPosHandle = GLES20.glGetUniformLocation(material.getShaderProgram(), U_LIGHTPOS);
            mNormalHandle = GLES20.glGetAttribLocation(material.getShaderProgram(), A_NORMAL);
         }
      }
   }

   public void drawMesh(Mesh meshData, float[] worldMatrix) {
      // Apply a ModelView Projection transformation
      Matrix.multiplyMM(mTempMatrix, 0, mMVPMatrix, 0, worldMatrix, 0);
      GLES20.glUniformMatrix4fv(mMVPMatrixHandle, 1, false, mTempMatrix, 0);

      if (!SIMPLE_TEXTURED_MATERIAL.equals(mActiveMaterial.getMaterialName())) {
         // View * world goes to the shader's model-view uniform, together with the view matrix on
         // its own.
         Matrix.multiplyMM(mTempMatrix, 0, mViewMatrix, 0, worldMatrix, 0);
         GLES20.glUniformMatrix4fv(mMVMatrixHandle, 1, false, mTempMatrix, 0);
         GLES20.glUniformMatrix4fv(mViewMatrixHandle, 1, false, mViewMatrix, 0);
      }

      // Buffer objects are used only when they are enabled globally and the mesh reports that it
      // has them; otherwise the client-array path draws it.
      if (mUseVBOs && meshData.isHasVBO()) {
         drawWithVBO(meshData);
      } else {
         draw(meshData);
      }
   }

   public void setRootNode(Node rootNode) {
      Log.v(TAG, "setRootNode()");
      mRootNode = rootNode;
   }

   public Node getRootNode() {
      return mRootNode;
   }

   /**
    * The method locks the renderer, while the list's own lock is what keeps the add apart from
    * executeCallables. Callables run after the drawing of the next frame.
    */
   public synchronized void enqueue(Callable run) {
      mCallables.add(run);
   }

   public void setRendererListener(IRendererListener mRendererListener) {
      this.mRendererListener = mRendererListener;
   }

   public void setBackgroundColor(final float aRed, final float aGreen, final float aBlue, final float aAlpha) {
      mBackgroundColor[0] = aRed;
      mBackgroundColor[1] = aGreen;
      mBackgroundColor[2] = aBlue;
      mBackgroundColor[3] = aAlpha;
      // glClearColor affects the surface only when called on the GL thread. The stored values in
      // the static array are applied again on every onSurfaceCreated.
      GLES20.glClearColor(mBackgroundColor[0], mBackgroundColor[1], mBackgroundColor[2], mBackgroundColor[3]);
   }

   public boolean isUseVBOs() {
      return mUseVBOs;
   }

   public void setUseVBOs(boolean useVBOs) {
      Log.v(TAG, "setUseVBOs() " + useVBOs);
      this.mUseVBOs = useVBOs;
   }

   public void setViewFrustum(float frustum) {
      mViewFrustum = frustum;
      // Reuses the current aspect ratio; onSurfaceChanged rebuilds the projection with the new
      // frustum value whenever the surface size changes.
      Matrix.perspectiveM(mProjectionMatrix, 0, mViewFrustum, getRatio(), 0.1f, 100f);
   }

   public static void setSupportNewAnimations(boolean supportNewAnimations) {
      Log.v(TAG, "setSupportNewAnimations() " + supportNewAnimations);
      GLRenderer.sSupportNewAnimations = supportNewAnimations;
   }

   public static boolean supportsNewAnimations() {
      return sSupportNewAnimations;
   }

   public static int getWidth() {
      return sWidth;
   }

   public static int getHeight() {
      return sHeight;
   }
}
