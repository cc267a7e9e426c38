/*
 * Wraps one image resize as a task. start decodes the file at mPath to fit mWidth by mHeight,
 * leaves the Drawable in the inherited item field, and succeeds only when a Drawable came back.
 */
package com.obnonor.lib.cache.image;

import android.graphics.drawable.Drawable;

import com.obnonor.lib.task.SixTask;
import com.obnonor.lib.utils.ImageUtil;

public class ImageDecodeTask extends SixTask {

    public ImageDecodeTask(String path, int width, int height, boolean rough) {
        super(path);
        mPath = path;
        mWidth = width;
        mHeight = height;
        mRough = rough;
    }

    @Override
    public boolean start() {
        Drawable drawable = ImageUtil.ResizeDrawable(mPath, mWidth, mHeight, mRough);
        // SixImageCache's completion listener casts item back to a Drawable.
        item = drawable;
        return drawable != null;
    }

    @Override
    public boolean stop() {
        return false;
    }

    @Override
    public Object getData() {
        return null;
    }

    String mPath;
    int mWidth;
    int mHeight;
    boolean mRough;
}
