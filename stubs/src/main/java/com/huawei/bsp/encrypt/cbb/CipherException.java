/*
 * Stand-in for the maker's CipherException (com.huawei.bsp.encrypt.cbb), which is not served.
 */
package com.huawei.bsp.encrypt.cbb;

/**
 * 加解密异常的替身
 */
public class CipherException extends Exception {
    private static final long serialVersionUID = 1L;

    public CipherException(Throwable cause) {
        super(cause);
    }
}
