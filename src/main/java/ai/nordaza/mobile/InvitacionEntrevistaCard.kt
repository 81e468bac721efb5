/*
 * Shows one invited candidate as a card. It can show the confirmed interview time, the candidate's
 * ranking row, a notice when there is no WhatsApp number, and two action buttons. The buttons
 * start the interview or open a WhatsApp invitation link. Two pieces of local state drive the
 * card: whether the ranking row is expanded, and an error message that only the WhatsApp button's
 * click handler sets.
 */
package ai.nordaza.mobile

import ai.nordaza.domain.OrganizationRole
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable
internal fun InvitacionEntrevistaCard(
    agenda: AgendaEntrevistas,
    invited: InvitadoEntrevista,
    enabled: Boolean,
    sufficient: Boolean,
    onExplore: () -> Unit,
    puedeCompartir: (String, String) -> Boolean,
    onStartInterview: () -> Unit = {},
) {
    // The state is keyed by aplicacionId, so a card reused for a different candidate starts
    // collapsed again instead of keeping the previous candidate's expansion.
    var expanded by remember(invited.candidato.aplicacionId) { mutableStateOf(false) }
    // This has no key, and nothing here sets it back to null. Once a message appears, it stays
    // until the card leaves the composition.
    var error by remember { mutableStateOf<String?>(null) }
    val uriHandler = LocalUriHandler.current
    Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(24.dp), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The confirmation line only appears once the candidate has a reservation. Its time is
            // formatted with the agenda plan's time zone, if there is one.
            invited.reserva?.let { reserva ->
                val visible = horarioReservaVisible(reserva, agenda.plan?.borrador?.zonaHoraria)
                Text(
                    text = "Entrevista confirmada: $visible · ${agenda.plan?.borrador?.zonaHoraria ?: ""}",
                    modifier = Modifier.testTag("agenda-reserva-${invited.candidato.aplicacionId}"),
                    color = Color(0xFF20723F),
                )
            }
            // Clicking the row only flips the local expanded flag. Exploring is forwarded to
            // onExplore.
            CandidatoRankingFila(invited.candidato, expanded, enabled, { expanded = !expanded }, onExplore, null, {}, false, null)
            // This notice mirrors one of the WhatsApp button's enable conditions, so users see why
            // that button is disabled.
            if (invited.telefonoWhatsApp == null) {
                Text("No hay un número internacional válido disponible para preparar WhatsApp.", style = MaterialTheme.typography.bodySmall)
            }
            // The row height is IntrinsicSize.Min, and each button uses fillMaxHeight. Together
            // these make both buttons as tall as the taller one when a label wraps.
            Row(modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                val role = LocalOrganizationRole.current
                // The start button needs a reservation and a role other than OBSERVADOR. Observers
                // see neither button.
                invited.reserva?.takeIf { role != OrganizationRole.OBSERVADOR }?.let {
                    OrangeActionButton(
                        text = "Iniciar Entrevista",
                        onClick = onStartInterview,
                        modifier = Modifier.weight(1f).fillMaxHeight().heightIn(min = 48.dp).testTag("agenda-iniciar-entrevista-${invited.candidato.aplicacionId}"),
                        enabled = enabled,
                    )
                }
                // The button is enabled only when enabled is true, a WhatsApp number exists, and
                // the candidate is sufficient or already booked. For example, sufficient=false
                // with a reservation gives an enabled button, while sufficient=false without a
                // reservation gives a disabled one.
                if (role != OrganizationRole.OBSERVADOR) Button(
                    onClick = {
                        if (puedeCompartir(agenda.procesoId, invited.candidato.aplicacionId)) {
                            // A failure from openUri, such as no app being able to handle the
                            // link, becomes a visible message instead of an uncaught exception.
                            try {
                                uriHandler.openUri(enlaceWhatsApp(agenda, invited))
                            } catch (e: Throwable) {
                                error = "No pudimos abrir WhatsApp. Comprueba que esté disponible en tu teléfono."
                            }
                        } else {
                            // When sharing is not permitted, no link is built or opened. Only the
                            // message is shown.
                            error = "Vuelve a abrir la agenda con tu sesión activa antes de preparar la invitación."
                        }
                    },
                    modifier = Modifier.weight(1f).fillMaxHeight().heightIn(min = 48.dp).testTag("agenda-whatsapp-${invited.candidato.aplicacionId}"),
                    enabled = enabled && invited.telefonoWhatsApp != null && (sufficient || invited.reserva != null),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF167D42)),
                ) { Text("Enviar Invitación por WhatsApp", textAlign = TextAlign.Center) }
            }
            // The error text is placed below the buttons and uses the theme's error color.
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
    }
}
