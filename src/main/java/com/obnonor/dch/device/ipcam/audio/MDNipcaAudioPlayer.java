/*
 * Reads audio in which each payload follows a 40-byte little-endian header holding its length as
 * an unsigned 16-bit value at offset 8. The first header also supplies the format for
 * BaseAudioPlayer. parseBody reads payload bytes until mDataRemain reaches zero, then reads the
 * next header itself and takes only its length. The stream is opened with an optional cookie map.
 */
package com.obnonor.dch.device.ipcam.audio;

import com.obnonor.lib.utils.StreamUtil;
import com.obnonor.lib.utils.UrlUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MDNipcaAudioPlayer extends BaseAudioPlayer {

    private static final int HEADER_LENGTH = 40;
    private static final int HEADER_OFFSET_CHANNELS = 30;
    private static final int HEADER_OFFSET_SAMPLE_RATE = 32;
    private static final int HEADER_OFFSET_BITS_PER_SAMPLE = 34;
    private static final int HEADER_OFFSET_DATA_SIZE = 8;

    /**
     * Unread bytes left in the current payload; -1 after a failed header read, which ends the body
     * loop.
     */
    private int mDataRemain;
    private byte[] mHeaderBuffer = new byte[HEADER_LENGTH];

    public HashMap<String, String> mCookieHeader = null;

    /**
     * Reads one 40-byte header into mHeaderBuffer and returns its payload length, or -1 on
     * IOException. The mask makes it unsigned, e.g. bytes 0x00 0x02 at offset 8 give 0x0200 = 512,
     * and 0xFF 0xFF gives 65535 instead of -1.
     */
    private int getHeader() {
        int dataSize = -1;
        try {
            StreamUtil.readStream(mInputStream, mHeaderBuffer, HEADER_LENGTH);
            ByteBuffer buffer = ByteBuffer.wrap(mHeaderBuffer);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            short dataSizeShort = buffer.getShort(HEADER_OFFSET_DATA_SIZE);
            dataSize = dataSizeShort & 0xFFFF;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return dataSize;
    }

    /**
     * Adds the cookie map when opening; it is null unless setCookieHeader was called.
     */
    protected InputStream getInputStream() {
        return UrlUtil.getInputStream(mUrl, getCookieHeader());
    }

    @Override
    protected JSONObject parseHeader() {
        try {
            this.mDataRemain = getHeader();
            // A zero or failed length returns null, so the base loop goes on to read the next
            // header.
            if(this.mDataRemain > 0)  {
                ByteBuffer buffer = ByteBuffer.wrap(mHeaderBuffer);
                buffer.order(ByteOrder.LITTLE_ENDIAN);

                short sampleRateShort = buffer.getShort(HEADER_OFFSET_SAMPLE_RATE);
                short channelCountShort = buffer.getShort(HEADER_OFFSET_CHANNELS);
                short bpsShort = buffer.getShort(HEADER_OFFSET_BITS_PER_SAMPLE);

                // Sample rate is masked because rates above 32767, such as 44100, read as negative
                // shorts. Channels and bits per sample are kept signed.
                int sampleRate = sampleRateShort & 0xFFFF;
                int channelCount = channelCountShort;
                int bps = bpsShort;

                JSONObject object = new JSONObject();
                object.put(KEY_SAMPLE_RATE, sampleRate);
                object.put(KEY_CHANNELS, channelCount);
                object.put(KEY_BITS_PER_SAMPLE, bps);

                return object;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected int parseBody(byte[] audioData) {
        // Once a payload is used up, the next header is consumed here and its format fields are
        // ignored. A zero-length header leads to a zero-byte read and another header on the next
        // call.
        if(mDataRemain == 0) mDataRemain = getHeader();
        if(mDataRemain < 0) return -1;
        int readSize = audioData.length;
        // Reads at most min(remaining, buffer length) so a read never runs into the next header.
        // For example, 6000 remaining and a 4096-byte buffer give 4096 now and 1904 on the next
        // call.
        if(mDataRemain > audioData.length) {
            readSize = audioData.length;
        } else {
            readSize = mDataRemain;
        }
        try {
            int count = mInputStream.read(audioData, 0, readSize);
            if(count < 0) return -1;
            mDataRemain -= count;
            return count;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Must be set before start(), because the stream is opened on start()'s helper thread.
     */
    public void setCookieHeader(HashMap<String, String> cookieHeader) {
        this.mCookieHeader = cookieHeader;
    }

    private HashMap<String, String> getCookieHeader() {
        return mCookieHeader;
    }
}
