/*
 * Motion JPEG texture player that hands all playback to an inner image player, whose stream is
 * opened through UrlUtil with an optional header map. This object registers itself as the inner
 * player's image, prepared, size-change and error listener, so the base class gets frames and
 * events from it. Data source, start, stop and size calls are forwarded unchanged.
 */
package com.obnonor.dch.device.ipcam.video;

import com.obnonor.lib.player2.video.motionjpeg.SixMotionJpegImagePlayer;
import com.obnonor.lib.player2.video.motionjpeg.SixMotionJpegTexturePlayer;
import com.obnonor.lib.utils.UrlUtil;

import java.io.InputStream;
import java.util.HashMap;

public class MDMotionJpegTexturePlayer extends SixMotionJpegTexturePlayer {

	public static final String TAG = MDMotionJpegTexturePlayer.class.getSimpleName();

	SixMotionJpegImagePlayer mInnerPlayer;
	
	/**
	 * Stays null when the no-argument constructor is used.
	 */
	private HashMap<String, String> mAuthHeader = null;

	
	public MDMotionJpegTexturePlayer(){
		this(null);
	}

	public MDMotionJpegTexturePlayer(HashMap<String, String> authHeader) {
		mAuthHeader = authHeader;
		mInnerPlayer = new SixMotionJpegImagePlayer() {
			@Override
			protected InputStream getInputStreamFromUri() {
				// Called by the inner player whenever it needs a stream, reading the data source
				// it holds together with the header map.
				return UrlUtil.getInputStream(super.getDataSource(), mAuthHeader);
			}
		};
		mInnerPlayer.setOnImageListener(this);
		mInnerPlayer.setOnPreparedListener(this);
		mInnerPlayer.setOnVideoSizeChangedListener(this);
		mInnerPlayer.setOnErrorListener(this);
	}

	@Override
	public void setDataSource(String uri) {
		mInnerPlayer.setDataSource(uri);
	}

	@Override
	public void start() {
		mInnerPlayer.start();
	}

	@Override
	public void stop() {
		mInnerPlayer.stop();
	}

	@Override
	public int getVideoWidth() {
		return mInnerPlayer.getVideoWidth();
	}

	@Override
	public int getVideoHeight() {
		return mInnerPlayer.getVideoHeight();
	}

}
