/*
 * Stand-in for the JDK-internal JPEG codec that later JDKs dropped: writes a JPEG of an image to
 * its stream through javax.imageio.
 */
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

public class JPEGImageEncoder {

    private final OutputStream out;

    JPEGImageEncoder(OutputStream out) {
        this.out = out;
    }

    public void encode(BufferedImage bi) throws IOException, ImageFormatException {
        if (!ImageIO.write(bi, "jpg", out))
            throw new ImageFormatException("No JPEG writer for this image");
    }
}
