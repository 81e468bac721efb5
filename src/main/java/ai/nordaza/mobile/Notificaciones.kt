/*
 * Sends authenticated JSON requests to the notices API, checks that a push payload belongs to the
 * enabled subject, and turns a notice destination into an app link. Each request opens its own
 * connection and always closes it. The other two functions validate identifiers as UUIDs and
 * return null rather than throw.
 */
package ai.nordaza.mobile

import ai.nordaza.data.CapturaHttpException

import java.net.HttpURLConnection
import java.net.URI
import java.util.UUID

import org.json.JSONObject

fun notificationRequest(
  method: String,
  path: String,
  accessToken: String,
  body: JSONObject? = null
): JSONObject {
  // Resolving an absolute path replaces any path on the base URI, so the request always goes to
  // /api/avisos followed by path.
  val conexion = (URI("https://api.staffing.example").resolve("/api/avisos$path").toURL().openConnection() as HttpURLConnection)
  try {
    conexion.requestMethod = method
    conexion.connectTimeout = 12_000
    conexion.readTimeout = 15_000
    conexion.setRequestProperty("Authorization", "Bearer $accessToken")
    conexion.setRequestProperty("Accept", "application/json")
    conexion.setRequestProperty("Content-Type", "application/json")
    if (body != null) {
      conexion.doOutput = true
      conexion.outputStream.use { it.write(body.toString().toByteArray()) }
    }
    // Reading responseCode sends the request and waits for the status.
    val estado = conexion.responseCode
    // The error stream can be null, and orEmpty turns that into an empty string.
    val texto = (if (estado in 200..299) conexion.inputStream else conexion.errorStream)
      ?.bufferedReader()?.use { it.readText() }
      .orEmpty()
    // Any status outside 200..299 is thrown with an empty message, so the response text is not
    // passed to callers.
    if (estado !in 200..299) throw CapturaHttpException(estado, "")
    // An empty success body, such as from a 204 response, becomes an empty JSON object.
    return if (texto.isBlank()) JSONObject() else JSONObject(texto)
  } finally {
    // This runs on both return and throw, so every connection is released.
    conexion.disconnect()
  }
}

/**
 * Returns the notice id only when subject is non-null, equals enabledSubject and matches the
 * payload's "subject". The id is returned in canonical UUID form. A missing or malformed avisoId
 * makes UUID.fromString throw, and runCatching turns that into null.
 */
fun avisoPushAutorizado(
  data: Map<String, String>,
  subject: String?,
  enabledSubject: String?
): String? = subject
  ?.takeIf { it == enabledSubject && data["subject"] == it }
  ?.let { runCatching { UUID.fromString(data["avisoId"]).toString() }.getOrNull() }

/**
 * Any invalid UUID, or a missing aplicacionId caught by requireNotNull, becomes null through
 * runCatching. Only the two known role and view pairs yield a link.
 */
fun enlaceDestinoAviso(value: DestinoAviso): String? = runCatching {
  val proceso = UUID.fromString(value.procesoId).toString()
  when (value.rol) {
    "CANDIDATO" -> if (value.vista == "acceso-entrevista") {
      val aplicacion = UUID.fromString(requireNotNull(value.aplicacionId)).toString()
      "https://app.staffing.example/candidatos/index.html?vista=acceso-entrevista&proceso=$proceso&aplicacion=$aplicacion"
    } else null
    "RECLUTADOR" -> if (value.vista == "entrevistas" && value.organizacionId != null) {
      // The meeting link is returned unchanged, and only when httpsAgenda accepts it.
      value.enlaceReunion?.takeIf(::httpsAgenda)
    } else null
    else -> null
  }
}.getOrNull()
