package ai.nordaza.mobile

/**
 * Defaults describe a screen that is still loading, with no data fetched and no save in progress.
 */
internal data class Organizacion1039State(
    val contexto: ContextoOrganizacion1039? = null,
    val estructura: EstructuraOrganizacion1039? = null,
    val colaboradores: ColaboradoresOrganizacion1039? = null,
    val cargando: Boolean = true,
    val guardando: Boolean = false,
    val error: String? = null,
    val aviso: String? = null,
    val pendiente: Boolean = false,
    val urlInvitacion: String? = null,
)
