package com.soltador.opengllib.shader;

import java.io.Serializable;

/**
 * The look of a geometry: a shader program with its uniforms. Materials are saved with the scene,
 * so they are serializable; the GL program itself is built on the GL thread by
 * {@link #initialize()}.
 */
public interface Material extends Serializable {

    /** Builds the shader program and looks up its handles, once per material type. */
    void initialize();

    /**
     * Selects the program and sets the uniforms for the next mesh.
     *
     * @return the position attribute handle, or -1
     */
    int draw();

    /** Undoes what {@link #draw()} enabled. */
    void afterDraw();

    /** Deletes the shader program. */
    void destroy();

    void setName(String name);

    String getName();

    boolean isInitialized();

    /** @return the GL program, or -1 while none is built */
    int getShaderProgram();

    /** @return the key the program caches use, one per material type */
    String getMaterialName();

    Material clone();
}
