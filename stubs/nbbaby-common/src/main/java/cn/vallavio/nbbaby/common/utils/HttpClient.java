/*
 * Stand-in for the company common library cn.vallavio.nbbaby.common, which cannot be had here.
 * Own code written from its callers in this project.
 */
package cn.vallavio.nbbaby.common.utils;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublisher;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

/**
 * HTTP calls. The last int of each call is the timeout in seconds. A call that fails to connect or
 * times out gives null; no checked exception leaves it.
 */
public class HttpClient {

    /**
     * Each public call builds its URL or body and hands it to send, which runs one request on a
     * single shared JDK client and decodes the response bytes in the given charset. Params with a
     * null value are left out of queries and forms. A response with any status code, error codes
     * included, still comes back as an HttpResult.
     */
    private static final int DEFAULT_TIMEOUT = 10;

    private static final java.net.http.HttpClient CLIENT = java.net.http.HttpClient.newHttpClient();

    public static HttpResult get(String url, Map<String, Object> params) {
        return get(url, params, null, "UTF-8", DEFAULT_TIMEOUT);
    }

    public static HttpResult get(String url, Map<String, Object> params, Map<String, String> headers, String charset,
        int timeout) {
        String query = encode(params, Charset.forName(charset));
        String fullUrl = query.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + query;
        return send(fullUrl, "GET", BodyPublishers.noBody(), headers, null, charset, timeout);
    }

    /**
     * Posts the params as a JSON body when json is true, else as a form in the charset.
     */
    public static HttpResult post(String url, boolean json, Map<String, Object> params, Map<String, String> headers,
        String charset, int timeout) {
        Charset cs = Charset.forName(charset);
        String body = json ? JSON.toJSONString(params) : encode(params, cs);
        String type = json ? "application/json; charset=" + charset : "application/x-www-form-urlencoded; charset=" + charset;
        return send(url, "POST", BodyPublishers.ofString(body, cs), headers, type, charset, timeout);
    }

    public static HttpResult postWithBody(String url, String jsonBody, int timeout) {
        return send(url, "POST", BodyPublishers.ofString(jsonBody, StandardCharsets.UTF_8), null, "application/json",
            "UTF-8", timeout);
    }

    public static HttpResult deleteWithBody(String url, String jsonBody, int timeout) {
        return send(url, "DELETE", BodyPublishers.ofString(jsonBody, StandardCharsets.UTF_8), null, "application/json",
            "UTF-8", timeout);
    }

    public static HttpResult patchWithBody(String url, String jsonBody, Map<String, String> headers, int timeout) {
        return send(url, "PATCH", BodyPublishers.ofString(jsonBody, StandardCharsets.UTF_8), headers, null, "UTF-8",
            timeout);
    }

    private static String encode(Map<String, Object> params, Charset charset) {
        if (params == null) {
            return "";
        }
        return params.entrySet().stream().filter(e -> e.getValue() != null)
            .map(e -> URLEncoder.encode(e.getKey(), charset) + "=" + URLEncoder.encode(String.valueOf(e.getValue()), charset))
            .collect(Collectors.joining("&"));
    }

    private static HttpResult send(String url, String method, BodyPublisher body, Map<String, String> headers,
        String contentType, String charset, int timeout) {
        try {
            HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(timeout))
                .method(method, body);
            if (contentType != null) {
                builder.header("Content-Type", contentType);
            }
            if (headers != null) {
                headers.forEach(builder::header);
            }
            HttpResponse<byte[]> response = CLIENT.send(builder.build(), BodyHandlers.ofByteArray());
            return new HttpResult(response.statusCode(), new String(response.body(), Charset.forName(charset)));
        } catch (IOException | InterruptedException | IllegalArgumentException e) {
            return null;
        }
    }
}
