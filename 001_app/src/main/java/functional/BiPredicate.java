/*
 * A test on two untyped Object arguments that returns a boolean.
 */
package functional;

public interface BiPredicate {
    boolean matches(Object first, Object second);
}
