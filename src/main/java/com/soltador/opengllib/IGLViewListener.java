package com.soltador.opengllib;

/**
 * Told by an {@link AbstractGLSurfaceView} about its renderer and its scene.
 */
public interface IGLViewListener {

    /** Called on the GL thread when a GL surface has been created. */
    void onRendererInitialized();

    /** Called on the thread that set the scene, once the scene is in place. */
    void onSceneLoaded();
}
