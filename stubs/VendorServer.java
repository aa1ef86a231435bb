// Stand-in for the vendor's HTTP server (licence, profile, updates), for local tests only.
// Run: java stubs/VendorServer.java PORT PROFILE_JSON RELEASE_JSON   (PORT 0 = any free port)
// Listens on 127.0.0.1 only and prints one line "listening on http://127.0.0.1:PORT".
// Licence activate/refresh always refuse (403); profile and release come from the given files.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VendorServer {
    private static final Pattern VERSION_CODE = Pattern.compile("\"version_code\"\\s*:\\s*(\\d+)");

    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("usage: java VendorServer.java PORT PROFILE_JSON RELEASE_JSON");
            System.exit(2);
        }
        Path profile = Path.of(args[1]);
        Path release = Path.of(args[2]);
        InetSocketAddress bind = new InetSocketAddress(InetAddress.getByName("127.0.0.1"), Integer.parseInt(args[0]));
        HttpServer server = HttpServer.create(bind, 0);
        server.createContext("/", ex -> {
            try {
                ex.getRequestBody().readAllBytes();
                handle(ex, profile, release);
            } catch (Exception e) {
                send(ex, 500, detail("Stand-in server error: " + e.getClass().getSimpleName()));
            } finally {
                ex.close();
            }
        });
        server.start();
        System.out.println("listening on http://127.0.0.1:" + server.getAddress().getPort());
        System.out.flush();
    }

    private static void handle(HttpExchange ex, Path profile, Path release) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        if (method.equals("POST") && (path.equals("/v1/licence/activate") || path.equals("/v1/licence/refresh"))) {
            send(ex, 403, detail("Request refused by the licence server stand-in"));
        } else if (method.equals("GET") && path.equals("/v1/profile")) {
            send(ex, 200, Files.readString(profile));
        } else if (method.equals("GET") && path.equals("/v1/updates/check")) {
            Integer asked = intParam(ex.getRequestURI().getRawQuery(), "version_code");
            if (asked == null) {
                send(ex, 400, detail("version_code must be a whole number"));
                return;
            }
            String json = Files.readString(release);
            Matcher m = VERSION_CODE.matcher(json);
            if (!m.find()) throw new IOException("release file has no version_code");
            if (Long.parseLong(m.group(1)) > asked) send(ex, 200, json);
            else send(ex, 404, detail("No update available"));
        } else {
            send(ex, 404, detail("Not found"));
        }
    }

    private static Integer intParam(String query, String name) {
        if (query == null) return null;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8).equals(name)) {
                try {
                    return Integer.parseInt(URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                } catch (NumberFormatException e) {
                    return null;
                }
            }
        }
        return null;
    }

    private static String detail(String message) {
        return "{\"detail\":\"" + message + "\"}";
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
    }
}
