package com.soltador.opengllib.spatial;

import com.soltador.opengllib.shader.SimpleTexturedMaterial;

/**
 * A flat square, four units wide, with a {@link SimpleTexturedMaterial}: placed between the camera
 * and the scene it covers the whole view until it is faded out. The square lies in the X-Z plane
 * and faces +Y, so turning it a quarter turn about Z makes it face the camera on the X axis.
 */
public class ScreenCover extends Geometry
{
  private static final long serialVersionUID = 1473702954373185924L;

  private static final float HALF_SIZE = 2f;

  public ScreenCover()
  {
    super("ScreenCover", createMesh(), new SimpleTexturedMaterial());
  }

  private static Mesh createMesh()
  {
    Mesh mesh = new Mesh();
    mesh.setVertices(new float[]{
        -HALF_SIZE, 0f, -HALF_SIZE,
        -HALF_SIZE, 0f, HALF_SIZE,
        HALF_SIZE, 0f, HALF_SIZE,
        HALF_SIZE, 0f, -HALF_SIZE});
    mesh.setNormals(new float[]{0f, 1f, 0f, 0f, 1f, 0f, 0f, 1f, 0f, 0f, 1f, 0f});
    // Counter-clockwise seen from +Y, the front face for the renderer.
    mesh.setIndices(new short[]{0, 1, 2, 0, 2, 3});
    mesh.setIdentifier("ScreenCover");
    return mesh;
  }
}
