/*
 * Reshapes URLs for display and connects search-page URLs with search-term templates. extractUrls
 * scans free text for http and https links and uses indexOfClosingDelimiter to end each one at
 * whitespace or at the partner of a quote or bracket just before it. toDisplayUrl,
 * truncateUrlBody, stripSubdomain and pickUrlOrFallback shorten URLs into titles, and punycodeHost
 * renders the host and percent-escaped path readably through app.util.UrlCodec. matchUrlTemplate
 * and fillTemplate work in opposite directions around a %s, %S or %@ placeholder: the first pulls
 * a decoded term out of a URL, and the second encodes a term into a template.
 */
package app.url

object UrlParser {
    /** The URL as shown under a title: without its http(s) scheme and a lone trailing slash. */
    fun toDisplayUrl(url: String?): String {
        if (url == null) return ""
        val body = url.replaceFirst(Regex("^https?://", RegexOption.IGNORE_CASE), "")
        return if (body.indexOf('/') == body.length - 1) body.dropLast(1) else body
    }


    fun indexOfClosingDelimiter(text: String?, open: Char, startIndex: Int): Int {
        if (text == null || startIndex >= text.length) return -1
        // Pairs of opening and closing quotes and brackets
        val brackets = "''\"\"{}()[]<>\u300c\u300d\u300e\u300f\u3010\u3011\u3014\u3015\u3016\u3017\u3018\u3019\u301a\u301b\uff08\uff09\uff3b\uff3d\uff5b\uff5d\uff1c\uff1e\u3008\u3009\u300a\u300b\u2018\u2019\u201c\u201d"
        val openIndex = brackets.indexOf(open)
        // The table holds opener and closer pairs at even and odd positions, so '(' at index 4
        // gives ')'. A closing character or an unlisted one falls back to a space, so only
        // whitespace ends the run.
        val close = if (openIndex >= 0 && openIndex % 2 == 0) brackets[openIndex + 1] else ' '

        for (i in startIndex until text.length) {
            val c = text[i]
            // Whitespace ends the URL even inside an unclosed bracket.
            if (c == close || CharClassMatcher.isSpaceChar(c)) return i
        }
        return -1
    }

    fun stripSubdomain(url: String?): String {
        var host = UrlHelper.getHostname(url)
        if (host.length >= 2) {
            val dot1 = host.indexOf('.')
            when {
                dot1 == 1 && host[0] == 'm' && host.indexOf('.', dot1 + 1) != -1 -> {
                    host = host.substring(2)
                }
                dot1 == 3 && host.startsWith("www") && host.indexOf('.', dot1 + 1) != -1 -> {
                    host = host.substring(4)
                }
            }
        }
        return host
    }

    fun pickUrlOrFallback(
        primary: String?,
        url: String?,
        fallback: String,
        maxLength: Int
    ): String {
        return when {
            // A non-empty primary wins, then the shortened host; the fallback is returned without
            // truncation.
            !primary.isNullOrEmpty() -> primary.take(maxLength)
            !url.isNullOrEmpty() -> stripSubdomain(url).take(maxLength)
            else -> fallback
        }
    }

    fun truncateUrlBody(url: String?): String {
        if (url.isNullOrEmpty()) return ""

        var begin = 0
        var end = url.length

        if (UrlHelper.isHttpOrHttps(url)) {
            begin = url.indexOf("://") + 3
            if (url.indexOf('/', begin) == end - 1) {
                end--
            }
        }

        val maxLength = 256
        return url.substring(begin, minOf(begin + maxLength, end))
    }

    fun extractUrls(text: String?): List<String> {
        if (text == null || text.length < 8) return emptyList()
        val trimmed = text.trim()
        val results = mutableListOf<String>()
        var searchFrom = 0
        val len = trimmed.length
        while (searchFrom < len) {
            val schemeIdx = trimmed.indexOf("://", searchFrom)
            if (schemeIdx < 0) break

            val start: Int
            when {
                schemeIdx >= 5 && "https".equals(trimmed.substring(schemeIdx - 5, schemeIdx), true) -> {
                    start = schemeIdx - 5
                }
                schemeIdx >= 4 && "http".equals(trimmed.substring(schemeIdx - 4, schemeIdx), true) -> {
                    start = schemeIdx - 4
                }
                else -> {
                    searchFrom = schemeIdx + 3
                    continue
                }
            }

            // A URL opened by a quote or bracket ends at the matching closing one
            val openChar = if (start > 0) trimmed[start - 1] else ' '
            var end = indexOfClosingDelimiter(trimmed, openChar, schemeIdx + 3)
            if (end < 0) {
                end = trimmed.length
            }
            // A scheme with nothing after it is dropped; the rest is kept only if
            // UrlHelper.isValidUrl accepts it.
            if (end > schemeIdx + 3) {
                val extracted = trimmed.substring(start, end)
                if (UrlHelper.isValidUrl(extracted)) {
                    results.add(extracted)
                }
            }
            // Resuming one past the end skips the delimiter itself.
            searchFrom = end + 1
        }
        return results
    }

