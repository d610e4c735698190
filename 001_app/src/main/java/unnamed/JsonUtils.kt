/*
 * parseMap and parseList build a JSON object or array, then unwrap it into Kotlin maps and lists
 * at every depth. Text of the wrong shape throws JSONException, which turns into null.
 */
package unnamed

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** JSON text to and from plain maps and lists; null when the text is not of that shape. */
object JsonUtils {
    fun parseMap(text: String): Map<String, Any?>? = try {
        toMap(JSONObject(text))
    } catch (e: JSONException) {
        null
    }

    fun parseList(text: String): List<Any?>? = try {
        toList(JSONArray(text))
    } catch (e: JSONException) {
        null
    }

    fun toJson(value: Map<String, Any?>): String = JSONObject(value).toString()

    private fun toMap(obj: JSONObject): Map<String, Any?> =
        obj.keys().asSequence().associateWith { unwrap(obj.get(it)) }

    private fun toList(array: JSONArray): List<Any?> = (0 until array.length()).map { unwrap(array.get(it)) }

    private fun unwrap(value: Any?): Any? = when (value) {
        // JSON null becomes Kotlin null; numbers, strings and booleans stay as org.json parsed
        // them.
        JSONObject.NULL -> null
        is JSONObject -> toMap(value)
        is JSONArray -> toList(value)
        else -> value
    }
}
