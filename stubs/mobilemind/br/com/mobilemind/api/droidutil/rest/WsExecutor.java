// Stand-in for the br.com.mobilemind REST client: builds and runs one GET or POST over
// HttpURLConnection. Kotlin code may write WsExecutor(context) thanks to WsExecutorFactory.kt.
package br.com.mobilemind.api.droidutil.rest;

import android.content.Context;
import android.util.Base64;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class WsExecutor<T> {

    private static final int TIMEOUT_MS = 15000;

    private final Context context;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private String baseUrl = "";
    private String resource = "";
    private String entity;
    private BasicAuthentication authentication;
    private WsEntityConverter<T> converter;

    public WsExecutor(Context context) {
        this.context = context;
    }

    public WsExecutor<T> setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
        return this;
    }

    /** Joined to the base URL with exactly one slash; may carry a query string. */
    public WsExecutor<T> setResource(String resource) {
        this.resource = resource;
        return this;
    }

    /** A null value is sent as "". */
    public WsExecutor<T> addHeaderParam(String name, String value) {
        headers.put(name, value == null ? "" : value);
        return this;
    }

    public WsExecutor<T> setBasicAuthentication(BasicAuthentication authentication) {
        this.authentication = authentication;
        return this;
    }

    /** JSON body for the POST. */
    public WsExecutor<T> setEntity(String entity) {
        this.entity = entity;
        return this;
    }

    @SuppressWarnings("unchecked")
    public <R> WsExecutor<R> setConverter(WsEntityConverter<R> converter) {
        WsExecutor<R> self = (WsExecutor<R>) this;
        self.converter = converter;
        return self;
    }

    public String executeGetAsString() throws IOException {
        return execute("GET", null);
    }

    public T executeGet() throws IOException {
        return converter.toObject(executeGetAsString());
    }

    public String executePostAsString() throws IOException {
        return execute("POST", entity == null ? "" : entity);
    }

    private String execute(String method, String body) throws IOException {
        String path = "/" + resource.replaceFirst("^/+", "");
        URL url = new URL(baseUrl.replaceFirst("/+$", "") + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (authentication != null) {
                String credentials = authentication.getUser() + ":" + authentication.getPassword();
                connection.setRequestProperty("Authorization", "Basic "
                        + Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
            }
            if (body != null) {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(bytes);
                }
            }
            int status = connection.getResponseCode();
            String text = readAll(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
            if (status >= 400) {
                String detail = text.length() > 300 ? text.substring(0, 300) + "..." : text;
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + ": " + method + " " + path
                        + (detail.isEmpty() ? "" : " - " + detail));
            }
            return text;
        } finally {
            connection.disconnect();
        }
    }

    private static String readAll(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
