/*
 * Drives a request through one HttpURLConnection in a fixed order. It applies the method, lets the
 * subclass prepare the connection and sends. It then copies status, headers and message into a
 * fresh response that the subclass finishes in processResponse.
 */
package tiny.lib.http;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public abstract class BaseHttpRequest<E extends HttpResponse> extends HttpRequest<E> {
    
    private String method;

    public void setMethod(String method) {
        this.method = method;
    }

    public String getMethod() {
        return method;
    }

    public BaseHttpRequest(URL url, String method) {
        super(url);
        setMethod(method);
    }

    protected abstract E createResponse();

    protected abstract E processResponse(E res, HttpURLConnection conn) throws IOException;
    protected abstract void prepareConnection(HttpURLConnection conn);

    @Override
    protected E parseResponse(HttpURLConnection conn) throws IOException {
        
        String method = getMethod();
        // A null method leaves the connection's default, GET.
        if (getMethod() != null)
            conn.setRequestMethod(method);

        prepareConnection(conn);
        
        // Must follow setRequestMethod and prepareConnection, since reading the response code
        // connects and the request can no longer be changed.
        int code = conn.getResponseCode();

        E r = createResponse();
        
        r.setCode(code);
        r.addHeaders(conn.getHeaderFields());
        
        r.setMessage(conn.getResponseMessage());

        return processResponse(r, conn);
    }
}
