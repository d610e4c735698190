/*
 * All matches of the entity pattern are replaced in one pass; unknown names and other text stay as
 * written.
 */
package unnamed

/** Decodes the named entities bookmark files use and numeric character references. */
object HtmlEntities {
    private val entity = Regex("&(#[0-9]+|#[xX][0-9a-fA-F]+|amp|lt|gt|quot|apos|nbsp);")

    fun decode(text: String): String? = entity.replace(text) {
        when (val name = it.groupValues[1]) {
            "amp" -> "&"
            "lt" -> "<"
            "gt" -> ">"
            "quot" -> "\""
            "apos" -> "'"
            "nbsp" -> "\u00a0"
            else -> {
                // A number too large for an Int, or not a valid code point, leaves the entity as
                // written; &#x41; becomes A.
                val code = if (name[1] == 'x' || name[1] == 'X') name.substring(2).toIntOrNull(16) else name.substring(1).toIntOrNull()
                if (code != null && Character.isValidCodePoint(code)) String(Character.toChars(code)) else it.value
            }
        }
    }
}
