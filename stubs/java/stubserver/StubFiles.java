// Stand-in for the app's servers (not the real server): the files it hands out, made at start,
// the ID-photo maker, and the form parser for uploads.
package stubserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

final class StubFiles {
    private StubFiles() {
    }

    /** A picture of w x h: a background colour with a lighter band and a dark block, no text. */
    static byte[] png(int w, int h, Color bg) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(bg);
        g.fillRect(0, 0, w, h);
        g.setColor(bg.brighter());
        g.fillRect(0, h / 3, w, h / 3);
        g.setColor(bg.darker().darker());
        g.fillOval(w / 3, h / 3, w / 3, h / 3);
        g.dispose();
        return write(img, "png");
    }

    /** Bytes shaped like an MP4 (ftyp box, then an mdat box of seeded noise), size bytes long. */
    static byte[] mp4(int size, long seed) {
        byte[] b = new byte[size];
        new Random(seed).nextBytes(b);
        // Only an ftyp box and an mdat header come before the random noise. A real MP4 also needs
        // a moov box describing its tracks, and these bytes have none, so no player can decode
        // them.
        byte[] head = "\0\0\0\030ftypisom\0\0\2\0isommp41\0\0\0\0mdat".getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(head, 0, b, 0, head.length);
        for (int i = 0; i < 4; i++) {
            b[24 + i] = (byte) ((size - 24) >>> (24 - 8 * i));
        }
        return b;
    }

    /** A one-page PDF with the given line of (ASCII) text. */
    static byte[] pdf(String text) {
        String stream = "BT /F1 24 Tf 72 720 Td (" + text + ") Tj ET";
        String[] objs = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R"
                        + " /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder sb = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objs.length];
        for (int i = 0; i < objs.length; i++) {
            offsets[i] = sb.length();
            sb.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
        }
        int xref = sb.length();
        sb.append("xref\n0 ").append(objs.length + 1).append("\n0000000000 65535 f \n");
        for (int off : offsets) {
            sb.append(String.format("%010d 00000 n \n", off));
        }
        sb.append("trailer\n<< /Size ").append(objs.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /** A zip laid out like an APK (manifest text, placeholder dex), naming the version it stands for. */
    static byte[] apk(String versionCode, String versionName) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            // The manifest is written as plain-text XML, while a real APK stores
            // AndroidManifest.xml in Android's binary XML form. With random bytes for classes.dex
            // and no signature entries, Android's package installer will not accept this file, so
            // only its zip layout and version strings are usable.
            zip.write(("<manifest package=\"com.miririx.baodai\" android:versionCode=\"" + versionCode
                    + "\" android:versionName=\"" + versionName + "\"/>").getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write(mp4(64 * 1024, 7));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** The ID-photo maker: the photo fitted into spec's size on colour bk; null if unreadable. */
    static byte[] idPhoto(byte[] photo, int spec, String bk, int[] sizeOut) throws IOException {
        BufferedImage src = ImageIO.read(new ByteArrayInputStream(photo));
        if (src == null) {
            return null;
        }
        // 一寸 25x35mm (spec 109) or 二寸 35x49mm (110) at 300 dpi
        int w = spec == 110 ? 413 : 295;
        int h = spec == 110 ? 579 : 413;
        Color bg = "blue".equals(bk) ? Color.BLUE : "red".equals(bk) ? Color.RED : Color.WHITE;
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setColor(bg);
        g.fillRect(0, 0, w, h);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        double scale = Math.min((double) w / src.getWidth(), (double) h / src.getHeight());
        int sw = (int) Math.round(src.getWidth() * scale);
        int sh = (int) Math.round(src.getHeight() * scale);
        g.drawImage(src, (w - sw) / 2, h - sh, sw, sh, null);
        g.dispose();
        sizeOut[0] = w;
        sizeOut[1] = h;
        return write(out, "jpg");
    }

    static byte[] write(BufferedImage img, String format) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, format, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** One form part: a plain field (filename null) or a file. */
    static final class Part {
        final String name;
        final String filename;
        final byte[] data;

        Part(String name, String filename, byte[] data) {
            this.name = name;
            this.filename = filename;
            this.data = data;
        }

    }

    /** Parses a multipart/form-data or application/x-www-form-urlencoded body. */
    static Map<String, Part> parseForm(String contentType, byte[] body) throws IOException {
        Map<String, Part> parts = new LinkedHashMap<>();
        String ct = contentType == null ? "" : contentType;
        int bi = ct.indexOf("boundary=");
        if (!ct.startsWith("multipart/") || bi < 0) {
            for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    String name = URLDecoder.decode(pair.substring(0, eq), "UTF-8");
                    byte[] value = URLDecoder.decode(pair.substring(eq + 1), "UTF-8").getBytes(StandardCharsets.UTF_8);
                    parts.put(name, new Part(name, null, value));
                }
            }
            return parts;
        }
        // ISO-8859-1 maps each byte to one char, so string positions are byte positions
        String raw = new String(body, StandardCharsets.ISO_8859_1);
        String delim = "--" + ct.substring(bi + 9).replace("\"", "").split(";")[0].trim();
        for (int pos = raw.indexOf(delim); pos >= 0 && !raw.startsWith("--", pos + delim.length()); ) {
            int headEnd = raw.indexOf("\r\n\r\n", pos);
            int next = raw.indexOf("\r\n" + delim, headEnd);
            if (headEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(raw.substring(pos, headEnd).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("[ ;]name=\"([^\"]*)\"").matcher(headers);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                parts.put(name.group(1), new Part(name.group(1), file.find() ? file.group(1) : null,
                        Arrays.copyOfRange(body, headEnd + 4, next)));
            }
            pos = next + 2;
        }
        return parts;
    }
}
