/*
 * Breaks text into pieces, starting from either a JSON array string (parseJsonList) or a list of
 * strings (split). Both paths remove zero-width spaces, map Kangxi radical chars to their unified
 * ideograph counterparts through normalizeRadicals, trim, drop empty entries and keep texts under
 * 256 chars whole. Longer texts go to splitLongText. It cuts at the first separator type found in
 * the text and aims for pieces of 64 to 256 chars. All members are static and share only the
 * constants, so calls are independent and need no particular order.
 */
package app.text;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

import logging.Logger;

/**
 * Abstract with only static members, so it cannot be instantiated directly and is used through the
 * class name.
 */
public abstract class TextSplitter {
    /**
     * Upper bound on a piece: texts of this length or more are split, and a cut made where no
     * separator is close enough falls exactly this many chars after the piece start. A piece ended
     * at a separator can reach 257 chars before trimming, since its text before the separator may
     * be 255 chars and the separator 2.
     */
    final static int MAX_TEST_LENGTH = 256;
    /**
     * Minimum distance from a piece's start to a separator for that separator to end the piece;
     * closer separators are absorbed so pieces do not come out tiny. Example: separators at 30 and
     * 70 give one piece ending at 71, not one ending at 31.
     */
    final static int OPTIMAL_TEST_LENGTH = 64;
    /**
     * Searched in this order, and only the first one present in a text is used for that whole
     * text. The non-ASCII marks come first, then ASCII punctuation followed by a space, then a
     * bare space, and a bare period last, so a text containing any space never splits on a bare
     * period.
     */
    final static String[] LINE_SEPARATORS = {
            "”", "」", "。", "，", "；", "？", "！", ". ", ", ", "; ", "? ", "! ", "} ", " ", "."
    };

    /**
     * Each array element is read with optString, trimmed and dropped if empty. Elements under 256
     * chars are kept whole, and longer ones are replaced in place by the pieces from
     * splitLongText, so one element can yield several list entries.
     */
    public static List<String> parseJsonList(String input) {
        // Null, shorter than 2 chars, or exactly [] returns the shared immutable empty list
        // without parsing, so callers cannot add to the result in these cases.
        if (input == null || input.length() < 2 || "[]".equals(input)) {
            return Collections.emptyList();
        }
        try {
            // Zero-width spaces are stripped from the raw JSON before parsing, which removes them
            // inside string values as well as between tokens.
            input = input.replace("\u200B", "");
            // Radicals are normalized on the whole JSON text at once, before the elements are
            // extracted; the mapping only swaps single non-ASCII chars for other non-ASCII chars,
            // so the JSON syntax is left intact.
            JSONArray data = new JSONArray(normalizeRadicals(input));
            List<String> strings = new ArrayList<>();
            for (int i = 0, n = data.length(); i < n; i++) {
                // Non-string elements such as numbers come back as their text. Trimming here means
                // a whitespace-only element is dropped by the next check.
                String one = data.optString(i).trim();
                if (!one.isEmpty()) {
                    // Same 256 threshold as split, written the other way round: a length below it
                    // stays whole.
                    if (one.length() < MAX_TEST_LENGTH) {
                        strings.add(one);
                    } else {
                        strings.addAll(splitLongText(one));
                    }
                }
            }
            return strings;
        } catch (JSONException e) {
            Logger.error(e);
            return Collections.emptyList();
        }
    }

    /**
     * Splits page texts into speakable pieces, as parseJsonList does for an array already parsed.
     */
    public static List<CharSequence> split(List<String> texts) {
        // Each text is cleaned, normalized and trimmed on its own. It is then sent to
        // splitLongText at 256 chars or more, or kept whole if non-empty, so output order follows
        // input order and one text can add zero, one or several pieces.
        List<CharSequence> pieces = new ArrayList<>();
        for (String text : texts) {
            // Zero-width spaces are removed before radical normalization and trimming, so a text
            // made only of them and whitespace is dropped. No JSON parsing happens here.
            String one = normalizeRadicals(text.replace("\u200B", "")).trim();
            // The length test runs after trimming, so leading and trailing whitespace never pushes
            // a text over the split threshold.
            if (one.length() >= MAX_TEST_LENGTH) {
                pieces.addAll(splitLongText(one));
            } else if (!one.isEmpty()) {
                pieces.add(one);
            }
        }
        return pieces;
    }

