package com.soltador.opengllib.renderer;

/**
 * Told by the {@link GLRenderer} on the GL thread.
 */
public interface IRendererListener {

    /** A new GL surface (and context) has been created. */
    void notifyRendererInitialized();

    /**
     * Called once per frame before the scene is drawn.
     *
     * @param tpf seconds the previous frame took
     */
    void update(float tpf);
}
