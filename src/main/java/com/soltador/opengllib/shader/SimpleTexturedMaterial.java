package com.soltador.opengllib.shader;

import android.opengl.GLES20;

import com.soltador.opengllib.OpenGLUtil;

/**
 * An unlit material in one colour, without normals: the renderer knows it by name and passes it
 * positions (and texture coordinates) only. Used for flat overlays such as the screen cover.
 */
public class SimpleTexturedMaterial extends AbstractMaterial {

    private static final long serialVersionUID = -2207655542281393376L;

    private static final String A_POSITION = "aPosition";
    private static final String V_COLOR = "vColor";

    private static int sPositionHandle = NOT_INIT;
    private static int sColorHandle = NOT_INIT;

    public SimpleTexturedMaterial() {
        super(SimpleTexturedMaterial.class.getSimpleName());

        vertexShaderCode = "precision highp float;"
                + "uniform mat4 uMVPMatrix;"
                + "attribute vec4 aPosition;"
                + "void main() {"
                + "gl_Position = uMVPMatrix * aPosition;"
                + "}";

        // A uAlpha of exactly 0 discards the fragment, as in AdvancedMaterial.
        fragmentShaderCode = "precision highp float;"
                + "uniform vec4 vColor;"
                + "uniform float uAlpha;"
                + "void main() {"
                + "if (uAlpha == 0.00) {discard;}"
                + "gl_FragColor = vec4(vColor.rgb, vColor.a * uAlpha);"
                + "}";
    }

    @Override
    public void initialize() {
        super.initialize();
        if (!isInitialized()) {
            sPositionHandle = GLES20.glGetAttribLocation(getShaderProgram(), A_POSITION);
            OpenGLUtil.checkGlError("sPositionHandle");
            sColorHandle = GLES20.glGetUniformLocation(getShaderProgram(), V_COLOR);
            OpenGLUtil.checkGlError("sColorHandle");
            setInitialized();
        }
    }

    @Override
    public int draw() {
        super.draw();
        synchronized (this) {
            GLES20.glEnableVertexAttribArray(sPositionHandle);
            GLES20.glUniform4fv(sColorHandle, 1, color, 0);
            // Blending is on below full alpha; afterDraw makes the same test to turn it off.
            if (getAlpha() < 1f || color[3] < 1f) {
                GLES20.glEnable(GLES20.GL_BLEND);
                GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            }
            return sPositionHandle;
        }
    }

    @Override
    public void afterDraw() {
        GLES20.glDisableVertexAttribArray(sPositionHandle);
        if (getAlpha() < 1f || color[3] < 1f) {
            GLES20.glDisable(GLES20.GL_BLEND);
        }
    }

    /**
     * @param color RGBA, each 0 to 1; the array is kept, not copied
     */
    public void setColor(float[] color) {
        this.color = color;
    }

    @Override
    public Material clone() {
        SimpleTexturedMaterial c = new SimpleTexturedMaterial();
        c.setAlpha(getAlpha());
        c.color = color.clone();
        return c;
    }
}
