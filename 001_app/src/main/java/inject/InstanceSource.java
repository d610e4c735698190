package inject;

/**
 * Hands out an instance on each call.
 */
public interface InstanceSource<T> {
    T get();
}
