package com.soltador.opengllib.math;

import java.io.Serializable;

/**
 * A rotation as a unit quaternion (x, y, z, w). Angles are in radians; the first angle turns
 * about X, the second about Y (the roll of a measuring unit) and the third about Z.
 */
public class Quaternion implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private float x;
    private float y;
    private float z;
    private float w;

    /** The identity rotation. */
    public Quaternion() {
        w = 1f;
    }

    public Quaternion(float x, float y, float z, float w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }

    public Quaternion set(Quaternion q) {
        x = q.x;
        y = q.y;
        z = q.z;
        w = q.w;
        return this;
    }

    /**
     * Sets this rotation from Euler angles about X, Y and Z, the angles that {@link #toAngles}
     * reads back, and normalizes it.
     */
    public Quaternion fromAngles(float xAngle, float yAngle, float zAngle) {
        float angle = zAngle * 0.5f;
        float sinZ = (float) Math.sin(angle);
        float cosZ = (float) Math.cos(angle);
        angle = yAngle * 0.5f;
        float sinY = (float) Math.sin(angle);
        float cosY = (float) Math.cos(angle);
        angle = xAngle * 0.5f;
        float sinX = (float) Math.sin(angle);
        float cosX = (float) Math.cos(angle);

        float cosYcosZ = cosY * cosZ;
        float sinYsinZ = sinY * sinZ;
        float cosYsinZ = cosY * sinZ;
        float sinYcosZ = sinY * cosZ;

        w = cosYcosZ * cosX - sinYsinZ * sinX;
        x = cosYcosZ * sinX + sinYsinZ * cosX;
        y = sinYcosZ * cosX + cosYsinZ * sinX;
        z = cosYsinZ * cosX - sinYcosZ * sinX;
        return normalizeLocal();
    }

    /**
     * Writes the Euler angles (about X, Y, Z) that fromAngles turns back into this rotation.
     *
     * @param angles an array of 3 to fill, or null for a new one
     */
    public float[] toAngles(float[] angles) {
        if (angles == null) {
            angles = new float[3];
        }
        float sqw = w * w;
        float sqx = x * x;
        float sqy = y * y;
        float sqz = z * z;
        float unit = sqx + sqy + sqz + sqw;
        float test = x * y + z * w;
        if (test > 0.499f * unit) { // singularity at north pole
            angles[1] = 2 * (float) Math.atan2(x, w);
            angles[2] = (float) (Math.PI / 2);
            angles[0] = 0;
        } else if (test < -0.499f * unit) { // singularity at south pole
            angles[1] = -2 * (float) Math.atan2(x, w);
            angles[2] = (float) (-Math.PI / 2);
            angles[0] = 0;
        } else {
            angles[1] = (float) Math.atan2(2 * y * w - 2 * x * z, sqx - sqy - sqz + sqw);
            angles[2] = (float) Math.asin(2 * test / unit);
            angles[0] = (float) Math.atan2(2 * x * w - 2 * y * z, -sqx + sqy - sqz + sqw);
        }
        return angles;
    }

    /**
     * @return the angle about Y, the second angle of {@link #fromAngles}.
     */
    public float getRoll() {
        return toAngles(null)[1];
    }

    private Quaternion normalizeLocal() {
        float n = MathUtil.invSqrt(x * x + y * y + z * z + w * w);
        x *= n;
        y *= n;
        z *= n;
        w *= n;
        return this;
    }

    /**
     * Stores this * q in res (rotation q first, then this) and returns res.
     */
    public Quaternion mult(Quaternion q, Quaternion res) {
        if (res == null) {
            res = new Quaternion();
        }
        float qw = q.w, qx = q.x, qy = q.y, qz = q.z;
        float rx = x * qw + y * qz - z * qy + w * qx;
        float ry = -x * qz + y * qw + z * qx + w * qy;
        float rz = x * qy - y * qx + z * qw + w * qz;
        float rw = -x * qx - y * qy - z * qz + w * qw;
        res.x = rx;
        res.y = ry;
        res.z = rz;
        res.w = rw;
        return res;
    }

    /**
     * Sets this to this * q.
     */
    public Quaternion multLocal(Quaternion q) {
        return mult(q, this);
    }

    /**
     * Rotates v in place by this rotation and returns it.
     */
    public Vector3f multLocal(Vector3f v) {
        float vx = v.getX(), vy = v.getY(), vz = v.getZ();
        float tempX = w * w * vx + 2 * y * w * vz - 2 * z * w * vy + x * x * vx
                + 2 * y * x * vy + 2 * z * x * vz - z * z * vx - y * y * vx;
        float tempY = 2 * x * y * vx + y * y * vy + 2 * z * y * vz + 2 * w * z * vx
                - z * z * vy + w * w * vy - 2 * x * w * vz - x * x * vy;
        float tempZ = 2 * x * z * vx + 2 * y * z * vy + z * z * vz - 2 * w * y * vx
                - y * y * vz + 2 * w * x * vy - x * x * vz + w * w * vz;
        return v.set(tempX, tempY, tempZ);
    }

    /**
     * Turns this rotation into its inverse.
     */
    public Quaternion inverseLocal() {
        float norm = x * x + y * y + z * z + w * w;
        if (norm > 0f) {
            float invNorm = 1f / norm;
            x *= -invNorm;
            y *= -invNorm;
            z *= -invNorm;
            w *= invNorm;
        }
        return this;
    }

    /**
     * Writes this rotation into the upper 3x3 part of a 4x4 matrix stored row by row (element
     * (row, col) at row * 4 + col); the other elements are left as they are.
     */
    public float[] toRotationMatrix(float[] m) {
        float norm = x * x + y * y + z * z + w * w;
        float s = norm == 1f ? 2f : (norm > 0f ? 2f / norm : 0f);

        float xs = x * s, ys = y * s, zs = z * s;
        float xx = x * xs, xy = x * ys, xz = x * zs, xw = w * xs;
        float yy = y * ys, yz = y * zs, yw = w * ys;
        float zz = z * zs, zw = w * zs;

        m[0] = 1 - (yy + zz);
        m[1] = xy - zw;
        m[2] = xz + yw;
        m[4] = xy + zw;
        m[5] = 1 - (xx + zz);
        m[6] = yz - xw;
        m[8] = xz - yw;
        m[9] = yz + xw;
        m[10] = 1 - (xx + yy);
        return m;
    }

    /**
     * Sets this to the spherical interpolation between q1 (t = 0) and q2 (t = 1), along the
     * shorter way round.
     */
    public Quaternion slerp(Quaternion q1, Quaternion q2, float t) {
        if (q1.x == q2.x && q1.y == q2.y && q1.z == q2.z && q1.w == q2.w) {
            return set(q1);
        }
        float q2x = q2.x, q2y = q2.y, q2z = q2.z, q2w = q2.w;
        float result = q1.x * q2x + q1.y * q2y + q1.z * q2z + q1.w * q2w;
        if (result < 0f) {
            q2x = -q2x;
            q2y = -q2y;
            q2z = -q2z;
            q2w = -q2w;
            result = -result;
        }
        float scale0 = 1 - t;
        float scale1 = t;
        if ((1 - result) > 0.1f) {
            float theta = (float) Math.acos(result);
            float invSinTheta = 1f / (float) Math.sin(theta);
            scale0 = (float) Math.sin((1 - t) * theta) * invSinTheta;
            scale1 = (float) Math.sin(t * theta) * invSinTheta;
        }
        x = scale0 * q1.x + scale1 * q2x;
        y = scale0 * q1.y + scale1 * q2y;
        z = scale0 * q1.z + scale1 * q2z;
        w = scale0 * q1.w + scale1 * q2w;
        return this;
    }

    @Override
    public Quaternion clone() {
        return new Quaternion(x, y, z, w);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Quaternion)) {
            return false;
        }
        Quaternion other = (Quaternion) o;
        return Float.compare(x, other.x) == 0 && Float.compare(y, other.y) == 0
                && Float.compare(z, other.z) == 0 && Float.compare(w, other.w) == 0;
    }

    @Override
    public int hashCode() {
        int result = Float.floatToIntBits(x);
        result = 31 * result + Float.floatToIntBits(y);
        result = 31 * result + Float.floatToIntBits(z);
        result = 31 * result + Float.floatToIntBits(w);
        return result;
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ", " + z + ", " + w + ")";
    }
}
