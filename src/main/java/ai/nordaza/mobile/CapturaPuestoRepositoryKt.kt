@file:JvmName("CapturaPuestoRepositoryKt")

package ai.nordaza.mobile

import org.json.JSONArray
import org.json.JSONObject

/**
 * Writes an explicit JSON null rather than omitting the key.
 */
private fun JSONObject.nullable(
    key: String,
    value: Any?,
) {
    put(key, value ?: JSONObject.NULL)
}

/**
 * A missing key and an explicit null both read as null.
 */
private fun JSONObject.stringOrNull(key: String): String? = if (has(key) && !isNull(key)) getString(key) else null

private fun JSONObject.intOrNull(key: String): Int? = if (has(key) && !isNull(key)) getInt(key) else null

private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

private fun JSONArray.strings(): List<String> = (0 until length()).map { getString(it) }
