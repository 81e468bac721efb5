/*
 * Immutable value carrying six string fields, compared by value as a data class.
 */
package ai.nordaza.mobile

data class InvitacionOrganizacion(
    val id: String, val email: String, val rol: String,
    val estado: String, val expira: String, val envioCorreo: String
)
