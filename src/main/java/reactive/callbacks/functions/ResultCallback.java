/*
 * Single-method callback, usable as a lambda, that is handed one value of type T.
 */
package reactive.callbacks.functions;

/**
 * Receives one result.
 */
public interface ResultCallback<T> {
    void call(T value);
}
