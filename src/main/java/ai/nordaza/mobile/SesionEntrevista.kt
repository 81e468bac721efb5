package ai.nordaza.mobile

/**
 * A structured interview as the server holds it: the script (introduction, checks, capabilities,
 * steps and scale) together with the answers saved so far.
 */
data class SesionEntrevista(
    val procesoId: String,
    val aplicacionId: String,
    val version: Long,
    val estado: String,
    val pasoActual: String,
    val nombrePuesto: String,
    val nombreOrganizacion: String,
    val nombreCandidato: String,
    val reserva: ReservaEstructurada,
    val introduccion: IntroduccionEntrevista,
    val verificaciones: List<DatoVerificacionEntrevista>,
    val capacidades: List<CapacidadEntrevista>,
    val escala: List<OpcionEvaluacionEntrevista>,
    val pasos: List<PasoEntrevista>,
    val observacionesGenerales: String,
    val actitud: String?,
    val resultado: ResultadoEntrevista,
    val referencias: List<ReferenciaEntrevista>,
)
