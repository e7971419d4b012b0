package com.JalnoVo.Parole.Android.Attach;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import app.hydrate.LazyStream;
import app.hydrate.SeekableSource;
import app.hydrate.Streams;
import app.threads.TaskManager;

import com.JalnoVo.Parole.MediaType;
import com.JalnoVo.Video.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

/** Helpers for making 92x92 thumbnails of attachments.
  * Images are decoded in a reduced sample size to save memory.
  */
public class AttachThumbs {
    /**
     * Shared progress span; createThumbnail sets its limit to a message resource before and after
     * an attempt.
     */
    public static final TaskManager.Span logger= new TaskManager.Span();

    /**
     * Decodes the full image, centre-crops it to 92x92 and re-encodes it at quality 90. Returns
     * null for null or undecodable input, or on any error. Without a format it uses JPEG.
     */
    public static byte[] makeThumbnail(byte[] imageData, Bitmap.CompressFormat cFormat) {
        if (imageData == null) return null;
        try {
            if (cFormat == null) cFormat= Bitmap.CompressFormat.JPEG;
            Bitmap img= BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
            if (img == null) return null;
            Bitmap thumb= ThumbnailUtils.extractThumbnail(img, 92, 92);
            // extractThumbnail may return the input itself, so the source is recycled only when a
            // new bitmap came back.
            if (thumb != img) img.recycle();
            if (thumb == null) return null;
            ByteArrayOutputStream baos= new ByteArrayOutputStream();
            thumb.compress(cFormat, 90, baos);
            thumb.recycle();
            return baos.toByteArray();
        } catch (Exception ex) {
            TaskManager.postUnhandledError(ex);
        } catch (OutOfMemoryError ex) {
            // Requests collection after running out of memory, then reports the error like other
            // failures.
            System.gc();
            TaskManager.postUnhandledError(ex);
        }
        return null;
    }

    /** Get the sample size to contract {@code side} to no lower than thumb size. */
    private static int sampleSizeFor(int side) {
        // Doubles the sample size while half the side, divided by it, is still at least 92. For
        // side 1000: 500, 250 and 125 pass, and 62 stops the loop, giving 8. 1000/8 = 125 stays at
        // or above 92, so the crop never upscales. Sides under 184 give 1.
        int sampleSize= 1;
        int partSize= (side / 2);
        while ((partSize/sampleSize) >= 92) {
            sampleSize<<= 1;
        }
        return sampleSize;
    }

    /** Get the CompressFormat for reencoding a mime type. */
    public static Bitmap.CompressFormat mimeToFormat(String mimeType) {
        if (mimeType == null) return null;
        // PNG keeps lossless sources lossless. GIF and BMP have no compress format of their own,
        // so they map to PNG too.
        if (mimeType.startsWith("image/png")) return Bitmap.CompressFormat.PNG;
        if (mimeType.startsWith("image/gif")) return Bitmap.CompressFormat.PNG;
        if (mimeType.startsWith("image/bmp")) return Bitmap.CompressFormat.PNG;
        return null;  // null lets the thumbnail makers use JPEG
    }


    /** Get the EXIF orientation from a file. Returns 0 for unknown. */
    private static int readExifOrientation(String filePath) {
        try {
            ExifInterface exif= new ExifInterface(filePath);
            // A missing tag yields 0, which applyExifRotation passes through unchanged.
            int ori= exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
            return ori;
        } catch (Exception ex) { }
        return 0;
    }

    /** @return JPEG thumbnail bytes for a video with path fPath. */
    public static byte[] makeVideoThumbnail(String fPath) {
        if (fPath == null) return null;
        try {
            // MICRO_KIND asks the platform for its small square video thumbnail; no 92x92 crop is
            // applied here.
            Bitmap thumb= ThumbnailUtils.createVideoThumbnail(fPath, MediaStore.Images.Thumbnails.MICRO_KIND);
            if (thumb == null) return null;
            ByteArrayOutputStream baos= new ByteArrayOutputStream();
            thumb.compress(Bitmap.CompressFormat.JPEG, 90, baos);
            thumb.recycle();
            return baos.toByteArray();
        } catch (Exception ex) {
            TaskManager.postUnhandledError(ex);
        } catch (OutOfMemoryError ex) {
            System.gc();
            TaskManager.postUnhandledError(ex);
        }
        return null;
    }

