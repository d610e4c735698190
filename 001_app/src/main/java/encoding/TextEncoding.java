/*
 * Holds the charset used for text by default, UTF-8.
 */
package encoding;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public abstract class TextEncoding {
    public static final Charset DEFAULT_CHARSET = StandardCharsets.UTF_8;
}
