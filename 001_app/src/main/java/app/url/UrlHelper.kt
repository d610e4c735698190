/*
 * Collects string helpers for URLs in one stateless object: case-insensitive scheme prefix tests,
 * hand-written extraction of authority, hostname, query values and the text after the last dot, a
 * heuristic registrable domain, a data: URL for showing a message, and normalizeUrl, which adds a
 * missing scheme and encodes the host. Several helpers build on each other. getRegistrableDomain
 * starts from getHostname and parseNumericIpHost, and normalizeUrl takes validity and host
 * positions from UrlParser2, uses isPublicSuffix to choose the scheme, and falls back to
 * UrlParser.fillTemplate. The TLD and suffix tests compare BlockedWordChecker.hash of a lowercased
 * label against fixed sets of values.
 */
package app.url

internal object UrlHelper {

    // Java callers read UrlHelper.instance
    @JvmField val instance = this

    // Builds a data: URL holding a small centered HTML page with the given title and message
    fun htmlDataUrl(message: String?, title: String?): String {
        // A null message becomes an empty body, and the text is escaped, so any markup in it shows
        // as plain text.
        val body = HtmlEntityDecoder.escapeHtml(message ?: "")
        val html = "<head><title>" + HtmlEntityDecoder.escapeHtml(if (title.isNullOrEmpty()) "Untitled" else title) +
            "</title><meta charset=\"utf-8\" name=\"viewport\" content=\"width=device-width, initial-scale=1, user-scalable=no, minimal-ui\"><style>body{font-family:-apple-system;text-align:center;margin-top:120px;color:black}@media(prefers-color-scheme:dark){body{color:white}}</style></head><body>" +
            body + "</body>"
        val encoded = HtmlEntityDecoder.encodeUrl(html)
        // If encodeUrl returns null, the unencoded HTML is appended after the prefix instead.
        return "data:text/html," + (encoded ?: html)
    }

    fun getRegistrableDomain(url: String?): String {
        val host = getHostname(url)
        // getHostname returns empty for null input or input without "://", so those cases end
        // here.
        if (host.isEmpty()) return ""
        // IP literals and any host containing a colon are returned whole, with no label trimming.
        if (!parseNumericIpHost(host)) {
            val dotIdx = host.lastIndexOf('.')
            if (dotIdx >= 0) {
                val hostStart = host.lastIndexOf('.', dotIdx - 1)
                // A host with a single dot, such as example.com, skips this block and is returned
                // unchanged at the end.
                if (hostStart >= 0) {
                    val tld = host.substring(dotIdx + 1).lowercase()
                    val domainPart = host.substring(hostStart + 1, dotIdx).lowercase()

                    if ("io".equals(tld, ignoreCase = true) && "github".equals(domainPart, ignoreCase = true)) {
                        // Keep the user part of *.github.io hosts
                        val domStart = host.lastIndexOf('.', hostStart - 1)
                        if (domStart >= 0) {
                            return host.substring(domStart + 1)
                        }
                    } else {
                        for (commonTld in arrayOf("com", "net", "org", "gov", "co", "edu")) {
                            if (commonTld.equals(tld, ignoreCase = true)) {
                                val domain = host.substring(hostStart + 1)
                                return domain
                            }
                        }
                        // For other TLDs a third label is kept, because second-level registries
                        // like co.uk need it.
                        val domStart = host.lastIndexOf('.', hostStart - 1)
                        if (domStart >= 0) {
                            return host.substring(domStart + 1)
                        }
                    }
                    // Reached when there are too few labels to trim, such as user.github.io
                    // itself, which stays whole.
                    return host
                }
            }
        }
        return host
    }

    fun getHost(url: String?): String? {
        // UrlParser2 supplies the host as start and end offsets into url, and the result is
        // lowercased. The method returns null when no two-element range exists.
        val parts = UrlParser2.create(url).getHostRange()
        if (parts != null && parts.size == 2 && url != null) {
            return url.substring(parts[0], parts[1]).lowercase()
        }
        return null
    }

    // Scans backwards for the text after the last dot, ending before '?' or '#'
    fun getUrlParts(url: String?): IntArray? {
        if (url == null || url.isEmpty()) return null

        var idx = url.length - 1
        var dotIdx = -1
        var endIdx = url.length

        while (idx > -1) {
            when (url[idx]) {
                '.' -> if (dotIdx == -1 || dotIdx > endIdx) {
                    dotIdx = idx + 1
                }
                '/' -> {
                    // A slash belonging to "://" or one before any dot gives no match
                    if (dotIdx != -1 && dotIdx <= endIdx &&
                        (idx < 2 || url[idx - 1] != '/' || url[idx - 2] != ':')
                    ) {
                        break
                    }
                    return null
                }
                else -> if (url[idx] == '#' || url[idx] == '?') {
                    endIdx = idx
                }
            }

            idx--
        }

        // The result is null if no dot precedes the end marker or if the scan reaches the start
        // without finding a slash.
        return if (dotIdx != -1 && dotIdx < endIdx) {
            intArrayOf(dotIdx, endIdx)
        } else {
            null
        }
    }

