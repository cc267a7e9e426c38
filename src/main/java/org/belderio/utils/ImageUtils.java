/*
 * Bitmap helpers: dp-to-pixel rounding, turning any drawable into a bitmap and scaling it, and
 * writing pictures or videos to files. Saves to a public folder create the folder if needed, write
 * through one shared writeBitmap or a copy loop, and then pass the file to the media scanner. Temp
 * pictures are written under a fixed prefix in the JVM temp directory. Failures are reported as
 * false, with the exception printed.
 */
package org.belderio.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ImageUtils {

    /**
     * Prefix of the temp picture files; the index of each picture is appended to it.
     */
    private static final String TEMP_PICTURE_PREFIX = "playback_picture_";

    public static int dp2px(Context context, float dp) {
        // Adding 0.5 before truncation rounds to the nearest pixel: 10 dp at density 1.5 gives
        // 15.5, so 15 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * The current time as a file name, e.g. "20240131_235959_123".
     */
    public static String getNow() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        // A BitmapDrawable's own bitmap is returned as is.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null)
            return ((BitmapDrawable) drawable).getBitmap();
        // Drawables with no intrinsic size report -1; Math.max turns that into a 1x1 bitmap.
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Returns the drawable scaled to widthDp x heightDp.
     */
    public static Drawable resize(Context context, Drawable drawable, int widthDp, int heightDp) {
        Bitmap bitmap = drawableToBitmap(drawable);
        // Both target sizes go through dp2px, so the result has the same physical size on any
        // screen density.
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, dp2px(context, widthDp), dp2px(context, heightDp), true);
        return new BitmapDrawable(context.getResources(), scaled);
    }

    /**
     * The temp picture files are this path plus the picture's name; they live in the app's temp
     * (cache) directory.
     */
    public static String getBitmapFileTempPath() {
        // The file name is appended directly to this path, for example prefix plus "3.jpg".
        return new File(System.getProperty("java.io.tmpdir"), TEMP_PICTURE_PREFIX).getPath();
    }

    public static boolean saveBitmapToFileTemp(Context context, String name, Bitmap bitmap,
                                               Bitmap.CompressFormat format, int quality) {
        // The name is appended with no separator, giving a file next to the prefix in the temp
        // directory.
        return writeBitmap(new File(getBitmapFileTempPath() + name), bitmap, format, quality);
    }

    /**
     * Saves the bitmap as dest/fileName and lets the media scanner add it to the gallery.
     */
    public static boolean saveBitmapToFile(Context context, File dest, String fileName, Bitmap bitmap,
                                           Bitmap.CompressFormat format, int quality) {
        // Fails when there is no bitmap, or when the folder is missing and cannot be created.
        if (bitmap == null || (!dest.exists() && !dest.mkdirs()))
            return false;
        File file = new File(dest, fileName);
        if (!writeBitmap(file, bitmap, format, quality))
            return false;
        // The scan runs asynchronously with no callback, so true is returned before the gallery is
        // updated.
        MediaScannerConnection.scanFile(context, new String[] { file.getAbsolutePath() }, null, null);
        return true;
    }

    /**
     * Copies the video at the source URI (a file path or a content URI) to dest/fileName and lets
     * the media scanner add it to the gallery.
     */
    public static boolean saveVideoToFile(Context context, File dest, String fileName, Uri source) {
        if (!dest.exists() && !dest.mkdirs())
            return false;
        File file = new File(dest, fileName);
        InputStream in = null;
        OutputStream out = null;
        try {
            // A URI with no scheme or a file scheme is read as a plain path; any other scheme goes
            // through the ContentResolver.
            if (source.getScheme() == null || "file".equals(source.getScheme()))
                in = new FileInputStream(source.getPath());
            else
                in = context.getContentResolver().openInputStream(source);
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            // On a read or write error, false is returned and no scan is started.
            e.printStackTrace();
            return false;
        } finally {
            // Both streams are closed even after an error; close accepts null for a stream that
            // was never opened.
            close(in);
            close(out);
        }
        MediaScannerConnection.scanFile(context, new String[] { file.getAbsolutePath() }, null, null);
        return true;
    }

    private static boolean writeBitmap(File file, Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // The result is the compress outcome, so an encoding failure is also reported as
            // false.
            return bitmap.compress(format, quality, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            close(out);
        }
    }

    /**
     * Close errors are printed and swallowed, so cleanup never throws.
     */
    private static void close(java.io.Closeable closeable) {
        if (closeable == null)
            return;
        try {
            closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
