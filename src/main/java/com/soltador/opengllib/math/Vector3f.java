package com.soltador.opengllib.math;

import java.io.Serializable;

/**
 * A vector of three floats: a position or offset in the scene.
 */
public class Vector3f implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private float x;
    private float y;
    private float z;

    public Vector3f() {
    }

    public Vector3f(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getZ() {
        return z;
    }

    public Vector3f set(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
        return this;
    }

    public Vector3f set(Vector3f vec) {
        return set(vec.x, vec.y, vec.z);
    }

    /**
     * @return a new vector, the sum of this and vec; this vector is unchanged.
     */
    public Vector3f add(Vector3f vec) {
        return new Vector3f(x + vec.x, y + vec.y, z + vec.z);
    }

    /**
     * @return a new vector, this one moved by (addX, addY, addZ); this vector is unchanged.
     */
    public Vector3f add(float addX, float addY, float addZ) {
        return new Vector3f(x + addX, y + addY, z + addZ);
    }

    /**
     * Adds vec to this vector.
     */
    public Vector3f addLocal(Vector3f vec) {
        x += vec.x;
        y += vec.y;
        z += vec.z;
        return this;
    }

    /**
     * Moves this vector toward finalVec: 0 keeps it, 1 makes it finalVec.
     */
    public Vector3f interpolate(Vector3f finalVec, float changeAmount) {
        x = (1 - changeAmount) * x + changeAmount * finalVec.x;
        y = (1 - changeAmount) * y + changeAmount * finalVec.y;
        z = (1 - changeAmount) * z + changeAmount * finalVec.z;
        return this;
    }

    @Override
    public Vector3f clone() {
        return new Vector3f(x, y, z);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Vector3f)) {
            return false;
        }
        Vector3f other = (Vector3f) o;
        return Float.compare(x, other.x) == 0 && Float.compare(y, other.y) == 0
                && Float.compare(z, other.z) == 0;
    }

    @Override
    public int hashCode() {
        int result = Float.floatToIntBits(x);
        result = 31 * result + Float.floatToIntBits(y);
        result = 31 * result + Float.floatToIntBits(z);
        return result;
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ", " + z + ")";
    }
}
