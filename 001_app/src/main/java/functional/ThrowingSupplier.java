/*
 * Supplies an Object and may throw any checked Exception.
 */
package functional;

public interface ThrowingSupplier {
    Object get() throws Exception;
}
