/*
 * Decodes an image file into a bitmap no larger than the asked width and height, turned upright by
 * its EXIF orientation tag. It reads the file three times: once for the pixel bounds only, once
 * for the EXIF tag, and once for the real decode. The bounds and the tag set a power-of-two sample
 * size, so the decoder does most of the shrinking. A single Matrix then carries the orientation
 * fix and the final scale into one createBitmap copy.
 */
package com.alrator.puddibear.camera

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import java.io.File
import java.io.IOException

/** Decodes a capture into a thumbnail that fits the asked size, turned upright by its EXIF. */
internal object CaptureThumbnailLoader {

    /** Returns null when the file cannot be decoded. */
    fun load(file: File, width: Int, height: Int): Bitmap? {
        // A bounds-only pass allocates no pixels. Zero or negative sizes mean the decoder could
        // not read the header, so the method returns null.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null

        // A missing or unreadable EXIF block falls back to ORIENTATION_NORMAL, so the image is
        // shown as stored rather than failing.
        val orientation = try {
            ExifInterface(file.absolutePath)
                .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        } catch (error: IOException) {
            ExifInterface.ORIENTATION_NORMAL
        }
        // These four orientations turn the image a quarter turn, so the stored width and height
        // swap places once it is upright. For example, a 3000x4000 file tagged ROTATE_90 is
        // 4000x3000 when upright.
        val quarterTurn = orientation == ExifInterface.ORIENTATION_ROTATE_90 ||
            orientation == ExifInterface.ORIENTATION_ROTATE_270 ||
            orientation == ExifInterface.ORIENTATION_TRANSPOSE ||
            orientation == ExifInterface.ORIENTATION_TRANSVERSE
        val uprightWidth = if (quarterTurn) bounds.outHeight else bounds.outWidth
        val uprightHeight = if (quarterTurn) bounds.outWidth else bounds.outHeight

        // The largest power of two that still leaves at least the asked size to scale from.
        var sampleSize = 1
        // Trace for an upright 400x300 image fitted to 100x100: 400/2 and 300/2 are at least 100,
        // so the size becomes 2. At 4, 300/4 gives 75, which is below 100, so the loop stops at 2.
        while (uprightWidth / (sampleSize * 2) >= width && uprightHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2
        }
        val decoded = BitmapFactory.decodeFile(
            file.absolutePath,
            BitmapFactory.Options().apply { inSampleSize = sampleSize }
        ) ?: return null

        val matrix = Matrix()
        // NORMAL and any other value match no branch and leave the matrix as identity. postRotate
        // and postScale run after what is already in the matrix, so each combined case rotates
        // first and then mirrors.
        when (orientation) {
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.postScale(-1f, 1f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.postScale(1f, -1f)
            ExifInterface.ORIENTATION_TRANSPOSE -> { matrix.postRotate(90f); matrix.postScale(-1f, 1f) }
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
            ExifInterface.ORIENTATION_TRANSVERSE -> { matrix.postRotate(270f); matrix.postScale(-1f, 1f) }
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
        }
        val decodedUprightWidth = if (quarterTurn) decoded.height else decoded.width
        val decodedUprightHeight = if (quarterTurn) decoded.width else decoded.height
        // The 1f term stops any upscaling. In the trace above, the 200x150 decode gives min(1,
        // 0.5, 0.67) = 0.5, so the result is 100x75.
        val scale = minOf(
            1f,
            width.toFloat() / decodedUprightWidth,
            height.toFloat() / decodedUprightHeight
        )
        if (scale < 1f) matrix.postScale(scale, scale)
        // An upright image that already fits is returned as decoded, with no copy.
        if (matrix.isIdentity) return decoded
        val upright = Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
        // createBitmap can hand back its source when nothing changes, so the source is recycled
        // only when a new bitmap was made.
        if (upright !== decoded) decoded.recycle()
        return upright
    }
}
