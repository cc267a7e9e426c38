/*
 * Plays a legacy camera stream onto a SurfaceTexture. start opens the URL on a background thread;
 * a ParseThread then reads a 128-byte header, builds an H.264 MediaCodec player sized from it and
 * feeds it the data that MDLegacyParser splits out. stop, the opener thread and the parse thread's
 * player setup all hold this object's lock, so a stream or player created after stop is discarded
 * instead of left running. The data source and surface must be set before start; width and height
 * read -1 until the inner player exists.
 */
package com.obnonor.dch.device.ipcam.video;

import android.graphics.SurfaceTexture;

import com.obnonor.dch.device.ipcam.legacy.MDLegacyHeader;
import com.obnonor.dch.device.ipcam.legacy.MDLegacyParser;
import com.obnonor.lib.player2.property.SixVideoPlayer;
import com.obnonor.lib.player2.video.SixPlayer;
import com.obnonor.lib.player2.video.SixUriTexturePlayer;
import com.obnonor.lib.player2.video.mediacodec.SixMediaCodecTexturePlayer;
import com.obnonor.lib.utils.HttpRuntimeException;
import com.obnonor.lib.utils.LogUtil;
import com.obnonor.lib.utils.UrlUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class MDLegacyTexturePlayer implements SixUriTexturePlayer {
	private static final String TAG = "MDLegacyVideoPlayer";
	private static final int BUFFER_LENGTH = 256 * 1024;
	private String mUri;
	private SurfaceTexture mSurfaceTexture;
	
	private SixMediaCodecTexturePlayer mInnerPlayer;
	private ParseThread mParseThread;
	
	private InputStream mInputStream;
	/**
	 * Holds the header first and then the unparsed stream bytes; only ParseThread writes to it.
	 */
	private byte[] mEncodedDataBuffer = new byte[BUFFER_LENGTH];
	
	//parser for MD legacy stream
	private MDLegacyParser mParser;
	
	private volatile boolean mStopped;
	
	private SixPlayer.OnErrorListener mOnErrorListener;
	private SixPlayer.OnPreparedListener mOnPreparedListener;
	private SixVideoPlayer.OnVideoSizeChangedListener mOnVideoSizeChangedListener;
	
	@Override
	public void setDataSource(String uri) {
		mUri = uri;
	}

	@Override
	public void setSurfaceTexture(SurfaceTexture surfaceTexture) {
		mSurfaceTexture = surfaceTexture;
	}

	@Override
	public int getVideoWidth() {
		return mInnerPlayer != null ? mInnerPlayer.getVideoWidth() : -1;
	}

	@Override
	public int getVideoHeight() {
		return mInnerPlayer != null ? mInnerPlayer.getVideoHeight() : -1;
	}

	@Override
	public void setOnVideoSizeChangedListener(SixVideoPlayer.OnVideoSizeChangedListener onVideoSizeChangedListener) {
		mOnVideoSizeChangedListener = onVideoSizeChangedListener;
	}

	@Override
	public void start() {
		final MDLegacyTexturePlayer that = this;
		mStopped = false;
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					InputStream inputStream = UrlUtil.getInputStream(mUri);
					if (inputStream != null) {
						// Same lock as stop, so stop cannot run between the mStopped check and
						// publishing the stream and parse thread.
						synchronized (that) {
							if (mStopped) {
								try {
									inputStream.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
								return;
							}
							mInputStream = inputStream;
							mParser = new MDLegacyParser(mInputStream);
							mParseThread = that.new ParseThread();
							mParseThread.start();
						}
					} else {
						notifyError("Video Access for URL " + mUri + " Failed");
					}
				} catch (HttpRuntimeException e) {
					notifyError("Video Access for URL " + mUri + " Failed");
				}
			}
		}).start();
	}

	@Override
	public synchronized void stop() {
		mStopped = true;
		if(mInnerPlayer != null){
			mInnerPlayer.stop();
			mInnerPlayer = null;
		}
		if(mParseThread != null){
			mParseThread.stopRunning();
			mParseThread = null;
		}
		if(mInputStream != null){
			try {
				mInputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mInputStream = null;
		}
	}

	@Override
	public void setOnPreparedListener(SixPlayer.OnPreparedListener onPreparedListener) {
		mOnPreparedListener = onPreparedListener;
		if(mInnerPlayer != null){
			mInnerPlayer.setOnPreparedListener(mOnPreparedListener);
		}
	}

	@Override
	public void setOnErrorListener(SixPlayer.OnErrorListener onErrorListener) {
		mOnErrorListener = onErrorListener;
	}
	
	private void notifyError(String cause) {
		if (mOnErrorListener != null) {
			mOnErrorListener.onError(this, 0, cause);
		}
	}
	

	/**
	 * private thread to parse legacy stream
	 */
	private class ParseThread extends Thread {
		private volatile boolean isRunning = true;
		/**
		 * Captured when the thread is created, right after mInputStream is set under the lock, so
		 * a later stop nulling the field does not affect reads.
		 */
		private final InputStream mStream = mInputStream;
		
		@Override
		public void run() {
			super.run();
			
			try {
				// read the stream header
				new DataInputStream(mStream).readFully(mEncodedDataBuffer, 0, 128);
				
				MDLegacyHeader legacyHeader = new MDLegacyHeader(mEncodedDataBuffer);
				
				synchronized (MDLegacyTexturePlayer.this) {
					if (!isRunning) {
						return;
					}
					mInnerPlayer = new SixMediaCodecTexturePlayer("video/avc", 
							legacyHeader.getVideoWidth(), legacyHeader.getVideoHeight(), legacyHeader.getFps());
					mInnerPlayer.setSurfaceTexture(mSurfaceTexture);
					mInnerPlayer.setOnPreparedListener(mOnPreparedListener);
					mInnerPlayer.setOnVideoSizeChangedListener(mOnVideoSizeChangedListener);
					mInnerPlayer.start();
				}
			} catch (IOException e) {
				LogUtil.e("Unable to create player for specified codec");
				if (isRunning)
					notifyError("Unable to create player for specified codec");
				return;
			}
			
			int validPos = 0;
			int headerPos = 0;
			int validLen = 0;
			while(isRunning){
				// Judging by use, pair[0] bytes from the buffer start are written to the player
				// and the bytes from pair[0] to pair[1] are kept; null ends the thread.
				int[] pair = mParser.get(mEncodedDataBuffer, validPos);
				if(pair == null){
					return ;
				}
				
				headerPos = pair[0];
				validLen = pair[1];
				// Local copy because stop may null the field between the check and the write.
				SixMediaCodecTexturePlayer innerPlayer = mInnerPlayer;
				if(isRunning && innerPlayer != null){
					innerPlayer.write(mEncodedDataBuffer, 0, headerPos, 0);
				}
				// move the remaining unparsed bytes to the start of the buffer
				for(int i = 0; i < validLen-headerPos; ++i){
					mEncodedDataBuffer[i] = mEncodedDataBuffer[i+headerPos];
				}
				validPos = validLen-headerPos;
			}
		}
		
		public void stopRunning(){
			this.isRunning = false;
		}
	}
	
}
