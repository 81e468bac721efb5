package ai.nordaza.mobile

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Label of a destination button: what opening it does, numbered when the notice has several.
 */
@Composable
internal fun NotificacionesDestinoContent(destino: DestinoAviso, notice: AvisoNordaza, index: Int) {
    val accion = when {
        destino.rol == "CANDIDATO" -> "Abrir acceso a la entrevista"
        enlaceDestinoAviso(destino) != null -> "Abrir reunión"
        destino.vista == "entrevistas" -> "Programar entrevista"
        else -> "Ver proceso"
    }
    Text(if (notice.destinos.size > 1) "$accion ${index + 1}" else accion)
}
