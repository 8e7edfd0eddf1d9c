package stubs.analytics;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The HTTP side shared by the analytics stand-ins: query building and a GET per hit, to the
 * server named by the system property {@link #BASE_URL_PROPERTY}.
 */
public final class Hits {

    public static final String BASE_URL_PROPERTY = "stubs.analytics.url";
    public static final String DEFAULT_BASE_URL = "http://127.0.0.1:8089";

    private Hits() {
    }

    /**
     * Appends key=value (URL-encoded) to the query; nothing for a null value.
     */
    public static void param(StringBuilder query, String key, String value) {
        if (value == null) {
            return;
        }
        if (query.length() > 0) {
            query.append('&');
        }
        try {
            query.append(key).append('=').append(URLEncoder.encode(value, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public static String baseUrl() {
        String base = System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL);
        return base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
    }

    /**
     * GETs the URL; true on a 2xx answer.
     */
    public static boolean send(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setRequestMethod("GET");
            int code = connection.getResponseCode();
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in != null) {
                while (in.read() != -1) {
                    // drain so the connection can be reused
                }
                in.close();
            }
            return code >= 200 && code < 300;
        } catch (IOException e) {
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
