// Stand-in for the app's remote servers: generated audio (WAV tone), placeholder PNGs and a placeholder APK.
package cn.zenrevik.stubserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class Media {
    /** PCM 8 kHz, mono, 8-bit unsigned: 8000 bytes per second = 64 kbps. */
    static final int SAMPLE_RATE = 8000;
    static final int BITRATE_KBPS = SAMPLE_RATE * 8 / 1000;
    static final int WAV_HEADER = 44;

    private Media() {}

    static long wavLength(int seconds) {
        return WAV_HEADER + (long) SAMPLE_RATE * seconds;
    }

    /** A sine tone lasting {@code seconds}, pitch chosen from the chapter id. */
    static byte[] wav(int rid, int seconds) {
        int n = SAMPLE_RATE * seconds;
        byte[] out = new byte[WAV_HEADER + n];
        put(out, 0, "RIFF");
        le32(out, 4, 36 + n);
        put(out, 8, "WAVE");
        put(out, 12, "fmt ");
        le32(out, 16, 16);
        le16(out, 20, 1);            // PCM
        le16(out, 22, 1);            // mono
        le32(out, 24, SAMPLE_RATE);
        le32(out, 28, SAMPLE_RATE);  // byte rate
        le16(out, 32, 1);            // block align
        le16(out, 34, 8);            // bits per sample
        put(out, 36, "data");
        le32(out, 40, n);
        double freq = 220 + Math.floorMod(rid, 12) * 40;
        for (int k = 0; k < n; k++) {
            double v = Math.sin(2 * Math.PI * freq * k / SAMPLE_RATE);
            out[WAV_HEADER + k] = (byte) (128 + (int) Math.round(60 * v));
        }
        return out;
    }

    /** A solid-colour square PNG (RGB, 8 bits per channel). */
    static byte[] png(int size, int rgb) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            byte[] row = new byte[1 + size * 3];
            for (int x = 0; x < size; x++) {
                row[1 + 3 * x] = (byte) (rgb >> 16);
                row[2 + 3 * x] = (byte) (rgb >> 8);
                row[3 + 3 * x] = (byte) rgb;
            }
            for (int y = 0; y < size; y++) raw.write(row);
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            try (DeflaterOutputStream d = new DeflaterOutputStream(z)) { raw.writeTo(d); }

            ByteArrayOutputStream png = new ByteArrayOutputStream();
            png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            DataOutputStream h = new DataOutputStream(ihdr);
            h.writeInt(size);
            h.writeInt(size);
            h.write(new byte[] {8, 2, 0, 0, 0});
            chunk(png, "IHDR", ihdr.toByteArray());
            chunk(png, "IDAT", z.toByteArray());
            chunk(png, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A small zip (the APK container format) naming what was asked for. */
    static byte[] apk(String name) {
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            try (ZipOutputStream z = new ZipOutputStream(b)) {
                // The manifest entry is plain text rather than the binary XML of an installable
                // Android package, and the archive has no signature or code, so Android will not
                // install it.
                z.putNextEntry(new ZipEntry("AndroidManifest.xml"));
                z.write(("<!-- placeholder package for " + name + " -->\n").getBytes(StandardCharsets.UTF_8));
                z.closeEntry();
                z.putNextEntry(new ZipEntry("assets/stub.txt"));
                z.write(("requested: " + name + "\n").getBytes(StandardCharsets.UTF_8));
                z.closeEntry();
            }
            return b.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        DataOutputStream o = new DataOutputStream(png);
        o.writeInt(data.length);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        o.write(t);
        o.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        o.writeInt((int) crc.getValue());
    }

    private static void put(byte[] b, int off, String s) {
        byte[] a = s.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(a, 0, b, off, a.length);
    }

    private static void le16(byte[] b, int off, int v) {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
    }

    private static void le32(byte[] b, int off, int v) {
        le16(b, off, v);
        le16(b, off + 2, v >> 16);
    }
}
