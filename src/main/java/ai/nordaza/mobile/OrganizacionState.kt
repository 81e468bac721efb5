/*
 * Holds organization view state. The defaults describe a fresh load: cargando is true, and no
 * context, structure, collaborators, messages or invitation URL are set.
 */
package ai.nordaza.mobile

internal data class OrganizacionState(
    val contexto: DatosContextoOrganizacion? = null,
    val estructura: EstructuraOrganizacion? = null,
    val colaboradores: ColaboradoresOrganizacion? = null,
    val cargando: Boolean = true,
    val guardando: Boolean = false,
    val error: String? = null,
    val aviso: String? = null,
    val pendiente: Boolean = false,
    val urlInvitacion: String? = null,
)
