/*
 * Stand-in backend: the remote systems that the service calls and that cannot be had here (the
 * company's API services, the recommend system, the connect/bip system, the ad system, the content
 * and video admin). A small program on the JDK's HTTP server that answers from a JSON data file.
 */
package cn.vallavio.stub.backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.stream.Stream;

/**
 * Loads the data file and serves each route as "METHOD /path". A route answers from the request
 * and the stored data; an unknown route, or nothing found, gives 404.
 */
public class Backend {

    private final JSONObject data;
    private final HttpServer server;
    private final Map<String, Function<Request, Object>> routes = new HashMap<>();

    /**
     * A request: query and body parameters merged into params, the JSON body as sent, the cookie.
     */
    public record Request(JSONObject params, Object body, String cookie) {
    }

    public Backend(int port, JSONObject data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        Routes.register(this);
        server.start();
    }

    /**
     * Arguments: [port] [data file], by default 8090 and stubs/backend/data.json.
     */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        Path file = Path.of(args.length > 1 ? args[1] : "stubs/backend/data.json");
        Backend backend = new Backend(port, load(file));
        System.out.println("backend listening on 127.0.0.1:" + backend.getPort() + " with " + file);
    }

    public static JSONObject load(Path file) throws IOException {
        return JSON.parseObject(Files.readString(file, StandardCharsets.UTF_8), Feature.OrderedField);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public JSONObject getData() {
        return data;
    }

    /**
     * The stored collection of that name, made empty when the file has none.
     */
    JSONArray list(String name) {
        JSONArray list = data.getJSONArray(name);
        if (list == null) {
            list = new JSONArray();
            data.put(name, list);
        }
        return list;
    }

    Stream<JSONObject> stream(String name) {
        return list(name).stream().map(JSONObject.class::cast);
    }

    void route(String methodAndPath, Function<Request, Object> answer) {
        routes.put(methodAndPath, answer);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        String path = exchange.getRequestURI().getPath();
        // The connect system's bip routes speak GBK; the others UTF-8 unless the request names a charset.
        Charset charset = Charset.forName(contentType.contains("charset=") ? contentType.replaceAll(".*charset=", "")
            : path.startsWith("/connect/bip/") ? "GBK" : "UTF-8");
        String text = new String(exchange.getRequestBody().readAllBytes(), charset);
        JSONObject params = new JSONObject(true);
        parseForm(exchange.getRequestURI().getRawQuery(), charset, params);
        Object body = null;
        if (contentType.startsWith("application/x-www-form-urlencoded")) {
            parseForm(text, charset, params);
        } else if (!text.isBlank()) {
            body = JSON.parse(text, Feature.OrderedField);
            if (body instanceof JSONObject) {
                params.putAll((JSONObject) body);
            }
        }
        Function<Request, Object> route = routes.get(exchange.getRequestMethod() + " " + path);
        Object answer;
        synchronized (data) {
            answer = route == null ? null : route.apply(new Request(params, body, exchange.getRequestHeaders().getFirst("Cookie")));
        }
        byte[] bytes = answer == null ? new byte[0] : JSON.toJSONString(answer).getBytes(charset);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=" + charset.name());
        exchange.sendResponseHeaders(answer == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static void parseForm(String text, Charset charset, JSONObject params) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), charset);
            params.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), charset));
        }
    }
}
