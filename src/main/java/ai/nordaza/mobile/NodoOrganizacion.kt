package ai.nordaza.mobile

/**
 * One node of the organization's structure as /estructura returns it; tipo holds an
 * OrganizationalNodeType name.
 */
data class NodoOrganizacion(
    val id: String,
    val parentId: String?,
    val tipo: String,
    val version: Long,
    val nombre: String,
    val ubicacion: UbicacionVacante?,
    val ubicacionHeredada: Boolean,
    val ubicacionGestionada: Boolean,
    val enUso: Boolean,
)
