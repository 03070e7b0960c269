/*
 * Prints a fresh quaternion, then slerps between two rotations that differ only in their third
 * angle (pi and 3pi/2) and prints the result at t = 0 and t = 0.5.
 */
package com.soltador.opengllib.math;

public class TestSlerp {

    public static void main(String[] args){


        Quaternion a1 = new Quaternion().fromAngles(0f,0f,3.1415927f);

        Quaternion a2 = new Quaternion().fromAngles(0f,0f, 4.712389f);

        Quaternion slerp = new Quaternion();

        System.out.println("Slerp 1 " + slerp);
        slerp.slerp(a1, a2, 0);
        System.out.println("Slerp 2 " + slerp);
        slerp.slerp(a1, a2, 0.5f);
        System.out.println("Slerp 3 " + slerp);
        slerp.slerp(a1, a2, 1f);

    }
}
