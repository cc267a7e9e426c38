// Stand-in host for IP cameras (not a real camera): the media a stand-in camera sends, all
// generated here. Pictures are drawn with java.awt (a coloured scene, a moving block and a
// seven-segment frame counter) and written as JPEG by javax.imageio; H.264 is a baseline stream
// whose macroblocks are all I_PCM (raw samples, valid but uncompressed, so frames are kept small);
// recordings are MP4 files holding such frames; audio is a 16-bit mono 8 kHz beeping tone.
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

final class CameraMedia {
    static final int AUDIO_SAMPLE_RATE = 8000;
    static final int AUDIO_CHANNELS = 1;
    static final int AUDIO_BITS = 16;

    private CameraMedia() {
    }

    /** What a frame shows: the camera's colour and the settings that change the picture. */
    static final class Look {
        Color color = new Color(40, 90, 160);
        int pan;
        int tilt;
        boolean night;
        boolean mirror;
        boolean flip;
        boolean privacy;
    }

    /**
     * Draws one w x h frame. The scene is a row of coloured blocks that pan and tilt move, a small
     * block that moves with the counter, and the counter itself in seven-segment digits.
     */
    static BufferedImage picture(int w, int h, Look look, int counter) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        if (look.privacy) {
            g.setColor(new Color(20, 20, 20));
            g.fillRect(0, 0, w, h);
            g.setColor(new Color(90, 90, 90));
            g.fillRect(w * 2 / 5, h / 3, w / 5, h / 3);
            g.dispose();
            return img;
        }
        g.setColor(look.color);
        g.fillRect(0, 0, w, h);
        g.setColor(look.color.darker());
        g.fillRect(0, h * 2 / 3, w, h - h * 2 / 3);

        // The scene is wider than the view: a pan of 180 moves it by a whole frame width.
        int dx = -look.pan * w / 180;
        int dy = look.tilt * h / 320;
        Color[] blocks = { new Color(220, 60, 50), new Color(240, 200, 40), new Color(60, 180, 80),
                new Color(240, 240, 240), new Color(150, 70, 190) };
        for (int i = -3; i <= 3; i++) {
            g.setColor(blocks[(i + 5) % blocks.length]);
            int bx = w / 2 + i * w * 2 / 5 - w / 10 + dx;
            g.fillRect(bx, h / 3 + dy, w / 5, h / 3);
        }
        int step = Math.max(1, w / 40);
        int mx = (counter * step) % (w + w / 10) - w / 10;
        g.setColor(Color.WHITE);
        g.fillRect(mx, h * 3 / 4, w / 10, h / 10);

        int digitH = Math.max(10, h / 8);
        int digitW = digitH / 2;
        String text = String.valueOf(counter);
        g.setColor(Color.BLACK);
        g.fillRect(digitW / 2, digitW / 2, text.length() * (digitW + digitW / 2) + digitW / 2, digitH + digitW);
        g.setColor(Color.WHITE);
        for (int i = 0; i < text.length(); i++) {
            drawDigit(g, text.charAt(i) - '0', digitW + i * (digitW + digitW / 2), digitW, digitW, digitH);
        }
        g.dispose();

