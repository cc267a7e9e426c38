package com.obnonor.dch.ui.ipcam;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import java.util.Arrays;

/**
 * Miscellaneous utilities for transforming content.
 *
 */
public class ContentTransformUtils {
    private static final String TAG = null;
    private static final boolean VERBOSE = false;

    /**
     * Temporary matrix to avoid allocation during calculation.
     */
    static final private Matrix sTmpMatrix = new Matrix();
    /**
     * The scratch objects are static and shared by every method, so calls must not overlap across
     * threads.
     */
    static final private float[] sTmpFloats = new float[9];
    /**
     * Temporary region to avoid allocation during calculation.
     */
    static final private RectF sTransformedRegion = new RectF();

    static final private RectF sOriginRegion = new RectF();

    /**
     * Get content size after transformation.
     */
    public static void getTransformedRegion(TransformableContent content, RectF dst) {
        // dst first gets the untransformed content rectangle, then is mapped through the content
        // matrix into boundary coordinates.
        content.getContentSize(dst);
        content.getContentMatrix(sTmpMatrix);
        sTmpMatrix.mapRect(dst);
    }

    /**
     * Pan content.
     */
    public static void panBy(TransformableContent content, float dx, float dy) {
        content.getContentMatrix(sTmpMatrix);
        sTmpMatrix.postTranslate(dx, dy);
        content.setContentMatrix(sTmpMatrix);
    }

    /**
     * Pan content to target position.
     */
    public static void panTo(TransformableContent content, float targetX, float targetY) {
        content.getContentMatrix(sTmpMatrix);
        sTmpMatrix.getValues(sTmpFloats);
        // Only the translation is overwritten; scale and skew stay as they were.
        sTmpFloats[Matrix.MTRANS_X] = targetX;
        sTmpFloats[Matrix.MTRANS_Y] = targetY;
        sTmpMatrix.setValues(sTmpFloats);
        content.setContentMatrix(sTmpMatrix);
    }

    /**
     * Zoom at specified pivot point.
     */
    public static void zoomBy(TransformableContent content, float scaleFactor, float pivotX,
            float pivotY) {
        content.getContentMatrix(sTmpMatrix);
        sTmpMatrix.postScale(scaleFactor, scaleFactor, pivotX, pivotY);
        content.setContentMatrix(sTmpMatrix);
    }

    /**
     * Zoom to specified scale factor and pan to target position.
     */
    public static void zoomAndPanTo(TransformableContent content, float scale, float targetX,
            float targetY) {
        // The current matrix is ignored. Scaling before translating keeps the offset unscaled:
        // with scale 2 and target (10, 0), content point (5, 5) lands at (20, 10).
        sTmpMatrix.reset();
        sTmpMatrix.postScale(scale, scale);
        sTmpMatrix.postTranslate(targetX, targetY);
        content.setContentMatrix(sTmpMatrix);
    }

    /**
     * Zoom to specified absolute scale.
     */
    public static void zoomTo(TransformableContent content, float scaleFactor) {
        content.getContentMatrix(sTmpMatrix);
        // setScale replaces the whole matrix, so any existing pan is lost and the content origin
        // returns to (0, 0).
        sTmpMatrix.setScale(scaleFactor, scaleFactor);
        content.setContentMatrix(sTmpMatrix);
    }

    /**
     * Zoom to specified absolute scale, and at specified pivot point.
     */
    public static void zoomTo(TransformableContent content, float scaleFactor, float pivotX,
            float pivotY) {
        content.getContentMatrix(sTmpMatrix);
        // setScale replaces the whole matrix, so the previous translation is discarded and only
        // the pivoted scale remains.
        sTmpMatrix.setScale(scaleFactor, scaleFactor, pivotX, pivotY);
        content.setContentMatrix(sTmpMatrix);
    }

