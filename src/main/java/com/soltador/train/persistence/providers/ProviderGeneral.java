/*
 * Holds one public string constant whose value is this package's dotted name.
 */
package com.soltador.train.persistence.providers;

public class ProviderGeneral {
    public static final String PROVIDER = "com.soltador.train.persistence.providers";
}
