/*
 * Fixes the method to GET and sends no body, leaving response handling to createResponse and
 * processResponse in subclasses.
 */
package tiny.lib.http;

import java.net.HttpURLConnection;
import java.net.URL;

public abstract class GetRequest<E extends HttpResponse> extends BaseHttpRequest<E> {
    public GetRequest(URL url) {
        super(url, "GET");
    }

    @Override
    protected void prepareConnection(HttpURLConnection conn) {
        // No additional processing here..
    }
}
