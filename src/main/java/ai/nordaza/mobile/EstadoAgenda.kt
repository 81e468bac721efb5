/*
 * Immutable state keyed by procesoId; the defaults mean loading is under way, with no agenda,
 * request, error or notice yet, and editing on.
 */
package ai.nordaza.mobile

data class EstadoAgenda(
    val procesoId: String,
    val cargando: Boolean = true,
    val agenda: AgendaEntrevistas? = null,
    val borrador: BorradorAgenda = BorradorAgenda(),
    val pendiente: SolicitudAgenda? = null,
    val error: String? = null,
    val aviso: String? = null,
    val editando: Boolean = true,
    val perfilCandidato: DetalleCandidatoProceso? = null,
)
