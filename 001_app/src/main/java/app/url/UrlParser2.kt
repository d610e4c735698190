/*
 * Splits a URL string into scheme, user info, host, port, path, query and fragment, storing each
 * part as a two-element [start, end) index array into the trimmed url, and then judges the whole
 * string valid or not. The constructor runs parse, which fills the range fields from front to back
 * and ends by storing isValid() in validUrl; the getters only cut substrings out of those ranges.
 * isValid decides validity per scheme, with host checks in isValidHost, containsIllegalChars and
 * isIpv4, and passes character-class tests to CharClassMatcher. parseHostRange decides whether the
 * text before the first colon is a scheme, and it may parse that text as a nested UrlParser2 to
 * decide.
 */
package app.url

import java.util.Locale

class UrlParser2(url: String?) {
    /**
     * Every range indexes into this trimmed string, not the constructor argument; a null argument
     * stays null and leaves all ranges null.
     */
    val url: String? = url?.trim()

    /**
     * Each range is start inclusive and end exclusive. Null means the part is absent, and an equal
     * pair means the part is present but empty.
     */
    var schemeRange: IntArray? = null
    var userInfoRange: IntArray? = null
    @JvmField
    var hostRange: IntArray? = null
    var portRange: IntArray? = null
    var pathRange: IntArray? = null
    var queryRange: IntArray? = null
    var fragmentRange: IntArray? = null
    /**
     * This is set once, at the end of parse. Changing a range afterwards does not update it.
     */
    var validUrl: Boolean = false

    /**
     * This must stay below the property declarations, because initializers run in textual order
     * and would otherwise reset to null the ranges that parse has just written.
     */
    init {
        parse()
    }

    fun isValid(): Boolean {
        if (url.isNullOrEmpty()) return false

        val spaceIndex = CharClassMatcher.indexOfSpace(url, 0)
        val scheme = getScheme()

        if (scheme != null) {
            if (scheme == "http" || scheme == "https" || scheme == "ftp") {
                val hostRange = hostRange
                // A space is allowed only after the host start, and the host must contain none of
                // the characters listed in containsIllegalChars' true-flag set.
                return hostRange != null && (spaceIndex > hostRange[0] || spaceIndex < 0) && containsIllegalChars(getHost(), true)
            }

            // Схемы без "//" сразу после двоеточия
            val pathRange = pathRange
            // A path starting right after the colon means parse took its no-"//" branch, as in
            // "mailto:x".
            if (pathRange != null && pathRange[0] == schemeRange!![1] + 1) {
                when (scheme) {
                    "javascript", "data" -> return true
                    "about" -> if (pathRange[0] == pathRange[1] || CharClassMatcher.consistsOfClass(getPath(), 3, intArrayOf('-'.code))) return true
                }

                return when (scheme) {
                    "view-source", "magnet", "sms", "tel", "mailto", "geo", "tg" -> true
                    else -> false
                }
            }

            // This is reached for any other scheme followed by "//", which is valid only when no
            // space is found.
            return spaceIndex < 0
        }

        val pathRange = pathRange
        // Without a scheme, a space between index 1 and the path start rejects the URL.
        if (pathRange == null || (spaceIndex > 0 && spaceIndex < pathRange[0])) {
            return false
        }

        return isValidHost(getHost())
    }

    fun getFragment(): String? = substringOf(fragmentRange)

    fun getHost(): String? = substringOf(hostRange)?.lowercase(Locale.ROOT)

    fun getHostRange(): IntArray? = hostRange

    fun getLastPathComponent(): String? = substringOf(getLastPathComponentRange())

    /**
     * For example, in "x.com/a/b/" the path [5,10] ends in '/', so pathEnd is 9. The last '/'
     * before it is at 7, giving [8,9] = "b". A path of just "/" yields an empty range.
     */
    fun getLastPathComponentRange(): IntArray? {
        val pathRange = pathRange ?: return null

        val pathEnd = if (pathRange[1] > 0 && url!![pathRange[1] - 1] == '/') pathRange[1] - 1 else pathRange[1]
        val start = maxOf(pathRange[0], url!!.lastIndexOf('/', pathEnd - 1) + 1)
        return makeRange(start, pathEnd)
    }

    fun getPath(): String? = substringOf(pathRange)

    fun getPort(): String? = substringOf(portRange)

    fun getQuery(): String? = substringOf(queryRange)

    /**
     * A negative start maps indexOf misses to null. An end equal to the start gives an empty
     * range.
     */
    fun makeRange(start: Int, end: Int): IntArray? {
        return if (start < 0 || end < start) null else intArrayOf(start, end)
    }

    fun getScheme(): String? {
        if (!hasScheme()) return null
        return substringOf(schemeRange)?.lowercase(Locale.ROOT)
    }

