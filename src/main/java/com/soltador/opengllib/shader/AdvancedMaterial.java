/*
 * Lit material with an optional diffuse texture and a sphere environment map, built on the
 * shared-program scheme of its base class. The vertex shader moves position, normal and light into
 * eye space and derives sphere-map coordinates from the reflected position. The fragment shader
 * mixes ambient, diffuse and specular light with the texture and environment colours. initialize
 * lets the base class link the program, then stores attribute and uniform locations in static
 * fields shared by all instances. draw binds them with this instance's colour, flags and textures,
 * and afterDraw undoes the per-draw attribute and blend state, so each draw must be followed by
 * afterDraw.
 */
package com.soltador.opengllib.shader;

import android.opengl.GLES20;
import android.util.Log;

import com.soltador.opengllib.OpenGLUtil;

public class AdvancedMaterial extends AbstractMaterial {

    private static final long serialVersionUID = -3511009217530626527L;

    private static final String TAG = AdvancedMaterial.class.getSimpleName();

    private static final String A_POSITION = "aPosition";
    private static final String A_NORMAL = "aNormal";
    private static final String A_TEXCOORD = "aTexCoord";
    private static final String U_LIGHTPOS = "u_LightPos";
    private static final String U_USEENV = "uUseEnvMap";
    private static final String U_SPECULAR = "uSpecularFactor";
    private static final String U_USETEX = "uUseTexturing";
    private static final String V_COLOR = "vColor";
    private static final String S_TEXTURE = "sTexture";
    private static final String S_ENVMAP = "sEnvMap";

    /**
     * One environment texture shared by all instances; draw binds it only when the value is above
     * 0, and destroy resets it to -1.
     */
    private static int mEnvMapRef = -1;

    /**
     * Locations are static because the program is shared per class, so initialize fetches them
     * once.
     */
    private static int sPositionHandle;
    private static int sNormalHandle;
    private static int sColorHandle;
    private static int sTextureHandle;
    private static int sEnvMapHandle;
    private static int sTexCoordHandle;
    private static int sUseTexturingHandle;
    private static int sUseEnvMapHandle;
    private static int sSpecularHandle;

    private boolean mUseEnvMap;
    private int mTextureRef;
    private boolean mUseTexture;
    private float mSpecularFactor = 1f;