        if (look.mirror || look.flip) {
            // mirror turns the picture left to right, flip upside down; both give a ceiling mount.
            BufferedImage turned = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D tg = turned.createGraphics();
            AffineTransform t = new AffineTransform();
            t.translate(look.mirror ? w : 0, look.flip ? h : 0);
            t.scale(look.mirror ? -1 : 1, look.flip ? -1 : 1);
            tg.drawImage(img, t, null);
            tg.dispose();
            img = turned;
        }
        if (look.night) {
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int rgb = img.getRGB(x, y);
                    int l = (((rgb >> 16) & 0xff) * 30 + ((rgb >> 8) & 0xff) * 59 + (rgb & 0xff) * 11) / 160;
                    img.setRGB(x, y, (l << 16) | (l << 8) | l);
                }
            }
        }
        return img;
    }

    // Segments a, b, c, d, e, f, g of the digits 0-9.
    private static final int[] SEGMENTS = { 0x3f, 0x06, 0x5b, 0x4f, 0x66, 0x6d, 0x7d, 0x07, 0x7f, 0x6f };

    private static void drawDigit(Graphics2D g, int d, int x, int y, int w, int h) {
        int s = SEGMENTS[d];
        int t = Math.max(2, w / 5);
        int half = h / 2;
        if ((s & 0x01) != 0) g.fillRect(x, y, w, t);
        if ((s & 0x02) != 0) g.fillRect(x + w - t, y, t, half);
        if ((s & 0x04) != 0) g.fillRect(x + w - t, y + half, t, h - half);
        if ((s & 0x08) != 0) g.fillRect(x, y + h - t, w, t);
        if ((s & 0x10) != 0) g.fillRect(x, y + half, t, h - half);
        if ((s & 0x20) != 0) g.fillRect(x, y, t, half);
        if ((s & 0x40) != 0) g.fillRect(x, y + half - t / 2, w, t);
    }

    static byte[] jpeg(BufferedImage img) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    static byte[] jpeg(int w, int h, Look look, int counter) {
        return jpeg(picture(w, h, look, counter));
    }

    // ---------------------------------------------------------------------------------------
    // H.264 (baseline, every macroblock I_PCM)

    /**
     * The coded size used for a stream announced at w x h: macroblock-aligned and small, so a
     * frame of raw samples stays far below the app's 256 KiB frame buffer. 16:9 and wider give
     * 256x144, anything else 256x192.
     */
    static int[] h264Size(int w, int h) {
        return (w * 9 >= h * 16) ? new int[] { 256, 144 } : new int[] { 256, 192 };
    }

    private static final class Bits {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        int cur;
        int n;

        void bit(int b) {
            cur = (cur << 1) | (b & 1);
            if (++n == 8) {
                out.write(cur);
                cur = 0;
                n = 0;
            }
        }

        void u(int count, int v) {
            for (int i = count - 1; i >= 0; i--) bit(v >> i);
        }

        void ue(int v) {
            int x = v + 1;
            int len = 32 - Integer.numberOfLeadingZeros(x);
            u(len - 1, 0);
            u(len, x);
        }

        void se(int v) {
            ue(v <= 0 ? -2 * v : 2 * v - 1);
        }

        void align() {
            while (n != 0) bit(0);
        }

        void trailing() {
            bit(1);
            align();
        }

        byte[] bytes() {
            return out.toByteArray();
        }
    }

    /** A NAL unit (header byte + payload) with emulation prevention, without start code. */
    private static byte[] nal(int header, byte[] rbsp) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(rbsp.length + rbsp.length / 64 + 8);
        out.write(header);
        int zeros = 0;
        for (byte b : rbsp) {
            int v = b & 0xff;
            if (zeros >= 2 && v <= 3) {
                out.write(3);
                zeros = 0;
            }
            out.write(v);
            zeros = (v == 0) ? zeros + 1 : 0;
        }
        return out.toByteArray();
    }

    static byte[] sps(int w, int h) {
        Bits b = new Bits();
        b.u(8, 66);          // profile_idc: baseline
        b.u(8, 0xc0);        // constraint_set0/1
        b.u(8, 30);          // level_idc 3.0
        b.ue(0);             // seq_parameter_set_id
        b.ue(0);             // log2_max_frame_num_minus4
        b.ue(2);             // pic_order_cnt_type
        b.ue(1);             // max_num_ref_frames
        b.u(1, 0);           // gaps_in_frame_num_value_allowed_flag
        b.ue(w / 16 - 1);    // pic_width_in_mbs_minus1
        b.ue(h / 16 - 1);    // pic_height_in_map_units_minus1
        b.u(1, 1);           // frame_mbs_only_flag
        b.u(1, 1);           // direct_8x8_inference_flag
        b.u(1, 0);           // frame_cropping_flag
        b.u(1, 0);           // vui_parameters_present_flag
        b.trailing();
        return nal(0x67, b.bytes());
    }

    static byte[] pps() {
        Bits b = new Bits();
        b.ue(0);             // pic_parameter_set_id
        b.ue(0);             // seq_parameter_set_id
        b.u(1, 0);           // entropy_coding_mode_flag: CAVLC
        b.u(1, 0);           // bottom_field_pic_order_in_frame_present_flag
        b.ue(0);             // num_slice_groups_minus1
        b.ue(0);             // num_ref_idx_l0_default_active_minus1
        b.ue(0);             // num_ref_idx_l1_default_active_minus1
        b.u(1, 0);           // weighted_pred_flag
        b.u(2, 0);           // weighted_bipred_idc
        b.se(0);             // pic_init_qp_minus26
        b.se(0);             // pic_init_qs_minus26
        b.se(0);             // chroma_qp_index_offset
        b.u(1, 1);           // deblocking_filter_control_present_flag
        b.u(1, 0);           // constrained_intra_pred_flag
        b.u(1, 0);           // redundant_pic_cnt_present_flag
        b.trailing();
        return nal(0x68, b.bytes());
    }

    /** One IDR picture of img (whose size must be a multiple of 16) as I_PCM macroblocks. */
    static byte[] idr(BufferedImage img, int idrPicId) {
        int w = img.getWidth();
        int h = img.getHeight();
        int[] rgb = img.getRGB(0, 0, w, h, null, 0, w);
        Bits b = new Bits();
        b.ue(0);             // first_mb_in_slice
        b.ue(7);             // slice_type: I (all slices)
        b.ue(0);             // pic_parameter_set_id
        b.u(4, 0);           // frame_num
        b.ue(idrPicId & 0xffff);
        b.u(1, 0);           // no_output_of_prior_pics_flag
        b.u(1, 0);           // long_term_reference_flag
        b.se(0);             // slice_qp_delta
        b.ue(1);             // disable_deblocking_filter_idc
        for (int my = 0; my < h / 16; my++) {
            for (int mx = 0; mx < w / 16; mx++) {
                b.ue(25);    // mb_type: I_PCM
                b.align();   // pcm_alignment_zero_bit
                for (int y = 0; y < 16; y++) {
                    for (int x = 0; x < 16; x++) {
                        int p = rgb[(my * 16 + y) * w + mx * 16 + x];
                        int r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, bl = p & 0xff;
                        b.u(8, clamp(16 + ((66 * r + 129 * g + 25 * bl + 128) >> 8), 16, 235));
                    }
                }
                for (int plane = 0; plane < 2; plane++) {
                    for (int y = 0; y < 8; y++) {
                        for (int x = 0; x < 8; x++) {
                            int r = 0, g = 0, bl = 0;
                            for (int k = 0; k < 4; k++) {
                                int p = rgb[(my * 16 + y * 2 + k / 2) * w + mx * 16 + x * 2 + k % 2];
                                r += (p >> 16) & 0xff;
                                g += (p >> 8) & 0xff;
                                bl += p & 0xff;
                            }
                            r /= 4;
                            g /= 4;
                            bl /= 4;
                            int c = (plane == 0)
                                    ? 128 + ((-38 * r - 74 * g + 112 * bl + 128) >> 8)
                                    : 128 + ((112 * r - 94 * g - 18 * bl + 128) >> 8);
                            b.u(8, clamp(c, 16, 240));
                        }
                    }
                }
            }
        }
        b.trailing();
        return nal(0x65, b.bytes());
    }

    private static int clamp(int v, int lo, int hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }

    private static final byte[] START_CODE = { 0, 0, 0, 1 };

    /** SPS, PPS and an IDR picture in Annex B form: one self-contained access unit. */
    static byte[] annexBFrame(BufferedImage img, int idrPicId) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] unit : new byte[][] { sps(img.getWidth(), img.getHeight()), pps(), idr(img, idrPicId) }) {
            out.write(START_CODE, 0, 4);
            out.write(unit, 0, unit.length);
        }
        return out.toByteArray();
    }

    /**
     * The 40-byte little-endian header that precedes each NIPCA media block: data size at 8,
     * time (seconds, microseconds) at 16 and 20, then at 30, 32 and 34 either frame rate, width
     * and height (video) or channels, sample rate and bits per sample (audio).
     */
    static byte[] nipcaHeader(int dataSize, long timeMillis, int v30, int v32, int v34) {
        ByteBuffer bb = ByteBuffer.allocate(40).order(ByteOrder.LITTLE_ENDIAN);
        bb.putInt(8, dataSize);
        bb.putInt(16, (int) (timeMillis / 1000));
        bb.putInt(20, (int) (timeMillis % 1000) * 1000);
        bb.putShort(30, (short) v30);
        bb.putShort(32, (short) v32);
        bb.putShort(34, (short) v34);
        return bb.array();
    }

    /** The 128-byte little-endian header of a legacy H.264 stream: fps, width, height, bitrate. */
    static byte[] legacyVideoHeader(int fps, int w, int h, int bitrate) {
        ByteBuffer bb = ByteBuffer.allocate(128).order(ByteOrder.LITTLE_ENDIAN);
        bb.putShort(6, (short) fps);
        bb.putShort(8, (short) w);
        bb.putShort(10, (short) h);
        bb.putShort(12, (short) bitrate);
        return bb.array();
    }

    // ---------------------------------------------------------------------------------------
    // MP4 recordings

    private static final class Out {
        final ByteArrayOutputStream b = new ByteArrayOutputStream();

        Out i32(long v) {
            b.write((int) (v >> 24));
            b.write((int) (v >> 16));
            b.write((int) (v >> 8));
            b.write((int) v);
            return this;
        }

        Out i16(int v) {
            b.write(v >> 8);
            b.write(v);
            return this;
        }

        Out i8(int v) {
            b.write(v);
            return this;
        }

        Out raw(byte[] v) {
            b.write(v, 0, v.length);
            return this;
        }

        Out text(String s) {
            return raw(s.getBytes(StandardCharsets.ISO_8859_1));
        }

        Out zeros(int n) {
            return raw(new byte[n]);
        }

        byte[] bytes() {
            return b.toByteArray();
        }
    }

    private static byte[] box(String type, byte[]... parts) {
        int size = 8;
        for (byte[] p : parts) size += p.length;
        Out o = new Out().i32(size).text(type);
        for (byte[] p : parts) o.raw(p);
        return o.bytes();
    }

    private static byte[] fullBox(String type, int version, int flags, byte[]... parts) {
        byte[][] all = new byte[parts.length + 1][];
        all[0] = new Out().i32(((long) version << 24) | flags).bytes();
        System.arraycopy(parts, 0, all, 1, parts.length);
        return box(type, all);
    }

    private static byte[] matrix() {
        return new Out().i32(0x00010000).i32(0).i32(0).i32(0).i32(0x00010000).i32(0).i32(0).i32(0).i32(0x40000000).bytes();
    }

    /**
     * A w x h MP4 of frameCount frames at 2 frames per second, frame i drawn with counter
     * firstCounter + i. An early free box carries a text note on lines of its own.
     */
    static byte[] mp4(int w, int h, Look look, int firstCounter, int frameCount) {
        final int timescale = 1000;
        final int delta = 500;
        int duration = frameCount * delta;
        byte[] sps = sps(w, h);
        byte[] pps = pps();

        Out samples = new Out();
        int[] sizes = new int[frameCount];
        for (int i = 0; i < frameCount; i++) {
            byte[] idr = idr(picture(w, h, look, firstCounter + i), i);
            samples.i32(idr.length).raw(idr);
            sizes[i] = idr.length + 4;
        }

        byte[] ftyp = box("ftyp", new Out().text("isom").i32(512).text("isomiso2avc1mp41").bytes());
        byte[] free = box("free", "\nstand-in camera recording\n".getBytes(StandardCharsets.ISO_8859_1));
        byte[] mdat = box("mdat", samples.bytes());
        long chunkOffset = ftyp.length + free.length + 8;

        byte[] avcC = box("avcC", new Out().i8(1).i8(sps[1] & 0xff).i8(sps[2] & 0xff).i8(sps[3] & 0xff)
                .i8(0xff).i8(0xe1).i16(sps.length).raw(sps).i8(1).i16(pps.length).raw(pps).bytes());
        Out compressor = new Out().i8(12).text("stand-in AVC");
        compressor.zeros(32 - 13);
        byte[] avc1 = box("avc1", new Out().zeros(6).i16(1).zeros(16).i16(w).i16(h).i32(0x00480000).i32(0x00480000)
                .i32(0).i16(1).raw(compressor.bytes()).i16(0x18).i16(0xffff).bytes(), avcC);
        byte[] stsd = fullBox("stsd", 0, 0, new Out().i32(1).bytes(), avc1);
        byte[] stts = fullBox("stts", 0, 0, new Out().i32(1).i32(frameCount).i32(delta).bytes());
        byte[] stsc = fullBox("stsc", 0, 0, new Out().i32(1).i32(1).i32(frameCount).i32(1).bytes());
        Out stszBody = new Out().i32(0).i32(frameCount);
        for (int s : sizes) stszBody.i32(s);
        byte[] stsz = fullBox("stsz", 0, 0, stszBody.bytes());
        byte[] stco = fullBox("stco", 0, 0, new Out().i32(1).i32(chunkOffset).bytes());
        byte[] stbl = box("stbl", stsd, stts, stsc, stsz, stco);

        byte[] vmhd = fullBox("vmhd", 0, 1, new Out().zeros(8).bytes());
        byte[] dinf = box("dinf", fullBox("dref", 0, 0, new Out().i32(1).bytes(), fullBox("url ", 0, 1)));
        byte[] minf = box("minf", vmhd, dinf, stbl);
        byte[] mdhd = fullBox("mdhd", 0, 0, new Out().i32(0).i32(0).i32(timescale).i32(duration).i16(0x55c4).i16(0).bytes());
        byte[] hdlr = fullBox("hdlr", 0, 0, new Out().i32(0).text("vide").zeros(12).text("VideoHandler").i8(0).bytes());
        byte[] mdia = box("mdia", mdhd, hdlr, minf);
        byte[] tkhd = fullBox("tkhd", 0, 3, new Out().i32(0).i32(0).i32(1).i32(0).i32(duration).zeros(8)
                .i16(0).i16(0).i16(0).i16(0).raw(matrix()).i32((long) w << 16).i32((long) h << 16).bytes());
        byte[] trak = box("trak", tkhd, mdia);
        byte[] mvhd = fullBox("mvhd", 0, 0, new Out().i32(0).i32(0).i32(timescale).i32(duration).i32(0x00010000)
                .i16(0x0100).zeros(10).raw(matrix()).zeros(24).i32(2).bytes());
        byte[] moov = box("moov", mvhd, trak);

        return new Out().raw(ftyp).raw(free).raw(mdat).raw(moov).bytes();
    }

    // ---------------------------------------------------------------------------------------
    // Audio

    /**
     * 16-bit little-endian mono samples starting at sample index first: a 440 Hz tone that
     * sounds for half of every second. Silence when on is false.
     */
    static byte[] tone(long first, int samples, boolean on) {
        ByteBuffer bb = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < samples; i++) {
            long n = first + i;
            boolean beep = on && (n % AUDIO_SAMPLE_RATE) < AUDIO_SAMPLE_RATE / 2;
            double v = beep ? Math.sin(2 * Math.PI * 440 * n / AUDIO_SAMPLE_RATE) * 8000 : 0;
            bb.putShort((short) v);
        }
        return bb.array();
    }

    /** A 44-byte PCM WAV header for dataLength bytes of the tone's format. */
    static byte[] wavHeader(int dataLength) {
        int byteRate = AUDIO_SAMPLE_RATE * AUDIO_CHANNELS * AUDIO_BITS / 8;
        ByteBuffer bb = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        bb.put("RIFF".getBytes(StandardCharsets.ISO_8859_1)).putInt(36 + dataLength)
                .put("WAVE".getBytes(StandardCharsets.ISO_8859_1)).put("fmt ".getBytes(StandardCharsets.ISO_8859_1))
                .putInt(16).putShort((short) 1).putShort((short) AUDIO_CHANNELS).putInt(AUDIO_SAMPLE_RATE)
                .putInt(byteRate).putShort((short) (AUDIO_CHANNELS * AUDIO_BITS / 8)).putShort((short) AUDIO_BITS)
                .put("data".getBytes(StandardCharsets.ISO_8859_1)).putInt(dataLength);
        return bb.array();
    }

    /** The sound level the camera reports at second t: a slow wave between 20 and 80. */
    static int soundLevel(long t) {
        return 50 + (int) Math.round(30 * Math.sin(2 * Math.PI * t / 12.0));
    }
}
