/*
 * Converts backups between Kotlin objects and a text format of newline-separated JSON records
 * wrapped in Base64. Every read path goes through decodeBase64, which gives null for empty, "null"
 * or undecodable input, and then parses lines with JsonUtils. The write paths build JSON with
 * JsonUtils and pass it to encodeBase64Wrapped. Subscription entries round-trip through a "folder"
 * path: encodeBackupEntries flattens a link's parent folders into slash-joined titles, with '/'
 * escaped as "\/", and readSubscriptions splits on unescaped slashes to rebuild the folder
 * entries. The object holds no mutable state.
 */
package com.valmeno.wormhole

import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

import unnamed.AppUtils
import unnamed.BackupEntry
import unnamed.BackupFavorite
import unnamed.FavoriteCodec
import unnamed.JsonUtils
import unnamed.RulesBackup
import app.url.UrlHelper as UrlUtils

@OptIn(ExperimentalEncodingApi::class)
internal object LegacyBackupFormat {
    /**
     * The decoder accepts input with or without trailing '=' padding, and only decodeBase64 uses
     * it.
     */
    private val base64Url =
        Base64.Default.withPadding(Base64.PaddingOption.ABSENT_OPTIONAL)

    // Splits on '/' that is not escaped with a backslash.
    private val slashPattern = Regex("(?<!\\\\)/")

    /**
     * Returns null when decoding fails or no line yields an entry; lines that are not JSON
     * objects, lack a string url or fail UrlUtils.isValidUrl are skipped.
     */
    fun readSubscriptions(raw: String): List<BackupEntry>? {
        val text = decodeBase64(raw) ?: return null
        val entries = ArrayList<BackupEntry>()
        val folderIds = linkedMapOf<Pair<String, String>, String>()
        // Fallback time for records without a nonzero created_at or updated_at: 30 below
        // currentTimeMillis() divided by 1000, then one higher after each accepted link, so
        // fallback times stay distinct and ordered.
        var timestamp = AppUtils.currentTimeMillis() / 1000L - 30L

        text.lineSequence().filter(::isNotBlank).forEach { line ->
            val item = JsonUtils.parseMap(line) ?: return@forEach
            val url = item["url"] as? String ?: return@forEach
            if (!UrlUtils.isValidUrl(url)) return@forEach

            // The empty string means the root; it becomes the id of each folder segment in turn,
            // so the link ends up under the last one.
            var parentId = ""
            (item["folder"] as? String)
                ?.takeIf { it.isNotEmpty() }
                ?.split(slashPattern)
                ?.forEach { segment ->
                    val folder = segment.replace("\\/", "/")
                    // Keyed by parent and name, so links sharing a path reuse one folder entry,
                    // while equal names under different parents stay separate. Inside the lambda
                    // the new key is not yet stored, so the first folder created gets order 1 and
                    // the second gets order 2.
                    parentId = folderIds.getOrPut(parentId to folder) {
                        val id = AppUtils.generateId()
                        entries += BackupEntry(
                            id = id,
                            parentId = parentId,
                            title = folder,
                            url = null,
                            order = folderIds.size + 1,
                            createdAt = timestamp,
                            updatedAt = timestamp,
                        )
                        id
                    }
                }

            // A missing order or time turns into the text null, fails number parsing and falls
            // back to 0 or to the running timestamp.
            val entry = BackupEntry(
                id = AppUtils.generateId(),
                parentId = parentId,
                title = item["title"] as? String ?: "",
                url = url,
                order = item["order"].toString().toIntOrNull() ?: 0,
                createdAt = item["created_at"].toString().toLongOrNull()?.takeIf { it != 0L } ?: timestamp,
                updatedAt = item["updated_at"].toString().toLongOrNull()?.takeIf { it != 0L } ?: timestamp,
            )
            entries += entry
            timestamp += 1L
        }

        return entries.takeIf { it.isNotEmpty() }
    }

    /**
     * Null when decoding fails or gives empty text; otherwise empty lines are skipped and lines
     * FavoriteCodec cannot read are dropped, so the list may be empty.
     */
    fun readFavorites(raw: String): List<BackupFavorite>? {
        val text = decodeBase64(raw)
            ?.takeIf { it.isNotEmpty() }
            ?: return null
        return text.lineSequence()
            .filter(::hasLength)
            .mapNotNull(FavoriteCodec::readFavorite)
            .toList()
    }

    fun readJsonMap(raw: String): Map<String, Any?>? =
        decodeBase64(raw)?.let(JsonUtils::parseMap)

    fun parseJsonMap(raw: String): Map<String, Any?>? = JsonUtils.parseMap(raw)

