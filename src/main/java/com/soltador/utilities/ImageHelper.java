package com.soltador.utilities;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's image files and bitmaps. Images are kept as files in the app's private files folder
 * under generated names; the database holds the names, and generateFullPath turns a name into the
 * file's path.
 */
public final class ImageHelper {

    private static final String TAG = ImageHelper.class.getSimpleName();

    /** Sizes (the longest side, in pixels) that images are scaled to. */
    private static final int REPORT_SIZE = 1024;
    private static final int THUMBNAIL_SIZE = 256;
    private static final int LOGO_SIZE = 512;
    private static final int MEASUREMENT_MINI_SIZE = 320;
    private static final int JPEG_QUALITY = 90;

    private static int sCounter;

    private ImageHelper() {
    }

    public static int getReportSize() {
        return REPORT_SIZE;
    }

    public static int getThumbnailSize() {
        return THUMBNAIL_SIZE;
    }

    public static int getLogoSize() {
        return LOGO_SIZE;
    }

    public static int getMeasurementMiniSize() {
        return MEASUREMENT_MINI_SIZE;
    }

    /** A new, unique file name for an image: IMG_yyyyMMdd_HHmmss_SSS_n.jpg. */
    public static synchronized String generateFilename() {
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        return "IMG_" + stamp + "_" + (sCounter++) + ".jpg";
    }

    /**
     * The path of the image file of that name in the app's files folder. A path that is already
     * absolute is given back as it is; null stays null.
     */
    public static String generateFullPath(Context context, String filename) {
        if (filename == null) {
            return null;
        }
        if (filename.startsWith(File.separator)) {
            return filename;
        }
        return new File(context.getFilesDir(), filename).getPath();
    }

    /**
     * Writes the bitmap to the file: PNG when the name ends in .png, else JPEG. Returns whether it
     * was written.
     */
    public static boolean storeImage(Bitmap bitmap, String filePath) {
        if (bitmap == null || filePath == null) {
            return false;
        }
        File file = new File(filePath);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        Bitmap.CompressFormat format = filePath.toLowerCase(Locale.US).endsWith(".png")
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            return bitmap.compress(format, JPEG_QUALITY, out);
        } catch (IOException e) {
            Log.e(TAG, "Unable to store " + filePath + ": " + e);
            return false;
        } finally {
            closeQuietly(out);
        }
    }

    /** The image in the file, or null when there is none or it can't be read. */
    public static Bitmap readBitmap(String filePath) {
        if (filePath == null || !new File(filePath).isFile()) {
            return null;
        }
        return BitmapFactory.decodeFile(filePath);
    }

    /**
     * The bitmap scaled, keeping its proportions, so that its longest side is size pixels. Null
     * stays null.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int size) {
        if (bitmap == null || size <= 0) {
            return bitmap;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width <= 0 || height <= 0) {
            return bitmap;
        }
        float scale = (float) size / Math.max(width, height);
        int newWidth = Math.max(1, Math.round(width * scale));
        int newHeight = Math.max(1, Math.round(height * scale));
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }

    /** Decodes the image bytes, keeping every sampleSize-th pixel; null for no bytes. */
    public static Bitmap getSubSampledImage(byte[] data, int sampleSize) {
        if (data == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = Math.max(1, sampleSize);
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    /** Decodes the image bytes; null for no bytes. */
    public static Bitmap getImage(byte[] data) {
        return getSubSampledImage(data, 1);
    }

    /** The bitmap as PNG bytes; null stays null. */
    public static byte[] getBytes(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    /**
     * What the view shows, drawn at its laid-out size into a new bitmap. A view not laid out yet
     * (the report pages, just added) is first measured at its own size and laid out.
     */
    public static Bitmap getBitmapFromView(View view) {
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            view.measure(unspecified, unspecified);
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        int width = Math.max(1, view.getWidth());
        int height = Math.max(1, view.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        if (view.getBackground() == null) {
            canvas.drawColor(Color.WHITE);
        }
        view.draw(canvas);
        return bitmap;
    }

    /**
     * The bitmap turned upright after the EXIF orientation of the photo file it was decoded from.
     * A photo without that tag comes back as it is.
     */
    public static Bitmap getRotatedBitmap(String filePath, Bitmap bitmap) {
        if (bitmap == null || filePath == null) {
            return bitmap;
        }
        int degrees;
        try {
            int orientation = new ExifInterface(filePath).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degrees = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degrees = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degrees = 270;
                    break;
                default:
                    degrees = 0;
                    break;
            }
        } catch (IOException e) {
            Log.w(TAG, "No EXIF data in " + filePath + ": " + e);
            degrees = 0;
        }
        if (degrees == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * The file path behind a picked image's uri: the path of a file uri, the media store's DATA
     * column for a content uri; null when none is known.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                if (column >= 0) {
                    return cursor.getString(column);
                }
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "Unable to resolve " + uri + ": " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Copies the image of that name to a new file and gives back the new name.
     *
     * @throws FileNotFoundException when there is no such image file.
     */
    public static String cloneImageFile(Context context, String filename) throws FileNotFoundException {
        String newName = generateFilename();
        InputStream in = new FileInputStream(generateFullPath(context, filename));
        OutputStream out = null;
        try {
            out = new FileOutputStream(generateFullPath(context, newName));
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            Log.e(TAG, "Unable to copy " + filename + ": " + e);
            throw new FileNotFoundException(e.toString());
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
        return newName;
    }

    /**
     * Paints the grey background of a rendered result white, in place: every pixel whose red,
     * green and blue are nearly equal and between dark and white. The bitmap must be mutable.
     */
    public static void replaceGreyWithWhite(Bitmap bitmap) {
        if (bitmap == null || !bitmap.isMutable()) {
            return;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            int r = Color.red(pixels[i]);
            int g = Color.green(pixels[i]);
            int b = Color.blue(pixels[i]);
            int max = Math.max(r, Math.max(g, b));
            int min = Math.min(r, Math.min(g, b));
            if (max - min <= 8 && min >= 0x60) {
                pixels[i] = Color.WHITE;
            }
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    /** The bitmap cut to the box around everything that is not white; all white stays as it is. */
    public static Bitmap cropResultImage(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int left = width, top = height, right = -1, bottom = -1;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if ((pixels[y * width + x] | 0xFF000000) != Color.WHITE) {
                    if (x < left) left = x;
                    if (x > right) right = x;
                    if (y < top) top = y;
                    if (y > bottom) bottom = y;
                }
            }
        }
        if (right < left || bottom < top) {
            return bitmap;
        }
        return Bitmap.createBitmap(bitmap, left, top, right - left + 1, bottom - top + 1);
    }

    public static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
                // nothing to do
            }
        }
    }
}