    /** Get a 90 degrees rotated image. */
    public static byte[] rotateBytes90(byte[] origBytes) {
        // On every failure the original bytes are returned, so callers always get usable image
        // data back.
        if (origBytes == null) return origBytes;
        BitmapFactory.Options bfOpts= new BitmapFactory.Options();
        bfOpts.inPurgeable= true;
        bfOpts.inInputShareable= true;
        Bitmap imgBitmap= BitmapFactory.decodeByteArray(origBytes, 0, origBytes.length, bfOpts);
        if (imgBitmap == null) return origBytes;
        Matrix mx= new Matrix();
        mx.postRotate(90.0f);
        // Width and height swap through the 90 degree matrix. Filtering is on to smooth the
        // resampled pixels.
        Bitmap newBitmap= Bitmap.createBitmap(imgBitmap, 0, 0, imgBitmap.getWidth(), imgBitmap.getHeight(), mx, true);
        if (newBitmap != imgBitmap) imgBitmap.recycle();
        if (newBitmap == null) return origBytes;
        byte[] resBytes= origBytes;
        try {
            ByteArrayOutputStream baos= new ByteArrayOutputStream();
            // PNG ignores the quality value; it is lossless whatever the source format was.
            newBitmap.compress(Bitmap.CompressFormat.PNG, 90, baos);
            newBitmap.recycle();
            resBytes= baos.toByteArray();
        } catch (Exception ex) { }
        return resBytes;
    }

    /** Get a thumbnail bitmap from a bitmap instance.
      * Will NOT recycle origBitmap.
      */
    public static byte[] makeThumbnailFromBitmap(Bitmap origBitmap,
        Bitmap.CompressFormat cFormat) {
        // The caller keeps ownership of origBitmap; only a newly made thumbnail is recycled.
        if (origBitmap == null) return null;
        if (cFormat == null) cFormat= Bitmap.CompressFormat.JPEG;
        try {
            Bitmap thumb= ThumbnailUtils.extractThumbnail(origBitmap, 92, 92);
            if (thumb == null) return null;
            ByteArrayOutputStream baos= new ByteArrayOutputStream();
            thumb.compress(cFormat, 90, baos);
            // If extractThumbnail returned the input, it belongs to the caller and must stay
            // alive.
            if (thumb != origBitmap) thumb.recycle();
            return baos.toByteArray();
        } catch (Exception ex) {
            TaskManager.postUnhandledError(ex);
        } catch (OutOfMemoryError ex) {
            System.gc();
            TaskManager.postUnhandledError(ex);
        }
        return null;
    }

    /** Create a bitmap off a Drawable for generating thumbnails. */
    public static Bitmap drawableToBitmap(Drawable dr) {
        if (dr == null) return null;
        if (dr instanceof BitmapDrawable) {
            // Returns the drawable's own bitmap, not a copy, so the caller must not recycle it.
            return ((BitmapDrawable)dr).getBitmap();
        }
        // Intrinsic size is used. Drawables without one, such as colour fills, report -1, and
        // yield null.
        if ((dr.getIntrinsicWidth() <= 0) || (dr.getIntrinsicHeight() <= 0)) return null;
        Bitmap bMap= Bitmap.createBitmap(dr.getIntrinsicWidth(), dr.getIntrinsicHeight(),
                                         Bitmap.Config.ARGB_8888);
        Canvas canvas= new Canvas(bMap);
        dr.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        dr.draw(canvas);
        return bMap;
    }

    /** Generate a thumbnail from an Android Drawable. */
    public static byte[] makeThumbnailFromDrawable(Drawable drw,
        Bitmap.CompressFormat cFormat) {
        // A null or unrenderable drawable falls through to a null result from
        // makeThumbnailFromBitmap.
        Bitmap bm= drawableToBitmap(drw);
        return makeThumbnailFromBitmap(bm, cFormat);
    }

