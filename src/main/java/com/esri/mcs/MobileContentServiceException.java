package com.esri.mcs;

/**
 * The MobileContentServiceException class.
 *
 */
public class MobileContentServiceException extends RuntimeException {

    private static final long serialVersionUID = 0x1L;

    /**
     * Constructs an instance with the specified detail message.
     *
     * @param msg the detail message.
     */
    public MobileContentServiceException(String msg) {
        super(msg);
    }

    /**
     * Constructs an instance with the specified detail message and nested exception.
     *
     * @param msg the detail message.
     * @param e the nested exception.
     */
    public MobileContentServiceException(String msg, Throwable e) {
        super(msg, e);
    }
}
