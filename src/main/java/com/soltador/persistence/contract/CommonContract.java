/*
 * Base for table contracts: subclasses supply the CREATE and DROP statements, and concat returns a
 * new array holding first's entries followed by second's.
 */
package com.soltador.persistence.contract;

abstract public class CommonContract {
    public static String[] concat(String[] first, String[] second) {
        int firstLength = first.length;
        int secondLength = second.length;
        String[] result = new String[firstLength + secondLength];
        System.arraycopy(first, 0, result, 0, firstLength);
        System.arraycopy(second, 0, result, firstLength, secondLength);

        return result;
    }

    abstract public String SQL_CREATE();
    abstract public String SQL_DELETE();
}
