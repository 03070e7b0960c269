package com.soltador.opengllib.spatial;

import android.opengl.Matrix;

import com.soltador.opengllib.math.Quaternion;
import com.soltador.opengllib.math.Vector3f;
import com.soltador.opengllib.renderer.GLRenderer;
import com.soltador.opengllib.shader.Material;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A spatial defines the common attributes for things that exist in space.  It
 * maintains a world transform, which is the accumulation of the transforms
 * of this Spatial's parents, and a local transform, which only relates this
 * Spatial's transform to its parent's.
 */
public abstract class Spatial implements Serializable
{
  private static final long serialVersionUID = 8487638723817506751L;

  protected Spatial parent;
  protected boolean visible = true;

  /*
   * Transformation objects
   * used for doing all the spatial calculations
   */
  protected float[] worldTransform = new float[16];
  /**
   * The local transform keeps translation in elements 3, 7 and 11, with element (row, col) at
   * row*4+col.
   */
  private float[] localTransform = new float[16];
  private final float[] inverseTransform = new float[16];
  private final Vector3f localTranslation = new Vector3f();
  private final Vector3f worldTranslation = new Vector3f();
  private Quaternion localRotation = new Quaternion();
  private final Quaternion worldRotation = new Quaternion();

  protected String name;

  public Spatial()
  {
    Matrix.setIdentityM(localTransform, 0);
    Matrix.setIdentityM(worldTransform, 0);
    Matrix.invertM(inverseTransform, 0, worldTransform, 0);
  }

  @Override
  public boolean equals(Object other)
  {
    if (this == other)
    {
      return true;
    }
    if (!(other instanceof Spatial))
    {
      return false;
    }

    Spatial spatial = (Spatial) other;

    if (visible != spatial.visible)
    {
      return false;
    }
    if (!Arrays.equals(localTransform, spatial.localTransform))
    {
      return false;
    }
    if (!Arrays.equals(worldTransform, spatial.worldTransform))
    {
      return false;
    }
    if (!Arrays.equals(inverseTransform, spatial.inverseTransform))
    {
      return false;
    }
    if (localTranslation != null ? !localTranslation.equals(spatial.localTranslation) : spatial.localTranslation != null)
    {
      return false;
    }
    if (worldTranslation != null ? !worldTranslation.equals(spatial.worldTranslation) : spatial.worldTranslation != null)
    {
      return false;
    }
    if (localRotation != null ? !localRotation.equals(spatial.localRotation) : spatial.localRotation != null)
    {
      return false;
    }
    if (worldRotation != null ? !worldRotation.equals(spatial.worldRotation) : spatial.worldRotation != null)
    {
      return false;
    }
    if (name != null ? !name.equals(spatial.name) : spatial.name != null)
    {
      return false;
    }
    // Parent comparison recurses up the tree. Equality and hash include transforms that change on
    // every update, so the hash changes as the spatial moves.
    return parent != null ? parent.equals(spatial.parent) : spatial.parent == null;

  }

  @Override
  public int hashCode()
  {
    int result = Arrays.hashCode(localTransform);
    result = 31 * result + Arrays.hashCode(worldTransform);
    result = 31 * result + Arrays.hashCode(inverseTransform);
    result = 31 * result + (localTranslation != null ? localTranslation.hashCode() : 0);
    result = 31 * result + (worldTranslation != null ? worldTranslation.hashCode() : 0);
    result = 31 * result + (localRotation != null ? localRotation.hashCode() : 0);
    result = 31 * result + (worldRotation != null ? worldRotation.hashCode() : 0);
    result = 31 * result + (name != null ? name.hashCode() : 0);
    result = 31 * result + (visible ? 1 : 0);
    result = 31 * result + (parent != null ? parent.hashCode() : 0);
    return result;
  }

  public abstract void draw(GLRenderer r);

  public String getName()
  {
    return name;
  }

  public Spatial setName(String name)
  {
    this.name = name;
    return this;
  }

  /**
   * Returns the local transform for this Spatial, rebuilt from its local
   * rotation and local translation.
   *
   * @return the local transform for this Spatial
   */
  public float[] getLocalTransform()
  {
    // The internal array is rebuilt from localRotation and localTranslation on every call, so
    // edits made to it are overwritten on the next call.
    localRotation.toRotationMatrix(localTransform);

    localTransform[3] = localTranslation.getX();
    localTransform[7] = localTranslation.getY();
    localTransform[11] = localTranslation.getZ();

    return localTransform;
  }

