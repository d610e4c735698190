package text;

/**
 * The text range type of app.parse.Scanner.copyRange; nothing in the program fills one yet.
 */
public class TextBuffer {
}
