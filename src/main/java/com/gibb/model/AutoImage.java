package com.gibb.model;

import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.imgcodecs.Imgcodecs;

public final class AutoImage {

    static {
        nu.pattern.OpenCV.loadLocally();
    }

    private AutoImage() {
    }

    /** Decodes image bytes (PNG, JPEG, ...) into a Mat. */
    public static Mat byteToMat(byte[] data) {
        return Imgcodecs.imdecode(new MatOfByte(data), Imgcodecs.IMREAD_UNCHANGED);
    }
}