    /**
     * Takes everything after the first "://" up to the next '/' or the end of the string, so
     * userinfo and port stay in the result.
     */
    fun getAuthority(url: String?): String {
        if (url == null) return ""
        val schemeIdx = url.indexOf("://")
        if (schemeIdx == -1) return ""
        val start = schemeIdx + 3
        val end = url.indexOf('/', start)
        return url.substring(start, if (end == -1) url.length else end)
    }

    fun getHostname(url: String?): String {
        if (url == null) return ""
        val schemeIdx = url.indexOf("://")
        if (schemeIdx == -1) return ""
        val start = schemeIdx + 3
        val end = url.indexOf('/', start)
        val authority = url.substring(start, if (end == -1) url.length else end)
        // For a bracketed IPv6 host the port colon is searched only after ']'. For example,
        // "[::1]:8080" gives "[::1]".
        val portIdx = if (authority.startsWith("[")) authority.indexOf(':', authority.indexOf(']').coerceAtLeast(0)) else authority.indexOf(':')
        return if (portIdx == -1) authority else authority.substring(0, portIdx)
    }

    fun getQueryParam(url: String?, param: String?, decode: Boolean): String? =
        findQueryParam(url, param, 0, decode)

    fun findQueryParam(url: String?, param: String?, startIndex: Int, decode: Boolean): String? {
        // Returns null early when the name plus the start offset already reaches the end of the
        // url.
        if (url.isNullOrEmpty() || param.isNullOrEmpty() || param.length + startIndex >= url.length) return null

        var idx = startIndex
        val paramLen = param.length
        while (true) {
            val found = url.indexOf(param, idx)
            if (found < 0) return null
            // The value starts right after the matched text, so a name passed without '=' leaves
            // the '=' in the result. For example, "a?x=1&y=2" with "y=" yields "2".
            idx = found + paramLen
            // Only a name right after '?' or '&' counts as a match
            if (found > 0 && (url[found - 1] == '&' || url[found - 1] == '?')) {
                break
            }
            if (idx < 0) break
        }

        var end = url.indexOf('&', idx)
        val hashIdx = url.indexOf('#', idx)
        // The value ends at whichever of '&' or '#' comes first after it, or at the end of the
        // string.
        if (hashIdx > 0 && (hashIdx < end || end < 0)) {
            end = hashIdx
        }
        if (end < 0) end = url.length

        val value = url.substring(idx, end)
        return if (decode) HtmlEntityDecoder.decode(value) else value
    }

    fun isAboutUrl(url: String?) =
        url != null && url.length > 6 && url.substring(0, 6).equals("about:", ignoreCase = true)

    fun isCommonTld(tld: String?): Boolean {
        // Only lowercased labels of two to four characters are hashed and tested against the fixed
        // set.
        if (tld != null && tld.length >= 2 && tld.length <= 4) {
            return when (BlockedWordChecker.hash(tld.lowercase())) {
                28452687, 64265976, 81264632, 126179678, 165189410, 332272014, 349563905,
                386741379, 389695411, 401942050, 549370325, 689844662, 763428773, 796594828,
                800031551, 819479319, 932348892, 985168431, 994678331, 1007696517, 1115827628,
                1172229415, 1173231464, 1307856461, 1454795260, 1558932844, 1592227892,
                1625637477, 1693611228, 1739555145, 1760659091, 1775475377, 1999275047,
                2013460932, 2015764437, 2061805411, 2093577775 -> true
                else -> false
            }
        }
        return false
    }

    fun isDataUrl(url: String?) =
        url != null && url.length > 4 && url.substring(0, 5).equals("data:", ignoreCase = true)

    fun isFileUrl(url: String?) =
        url != null && url.length > 6 && url.substring(0, 7).equals("file://", ignoreCase = true)

    fun isHttpUrl(url: String?) =
        url != null && url.length > 6 && url.substring(0, 7).equals("http://", ignoreCase = true)

    fun isHttpsUrl(url: String?) =
        url != null && url.length > 7 && url.substring(0, 8).equals("https://", ignoreCase = true)

    fun parseNumericIpHost(host: String): Boolean {
        // Any bracket or colon is treated as an IP address, so a host with a port also returns
        // true. Otherwise only digits and dots with exactly three dots pass, with no range check
        // on the numbers.
        if (host.startsWith("[")) return true
        if (host.contains(":")) return true
        var dotCount = 0
        for (char in host) {
            when (char) {
                '.' -> dotCount++
                in '0'..'9' -> {
                }

                else -> return false
            }
        }
        return dotCount == 3
    }

    fun isJavascriptUrl(url: String?) =
        url != null && url.length > 10 && url.substring(0, 11).equals("javascript:", ignoreCase = true)

