/*
 * Two optional strings, nombre and correo, both defaulting to null.
 */
package ai.nordaza.mobile

data class PerfilCuentaVisible(
    val nombre: String? = null,
    val correo: String? = null,
)
