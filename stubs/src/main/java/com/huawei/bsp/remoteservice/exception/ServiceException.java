/*
 * Stand-in for the maker's ServiceException (com.huawei.bsp.remoteservice.exception),
 * which is not served: only the constructors this project calls.
 */
package com.huawei.bsp.remoteservice.exception;

/**
 * 服务异常的替身
 */
public class ServiceException extends Exception {
    private static final long serialVersionUID = 1L;

    public ServiceException() {
        super();
    }

    public ServiceException(String message) {
        super(message);
    }

    public ServiceException(Throwable cause) {
        super(cause);
    }
}
