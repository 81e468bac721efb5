/*
 * Groups interview candidates into stages keyed by stage name, using the tracked stage when one
 * applies and otherwise "PRESELECCIONADOS" for selected candidates or "RANKING". Two groups are
 * then reordered and the rest keep input order.
 */
package ai.nordaza.mobile

import java.time.Instant

internal fun agruparEtapas(candidates: List<CandidatoProceso>, follow: SeguimientoEntrevistas?): Map<String, List<CandidatoProceso>> {
    val tracked = follow?.candidatos.orEmpty().associateBy { it.aplicacionId }
    // A preselected stage only counts while the candidate is still selected
    fun estado(p: CandidatoProceso) = tracked[p.aplicacionId]?.etapa
        ?.takeUnless { it == EtapaEntrevista.PRESELECCIONADOS && !p.seleccionEntrevista.seleccionado }?.name
        ?: if (p.seleccionEntrevista.seleccionado) EtapaEntrevista.PRESELECCIONADOS.name else "RANKING"
    // Confirmed appointments come first, ordered by booking start; a missing or unparseable start
    // becomes Instant.MAX and sorts last. Results sort highest percentage first, with missing ones
    // at -1.0.
    return candidates.groupBy(::estado).mapValues { (key, value) -> when (key) {
        "CITAS_CONFIRMADAS" -> value.sortedWith(compareBy<CandidatoProceso> {
            tracked[it.aplicacionId]?.estado != SituacionEntrevista.CITA_CONFIRMADA
        }.thenBy { runCatching { Instant.parse(tracked[it.aplicacionId]?.reserva?.inicio) }.getOrDefault(Instant.MAX) })
        "RESULTADOS" -> value.sortedByDescending { tracked[it.aplicacionId]?.resultado?.porcentaje ?: -1.0 }
        else -> value
    } }
}
