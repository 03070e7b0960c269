package com.soltador.opengllib.spatial;

import com.soltador.opengllib.renderer.GLRenderer;
import com.soltador.opengllib.shader.Material;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The node is a grouping spatial.  It will contain a collection of children
 * spatials and maintain them.
 */
public class Node extends Spatial
{
  private static final long serialVersionUID = 631666328487668184L;
  private final List<Spatial> children = new ArrayList<>();

  public Node()
  {
  }

  public Node(String name)
  {
    this.name = name;
  }

  /**
   * Acquires a child from this node given its name.
   * If recursive, this method performs a depth-first search of the scene graph
   * rooted at this node and returns the first occurrence of a spatial with the
   * name given, or null if no spatial is found
   *
   * @param name The name of the spatial to look for
   * @return The first spatial with the name specified
   */
  public Spatial getChildNamed(String name, boolean recursive)
  {
    // Depth-first search for a child with the name
    Spatial spat = null;
    for (Spatial child : children)
    {
      // An unnamed child throws as soon as it is reached, even if a match comes later.
      Objects.requireNonNull(child.getName(), "The child is missing a name");
      if (child.getName().equals(name))
      {
        spat = child;
      }
      else if (recursive && child instanceof Node)
      {
        // A child's subtree is searched fully before its later siblings.
        spat = ((Node) child).getChildNamed(name, recursive);
      }
      if (spat != null)
      {
        break; // Search is over
      }
    }
    return spat;
  }

  public List<Spatial> getChildren()
  {
    return children;
  }

  public Spatial getChild(int i)
  {
    return children.get(i);
  }

  public int getChildCount()
  {
    return children != null ? children.size() : 0;
  }

  @Override
  public Node clone()
  {
    return clone(name);
  }

  public Node clone(String newName)
  {
    // The copy keeps the same parent reference but is not added to that parent's children.
    // Children that are neither Geometry nor Node are skipped.
    Node newNode = new Node();
    newNode.setParent(getParent());
    newNode.name = newName;
    newNode.setLocalTransform(getLocalTransform().clone());
    newNode.setLocalRotation(getLocalRotation().clone());
    newNode.setLocalTranslation(getLocalTranslation().clone());

    Geometry g;
    for (int i = 0; i < children.size(); i++)
    {
      if (children.get(i) instanceof Geometry)
      {
        g = ((Geometry) children.get(i)).clone();

        // setLocalTransform derives rotation and translation from the matrix. The two setters
        // after it then overwrite those with the source's exact values.
        g.setLocalTransform(children.get(i).getLocalTransform().clone());
        g.setLocalRotation(children.get(i).getLocalRotation().clone());
        g.setLocalTranslation(children.get(i).getLocalTranslation().clone());
        newNode.attachChild(g);
      }
      else if (children.get(i) instanceof Node)
      {
        // The child's copy is taken off its parent reference first: attachChild would detach it
        // from this node by equality, which removes the original child (same name, same transforms).
        Node child = ((Node) children.get(i)).clone(children.get(i).getName());
        child.setParent(null);
        newNode.attachChild(child);
      }
    }
    return newNode;
  }

  public void attachChild(Spatial child)
  {
    attachChild(child, -1);
  }

  public void attachChildAfter(Spatial child, Spatial after)
  {
    // If after is not a child, indexOf gives -1, so the child goes to the front.
    int idx = children.indexOf(after);
    int current = children.indexOf(child);
    if (current > -1 && current < idx)
    {
      idx--;
    }
    attachChild(child, idx + 1);
  }

  public void attachChild(Spatial child, int index)
  {
    if (child != null)
    {
      // Detaching first keeps a spatial in a single parent's list. When re-attached to this node,
      // the index applies to the list after removal.
      if (child.getParent() != null)
      {
        ((Node) child.getParent()).detachChild(child);
      }

      // A negative index appends; an index past the end throws.
      if (index > -1)
      {
        children.add(index, child);
      }
      else
      {
        children.add(child);
      }

      child.setParent(this);
    }
  }

  public void detachChild(Spatial child)
  {
    children.remove(child);
    child.setParent(null);
  }

  public void detachAll()
  {
    for (Spatial child : children)
    {
      child.setParent(null);
    }
    children.clear();
  }

  /**
   * Draws the visible children of this node, if the node itself is visible.
   */
  @Override
  public void draw(GLRenderer r)
  {
    // Children are drawn in list order. An invisible node hides its whole subtree regardless of
    // the children's own flags.
    synchronized (this)
    {
      if (visible)
      {
        for (Spatial s : children)
        {
          if (s != null && s.visible)
          {
            s.draw(r);
          }
        }
      }
    }
  }

  /**
   * Updates the world transforms for this node and its subtree.
   */
  @Override
  public void updateTransforms()
  {
    // The node's world values must be computed before its children's, because each child reads its
    // parent's world rotation and translation.
    super.updateTransforms();
    for (Spatial s : children)
    {
      s.updateTransforms();
    }
  }

  /**
   * Applies the material to all children of this node.
   */
  @Override
  public Spatial setMaterial(Material material)
  {
    for (Spatial child : children)
    {
      child.setMaterial(material);
    }
    return this;
  }
}
