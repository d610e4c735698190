/*
 * Tests characters and strings against a bitmask of ASCII classes plus an optional list of extra
 * code points. matchesCharClass is the single per-character test. removeCharClass first drops
 * extras the mask already covers, and containsAnyChar and consistsOfClass scan every character
 * against the mask and then that reduced list. indexOfSpace and isSpaceChar locate whitespace,
 * counting the no-break space.
 */
package app.url

object CharClassMatcher {

    fun indexOfSpace(text: String?, startIndex: Int): Int {
        // Null text or a startIndex at or past the end gives -1; a negative startIndex is not
        // guarded and makes text[i] throw.
        if (text == null || text.length <= startIndex) return -1
        for (i in startIndex until text.length) {
            if (isSpaceChar(text[i])) return i
        }
        return -1
    }

    fun isSpaceChar(c: Char): Boolean {
        return c == ' ' || c == '\n' || c == '\t' || c == '\u00a0' || c.isWhitespace()
    }

    fun containsAnyOf(text: String?, chars: IntArray?): Boolean {
        return containsAnyChar(text, 0, chars)
    }

    fun containsAnyChar(text: String?, charClass: Int, extraChars: IntArray?): Boolean {
        if (text.isNullOrEmpty()) return false
        // With neither a class nor extras nothing can match, so the scan is skipped.
        if (charClass == 0 && (extraChars == null || extraChars.isEmpty())) return false
        val filtered = removeCharClass(charClass, extraChars)
        for (i in text.indices) {
            val code = text[i].code
            if (matchesCharClass(code, charClass) || (filtered != null && filtered.indexOf(code) >= 0)) {
                return true
            }
        }
        return false
    }

    // Class bits: 1 = A-Z, 2 = a-z, 4 = 0-9, 8 = hex digits
    fun matchesCharClass(code: Int, charClass: Int, extraChars: IntArray? = null): Boolean {
        if (charClass != 0) {
            // Example: with charClass 0x05, code 55 ('7') is accepted by the digit test, while
            // code 97 ('a') falls through to the extra list.
            if ((charClass and 0x01) != 0 && code in 65..90) return true
            if ((charClass and 0x02) != 0 && code in 97..122) return true
            if ((charClass and 0x04) != 0 && code in 48..57) return true
            if ((charClass and 0x08) != 0) {
                if ((code in 48..57) || (code in 97..102) || (code in 65..70)) return true
            }
        }
        // The extra list is consulted only after every set class bit has missed; with the default
        // null only the mask decides.
        return extraChars != null && extraChars.isNotEmpty() && extraChars.indexOf(code) >= 0
    }

    fun removeCharClass(charClass: Int, chars: IntArray?): IntArray? {
        // A zero class returns the very same array, so callers share it.
        if (chars == null || chars.isEmpty() || charClass == 0) return chars
        val result = IntArray(chars.size)
        var count = 0
        for (c in chars) {
            if (!matchesCharClass(c, charClass)) {
                result[count++] = c
            }
        }
        // Null means every extra was already covered by the mask. Example: charClass 4 with [48,
        // 45, 95] keeps [45, 95].
        if (count <= 0) return null
        val finalResult = result.copyOf(count)
        if (count > 1) {
            finalResult.sort()
        }
        return finalResult
    }

    fun consistsOfClass(text: String?, charClass: Int, extraChars: IntArray? = null): Boolean {
        // Empty text is false here, not vacuously true.
        if (text.isNullOrEmpty() || (charClass == 0 && (extraChars == null || extraChars.isEmpty()))) return false
        val filtered = removeCharClass(charClass, extraChars)
        for (i in text.indices) {
            val code = text[i].code
            if (!matchesCharClass(code, charClass) && (filtered == null || filtered.indexOf(code) < 0)) {
                return false
            }
        }
        return true
    }
}
