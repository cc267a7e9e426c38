/*
 * Plays a Motion JPEG stream from a URI by decoding frames on a background thread and handing each
 * bitmap to the image listener. start() creates a decode thread only when none is held, and stop()
 * clears that thread's run flag and drops the reference. The thread opens the stream through
 * getInputStreamFromUri and reads frames in a loop. When a frame's dimensions differ from the
 * stored ones, it updates them and fires the size-changed callback. It fires prepared on the first
 * good frame of a run, then delivers the frame. A run of null frames reaching the limit, an
 * IOException or an HttpRuntimeException is reported through the error listener with code 0, and
 * every callback runs on the decode thread.
 */
package com.obnonor.lib.player2.video.motionjpeg;

import android.graphics.Bitmap;

import com.obnonor.lib.connection.decoder.mjpeg.MjpegInputStream;
import com.obnonor.lib.player2.output.SixImagePlayer;
import com.obnonor.lib.player2.property.SixVideoPlayer;
import com.obnonor.lib.player2.video.SixPlayer;
import com.obnonor.lib.player2.video.SixUriImagePlayer;
import com.obnonor.lib.utils.HttpRuntimeException;
import com.obnonor.lib.utils.LogUtil;
import com.obnonor.lib.utils.UrlUtil;

import java.io.IOException;
import java.io.InputStream;

public class SixMotionJpegImagePlayer implements SixUriImagePlayer
{
    /**
     * Number of consecutive null frames tolerated before the stream is reported as failed and
     * closed.
     */
    private static final int MAX_SUCCESSIVE_FRAME_ERROR_DEFAULT = 10;

    private String mUri;
	SixImagePlayer.OnImageListener mOnImageListener;
	private SixPlayer.OnPreparedListener mOnPreparedListener;
	private SixVideoPlayer.OnVideoSizeChangedListener mOnVideoSizeChangedListener;
	private SixPlayer.OnErrorListener mOnErrorListener;

    private DecodeMotionJpegThread mDecodeThread;

    /**
     * -1 means no frame decoded yet, so the first real frame always counts as a size change.
     */
    private int mWidth = -1;
    private int mHeight = -1;

    /**
     * Set on the first good frame so notifyPrepared fires once per run; cleared after the read
     * loop ends.
     */
    private boolean isPlaying = false;

    private int mMaxSuccessiveFrameError = MAX_SUCCESSIVE_FRAME_ERROR_DEFAULT;
    /**
     * Reset to 0 at start and on every good frame, so only an unbroken run of bad frames counts;
     * for example 9 nulls, one good frame, then 9 more nulls never reaches the default limit of
     * 10.
     */
    private int mSuccessiveFrameError = 0;

    public SixMotionJpegImagePlayer()
    {

    }
    
    /* Properties */
	@Override
	public void setDataSource(String uri) {
		mUri = uri;
	}

    public String getDataSource()
    {
        return mUri;
    }

    @Override
	public void setOnImageListener(SixImagePlayer.OnImageListener listener) {
		mOnImageListener = listener;
	}
	
	private void notifyImage(Bitmap image)
	{
		if(mOnImageListener!=null)
		{
			mOnImageListener.onImage(this, image);
		}
	}

	@Override
	public int getVideoWidth() {
		return mWidth;
	}

	@Override
	public int getVideoHeight() {
		return mHeight;
	}

	@Override
	public void setOnVideoSizeChangedListener(SixVideoPlayer.OnVideoSizeChangedListener listener) {
		mOnVideoSizeChangedListener = listener;
	}
	
	private void notifyVideoSizeChanged()
	{
		if(mOnVideoSizeChangedListener!=null)
		{
			mOnVideoSizeChangedListener.onVideoSizeChanged(this, getVideoWidth(), getVideoHeight());
		}
	}
	
	/* Interaction */
	@Override
	public void start() {

		// A second start while a thread is still held is ignored.
		if(mDecodeThread==null)
        {
            LogUtil.v("Start Motion JPEG: " + mUri);
            mSuccessiveFrameError = 0;
            mDecodeThread = new DecodeMotionJpegThread();
            mDecodeThread.start();
        }
	}

	@Override
	public void stop() {

		if(mDecodeThread!=null)
		{
			// This only clears a flag; the loop checks it before each read, so a read already in
			// progress finishes first.
			mDecodeThread.stopThread();
			// Dropping the reference lets a later start() create a fresh thread even while the old
			// one is still winding down.
			mDecodeThread = null;
		}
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
			// The error code is always 0; the cause string carries the detail.
			mOnErrorListener.onError(this, 0, cause);
		}
	}

    /* Misc */
    private class DecodeMotionJpegThread extends Thread
    {
        /**
         * volatile so that a write from stop() on the caller's thread is seen by the decode loop.
         */
        private volatile boolean keepRunning = true;

        public void stopThread()
        {
            keepRunning = false;
        }

        @Override
        public void run()
        {
            // With no data source set, the thread ends without firing any callback.
            if(mUri!=null)
            {
                try
                {
                    InputStream is = getInputStreamFromUri();
                    MjpegInputStream mjpegReader = new MjpegInputStream(is);
                    if(is!=null)
                    {
                        while(keepRunning)
                        {
                            try
                            {
                                Bitmap frame = mjpegReader.readMjpegFrame();
                                if(frame!=null)
                                {
                                    // The initial -1 values make this true on the first frame, so
                                    // listeners always get one size notification before the first
                                    // image.
                                    if((mWidth!=frame.getWidth()) || (mHeight!=frame.getHeight()))
                                    {
                                        mWidth = frame.getWidth();
                                        mHeight = frame.getHeight();

                                        notifyVideoSizeChanged();
                                    }

                                    if(!isPlaying)
                                    {
                                        isPlaying = true;
                                        notifyPrepared();
                                    }

                                    mSuccessiveFrameError = 0;
                                    notifyImage(frame);
                                }
                                else
                                {
                                    LogUtil.w("Invalid motion jpeg frame");
                                    // onFrameError returns true once the limit is reached, having
                                    // already closed the stream and reported the error.
                                    if(onFrameError(is)) break;
                                }
                            }
                            catch (IOException e)
                            {
                                notifyError("Unable to read from inputstream " + mUri + " (" + e.getLocalizedMessage() + ")");
                                break;
                            }
                        }
                        isPlaying = false;

                        // Disconnect
                        try {
                            // Each close sits in its own try, so a failure closing the reader
                            // still lets the underlying stream be closed.
                            mjpegReader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    else
                    {
                        notifyError("Unable to open inputstream for " + mUri + " (null inputstream)");
                    }
                }
                catch (HttpRuntimeException e)
                {
                    LogUtil.e("Motion JPEG access failed: " + mUri);
                    notifyError("Unable to read from inputstream " + mUri + " (" + e.getLocalizedMessage() + ")");
                }
            }
            super.run();
        }

        private boolean onFrameError(InputStream is)
        {
            mSuccessiveFrameError++;
            // Example with the default limit of 10: the tenth consecutive null frame raises the
            // count to 10, reports "Successive frame error: 10" and ends the loop.
            if(mSuccessiveFrameError>=mMaxSuccessiveFrameError)
            {
                notifyError("Successive frame error: " + mSuccessiveFrameError);

                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return true;
            }
            return false;
        }
    }

    /**
     * Protected so a subclass can supply the stream another way; the decode thread calls it once
     * per run.
     */
    protected InputStream getInputStreamFromUri()
    {
        return UrlUtil.getInputStream(mUri);
    }
}
