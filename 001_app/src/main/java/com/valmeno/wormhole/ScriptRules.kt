/*
 * Decides whether a URL is covered by two lists of patterns, and merges old and new lists. The
 * constructor copies both lists and compiles every pattern once into a predicate through
 * compilePattern. matches lowercases the URL, returns false if any excludeMatchers predicate
 * holds, and returns true only if some includeMatchers predicate holds. A pattern is either an
 * empty string that matches everything, a /regex/, a wildcard string where only '*' is special, or
 * a plain string compared for equality. Patterns are lowercased as well, so matching ignores case.
 */
package com.valmeno.wormhole

class ScriptRules(
    excludePatterns: List<String>,
    includePatterns: List<String>,
) {
    val excludePatterns: List<String> = excludePatterns.toList()
    val includePatterns: List<String> = includePatterns.toList()
    private val includeMatchers = this.includePatterns.map(::compilePattern)
    private val excludeMatchers = this.excludePatterns.map(::compilePattern)

    /**
     * Null or empty URLs and an empty includeMatchers list always give false.
     */
    fun matches(url: String?): Boolean {
        if (url.isNullOrEmpty() || includeMatchers.isEmpty()) {
            return false
        }
        val normalizedUrl = url.lowercase()
        if (excludeMatchers.any { it(normalizedUrl) }) {
            return false
        }
        return includeMatchers.any { it(normalizedUrl) }
    }

    companion object {
        fun merge(
            previousExclude: List<String>,
            previousInclude: List<String>,
            nextExclude: List<String>,
            nextInclude: List<String>,
        ): ScriptRules {
            // New lists win: an old include is dropped if it is newly excluded, and an old exclude
            // is dropped if it is in the merged include list. Example: previous include [a, b],
            // previous exclude [c], next exclude [b] and next include [c] give include [c, a] and
            // exclude [b]. Duplicates are kept.
            val include = nextInclude + previousInclude.filterNot(nextExclude::contains)
            val exclude = nextExclude + previousExclude.filterNot(include::contains)
            return ScriptRules(exclude, include)
        }

        private fun compilePattern(pattern: String): (String) -> Boolean {
            val normalizedPattern = pattern.lowercase()
            // A single empty pattern makes its list hit every non-empty URL.
            if (normalizedPattern.isEmpty()) {
                return { true }
            }

            if (
                normalizedPattern.length >= 2 &&
                normalizedPattern.first() == '/' &&
                normalizedPattern.last() == '/'
            ) {
                // Regex.matches needs the whole URL to match, so .* is added on each side that is
                // not anchored by ^ or $. For example, /foo/ becomes .*foo.* and matches any URL
                // containing foo.
                val body = normalizedPattern.substring(1, normalizedPattern.length - 1)
                val regularExpression = try {
                    Regex(
                        buildString {
                            if (body.firstOrNull() != '^') {
                                append(".*")
                            }
                            append(body)
                            if (body.lastOrNull() != '$') {
                                append(".*")
                            }
                        },
                    )
                } catch (e: IllegalArgumentException) {
                    // An invalid expression never matches.
                    return { false }
                }
                return regularExpression::matches
            }

            if (normalizedPattern.contains('*')) {
                val wildcardIndex = normalizedPattern.indexOf("://*.")
                if (wildcardIndex in 1..9) {
                    // Without the "*." prefix the pattern also matches the bare domain.
                    val domain = normalizedPattern.removeRange(wildcardIndex + 3, wildcardIndex + 5)
                    return { matchesWildcardDomain(normalizedPattern, domain, it) }
                }
                return { matchesHostWildcard(normalizedPattern, it) }
            }

            // Without '*', the pattern must equal the whole lowercased URL.
            return { normalizedPattern == it }
        }

        private fun matchesWildcardDomain(
            pattern: String,
            domain: String,
            url: String,
        ): Boolean = wildcardMatch(domain, url) || wildcardMatch(pattern, url)

        private fun matchesHostWildcard(
            pattern: String,
            url: String,
        ): Boolean = wildcardMatch(pattern, url)

        /**
         * Greedy matching with one backtrack point. On a mismatch it returns to the character
         * after the last '*' and lets that star absorb one more input character, and a literal
         * match is tried before '*' is treated as a wildcard. Example: for a*c against abc, a
         * matches, '*' is recorded, c fails against b, the star takes b, then c matches and the
         * pattern ends.
         */
        private fun wildcardMatch(
            wildcardPattern: String,
            input: String,
        ): Boolean {
            var patternIndex = 0
            var inputIndex = 0
            var wildcardIndex = -1
            var backtrackInputIndex = -1

            while (inputIndex < input.length) {
                when {
                    patternIndex < wildcardPattern.length &&
                        wildcardPattern[patternIndex] == input[inputIndex] -> {
                        patternIndex++
                        inputIndex++
                    }

                    patternIndex < wildcardPattern.length && wildcardPattern[patternIndex] == '*' -> {
                        wildcardIndex = patternIndex
                        backtrackInputIndex = inputIndex
                        patternIndex++
                    }

                    // No star has been seen yet, so a mismatch is final.
                    wildcardIndex == -1 -> return false

                    else -> {
                        patternIndex = wildcardIndex + 1
                        backtrackInputIndex++
                        inputIndex = backtrackInputIndex
                    }
                }
            }

            // Leftover stars match nothing, so an empty input matches only an empty pattern or a
            // pattern made only of stars.
            while (patternIndex < wildcardPattern.length && wildcardPattern[patternIndex] == '*') {
                patternIndex++
            }

            return patternIndex == wildcardPattern.length
        }
    }
}
