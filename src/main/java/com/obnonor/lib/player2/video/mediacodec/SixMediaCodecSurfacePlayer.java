/*
 * Decodes compressed video samples pushed in through write with an Android MediaCodec decoder and
 * renders them straight onto a Surface. Calls must come in this order: the constructor creates the
 * decoder, setDisplay or setSurface configures it with the surface, start starts it, then write
 * feeds samples, and stop stops and releases it. When no input buffer is free, write drains output
 * through displayOneFrame. That method renders frames, tracks the video size and fires the
 * prepared event once. Queueing input, flushing and stopping all synchronize on the codec object.
 */
package com.obnonor.lib.player2.video.mediacodec;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.obnonor.lib.player2.input.SixDataPlayer;
import com.obnonor.lib.player2.output.SixSurfacePlayer;
import com.obnonor.lib.player2.property.SixVideoPlayer;
import com.obnonor.lib.player2.video.SixPlayer;
import com.obnonor.lib.utils.LogUtil;

import java.io.IOException;
import java.nio.ByteBuffer;

@SuppressLint("NewApi")
public class SixMediaCodecSurfacePlayer implements SixDataPlayer, SixSurfacePlayer, SixVideoPlayer, SixPlayer {
	private static final String TAG = "SixMediaCodecVideoPlayer";
	
    // Timeout for dequeuing decoder buffers
    private static final long DEFAULT_TIMEOUT_US = 30000L;
    
    private MediaCodec mMediaCodec;
    
    private String mCodecType;
    private int mMaxWidth;
    private int mMaxHeight;
    private int mFps;
    private int mDelayInMs;
    private Surface mSurface;
    
    /**
     * Width and height stay -1 until the decoder reports an output format.
     */
    private int mWidth = -1;
    private int mHeight = -1;
    
    /**
     * Becomes true after the first non-empty frame is rendered. It makes the prepared event fire
     * once and gates the flush on later size changes.
     */
    private boolean isPrepared = false;

	public SixMediaCodecSurfacePlayer(String type, int maxWidth, int maxHeight, int fps) throws IOException {
    	mCodecType = type;
    	mMaxWidth = maxWidth;
    	mMaxHeight = maxHeight;
    	mFps = fps;
    	// For example, at 25 fps this gives round(1000 / 25) - 10 = 30 ms.
    	mDelayInMs = Math.round((1000 * 1.0f) / mFps) - 10;
        mMediaCodec = MediaCodec.createDecoderByType(mCodecType);
	}
	
	@Override
	public int write(byte[] data, int offset, int count, long timestamp) {
    	// Retries until an input buffer takes the sample. Each attempt waits up to 30 ms for a
    	// buffer. An IllegalStateException, such as one raised after stop has released the codec,
    	// ends the loop with -1.
    	while (true) {
        	try {
        		synchronized (mMediaCodec) {
        			int inputBufferIndex = mMediaCodec.dequeueInputBuffer(DEFAULT_TIMEOUT_US);
        			if (inputBufferIndex >= 0) {
                        ByteBuffer[] inputBuffers = mMediaCodec.getInputBuffers();
						ByteBuffer buffer = inputBuffers[inputBufferIndex];
                        // The sample must fit the buffer's remaining space; otherwise put throws
                        // BufferOverflowException, which is not caught here.
                        buffer.put(data, offset, count);
                        // Queued at offset 0 with presentation time 0 and no flags.
                        mMediaCodec.queueInputBuffer(inputBufferIndex, 0, count, 0, 0);
                        break;
        			} else {
        				LogUtil.v(TAG, "input buffer not available");
        			}
        		}
        		
        		// drain output to free up input buffers before retrying
        		displayOneFrame();
        	} catch (IllegalStateException e) {
        		count = -1;
        		break;
        	}
    	}
        
        // Returns the number of bytes queued, or -1 when the codec rejected the call.
        return count;
	}

	@Override
	public void setDisplay(SurfaceHolder sh) {
		setSurface(sh.getSurface());
	}

