/*
 * Holds one candidate in a hiring process: identity, submission date, experience comparison,
 * optional scores, salary expectations and per-criterion compliance; only the first five fields
 * lack defaults.
 */
package ai.nordaza.mobile

/**
 * Equality and copy span every constructor field; estado starts as APLICACION_COMPLETADA.
 */
data class CandidatoProceso(val aplicacionId: String, val nombre: String, val email: String, val fechaEnvio: String, val comparacion: List<ComparacionExperiencia>, val indiceIdoneidad: Double? = null, val sobrecalificacion: Int? = null, val puntuacion: PuntuacionCandidato? = null, val ciudad: String? = null, val estado: String = "APLICACION_COMPLETADA", val aspiracionSalarial: String? = null, val salarioMinimo: String? = null, val salarioMaximo: String? = null, val moneda: String? = null, val periodicidad: String? = null, val descripcionSimplificada: Boolean = false, val criterios: Map<CriterioCandidato, CumplimientoCandidato> = emptyMap(), val seleccionEntrevista: SeleccionEntrevista = SeleccionEntrevista(), val autorizacionReferencias: AutorizacionReferencias? = null, val disponibilidadInicio: DisponibilidadInicio? = null)
