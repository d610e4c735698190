package unnamed

import java.nio.charset.Charset

/**
 * Holds UTF-8 as the default charset, in one shared constant.
 */
object TextCharsets {
    val DEFAULT: Charset = Charsets.UTF_8
}
