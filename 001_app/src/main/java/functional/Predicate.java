/*
 * A one-argument boolean test on an untyped Object value.
 */
package functional;

public interface Predicate {
    boolean test(Object value);
}
