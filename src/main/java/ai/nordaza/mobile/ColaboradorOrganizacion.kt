/*
 * Holds one organization member's name, email, role and status as plain strings, compared by
 * value.
 */
package ai.nordaza.mobile

data class ColaboradorOrganizacion(
    val id: String,
    val nombre: String,
    val email: String,
    val rol: String,
    val estado: String,
)
