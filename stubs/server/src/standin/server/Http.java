/*
 * Stand-in for the car maker's backend, the update server and the map tile server: a plain local
 * test server, not the real thing. It commands no car. This file holds the request/reply plumbing
 * the three stand-in hosts share.
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Http {
    private Http() {}

    private static final SecureRandom RANDOM = new SecureRandom();

    /** One request as received: method, host, raw path and query, headers and the exact body bytes. */
    static final class Req {
        final String method;
        final String host;
        final String path;
        final String rawQuery;
        final byte[] body;
        private final HttpExchange exchange;

        Req(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            this.method = exchange.getRequestMethod().toUpperCase();
            String h = exchange.getRequestHeaders().getFirst("Host");
            h = h == null ? "" : h.toLowerCase();
            int colon = h.lastIndexOf(':');
            this.host = colon > 0 && h.indexOf(']') < colon ? h.substring(0, colon) : h;
            this.path = exchange.getRequestURI().getRawPath();
            this.rawQuery = exchange.getRequestURI().getRawQuery();
            try (InputStream in = exchange.getRequestBody()) {
                this.body = in.readAllBytes();
            }
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        /** Path plus "?query" exactly as sent, which is what the app signs. */
        String pathWithQuery() {
            return rawQuery == null ? path : path + "?" + rawQuery;
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** The body as a JSON object; an absent body counts as {}. */
        JSONObject json() {
            String text = text();
            if (text.isBlank()) return new JSONObject();
            try {
                return new JSONObject(text);
            } catch (JSONException e) {
                throw new ApiError(400, "invalid_json", "Corpo da requisição não é um JSON válido.");
            }
        }

        Map<String, String> query() {
            Map<String, String> values = new LinkedHashMap<>();
            if (rawQuery == null || rawQuery.isEmpty()) return values;
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                values.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
            return values;
        }

        /** Path segments after the leading '/'. */
        String[] segments() {
            return path.length() <= 1 ? new String[0] : path.substring(1).split("/", -1);
        }
    }

    static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Reply json(int status, Object value) {
            return new Reply(status, "application/json; charset=utf-8", value.toString().getBytes(StandardCharsets.UTF_8));
        }

        static Reply ok(JSONObject value) {
            return json(200, value);
        }

        static Reply ok(JSONArray value) {
            return json(200, value);
        }
    }

    /** An error reply in the shape the app reads: {"code", "message"}. */
    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final String code;

        ApiError(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }

        Reply reply() {
            return Reply.json(status, new JSONObject().put("code", code).put("message", getMessage()));
        }
    }

    static void send(HttpExchange exchange, Reply reply) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        if (reply.body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body);
            }
        }
        exchange.close();
    }

    /** A string member, or null when it is absent or JSON null. */
    static String text(JSONObject object, String key) {
        return object.isNull(key) ? null : object.optString(key);
    }

    static String sha256Hex(byte[] value) {
        return HexFormat.of().formatHex(sha256(value));
    }

    static String sha256Hex(String value) {
        return sha256Hex(value.getBytes(StandardCharsets.UTF_8));
    }

    static byte[] sha256(byte[] value) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(value);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Random bytes as URL-safe Base64 without padding, like the app's own tokens. */
    static String token(int bytes) {
        byte[] value = new byte[bytes];
        RANDOM.nextBytes(value);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }
}
