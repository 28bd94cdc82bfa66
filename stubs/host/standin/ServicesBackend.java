/*
 * Stands in for the services backend (an ad service), for runs and tests only: an HTTP server on
 * 127.0.0.1 answering the paths the services library requests after GIServices.SetServer(start()).
 * config gives the settings JSON set here, batch answers each request it carries as if it came
 * alone, conversion, advid and impression answer OK, bonus an empty bonus list, validate status OK,
 * and files/<name> gives its own path as its bytes. Every request is recorded, batched ones too.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ServicesBackend {
    public static class Request {
        public final String path;
        public final String query;
        public final String body;

        Request(String path, String query, String body) {
            this.path = path;
            this.query = query;
            this.body = body;
        }

        @Override
        public String toString() {
            return path + (query.isEmpty() ? "" : "?" + query) + (body.isEmpty() ? "" : " " + body);
        }
    }

    private static final Pattern BATCHED = Pattern.compile("\"func\":\"((?:[^\"\\\\]|\\\\.)*)\",\"params\":\"((?:[^\"\\\\]|\\\\.)*)\"");

    private HttpServer server;
    private final List<Request> requests = new ArrayList<>();
    private volatile String settings = "{}";
    private volatile Set<String> failing = new HashSet<>();
    private volatile Set<String> malformed = new HashSet<>();

    /** Starts on a free port and gives the base URL for GIServices.SetServer. */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** The JSON that config answers with ("{}" until set). */
    public void setSettings(String json) {
        settings = json;
    }

    /** The paths (such as "config" or "batch") answered with status 500 from now on; none clears them. */
    public void setFailing(String... paths) {
        failing = new HashSet<>(Arrays.asList(paths));
    }

    /** The paths answered with status 200 and a body that is not JSON from now on; none clears them. */
    public void setMalformed(String... paths) {
        malformed = new HashSet<>(Arrays.asList(paths));
    }

    private void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String[] answer = answer(exchange.getRequestURI().getPath().substring(1), query == null ? "" : query, body);
        byte[] bytes = answer[1].getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(Integer.parseInt(answer[0]), bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // Records the request and gives its status and body
    private String[] answer(String path, String query, String body) {
        synchronized (requests) {
            requests.add(new Request(path, query, body));
        }
        if (failing.contains(path)) {
            return new String[] {"500", ""};
        }
        if (malformed.contains(path)) {
            return new String[] {"200", "not json"};
        }
        switch (path) {
            case "config":
                return new String[] {"200", settings};
            case "batch":
                return new String[] {"200", batch(URLDecoder.decode(query.substring(query.indexOf("q=") + 2), StandardCharsets.UTF_8))};
            case "conversion":
            case "advid":
            case "impression":
                return new String[] {"200", "OK"};
            case "bonus":
                return new String[] {"200", "{\"bonuses\":[]}"};
            case "validate":
                return new String[] {"200", "{\"status\":\"OK\"}"};
            default:
                return path.startsWith("files/") ? new String[] {"200", path} : new String[] {"404", ""};
        }
    }

    // {"requests":[{"func":f,"params":p}...]} -> {"reponses":[{"func":f,"params":p,"result":{"statusCode":s,"body":b}}...]}
    private String batch(String json) {
        StringBuilder out = new StringBuilder("{\"reponses\":[");
        Matcher m = BATCHED.matcher(json);
        while (m.find()) {
            String func = unquote(m.group(1));
            String params = unquote(m.group(2));
            String[] answer = answer(func, params, "");
            out.append(out.charAt(out.length() - 1) == '[' ? "" : ",").append("{\"func\":").append(quote(func))
                    .append(",\"params\":").append(quote(params)).append(",\"result\":{\"statusCode\":").append(answer[0])
                    .append(",\"body\":").append(quote(answer[1])).append("}}");
        }
        return out.append("]}").toString();
    }

    private static String unquote(String s) {
        return s.replaceAll("\\\\(.)", "$1");
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }
}