    public AdvancedMaterial() {
        super(AdvancedMaterial.class.getSimpleName());

        mUseEnvMap = true;
        mTextureRef = -1;

        // Sphere-map coordinates: r is the position reflected about the normal, m = 2 * length(r +
        // (0,0,1)), and r.xy / m + 0.5 maps into the 0..1 texture range; for r = (0,0,1), m = 4
        // and the coordinate is (0.5, 0.5).
        vertexShaderCode = "" + "precision highp float;" + "precision highp int;"
                + "uniform mat4 uMVPMatrix;" + "uniform mat4 uMVMatrix;"
                + "uniform mat4 uViewMatrix;" + "uniform vec3 u_LightPos;"
                + "uniform int uUseEnvMap;" + "attribute vec4 aPosition;"
                + "attribute vec3 aNormal;" + "attribute vec2 aTexCoord;"
                + "varying vec3 vPosition;" + "varying vec3 vLightPos;"
                + "varying vec3 vNormal;" + "varying vec3 vCameraVector;"
                + "varying vec2 vTexCoord;" + "varying vec2 vEnvCoord;"
                + "void main() {"
                + "vPosition = vec3(uMVMatrix * aPosition);"
                + "vNormal = normalize(vec3(uMVMatrix * vec4(aNormal, 0.0)));" +
                // camera vector toward a fixed point
                "vCameraVector = normalize(vec3(1.0, 0.0, 1.0) - vPosition.xyz);" +
                // Transform our light into eye space
                "vLightPos = vec3(uViewMatrix * vec4(u_LightPos, 0.0));"
                + "vTexCoord = aTexCoord;" +
                // reflect position vector
                "vec3 r = reflect(vPosition, vNormal);" +
                // sphere map scale factor
                "float m = 2.0 * sqrt( r.x*r.x + r.y*r.y + (r.z+1.0)*(r.z+1.0) );" +
                // calculate environment map texture position
                "vEnvCoord = vec2(r.x/m, r.y/m) + 0.5;" + "gl_Position = uMVPMatrix * aPosition;"
                + "}";

        // Fragments whose uAlpha is exactly 0 are discarded. Otherwise the colour is env * 0.1
        // plus 0.9 times (texture * colour * diffuse + colour * 0.1 ambient + specular). Specular
        // raises the half-vector term to the 8th power, multiplies it by uSpecularFactor, and uses
        // a colour brightened by 0.5 and capped at 1.
        fragmentShaderCode = "" + "precision highp float;" + "precision highp int;"
                +
                // tex unit for envmap
                "uniform sampler2D sEnvMap;" +
                // tex unit for main texture
                "uniform sampler2D sTexture;" + "uniform vec4 vColor;" + "uniform float uAlpha;"
                + "uniform int uUseTexturing;" + "uniform int uUseEnvMap;"
                + "uniform float uSpecularFactor;" + "varying vec3 vPosition;"
                + "varying vec3 vLightPos;" + "varying vec3 vNormal;"
                + "varying vec3 vCameraVector;" + "varying vec2 vTexCoord;"
                + "varying vec2 vEnvCoord;" + "void main() {" +
                // Discard fully transparent fragments
                "if(uAlpha == 0.00){" + "discard;" + "} else {" +
                "float distance = length(vLightPos - vPosition);" +
                // Get a lighting direction
                "vec3 lightVector = normalize(vLightPos - vPosition);" +
                // Calculate diffuse light factor
                "float vDiffuseFactor =  max(dot(vNormal, lightVector), 0.0);" +
                // Our base colour depends on the ambient lighting factor
                "float ambientFactor = 0.1;"
                // Half vector between camera and light
                + "vec3 halfAngle = normalize(vCameraVector + lightVector);" +
                // Calculate a specular factor
                "float specularFactor = pow(clamp(dot(vNormal, halfAngle), 0.0, 1.0), 8.0) * uSpecularFactor;"
                + "vec4 specularColor = min(vColor + 0.5, 1.0);" +
                // env map color as base color
                "vec4 envColor = vec4(0.0, 0.0, 0.0, 1.0);"
                + "if(uUseEnvMap == 1){"
                + "   envColor = texture2D(sEnvMap, vEnvCoord) * 0.1;"
                + "}"
                +
                // Texturized color base color
                "vec4 texColor = vec4(1.0, 1.0, 1.0, 1.0);"
                + "if (uUseTexturing == 1){"
                + "  texColor = texture2D(sTexture, vec2(vTexCoord.x, vTexCoord.y));" + "}"
                +
                // Diffuse+Specular+Ambient component mixed with the
                // vertex's color
                "gl_FragColor.rgb = envColor.rgb + "
                + "((texColor.rgb * vColor.rgb * vDiffuseFactor  "
                + "+ vColor.rgb * ambientFactor " + "+ specularColor.rgb * specularFactor) * 0.9) ;"
                +
                // Output alpha is the material alpha times the texture alpha
                "gl_FragColor.a = uAlpha * texColor.a;" +
                "}" + "}";

    }

    @Override
    public void initialize() {
        // The base call must come first so the program exists before locations are queried.
        super.initialize();

        // On the first run this is still false after the base call, because only setInitialized
        // below sets the flag; the base compile and this block therefore run together once per
        // class.
        if (!isInitialized()) {

            Log.v(TAG, "The material is not initialized. Initializing. " + getMaterialName());
            int mShaderProgram = this.getShaderProgram();
            Log.v(AbstractMaterial.class.getSimpleName(), "Shader program: " + mShaderProgram);

            sPositionHandle = GLES20.glGetAttribLocation(this.getShaderProgram(), A_POSITION);
            OpenGLUtil.checkGlError("sPositionHandle");
            sNormalHandle = GLES20.glGetAttribLocation(this.getShaderProgram(), A_NORMAL);
            OpenGLUtil.checkGlError("sNormalHandle");
            sTexCoordHandle = GLES20.glGetAttribLocation(this.getShaderProgram(), A_TEXCOORD);
            OpenGLUtil.checkGlError("sTexCoordHandle");
            sColorHandle = GLES20.glGetUniformLocation(this.getShaderProgram(), V_COLOR);
            OpenGLUtil.checkGlError("sColorHandle");
            sEnvMapHandle = GLES20.glGetUniformLocation(this.getShaderProgram(), S_ENVMAP);
            sTextureHandle = GLES20.glGetUniformLocation(this.getShaderProgram(), S_TEXTURE);
            sUseTexturingHandle = GLES20.glGetUniformLocation(this.getShaderProgram(), U_USETEX);
            sUseEnvMapHandle = GLES20.glGetUniformLocation(this.getShaderProgram(), U_USEENV);
            sSpecularHandle = GLES20.glGetUniformLocation(this.getShaderProgram(), U_SPECULAR);
            OpenGLUtil.checkGlError("sEnvMapHandle");

            // From here on, both this method and the base one skip their work until cleanup clears
            // the flags.
            setInitialized();
        }
    }