    /**
     * Ranges are only set when url is non-empty, which the !! here relies on.
     */
    fun substringOf(range: IntArray?): String? {
        if (range == null || range.size < 2 || range[1] < range[0]) {
            return null
        }
        return url!!.substring(range[0], range[1])
    }

    fun getUserInfo(): String? = substringOf(userInfoRange)

    fun hasScheme(): Boolean = schemeRange != null

    fun parse() {
        if (url.isNullOrEmpty()) {
            validUrl = false
            schemeRange = null
            userInfoRange = null
            hostRange = null
            portRange = null
            pathRange = null
            queryRange = null
            fragmentRange = null
            return
        }

        val length = url.length
        // The scheme is the text before the first colon, if parseHostRange accepts it. With no
        // colon, indexOf returns -1 and the result is null.
        schemeRange = parseHostRange(0, url.indexOf(':'))
        var idx = 0

        // Проверяем есть ли схема
        schemeRange?.let {
            val schemeEnd = it[1] + 1

            if (schemeEnd < length && url[schemeEnd] == '/' && schemeEnd + 1 < length && url[schemeEnd + 1] == '/') {
                idx = schemeEnd + 2
            } else {
                // For example, "mailto:a@b" gets the path "a@b", and the host, port, query and
                // fragment stay null.
                pathRange = makeRange(schemeEnd, length)
                validUrl = isValid()
                return
            }
        }

        if (idx >= length) {
            validUrl = isValid()
            return
        }

        // fragment
        fragmentRange = makeRange(url.indexOf('#', idx), length)
        var pathEndIndex = length
        fragmentRange?.let {
            pathEndIndex = it[0]
            // The start is moved past '#' only after pathEndIndex has captured its position, so
            // the fragment excludes the delimiter.
            it[0]++
        }

        // query
        var queryStart = url.indexOf('?', idx)
        // A '?' that lies after the '#' gives end < start, so the range is null and the question
        // mark stays part of the fragment.
        queryRange = makeRange(queryStart, pathEndIndex)
        queryRange?.let {
            pathEndIndex = it[0]
            it[0]++
        }

        // path
        val slashIndex = url.indexOf('/', idx)
        pathRange = makeRange(slashIndex, pathEndIndex)

        val pathRangeValue = pathRange
        if (pathRangeValue != null) {
            pathEndIndex = pathRangeValue[0]
        } else {
            // With no slash, the path is an empty range at the end of the authority, so getPath
            // returns "" instead of null.
            pathRange = intArrayOf(pathEndIndex, pathEndIndex)
        }

        // порт
        val portStart = url.lastIndexOf(':', pathEndIndex)
        // The search runs backward from the path start. The colon must be inside (0,
        // pathEndIndex).
        if (portStart > 0 && portStart < pathEndIndex) {
            val portString = url.substring(portStart + 1, pathEndIndex)
            // An empty port, as in "host:", is accepted, which still keeps the colon out of the
            // host.
            if (portStart + 1 == pathEndIndex || CharClassMatcher.consistsOfClass(portString, 4)) {
                portRange = makeRange(portStart + 1, pathEndIndex)
                portRange?.let {
                    pathEndIndex = it[0] - 1
                }
            }
        }

        // user info
        val userInfoEnd = url.indexOf('@', idx)
        // An '@' counts only up to the host/port end, so an '@' inside the path is not treated as
        // user info.
        if (userInfoEnd > 0 && userInfoEnd <= pathEndIndex) {
            userInfoRange = makeRange(idx, userInfoEnd)
            userInfoRange?.let {
                idx = it[1] + 1
            }
        }

        // The host is whatever remains between the user info and the port or path.
        hostRange = makeRange(idx, pathEndIndex)
        validUrl = isValid()
    }

    /**
     * This returns true when the host contains none of the listed characters. The true-flag set
     * leaves out '%' and '_', so only the false-flag set rejects them.
     */
    fun containsIllegalChars(host: String?, includePercentage: Boolean): Boolean {
        val charSubSet = if (includePercentage) {
            intArrayOf('!'.code, '#'.code, '$'.code, '&'.code, '"'.code,
                      '\''.code, '('.code, ')'.code, '*'.code, '+'.code,
                      ','.code, '/'.code, ';'.code, '<'.code, '='.code,
                      '>'.code, '?'.code, '@'.code, '\\'.code, '^'.code,
                      '`'.code, '{'.code, '|'.code, '}'.code, '~'.code)
        } else {
            intArrayOf('!'.code, '#'.code, '$'.code, '%'.code, '&'.code,
                      '"'.code, '\''.code, '('.code, ')'.code, '*'.code,
                      '+'.code, ','.code, '/'.code, ';'.code, '<'.code,
                      '='.code, '>'.code, '?'.code, '@'.code, '\\'.code,
                      '^'.code, '_'.code, '`'.code, '{'.code, '|'.code,
                      '}'.code, '~'.code)
        }

        return !CharClassMatcher.containsAnyOf(host, charSubSet)
    }

