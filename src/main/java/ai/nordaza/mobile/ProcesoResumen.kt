/*
 * Immutable summary of a process, with identifiers, state, version, checkpoint timing, candidate
 * counts, nodes and application link; the last four fields default to false or zero.
 */
package ai.nordaza.mobile

/**
 * The class stores the checkpoint fields as given and does not check that they agree with each
 * other.
 */
data class ProcesoResumen(
    val procesoId: String,
    val organizacionId: String,
    val vacanteId: String,
    val nombrePuesto: String,
    val estado: EstadoProceso,
    val version: Long,
    val aceptandoAplicaciones: Boolean,
    val fechaInicio: String,
    val fechaCheckpoint: String,
    val diasHastaCheckpoint: Int,
    val diasRestantesCheckpoint: Int,
    val checkpointAlcanzado: Boolean,
    val totalCandidatos: Long,
    val plazas: Int,
    val nodos: List<NodoVacante>,
    val enlaceAplicacion: String,
    val plazoFijo: Boolean = false,
    val puedeAmpliar: Boolean = false,
    val ampliado: Boolean = false,
    val candidatosPrimerPlazo: Long = 0,
)
