/*
 * Fills a caller buffer from a legacy video stream in chunks until a start code followed by an
 * iframe or pframe byte appears, then reports where it is and how full the buffer is; printArray
 * hex-dumps a byte range to the log.
 */
package com.obnonor.dch.device.ipcam.legacy;

import com.obnonor.lib.utils.LogUtil;

import java.io.IOException;
import java.io.InputStream;

public class MDLegacyParser {
    private static final String TAG = "MDLegacyParser";
    private static final byte[] header = new byte[]{0, 0, 0, 1};
    private static final byte iframe = 0x67;
    private static final byte pframe = 0x41;

    private InputStream mInputStream;

    final protected static char[] hexArray = "0123456789ABCDEF".toCharArray();

    public MDLegacyParser(InputStream inputStream) {
        mInputStream = inputStream;
    }

    /**
     * Returns {headerIndex, endOfData}; null when the stream is null, ends or throws, and {0, 0}
     * if the buffer fills with no header found.
     */
    public int[] get(byte[] buffer, int indexInBuffer) {
        int offset = indexInBuffer + 0;
        int[] is = new int[2];

        if (mInputStream != null) {
            while (offset < buffer.length) {
                int bytesRead;
                try {
                    // Each read is capped at 2048 bytes and the remaining space; a zero-byte read
                    // just loops again.
                    bytesRead = mInputStream.read(buffer, offset, Math.min(2048, buffer.length - offset));
                    if (bytesRead < 0) {
                        LogUtil.e(TAG, "InputStream read failed: " + bytesRead);
                        return null;
                    }
                    offset += bytesRead;
                    int Headerindex = indexOfHeader(buffer, offset - bytesRead, offset);
                    if (Headerindex != -1) {
                        is[0] = Headerindex;
                        is[1] = offset;
                        return is;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
            }
            return is;
        }
        return null;
    }

    // Finds a start code followed by an iframe or pframe byte, rescanning a few bytes before startIndex
    private int indexOfHeader(byte[] buffer, int startIndex, int endIndex) {
        // Backing up eight bytes catches a header split across two reads; e.g. a chunk starting at
        // 100 is scanned from 92, one starting at 5 from 0. The loop bound keeps buffer[x + 4]
        // below endIndex.
        startIndex = startIndex - 8 > 0 ? startIndex - 8 : 0;
        for (int x = startIndex; x < endIndex - header.length; x++) {
            boolean isSame = true;
            for (int y = 0; y < header.length; y++) {
                if (buffer[x + y] != header[y]) {
                    isSame = false;
                    break;
                }
            }
            if (isSame && (buffer[x + header.length] == iframe || buffer[x + header.length] == pframe)) {
                return x;
            }
        }
        return -1;
    }

    /**
     * Writes two hex digits per byte, high nibble first, so bytes {0x0A, 0xFF} in [startIndex,
     * endIndex) log as "0AFF".
     */
    public static void printArray(byte[] buffer, int startIndex, int endIndex) {
        LogUtil.d(TAG, "from to " + startIndex + " " + endIndex);
        char[] hexChars = new char[(endIndex - startIndex) * 2];
        for (int j = startIndex; j < endIndex; j++) {
            int v = buffer[j] & 0xFF;
            hexChars[(j - startIndex) * 2] = hexArray[v >>> 4];
            hexChars[(j - startIndex) * 2 + 1] = hexArray[v & 0x0F];
        }
        LogUtil.d(TAG, new String(hexChars));
    }
}