    /**
     * Pan content with boundary limitation. The pan is clamped so that the content edges don't
     * move inside the boundary. An axis is only panned when the content is at least as large as
     * the boundary on that axis.
     */
    public static void panWithBoundary(TransformableContent content, float dx, float dy) {
        final RectF transformedRegion = sTransformedRegion;
        getTransformedRegion(content, transformedRegion);

        float panX = 0;
        float panY = 0;
        final float contentWidth = transformedRegion.width();
        final float contentHeight = transformedRegion.height();
        final float viewWidth = content.getBoundaryWidth();
        final float viewHeight = content.getBoubdaryHeight();

        // If the content is smaller than the boundary on an axis, that axis never moves.
        if (contentWidth >= viewWidth) { // scroll horizontal.
            if (dx > 0) { // drag toward right, max drag distance is dx.
                // Stop when the content left edge reaches the left boundary.
                panX = dx;
                if (transformedRegion.left + panX > 0) {
                    // Example: left -30 with dx 50 clamps to 30, so the left edge lands exactly at
                    // 0.
                    panX = -transformedRegion.left;
                }
            } else if (dx < 0) { // drag toward left, max drag distance is dx.
                // Stop when the content right edge reaches the right boundary.
                panX = dx;
                if (transformedRegion.right + panX < viewWidth) {
                    // Example: view width 100, right edge 120 and dx -50 clamp to -20, so the
                    // right edge lands at 100.
                    panX = viewWidth - transformedRegion.right;
                }
            }
        }

        if (contentHeight >= viewHeight) { // scroll vertical.
            if (dy > 0) { // drag toward bottom, max drag distance is dy.
                // Stop when the content top edge reaches the top boundary.
                panY = dy;
                if (transformedRegion.top + panY > 0) {
                    panY = -transformedRegion.top;
                }
            } else if (dy < 0) { // drag toward top, max drag distance is dy.
                // Stop when the content bottom edge reaches the bottom boundary.
                panY = dy;
                if (transformedRegion.bottom + panY < viewHeight) {
                    panY = viewHeight - transformedRegion.bottom;
                }
            }
        }

        panBy(content, panX, panY);
    }

