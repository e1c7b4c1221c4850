/*
 * Runs HTTP requests on a fixed thread pool and returns each result through a Future. Every
 * attempt takes a semaphore permit, opens a connection, sends the request and closes the
 * connection again. Failed attempts are retried after a delay. An optional listener then hears of
 * the final response or error, either on the pool thread or through BackgroundExecutor.post.
 */
package tiny.lib.http;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;

import tiny.lib.http.exceptions.HttpException;
import tiny.lib.log.AppLog;
import tiny.lib.misc.BackgroundExecutor;
import tiny.lib.misc.utils.DebugUtils;

public class HttpUrlClient {
    private final ExecutorService executor;
    private final Semaphore semaphore;
    private final long retryDelayMs;
    private final int maxRetries;

    /**
     * Both the pool size and the semaphore permits come from connections; retries counts extra
     * attempts after the first.
     */
    public HttpUrlClient(int connections, int retries, long retryDelayMs) {
        this.retryDelayMs = retryDelayMs;
        this.semaphore    = new Semaphore(connections);
        this.executor     = Executors.newFixedThreadPool(connections);
        this.maxRetries   = retries;
    }

    public <T extends HttpResponse<?>> Future<T> execute(final HttpRequest<T> req) {
        // Without a listener the outcome is only seen through the Future.
        return execute(req, null, false);
    }
    
    /**
     * onResponse fires when the last attempt gave a response; otherwise onError is called, and its
     * error is null when send returned null without throwing.
     */
    public interface Listener<T extends HttpResponse<?>> {
        public void onResponse(HttpRequest req, HttpResponse res);
        public void onError(HttpRequest req, Throwable err);
    }
    
    public <T extends HttpResponse<?>> Future<T> execute(final HttpRequest<T> req, final Listener<T> listener,
                                                         final boolean callOnMainThread) {
        return executor.submit(new Callable<T>() {
            @Override
            public T call() throws InterruptedException {
                T res = null;
                Throwable err = null;
                
                if (AppLog.getLevel() >= 50) {
                    AppLog.debug("HttpUrlClient", "execute(): req = '%s'", req);
                    DebugUtils.trace();
                }

                // Example: with maxRetries 2, the loop test sees retryIn go from 2 to 1 and from 1
                // to 0, both continuing, then from 0 to -1, stopping, so at most three attempts
                // run.
                int retryIn = maxRetries;
                URL url     = req.getUrl();

                boolean wasError;
                do {
                    wasError = false;

                    semaphore.acquire();
                    HttpURLConnection conn = null;
                    try {
                        conn = openConnection(url);
                        res  = req.send(conn);
                        
                        // Cleared so an exception from an earlier attempt is not reported after a
                        // later one; a null response still counts as a failure and is retried.
                        err = null;
                        wasError = res == null;
                        
                    } catch (HttpException ex) {
                    	if (AppLog.getLevel() >= 50)
                            AppLog.error("HttpUrlClient", "execute()", ex);
                    	else
                            AppLog.warn("HttpUrlClient", "execute()[%s]: %s", req, ex.getMessage());
                        
                    	err = ex;
                        // Setting retryIn to zero makes the loop's decrement give -1, so an
                        // HttpException ends the attempts at once.
                        wasError = true;
                        // Do not retry on HTTP errors
                        retryIn  = 0;

                    } catch (Exception ex) {
                    	if (AppLog.getLevel() >= 50)
                            AppLog.error("HttpUrlClient", "execute()", ex);
                    	else
                            AppLog.warn("HttpUrlClient", "execute()[%s]: %s", req, ex.getMessage());
                        
                        err = ex;
                        wasError = true;

                    }

                    if (conn != null)
                        closeConnection(conn);
                    
                    // Released only after the connection is closed, so permits bound open
                    // connections.
                    semaphore.release();
                    
                    if (wasError && retryDelayMs != 0)
                        Thread.sleep(retryDelayMs);

                } while (wasError && --retryIn >= 0);

                if (listener != null) {
                    if (res != null) {
                        if (callOnMainThread) {
                            // Copied into final locals because res and err are reassigned in the
                            // loop and the anonymous Runnable can only capture effectively final
                            // values.
                            final HttpResponse responseCopy = res;
                            BackgroundExecutor.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onResponse(req, responseCopy);
                                }
                            });
                        } else {
                            listener.onResponse(req, res);
                        }
                        
                    } else {
                        if (callOnMainThread) {
                            final Throwable errCopy = err;
                            BackgroundExecutor.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onError(req, errCopy);
                                }
                            });
                        } else {
                            listener.onError(req, err);
                        }
                    }
                }

                if (AppLog.getLevel() >= 50)
                    DebugUtils.trace(String.format("execute(): req: '%s', response: '%s'", req, res));

                return res;
            }
        });
    }

    protected void closeConnection(HttpURLConnection conn) {
        conn.disconnect();
    }

    /**
     * openConnection and createConnection are hooks; subclasses can override either to change how
     * each attempt's connection is made.
     */
    protected HttpURLConnection openConnection(URL url) throws IOException {
        return createConnection(url);
    }
    
    protected HttpURLConnection createConnection(URL url) throws IOException {
        return (HttpURLConnection) url.openConnection();
    }
}
