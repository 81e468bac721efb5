/*
 * State for the notifications screen: the tray, a loading flag and an optional error.
 */
package ai.nordaza.mobile

data class NotificacionesState(
    val bandeja: BandejaAvisos = BandejaAvisos(),
    val cargando: Boolean = false,
    val error: String? = null,
)