  /**
   * Sets the local transform for this Spatial and derives the local
   * translation and local rotation from it.
   */
  public Spatial setLocalTransform(float[] localTransform)
  {
    // The caller's array is kept by reference, and later calls to getLocalTransform write into it.
    this.localTransform = localTransform;

    localTranslation.set(localTransform[3], localTransform[7], localTransform[11]);

    /*
     * Now we set the local rotation from the rotation part of the new local transform
     */
    double t, fourD;
    float x, y, z, w;

    // Each branch is built on the largest of trace and diagonal terms, keeping the square root
    // well above zero before dividing. For identity, t = 3, fourD = 4, w = 1 and x = y = z = 0.
    t = localTransform[0] + localTransform[5] + localTransform[10];

    if (t > 0)
    {
      fourD = Math.sqrt(t + 1.0) * 2;
      w = (float) (0.25 * fourD);
      x = (float) ((localTransform[9] - localTransform[6]) / fourD);
      y = (float) ((localTransform[2] - localTransform[8]) / fourD);
      z = (float) ((localTransform[4] - localTransform[1]) / fourD);
    }
    else if ((localTransform[0] > localTransform[5]) & (localTransform[0] > localTransform[10]))
    {
      fourD = Math.sqrt(localTransform[0] + 1.0 - localTransform[5] - localTransform[10]) * 2;
      w = (float) ((localTransform[9] - localTransform[6]) / fourD);
      x = (float) (0.25 * fourD);
      y = (float) ((localTransform[1] + localTransform[4]) / fourD);
      z = (float) ((localTransform[2] + localTransform[8]) / fourD);
    }
    else if (localTransform[5] > localTransform[10])
    {
      fourD = Math.sqrt(localTransform[5] + 1.0 - localTransform[0] - localTransform[10]) * 2;
      w = (float) ((localTransform[2] - localTransform[8]) / fourD);
      x = (float) ((localTransform[1] + localTransform[4]) / fourD);
      y = (float) (0.25 * fourD);
      z = (float) ((localTransform[6] + localTransform[9]) / fourD);
    }
    else
    {
      fourD = Math.sqrt(localTransform[10] + 1.0 - localTransform[0] - localTransform[5]) * 2;
      w = (float) ((localTransform[4] - localTransform[1]) / fourD);
      x = (float) ((localTransform[2] + localTransform[8]) / fourD);
      y = (float) ((localTransform[6] + localTransform[9]) / fourD);
      z = (float) (0.25 * fourD);
    }

    // This swaps in a new object, so references taken from getLocalRotation earlier stop tracking.
    // setLocalRotation copies into the existing object instead.
    localRotation = new Quaternion(x, y, z, w);

    return this;
  }

  /**
   * <code>updateTransforms</code> recalculates the world transformation
   * of this spatial.
   */
  public void updateTransforms()
  {
    /*
     * Find the first parent's transformation properties
     * and apply them on this transformation.
     */
    worldTranslation.set(localTranslation);
    worldRotation.set(localRotation);

    if (parent != null)
    {
      /*
       * Combine the parent's world rotation with this object's local rotation,
       * then rotate the world translation and add the
       * parent's translation
       */
      parent.worldRotation.mult(localRotation, worldRotation);
      // The local offset is rotated into the parent's frame before the parent's position is added.
      // A parent at (5,0,0) rotated 90° about Z turns a child offset of (1,0,0) into (5,1,0).
      parent.worldRotation.multLocal(worldTranslation);
      worldTranslation.addLocal(parent.worldTranslation);
    }
    Matrix.setIdentityM(worldTransform, 0);
    Matrix.translateM(worldTransform, 0, worldTranslation.getX(), worldTranslation.getY(), worldTranslation.getZ());
    // The inversion is done in place for the matrix and undone on the next line. Children read
    // worldRotation afterwards, so the second inverse must stay.
    this.worldRotation.inverseLocal().toRotationMatrix(worldTransform);
    worldRotation.inverseLocal();
  }

  public Quaternion getLocalRotation()
  {
    return localRotation;
  }

  public Spatial setLocalRotation(Quaternion localRotation)
  {
    // Copies the value, so the caller's quaternion stays independent.
    this.localRotation.set(localRotation);
    return this;
  }

  public Vector3f getLocalTranslation()
  {
    return localTranslation;
  }

  public Spatial setLocalTranslation(Vector3f localTranslation)
  {
    this.localTranslation.set(localTranslation);
    return this;
  }

  public Spatial rotate(float xAngle, float yAngle, float zAngle)
  {
    Quaternion quaternion = new Quaternion();
    quaternion.fromAngles(xAngle, yAngle, zAngle);
    this.rotate(quaternion);
    return this;
  }

  /**
   * Rotates this Spatial by the rotation defined by the given
   * <code>Quaternion</code> by multiplying its local rotation
   *
   * @param rot The <code>Quaternion</code> to rotate by
   */
  public Spatial rotate(Quaternion rot)
  {
    localRotation.multLocal(rot);
    // Dispatches to the subclass, so for a Node the whole subtree is refreshed. The parent's world
    // rotation must already be current.
    updateTransforms();
    return this;
  }

  /**
   * Returns true if this spatial is to be included in rendering. By default returns true.
   *
   * @return If this spatial should be visible.
   */
  public boolean isVisible()
  {
    return visible;
  }

  /**
   * Sets the visible state <code>visible</code> for this spatial. This is useful for when certain objects within a
   * normally visible scene graph should be turned off temporarily.
   *
   * @param visible Whether the spatial should be visible. Note setting visible to true does not guarantee it will be
   *                visible, if its parents are not visible.
   */
  public Spatial setVisible(boolean visible)
  {
    this.visible = visible;
    return this;
  }

  /**
   * Applies the material's visual properties to this spatial and all its children.
   *
   * @param material the material to apply.
   */
  public abstract Spatial setMaterial(Material material);

  public Spatial getParent()
  {
    return parent;
  }


  public Spatial setParent(Spatial parent)
  {
    // Only the reference is set; the parent's child list is untouched. attachChild keeps both
    // sides in step.
    this.parent = parent;
    return this;
  }

}
