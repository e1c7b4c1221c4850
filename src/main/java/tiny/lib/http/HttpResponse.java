/*
 * Carries the status code, message, headers and typed content of one HTTP exchange.
 */
package tiny.lib.http;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HttpResponse<E> {
    
    private int code;
    private String message;

    private Map<String, List<String>> headers;
    private E content;
    
    public int getCode() {
        return code;
    }

    protected void setCode(int code) {
        this.code = code;
    }

    public E getContent() {
        return content;
    }

    public void setContent(E entity) {
        this.content = entity;
    }

    public boolean isSuccess() {
        // Integer division maps 200–299 to 2: 204 / 100 is 2, true; 304 / 100 is 3, false.
        return (getCode() / 100) == 2;
    }

    public Map<String, List<String>> getHeaders() {
        // Created on first use. LinkedHashMap keeps headers in insertion order, and addHeaders
        // replaces any earlier entry with the same name.
        if (headers == null)
            headers = new LinkedHashMap<>();

        return headers;
    }

    public void addHeaders(Map<String, List<String>> headers) {
        getHeaders().putAll(headers);
    }
    
    public void setMessage(String message) {
        this.message = message;
    }
}
