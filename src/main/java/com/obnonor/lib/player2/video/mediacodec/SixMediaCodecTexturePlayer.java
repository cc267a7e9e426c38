package com.obnonor.lib.player2.video.mediacodec;

import android.annotation.SuppressLint;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.obnonor.lib.player2.input.SixDataPlayer;
import com.obnonor.lib.player2.output.SixTexturePlayer;
import com.obnonor.lib.player2.property.SixVideoPlayer;
import com.obnonor.lib.player2.video.SixPlayer;

import java.io.IOException;

/**
 * Adapts the surface-based decoder to a SurfaceTexture. It wraps the texture in a new Surface and
 * passes data, start, stop and size queries to an inner SixMediaCodecSurfacePlayer. It also
 * listens to that inner player and re-raises its prepared, error and size events with itself as
 * the source player. It owns the Surface it creates: the previous one is released after the inner
 * player is reconfigured, and stop releases the current one.
 */
public class SixMediaCodecTexturePlayer implements SixDataPlayer, SixTexturePlayer, SixVideoPlayer, SixPlayer,
		SixPlayer.OnPreparedListener, SixPlayer.OnErrorListener,
		SixVideoPlayer.OnVideoSizeChangedListener {
	
    private SixMediaCodecSurfacePlayer mInnerPlayer;
    
    private SurfaceTexture mSurfaceTexture;

    /**
     * Created by setSurfaceTexture from the texture and released by this class.
     */
    private Surface mSurface;

	public SixMediaCodecTexturePlayer(String type, int maxWidth, int maxHeight, int fps) throws IOException {
		mInnerPlayer = new SixMediaCodecSurfacePlayer(type, maxWidth, maxHeight, fps);
		// These registrations route the inner player's events through this object to its own
		// listeners.
		mInnerPlayer.setOnPreparedListener(this);
		mInnerPlayer.setOnErrorListener(this);
		mInnerPlayer.setOnVideoSizeChangedListener(this);
	}
	
	@Override
	public int write(byte[] data, int offset, int count, long timestamp) {
		return mInnerPlayer.write(data, offset, count, timestamp);
	}

	@SuppressLint("NewApi")
	@Override
	public void setSurfaceTexture(SurfaceTexture st) {
		mSurfaceTexture = st;
		
		Surface sufrace = new Surface(mSurfaceTexture);
		Surface previous = mSurface;
		mSurface = sufrace;
		
        try {
			// The inner setSurface already reports configure failures through onError. This catch
			// handles anything else it throws.
			mInnerPlayer.setSurface(sufrace);
		} catch (Exception e) {
			notifyError(e.getLocalizedMessage());
		}
		// The old surface is released only after the decoder has been given the new one.
		if (previous != null) {
			previous.release();
		}
	}

	@Override
	public void start() {
        try {
			mInnerPlayer.start();
		} catch (Exception e) {
			notifyError(e.getLocalizedMessage());
		}
	}

	@Override
	public void stop() {
        try {
			// Calling stop a second time makes the inner stop throw on the released codec. That
			// error is reported, and the surface is still released below.
			mInnerPlayer.stop();
		} catch (Exception e) {
			notifyError(e.getLocalizedMessage());
		}
		if (mSurface != null) {
			mSurface.release();
			mSurface = null;
		}
	}

	@Override
	public int getVideoWidth() {
		return mInnerPlayer.getVideoWidth();
	}

	@Override
	public int getVideoHeight() {
		return mInnerPlayer.getVideoHeight();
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
			mOnErrorListener.onError(this, 0, cause);
		}
	}

    private OnVideoSizeChangedListener mOnVideoSizeChangedListener;
    
	@Override
	public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
		mOnVideoSizeChangedListener = listener; 
	}
	
	@Override
	public void onVideoSizeChanged(SixVideoPlayer player, int w, int h) {
		if (mOnVideoSizeChangedListener != null) {
			// The size is passed on unchanged, with this object named as the player.
			mOnVideoSizeChangedListener.onVideoSizeChanged(this, w, h);
		}
	}

	@Override
	public void onPrepared(SixPlayer player) {
		notifyPrepared();
	}
	
	@Override
	public void onError(SixPlayer player, int what, String extra) {
		notifyError(extra);
	}
	
}
