/*
 * Holds the target URL and any extra request headers; send applies the headers and then hands the
 * connection to the subclass's parseResponse.
 */
package tiny.lib.http;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

public abstract class HttpRequest<E extends HttpResponse> {
    
    private URL url;

    private Map<String, List<String>> headers;
    
    /**
     * Returns null for any string the URL constructor rejects instead of throwing.
     */
    public static URL parseUrl(String url) {
        URL u = null;
        try {
            u = new URL(url);

        } catch (Exception ex) {
        }

        return u;
    }

    public HttpRequest(URL url) {
        this.url = url;
    }

    protected abstract E parseResponse(HttpURLConnection conn) throws IOException;

    protected E send(HttpURLConnection conn) throws IOException {
        applyHeaders(conn);

        return parseResponse(conn);
    }

    protected void applyHeaders(HttpURLConnection conn) {
        if (headers != null) {
            for (String n : headers.keySet()) {
                // Each value is added, not set, so a header with several values is sent once per
                // value.
                for (String v : headers.get(n))
                    conn.addRequestProperty(n, v);
            }
        }
    }

    public URL getUrl() {
        return url;
    }

}
