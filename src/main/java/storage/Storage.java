/*
 * Hands out a single value on each get; Application binds a named instance that returns the
 * current gym id.
 */
package storage;

public interface Storage<T> {
    T get();
}