    /** Apply an EXIF orientation to a bitmap.
      * @return rotated bitmap (may be different instance than input).
      */
    private static Bitmap applyExifRotation(Bitmap bm, int exifOrientation) {
        // Returns a new bitmap except for normal, unknown or failing cases, where the input itself
        // comes back.
        if (bm == null) return bm;
        try {
            Matrix mx= new Matrix();
            switch (exifOrientation) {
                case ExifInterface.ORIENTATION_NORMAL: return bm;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    mx.postRotate(90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    mx.postRotate(180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    mx.postRotate(270);
                    break;
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    mx.postScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    // Rotating 180 then mirroring horizontally equals a vertical flip.
                    mx.postRotate(180);
                    mx.postScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    // Transpose is a 90 degree turn followed by a horizontal mirror.
                    mx.postRotate(90);
                    mx.postScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    // Transverse is a 270 degree turn followed by a horizontal mirror.
                    mx.postRotate(270);
                    mx.postScale(-1, 1);
                    break;
                default:
                    return bm;
            }
            Bitmap result= Bitmap.createBitmap(bm, 0, 0,
                    bm.getWidth(), bm.getHeight(), mx, false);
            return result;
        } catch (Exception ex) { }
        return bm;
    }

    /** A thumbnail's JPEG bytes and the EXIF orientation of its image (0 when none). */
    public static class ThumbnailResult {
        public final byte[] data;
        public final int rotation;

        public ThumbnailResult(byte[] data, int rotation) {
            this.data = data;
            this.rotation = rotation;
        }

        public ThumbnailResult(byte[] data) {
            this(data, 0);
        }
    }

    /** Decides whether an image of a given size and type gets a thumbnail. */
    public interface SizeChecker {
        /** Check whether this image data is worth making thumbnails of.
          * @return true if a thumbnail should be made.
          */
        boolean check(int width, int height, String mimeType);
    }

    /** Make thumbnail from a file path.
      * File is decoded in reduced sample size to save memory.
      * @param options options used to read the image bounds, or null.
      */
    public static ThumbnailResult decodeThumbnail(String filePath,
        BitmapFactory.Options options) {
        // Orientation is read before decoding; decodeThumbnail returns it so callers can use it
        // without reading the file again.
        if (filePath == null) return null;
        int origOrientation= readExifOrientation(filePath);
        // A caller-supplied options object is reused and gets inJustDecodeBounds set. Afterwards
        // it holds the original size and mime type.
        if (options == null) options= new BitmapFactory.Options();

        // --- peek size of original image -----------
        options.inJustDecodeBounds= true;
        // Bounds-only decode allocates no pixels; it just fills outWidth and outHeight.
        BitmapFactory.decodeFile(filePath, options);
        int origWidth= options.outWidth;
        int origHeight= options.outHeight;
        // Zero or negative sizes mean the file is not a decodable image.
        if ((origWidth <= 0) || (origHeight <= 0)) return null;

        // --- compute sample size -----------
        int sampleSize= Math.min(sampleSizeFor(origWidth), sampleSizeFor(origHeight));

        // --- decode thumbnail in that sample size -----------
        try {
            // A fresh options object is used so the bounds-only flag from the peek does not carry
            // into the real decode.
            BitmapFactory.Options bfOpts= new BitmapFactory.Options();
            bfOpts.inPurgeable= true;
            bfOpts.inInputShareable= true;
            bfOpts.inSampleSize= sampleSize;
            Bitmap img= BitmapFactory.decodeFile(filePath, bfOpts);
            if (img == null) return null;
            Bitmap thumb= ThumbnailUtils.extractThumbnail(img, 92, 92);
            if (thumb != img) img.recycle();
            // Rotation is applied after cropping, so only 92x92 pixels are transformed. A square
            // crop keeps its size at every orientation.
            Bitmap finalThumb= applyExifRotation(thumb, origOrientation);
            if (finalThumb == null) return null;
            ByteArrayOutputStream baos= new ByteArrayOutputStream();
            finalThumb.compress(Bitmap.CompressFormat.JPEG, 90, baos);
            // applyExifRotation may hand back thumb itself; thumb is recycled separately only when
            // a new bitmap came back.
            finalThumb.recycle();
            if (finalThumb != thumb) thumb.recycle();
            return new ThumbnailResult(baos.toByteArray(), origOrientation);
        } catch (Exception ex) {
            TaskManager.postUnhandledError(ex);
        } catch (OutOfMemoryError ex) {
            System.gc();
            TaskManager.postUnhandledError(ex);
        }
        return null;
    }



    /** Very similar to {@link #decodeThumbnail}, except returns a displayable Bitmap. */
    public static Bitmap decodeThumbnailBitmap(String filePath) {
        // Same pipeline as decodeThumbnail, but the caller owns and must recycle the returned
        // bitmap.
        if (filePath == null) return null;
        BitmapFactory.Options options= new BitmapFactory.Options();

        // --- peek size of original image -----------
        options.inJustDecodeBounds= true;
        BitmapFactory.decodeFile(filePath, options);
        int origWidth= options.outWidth;
        int origHeight= options.outHeight;
        if ((origWidth <= 0) || (origHeight <= 0)) return null;

        // --- compute sample size -----------
        int sampleSize= Math.min(sampleSizeFor(origWidth), sampleSizeFor(origHeight));

        // --- decode thumbnail in that sample size -----------
        try {
            BitmapFactory.Options bfOpts= new BitmapFactory.Options();
            bfOpts.inPurgeable= true;
            bfOpts.inInputShareable= true;
            bfOpts.inSampleSize= sampleSize;
            Bitmap img= BitmapFactory.decodeFile(filePath, bfOpts);
            if (img == null) return null;
            Bitmap thumb= ThumbnailUtils.extractThumbnail(img, 92, 92);
            if (thumb != img) img.recycle();
            // EXIF is read after decoding here, unlike decodeThumbnail.
            return applyExifRotation(thumb, readExifOrientation(filePath));
        } catch (Exception ex) {
            TaskManager.postUnhandledError(ex);
        } catch (OutOfMemoryError ex) {
            System.gc();
            TaskManager.postUnhandledError(ex);
        }
        return null;
    }


    /** Make thumbnail from an incoming source stream.
      * Stream is decoded in reduced sample size to save memory.
      */
    public static byte[] makeSourceThumbnail(LazyStream sourceStream,
        Bitmap.CompressFormat cFormat, SizeChecker checker) {
        if (sourceStream == null) return null;

        // --- peek size of original image -----------
        SeekableSource ss= sourceStream.getData();
        InputStream is= new Streams.InputStreamAdapter(ss);
        BitmapFactory.Options options= new BitmapFactory.Options();
        options.inJustDecodeBounds= true;
        BitmapFactory.decodeStream(is, null, options);
        try { is.close(); } catch (Exception ex) { }
        // A true result means skip: the size is unknown or the checker rejected the image.
        if (isAcceptableSize(options.outWidth, options.outHeight,
            options.outMimeType, checker)) return null;

        // --- compute sample size -----------
        int origWidth= options.outWidth;
        int origHeight= options.outHeight;
        int sampleSize= Math.min(sampleSizeFor(origWidth), sampleSizeFor(origHeight));

        // --- decode thumbnail in that sample size -----------
        BitmapFactory.Options bfOpts= new BitmapFactory.Options();
        bfOpts.inPurgeable= true;
        bfOpts.inInputShareable= true;
        bfOpts.inSampleSize= sampleSize;
        // A second getData call provides a fresh stream positioned for the real decode.
        ss= sourceStream.getData();
        is= new Streams.InputStreamAdapter(ss);
        Bitmap img= BitmapFactory.decodeStream(is, null, bfOpts);
        try { is.close(); } catch (Exception ex) { }
        if (img == null) return null;
        // The sampled bitmap is recycled afterwards, since makeThumbnailFromBitmap leaves its
        // input alone.
        byte[] thumbBytes= makeThumbnailFromBitmap(img, cFormat);
        img.recycle();
        return thumbBytes;
    }

    /**
     * Without a checker, every image of known size gets a thumbnail.
     */
    public static byte[] makeSourceThumbnail(LazyStream sourceStream,
        Bitmap.CompressFormat cFormat) {
        return makeSourceThumbnail(sourceStream, cFormat, null);
    }

    /** @return true if no thumbnail should be made. */
    private static boolean isAcceptableSize(int w, int h, String mimeType, SizeChecker checker) {
        // The return value is inverted: true means no thumbnail.
        if ((w <= 0) || (h <= 0)) return true;    // size unknown, skip.
        if (checker == null) return false;        // no checker, always make one.
        boolean goodSize= false;
        try {
            goodSize= checker.check(w, h, mimeType);
        } catch (Throwable ignored) {
            return false;
        }
        return !goodSize;
    }

    public static ThumbnailResult createThumbnail(File imageFile, MediaType mediaType, BitmapFactory.Options options) {
        if (imageFile == null) return null;
        if (mediaType == null) return null;
        // The span shows the create message while work runs; it switches to the no-thumbnail
        // message only if a known type failed.
        logger.setLimit(R.string.anhang_msg_create_thumb);
        ThumbnailResult result= null;
        boolean knownType= true;
        try {
            String filePath= imageFile.getAbsolutePath();
            if (mediaType == MediaType.Image) {
                result= decodeThumbnail(filePath, options);

            } else if (mediaType == MediaType.Video) {
                byte[] videoBytes= makeVideoThumbnail(filePath);
                // Video thumbnails carry no orientation, so the single-argument result is used.
                if (videoBytes != null) result= new ThumbnailResult(videoBytes);
            } else {
                // Other media types quietly return null and leave the progress message untouched.
                knownType= false;
            }
        } catch (Exception ex) { }
        if ((result == null) && knownType) logger.setLimit(R.string.anhang_msg_no_thumb);
        return result;
    }

    /** Get the MIME type out of an image resource's bytes. */
    public static String getMimeType(byte[] resData) {
        if (resData == null) return null;
        BitmapFactory.Options options= new BitmapFactory.Options();
        options.inJustDecodeBounds= true;
        // Only the header is parsed; outMimeType stays null for data BitmapFactory cannot
        // identify.
        BitmapFactory.decodeByteArray(resData, 0, resData.length, options);
        return options.outMimeType;
    }

    /** Map EXIF orientation to a rotation index. */
    public static int exifToRotation(int exifOrientation) {
        // Indices count clockwise quarter turns: 1 = 90, 2 = 180, 3 = 270. Flips and unknown
        // values map to 0.
        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 2;
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 1;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 3;
            default:
                return 0;
        }
    }
}