    fun readSubscribedRules(
        raw: String,
        toleratesInvalidLines: Boolean,
    ): RulesBackup? {
        // Set inside the mapping; mapNotNull runs over the whole list before takeIf reads this
        // flag.
        var invalid = false

        val decoded = readJsonMap(raw) ?: return null
        // A missing or non-string subscribed value reads as no lines, which gives an empty rule
        // list rather than null.
        val rules = (decoded["subscribed"] as? String ?: "").lines().mapNotNull { line ->
            if (line.isEmpty()) {
                return@mapNotNull null
            }
            // An unparsable line rejects the whole backup unless invalid lines are tolerated, in
            // which case the line is only skipped.
            JsonUtils.parseMap(line) ?: run {
                if (!toleratesInvalidLines) {
                    invalid = true
                }
                null
            }
        }.takeIf { !invalid } ?: return null
        return RulesBackup(decoded["custom"] as? String, rules)
    }

    /**
     * Unlike readSubscriptions, only empty lines are skipped; a whitespace-only or unparsable line
     * makes the whole result null.
     */
    fun readRuleMaps(raw: String): List<Map<String, Any?>>? {
        val decoded = decodeBase64(raw)
            ?.takeIf { it.isNotEmpty() }
            ?: return null
        val maps = ArrayList<Map<String, Any?>>()
        for (line in decoded.lineSequence().filter(::isNonEmpty)) {
            maps += JsonUtils.parseMap(line) ?: return null
        }
        return maps
    }

    fun readJsonList(raw: String): List<Any?>? =
        decodeBase64(raw)?.let(JsonUtils::parseList)

    fun encodeBackupEntries(entries: List<BackupEntry>): String {
        // Entries without a url act as folders and are looked up by id; only entries with a url
        // are written out.
        val collections = entries.filter { it.url == null }.associateBy { it.id }
        val links = entries.filter { it.url != null }

        return encodeBase64Wrapped(links.joinToString("\n") { entry ->
            val segments = ArrayList<String>()
            val visited = linkedSetOf<String>()
            // Walks from the link's parent up to the root. A link in folder b under folder a
            // collects [b, a], which is written as a/b.
            var parent = collections[entry.parentId]
            // The visited set stops on cyclic parent references.
            while (parent != null && visited.add(parent.id)) {
                segments += parent.title.replace("/", "\\/")
                parent = collections[parent.parentId]
            }
            JsonUtils.toJson(
                mapOf(
                    "title" to entry.title,
                    "url" to entry.url,
                    "folder" to segments.reversed().joinToString("/"),
                    "order" to entry.order,
                    "created_at" to entry.createdAt,
                    "updated_at" to entry.updatedAt,
                ),
            )
        })
    }

    fun encodeFavorites(favorites: List<BackupFavorite>): String =
        encodeBase64Wrapped(favorites.joinToString("\n") { favorite ->
            FavoriteCodec.writeFavorite(favorite.url, favorite.title, favorite.createdAt)
        })

    fun mapToJson(value: Map<String, Any>): String = JsonUtils.toJson(value)

    fun encodeMapBase64(value: Map<String, Any>): String =
        encodeBase64Wrapped(JsonUtils.toJson(value))

    fun buildRulesPayload(
        customRules: String?,
        subscribedRules: List<String>,
        wrapCustomRules: Boolean,
    ): String {
        val payload = linkedMapOf<String, Any>()
        // Custom rules are dropped when empty or, if wrapCustomRules is set, when longer than 30 *
        // 1024 = 30720 characters.
        customRules
            ?.takeIf { it.isNotEmpty() }
            ?.takeIf { !wrapCustomRules || it.length <= 30 * 1024 }
            ?.let { payload["custom"] = it }
        if (subscribedRules.isNotEmpty()) {
            // Each subscribed URL becomes its own JSON line, the layout that readSubscribedRules
            // parses.
            payload["subscribed"] = subscribedRules.joinToString("\n") { JsonUtils.toJson(mapOf("url" to it)) }
        }
        // When neither part is present the result is an empty string, not encoded empty JSON.
        return payload.takeIf { it.isNotEmpty() }?.let(::encodeMapBase64).orEmpty()
    }

    private fun decodeBase64(raw: String): String? {
        // The literal text null counts as absent.
        if (raw.isEmpty() || raw == "null") {
            return null
        }
        return try {
            // Whitespace is removed first, so the line breaks added by encodeBase64Wrapped do not
            // break decoding.
            base64Url.decode(raw.filterNot(Char::isWhitespace)).decodeToString()
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    // Base64 split into lines of 76 characters.
    private fun encodeBase64Wrapped(value: String): String =
        Base64.Default.encode(value.toByteArray())
            .chunked(76)
            .joinToString("\n", postfix = if (value.isEmpty()) "" else "\n")

    private fun isNotBlank(value: String): Boolean = !value.isBlank()

    private fun isNonEmpty(value: String): Boolean = value.isNotEmpty()

    private fun hasLength(value: String): Boolean = value.isNotEmpty()
}
