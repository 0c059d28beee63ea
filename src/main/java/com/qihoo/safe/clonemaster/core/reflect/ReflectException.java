package com.qihoo.safe.clonemaster.core.reflect;

/** A reflective access that failed. */
public class ReflectException extends RuntimeException {
    public ReflectException(Throwable cause) {
        super(cause);
    }
}