    /**
     * The host must be non-empty, because last() throws on an empty string. One trailing dot is
     * ignored, and IP hosts and dotless hosts such as localhost count as suffixes.
     */
    fun isPublicSuffix(host: String): Boolean {
        if (parseNumericIpHost(host)) return true
        var endDot = host.length

        if (host.last() == '.') {
            endDot = host.length - 1
        }

        val lastDot = host.lastIndexOf('.', endDot - 1)
        val hostStart = lastDot + 1

        // Hosts without any dot
        if (hostStart == 0) return true

        return when (BlockedWordChecker.hash(host.substring(hostStart, endDot).lowercase())) {
            186586613 -> {
                // With no earlier dot, hostEnd is -1 and the whole first label is hashed.
                val hostEnd = host.lastIndexOf('.', lastDot - 1)

                BlockedWordChecker.hash(host.substring(hostEnd + 1, lastDot).lowercase()) == 233246255
            }

            233246255, 689013009, 884420632, 1578185509 -> true
            else -> false
        }
    }

    fun isKnownTld(tld: String?): Boolean {
        // Same hashing scheme as isCommonTld, but allowing labels of up to five characters and
        // checking a different set.
        if (tld != null && tld.length >= 2 && tld.length <= 5) {
            return when (BlockedWordChecker.hash(tld.lowercase())) {
                3847354, 9568862, 81264632, 81930561, 107123353, 126179678, 140994747,
                172819050, 190100404, 313906034, 324664358, 349563905, 394057630, 401942050,
                414455207, 415430052, 428139183, 479113676, 512218191, 521295666, 560628411,
                608526472, 622106444, 687482999, 718140131, 733429268, 807282548, 831243175,
                838714884, 843086363, 846958475, 851561760, 855761738, 912646323, 917017690,
                930611925, 937672157, 957034884, 985168431, 994678331, 1000779705, 1014739318,
                1103121146, 1108586424, 1123614135, 1155674324, 1161994020, 1215239210,
                1234200878, 1319876930, 1321096783, 1387028997, 1413036331, 1458270773,
                1558932844, 1583569252, 1625637477, 1734170793, 1739555145, 1740189627,
                1768878331, 1778226052, 1792002250, 1809528708, 1810343100, 1876522621,
                1944662444, 1990761014, 1999275047, 2015764437, 2022745637, 2061805411,
                2072937858, 2075848807, 2093577775 -> true
                else -> false
            }
        }
        return false
    }

    fun isHttpOrHttps(url: String?) =
        url != null && url.length > 6 && (isHttpUrl(url) || isHttpsUrl(url))

    fun isValidUrl(url: String?) = UrlParser2.create(url).isValidUrl()

    fun isViewSourceUrl(url: String?) =
        url != null && url.length > 12 && url.substring(0, 12).equals("view-source:", ignoreCase = true)

    fun normalizeUrl(input: String?, template: String?): String {
        val parser = UrlParser2.create(input)
        if (input.isNullOrEmpty() || !parser.isValidUrl()) {
            // Empty or invalid input goes through the template instead, and a null from
            // fillTemplate becomes an empty string.
            return UrlParser.fillTemplate(template, input) ?: ""
        }
        
        val trimmed = input.trim()
        val urlBuilder = StringBuilder()
        val parts = parser.getHostRange()
        
        if (!parser.hasScheme()) {
            if (parts != null) {
                val hostname = parser.getHost() ?: trimmed.substring(parts[0], parts[1])
                // A host without a scheme gets https, unless isPublicSuffix reports it as an IP,
                // dotless, or listed suffix, in which case it gets http.
                val scheme = if (!isPublicSuffix(UrlParser2.normalizeHost(hostname))) "https://" else "http://"
                urlBuilder.append(scheme)
            } else {
                urlBuilder.append("http://")
            }
        }
        
        if (parts != null) {
            // Text before the host, such as the scheme and userinfo, is copied unchanged.
            urlBuilder.append(trimmed.substring(0, parts[0]))
            // Only http(s) or schemeless input has its host normalized and passed through
            // UrlCodec.encodeHost. Other schemes keep the host text as written.
            if (!parser.hasScheme() || isHttpOrHttps(trimmed)) {
                val host = UrlParser2.normalizeHost(trimmed.substring(parts[0], parts[1]))
                urlBuilder.append(app.util.UrlCodec.encodeHost(host))
            } else {
                urlBuilder.append(trimmed.substring(parts[0], parts[1]))
            }
            
            if (parts[1] < trimmed.length) {
                urlBuilder.append(trimmed.substring(parts[1]))
            }
        } else {
            // When there is no host range, a javascript: prefix of any case is rewritten in
            // lowercase. For example, "JavaScript:x()" becomes "javascript:x()".
            if (isJavascriptUrl(trimmed)) {
                urlBuilder.append("javascript:")
                urlBuilder.append(trimmed.substring(11))
            } else {
                urlBuilder.append(trimmed)
            }
        }
        
        return urlBuilder.toString()
    }
}
