/*
 * Stand-in for the alumni portal server and the app store page, which can't be had here.
 * It does for real what the app asks of them, on 127.0.0.1 only:
 *   GET  /store/apps/details?id=PKG   the store page of PKG, its version from versions.properties
 *   POST /upload                      a multipart file, saved under OUT/uploads; answers its address
 *   GET  /uploads/NAME                a saved file
 *   POST /log                         msg=..., appended as a line to OUT/log.txt
 *   GET  /members?lat=&lng=[&world=1] members from members.csv within 5 km of the point (world: all), as JSON
 * Run alone: java stubs/Server.java PORT [DATA_DIR [OUT_DIR]]   (defaults: stubs, target/stub)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs on the JDK's built-in HttpServer, which the constructor starts at once, so a caller only
 * reads url() for the bound port (port 0 takes a free one) and calls stop() when done. Every
 * handler replies through answer(), which sends the headers with the exact body length, then the
 * body, then closes the stream. versions.properties and members.csv are read anew on each request,
 * so edits show without a restart. Uploads and log.txt go under outDir, whose uploads folder is
 * created first. params() splits on & and =, drops pairs with no name, and keeps the last value of
 * a repeated name.
 */
public class Server {
    final HttpServer http;
    final Path dataDir;
    public final Path outDir;

    public Server(int port, Path dataDir, Path outDir) throws IOException {
        this.dataDir = dataDir;
        this.outDir = outDir;
        Files.createDirectories(outDir.resolve("uploads"));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/store/apps/details", this::store);
        http.createContext("/upload", this::upload);
        http.createContext("/uploads/", this::download);
        http.createContext("/log", this::log);
        http.createContext("/members", this::members);
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        Server server = new Server(Integer.parseInt(args[0]), Paths.get(args.length > 1 ? args[1] : "stubs"),
                Paths.get(args.length > 2 ? args[2] : "target/stub"));
        System.out.println("serving on " + server.url());
    }

    static Map<String, String> params(String query) {
        Map<String, String> params = new HashMap<>();
        if (query == null) return params;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    static void answer(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static void answer(HttpExchange exchange, int status, String text) throws IOException {
        answer(exchange, status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    void store(HttpExchange exchange) throws IOException {
        Properties versions = new Properties();
        try (InputStream in = Files.newInputStream(dataDir.resolve("versions.properties"))) {
            versions.load(in);
        }
        String version = versions.getProperty(String.valueOf(params(exchange.getRequestURI().getRawQuery()).get("id")));
        if (version == null) {
            answer(exchange, 404, "no such app");
            return;
        }
        answer(exchange, 200, "text/html; charset=utf-8", ("<html><body><div itemprop=\"softwareVersion\"> " + version
                + " </div></body></html>").getBytes(StandardCharsets.UTF_8));
    }

    void upload(HttpExchange exchange) throws IOException {
        Matcher type = Pattern.compile("boundary=(\\S+)").matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
        // ISO-8859-1 keeps one char per byte, so indexes into the text are indexes into the bytes
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(body);
        int start = body.indexOf("\r\n\r\n");
        if (!type.find() || !name.find() || start < 0) {
            answer(exchange, 400, "not a multipart file upload");
            return;
        }
        int end = body.indexOf("\r\n--" + type.group(1), start);
        String fileName = Paths.get(name.group(1)).getFileName().toString();
        Files.write(outDir.resolve("uploads").resolve(fileName),
                body.substring(start + 4, end < 0 ? body.length() : end).getBytes(StandardCharsets.ISO_8859_1));
        answer(exchange, 200, url() + "/uploads/" + fileName);
    }

    void download(HttpExchange exchange) throws IOException {
        Path file = outDir.resolve("uploads").resolve(Paths.get(exchange.getRequestURI().getPath()).getFileName().toString());
        if (!Files.isRegularFile(file)) {
            answer(exchange, 404, "no such file");
            return;
        }
        answer(exchange, 200, "application/octet-stream", Files.readAllBytes(file));
    }

    void log(HttpExchange exchange) throws IOException {
        String msg = params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).get("msg");
        if (msg == null) {
            answer(exchange, 400, "no msg");
            return;
        }
        Files.write(outDir.resolve("log.txt"), (msg + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        answer(exchange, 200, "ok");
    }

    void members(HttpExchange exchange) throws IOException {
        Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
        boolean world = "1".equals(params.get("world"));
        double lat = world ? 0 : Double.parseDouble(params.get("lat"));
        double lng = world ? 0 : Double.parseDouble(params.get("lng"));
        StringBuilder json = new StringBuilder("[");
        for (String line : Files.readAllLines(dataDir.resolve("members.csv"), StandardCharsets.UTF_8)) {
            String[] member = line.split(",");
            if (member.length < 4 || member[0].equals("MIDX")) continue;
            double mLat = Double.parseDouble(member[2]);
            double mLng = Double.parseDouble(member[3]);
            if (!world && distanceKm(lat, lng, mLat, mLng) > 5) continue;
            if (json.length() > 1) json.append(',');
            json.append("{\"MIDX\":\"").append(member[0]).append("\",\"name\":\"").append(member[1].replace("\"", "\\\""))
                    .append("\",\"lat\":").append(mLat).append(",\"lng\":").append(mLng).append('}');
        }
        answer(exchange, 200, "application/json; charset=utf-8", json.append(']').toString().getBytes(StandardCharsets.UTF_8));
    }

    /** great-circle distance (haversine) */
    static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }
}
