/*
 * Small org.json helpers that write null as JSONObject.NULL and read optional values or array
 * elements; JvmName fixes the class name seen from Java.
 */
@file:JvmName("CapturaPuestoRepositoryKt")

package ai.nordaza.mobile

import org.json.JSONArray
import org.json.JSONObject

internal fun JSONObject.nullable(
    key: String,
    value: Any?,
) {
    put(key, value ?: JSONObject.NULL)
}

/**
 * Both a missing key and an explicit JSON null give null.
 */
internal fun JSONObject.stringOrNull(key: String): String? = if (has(key) && !isNull(key)) getString(key) else null

internal fun JSONObject.intOrNull(key: String): Int? = if (has(key) && !isNull(key)) getInt(key) else null

internal fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

internal fun JSONArray.strings(): List<String> = (0 until length()).map { getString(it) }
