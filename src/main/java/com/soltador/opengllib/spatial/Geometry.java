package com.soltador.opengllib.spatial;

import com.soltador.opengllib.GeometryUtil;
import com.soltador.opengllib.renderer.GLRenderer;
import com.soltador.opengllib.shader.Material;

/**
 * A leaf of the scene graph: a {@link Mesh} drawn with a {@link Material}.
 */
public class Geometry extends Spatial
{
  private static final long serialVersionUID = -7290147725633012406L;

  private Mesh mesh;
  private Material material;

  public Geometry(String name, Mesh mesh, Material material)
  {
    this.name = name;
    this.mesh = mesh;
    this.material = material;
  }

  public Mesh getMesh()
  {
    return mesh;
  }

  public void setMesh(Mesh mesh)
  {
    this.mesh = mesh;
  }

  public Material getMaterial()
  {
    return material;
  }

  @Override
  public Spatial setMaterial(Material material)
  {
    this.material = material;
    return this;
  }

  public int getNumVertices()
  {
    return mesh != null ? mesh.getNumVertices() : 0;
  }

  public int getNumIndices()
  {
    return mesh != null ? mesh.getNumIndices() : 0;
  }

  /**
   * The first draw in a GL context shares an equal cached mesh or uploads this mesh's VBOs.
   */
  @Override
  public void draw(GLRenderer r)
  {
    if (mesh == null || material == null)
    {
      return;
    }
    if (!mesh.isInitiated())
    {
      GeometryUtil.processMeshDuplicates(this);
      if (r.isUseVBOs() && !mesh.isHasVBO())
      {
        GeometryUtil.generateVBO(this, mesh);
      }
      mesh.setInitiated();
    }
    r.setActiveMaterial(material);
    material.draw();
    r.drawMesh(mesh, worldTransform);
    material.afterDraw();
  }

  @Override
  public Geometry clone()
  {
    return clone(false);
  }

  /**
   * A copy with the same name, mesh and local transform, without a parent, visible. (It has no
   * parent because attaching a spatial detaches it from its parent by equality, and a copy with
   * the original's name and parent equals the original.)
   *
   * @param cloneMaterial true gives the copy its own copy of the material, so it can be recoloured
   *                      or faded on its own; false shares the material
   */
  public Geometry clone(boolean cloneMaterial)
  {
    Geometry g = new Geometry(name, mesh, cloneMaterial && material != null ? material.clone() : material);
    g.setLocalRotation(getLocalRotation().clone());
    g.setLocalTranslation(getLocalTranslation().clone());
    return g;
  }

  /**
   * Forgets the GL buffers of every mesh under the node, so a new GL context builds them again on
   * the next draw.
   *
   * @param recursive also go into the child nodes
   */
  public static void cleanup(Node node, boolean recursive)
  {
    for (Spatial child : node.getChildren())
    {
      if (child instanceof Geometry)
      {
        Mesh mesh = ((Geometry) child).getMesh();
        if (mesh != null)
        {
          mesh.resetVBOs();
        }
      }
      else if (recursive && child instanceof Node)
      {
        cleanup((Node) child, true);
      }
    }
  }
}