    /**
     * Fit content to TransformableContent.
     *
     * @param duration The animation duration (ms), pass zero if no animation needed.
     */
    public static Animation createAutoFitAnimation(TransformableContent content, long duration) {
        Animation retval = null;
        final int viewWidth = content.getBoundaryWidth();
        final int viewHeight = content.getBoubdaryHeight();
        // Returns null when the boundary or content size is zero, or when duration is zero or
        // less.
        if (viewWidth > 0 && viewHeight > 0) {
            final RectF scaledRegion = sTransformedRegion;
            final RectF originRegion = sOriginRegion;
            getTransformedRegion(content, scaledRegion);
            content.getContentSize(originRegion);

            final int originWidth = (int) originRegion.width();
            final int originHeight = (int) originRegion.height();
            final int scaledWidth = (int) scaledRegion.width();
            final int scaledHeight = (int) scaledRegion.height();

            if (originWidth > 0 && originHeight > 0) {
                // Scale is read from width only, which assumes the content is scaled uniformly.
                final float currentScale = scaledRegion.width() / originWidth;

                float targetScale = 1.0f; // 100%
                float targetX = 0, targetY = 0;
                boolean toScale = false, toTranslate = false;
                final float[] factors = new float[2];
                factors[0] = (float) viewWidth / originRegion.width();
                factors[1] = (float) viewHeight / originRegion.height();
                // After sorting, factors[0] fits the whole content and factors[1] fills the
                // boundary. For example, 200x100 content in a 400x400 view gives 2 and 4.
                Arrays.sort(factors);

                // If either dimension already matches the boundary within 1px, nothing changes:
                // targetScale stays 1 and no flags are set.
                if (!(Math.abs(viewWidth - scaledWidth) <= 1) &&
                        !(Math.abs(viewHeight - scaledHeight) <= 1)) {
                    // With the example above and a current scale of 2 or less, the target is scale
                    // 2, x 0 and y (400 - 200) / 2 = 100.
                    if (currentScale <= factors[0]) {
                        toScale = toTranslate = true;
                        // Scale so the whole content fits inside the view.
                        targetScale = factors[0]; // Use the smaller one.
                        // Center in the view.
                        targetX = (viewWidth - originWidth * targetScale) / 2;
                        targetY = (viewHeight - originHeight * targetScale) / 2;
                    } else if (currentScale < factors[1]) {
                        // Keep the scale, center along any axis smaller than the view.
                        toTranslate = toScale = true;
                        // At or above factors[1] the content covers the boundary on both axes, so
                        // no branch runs and nothing changes.
                        targetScale = currentScale; // Remain as it is
                        if (scaledWidth < viewWidth) {
                            targetX = (viewWidth - originWidth * targetScale) / 2;
                        } else {
                            targetX = scaledRegion.left; // Remain as it is.
                        }
                        if (scaledHeight < viewHeight) {
                            targetY = (viewHeight - originHeight * targetScale) / 2;
                        } else {
                            targetY = scaledRegion.top; // Remain as it is.
                        }
                    }
                }

                if (duration <= 0) {
                    // Nothing is applied unless a scale or translation was computed.
                    if (toScale || toTranslate) {
                        if (toScale && toTranslate) {
                            zoomAndPanTo(content, targetScale, targetX, targetY);
                        } else if (toTranslate) {
                            panTo(content, targetX, targetY);
                        } else if (toScale) {
                            zoomTo(content, targetScale);
                        }
                    }
                    retval = null;
                } else {
                    AnimationSet animation = null;

                    if (toScale) {
                        animation = new AnimationSet(true);
                        // Scaling pivots at (0, 0) and goes from the current scale to the target.
                        ScaleAnimation scaleAnim = new ScaleAnimation(currentScale, targetScale, currentScale, targetScale);
                        scaleAnim.setDuration(duration);
                        animation.addAnimation(scaleAnim);
                    }
                    if (toTranslate) {
                        if (animation == null) {
                            animation = new AnimationSet(true);
                        }
                        TranslateAnimation transAnim = new TranslateAnimation(scaledRegion.left,
                                targetX, scaledRegion.top, targetY);
                        // Deltas are absolute pixels. The content size is the object size and the
                        // boundary is the parent size.
                        transAnim.initialize(originWidth, originHeight, viewWidth, viewHeight);
                        transAnim.setDuration(duration);
                        animation.addAnimation(transAnim);
                    }

                    // On this path the content matrix is untouched, so the caller must run the
                    // animation and apply the final transform.
                    retval = animation;
                }
            }
        }

        return retval;
    }

    /**
     * Example: 200x100 content in 400x400 bounds. Mode 1 gives scale 4 and x -200, mode 4 also
     * gives 4, and the default and mode 2 give 2 with y 100.
     */
    public static void scale(TransformableContent content, int scale) {
        content.getContentSize(sOriginRegion);

        final float fw = sOriginRegion.width();
        final float fh = sOriginRegion.height();
        // No content size yet (no video): nothing to fit, and an infinite scale is refused.
        if (fw == 0 || fh == 0)
            return;
        final float bw = content.getBoundaryWidth();
        final float bh = content.getBoubdaryHeight();

        float result_s;

        final float ws = bw / fw;
        final float hs = bh / fh;

        // 1: fit height, 2: fit width, 4: fill, otherwise fit whole content.
        switch (scale) {
            case 1:
                result_s = hs;
                break;
            case 2:
                result_s = ws;
                break;
            case 4:
                result_s = Math.max(ws, hs);
                break;
            default:
                result_s = Math.min(ws, hs);
        }

        zoomAndPanTo(content, result_s, (bw - fw * result_s) / 2, (bh - fh * result_s) / 2);
    }
}
