package com.soltador.opengllib.shader;

import android.opengl.GLES20;

/**
 * An {@link AdvancedMaterial} without the environment map. With lighting off the surface shows its
 * plain colour (times its texture), the same from every side: for labels, result papers and
 * arrows.
 */
public class NoEnvMaterial extends AdvancedMaterial {

    private static final long serialVersionUID = 2318850307313815591L;

    private static final String U_USE_LIGHTING = "uUseLighting";

    /** Per program, like the handles of AdvancedMaterial. */
    private static int sUseLightingHandle = NOT_INIT;

    private boolean mUseLighting = true;
    private float mSpecular = 1f;

    public NoEnvMaterial() {
        setUseEnvMap(false);
        // Same shader as AdvancedMaterial, with one more uniform that skips the lighting.
        fragmentShaderCode = fragmentShaderCode
                .replace("uniform float uAlpha;", "uniform float uAlpha;uniform int uUseLighting;")
                .replace("gl_FragColor.a = uAlpha * texColor.a;",
                        "if (uUseLighting == 0) {gl_FragColor.rgb = texColor.rgb * vColor.rgb;}"
                                + "gl_FragColor.a = uAlpha * texColor.a;");
    }

    @Override
    public void initialize() {
        boolean wasInitialized = isInitialized();
        super.initialize();
        if (!wasInitialized) {
            sUseLightingHandle = GLES20.glGetUniformLocation(getShaderProgram(), U_USE_LIGHTING);
        }
    }

    @Override
    public int draw() {
        int positionHandle = super.draw();
        GLES20.glUniform1i(sUseLightingHandle, mUseLighting ? 1 : 0);
        return positionHandle;
    }

    public void setUseLighting(boolean useLighting) {
        mUseLighting = useLighting;
    }

    @Override
    public void setSpecularFactor(float specular) {
        super.setSpecularFactor(specular);
        mSpecular = specular;
    }

    /**
     * A copy with its own colour array, so recolouring the copy leaves this one as it is.
     */
    @Override
    public Material clone() {
        NoEnvMaterial c = new NoEnvMaterial();
        c.setAlpha(getAlpha());
        c.color = color.clone();
        c.setTexture(getTexture());
        c.setSpecularFactor(mSpecular);
        c.setUseLighting(mUseLighting);
        return c;
    }
}
