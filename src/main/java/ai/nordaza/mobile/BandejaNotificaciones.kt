package ai.nordaza.mobile

import androidx.compose.runtime.Composable

/**
 * The tray ContenidoPrincipal lays over the shell: NotificacionesDialog, whose push switch and
 * "mark read" stay with the activity as in NotificacionesContent. onSeleccionar receives the chosen
 * destination and its notice; onVolverCargar is the retry offered beside a load error.
 */
@Composable
internal fun MainActivity.BandejaNotificaciones(
    estado: NotificacionesState,
    onVolver: () -> Unit,
    onRefrescar: () -> Unit,
    onSeleccionar: (DestinoAviso, AvisoNordaza) -> Unit,
    onVolverCargar: () -> Unit,
) = NotificacionesDialog(estado, pushActivo, onVolver, onRefrescar, ::solicitarPush, ::marcarAvisoLeido, onSeleccionar, onVolverCargar)
