/*
 * Declares a scanner contract: current and peeked character, position, token comparison and range
 * copying.
 */
package app.parse;

import text.TextBuffer;

public interface Scanner {
    int compareTokens(Token token, Token token2);

    char current();

    int position();

    void copyRange(TextBuffer start, TextBuffer end, int count);

    char peek();
}
