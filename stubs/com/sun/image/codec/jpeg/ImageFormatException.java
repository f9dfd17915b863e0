/*
 * Stand-in for the JDK-internal JPEG codec that later JDKs dropped: the unchecked error of an
 * image that cannot be encoded.
 */
package com.sun.image.codec.jpeg;

public class ImageFormatException extends RuntimeException {

    public ImageFormatException(String message) {
        super(message);
    }
}
