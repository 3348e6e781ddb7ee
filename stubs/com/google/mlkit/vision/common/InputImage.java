// Stand-in for ML Kit's InputImage (not served here): holds the bitmap to be read.
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

public final class InputImage {
    private final Bitmap bitmap;

    private InputImage(Bitmap bitmap) { this.bitmap = bitmap; }

    /** Only upright frames are read; the rotation is kept out, as OfferOcr always passes 0. */
    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) { return new InputImage(bitmap); }

    public Bitmap getBitmap() { return bitmap; }
}
