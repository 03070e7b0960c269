package com.soltador.common.util;

import android.content.Context;

import com.soltador.opengllib.spatial.Node;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/**
 * Reads and writes a 3D scene: a {@link Node} tree (with its geometries, meshes and materials)
 * in Java serialization. The app reads the scenes from its assets; the writing side made them.
 */
public class SceneSerializer {

    /**
     * @param context not needed for streams; kept for the callers that hand it in
     */
    public SceneSerializer(Context context) {
    }

    /**
     * Reads one scene and closes the stream.
     *
     * @throws java.io.InvalidClassException when the stream was written by other versions of the
     *                                       scene classes
     * @throws ClassNotFoundException        when the stream names a class the app lacks
     * @throws IOException                   when the stream is not a scene or cannot be read
     */
    public Node readScene(InputStream in) throws IOException, ClassNotFoundException {
        try (ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(in))) {
            Object scene = ois.readObject();
            if (!(scene instanceof Node)) {
                throw new IOException("Not a scene: " + (scene == null ? "null" : scene.getClass().getName()));
            }
            return (Node) scene;
        }
    }

    /**
     * Writes the scene and closes the stream.
     */
    public void writeScene(Node scene, OutputStream out) throws IOException {
        try (ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(out))) {
            oos.writeObject(scene);
        }
    }
}
