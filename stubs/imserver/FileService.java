/*
 * Stand-in for SERC IM's attachment web service: stores uploaded files and serves them and their thumbnails back.
 * POST /upload (HttpUploader's form), GET /download?filename&folder&width&height (the "URL" or "URL|THUMBURL" line
 * AttachmentHandler.processUrl reads), GET /files/D/F, GET /thumbs/D/F?width&height. Names are stored lower-case.
 */
package imserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.Hashtable;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class FileService implements HttpHandler, Runnable {
    private final HttpServer server;
    private final int port;
    private final File dir;

    public FileService(int port, String dir) throws IOException {
        this.port = port;
        this.dir = new File(dir);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        server.createContext("/", this);
    }

    /** Starts the server from a daemon thread, so that its dispatcher thread is a daemon too. */
    public void start() {
        execute(this);
    }

    public void run() {
        server.start();
    }

    private static void execute(Runnable r) {
        Thread t = new Thread(r, "FileService");
        t.setDaemon(true);
        t.start();
    }

    public void close() {
        server.stop(0);
    }

    /** Serves each request on a thread of its own. */
    public void handle(final HttpExchange x) {
        execute(new Runnable() {
            public void run() {
                try {
                    serve(x);
                } catch (IOException e) {
                    x.close();
                }
            }
        });
    }

    private void serve(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath(), query = x.getRequestURI().getRawQuery(), type = "text/plain";
        Hashtable q = new Hashtable();
        String[] pairs = query == null ? new String[0] : query.split("&");
        for (int i = 0; i < pairs.length; i++) {
            int eq = pairs[i].indexOf('=');
            q.put(pairs[i].substring(0, Math.max(eq, 0)), URLDecoder.decode(pairs[i].substring(eq + 1), "UTF-8"));
        }
        int code = 200;
        byte[] body;
        try {
            if (path.equals("/upload") && x.getRequestMethod().equals("POST")) {
                body = upload(x.getRequestHeaders().getFirst("Content-Type"), x.getRequestBody());
            } else if (path.equals("/download")) {
                String folder = (String) q.get("folder"), url = url(folder, stored(folder, (String) q.get("filename")));
                String n = ((String) q.get("filename")).toLowerCase();
                if (n.endsWith(".jpg") || n.endsWith(".jpeg") || n.endsWith(".png") || n.endsWith(".gif")) {
                    url += "|" + url.replaceFirst("/files/", "/thumbs/") + "?width=" + q.get("width") + "&height=" + q.get("height");
                }
                body = url.getBytes("UTF-8");
            } else if (path.startsWith("/files/") || path.startsWith("/thumbs/")) {
                int start = path.indexOf('/', 1) + 1, slash = Math.max(start, path.lastIndexOf('/'));
                File f = stored(path.substring(start, slash), path.substring(slash + 1));
                if (path.startsWith("/files/")) {
                    type = URLConnection.guessContentTypeFromName(f.getName());
                    type = type == null ? "application/octet-stream" : type;
                    body = read(new FileInputStream(f));
                } else {
                    type = f.getName().endsWith(".png") ? "image/png" : "image/jpeg";
                    body = thumbnail(f, Integer.parseInt((String) q.get("width")), Integer.parseInt((String) q.get("height")), type.substring(6));
                }
            } else {
                throw new FileNotFoundException(path);
            }
        } catch (FileNotFoundException e) {
            code = 404;
            body = ("not found: " + e.getMessage()).getBytes("UTF-8");
        } catch (RuntimeException e) {
            code = 400;
            body = ("bad request: " + e).getBytes("UTF-8");
        }
        System.out.println("http " + x.getRequestMethod() + " " + x.getRequestURI() + " -> " + code + " (" + body.length + " bytes)");
        x.getResponseHeaders().set("Content-Type", code == 200 ? type : "text/plain");
        x.sendResponseHeaders(code, body.length);
        x.getResponseBody().write(body);
        x.close();
    }

    /** Stores the file of an upload shaped like HttpUploader's (the final boundary may lack its CRLF). */
    private byte[] upload(String contentType, InputStream in) throws IOException {
        String delim = "\r\n--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        String body = new String(read(in), "ISO-8859-1");
        String folder = between(body, 0, "name=\"Folder\"\r\n\r\n", delim);
        int file = body.indexOf("name=\"FileUpload\"; filename=\"");
        String name = between(body, file, "filename=\"", "\"");
        byte[] content = between(body, file, "\r\n\r\n", delim).getBytes("ISO-8859-1");
        File f = file(utf8(folder), utf8(name));
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(content);
        out.close();
        return ("stored " + content.length + " bytes").getBytes("UTF-8");
    }

    /** All bytes of the stream, which is closed after. */
    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0;) {
            buf.write(b, 0, n);
        }
        in.close();
        return buf.toByteArray();
    }

    private static String between(String s, int from, String start, String end) {
        int i = from < 0 ? -1 : s.indexOf(start, from), j = i < 0 ? -1 : s.indexOf(end, i + start.length());
        if (j < 0) {
            throw new IllegalArgumentException("malformed multipart body");
        }
        return s.substring(i + start.length(), j);
    }

    private static String utf8(String latin1) throws IOException {
        return new String(latin1.getBytes("ISO-8859-1"), "UTF-8");
    }

    private static byte[] thumbnail(File f, int w, int h, String format) throws IOException {
        BufferedImage src = ImageIO.read(f);
        double scale = Math.min(1, Math.min((double) w / src.getWidth(), (double) h / src.getHeight()));
        int tw = Math.max(1, (int) (src.getWidth() * scale)), th = Math.max(1, (int) (src.getHeight() * scale));
        BufferedImage img = new BufferedImage(tw, th, format.equals("png") ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, 0, 0, tw, th, format.equals("png") ? null : Color.WHITE, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        return out.toByteArray();
    }

    /** Where a file is stored (names lower-cased). */
    private File file(String folder, String name) {
        if (folder == null || name == null || folder.indexOf("..") >= 0 || name.indexOf("..") >= 0 || name.indexOf('/') >= 0) {
            throw new IllegalArgumentException("bad folder or file name");
        }
        return new File(new File(dir, folder), name.toLowerCase());
    }

    private File stored(String folder, String name) throws FileNotFoundException {
        File f = file(folder, name);
        if (!f.isFile()) {
            throw new FileNotFoundException(folder + "/" + name);
        }
        return f;
    }

    private String url(String folder, File f) {
        try {
            return new URI("http", null, "127.0.0.1", port, "/files/" + folder + "/" + f.getName(), null, null).toASCIIString();
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e.toString());
        }
    }
}
