/*
 * Plays PCM audio streamed from a URL. start() opens the stream on a helper thread, then a
 * ParseThread asks the subclass's parseHeader() for sample rate, channels and bits per sample,
 * builds an AndroidPcmPlayer from them, and loops on parseBody(), writing each chunk to the
 * player. Subclasses supply the two parse methods against the shared mInputStream. A small state
 * machine gates start(): INIT to PREPARE to PLAYING, back to INIT when the stream ends or fails,
 * and ERROR after repeated unusable headers.
 */
package com.obnonor.dch.device.ipcam.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.obnonor.lib.audio.AndroidPcmPlayer;
import com.obnonor.lib.utils.HttpRuntimeException;
import com.obnonor.lib.utils.LogUtil;
import com.obnonor.lib.utils.UrlUtil;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseAudioPlayer {

    /**
     * start() runs only in INIT. Nothing shown moves the state out of ERROR, so after ERROR
     * start() keeps refusing.
     */
    private enum AudioPlayerState {
        INIT,
        PREPARE,
        PLAYING,
        ERROR,
    }

    private final static String TAG = "BaseAudioPlayer";
    /**
     * Size of the shared read buffer, and so the most bytes one parseBody call can deliver.
     */
    private static final int BUFFER_LENGTH = 4096;
    /**
     * Counts retries after the first bad header: failures with retry at 0, 1 and 2 continue, and
     * the fourth bad header (retry 3) gives up.
     */
    private static final int MAX_GET_AUDIO_CONFIG_TIME = 3;

    /**
     * Keys the subclasses' parseHeader must fill; a missing key throws JSONException from getInt
     * in the parse thread.
     */
    protected static final String KEY_CHANNELS = "channels";
    protected static final String KEY_SAMPLE_RATE = "sample_rate";
    protected static final String KEY_BITS_PER_SAMPLE = "bits_per_sample";

    protected AndroidPcmPlayer mPlayer;
    protected String mUrl;
    private String mUsername;
    private String mPassword;
    protected InputStream mInputStream;
    private ParseThread mThread;

    /**
     * Reused for every parseBody call and touched only by the parse thread.
     */
    private byte[] buffer = new byte[BUFFER_LENGTH];
    private AudioPlayerState mState = AudioPlayerState.INIT;

    public void setUrl(String url) {
        this.mUrl = url;
    }

    public void setUsername(String username) {
        this.mUsername = username;
    }

    public void setPassword(String password) {
        this.mPassword = password;
    }

    protected abstract JSONObject parseHeader();
    protected abstract int parseBody(byte[] audioData);

    /**
     * Default opening without extra headers; subclasses may override, as the cookie-aware player
     * does.
     */
    protected InputStream getInputStream() {
        return UrlUtil.getInputStream(mUrl);
    }

    /**
     * Close failures are logged, not thrown. The field keeps its reference after closing.
     */
    private void closeInputStream() {
        if(mInputStream == null) return;
        try {
            mInputStream.close();
        } catch (IOException e) {
            LogUtil.w(TAG, "Unable to close audio stream");
        }
    }

    /**
     * Returns at once. The connection is opened on a new thread so a blocking network call does
     * not stall the caller.
     */
    public void start() {
        if(mUrl==null) {
            LogUtil.e(TAG, "Unable to start with null URL");
            return;
        }
        if(mState != AudioPlayerState.INIT) {
            LogUtil.e(TAG, "Unable to start under state " + mState.name());
            return;
        }

        // Moving out of INIT before spawning the thread makes a second start() call refuse while
        // the first is still connecting.
        mState = AudioPlayerState.PREPARE;

        Runnable starter = new Runnable() {
            @Override
            public void run() {
                try {
                    mInputStream = getInputStream();
                    if(mInputStream != null) {
                        mThread = new ParseThread();
                        mThread.start();
                    } else {
                        LogUtil.e(TAG, "Audio Access for URL " + mUrl + " Failed");
                        // Resetting to INIT lets a later start() try again after a failed open.
                        mState = AudioPlayerState.INIT;
                    }
                } catch (HttpRuntimeException e) {
                    LogUtil.e(TAG, "Audio Access for URL " + mUrl + " Failed");
                    mState = AudioPlayerState.INIT;
                }
            }
        };
        Thread starterThread = new Thread(starter);
        starterThread.start();
    }

    /**
     * Only sets a flag that the parse thread checks between reads, so a read already blocked
     * finishes first. mThread is null if this runs before the opener thread has created the parse
     * thread.
     */
    public void stop() {
        if(mThread!=null) {
            mThread.stopRunning();
            mThread = null;
        }
        if(mPlayer!=null) mPlayer.stop();
    }

    /**
     * Runs two loops: the first until a usable header configures the player, the second feeding
     * body bytes until stop or end of stream.
     */
    private class ParseThread extends Thread {
        private volatile boolean isRunning = true;

        @Override
        public void run() {
            super.run();

            try {
                int retry = 0;
                while(isRunning) {

                    JSONObject header = parseHeader();
                    // A null header is retried at once and does not count toward
                    // MAX_GET_AUDIO_CONFIG_TIME.
                    if(header == null) continue;

                    int sampleRate = header.getInt(KEY_SAMPLE_RATE);
                    int channelCount = header.getInt(KEY_CHANNELS);
                    int bps = header.getInt(KEY_BITS_PER_SAMPLE);

                    // Defaults are kept only when the header has a value outside the accepted
                    // ones, in which case the retry branch below is taken anyway.
                    int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_DEFAULT;
                    int audioEncodeFormat = AudioFormat.ENCODING_DEFAULT;
                    int bufferSize;
                    boolean parseSuccess = true;

                    if(channelCount == 2) {
                        channelConfig = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
                    } else if(channelCount == 1) {
                        channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
                    } else {
                        LogUtil.e(TAG, "Unknown channel number: " + channelCount);
                        parseSuccess = false;
                    }

                    if(bps == 16) {
                        audioEncodeFormat = AudioFormat.ENCODING_PCM_16BIT;
                    } else if(bps == 8) {
                        audioEncodeFormat = AudioFormat.ENCODING_PCM_8BIT;
                    } else {
                        LogUtil.e(TAG, "Unknown bits per sample: " + bps);
                        parseSuccess = false;
                    }

                    // Example: three unusable headers raise retry to 3. On the fourth, 3 < 3
                    // fails, so the state becomes ERROR and the stream is closed.
                    if(!parseSuccess) {
                        if(retry<MAX_GET_AUDIO_CONFIG_TIME) {
                            retry++;
                            LogUtil.w(TAG, "Unable to get valid audio configuration, keep trying");
                            continue;
                        } else {
                            LogUtil.w(TAG, "Unable to get valid audio configuration, give up");
                            isRunning = false;
                            mState = AudioPlayerState.ERROR;
                            closeInputStream();
                            return;
                        }
                    }

                    // Buffer size is the minimum AudioTrack reports for this rate, channel layout
                    // and encoding.
                    bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioEncodeFormat);
                    mPlayer = new AndroidPcmPlayer(AudioManager.STREAM_MUSIC, sampleRate,
                            channelConfig, audioEncodeFormat,
                            bufferSize, AudioTrack.MODE_STREAM);
                    mState = AudioPlayerState.PLAYING;
                    break;
                }

                while(isRunning) {
                    // A negative count ends the stream and a zero count just loops again. Each
                    // non-empty chunk is written, then play() is called.
                    int count = parseBody(buffer);
                    if (count < 0) break;
                    // Re-checking isRunning keeps a chunk read during stop() from reaching the
                    // player.
                    if (count > 0 && isRunning) {
                        mPlayer.write(buffer, 0, count);
                        mPlayer.play();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Reached after end of stream, stop() or a JSON error. Returning to INIT lets start()
            // run again.
            closeInputStream();
            mState = AudioPlayerState.INIT;
        }

        public void stopRunning() {
            isRunning = false;
        }
    }
}
