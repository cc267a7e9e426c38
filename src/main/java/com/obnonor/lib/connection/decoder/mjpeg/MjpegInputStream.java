package com.obnonor.lib.connection.decoder.mjpeg;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a multipart MJPEG stream one JPEG frame at a time. Whatever comes before a frame's JPEG
 * start marker (boundary and part headers) is skipped; a Content-Length header there gives the
 * frame size, otherwise the frame runs to the JPEG end marker. A null stream is accepted here,
 * and fails only when read.
 */
public class MjpegInputStream extends DataInputStream {
    private static final Pattern CONTENT_LENGTH = Pattern.compile("(?i)content-length\\s*:\\s*(\\d+)");

    public MjpegInputStream(InputStream in) {
        super(new BufferedInputStream(in));
    }

    /**
     * Returns the next frame, or null when its bytes do not decode as an image. Throws at stream
     * end.
     */
    public Bitmap readMjpegFrame() throws IOException {
        // Skip to the JPEG start marker FF D8, keeping the skipped text for its headers.
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        int previous = -1;
        while (true) {
            int b = readByte() & 0xff;
            if (previous == 0xff && b == 0xd8)
                break;
            if (previous != -1)
                header.write(previous);
            previous = b;
        }

        int contentLength = -1;
        Matcher matcher = CONTENT_LENGTH.matcher(header.toString("ISO-8859-1"));
        if (matcher.find())
            contentLength = Integer.parseInt(matcher.group(1));

        byte[] frame;
        if (contentLength >= 2) {
            frame = new byte[contentLength];
            frame[0] = (byte) 0xff;
            frame[1] = (byte) 0xd8;
            readFully(frame, 2, contentLength - 2);
        } else {
            // Without a length the frame ends at the JPEG end marker FF D9.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(0xff);
            out.write(0xd8);
            previous = -1;
            while (true) {
                int b = read();
                if (b == -1)
                    throw new EOFException();
                out.write(b);
                if (previous == 0xff && b == 0xd9)
                    break;
                previous = b;
            }
            frame = out.toByteArray();
        }
        return BitmapFactory.decodeByteArray(frame, 0, frame.length);
    }
}
