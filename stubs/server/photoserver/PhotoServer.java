// Stand-in for the photo server that the app calls (www.photos.example and photos.example), which
// cannot be reached here: a small real HTTP server on localhost. The app reaches it as the JVM's
// HTTP proxy (http.proxyHost, http.proxyPort), so its URLs stay as written. It answers photo_list
// with pages of PAGE_SIZE photos of a list, add_vote by changing a photo's count by one, and a GET
// of a photo's picture or avatar with a one-colour image that it makes.
// Its data file has one photo a line, its fields split by tabs:
// list, id, name, location, avatar URL, file, day (yyyy-MM-dd), votes.
package photoserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

public class PhotoServer {
    public static final int PAGE_SIZE = 10;
    private static final int PICTURE_COLOUR = 0x4CAF50;
    private static final int AVATAR_COLOUR = 0x3F51B5;
    private final List<String[]> photos = new ArrayList<>();
    private final HttpServer server;

    public PhotoServer(Path data) throws IOException {
        for (String line : Files.readAllLines(data)) {
            if (!line.isEmpty())
                photos.add(line.split("\t"));
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized int votes(int id) {
        return Integer.parseInt(photo(String.valueOf(id))[7]);
    }

    private String[] photo(String id) {
        for (String[] p : photos) {
            if (p[1].equals(id))
                return p;
        }
        return null;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String type = "application/json";
        byte[] body = null;
        if (exchange.getRequestMethod().equals("POST")) {
            Map<String, String> form = new HashMap<>();
            for (String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] pair = field.split("=", 2);
                form.put(URLDecoder.decode(pair[0], "UTF-8"), pair.length > 1 ? URLDecoder.decode(pair[1], "UTF-8") : "");
            }
            String[] photo = photo(form.get("photo_id"));
            if (path.equals("/photooftheday/photo_list"))
                body = list(form.get("content"), Integer.parseInt(form.get("page"))).getBytes(StandardCharsets.UTF_8);
            else if (path.equals("/photooftheday/add_vote") && photo != null)
                body = vote(photo, Boolean.parseBoolean(form.get("add"))).getBytes(StandardCharsets.UTF_8);
        } else {
            String url = exchange.getRequestURI().toString();
            for (String[] p : photos) {
                if (url.equals(p[4]))
                    body = image(AVATAR_COLOUR);
                else if (path.equals("/photooftheday/" + p[6].replace("-", "") + "/" + p[5] + ".jpg"))
                    body = image(PICTURE_COLOUR);
            }
            type = "image/jpeg";
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    private String list(String content, int page) {
        List<String> rows = new ArrayList<>();
        for (String[] p : photos) {
            if (p[0].equals(content))
                rows.add("{\"id\":" + p[1] + ",\"name\":" + quote(p[2]) + ",\"location\":" + quote(p[3])
                        + ",\"avatar\":" + quote(p[4]) + ",\"file\":" + quote(p[5]) + ",\"day\":" + quote(p[6])
                        + ",\"vote\":" + p[7] + "}");
        }
        int from = Math.min(page * PAGE_SIZE, rows.size());
        return "[" + String.join(",", rows.subList(from, Math.min(from + PAGE_SIZE, rows.size()))) + "]";
    }

    private String vote(String[] photo, boolean add) {
        photo[7] = String.valueOf(Integer.parseInt(photo[7]) + (add ? 1 : -1));
        return photo[7];
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static byte[] image(int colour) throws IOException {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++)
                image.setRGB(x, y, colour);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }
}
