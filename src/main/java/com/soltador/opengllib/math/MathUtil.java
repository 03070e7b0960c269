/*
 * Static helpers for 3x3 matrices stored as flat 9-float arrays in groups of three (0-2, 3-5,
 * 6-8). invert3x3 builds an adjugate and scales it through multLocal3x3 by the reciprocal of the
 * determinant3x3 result; the scale and transpose helpers edit the passed array in place.
 */
package com.soltador.opengllib.math;

public class MathUtil {

	/**
	 * Zero gives Infinity and a negative input gives NaN, following Math.sqrt.
	 */
	public static float invSqrt(float x) {
		return (float)(1.0f / Math.sqrt(x));
	}

	public static float[] invert3x3(final float[] mat, final float[] result) {
		final float[] storage = result == null ? new float[9] : result;
		float det = MathUtil.determinant3x3(mat);

		if (Math.abs(det) <= 0f) {
			// singular matrix: hand back a fresh zero matrix instead of throwing
			return new float[9];
		}

		storage[0] = mat[4] * mat[8] - mat[5] * mat[7];
		storage[1] = mat[2] * mat[7] - mat[1] * mat[8];
		storage[2] = mat[1] * mat[5] - mat[2] * mat[4];
		storage[3] = mat[5] * mat[6] - mat[3] * mat[8];
		storage[4] = mat[0] * mat[8] - mat[2] * mat[6];
		storage[5] = mat[2] * mat[3] - mat[0] * mat[5];
		storage[6] = mat[3] * mat[7] - mat[4] * mat[6];
		storage[7] = mat[1] * mat[6] - mat[0] * mat[7];
		storage[8] = mat[0] * mat[4] - mat[1] * mat[3];


		// Dividing the adjugate by det gives the inverse: for diag(2,2,2), det is 8 and the
		// adjugate is diag(4,4,4), so the result is diag(0.5,0.5,0.5).
		multLocal3x3(storage, 1.0f/det);
		return storage;
	}

	public static float determinant3x3(float[] mat){
		// Expands along indices 0-2 with signed cofactors, so the identity gives 1*1 + 0 + 0 = 1.
		final float fCo00 = mat[4]  * mat[8] - mat[5] * mat[7];
		final float fCo10 = mat[5]  * mat[6] - mat[3] * mat[8];
		final float fCo20 = mat[3]  * mat[7] - mat[4] * mat[6];
		return mat[0] * fCo00 + mat[1] * fCo10 + mat[2] * fCo20;
	}

    public static float[] multLocal3x3(float[] mat, float scale) {
        mat[0] = mat[0] * scale;
        mat[1] = mat[1] * scale;
        mat[2] = mat[2] * scale;

        mat[3] = mat[3] * scale;
        mat[4] = mat[4] * scale;
        mat[5] = mat[5] * scale;

        mat[6] = mat[6] * scale;
        mat[7] = mat[7] * scale;
        mat[8] = mat[8] * scale;
        return mat;
    }

	public static float[] transposeMatrix3x3(final float[] mat){
		// Swaps the three off-diagonal pairs; indices 0, 4 and 8 stay put.
		float temp = mat[1];
		mat[1] = mat[3];
		mat[3] = temp;

		temp = mat[2];
		mat[2] = mat[6];
		mat[6] = temp;

		temp = mat[5];
		mat[5] = mat[7];
		mat[7] = temp;
		return mat;
	}


}
