/*
 * Orders notices newest first, picks which ones to show, and formats how long ago one arrived as
 * Spanish text. Both public functions read dates through instanteAviso, so a date it rejects sorts
 * after every dated notice and displays as unavailable.
 */
package ai.nordaza.mobile

import java.time.Duration
import java.time.Instant

fun avisosVisibles(avisos: List<AvisoNordaza>): List<AvisoNordaza> {
  // Notices with no readable date compare as smaller, so the descending sort puts them last. The
  // original index breaks ties, which keeps equal dates in input order.
  val ordenados = avisos.withIndex()
    .sortedWith(compareByDescending<IndexedValue<AvisoNordaza>> { instanteAviso(it.value.fecha) }
      .thenBy { it.index })
    .map { it.value }
  // Keeps every unread notice and only the 20 most recent read ones.
  var leidas = 0
  return buildList {
    ordenados.forEach { aviso ->
      if (!aviso.leida) {
        add(aviso)
      } else if (leidas++ < 20) {
        add(aviso)
      }
    }
  }
}

fun instanteAviso(fecha: String): Instant? =
  if (fecha.length > 80) null else runCatching { Instant.parse(fecha) }.getOrNull()

fun tiempoAviso(fecha: String, ahora: Instant): String {
  val instante = instanteAviso(fecha) ?: return "Fecha no disponible"
  // A future date gives a negative duration, which is clamped to 0 minutes.
  val minutos = Duration.between(instante, ahora).toMinutes().coerceAtLeast(0)
  return when {
    minutos < 60 -> "$minutos ${if (minutos == 1L) "minuto" else "minutos"}"
    // Integer division truncates, so 150 minutes shows as "2 horas" and 1500 minutes as "1 día".
    minutos < 60 * 24 -> (minutos / 60).let { "$it ${if (it == 1L) "hora" else "horas"}" }
    else -> (minutos / (60 * 24)).let { "$it ${if (it == 1L) "día" else "días"}" }
  }
}
