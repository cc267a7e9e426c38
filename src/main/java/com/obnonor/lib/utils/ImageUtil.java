package com.obnonor.lib.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;

/**
 * Static helpers to decode, subsample, scale and rotate bitmaps.
 */
public class ImageUtil {

	/**
	 * Convert a bitmap into a drawable
	 * @param bitmap
	 * @return
	 */
	public static Drawable BitmapToDrawable(Bitmap bitmap) {
		if (bitmap == null)
			return null;
		return new BitmapDrawable(bitmap);
	}
	
	/**
	 * Resize a bitmap based on the size provided
	 * @param bitmap
	 * @param resizeWidth
	 * @param resizeHeight
	 * @return
	 */
	public static Bitmap ResizeBitmap(Bitmap bitmap, int resizeWidth,
			int resizeHeight) {
		// Width and height are scaled independently, so aspect ratio changes when the ratios
		// differ: 200x100 to 100x100 uses 0.5 and 1.0.
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		float scaleWidth = (float) resizeWidth / width;
		float scaleHeight = (float) resizeHeight / height;
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height,
				matrix, false);
		return resizedBitmap;
	}

	/**
	 * Resize a bitmap from a file path or http url
	 * @param fileUri String containing url to an http image or local image
	 * @param resizeWidth Width of the resized image
	 * @param resizeHeight Height of the resized image
	 * @param rough Only subsample the image instead of scaling it to the exact size
	 * @return
	 */
	public static Bitmap ResizeBitmap(String fileUri, int resizeWidth,
			int resizeHeight, boolean rough) {
		Bitmap resizedBitmap = null;

		LogUtil.e("ResizeBitmap", fileUri);

		int inSampleSize = 1;

		BitmapFactory.Options options = new BitmapFactory.Options();
		// First pass reads only the dimensions; for an http URL the image is fetched again on the
		// second pass.
		options.inJustDecodeBounds = true;
		loadBitmap(fileUri, options);

		// If the bounds could not be read, fall back to a fixed subsample of 4.
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			inSampleSize = 4;
		} else {
			LogUtil.e("ResizeBitmap", "outWidth " + options.outWidth
					+ " outHeight " + options.outHeight);
			int nextWidth = options.outWidth;
			int nextHeight = options.outHeight;
			// Halve until both sides fit: 3000x2000 into 800x600 goes 1500x1000, then 750x500, so
			// inSampleSize is 4.
			while (nextWidth > resizeWidth || nextHeight > resizeHeight) {
				inSampleSize = inSampleSize * 2;
				nextWidth = nextWidth / 2;
				nextHeight = nextHeight / 2;
			}
		}
		LogUtil.e("ResizeBitmap", "inSampleSize " + inSampleSize);

		options.inJustDecodeBounds = false;
		// Clear the first pass's reported size so the second decode reports its own.
		options.outWidth = 0;
		options.outHeight = 0;
		options.inSampleSize = inSampleSize;
		resizedBitmap = loadBitmap(fileUri, options);

		if (resizedBitmap == null) {
			return null;
		}

		// Without an exact scale, the result is only the power-of-two subsample, at most the
		// target size.
		if (!rough) {
			resizedBitmap = ResizeBitmap(resizedBitmap, resizeWidth,
					resizeHeight);
		}

		return resizedBitmap;
	}
	
	/**
	 * Resize a drawable from a file path or http url
	 * @param contentUrl String containing url to an http image or local image
	 * @param resizeWidth Width of the resized image
	 * @param resizeHeight Height of the resized image
	 * @param rough Only subsample the image instead of scaling it to the exact size
	 * @return
	 */
	public static Drawable ResizeDrawable(String contentUrl, int resizeWidth, int resizeHeight, boolean rough) {
		return BitmapToDrawable(ResizeBitmap(contentUrl, resizeWidth, resizeHeight, rough));
	}
	
	private static Bitmap loadBitmap(String fileUri, BitmapFactory.Options options) {
		Bitmap bitmap = null;
		
		if (fileUri.startsWith("http://")) {

			InputStream inputStream = null;
		    try {
				inputStream = UrlUtil
						.getInputStream(fileUri);
				if (inputStream != null) {
					bitmap = BitmapFactory.decodeStream(inputStream, null,
							options);
				} else {
					LogUtil.e("Unable to open InputStream: " + fileUri);
					bitmap = null;
				}
			} catch (Exception e) {
				LogUtil.e("ImageLoadTask", e.toString());
				bitmap = null;
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
						LogUtil.e("ImageLoadTask", e.toString());
					}
				}
			}

		} else {

			try {
				bitmap = BitmapFactory.decodeFile(fileUri, options);
			} catch (Exception e) {
				LogUtil.e("ImageLoadTask", e.toString());
				bitmap = null;
			}
		}
		
		return bitmap;
	}

	/**
	 * Orientation is read from filePath's EXIF data after decoding, so filePath must name a
	 * readable local file for rotation.
	 */
	public static Bitmap decode(String filePath, int width, int height,
			boolean rough, boolean rotate) {
		Bitmap bm = null;

		bm = ResizeBitmap(filePath, width, height, rough);
		try {
			if (rotate && bm != null) {
				ExifInterface exif = new ExifInterface(filePath);

				int orientation = exif.getAttributeInt(
						ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

				Matrix matrix = new Matrix();
				// Only the 90, 180 and 270 degree orientations are handled; any other value leaves
				// an identity matrix.
				switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					matrix.postRotate(90);
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					matrix.postRotate(180);
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					matrix.postRotate(270);
					break;
				}

				bm = Bitmap
						.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);

			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return bm;
	}

}
