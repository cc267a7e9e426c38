package com.obnonor.lib.connection.decoder;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads a multipart stream piece by piece: header blocks ("Name: value" lines ended by an empty
 * line) and part bodies that end at a boundary line.
 */
public class StreamSplit {
    private final DataInputStream mInput;
    private boolean mStreamEnd = false;

    public StreamSplit(DataInputStream input) {
        mInput = input;
    }

    public boolean isAtStreamEnd() {
        return mStreamEnd;
    }

    /**
     * Reads one header block. Empty lines before it are skipped, as are lines without a colon
     * (a status line or a boundary line). Names are lower-cased: "Content-Type: image/jpeg" is
     * stored as "content-type" -> "image/jpeg".
     */
    public Map<String, String> readHeaders() throws IOException {
        Map<String, String> headers = new HashMap<String, String>();
        boolean started = false;
        String line;
        while ((line = readLine()) != null) {
            if (line.length() == 0) {
                if (started)
                    break;
                continue;
            }
            started = true;
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
        }
        return headers;
    }

    /**
     * Returns the bytes up to the boundary, without the line break that comes before it. The
     * boundary itself is consumed, and the rest of its line is left for readHeaders to skip. At
     * stream end the bytes read so far are returned; with none it throws.
     */
    public byte[] readToBoundary(String boundary) throws IOException, DecoderException {
        byte[] marker = boundary.getBytes("ISO-8859-1");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] tail = new byte[marker.length];
        int count = 0;
        while (true) {
            int b = mInput.read();
            if (b == -1) {
                mStreamEnd = true;
                if (out.size() == 0)
                    throw new DecoderException(DecoderException.Type.UNEXPECTED_END_OF_STREAM, StreamSplit.class);
                return trimLineBreak(out.toByteArray(), out.size());
            }
            out.write(b);
            // tail keeps the last marker.length bytes, oldest first, to compare with the marker
            if (count < tail.length) {
                tail[count++] = (byte) b;
            } else {
                System.arraycopy(tail, 1, tail, 0, tail.length - 1);
                tail[tail.length - 1] = (byte) b;
            }
            if (count == marker.length && b == (marker[marker.length - 1] & 0xff) && matches(tail, marker)) {
                return trimLineBreak(out.toByteArray(), out.size() - marker.length);
            }
        }
    }

    private static boolean matches(byte[] tail, byte[] marker) {
        for (int i = 0; i < marker.length; i++) {
            if (tail[i] != marker[i])
                return false;
        }
        return true;
    }

    private static byte[] trimLineBreak(byte[] data, int length) {
        if (length > 0 && data[length - 1] == '\n')
            length--;
        if (length > 0 && data[length - 1] == '\r')
            length--;
        byte[] result = new byte[length];
        System.arraycopy(data, 0, result, 0, length);
        return result;
    }

    /**
     * One line without its CR LF, or null at stream end.
     */
    private String readLine() throws IOException {
        StringBuilder line = new StringBuilder();
        int b;
        while ((b = mInput.read()) != -1) {
            if (b == '\n') {
                int length = line.length();
                if (length > 0 && line.charAt(length - 1) == '\r')
                    line.setLength(length - 1);
                return line.toString();
            }
            line.append((char) b);
        }
        mStreamEnd = true;
        return line.length() > 0 ? line.toString() : null;
    }
}
