package app.url

/**
 * Word checks for the URL parsers. The hashes are plain string hashes: the hashed TLD tables in
 * UrlHelper were made with another hash and do not match them.
 */
object BlockedWordChecker {

    fun hash(word: String): Int = word.hashCode() and 0x7fffffff

    // A top-level label counts when it is an IDN label or at least two letters
    fun isBlocked(tld: String?): Boolean =
        tld != null && (tld.startsWith("xn--", ignoreCase = true) || (tld.length >= 2 && tld.all { it.isLetter() }))
}