    fun punycodeHost(url: String?): String? {
        // Anything other than an http or https URL of at least 8 characters is returned unchanged.
        if (url == null || url.length < 8) return url
        val schemeIdx = url.indexOf("://")
        if (schemeIdx < 4) return url
        // maxOf guards a "://" at index 4, where five characters before it do not exist.
        val scheme = url.substring(maxOf(0, schemeIdx - 5), schemeIdx)
        if (!"https".equals(scheme, true)) {
            val scheme4 = url.substring(schemeIdx - 4, schemeIdx)
            if (!"http".equals(scheme4, true)) return url
        }

        val hostStart = schemeIdx + 3
        val pathStart = url.indexOf('/', hostStart)
        val xnIndex = url.indexOf("xn--", hostStart)
        // Only a punycode label inside the host is decoded
        val indexToEncode = if (xnIndex > 0 && pathStart >= 0 && xnIndex >= pathStart) -1 else xnIndex

        if (pathStart < 0) {
            // With no '/' after the scheme, everything after "://" is treated as the host.
            if (indexToEncode >= 0) {
                val prefix = url.substring(0, hostStart)
                val encoded = app.util.UrlCodec.toUnicodeHost(url.substring(hostStart))
                return "$prefix$encoded"
            }
            return url
        }

        val accentStart = url.indexOf('%', pathStart + 1)
        // Rebuilds the url when the host holds "xn--" or the path holds '%'. The host goes through
        // app.util.UrlCodec.toUnicodeHost and everything from the first '%' of the path through
        // app.util.UrlCodec.decode. The text between them is kept as it is.
        return if (indexToEncode >= 0 || accentStart >= 0) {
            val sb = StringBuilder()
            if (indexToEncode > 0) {
                sb.append(url.substring(0, hostStart))
                sb.append(app.util.UrlCodec.toUnicodeHost(url.substring(hostStart, pathStart)))
            } else {
                sb.append(url.substring(0, pathStart))
            }
            if (accentStart > 0) {
                sb.append(url.substring(pathStart, accentStart))
                sb.append(app.util.UrlCodec.decode(url.substring(accentStart)))
            } else {
                sb.append(url.substring(pathStart))
            }
            sb.toString()
        } else {
            url
        }
    }

