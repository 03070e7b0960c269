package com.soltador.common.helper;

public class StringHelper {

    /**
     * Join an array and insert a separator between all elements.
     *
     * @param values    array to join.
     * @param separator the delimiter string (or character).
     * @return the joined string.
     */
    public static String join(String[] values, String separator) {
        StringBuilder sb = new StringBuilder();
        int count = values.length;
        for(int i = 0; i < count; ++i) {
            // The separator goes before every element but the first, so {"a","b","c"} with ","
            // gives "a,b,c". An empty array gives "".
            if(i > 0) {
                sb.append(separator);
            }
            sb.append(values[i]);
        }
        return sb.toString();
    }
}
