/*
 * Holds a model's geometry in direct, native-order NIO buffers that the array setters build, along
 * with GL buffer handles and flags that callers set. The buffers are transient, so writeObject
 * streams them by hand as count-prefixed arrays in a fixed order: vertices, normals, texture
 * coordinates, indices, then the identifier. readObject reads them back in that same order through
 * the array setters. A static map shares meshes by identifier: cacheMeshConditionally fills it,
 * and getCachedMesh looks up another mesh's identifier in it.
 */
package com.soltador.opengllib.spatial;

import android.util.Log;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.HashMap;

/**
 * A mesh holds the vertex, normal, texture coordinate and index data that a 3D model is composed of,
 * together with the handles of its VBOs once they are created. Meshes can be shared through a
 * static cache keyed by their identifier.
 */
public class Mesh implements Serializable
{
  private static final String TAG = "Mesh";
  private static final String MESH_DEFAULT_MODIFIER = "";

  private static final long serialVersionUID = 4949960005078787920L;

  private String mMeshIdentifier = MESH_DEFAULT_MODIFIER;
  private transient FloatBuffer mVertexBuffer;
  private transient FloatBuffer mNormalBuffer;
  private transient FloatBuffer mTexCoordBuffer;
  private transient ShortBuffer mIndexBuffer;

  private int mNumVertices;
  private int mNumIndices;

  private int mVertexBufferVBO = -1;
  private int mIndexBufferVBO = -1;
  private int mNormalBufferVBO = -1;
  private int mTexCoordBufferVBO = -1;

  private boolean mInitiated = false;
  private boolean mIsVBO = false;
  private boolean mHasTextureCoords;

  private static final int NOT_INIT = -1;

  private static final HashMap<String, Mesh> sMeshCache = new HashMap<>();

