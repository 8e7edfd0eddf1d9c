package com.ralvavan.dp.connection.exception;

/**
 * Thrown when the application certificate (certificat.aveapp) can't be found or read.
 */
public class CertificateNotFoundException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so code that loads the certificate need not declare it.
     */
    public CertificateNotFoundException(String message) {
        super(message);
    }
}