	public void setSurface(Surface surface) {
		mSurface = surface;
        MediaFormat mediaFormat = MediaFormat.createVideoFormat(mCodecType, mMaxWidth, mMaxHeight);
        // For example, a 1920x1080 maximum allows input samples of up to 2,073,600 bytes.
        mediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, mMaxWidth * mMaxHeight);
        mediaFormat.setString(MediaFormat.KEY_MIME, mCodecType);
        
        try {
        	// Configuration must come before start. A failure goes to the error listener instead
        	// of being thrown.
        	mMediaCodec.configure(mediaFormat, surface, null, 0);
		} catch (Exception e) {
			notifyError(e.getLocalizedMessage());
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
	
    private OnVideoSizeChangedListener mOnVideoSizeChangedListener;
    
	@Override
	public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
		mOnVideoSizeChangedListener = listener; 
	}

	@Override
	public void start() {
		try {
			mMediaCodec.start();
		} catch (Exception e) {
			notifyError(e.getLocalizedMessage());
		}
	}

	@Override
	public void stop() {
		synchronized (mMediaCodec) {
			// Released right after stopping, so this instance cannot be started again.
			mMediaCodec.stop();
			mMediaCodec.release();
		}
	}

    private OnPreparedListener mOnPreparedListener;
    
	@Override
	public void setOnPreparedListener(OnPreparedListener listener) {
		mOnPreparedListener = listener;
	}

	private void notifyPrepared() {
		if (mOnPreparedListener != null) {
			mOnPreparedListener.onPrepared(this);
		}
	}
	
	private OnErrorListener mOnErrorListener;
	
	@Override
	public void setOnErrorListener(OnErrorListener listener) {
		mOnErrorListener = listener;
	}

	private void notifyError(String cause) {
		if (mOnErrorListener != null) {
			// The code is always 0. The detail is the exception's localized message, which may be
			// null.
			mOnErrorListener.onError(this, 0, cause);
		}
	}

	/**
	 * Dequeues at most one output buffer, waiting up to 30 ms. Returns true only when a non-empty
	 * frame was rendered to the surface.
	 */
	boolean displayOneFrame() {
		boolean res = false;

		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		int outputBufferIndex = mMediaCodec.dequeueOutputBuffer(info, DEFAULT_TIMEOUT_US);
		if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
			// no output available yet
			LogUtil.v(TAG, "no output from decoder available");
		} else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
			LogUtil.v(TAG, "decoder output buffers changed");
		} else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
			// pick up the new video size from the output format
			MediaFormat newFormat = mMediaCodec.getOutputFormat();
			LogUtil.v(TAG, "decoder output format changed: " + newFormat);

			// The size is read from the new output format. After the change is handled, the method
			// calls itself again, so a single call can still render a frame.
			int width = newFormat.getInteger(MediaFormat.KEY_WIDTH);
			int height = newFormat.getInteger(MediaFormat.KEY_HEIGHT);

			// Only a real change updates the size. If frames have already been shown, the codec is
			// flushed, which drops the samples still queued in it. Then the listener gets the new
			// size.
			if (mWidth != width || mHeight != height) {
				mWidth = width;
				mHeight = height;

				if (isPrepared) {
	        		synchronized (mMediaCodec) {
	        			mMediaCodec.flush();
	        		}
				}
				
				if (mOnVideoSizeChangedListener != null) {
					mOnVideoSizeChangedListener.onVideoSizeChanged(this, mWidth, mHeight);
				}
			}
			
			// try again
			res = displayOneFrame();
		} else if (outputBufferIndex < 0) {
			// shouldn't happen
			LogUtil.e("unexpected result from deocder.dequeueOutputBuffer: "
					+ outputBufferIndex);
		} else if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
			LogUtil.v(TAG, "output EOS");
		} else {
			// Otherwise, we have an output buffer

			boolean doRender = info.size != 0;
			
			// Passing true renders the buffer onto the configured surface. Empty buffers are
			// returned to the codec without being drawn.
			mMediaCodec.releaseOutputBuffer(outputBufferIndex, doRender);
			
			if (doRender) {
				res = true;
				
				// The listener is notified before the flag is set, so it fires only on the first
				// rendered frame.
				if (!isPrepared) {
					notifyPrepared();
					isPrepared = true;
				}
			}
		}

		return res;
	}

}