  @Override
  public boolean equals(Object obj)
  {
    if (obj == null)
    {
      return false;
    }

    // Vertex and index counts are checked first as a cheap reject; the buffer comparisons after
    // them use NIO equality, which compares only the elements between position and limit. Texture
    // coordinates and the identifier never take part, and hashCode mixes the same three buffers so
    // the two stay consistent.
    if (mNumVertices != ((Mesh) obj).mNumVertices || mNumIndices != ((Mesh) obj).mNumIndices)
    {
      return false;
    }

    if (!mVertexBuffer.equals(((Mesh) obj).mVertexBuffer))
    {
      return false;
    }

    if (!mNormalBuffer.equals(((Mesh) obj).mNormalBuffer))
    {
      return false;
    }

    if (!mIndexBuffer.equals(((Mesh) obj).mIndexBuffer))
    {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode()
  {
    int result = mVertexBuffer.hashCode();
    result = 31 * result + mIndexBuffer.hashCode();
    result = 31 * result + mNormalBuffer.hashCode();
    return result;
  }

  /**
   * Writes the buffer data to an output stream.
   */
  private void writeObject(ObjectOutputStream out) throws IOException
  {
    // This writes the non-transient fields: counts, VBO handles, flags and the identifier. The
    // buffer data follows by hand, and the identifier is written a second time at the end.
    out.defaultWriteObject();
    int i, c;
    // The limit is an element count, not bytes. get(i) is absolute, so the loop does not depend on
    // position; the reset leaves the buffer rewound.
    c = mVertexBuffer.limit();
    ((Buffer) mVertexBuffer).position(0);
    // Each count comes before its elements so readObject can size its array; for example, 4
    // vertices give 12, followed by 12 floats.
    out.writeInt(c);
    for (i = 0; i < c; i++)
    {
      out.writeFloat(mVertexBuffer.get(i));
    }

    c = mNormalBuffer.limit();
    ((Buffer) mNormalBuffer).position(0);
    out.writeInt(c);
    for (i = 0; i < c; i++)
    {
      out.writeFloat(mNormalBuffer.get(i));
    }

    if (mTexCoordBuffer != null)
    {
      c = mTexCoordBuffer.limit();
      ((Buffer) mTexCoordBuffer).position(0);
      out.writeInt(c);

      for (i = 0; i < c; i++)
      {
        out.writeFloat(mTexCoordBuffer.get(i));
      }
    }
    else
    {
      // A zero count stands for absent texture coordinates; readObject skips setTextureCoords when
      // it reads 0.
      out.writeInt(0);
    }

    c = mIndexBuffer.limit();
    ((Buffer) mIndexBuffer).position(0);
    out.writeInt(c);
    for (i = 0; i < c; i++)
    {
      out.writeShort(mIndexBuffer.get(i));
    }

    if (mMeshIdentifier != null)
    {
      // The length is in chars and writeChars emits two bytes per char, matching the readChar loop
      // in readObject.
      out.writeInt(mMeshIdentifier.length());
      out.writeChars(mMeshIdentifier);
    }
    else
    {
      out.writeInt(0);
    }
  }

  /**
   * Reads the buffer data from an input stream.
   */
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
  {
    in.defaultReadObject();
    int i, c;
    c = in.readInt();
    float[] vBuff = new float[c];
    for (i = 0; i < c; i++)
    {
      vBuff[i] = in.readFloat();
    }
    // The setters rebuild direct buffers and recompute mNumVertices and mNumIndices, overriding
    // the values defaultReadObject restored.
    setVertices(vBuff);

    c = in.readInt();
    float[] nBuff = new float[c];
    for (i = 0; i < c; i++)
    {
      nBuff[i] = in.readFloat();
    }
    setNormals(nBuff);

    c = in.readInt();
    float[] tBuff = new float[c];
    for (i = 0; i < c; i++)
    {
      tBuff[i] = in.readFloat();
    }
    if (c > 0)
    {
      setTextureCoords(tBuff);
    }

    c = in.readInt();
    short[] iBuff = new short[c];
    for (i = 0; i < c; i++)
    {
      iBuff[i] = in.readShort();
    }
    setIndices(iBuff);
    // Only the identifier tail is guarded, so a stream that ends right after the indices still
    // loads. The exception is logged and the identifier restored by defaultReadObject is kept.
    try
    {
      c = in.readInt();

      if (c > 0)
      {
        char[] cBuff = new char[c];
        for (i = 0; i < c; i++)
        {
          cBuff[i] = in.readChar();
        }
        mMeshIdentifier = String.valueOf(cBuff);
      }
      else
      {
        Log.v(TAG, "No mesh identifier found.");
        // An empty identifier falls back to the default, which keeps the mesh out of the cache.
        mMeshIdentifier = MESH_DEFAULT_MODIFIER;
      }
    }
    catch (Exception e)
    {
      if (e != null && e.getMessage() != null)
      {
        Log.e(TAG, e.getMessage());
      }
    }
  }

  public void setIdentifier(String id)
  {
    Log.v(TAG, "setIdentifier() " + id);
    if (id == null)
    {
      Log.w(TAG, "Cannot set null identifier");
      return;
    }
    mMeshIdentifier = id;
  }

  public String getMeshIdentifier()
  {
    return mMeshIdentifier;
  }

  public boolean isHasVBO()
  {
    return mIsVBO;
  }

  public boolean isInitiated()
  {
    return mInitiated;
  }

  public void setInitiated()
  {
    mInitiated = true;
  }

  public void setVertices(float[] vertices)
  {
    // Each float takes 4 bytes; for example, 9 floats allocate 36 bytes and give mNumVertices 3.
    // Native order matches what GL reads from a direct buffer.
    ByteBuffer bBuff = ByteBuffer.allocateDirect(vertices.length * 4);
    bBuff.order(ByteOrder.nativeOrder());
    mVertexBuffer = bBuff.asFloatBuffer();
    mVertexBuffer.put(vertices);
    ((Buffer) mVertexBuffer).position(0);
    // This assumes 3 floats per vertex, and integer division drops any leftover: 10 floats give 3
    // vertices.
    mNumVertices = vertices.length / 3;
  }

  public void setNormals(float[] normals)
  {
    ByteBuffer bBuff = ByteBuffer.allocateDirect(normals.length * 4);
    bBuff.order(ByteOrder.nativeOrder());
    mNormalBuffer = bBuff.asFloatBuffer();

    mNormalBuffer.put(normals);
    ((Buffer) mNormalBuffer).position(0);
  }

  public void setIndices(short[] indices)
  {
    // Each short takes 2 bytes, so 6 indices allocate 12 bytes.
    ByteBuffer bBuff = ByteBuffer.allocateDirect(indices.length * 2);
    bBuff.order(ByteOrder.nativeOrder());
    mIndexBuffer = bBuff.asShortBuffer();

    mIndexBuffer.put(indices);
    ((Buffer) mIndexBuffer).position(0);
    mNumIndices = indices.length;
  }

  public void setTextureCoords(float[] coords)
  {
    ByteBuffer bBuff = ByteBuffer.allocateDirect(coords.length * 4);
    bBuff.order(ByteOrder.nativeOrder());
    mTexCoordBuffer = bBuff.asFloatBuffer();

    mTexCoordBuffer.put(coords);
    ((Buffer) mTexCoordBuffer).position(0);
    // Only this method sets the flag; setTexCoordBuffer replaces the buffer without touching it.
    mHasTextureCoords = true;
  }

  public FloatBuffer getVertexBuffer()
  {
    return mVertexBuffer;
  }

  public ShortBuffer getIndexBuffer()
  {
    return mIndexBuffer;
  }

  public FloatBuffer getNormalBuffer()
  {
    return mNormalBuffer;
  }

  public int getNumVertices()
  {
    return mNumVertices;
  }

  public int getNumIndices()
  {
    return mNumIndices;
  }

  /**
   * The raw buffer setters below assign the buffer as given and leave mNumVertices and mNumIndices
   * unchanged.
   */
  public void setVertexBuffer(FloatBuffer vertexBuffer)
  {
    mVertexBuffer = vertexBuffer;
  }

  public void setIndexBuffer(ShortBuffer indexBuffer)
  {
    mIndexBuffer = indexBuffer;
  }

  public void setNormalBuffer(FloatBuffer normalBuffer)
  {
    mNormalBuffer = normalBuffer;
  }

  public FloatBuffer getTexCoordBuffer()
  {
    return mTexCoordBuffer;
  }

  public void setTexCoordBuffer(FloatBuffer tcBuff)
  {
    mTexCoordBuffer = tcBuff;
  }

  /**
   * <code>clone</code> creates a new Mesh object containing the same data as
   * this one.
   *
   * @return the new Mesh
   */
  @Override
  public Mesh clone()
  {
    Mesh newMesh = new Mesh();

    newMesh.mInitiated = mInitiated;
    newMesh.mMeshIdentifier = mMeshIdentifier;

    // duplicate shares the element storage with this mesh but keeps its own position and limit, so
    // a data write through either mesh shows in both.
    newMesh.mVertexBuffer = mVertexBuffer.duplicate();
    newMesh.mIndexBuffer = mIndexBuffer.duplicate();
    newMesh.mNormalBuffer = mNormalBuffer.duplicate();
    newMesh.mTexCoordBuffer = mTexCoordBuffer != null ? mTexCoordBuffer.duplicate() : null;

    newMesh.mNumVertices = mNumVertices;
    newMesh.mNumIndices = mNumIndices;
    newMesh.mHasTextureCoords = mHasTextureCoords;

    newMesh.mIsVBO = mIsVBO;
    // The GL handles are copied, so both meshes refer to the same GL buffer objects.
    newMesh.mVertexBufferVBO = mVertexBufferVBO;
    newMesh.mIndexBufferVBO = mIndexBufferVBO;
    newMesh.mNormalBufferVBO = mNormalBufferVBO;
    newMesh.mTexCoordBufferVBO = mTexCoordBufferVBO;
    return newMesh;
  }

  public int getVertexBufferVBO()
  {
    return mVertexBufferVBO;
  }

  public void setVertexBufferVBO(int vertexBufferVBO)
  {
    mVertexBufferVBO = vertexBufferVBO;
  }

  public int getIndexBufferVBO()
  {
    return mIndexBufferVBO;
  }

  public void setIndexBufferVBO(int indexBufferVBO)
  {
    mIndexBufferVBO = indexBufferVBO;
  }

  public int getNormalBufferVBO()
  {
    return mNormalBufferVBO;
  }

  public void setNormalBufferVBO(int normalBufferVBO)
  {
    mNormalBufferVBO = normalBufferVBO;
  }

  public int getTexCoordBufferVBO()
  {
    return mTexCoordBufferVBO;
  }

  public void setTexCoordBufferVBO(int texCoordBufferVBO)
  {
    mTexCoordBufferVBO = texCoordBufferVBO;
  }

  public void setHasVBO(boolean isVBO)
  {
    mIsVBO = isVBO;
  }

  public boolean isHasTextureCoords()
  {
    return mHasTextureCoords;
  }

  /**
   * Forgets all VBO handles and marks the mesh as not initiated.
   */
  public void resetVBOs()
  {
    // The -1 handles match NOT_INIT and the field defaults, which mean no GL buffer has been
    // assigned.
    mIsVBO = false;
    mInitiated = false;
    mVertexBufferVBO = -1;
    mIndexBufferVBO = -1;
    mNormalBufferVBO = -1;
    mTexCoordBufferVBO = -1;
  }

  public static void clearMeshCache()
  {
    sMeshCache.clear();
  }

  /**
   * Returns the cached mesh with the same identifier as the given mesh, or null.
   */
  public static Mesh getCachedMesh(Mesh mesh)
  {
    if (mesh == null)
    {
      return null;
    }
    // The result can be a different instance that has the same identifier. The only insertion is
    // in cacheMeshConditionally, so a mesh with the default identifier always gets null here.
    return sMeshCache.get(mesh.getMeshIdentifier());
  }

  public static boolean isMeshCached(Mesh mesh)
  {
    if (mesh == null)
    {
      return false;
    }

    return getCachedMesh(mesh) != null;
  }

  /**
   * Caches the mesh under its identifier if it has one.
   */
  public static boolean cacheMeshConditionally(Mesh mesh)
  {
    // put replaces any earlier mesh stored under the same key. A mesh still carrying the default
    // identifier has none, so it is not cached.
    if (mesh != null && mesh.getMeshIdentifier() != null && !MESH_DEFAULT_MODIFIER.equals(mesh.getMeshIdentifier()))
    {
      sMeshCache.put(mesh.getMeshIdentifier(), mesh);
      return true;
    }

    return false;
  }
}