    /**
     * Returns the pieces of one text in order, each trimmed. parseJsonList and split call it for
     * texts of 256 chars or more, but any length works: a text shorter than 64 chars comes back as
     * a single piece.
     */
    public static List<String> splitLongText(String longText) {
        // Null or empty input gives an immutable empty list.
        if (longText == null || longText.isEmpty()) {
            return Collections.emptyList();
        }
        // Use the first separator, in order of preference, that occurs in the text
        String separator = null;
        int separatorLen = 0;
        // contains scans the text once per candidate, in array order, so a text with no separator
        // at all is scanned once for each of the 15 entries before falling back to fixed cuts.
        for (String lineSeparator : LINE_SEPARATORS) {
            if (longText.contains(lineSeparator)) {
                separator = lineSeparator;
                // The length matters because piece ends are placed after the separator, and the
                // two-char ASCII separators include their trailing space.
                separatorLen = lineSeparator.length();
                break;
            }
        }
        List<String> data = new ArrayList<>();
        int textLen = longText.length();
        // With no separator in the text, it is cut into consecutive fixed chunks of 256 chars with
        // a shorter last chunk. Example: 600 chars give chunks of 256, 256 and 88.
        if (separator == null) {
            int left = 0;
            while (left < textLen) {
                String line = longText.substring(left, Math.min(left + MAX_TEST_LENGTH, textLen));
                // left advances by the untrimmed chunk length, so no chars are skipped or repeated
                // even though the stored chunk is trimmed.
                left += line.length();
                // Trimming can leave an empty string when a chunk is entirely whitespace, and such
                // entries are added as they are.
                data.add(line.trim());
            }
            return data;
        }
        // Gather text up to a separator until the piece is long enough; cut pieces that grow too long
        int left = 0;
        // lastPosition marks where the current unfinished piece starts, while left is where the
        // next separator search begins; the two differ while short stretches are being absorbed.
        int lastPosition = left;
        while (left < textLen) {
            // Example with a one-char separator in a 500-char text with separators at 30, 70 and
            // 400: 30 is 30 chars from 0 and is absorbed. 70 ends piece [0,71). 400 is 329 chars
            // from 71, so [71,327) is cut at the cap. The search from 327 finds 400 again and ends
            // [327,401), and the last 99 chars form the tail.
            int position = longText.indexOf(separator, left);
            if (position < 0) {
                // With no further separator, the rest from lastPosition, including any absorbed
                // stretches, is handled by the tail loop below.
                break;
            }
            // Distance from the start of the unfinished piece to this separator, not counting the
            // separator itself.
            int len = position - lastPosition;
            // Too far: a piece of exactly 256 chars is cut from lastPosition, possibly mid-word.
            // The search resumes at the cut, so the same separator can be found again on the next
            // pass.
            if (len >= MAX_TEST_LENGTH) {
                // This always moves left forward: an absorbed separator lies less than 64 chars
                // past lastPosition, so left is at most lastPosition plus 65 before this cut,
                // which keeps the loop finite.
                left = lastPosition + MAX_TEST_LENGTH;
                data.add(longText.substring(lastPosition, left).trim());
                lastPosition = left;
            } else if (len >= OPTIMAL_TEST_LENGTH) {
                left = position + separatorLen;
                data.add(longText.substring(lastPosition, left).trim());
                lastPosition = left;
            } else {
                // Too close: the separator is absorbed, and the piece keeps growing from the same
                // lastPosition.
                left = position + separatorLen;
            }
        }
        // Tail after the last used separator, cut into chunks of at most 256 chars as in the
        // no-separator case. It may hold several absorbed short stretches, and it is the whole
        // text when no separator ended a piece.
        while (lastPosition < textLen) {
            String line = longText.substring(lastPosition, Math.min(lastPosition + MAX_TEST_LENGTH, textLen));
            lastPosition += line.length();
            data.add(line.trim());
        }
        return data;
    }

