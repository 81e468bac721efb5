package ai.nordaza.mobile

/**
 * A node of the organization where a vacancy can sit. tipo holds an OrganizationalNodeType name
 * ("type" in JSON); ubicacion is null for nodes without a location of their own.
 */
data class NodoVacante(
    val id: String,
    val nombre: String,
    val tipo: String,
    val ubicacion: UbicacionVacante?,
)
