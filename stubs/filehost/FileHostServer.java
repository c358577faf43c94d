/*
 * Stand-in for the app's conversion server (www2.filehost.example, www1 as fallback), which can't
 * be had here. It serves what OnlineConverter calls: GET /test.txt answers; a POST of the multipart
 * form to the upload page converts the image (JPG and PNG with ImageIO, PDF with PDFBox, ICO of
 * PNG entries) and answers the result's name, which GET /upload/<name>/index.php and
 * GET /upload/<name> return.
 * It runs in the test JVM on 127.0.0.1:443 with the key that tools/test-tls.sh makes beside the
 * JVM's trust store; the JVM's hosts file points both host names at this machine.
 */
package filehost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class FileHostServer {
    private final HttpsServer server;
    private final Map<String, byte[]> results = new ConcurrentHashMap<>();
    private final AtomicInteger counter = new AtomicInteger();

    private FileHostServer(String script) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        String trustStore = System.getProperty("javax.net.ssl.trustStore");
        try (InputStream in = new FileInputStream(Paths.get(trustStore).resolveSibling("server.p12").toFile())) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/test.txt", exchange -> send(exchange, 200, "ok".getBytes(StandardCharsets.UTF_8)));
        server.createContext("/" + script, this::upload);
        server.createContext("/upload/", this::download);
        server.start();
    }

    /** Starts the server for the given upload page path (ConverterApp.getUploadPage()). */
    public static FileHostServer start(String script) throws Exception {
        return new FileHostServer(script);
    }

    public void stop() {
        server.stop(0);
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void download(HttpExchange exchange) throws IOException {
        // /upload/<name>/index.php, or /upload/<name> as DownloadManager fetches it again
        String[] parts = exchange.getRequestURI().getPath().split("/");
        byte[] result = parts.length == 3 || parts.length == 4 ? results.get(parts[2]) : null;
        if (result == null) {
            send(exchange, 404, new byte[0]);
        } else {
            send(exchange, 200, result);
        }
    }

    private void upload(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, new byte[0]);
            return;
        }
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = type.substring(type.indexOf("boundary=") + "boundary=".length());
        Map<String, List<byte[]>> form = parseForm(exchange.getRequestBody().readAllBytes(), boundary);
        String answer;
        try {
            byte[] converted = convert(form);
            if (converted == null) {
                answer = "not support";
            } else {
                // the app takes a name that starts with "android" for a result, anything else for an error
                String name = "android" + counter.incrementAndGet();
                results.put(name, converted);
                answer = name;
            }
        } catch (IOException e) {
            answer = "error;filecorrupt";
        }
        send(exchange, 200, answer.getBytes(StandardCharsets.UTF_8));
    }

    /** multipart/form-data: every field's values by name, in the order sent. */
    static Map<String, List<byte[]>> parseForm(byte[] body, String boundary) {
        Map<String, List<byte[]>> form = new HashMap<>();
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        // the first delimiter has no leading line break
        int start = indexOf(body, delimiter, 0, 2) + delimiter.length - 2;
        while (start >= 0 && start + 2 <= body.length && !(body[start] == '-' && body[start + 1] == '-')) {
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start, 0);
            int end = indexOf(body, delimiter, headersEnd, 0);
            if (headersEnd < 0 || end < 0) break;
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            int nameAt = headers.indexOf("name=\"") + "name=\"".length();
            String name = headers.substring(nameAt, headers.indexOf('"', nameAt));
            byte[] value = java.util.Arrays.copyOfRange(body, headersEnd + 4, end);
            form.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
            start = end + delimiter.length;
        }
        return form;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from, int skip) {
        outer:
        for (int i = from; i <= data.length - pattern.length + skip; i++) {
            for (int j = skip; j < pattern.length; j++) {
                if (data[i + j - skip] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static String field(Map<String, List<byte[]>> form, String name, String otherwise) {
        List<byte[]> values = form.get(name);
        return values == null ? otherwise : new String(values.get(0), StandardCharsets.UTF_8).trim();
    }

    /** The converted file, or null for an output format it does not make. */
    private static byte[] convert(Map<String, List<byte[]>> form) throws IOException {
        String format = field(form, "output_format", "");
        if (!List.of("JPG", "PNG", "PDF", "ICO").contains(format)) return null;
        List<byte[]> file = form.get("filedata");
        BufferedImage image = file == null ? null : ImageIO.read(new ByteArrayInputStream(file.get(0)));
        if (image == null) throw new IOException("not an image");
        image = resize(image, form);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        switch (format) {
            case "JPG":
                writeJpeg(copy(image, image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB),
                        Integer.parseInt(field(form, "Quality", "80")), out);
                break;
            case "PNG":
                ImageIO.write(image, "png", out);
                break;
            case "PDF":
                writePdf(image, out);
                break;
            default:
                writeIco(image, form, out);
        }
        return out.toByteArray();
    }

    /** Width and Heigth, when both are given; with Proportion the image fits inside them. */
    private static BufferedImage resize(BufferedImage image, Map<String, List<byte[]>> form) {
        String width = field(form, "Width", "");
        String height = field(form, "Heigth", "");
        if (width.isEmpty() || height.isEmpty()) return image;
        int w = Integer.parseInt(width);
        int h = Integer.parseInt(height);
        if (Boolean.parseBoolean(field(form, "Proportion", "false"))) {
            double scale = Math.min((double) w / image.getWidth(), (double) h / image.getHeight());
            w = Math.max(1, (int) Math.round(image.getWidth() * scale));
            h = Math.max(1, (int) Math.round(image.getHeight() * scale));
        }
        return copy(image, w, h, BufferedImage.TYPE_INT_ARGB);
    }

    private static BufferedImage copy(BufferedImage image, int width, int height, int type) {
        BufferedImage result = new BufferedImage(width, height, type);
        Graphics2D g = result.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, width, height, null);
        g.dispose();
        return result;
    }

    private static void writeJpeg(BufferedImage image, int quality, OutputStream out) throws IOException {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality(quality / 100f);
        try (ImageOutputStream stream = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(stream);
            writer.write(null, new IIOImage(image, null, null), param);
        } finally {
            writer.dispose();
        }
    }

    private static void writePdf(BufferedImage image, OutputStream out) throws IOException {
        try (PDDocument document = new PDDocument()) {
            PDPage page = new PDPage(new PDRectangle(image.getWidth(), image.getHeight()));
            document.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                content.drawImage(LosslessFactory.createFromImage(document, image), 0, 0);
            }
            document.save(out);
        }
    }

    /** An icon of the sizes[] asked for, each a PNG entry; bpp 8 gives indexed colours. */
    private static void writeIco(BufferedImage image, Map<String, List<byte[]>> form, OutputStream out) throws IOException {
        int bpp = Integer.parseInt(field(form, "bpp", "32"));
        int type = bpp == 8 ? BufferedImage.TYPE_BYTE_INDEXED : BufferedImage.TYPE_INT_ARGB;
        List<byte[]> sizes = form.getOrDefault("sizes[]", List.of("32".getBytes(StandardCharsets.UTF_8)));
        List<byte[]> entries = new ArrayList<>();
        ByteBuffer directory = ByteBuffer.allocate(6 + 16 * sizes.size()).order(ByteOrder.LITTLE_ENDIAN);
        directory.putShort((short) 0).putShort((short) 1).putShort((short) sizes.size());
        int offset = directory.capacity();
        for (byte[] sizeField : sizes) {
            int size = Integer.parseInt(new String(sizeField, StandardCharsets.UTF_8).trim());
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(copy(image, size, size, type), "png", png);
            entries.add(png.toByteArray());
            directory.put((byte) (size % 256)).put((byte) (size % 256)).put((byte) 0).put((byte) 0)
                    .putShort((short) 1).putShort((short) bpp).putInt(png.size()).putInt(offset);
            offset += png.size();
        }
        out.write(directory.array());
        for (byte[] entry : entries) out.write(entry);
    }
}
