/*
 * Immutable state for one procesoId and aplicacionId pair, starting as loading with an empty draft
 * and no changes, while conflicto can hold a second SesionEntrevista beside sesion.
 */
package ai.nordaza.mobile

data class EstadoEntrevistaEstructurada(
    val procesoId: String,
    val aplicacionId: String,
    val cargando: Boolean = true,
    val sesion: SesionEntrevista? = null,
    val borrador: BorradorEntrevista = BorradorEntrevista(),
    val pendiente: SolicitudEstructurada? = null,
    val error: String? = null,
    val aviso: String? = null,
    val conflicto: SesionEntrevista? = null,
    val cambios: Boolean = false,
)
