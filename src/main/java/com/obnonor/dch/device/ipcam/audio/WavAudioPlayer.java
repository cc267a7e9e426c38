/*
 * Plays a WAV stream. It reads a fixed 44-byte header at the canonical offsets to get the format,
 * then passes every following byte to the player as raw PCM.
 */
package com.obnonor.dch.device.ipcam.audio;

import com.obnonor.lib.utils.StreamUtil;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONException;
import org.json.JSONObject;

public class WavAudioPlayer extends BaseAudioPlayer {
    /**
     * Canonical WAV layout: 2-byte channel count at 22, 4-byte sample rate at 24 and 2-byte bits
     * per sample at 34. Extra chunks before the data would shift these.
     */
    private static final int HEADER_LENGTH = 44;
    private static final int HEADER_OFFSET_CHANNELS = 22;
    private static final int HEADER_OFFSET_SAMPLE_RATE = 24;
    private static final int HEADER_OFFSET_BITS_PER_SAMPLE = 34;

    @Override
    protected JSONObject parseHeader() {
        try {
            byte[] buffer = new byte[HEADER_LENGTH];
            StreamUtil.readStream(mInputStream, buffer, HEADER_LENGTH);

            ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

            int sampleRate = byteBuffer.getInt(HEADER_OFFSET_SAMPLE_RATE);
            int channelCount = byteBuffer.getShort(HEADER_OFFSET_CHANNELS);
            int bitsPerSample = byteBuffer.getShort(HEADER_OFFSET_BITS_PER_SAMPLE);

            JSONObject object = new JSONObject();
            object.put(KEY_SAMPLE_RATE, sampleRate);
            object.put(KEY_CHANNELS, channelCount);
            object.put(KEY_BITS_PER_SAMPLE, bitsPerSample);
            return object;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected int parseBody(byte[] audioData) {
        try {
            return mInputStream.read(audioData);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return -1;
    }
}
