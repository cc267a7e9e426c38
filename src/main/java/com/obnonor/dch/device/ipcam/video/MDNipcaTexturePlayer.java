/*
 * Plays an H.264 stream, read from a URI, onto a SurfaceTexture. start() opens the stream on a
 * short-lived thread. If no newer start() or stop() has happened by then, that thread hands the
 * stream to a parser and a ParseThread. The ParseThread pulls one header and frame at a time into
 * a shared buffer, builds the MediaCodec-backed inner player on the first header, and writes each
 * frame to it with its timestamp. stop() and the opening thread both synchronize on this instance,
 * and stop() shuts down the decoder, the parse thread and the stream in that order.
 */
package com.obnonor.dch.device.ipcam.video;

import android.graphics.SurfaceTexture;
import android.media.MediaFormat;

import com.obnonor.dch.device.ipcam.nipca.MDNipcaHeader;
import com.obnonor.dch.device.ipcam.nipca.MDNipcaParser;
import com.obnonor.lib.player2.property.SixVideoPlayer;
import com.obnonor.lib.player2.video.SixPlayer;
import com.obnonor.lib.player2.video.SixUriTexturePlayer;
import com.obnonor.lib.player2.video.mediacodec.SixMediaCodecTexturePlayer;
import com.obnonor.lib.utils.HttpRuntimeException;
import com.obnonor.lib.utils.LogUtil;
import com.obnonor.lib.utils.UrlUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class MDNipcaTexturePlayer implements SixUriTexturePlayer {
    private static final String TAG = "MDNipcaVideoPlayer";
    /**
     * Filled with one frame per parser get() call and then passed to write(); 1024 * 256 = 262,144
     * bytes.
     */
    private static final int BUFFER_LENGTH = 1024 * 256;
    /**
     * Handed to the decoder as its configured size whatever the stream carries.
     */
    private static final int MAX_VIDEO_WIDTH = 1280;
    private static final int MAX_VIDEO_HEIGHT = 720;

    private HashMap<String, String> mAuthHeader = null;

    private SurfaceTexture mSurfaceTexture;
    private MDNipcaParser mParser;
    private InputStream mInputStream;
    private ParseThread mParseThread;
    /**
     * Written by the parse thread and read or cleared from other threads, hence volatile; null
     * until the first header arrives and again after stop().
     */
    private volatile SixMediaCodecTexturePlayer mInnerPlayer;
    /**
     * Reset by start() so a new session builds its own decoder; it stays false after a failed
     * decoder construction, so the next header tries again.
     */
    private boolean mDecoderConstructed = false;
    /**
     * Token for the latest start(); an opening thread compares its own token against it to learn
     * whether it has been superseded, and stop() sets it to null.
     */
    private volatile Object mOpenRequest;

    private byte[] mEncodedDataBuffer = new byte[BUFFER_LENGTH];
    private String mUri;
    private SixPlayer.OnErrorListener mOnErrorListener;
    private SixVideoPlayer.OnVideoSizeChangedListener mOnVideoSizeChangedListener;
    private SixPlayer.OnPreparedListener mOnPreparedListener;

    public MDNipcaTexturePlayer() {
        this(null);
    }

    /**
     * authHeader goes unchanged to UrlUtil.getInputStream along with the URI; the no-argument
     * constructor passes null.
     */
    public MDNipcaTexturePlayer(HashMap<String, String> authHeader) {
        mAuthHeader = authHeader;
    }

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
        // -1 until the first header has built the decoder, and again after stop() clears it.
        return mInnerPlayer != null ? mInnerPlayer.getVideoWidth() : -1;
    }

    @Override
    public int getVideoHeight() {
        return mInnerPlayer != null ? mInnerPlayer.getVideoHeight() : -1;
    }

    @Override
    public void setOnVideoSizeChangedListener(SixVideoPlayer.OnVideoSizeChangedListener l) {
        mOnVideoSizeChangedListener = l;
    }

    @Override
    public void start() {
        // A fresh object per call, so comparing identities tells this open apart from any later
        // start() or stop().
        final Object request = new Object();
        mOpenRequest = request;
        mDecoderConstructed = false;
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // Opened before taking the lock, so stop() is not held up while the stream
                    // opens.
                    InputStream inputStream = UrlUtil.getInputStream(mUri, mAuthHeader);
                    synchronized (MDNipcaTexturePlayer.this) {
                        // A later start() or stop() changed the token while the stream was
                        // opening, so this stream is closed and dropped rather than replacing the
                        // current one.
                        if (request != mOpenRequest) {
                            if (inputStream != null) {
                                try {
                                    inputStream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            return;
                        }
                        mInputStream = inputStream;
                        if (mInputStream != null) {
                            mParser = new MDNipcaParser(mInputStream);
                            mParseThread = new ParseThread();
                            mParseThread.start();
                        } else {
                            // A null stream, like an HttpRuntimeException below, is reported
                            // through the error listener from this worker thread.
                            notifyError("Video Access for URL " + mUri + " Failed");
                        }
                    }
                } catch (HttpRuntimeException e) {
                    notifyError("Video Access for URL " + mUri + " Failed");
                }
            }
        }).start();

    }

    @Override
    public synchronized void stop() {
        // Cleared first so an opening thread still waiting for the lock finds it was superseded
        // and closes its own stream.
        mOpenRequest = null;
        if (mInnerPlayer != null) {
            mInnerPlayer.stop();
            mInnerPlayer = null;
        }
        // stopRunning only sets a flag; the loop leaves once the parser returns, and closing the
        // stream below brings that about.
        if (mParseThread != null) {
            mParseThread.stopRunning();
            mParseThread = null;
        }
        if (mInputStream != null) {
            try {
                mInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mInputStream = null;
        }
    }

    @Override
    public void setOnPreparedListener(SixPlayer.OnPreparedListener l) {
        mOnPreparedListener = l;
        // Forwarded at once if the decoder exists, otherwise applied when the parse thread builds
        // it. The size-changed listener is only applied at that point, so it must be set before
        // the first header arrives.
        if (mInnerPlayer != null) {
            mInnerPlayer.setOnPreparedListener(mOnPreparedListener);
        }
    }

    @Override
    public void setOnErrorListener(SixPlayer.OnErrorListener l) {
        mOnErrorListener = l;
    }

    /**
     * Reports with what = 0 on whichever thread finds the problem, either the opening thread or
     * the parse thread.
     */
    private void notifyError(final String msg) {
        if (mOnErrorListener != null) {
            mOnErrorListener.onError(this, 0, msg);
        }
    }

    private class ParseThread extends Thread {
        private volatile boolean isRunning = true;

        @Override
        public void run() {
            super.run();
            while (isRunning) {
                if (mParser == null) {
                    notifyError("Null inputstream");
                    break;
                }

                MDNipcaHeader header = mParser.get(mEncodedDataBuffer);

                // After stop() the closed stream ends the loop here; that is no error.
                if (header == null) {
                    if (isRunning)
                        notifyError("Null parser");
                    break;
                }

                // Built lazily because the frame rate comes from the first header.
                if (!mDecoderConstructed) {
                    try {
                        synchronized (MDNipcaTexturePlayer.this) {
                            // Checked under the same lock that stop() holds while calling
                            // stopRunning, so no decoder is created once stop() has run.
                            if (!isRunning)
                                break;
                            mInnerPlayer = new SixMediaCodecTexturePlayer(MediaFormat.MIMETYPE_VIDEO_AVC, MAX_VIDEO_WIDTH, MAX_VIDEO_HEIGHT, header.getFps());
                            mInnerPlayer.setSurfaceTexture(mSurfaceTexture);
                            mInnerPlayer.setOnPreparedListener(mOnPreparedListener);
                            mInnerPlayer.setOnVideoSizeChangedListener(mOnVideoSizeChangedListener);
                            mInnerPlayer.start();
                        }

                        mDecoderConstructed = true;
                    } catch (IOException e) {
                        // The flag stays false, so the next header retries; until then
                        // mInnerPlayer is null and frames are skipped.
                        LogUtil.e("Unable to create player for specified codec");
                    }
                }

                int dataSize = header.getDataSize();

                // A header with no payload ends the stream without notifying the error listener.
                if (dataSize <= 0) {
                    break;
                }

                // Read once into a local because stop() may set the field to null between the
                // check and the write.
                SixMediaCodecTexturePlayer innerPlayer = mInnerPlayer;
                if (dataSize > 0 && isRunning && innerPlayer != null) {
                    innerPlayer.write(mEncodedDataBuffer, 0, dataSize, header.getTimestamp());
                }

            }

        }

        public void stopRunning() {
            isRunning = false;
        }

    }

}
