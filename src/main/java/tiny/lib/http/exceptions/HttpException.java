package tiny.lib.http.exceptions;

import java.io.IOException;

/**
 * An HTTP error; HttpUrlClient doesn't retry a request that fails with it.
 */
public class HttpException extends IOException {
}