    @Override
    public int draw() {
        // Base draw makes the program current and uploads alpha before the uniforms below are set.
        super.draw();
        synchronized (this) {
            GLES20.glEnableVertexAttribArray(sPositionHandle);
            GLES20.glEnableVertexAttribArray(sNormalHandle);
            GLES20.glUniform4fv(sColorHandle, 1, color, 0);
            GLES20.glUniform1f(sSpecularHandle, mSpecularFactor);

            // The environment map uses texture unit 0 and the diffuse texture uses unit 1, so both
            // can be bound at once.
            if (mUseEnvMap && mEnvMapRef > 0) {
                GLES20.glUniform1i(sEnvMapHandle, 0);
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mEnvMapRef);
                GLES20.glUniform1i(sUseEnvMapHandle, 1);
            } else {
                GLES20.glUniform1i(sUseEnvMapHandle, 0);
            }

            // mUseTexture is turned on only by setTexture.
            if (mUseTexture) {
                GLES20.glEnableVertexAttribArray(sTexCoordHandle);
                GLES20.glUniform1i(sTextureHandle, 1);
                GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureRef);
                GLES20.glUniform1i(sUseTexturingHandle, 1);
            } else {
                GLES20.glUniform1i(sUseTexturingHandle, 0);
            }

            // Blending is enabled only for translucent materials; afterDraw disables it under the
            // same test, so alpha must not change between draw and afterDraw or blending stays
            // enabled.
            if (getAlpha() < 1f) {
                GLES20.glEnable(GLES20.GL_BLEND);
                GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            }

            // Returns the position attribute location rather than the base NOT_INIT.
            return sPositionHandle;
        }
    }

    /**
     * Disables what draw enabled; the tex-coord array was enabled only when texturing is on, so it
     * is disabled under the same flag.
     */
    @Override
    public void afterDraw() {
        GLES20.glDisableVertexAttribArray(sPositionHandle);
        GLES20.glDisableVertexAttribArray(sNormalHandle);
        if (mUseTexture) {
            GLES20.glDisableVertexAttribArray(sTexCoordHandle);
        }
        if (getAlpha() < 1f) {
            GLES20.glDisable(GLES20.GL_BLEND);
        }
    }

    @Override
    public Material clone() {
        // The env-map flag and specular factor are copied from this material.
        AdvancedMaterial c = new AdvancedMaterial();
        c.mUseEnvMap = this.mUseEnvMap;
        c.mSpecularFactor = this.mSpecularFactor;
        c.setAlpha(this.getAlpha());
        // The colour array is copied so the clone's colour can change on its own; the texture
        // reference is shared.
        c.color = this.color.clone();
        c.mTextureRef = this.mTextureRef;
        c.mUseTexture = this.mUseTexture;
        return c;
    }

    @Override
    public void destroy() {
        super.destroy();
        // mEnvMapRef is static, so destroying any instance turns the environment map off for all
        // instances until setEnvMap is called again.
        mEnvMapRef = -1;
    }

    /**
     * Stores the caller's array itself, so later edits to that array change this material's
     * colour.
     */
    public void setColor(float[] color) {
        this.color = color;
    }

    public void setTexture(int textureRef) {
        this.mTextureRef = textureRef;
        // Texturing is switched on only when the tex-coord location is not -1 and the reference is
        // above 0; a reference of 0 or less is stored but leaves the flag as it was, so this never
        // turns texturing off.
        if (sTexCoordHandle > -1) {
            if (textureRef > 0) {
                mUseTexture = true;
            }
        }
    }

    /**
     * Static, so it applies to every AdvancedMaterial; draw binds it only when the value is above
     * 0.
     */
    public static void setEnvMap(int textureRef) {
        mEnvMapRef = textureRef;
    }

    public void setUseEnvMap(boolean useEnvMap) {
        this.mUseEnvMap = useEnvMap;
    }

    public int getTexture() {
        return this.mTextureRef;
    }

    public void setSpecularFactor(float specular) {
        this.mSpecularFactor = specular;
    }
}
