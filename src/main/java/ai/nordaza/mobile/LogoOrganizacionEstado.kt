/*
 * Immutable logo screen state, starting as loading with no logo.
 */
package ai.nordaza.mobile

data class LogoOrganizacionEstado(
    val version: Long = 0L,
    val logo: FotoCandidato? = null,
    val cargando: Boolean = true,
    val guardando: Boolean = false,
    val error: String? = null,
    val aviso: String? = null
)
