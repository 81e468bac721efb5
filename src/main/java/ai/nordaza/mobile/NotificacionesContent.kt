/*
 * Binds NotificacionesDialog to the activity's notification state, push flag and handlers;
 * dismissing clears verNotificaciones.
 */
package ai.nordaza.mobile

import androidx.compose.runtime.Composable

@Composable
internal fun MainActivity.NotificacionesContent() {
    // The destination callback ignores its second argument.
    NotificacionesDialog(
        notificacionesState,
        pushActivo,
        { verNotificaciones = false },
        ::cargarNotificaciones,
        ::solicitarPush,
        ::marcarAvisoLeido,
        { destino, _ -> abrirDestinoAviso(destino) },
    )
}
