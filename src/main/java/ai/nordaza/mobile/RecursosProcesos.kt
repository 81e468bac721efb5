/*
 * Groups the repository, journal and nullable organization id; activa and puedePedirLogin default
 * to true, cerrar does nothing, and the four extra journals default to null.
 */
package ai.nordaza.mobile

internal class RecursosProcesos(
    val repository: ProcesosRepository,
    val journal: ProcesosJournal,
    val organizationId: String?,
    val activa: () -> Boolean = { true },
    val agendaJournal: AgendaJournal? = null,
    val puedePedirLogin: () -> Boolean = { true },
    val cerrar: () -> Unit = {},
    val estructuradaJournal: EntrevistaEstructuradaJournal? = null,
    val seguimientoJournal: SeguimientoJournal? = null,
    val ofertaJournal: OfertaContratoJournal? = null,
)