    fun isIpv4(input: String?): Boolean {
        if (input == null || input.length < 7) return false

        var dotsCount = 1
        var segment = 0

        for (element in input) {
            val ch = element
            when (ch) {
                '.' -> {
                    if (++dotsCount > 4) return false
                    segment = 0
                }
                in '0'..'9' -> {
                    segment = segment * 10 + (ch - '0')
                    if (segment > 255) return false
                }
                else -> return false
            }
        }

        return dotsCount == 4
    }

    /**
     * normalizeHost keeps the length, so the index checks below can use normalizedHost safely
     * after the empty test.
     */
    fun isValidHost(host: String?): Boolean {
        if (host.isNullOrEmpty()) {
            return false
        }

        val normalizedHost = normalizeHost(host)

        // localhost и, при наличии схемы, хосты из символов класса 6 валидны
        if (normalizedHost == "localhost" ||
            (schemeRange != null && CharClassMatcher.consistsOfClass(normalizedHost, 6))) {
            return true
        }

        // IPv6
        if (normalizedHost[0] == '[' && normalizedHost[normalizedHost.length - 1] == ']') {
            return normalizedHost.length > 3 &&
                   CharClassMatcher.consistsOfClass(normalizedHost.substring(1, normalizedHost.length - 1), 8, intArrayOf(':'.code))
        }

        val domainSeparator = normalizedHost.lastIndexOf('.')

        // Проверяем нет ли двух точек подряд или точки в начале/конце
        if (domainSeparator == normalizedHost.length - 1 ||
            normalizedHost[0] == '.' ||
            domainSeparator > 0 && normalizedHost.contains("..")) {
            return false
        }

        // Проверяем на недопустимые символы
        if (!containsIllegalChars(normalizedHost, false)) {
            return false
        }

        // A path of exactly "/" accepts a host even when it has no dot.
        if ("/" == getPath()) {
            return true
        }

        if (domainSeparator < 0) {
            return false
        }

        // Извлекаем TLD
        val tld = normalizedHost.substring(domainSeparator + 1)

        // A TLD in class 4 sends the whole host to isIpv4. Any other TLD is decided by
        // BlockedWordChecker.isBlocked.
        return if (CharClassMatcher.consistsOfClass(tld, 4)) {
            isIpv4(normalizedHost)
        } else {
            BlockedWordChecker.isBlocked(tld)
        }
    }

    fun isValidUrl(): Boolean = validUrl

    /**
     * The part must be non-empty, start with a class-3 character and consist of class-7 characters
     * or '+', '.' or '-'.
     */
    fun parseHostRange(startIndex: Int, endIndex: Int): IntArray? {
        if (endIndex <= startIndex || startIndex < 0) {
            return null
        }

        if (!CharClassMatcher.matchesCharClass(url!![startIndex].code, 3)) {
            return null
        }

        val part = url.substring(startIndex, endIndex)
        if (!CharClassMatcher.consistsOfClass(part, 7, intArrayOf('+'.code, '.'.code, '-'.code))) {
            return null
        }

        if (endIndex - startIndex == 7 && "localhost" == url.substring(startIndex, endIndex).lowercase(Locale.ROOT)) {
            return null
        }

        // This test also passes when there is no dot, since indexOf then returns -1. The nested
        // text has no colon, so its own scheme lookup returns null and recursion stops after one
        // level. If the nested parse is valid, the part is treated as a host, not a scheme.
        if (url.indexOf('.', startIndex) < endIndex) {
            val str = url.substring(startIndex, endIndex)
            val nestedUrl = UrlParser2(str)

            if (nestedUrl.validUrl) {
                return null
            }
        }

        return intArrayOf(startIndex, endIndex)
    }

    override fun toString(): String {
        return "UrlParser{" +
                "url='$url'" +
                ", scheme=${getScheme()}" +
                ", userInfo=${getUserInfo()}" +
                ", host=${getHost()}" +
                ", port=${getPort()}" +
                ", path=${getPath()}" +
                ", lastPathComponent=${getLastPathComponent()}" +
                ", query=${getQuery()}" +
                ", fragment=${getFragment()}" +
                ", validUrl=$validUrl" +
                '}'
    }

    companion object {
        fun create(url: String?): UrlParser2 = UrlParser2(url)

        /**
         * This replaces the three listed full-stop variants with '.', copying the prefix
         * unchanged. It returns the same instance when none occur.
         */
        fun normalizeHost(host: String): String {
            for (i in host.indices) {
                val c = host[i]
                if (c == '。' || c == '．' || c == '｡') {
                    val builder = StringBuilder(host.length)
                    builder.append(host, 0, i)
                    for (j in i until host.length) {
                        val d = host[j]
                        builder.append(if (d == '。' || d == '．' || d == '｡') '.' else d)
                    }
                    return builder.toString()
                }
            }
            return host
        }
    }
}