    // Extracts the text that fills the %s, %S or %@ placeholder of the template from the url
    fun matchUrlTemplate(url: String?, template: String?): String? {
        if (url.isNullOrEmpty() || template.isNullOrEmpty()) return null

        val firstSlash = template.indexOf('/', 8)

        if (firstSlash > 0) {
            val urlSlash = url.indexOf('/', 8)
            if (urlSlash < 0) return null
            var matched = false
            if (urlSlash == firstSlash) {
                val host = template.substring(0, firstSlash)
                if (url.startsWith(host)) {
                    matched = true
                }
            }
            if (!matched) {
                // Other hosts are accepted only when both belong to the same known search engine
                val search = arrayOf(".baidu.com", ".bing.com", "/www.google.com", ".sogou.com")
                matched = true
                for (s in search) {
                    if (template.lastIndexOf(s, firstSlash) > 0 && url.lastIndexOf(s, urlSlash) > 0) {
                        matched = false
                        break
                    }
                }
                if (matched) return null
            }
            // For Baidu, a template with a "/s?" path only matches URLs that also have one.
            if (url.lastIndexOf(".baidu.com", urlSlash) > 0 && template.indexOf("/s?", firstSlash) > 0 && url.indexOf("/s?", urlSlash) < 0) {
                return null
            }
        }

        var replacePos = template.indexOf("%s")
        if (replacePos < 0) replacePos = template.indexOf("%S")
        if (replacePos < 0) replacePos = template.indexOf("%@")
        val realEnd = if (replacePos < 0) template.length else replacePos

        // A template of just the placeholder returns the whole URL.
        if (realEnd == 0 && template.length == 2) return url

        var question = template.indexOf('?')
        if (firstSlash < 0) {
            // A template with no path must match the URL literally up to its '?' or the
            // placeholder.
            val prefixEnd = if (question > 0 && realEnd > question) question else realEnd
            if (!url.startsWith(template.substring(0, prefixEnd))) return null
        }

        if (question >= 0 && realEnd >= question) {
            // The placeholder is in the query: compare the value of its parameter
            val ampersand = template.lastIndexOf('&', realEnd)
            if (ampersand >= 0) {
                question = maxOf(question, ampersand)
            }
            if (question + 1 >= realEnd) return null

            var paramName = template.substring(question + 1, realEnd)
            var urlValue = UrlHelper.findQueryParam(url, paramName, 0, false)
            // Baidu URLs may carry the term in "wd=" when the template names another parameter.
            if (urlValue == null && template.lastIndexOf(".baidu.com", firstSlash) > 0) {
                paramName = "wd="
                urlValue = UrlHelper.findQueryParam(url, "wd=", 0, false)
            }

            // This branch runs only when text follows the placeholder in the template. In that
            // case the template's own value for the parameter locates where the term ends.
            if (urlValue != null && realEnd != template.length && realEnd != template.length - 2) {
                val templateValue = UrlHelper.findQueryParam(template, paramName, question, false)
                if (templateValue != null && urlValue.length >= templateValue.length - 2) {
                    if (templateValue.length == 2) {
                        return app.util.UrlCodec.decode(urlValue)
                    }
                    var replaceIndex = templateValue.indexOf("%s")
                    if (replaceIndex < 0) replaceIndex = templateValue.indexOf("%S")
                    if (replaceIndex < 0) replaceIndex = templateValue.indexOf("%@")

                    var extracted: String? = null
                    if (replaceIndex >= 0) {
                        val afterReplace = templateValue.substring(replaceIndex + 2)
                        val endIndex = urlValue.indexOf(afterReplace)
                        if (endIndex < 0) return null
                        // The term starts at the placeholder's offset within the value and ends at
                        // the first occurrence of the text that follows it.
                        extracted = urlValue.substring(replaceIndex, endIndex)
                        return app.util.UrlCodec.decode(extracted)
                    }
                    return null
                }
                return null
            }
            // With the placeholder last, the whole parameter value is decoded.
            return if (urlValue == null) null else app.util.UrlCodec.decode(urlValue)
        }

        val prefix = template.substring(0, realEnd)
        if (!url.startsWith(prefix)) return null
        if (realEnd != template.length && realEnd != template.length - 2) {
            val afterReplace = template.substring(realEnd + 2)
            val endIndex = url.indexOf(afterReplace, realEnd)
            if (endIndex < 0) return null
            return app.util.UrlCodec.decode(url.substring(realEnd, endIndex))
        }

        var colon = url.indexOf('?', realEnd)
        if (colon < 0) colon = url.indexOf('#', realEnd)
        if (colon < 0) colon = url.length

        return app.util.UrlCodec.decode(url.substring(realEnd, colon))
    }

    fun fillTemplate(template: String?, replacement: String?): String? {
        // An empty template or replacement returns the replacement unchanged, which may be null.
        if (template.isNullOrEmpty() || replacement.isNullOrEmpty()) return replacement
        var encoded = app.util.UrlCodec.encode(replacement.trim())
        if (encoded == null) encoded = ""

        val builder = StringBuilder()
        // %@ is looked for before %s here, the reverse of matchUrlTemplate's order.
        var pos = template.indexOf("%@")
        if (pos < 0) pos = template.indexOf("%s")
        if (pos < 0) pos = template.indexOf("%S")

        // A template of only the placeholder returns the raw replacement, neither trimmed nor
        // encoded.
        if (pos == 0 && template.length == 2) {
            return replacement
        }

        if (pos >= 0) {
            builder.append(template.substring(0, pos))
            builder.append(encoded)
            builder.append(template.substring(pos + 2))
        } else {
            // With no placeholder, the encoded term is appended to the end of the template.
            builder.append(template)
            builder.append(encoded)
        }
        return builder.toString()
    }
}
