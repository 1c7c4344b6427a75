// Stand-in for the dispatch backend's file store: the files it serves under /FILE/ (order voices, the voice
// cache package, talk messages, certificate pictures, pay QR images, the APK update). Voices and pictures
// that the seed data names are made here (a WAV tone, a PNG pattern); uploads are kept as they came.

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

final class BackendFiles {

    static final int WAV_RATE = 8000;

    /** Root of what /FILE/ serves. */
    final File root;

    BackendFiles(File dataDir) {
        this.root = new File(dataDir, "FILE");
        root.mkdirs();
    }

    /** A file under /FILE/ for a path like "/FILE_VOICE/1.wav" or "FILE/CERT/x.png" (the FILE/ prefix is dropped). */
    File file(String path) {
        String p = path.startsWith("/") ? path.substring(1) : path;
        if (p.startsWith("FILE/")) {
            p = p.substring(5);
        }
        File f = new File(root, p);
        try {
            if (!f.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }
        return f;
    }

    byte[] read(String path) {
        File f = file(path);
        try {
            return f != null && f.isFile() ? Files.readAllBytes(f.toPath()) : null;
        } catch (IOException e) {
            return null;
        }
    }

    void write(String path, byte[] bytes) throws IOException {
        File f = file(path);
        if (f == null) {
            throw new IOException("bad path " + path);
        }
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(bytes);
        }
    }

    /**
     * A mono 16-bit WAV of `beeps` short tones (pitch from `pitch`), written at `path` unless it exists.
     * Returns its length in milliseconds.
     */
    long toneWav(String path, int beeps, int pitch) throws IOException {
        int beepMs = 250;
        int gapMs = 150;
        int totalMs = beeps * (beepMs + gapMs) + 200;
        int samples = WAV_RATE * totalMs / 1000;
        File f = file(path);
        if (f != null && f.isFile()) {
            return wavMillis(Files.readAllBytes(f.toPath()));
        }
        ByteBuffer pcm = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        double freq = 440 + 60 * (pitch % 8);
        for (int i = 0; i < samples; i++) {
            int ms = i * 1000 / WAV_RATE;
            int slot = ms % (beepMs + gapMs);
            boolean on = ms < beeps * (beepMs + gapMs) && slot < beepMs;
            short v = on ? (short) (Math.sin(2 * Math.PI * freq * i / WAV_RATE) * 9000) : 0;
            pcm.putShort(v);
        }
        write(path, wav(pcm.array(), WAV_RATE));
        return totalMs;
    }

    static byte[] wav(byte[] pcm, int rate) {
        ByteBuffer b = ByteBuffer.allocate(44 + pcm.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + pcm.length).put("WAVE".getBytes());
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
                .putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes()).putInt(pcm.length).put(pcm);
        return b.array();
    }

    /** Length of a PCM WAV in milliseconds, or -1 when the bytes are no WAV this can read. */
    static long wavMillis(byte[] bytes) {
        if (bytes == null || bytes.length < 44 || !"RIFF".equals(new String(bytes, 0, 4)) || !"WAVE".equals(new String(bytes, 8, 4))) {
            return -1;
        }
        ByteBuffer b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        int pos = 12;
        int byteRate = 0;
        while (pos + 8 <= bytes.length) {
            String id = new String(bytes, pos, 4);
            int size = b.getInt(pos + 4);
            if ("fmt ".equals(id)) {
                byteRate = b.getInt(pos + 12);
            } else if ("data".equals(id) && byteRate > 0) {
                return Math.min(size, bytes.length - pos - 8) * 1000L / byteRate;
            }
            pos += 8 + size + (size & 1);
        }
        return -1;
    }

    /** A PNG of a square pattern derived from `text` (certificate pictures, pay QR codes). */
    void patternPng(String path, String text) throws IOException {
        File f = file(path);
        if (f != null && f.isFile()) {
            return;
        }
        byte[] h;
        try {
            h = MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"));
        } catch (Exception e) {
            throw new IOException(e);
        }
        int cells = 16;
        int cell = 12;
        int size = cells * cell + 2 * cell;
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                img.setRGB(x, y, 0xFFFFFF);
            }
        }
        for (int cy = 0; cy < cells; cy++) {
            for (int cx = 0; cx < cells; cx++) {
                int bit = cy * cells + cx;
                boolean dark = ((h[(bit / 8) % h.length] >> (bit % 8)) & 1) == 1;
                if (dark) {
                    for (int y = 0; y < cell; y++) {
                        for (int x = 0; x < cell; x++) {
                            img.setRGB(cell + cx * cell + x, cell + cy * cell + y, 0x000000);
                        }
                    }
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        write(path, out.toByteArray());
    }

    /**
     * Packs every voice under FILE_VOICE/ (not the package itself) into FILE_VOICE/FILE_VOICE.zip and
     * returns the package version: a digest of its contents, so it changes only when the voices change.
     */
    String buildVoiceZip() throws IOException {
        File dir = file("FILE_VOICE/");
        dir.mkdirs();
        File[] voices = dir.listFiles((d, n) -> n.endsWith(".wav") || n.endsWith(".mp3") || n.endsWith(".amr"));
        Arrays.sort(voices);
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-1");
        } catch (Exception e) {
            throw new IOException(e);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (File v : voices) {
                byte[] content = Files.readAllBytes(v.toPath());
                md.update(v.getName().getBytes("UTF-8"));
                md.update(content);
                zip.putNextEntry(new ZipEntry("FILE_VOICE/" + v.getName()));
                zip.write(content);
                zip.closeEntry();
            }
        }
        write("FILE_VOICE/FILE_VOICE.zip", bytes.toByteArray());
        StringBuilder sb = new StringBuilder();
        byte[] d = md.digest();
        for (int i = 0; i < 6; i++) {
            sb.append(String.format("%02x", d[i]));
        }
        return sb.toString();
    }
}
