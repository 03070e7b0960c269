/*
 * Base for GL shader materials whose compiled program, uAlpha uniform location and initialized
 * flag are cached in static maps keyed by the material name, which is the concrete class's simple
 * name, so every instance of one class shares a single program. initialize compiles and links the
 * subclass's vertex and fragment sources once per name. draw makes that program current and
 * uploads this instance's alpha. cleanup empties all three maps so the next initialize builds them
 * again, and the transient color array is written and read by hand during serialization.
 */
package com.soltador.opengllib.shader;

import android.opengl.GLES20;
import android.util.Log;

import com.soltador.opengllib.OpenGLUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

public abstract class AbstractMaterial implements Material {

    private static final String TAG = AbstractMaterial.class.getSimpleName();

    protected static final int NOT_INIT = -1;

    public static final String U_ALPHA = "uAlpha";

    // Used to store alpha handles per material type.
    private static final HashMap<String, Integer> sAlphaHandleHash = new HashMap<String, Integer>();

    private static final long serialVersionUID = -5586281938968742549L;

    private String name;

    protected String vertexShaderCode;
    protected String fragmentShaderCode;

    protected transient float[] color = {1f, 1f, 1f, 1f};

    private float alpha = 1f;

    /**
     * Key used for all three static maps.
     */
    private String mMaterialName = this.getClass().getSimpleName();

    // Used to store shader programs per material type.
    private static final HashMap<String, Integer> sProgramHash = new HashMap<String, Integer>();

    // Used to store the initialization status of materials.
    private static final HashMap<String, Boolean> sInitializedHash = new HashMap<String, Boolean>();

    public AbstractMaterial(String materialName) {}

    @Override
    public void destroy() {
        GLES20.glDeleteProgram(getShaderProgram());
    }

    @Override
    public void initialize() {

        Log.v(TAG, "initialize() " + getMaterialName());
        // Builds nothing once the flag is set; this method never sets the flag itself, so
        // subclasses call setInitialized after their own setup.
        if (!isInitialized()) {
            int vertexShader = OpenGLUtil.loadShader(GLES20.GL_VERTEX_SHADER, vertexShaderCode);
            OpenGLUtil.checkGlError("load vertex shader" + vertexShader);
            int fragmentShader = OpenGLUtil.loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode);
            OpenGLUtil.checkGlError("load frag shader" + fragmentShader);
            int mShaderProgram = GLES20.glCreateProgram();
            OpenGLUtil.checkGlError("create program " + mShaderProgram);
            Log.v(TAG, "Initializing material with program: " + mShaderProgram);
            GLES20.glAttachShader(mShaderProgram, vertexShader);
            OpenGLUtil.checkGlError("attach vert shader");
            GLES20.glAttachShader(mShaderProgram, fragmentShader);
            OpenGLUtil.checkGlError("attach frag shader");
            GLES20.glLinkProgram(mShaderProgram);
            OpenGLUtil.checkGlError("glLinkProgram");
            // Deleting after linking only flags the shaders; GL frees them when the program itself
            // is deleted.
            GLES20.glDeleteShader(vertexShader);
            GLES20.glDeleteShader(fragmentShader);

            sProgramHash.put(getMaterialName(), mShaderProgram);

            // Looked up after the put above, because getShaderProgram reads the program from the
            // map.
            sAlphaHandleHash.put(getMaterialName(), GLES20.glGetUniformLocation(getShaderProgram(), U_ALPHA));
        }
    }

    @Override
    public int draw() {
        // Returns NOT_INIT; subclasses add their own state and return a handle of their own.
        synchronized (this) {
            GLES20.glUseProgram(getShaderProgram());
            GLES20.glUniform1f(getAlphaHandle(), alpha);
            return NOT_INIT;
        }
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isInitialized() {
        // A name with no entry counts as not initialized.
        if (sInitializedHash.get(getMaterialName()) == null) {
            return false;
        }
        return sInitializedHash.get(getMaterialName());
    }

    private int getAlphaHandle() {
        return sAlphaHandleHash.get(getMaterialName());
    }

    /**
     * color is transient, so its four components are written after the default fields; readObject
     * must read them in the same order.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.defaultWriteObject();
        oos.writeFloat(this.color[0]);
        oos.writeFloat(this.color[1]);
        oos.writeFloat(this.color[2]);
        oos.writeFloat(this.color[3]);
    }

    /**
     * A fresh array is allocated because transient fields are not restored by defaultReadObject.
     */
    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        ois.defaultReadObject();
        this.color = new float[4];
        this.color[0] = ois.readFloat();
        this.color[1] = ois.readFloat();
        this.color[2] = ois.readFloat();
        this.color[3] = ois.readFloat();
    }

    /**
     * Only the first call for a name stores true; the entry stays until cleanup.
     */
    public void setInitialized() {
        if (sInitializedHash.get(getMaterialName()) == null) {
            sInitializedHash.put(getMaterialName(), true);
        }
    }

    @Override
    public int getShaderProgram() {
        // NOT_INIT (-1) means no program has been linked for this name yet.
        if (sProgramHash != null && sProgramHash.get(getMaterialName()) != null) {
            return sProgramHash.get(getMaterialName());
        }
        return NOT_INIT;
    }

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    @Override
    public String getMaterialName() {
        if (mMaterialName == null) {
            mMaterialName = this.getClass().getSimpleName();
        }
        return mMaterialName;
    }

    @Override
    public Material clone() {
        return null;
    }

    /**
     * Clears cached programs, alpha locations and flags for every material class; it does not
     * delete the GL programs themselves.
     */
    public static void cleanup() {
        Log.v(TAG, "clearPrograms()");
        sProgramHash.clear();
        sAlphaHandleHash.clear();
        sInitializedHash.clear();
    }
}
