/*
 * Immutable data for a draft's conditions; every nested condition draft and free-text field may be
 * null.
 */
package ai.nordaza.application

/**
 * Compensaciones is a Set, so repeated entries collapse to one.
 */
data class BackendCondicionesDraft(
    val compensaciones: Set<String>,
    val viajes: BackendViajeDraft?,
    val visa: BackendVisaDraft?,
    val licencia: BackendLicenciaDraft?,
    val vehiculo: BackendVehiculoDraft?,
    val modalidad: String?,
    val otrasCondiciones: String?,
    val observaciones: String?,
    val rangoEdad: BackendRangoEdadDraft?,
)
