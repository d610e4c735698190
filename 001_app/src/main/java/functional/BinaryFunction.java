/*
 * A function of two untyped Object arguments that returns an Object.
 */
package functional;

public interface BinaryFunction {
    Object apply(Object first, Object second);
}
