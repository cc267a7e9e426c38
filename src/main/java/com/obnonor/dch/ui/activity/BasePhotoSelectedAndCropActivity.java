/*
 * Lets a subclass get a square, cropped photo either from the gallery or from the camera.
 * pickPhoto or takePhoto starts an external activity, and onActivityResult stores the returned
 * source in mSelectedImageUri and calls cropImage, which starts the Crop library's activity. When
 * the crop succeeds, setPhotoFromFile decodes the cropped file on a worker thread and hands the
 * Bitmap to the subclass's onPhotoCropped on the UI thread. The camera path always writes to one
 * fixed file, and a crop result flagged "retake" starts the camera again.
 */
package com.obnonor.dch.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.obnonor.lib.utils.ImageUtil;
import com.soundcloud.android.crop.Crop;

import java.io.File;

import org.belderio.utils.ImageUtils;
import org.cylatro.utils.ToastUtils;

public abstract class BasePhotoSelectedAndCropActivity extends BaseToolbarActivity {
    /**
     * The request codes tell onActivityResult which external activity answered; Crop.REQUEST_CROP
     * is the third code it handles.
     */
    private final int REQUEST_CHOOSE_PHOTO = 101;
    private final int REQUEST_TAKE_PHOTO = 102;
    /**
     * Width and height bound passed to ImageUtil.decode when the cropped file is loaded.
     */
    private final int IMAGE_CROP_CONSTRAINT = 640;
    private static final String TAKE_PHOTO_TMP_FILENAME = "tmp";

    /**
     * Source image for the next crop, set by takePhoto and by both gallery and camera results.
     */
    private Uri mSelectedImageUri;
    private Uri mCroppedImageUri;

    /**
     * Called after pickPhoto() and takePhoto().
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
        //Choose photo from Gallery
        case REQUEST_CHOOSE_PHOTO: {
            if (resultCode == RESULT_OK) {
                // The gallery returns the chosen image's URI in the result intent's data.
                mSelectedImageUri = data.getData();
                Boolean retake = false;
                cropImage(retake);
            }
            break;
        }
        //Take new photo
        case REQUEST_TAKE_PHOTO: {
            if (resultCode == Activity.RESULT_OK) {
                // The URI is rebuilt from the same fixed file that takePhoto gave the camera, so
                // this branch reads nothing from data.
                File file = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), TAKE_PHOTO_TMP_FILENAME);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // The authority string here must match the one used in takePhoto, or the crop
                    // source would differ from where the camera wrote.
                    mSelectedImageUri = FileProvider.getUriForFile(this,
                            "com.drarano.mydlinkmyhome.fileprovider",
                            file);
                } else
                    mSelectedImageUri = Uri.fromFile(file);

                Boolean retake = true;
                cropImage(retake);
            }
            break;
        }
        case Crop.REQUEST_CROP: {
            if (resultCode == Activity.RESULT_OK) {
                // The crop screen may return a "retake" flag; when it is true the camera is
                // launched again and no output is used.
                Boolean retakePhoto = data.getBooleanExtra("retake", false);
                if (retakePhoto)
                    takePhoto();
                else {
                    mCroppedImageUri = Crop.getOutput(data);
                    setPhotoFromFile(mCroppedImageUri, true);
                }
            } else if (resultCode == Crop.RESULT_ERROR) {
                // Only RESULT_ERROR produces a toast; a cancelled crop falls through with no
                // action.
                ToastUtils.showShortToast(this, Crop.getError(data).getMessage());
            }
            break;
        }

        }
    }

    /**
     * You must override onPhotoCropped() method.
     */
    protected void pickPhoto() {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        startActivityForResult(photoPickerIntent, REQUEST_CHOOSE_PHOTO);
    }

    /**
     * You must override onPhotoCropped() method.
     */
    protected void takePhoto() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // directs the camera output to the given file
        File file = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), TAKE_PHOTO_TMP_FILENAME);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On M and above the camera app gets a content URI, so it needs read and write grants
            // to fill it.
            cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            mSelectedImageUri = FileProvider.getUriForFile(this,
                    "com.drarano.mydlinkmyhome.fileprovider",
                    file);
        } else
            mSelectedImageUri = Uri.fromFile(file);

        // EXTRA_OUTPUT makes the camera write the full image into the file rather than return a
        // thumbnail.
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mSelectedImageUri);
        startActivityForResult(cameraIntent, REQUEST_TAKE_PHOTO);
    }

    /**
     * Crop the selected or taken photo .
     *
     * @param retake Determine if the user wants to retake photo or not.
     */
    protected void cropImage(Boolean retake) {
        String fileName = ImageUtils.getNow();
        // Each crop writes to a new cache file named by ImageUtils.getNow(), given as a file URI
        // so its path can be decoded later.
        Uri outputUri = Uri.fromFile(new File(this.getCacheDir(), fileName));
        String titleString = mToolbarTitle.getText().toString();
        // asSquare forces a 1:1 crop and withMaxSize caps the output at 100 by 100 pixels.
        Crop crop = Crop.of(mSelectedImageUri, outputUri).asSquare().withMaxSize(100, 100);
        crop.start(this);
    }

    /**
     * Decode the photo on a worker thread, then call onPhotoCropped(Bitmap bitmap) on the UI thread.
     */
    protected void setPhotoFromFile(final Uri uri, final Boolean photoChanged) {
        Runnable loadPhoto = new Runnable() {
            @Override
            public void run() {
                // uri.getPath() works here because the crop output URI is a file URI built in
                // cropImage.
                final Bitmap devicePhoto = ImageUtil.decode(uri.getPath(), IMAGE_CROP_CONSTRAINT, IMAGE_CROP_CONSTRAINT, true, true);

                // Decoding runs off the UI thread; the callback is posted back so the subclass can
                // touch views.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onPhotoCropped(devicePhoto);
                    }
                });

            }
        };
        new Thread(loadPhoto).start();
    }

    /**
     * Called after Crop.start().
     *
     * @param bitmap The photo file after crop .
     */
    protected abstract void onPhotoCropped(Bitmap bitmap);
}
