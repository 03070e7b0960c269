/*
 * Unchecked exception that carries only a message string.
 */
package com.soltador.common.service.state;

public class UnexpectedMethodCallException extends RuntimeException {
    public UnexpectedMethodCallException(String msg){
        super(msg);
    }
}
