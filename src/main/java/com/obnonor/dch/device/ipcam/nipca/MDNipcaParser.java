/*
 * Reads framed video from a stream: each get call reads a 40-byte header, takes the payload size
 * from it, then reads exactly that many bytes into the start of the caller's buffer. Calls must be
 * sequential on one stream, since each consumes a whole frame.
 */
package com.obnonor.dch.device.ipcam.nipca;

import com.obnonor.lib.utils.LogUtil;
import com.obnonor.lib.utils.StreamUtil;

import java.io.IOException;
import java.io.InputStream;

public class MDNipcaParser {
    private static final String TAG = "MDNipcaParser";
    private static final int HEADER_LENGTH = 40;

    private InputStream mInputStream;

    public MDNipcaParser(InputStream inputStream) {
        mInputStream = inputStream;
    }

    public MDNipcaHeader get(byte[] buffer) {
        if (mInputStream != null) {
            MDNipcaHeader header = getHeader();
            if (header != null) {
                int dataSize = header.getDataSize();
                // A size of zero, below zero or larger than the buffer returns null after the
                // header bytes were already consumed.
                if (dataSize > 0 && dataSize <= buffer.length) {
                    int nRead;
                    int i = 0;
                    // Loops because read may return fewer bytes than asked; a zero-byte read
                    // simply retries.
                    while(dataSize > 0) {
                        try {
                            nRead = mInputStream.read(buffer, i, dataSize);
                            if (nRead >= 0) {
                                i += nRead;
                                dataSize -= nRead;
                            } else {
                                LogUtil.e(TAG, "InputStream read failed: " + nRead);
                                return null;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            return null;
                        }
                    }
                } else {
                    LogUtil.e(TAG, "Invalid data size: " + dataSize);
                    return null;
                }

                return header;
            }
        }

        return null;
    }

    private MDNipcaHeader getHeader() {
        byte[] header = new byte[HEADER_LENGTH];
        MDNipcaHeader result = null;
        try {
            // The header is parsed only after StreamUtil.readStream returns; an IOException yields
            // null.
            StreamUtil.readStream(mInputStream, header, HEADER_LENGTH);
            result = new MDNipcaHeader(header);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return result;
    }

}
