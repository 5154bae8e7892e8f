/*
 * Unchecked exception holding only a message, thrown when connection setup cannot initialize its
 * request handler.
 */
package com.esri.wms.client;

import java.io.Serializable;

/**
 * Extending RuntimeException means callers need not declare or catch it.
 */
public class ServiceException extends RuntimeException implements Serializable {

    private static final long serialVersionUID = 1L;

	/**
     * New exception.
     * @param msg
     */
    public ServiceException(String msg) {
        super(msg);
    }

}
