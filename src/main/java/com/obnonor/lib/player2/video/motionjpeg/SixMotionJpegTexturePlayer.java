/*
 * Renders a Motion JPEG stream onto a SurfaceTexture by wrapping a SixMotionJpegImagePlayer and
 * registering itself as all four of its listeners. The data source, start, stop and size queries
 * pass straight through to the inner player. Prepared, error and size callbacks are raised again
 * with this object as the source, so outer listeners never see the inner player. Each decoded
 * bitmap is drawn onto a Surface built from the texture, on the inner player's decode thread.
 */
package com.obnonor.lib.player2.video.motionjpeg;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.obnonor.lib.player2.output.SixImagePlayer;
import com.obnonor.lib.player2.property.SixVideoPlayer;
import com.obnonor.lib.player2.video.SixPlayer;
import com.obnonor.lib.player2.video.SixUriTexturePlayer;

public class SixMotionJpegTexturePlayer implements SixUriTexturePlayer, SixImagePlayer.OnImageListener, SixPlayer.OnPreparedListener, SixPlayer.OnErrorListener, SixVideoPlayer.OnVideoSizeChangedListener
{
    SixMotionJpegImagePlayer mInnerPlayer;

    private Surface mSurface;
    private SurfaceTexture mSurfaceTexture;

    private SixVideoPlayer.OnVideoSizeChangedListener mOnVideoSizeChangedListener;
    private SixPlayer.OnPreparedListener mOnPreparedListener;
    private SixPlayer.OnErrorListener mOnErrorListener;

    /**
     * Holds the most recent frame from the inner player; written on the decode thread.
     */
    private Bitmap mCachedImage;

    public SixMotionJpegTexturePlayer()
    {
        mInnerPlayer = new SixMotionJpegImagePlayer();

        mInnerPlayer.setOnImageListener(this);
        mInnerPlayer.setOnPreparedListener(this);
        mInnerPlayer.setOnVideoSizeChangedListener(this);
        mInnerPlayer.setOnErrorListener(this);
    }

    /* Properties */
    @Override
    public void setDataSource(String uri) {
        mInnerPlayer.setDataSource(uri);
    }
    @Override
    public void setSurfaceTexture(SurfaceTexture surface) {
        mSurfaceTexture = surface;
        // The previous Surface is released before it is replaced, so switching textures does not
        // keep the old one alive.
        if(mSurface!=null)
        {
            mSurface.release();
        }
        // Without a Surface, the lock in updateFrame throws inside its try and the frame is
        // skipped.
        mSurface = new Surface(mSurfaceTexture);
    }

    @Override
    public int getVideoWidth() {
        return mInnerPlayer.getVideoWidth();
    }

    @Override
    public int getVideoHeight() {
        return mInnerPlayer.getVideoHeight();
    }

    @Override
    public void setOnVideoSizeChangedListener(SixVideoPlayer.OnVideoSizeChangedListener listener) {
        mOnVideoSizeChangedListener = listener;
    }

    private void notifyVideoSizeChanged()
    {
        if(mOnVideoSizeChangedListener!=null)
        {
            // Width and height are read back from the inner player rather than taken from the
            // callback arguments; they match because the inner player stores them before
            // notifying.
            mOnVideoSizeChangedListener.onVideoSizeChanged(this, getVideoWidth(), getVideoHeight());
        }
    }

    /* Interaction */
    @Override
    public void start(){
        mInnerPlayer.start();
    }

    @Override
    public void stop() {
        mInnerPlayer.stop();
    }

    /* Listener hookup */
    @Override
    public void setOnPreparedListener(SixPlayer.OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    private void notifyPrepared()
    {
        if(mOnPreparedListener!=null)
        {
            mOnPreparedListener.onPrepared(this);
        }
    }

    @Override
    public void setOnErrorListener(SixPlayer.OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    private void notifyError(String cause)
    {
        if(mOnErrorListener!=null)
        {
            mOnErrorListener.onError(this, 0, cause);
        }
    }

    @Override
    public void onImage(SixImagePlayer player, Bitmap image)
    {
        mCachedImage = image;
        updateFrame(mCachedImage);
    }

    @Override
    public void onPrepared(SixPlayer player)
    {
        notifyPrepared();
    }

    @Override
    public void onVideoSizeChanged(SixVideoPlayer player, int width, int height)
    {
        notifyVideoSizeChanged();
    }

    @Override
    public void onError(SixPlayer player, int what, String extra)
    {
        // The inner player's error code is dropped; outer listeners receive 0 through notifyError.
        notifyError(extra);
    }

    private void updateFrame(Bitmap frame)
    {
        Canvas canvas = null;
        try
        {
            // A null dirty rectangle locks the whole surface.
            canvas = mSurface.lockCanvas(null);
            synchronized (mSurface) {
                // The frame is drawn at the top-left corner without scaling, so a frame larger
                // than the surface is cropped and a smaller one does not fill it.
                canvas.drawBitmap(frame, 0, 0, new Paint());
            }
        } catch(Exception ex)
        {
            ex.printStackTrace();
        } finally
        {
            // Unlocks only if the lock succeeded; the canvas is posted even if drawing threw.
            if(canvas!=null)
            {
                mSurface.unlockCanvasAndPost(canvas);
            }
        }
    }
}
