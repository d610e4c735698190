/*
 * Declares a token's kind, length, and blank or numeric tests.
 */
package app.parse;

public interface Token {
    int getKind();

    boolean isBlank();

    boolean isNumeric();

    int length();
}
