/*
 * Compares dotted version strings part by part as integers, returning -1, 0 or 1; when one is a
 * prefix of the other, the longer wins, so "1.2" < "1.2.1".
 */
package com.soltador.utilities;

public class VersionUtil {
    public static int versionCompare(String s1, String s2) {
        String[] vals1 = s1.split("\\.");
        String[] vals2 = s2.split("\\.");
        int i=0;
        while(i<vals1.length&&i<vals2.length&&vals1[i].equals(vals2[i])) {
          i++;
        }
        if (i<vals1.length&&i<vals2.length) {
            return Integer.signum(Integer.valueOf(vals1[i]).compareTo(Integer.valueOf(vals2[i])));
        } else {
            return Integer.signum(vals1.length - vals2.length);
        }
    }
}