    /**
     * Replaces each char found among the Kangxi radical code points with the unified ideograph at
     * the same position in the second table and leaves all other chars unchanged. It returns the
     * same String object when nothing matches, and otherwise a new string of equal length, since
     * every replacement swaps one UTF-16 char for one.
     */
    public static String normalizeRadicals(String text) {
        // Null and empty input is returned as it is, so null in gives null out.
        if (text == null || text.isEmpty()) return text;

        // The map is a local variable, so every call builds its 214 entries again before scanning.
        Map<Integer, Integer> radicalMap = new HashMap<>();
        // One char per radical in ascending order; only each char's position matters, because it
        // pairs with the same position in cjk.
        String kangxi = new String(Character.toChars(0x2F00)) + // Kangxi radicals (U+2F00–U+2FD5)
                new String(Character.toChars(0x2F01)) +
                new String(Character.toChars(0x2F02)) +
                new String(Character.toChars(0x2F03)) +
                new String(Character.toChars(0x2F04)) +
                new String(Character.toChars(0x2F05)) +
                new String(Character.toChars(0x2F06)) +
                new String(Character.toChars(0x2F07)) +
                new String(Character.toChars(0x2F08)) +
                new String(Character.toChars(0x2F09)) +
                new String(Character.toChars(0x2F0A)) +
                new String(Character.toChars(0x2F0B)) +
                new String(Character.toChars(0x2F0C)) +
                new String(Character.toChars(0x2F0D)) +
                new String(Character.toChars(0x2F0E)) +
                new String(Character.toChars(0x2F0F)) +
                new String(Character.toChars(0x2F10)) +
                new String(Character.toChars(0x2F11)) +
                new String(Character.toChars(0x2F12)) +
                new String(Character.toChars(0x2F13)) +
                new String(Character.toChars(0x2F14)) +
                new String(Character.toChars(0x2F15)) +
                new String(Character.toChars(0x2F16)) +
                new String(Character.toChars(0x2F17)) +
                new String(Character.toChars(0x2F18)) +
                new String(Character.toChars(0x2F19)) +
                new String(Character.toChars(0x2F1A)) +
                new String(Character.toChars(0x2F1B)) +
                new String(Character.toChars(0x2F1C)) +
                new String(Character.toChars(0x2F1D)) +
                new String(Character.toChars(0x2F1E)) +
                new String(Character.toChars(0x2F1F)) +
                new String(Character.toChars(0x2F20)) +
                new String(Character.toChars(0x2F21)) +
                new String(Character.toChars(0x2F22)) +
                new String(Character.toChars(0x2F23)) +
                new String(Character.toChars(0x2F24)) +
                new String(Character.toChars(0x2F25)) +
                new String(Character.toChars(0x2F26)) +
                new String(Character.toChars(0x2F27)) +
                new String(Character.toChars(0x2F28)) +
                new String(Character.toChars(0x2F29)) +
                new String(Character.toChars(0x2F2A)) +
                new String(Character.toChars(0x2F2B)) +
                new String(Character.toChars(0x2F2C)) +
                new String(Character.toChars(0x2F2D)) +
                new String(Character.toChars(0x2F2E)) +
                new String(Character.toChars(0x2F2F)) +
                new String(Character.toChars(0x2F30)) +
                new String(Character.toChars(0x2F31)) +
                new String(Character.toChars(0x2F32)) +
                new String(Character.toChars(0x2F33)) +
                new String(Character.toChars(0x2F34)) +
                new String(Character.toChars(0x2F35)) +
                new String(Character.toChars(0x2F36)) +
                new String(Character.toChars(0x2F37)) +
                new String(Character.toChars(0x2F38)) +
                new String(Character.toChars(0x2F39)) +
                new String(Character.toChars(0x2F3A)) +
                new String(Character.toChars(0x2F3B)) +
                new String(Character.toChars(0x2F3C)) +
                new String(Character.toChars(0x2F3D)) +
                new String(Character.toChars(0x2F3E)) +
                new String(Character.toChars(0x2F3F)) +
                new String(Character.toChars(0x2F40)) +
                new String(Character.toChars(0x2F41)) +
                new String(Character.toChars(0x2F42)) +
                new String(Character.toChars(0x2F43)) +
                new String(Character.toChars(0x2F44)) +
                new String(Character.toChars(0x2F45)) +
                new String(Character.toChars(0x2F46)) +
                new String(Character.toChars(0x2F47)) +
                new String(Character.toChars(0x2F48)) +
                new String(Character.toChars(0x2F49)) +
                new String(Character.toChars(0x2F4A)) +
                new String(Character.toChars(0x2F4B)) +
                new String(Character.toChars(0x2F4C)) +
                new String(Character.toChars(0x2F4D)) +
                new String(Character.toChars(0x2F4E)) +
                new String(Character.toChars(0x2F4F)) +
                new String(Character.toChars(0x2F50)) +
                new String(Character.toChars(0x2F51)) +
                new String(Character.toChars(0x2F52)) +
                new String(Character.toChars(0x2F53)) +
                new String(Character.toChars(0x2F54)) +
                new String(Character.toChars(0x2F55)) +
                new String(Character.toChars(0x2F56)) +
                new String(Character.toChars(0x2F57)) +
                new String(Character.toChars(0x2F58)) +
                new String(Character.toChars(0x2F59)) +
                new String(Character.toChars(0x2F5A)) +
                new String(Character.toChars(0x2F5B)) +
                new String(Character.toChars(0x2F5C)) +
                new String(Character.toChars(0x2F5D)) +
                new String(Character.toChars(0x2F5E)) +
                new String(Character.toChars(0x2F5F)) +
                new String(Character.toChars(0x2F60)) +
                new String(Character.toChars(0x2F61)) +
                new String(Character.toChars(0x2F62)) +
                new String(Character.toChars(0x2F63)) +
                new String(Character.toChars(0x2F64)) +
                new String(Character.toChars(0x2F65)) +
                new String(Character.toChars(0x2F66)) +
                new String(Character.toChars(0x2F67)) +
                new String(Character.toChars(0x2F68)) +
                new String(Character.toChars(0x2F69)) +
                new String(Character.toChars(0x2F6A)) +
                new String(Character.toChars(0x2F6B)) +
                new String(Character.toChars(0x2F6C)) +
                new String(Character.toChars(0x2F6D)) +
                new String(Character.toChars(0x2F6E)) +
                new String(Character.toChars(0x2F6F)) +
                new String(Character.toChars(0x2F70)) +
                new String(Character.toChars(0x2F71)) +
                new String(Character.toChars(0x2F72)) +
                new String(Character.toChars(0x2F73)) +
                new String(Character.toChars(0x2F74)) +
                new String(Character.toChars(0x2F75)) +
                new String(Character.toChars(0x2F76)) +
                new String(Character.toChars(0x2F77)) +
                new String(Character.toChars(0x2F78)) +
                new String(Character.toChars(0x2F79)) +
                new String(Character.toChars(0x2F7A)) +
                new String(Character.toChars(0x2F7B)) +
                new String(Character.toChars(0x2F7C)) +
                new String(Character.toChars(0x2F7D)) +
                new String(Character.toChars(0x2F7E)) +
                new String(Character.toChars(0x2F7F)) +
                new String(Character.toChars(0x2F80)) +
                new String(Character.toChars(0x2F81)) +
                new String(Character.toChars(0x2F82)) +
                new String(Character.toChars(0x2F83)) +
                new String(Character.toChars(0x2F84)) +
                new String(Character.toChars(0x2F85)) +
                new String(Character.toChars(0x2F86)) +
                new String(Character.toChars(0x2F87)) +
                new String(Character.toChars(0x2F88)) +
                new String(Character.toChars(0x2F89)) +
                new String(Character.toChars(0x2F8A)) +
                new String(Character.toChars(0x2F8B)) +
                new String(Character.toChars(0x2F8C)) +
                new String(Character.toChars(0x2F8D)) +
                new String(Character.toChars(0x2F8E)) +
                new String(Character.toChars(0x2F8F)) +
                new String(Character.toChars(0x2F90)) +
                new String(Character.toChars(0x2F91)) +
                new String(Character.toChars(0x2F92)) +
                new String(Character.toChars(0x2F93)) +
                new String(Character.toChars(0x2F94)) +
                new String(Character.toChars(0x2F95)) +
                new String(Character.toChars(0x2F96)) +
                new String(Character.toChars(0x2F97)) +
                new String(Character.toChars(0x2F98)) +
                new String(Character.toChars(0x2F99)) +
                new String(Character.toChars(0x2F9A)) +
                new String(Character.toChars(0x2F9B)) +
                new String(Character.toChars(0x2F9C)) +
                new String(Character.toChars(0x2F9D)) +
                new String(Character.toChars(0x2F9E)) +
                new String(Character.toChars(0x2F9F)) +
                new String(Character.toChars(0x2FA0)) +
                new String(Character.toChars(0x2FA1)) +
                new String(Character.toChars(0x2FA2)) +
                new String(Character.toChars(0x2FA3)) +
                new String(Character.toChars(0x2FA4)) +
                new String(Character.toChars(0x2FA5)) +
                new String(Character.toChars(0x2FA6)) +
                new String(Character.toChars(0x2FA7)) +
                new String(Character.toChars(0x2FA8)) +
                new String(Character.toChars(0x2FA9)) +
                new String(Character.toChars(0x2FAA)) +
                new String(Character.toChars(0x2FAB)) +
                new String(Character.toChars(0x2FAC)) +
                new String(Character.toChars(0x2FAD)) +
                new String(Character.toChars(0x2FAE)) +
                new String(Character.toChars(0x2FAF)) +
                new String(Character.toChars(0x2FB0)) +
                new String(Character.toChars(0x2FB1)) +
                new String(Character.toChars(0x2FB2)) +
                new String(Character.toChars(0x2FB3)) +
                new String(Character.toChars(0x2FB4)) +
                new String(Character.toChars(0x2FB5)) +
                new String(Character.toChars(0x2FB6)) +
                new String(Character.toChars(0x2FB7)) +
                new String(Character.toChars(0x2FB8)) +
                new String(Character.toChars(0x2FB9)) +
                new String(Character.toChars(0x2FBA)) +
                new String(Character.toChars(0x2FBB)) +
                new String(Character.toChars(0x2FBC)) +
                new String(Character.toChars(0x2FBD)) +
                new String(Character.toChars(0x2FBE)) +
                new String(Character.toChars(0x2FBF)) +
                new String(Character.toChars(0x2FC0)) +
                new String(Character.toChars(0x2FC1)) +
                new String(Character.toChars(0x2FC2)) +
                new String(Character.toChars(0x2FC3)) +
                new String(Character.toChars(0x2FC4)) +
                new String(Character.toChars(0x2FC5)) +
                new String(Character.toChars(0x2FC6)) +
                new String(Character.toChars(0x2FC7)) +
                new String(Character.toChars(0x2FC8)) +
                new String(Character.toChars(0x2FC9)) +
                new String(Character.toChars(0x2FCA)) +
                new String(Character.toChars(0x2FCB)) +
                new String(Character.toChars(0x2FCC)) +
                new String(Character.toChars(0x2FCD)) +
                new String(Character.toChars(0x2FCE)) +
                new String(Character.toChars(0x2FCF)) +
                new String(Character.toChars(0x2FD0)) +
                new String(Character.toChars(0x2FD1)) +
                new String(Character.toChars(0x2FD2)) +
                new String(Character.toChars(0x2FD3)) +
                new String(Character.toChars(0x2FD4)) +
                new String(Character.toChars(0x2FD5));
        // Targets listed in the same order as kangxi. The two strings must stay the same length
        // and aligned, since inserting or removing one entry shifts every later pair.
        String cjk = new String(Character.toChars(0x4E00)) + // CJK Unified Ideographs (U+4E00–U+9FA0, mapped to Kangxi range)
                new String(Character.toChars(0x4E28)) +
                new String(Character.toChars(0x4E36)) +
                new String(Character.toChars(0x4E3F)) +
                new String(Character.toChars(0x4E59)) +
                new String(Character.toChars(0x4E85)) +
                new String(Character.toChars(0x4E8C)) +
                new String(Character.toChars(0x4EA0)) +
                new String(Character.toChars(0x4EBA)) +
                new String(Character.toChars(0x513F)) +
                new String(Character.toChars(0x5165)) +
                new String(Character.toChars(0x516B)) +
                new String(Character.toChars(0x5182)) +
                new String(Character.toChars(0x5196)) +
                new String(Character.toChars(0x51AB)) +
                new String(Character.toChars(0x51E0)) +
                new String(Character.toChars(0x51F5)) +
                new String(Character.toChars(0x5200)) +
                new String(Character.toChars(0x529B)) +
                new String(Character.toChars(0x52F9)) +
                new String(Character.toChars(0x5315)) +
                new String(Character.toChars(0x531A)) +
                new String(Character.toChars(0x5338)) +
                new String(Character.toChars(0x5341)) +
                new String(Character.toChars(0x535C)) +
                new String(Character.toChars(0x5369)) +
                new String(Character.toChars(0x5382)) +
                new String(Character.toChars(0x53B6)) +
                new String(Character.toChars(0x53C8)) +
                new String(Character.toChars(0x53E3)) +
                new String(Character.toChars(0x56D7)) +
                new String(Character.toChars(0x571F)) +
                new String(Character.toChars(0x58EB)) +
                new String(Character.toChars(0x5902)) +
                new String(Character.toChars(0x590A)) +
                new String(Character.toChars(0x5915)) +
                new String(Character.toChars(0x5927)) +
                new String(Character.toChars(0x5973)) +
                new String(Character.toChars(0x5B50)) +
                new String(Character.toChars(0x5B80)) +
                new String(Character.toChars(0x5BF8)) +
                new String(Character.toChars(0x5C0F)) +
                new String(Character.toChars(0x5C22)) +
                new String(Character.toChars(0x5C38)) +
                new String(Character.toChars(0x5C6E)) +
                new String(Character.toChars(0x5C71)) +
                new String(Character.toChars(0x5DDB)) +
                new String(Character.toChars(0x5DE5)) +
                new String(Character.toChars(0x5DF1)) +
                new String(Character.toChars(0x5DFE)) +
                new String(Character.toChars(0x5E72)) +
                new String(Character.toChars(0x5E7A)) +
                new String(Character.toChars(0x5E7F)) +
                new String(Character.toChars(0x5EF4)) +
                new String(Character.toChars(0x5EFE)) +
                new String(Character.toChars(0x5F0B)) +
                new String(Character.toChars(0x5F13)) +
                new String(Character.toChars(0x5F50)) +
                new String(Character.toChars(0x5F61)) +
                new String(Character.toChars(0x5F73)) +
                new String(Character.toChars(0x5FC3)) +
                new String(Character.toChars(0x6208)) +
                new String(Character.toChars(0x6237)) +
                new String(Character.toChars(0x624B)) +
                new String(Character.toChars(0x652F)) +
                new String(Character.toChars(0x6534)) +
                new String(Character.toChars(0x6587)) +
                new String(Character.toChars(0x6597)) +
                new String(Character.toChars(0x65A4)) +
                new String(Character.toChars(0x65B9)) +
                new String(Character.toChars(0x65E0)) +
                new String(Character.toChars(0x65E5)) +
                new String(Character.toChars(0x66F0)) +
                new String(Character.toChars(0x6708)) +
                new String(Character.toChars(0x6728)) +
                new String(Character.toChars(0x6B20)) +
                new String(Character.toChars(0x6B62)) +
                new String(Character.toChars(0x6B79)) +
                new String(Character.toChars(0x6BB3)) +
                new String(Character.toChars(0x6BCB)) +
                new String(Character.toChars(0x6BD4)) +
                new String(Character.toChars(0x6BDB)) +
                new String(Character.toChars(0x6C0F)) +
                new String(Character.toChars(0x6C14)) +
                new String(Character.toChars(0x6C34)) +
                new String(Character.toChars(0x706B)) +
                new String(Character.toChars(0x722A)) +
                new String(Character.toChars(0x7236)) +
                new String(Character.toChars(0x723B)) +
                new String(Character.toChars(0x723F)) +
                new String(Character.toChars(0x7247)) +
                new String(Character.toChars(0x7259)) +
                new String(Character.toChars(0x725B)) +
                new String(Character.toChars(0x72AC)) +
                new String(Character.toChars(0x7384)) +
                new String(Character.toChars(0x7389)) +
                new String(Character.toChars(0x74DC)) +
                new String(Character.toChars(0x74E6)) +
                new String(Character.toChars(0x7518)) +
                new String(Character.toChars(0x751F)) +
                new String(Character.toChars(0x7528)) +
                new String(Character.toChars(0x7530)) +
                new String(Character.toChars(0x758B)) +
                new String(Character.toChars(0x7592)) +
                new String(Character.toChars(0x7676)) +
                new String(Character.toChars(0x767D)) +
                new String(Character.toChars(0x76AE)) +
                new String(Character.toChars(0x76BF)) +
                new String(Character.toChars(0x76EE)) +
                new String(Character.toChars(0x77DB)) +
                new String(Character.toChars(0x77E2)) +
                new String(Character.toChars(0x77F3)) +
                new String(Character.toChars(0x793A)) +
                new String(Character.toChars(0x79B8)) +
                new String(Character.toChars(0x79BE)) +
                new String(Character.toChars(0x7A74)) +
                new String(Character.toChars(0x7ACB)) +
                new String(Character.toChars(0x7AF9)) +
                new String(Character.toChars(0x7C73)) +
                new String(Character.toChars(0x7CF8)) +
                new String(Character.toChars(0x7F36)) +
                new String(Character.toChars(0x7F51)) +
                new String(Character.toChars(0x7F8A)) +
                new String(Character.toChars(0x7FBD)) +
                new String(Character.toChars(0x8001)) +
                new String(Character.toChars(0x800C)) +
                new String(Character.toChars(0x8012)) +
                new String(Character.toChars(0x8033)) +
                new String(Character.toChars(0x807F)) +
                new String(Character.toChars(0x8089)) +
                new String(Character.toChars(0x81E3)) +
                new String(Character.toChars(0x81EA)) +
                new String(Character.toChars(0x81F3)) +
                new String(Character.toChars(0x81FC)) +
                new String(Character.toChars(0x820C)) +
                new String(Character.toChars(0x821B)) +
                new String(Character.toChars(0x821F)) +
                new String(Character.toChars(0x826E)) +
                new String(Character.toChars(0x8272)) +
                new String(Character.toChars(0x8278)) +
                new String(Character.toChars(0x864D)) +
                new String(Character.toChars(0x866B)) +
                new String(Character.toChars(0x8840)) +
                new String(Character.toChars(0x884C)) +
                new String(Character.toChars(0x8863)) +
                new String(Character.toChars(0x897E)) +
                new String(Character.toChars(0x898B)) +
                new String(Character.toChars(0x89D2)) +
                new String(Character.toChars(0x8A00)) +
                new String(Character.toChars(0x8C37)) +
                new String(Character.toChars(0x8C46)) +
                new String(Character.toChars(0x8C55)) +
                new String(Character.toChars(0x8C78)) +
                new String(Character.toChars(0x8C9D)) +
                new String(Character.toChars(0x8D64)) +
                new String(Character.toChars(0x8D70)) +
                new String(Character.toChars(0x8DB3)) +
                new String(Character.toChars(0x8EAB)) +
                new String(Character.toChars(0x8ECA)) +
                new String(Character.toChars(0x8F9B)) +
                new String(Character.toChars(0x8FB0)) +
                new String(Character.toChars(0x8FB5)) +
                new String(Character.toChars(0x9091)) +
                new String(Character.toChars(0x9149)) +
                new String(Character.toChars(0x91C7)) +
                new String(Character.toChars(0x91CC)) +
                new String(Character.toChars(0x91D1)) +
                new String(Character.toChars(0x9577)) +
                new String(Character.toChars(0x9580)) +
                new String(Character.toChars(0x961C)) +
                new String(Character.toChars(0x96B6)) +
                new String(Character.toChars(0x96B9)) +
                new String(Character.toChars(0x96E8)) +
                new String(Character.toChars(0x9752)) +
                new String(Character.toChars(0x975E)) +
                new String(Character.toChars(0x9762)) +
                new String(Character.toChars(0x9769)) +
                new String(Character.toChars(0x97CB)) +
                new String(Character.toChars(0x97ED)) +
                new String(Character.toChars(0x97F3)) +
                new String(Character.toChars(0x9801)) +
                new String(Character.toChars(0x98A8)) +
                new String(Character.toChars(0x98DB)) +
                new String(Character.toChars(0x98DF)) +
                new String(Character.toChars(0x9996)) +
                new String(Character.toChars(0x9999)) +
                new String(Character.toChars(0x99AC)) +
                new String(Character.toChars(0x9AA8)) +
                new String(Character.toChars(0x9AD8)) +
                new String(Character.toChars(0x9ADF)) +
                new String(Character.toChars(0x9B25)) +
                new String(Character.toChars(0x9B2F)) +
                new String(Character.toChars(0x9B32)) +
                new String(Character.toChars(0x9B3C)) +
                new String(Character.toChars(0x9B5A)) +
                new String(Character.toChars(0x9CE5)) +
                new String(Character.toChars(0x9E75)) +
                new String(Character.toChars(0x9E7F)) +
                new String(Character.toChars(0x9EA5)) +
                new String(Character.toChars(0x9EBB)) +
                new String(Character.toChars(0x9EC3)) +
                new String(Character.toChars(0x9ECD)) +
                new String(Character.toChars(0x9ED1)) +
                new String(Character.toChars(0x9EF9)) +
                new String(Character.toChars(0x9EFD)) +
                new String(Character.toChars(0x9F0E)) +
                new String(Character.toChars(0x9F13)) +
                new String(Character.toChars(0x9F20)) +
                new String(Character.toChars(0x9F3B)) +
                new String(Character.toChars(0x9F4A)) +
                new String(Character.toChars(0x9F52)) +
                new String(Character.toChars(0x9F8D)) +
                new String(Character.toChars(0x9F9C)) +
                new String(Character.toChars(0x9FA0));

        for (int i = 0; i < 214; i++) { // all 214 Kangxi radicals
            // Using i as a code point index works only because every entry in both strings is a
            // single UTF-16 char, all values being below 0x10000; a supplementary entry would
            // shift all later indexes.
            int kangxiCp = kangxi.codePointAt(i);
            int cjkCp = cjk.codePointAt(i) ;
            // A duplicate key would overwrite an earlier one, but every kangxi entry is distinct,
            // giving one mapping per radical.
            radicalMap.put(kangxiCp, cjkCp);
        }

        // The scan copies nothing until the first match; start marks the first char not yet copied
        // into sb.
        int length = text.length();
        int start = 0;
        StringBuilder sb = null;
        for (int i = 0; i < length; i++) {
            // i steps through UTF-16 chars rather than code points. At a high surrogate
            // codePointAt returns a supplementary code point, and at the following low surrogate
            // it returns the lone surrogate. Neither is a map key, so surrogate pairs are copied
            // through untouched.
            int codePoint = text.codePointAt(i);
            Integer mapped = radicalMap.get(codePoint);
            if (mapped != null) {
                if (sb == null) {
                    // Created lazily, so text without radicals allocates no builder.
                    sb = new StringBuilder();
                }
                // Copies the unchanged run since the previous replacement, then the mapped char.
                // Example: for the text ab, a radical, then c, the match at index 2 appends ab and
                // the mapped char and sets start to 3.
                sb.append(text.substring(start, i));
                sb.append(Character.toChars(mapped));
                // i + 1 is right because the matched char is one UTF-16 unit.
                start = i + 1;
            }
        }
        // start is positive only after a replacement, so sb is non-null here; this appends the
        // remaining tail, the c in the example above.
        if (start > 0) {
            sb.append(text.substring(start));
        }
        // No match returns the input String itself without copying.
        return sb == null ? text : sb.toString();
    }
}
