/*
 * Draws one candidate's card inside a stage of a hiring process by wrapping the shared ranking row
 * and adding actions. Which actions appear depends on the stage string, the follow-up state and
 * canManage. The card keeps no state of its own, and every change leaves through callbacks keyed
 * by aplicacionId or procesoId. Control runs top-down: the RESULTADOS block first, then two early
 * returns that cut the card short, then booking, WhatsApp, video, absence and rescheduling
 * controls. accionesHabilitadas disables most of these buttons at once.
 */
package ai.nordaza.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/**
 * One candidate inside a stage of the ranking: the ranking row plus the actions its stage and
 * follow-up allow. Absence and the WhatsApp invitation go back to the caller, which confirms them.
 */
@Composable
fun CandidatoProcesoCard(
    resumen: CandidatoProceso,
    procesoId: String,
    etapa: String,
    expandido: Boolean,
    onExpand: () -> Unit,
    solicitudPendiente: SolicitudEntrevista?,
    onExplore: (String, String) -> Unit,
    accionesHabilitadas: Boolean,
    onSelection: (String, String, Boolean) -> Unit,
    invitado: InvitadoEntrevista?,
    seguimiento: SeguimientoCandidato?,
    agenda: AgendaEntrevistas?,
    onStart: (String) -> Unit,
    onReport: (String) -> Unit,
    onAbsent: () -> Unit,
    onReschedule: (String) -> Unit,
    onSend: () -> Unit,
    onOferta: (String) -> Unit,
    onVideo: (VideoAccion) -> Unit,
    onOpenLink: (String) -> Unit,
    canManage: Boolean,
) {
    // The application id feeds both the callbacks and the test tags, so each card's tags are
    // unique.
    val id = resumen.aplicacionId
    // Null when there is no follow-up; null is in none of the sets below, so it gets the "Cita
    // pendiente" label and no absence or reschedule buttons.
    val estado = seguimiento?.estado
    Column(
        Modifier.fillMaxWidth().padding(12.dp).testTag("candidato-proceso-$id"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // In RESULTADOS the score opens the interview report; elsewhere it opens the profile.
        CandidatoRankingFila(
            candidatoProceso = resumen,
            expandido = expandido,
            modificacionListo = accionesHabilitadas,
            onAlternarFila = onExpand,
            onAbrirInforme = { if (etapa == "RESULTADOS") onReport(id) else onExplore(procesoId, id) },
            solicitudPendiente = solicitudPendiente,
            onCambiarPreseleccion = { onSelection(procesoId, id, it) },
            puedeCambiarPreseleccion = etapa in setOf("RANKING", "PRESELECCIONADOS"),
            seguimiento = seguimiento.takeIf { etapa == "RESULTADOS" },
        )
        if (etapa == "RESULTADOS") {
            seguimiento?.resultado?.let {
                // For example, evaluadas 3 and total 5 read "3 de 5 capacidades evaluadas".
                Text("${it.evaluadas} de ${it.total} capacidades evaluadas", style = MaterialTheme.typography.bodySmall)
            }
            // The offer button needs all three: management rights, an expanded row and an
            // interview in FINALIZADA.
            if (canManage && expandido && estado == SituacionEntrevista.FINALIZADA) {
                OrangeActionButton(
                    "Generar oferta / contrato",
                    { onOferta(id) },
                    Modifier.fillMaxWidth().testTag("ranking-oferta-$id"),
                    accionesHabilitadas,
                )
            }
        }
        // return@Column leaves only the column's content lambda. RANKING and RESULTADOS stop here,
        // so the status label and everything after it exist only for PRESELECCIONADOS and
        // CITAS_CONFIRMADAS.
        if (etapa !in setOf("PRESELECCIONADOS", "CITAS_CONFIRMADAS")) return@Column
        // The three failure states use the theme's error colour. Every other state, including a
        // null one, uses the fixed green.
        Text(
            estado?.etiqueta ?: "Cita pendiente",
            Modifier.testTag("ranking-estado-$id"),
            color = if (estado in setOf(
                    SituacionEntrevista.NO_LOGRADO,
                    SituacionEntrevista.NO_SE_PRESENTO,
                    SituacionEntrevista.NO_ATENDIO,
                )
            ) MaterialTheme.colorScheme.error else Color(0xFF20723F),
            style = MaterialTheme.typography.labelLarge,
        )
        // Users without canManage still see the status label but none of the actions below.
        if (!canManage) return@Column
        // A slot counts as booked only when the stage is CITAS_CONFIRMADAS and the follow-up holds
        // a reservation; this gates the start and video controls.
        val reservada = etapa == "CITAS_CONFIRMADAS" && seguimiento?.reserva != null
        if (reservada) {
            // While the state is REAGENDADO, the start button stays visible but disabled, even
            // though a reservation exists.
            OrangeActionButton(
                "Iniciar entrevista",
                { onStart(id) },
                Modifier.fillMaxWidth().testTag("ranking-iniciar-$id"),
                accionesHabilitadas && estado != SituacionEntrevista.REAGENDADO,
            )
        }
        // Shown only with both an invitee and an agenda. onSend takes no id, so the caller must
        // know which candidate it belongs to.
        if (invitado != null && agenda != null) {
            // The hint needs invitacionPendiente to be exactly true, so a null follow-up hides it.
            if (seguimiento?.invitacionPendiente == true) {
                Text(
                    "Los nuevos horarios están preparados. Envía la disculpa e invitación por WhatsApp y luego confirma el envío.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Button(
                onClick = onSend,
                modifier = Modifier.fillMaxWidth().testTag("ranking-whatsapp-$id"),
                enabled = accionesHabilitadas && invitado.telefonoWhatsApp != null,
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF167D42)),
            ) { Text("Enviar invitación por WhatsApp") }
        }
        // The plan that applies is the candidate's private plan, or else the shared agenda's. An
        // online interview meets in the app's video room unless the plan gives an external link.
        val borrador = seguimiento?.planPrivado?.borrador ?: agenda?.plan?.borrador
        // The app's own room is used when the plan's link fails httpsAgenda. The block at 141 runs
        // the same test on the same link, unnegated.
        if (reservada && borrador?.modalidad == "EN_LINEA" && !httpsAgenda(borrador.enlaceReunion)) {
            OrangeActionButton(
                "Videollamada Nordaza",
                { onVideo(VideoAccion.ABRIR) },
                Modifier.fillMaxWidth().testTag("ranking-video-$id"),
                accionesHabilitadas,
            )
            // Each button takes weight 1f. Without a WhatsApp number, the copy button fills the
            // row alone.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(
                    onClick = { onVideo(VideoAccion.COPIAR) },
                    modifier = Modifier.weight(1f).testTag("ranking-video-copiar-$id"),
                    enabled = accionesHabilitadas,
                ) { Text("Copiar enlace") }
                // invitado can be null here, unlike inside the block above, so the phone is read
                // with a safe call.
                if (invitado?.telefonoWhatsApp != null) {
                    OutlinedButton(
                        onClick = { onVideo(VideoAccion.WHATSAPP) },
                        modifier = Modifier.weight(1f).testTag("ranking-video-whatsapp-$id"),
                        enabled = accionesHabilitadas,
                    ) { Text("WhatsApp") }
                }
            }
        }
        // The link goes through normalizarEnlaceAgenda before it reaches onOpenLink.
        if (reservada && borrador?.modalidad == "EN_LINEA" && httpsAgenda(borrador.enlaceReunion)) {
            TextButton(
                onClick = { onOpenLink(normalizarEnlaceAgenda(borrador.enlaceReunion)) },
                modifier = Modifier.testTag("ranking-video-externo-$id"),
                enabled = accionesHabilitadas,
            ) { Text("Abrir en el navegador") }
        }
        // Absence can be marked only from NO_LOGRADO. Once the state is NO_SE_PRESENTO, this
        // button goes but Reagendar stays.
        if (estado == SituacionEntrevista.NO_LOGRADO) {
            OutlinedButton(
                onClick = onAbsent,
                modifier = Modifier.fillMaxWidth().testTag("ranking-no-presentado-$id"),
                enabled = accionesHabilitadas,
            ) { Text("No se presentó") }
        }
        // REAGENDADO is included, so an interview that was already moved can be moved again.
        if (estado in setOf(
                SituacionEntrevista.NO_LOGRADO,
                SituacionEntrevista.NO_SE_PRESENTO,
                SituacionEntrevista.NO_ATENDIO,
                SituacionEntrevista.REAGENDADO,
            )
        ) {
            OrangeActionButton(
                "Reagendar",
                { onReschedule(id) },
                Modifier.fillMaxWidth().testTag("ranking-reagendar-$id"),
                accionesHabilitadas,
            )
        }
    }
}
