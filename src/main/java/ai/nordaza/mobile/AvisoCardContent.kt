/*
 * Renders one notice as a card: a header row with read status and relative time, then title, body,
 * absolute date, an optional mark-as-read button and buttons for each destination. Clicks change
 * nothing here; they are passed back through onRead and onOpen. Every clickable or changing
 * element carries a test tag built from the notice id.
 */
package ai.nordaza.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import java.time.Instant

/**
 * All inputs are fixed at construction, so showing a changed notice or a later ahora needs a new
 * instance.
 */
internal class AvisoCardContent(
    private val notice: AvisoNordaza,
    private val state: NotificacionesState,
    private val onRead: (AvisoNordaza) -> Unit,
    private val ahora: Instant,
    private val onOpen: (DestinoAviso) -> Unit
) {
    @Composable
    fun ColumnScope.Content() {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // weight(1f) lets the status label take all leftover width, pushing the time label
                // to the right end of the row.
                Text(
                    text = if (notice.leida) {
                        "Leída"
                    } else {
                        "Sin leer"
                    },
                    modifier = Modifier
                        .weight(1f)
                        .testTag("notificacion-lectura-${notice.id}"),
                    color = Color(0xFF1C5279),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelLarge
                )
                // Relative time is computed against the ahora given at construction.
                Text(
                    text = tiempoAviso(notice.fecha, ahora),
                    modifier = Modifier.testTag("notificacion-tiempo-${notice.id}"),
                    color = Color(0xFF344B5D),
                    style = MaterialTheme.typography.labelMedium
                )
            }
            Text(
                text = notice.titulo,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )
            Text(text = notice.texto)
            // The absolute date is formatted in the inbox time zone held in state, so the same
            // notice can read differently under another zone.
            Text(
                text = fechaAvisoVisible(
                    notice.fecha,
                    state.bandeja.zonaHoraria
                ),
                color = Color(0xFF344B5D),
                style = MaterialTheme.typography.labelLarge
            )
            // When leida is true the button is left out, so a read notice offers no way to be
            // marked again from this card.
            if (!notice.leida) {
                TextButton(
                    onClick = {
                        onRead(notice)
                    },
                    modifier = Modifier.testTag("notificacion-leer-${notice.id}"),
                    content = {
                        Text("Marcar como leída")
                    }
                )
            }
            // Each destination gets its own button; the index goes into the test tag so tags stay
            // distinct even when two destinations are equal.
            notice.destinos.forEachIndexed { index, destino ->
                TextButton(
                    onClick = {
                        onOpen(destino)
                    },
                    modifier = Modifier.testTag("notificacion-destino-${notice.id}-$index"),
                    content = {
                        NotificacionesDestinoContent(
                            destino = destino,
                            notice = notice,
                            index = index
                        )
                    }
                )
                // An extra Agenda button appears only for RECLUTADOR destinations whose
                // enlaceDestinoAviso result is non-null; any other role, or a null link, gets just
                // the main button.
                if (destino.rol == "RECLUTADOR" && enlaceDestinoAviso(destino) != null) {
                    TextButton(
                        // Opens a copy of the destination without its meeting link, so the agenda
                        // opens in the app.
                        onClick = {
                            onOpen(destino.copy(enlaceReunion = null))
                        },
                        modifier = Modifier.testTag("notificacion-agenda-${notice.id}-$index"),
                        content = {
                            Text("Agenda")
                        }
                    )
                }
            }
        }
    }
}
