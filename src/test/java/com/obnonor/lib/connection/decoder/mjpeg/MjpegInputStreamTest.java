/*
 * Checks that MjpegInputStream splits a multipart JPEG stream into frames. Two frames of different
 * widths are written behind boundary and header lines and read back by width. A third read past
 * the last boundary must end in EOFException.
 */
package com.obnonor.lib.connection.decoder.mjpeg;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MjpegInputStreamTest {

    /**
     * Encodes a blank w-by-h bitmap as JPEG at quality 90. Native graphics mode makes this a real
     * encoding, so the decoder can recover the width.
     */
    static byte[] jpeg(int w, int h) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** Parts are found after their headers; Content-Length sizes a frame, else the JPEG end marker does. */
    @Test
    public void framing() throws Exception {
        // The widths 8 and 6 differ, so each assert shows which part was decoded.
        byte[] first = jpeg(8, 4), second = jpeg(6, 2);
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        // The lowercase header name must still be accepted as the frame's length.
        s.write(("--frame\r\nContent-Type: image/jpeg\r\ncontent-length: " + first.length + "\r\n\r\n").getBytes());
        s.write(first);
        // This part has no length header, so its end has to come from the JPEG data itself.
        s.write("\r\n--frame\r\nContent-Type: image/jpeg\r\n\r\n".getBytes());
        s.write(second);
        // A closing boundary with nothing after it, so the third read reaches end of stream.
        s.write("\r\n--frame\r\n".getBytes());
        MjpegInputStream in = new MjpegInputStream(new ByteArrayInputStream(s.toByteArray()));
        assertEquals(8, in.readMjpegFrame().getWidth());
        assertEquals(6, in.readMjpegFrame().getWidth());
        try {
            in.readMjpegFrame();
            fail();
        } catch (EOFException expected) {
        }
    }
}
