/*
 * Builds an inbox of notices from the API's JSON. Each notice's destinations go through destino,
 * and any that return null are dropped. The get methods throw when a field is missing or of the
 * wrong type, so one malformed notice fails the whole inbox. All ids are normalized to canonical
 * UUID strings.
 */
package ai.nordaza.mobile

import java.util.UUID

import org.json.JSONObject

object NotificacionesJson {
  fun bandeja(json: JSONObject): BandejaAvisos {
    val matriz = json.getJSONArray("avisos")
    // A negative unread count is clamped to 0. pushDisponible defaults to false when it is absent.
    return BandejaAvisos(
      avisos = List(matriz.length()) { indice ->
        val aviso = matriz.getJSONObject(indice)
        // A destination that destino rejects is dropped. A malformed procesoId, however, throws
        // and aborts the whole inbox.
        val destinos = aviso.getJSONArray("destinos")
        AvisoNordaza(
          id = UUID.fromString(aviso.getString("id")).toString(),
          tipo = aviso.getString("tipo"),
          titulo = aviso.getString("titulo"),
          texto = aviso.getString("texto"),
          fecha = aviso.getString("fecha"),
          leida = aviso.getBoolean("leida"),
          destinos = List(destinos.length()) { destino(destinos.getJSONObject(it)) }.filterNotNull()
        )
      },
      noLeidas = json.getInt("noLeidas").coerceAtLeast(0),
      zonaHoraria = json.getString("zonaHoraria"),
      pushDisponible = json.optBoolean("pushDisponible", false)
    )
  }

  @Suppress("ReturnCount")
  private fun destino(json: JSONObject): DestinoAviso? {
    // An explicit null role is allowed. Any role other than the two known ones discards the
    // destination below.
    val rol = if (json.isNull("rol")) null else json.getString("rol")
    if (rol != null && rol !in setOf("CANDIDATO", "RECLUTADOR")) return null
    val proceso = UUID.fromString(json.getString("procesoId")).toString()
    // optString never returns null, so a missing view simply fails the comparisons that follow.
    val vista = json.optString("vista")
    // Candidate destinations need the interview-access view and an application id. Null-role and
    // recruiter destinations need an organization id instead.
    return if (rol == "CANDIDATO") {
      if (vista != "acceso-entrevista" || json.isNull("aplicacionId")) null
      else DestinoAviso(
        procesoId = proceso,
        vista = vista,
        rol = rol,
        aplicacionId = UUID.fromString(json.getString("aplicacionId")).toString()
      )
    } else if (json.isNull("organizacionId")) {
      null
    } else {
      val organizacion = UUID.fromString(json.getString("organizacionId")).toString()
      // Only recruiters viewing interviews keep a meeting link, and only if httpsAgenda accepts
      // it. Null-role destinations never get one.
      val enlace = if (rol == "RECLUTADOR" && vista == "entrevistas" && !json.isNull("enlaceReunion")) {
        json.getString("enlaceReunion").takeIf(::httpsAgenda)
      } else {
        null
      }
      // The view is kept only when it is "entrevistas". Any other value is stored as null.
      DestinoAviso(
        organizacionId = organizacion,
        procesoId = proceso,
        vista = vista.takeIf { it == "entrevistas" },
        rol = rol,
        enlaceReunion = enlace
      )
    }
  }
}
