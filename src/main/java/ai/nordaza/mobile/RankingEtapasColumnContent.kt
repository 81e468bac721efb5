/*
 * Renders the candidate list for one hiring-process stage inside a card's column, with the actions
 * that stage allows for each candidate. The caller builds the class with the rows, tracking data
 * keyed by application id, the stage name, a management flag and callbacks, and Compose then calls
 * invoke. Each row shows a CandidatoRankingFila and then, based on the stage and the candidate's
 * tracking state, a capacity summary, an offer button, the interview status and schedule, WhatsApp
 * and video actions, and rescheduling controls. The MutableState holders are shared with the
 * caller: this code writes the expanded row id, an error message and the ids of candidates the
 * user marked, and `ready` feeds the enabled state of most controls.
 */
package ai.nordaza.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

internal class RankingEtapasColumnContent(
    private val rows: List<CandidatoProceso>,
    private val byId: Map<String, SeguimientoCandidato>,
    private val ready: Boolean,
    private val expanded: MutableState<String?>,
    private val stage: String,
    private val onReport: (String) -> Unit,
    private val onExplore: (String, String) -> Unit,
    private val candidates: CandidatosProceso,
    private val selectionPending: SolicitudEntrevista?,
    private val onSelection: (String, String, Boolean) -> Unit,
    private val canManage: Boolean,
    private val onOferta: (String) -> Unit,
    private val follow: EstadoSeguimiento?,
    private val onVideo: (String, VideoAccion) -> Unit,
    private val handler: UriHandler,
    private val onReschedule: (String) -> Unit,
    private val onStart: (String) -> Unit,
    private val invited: Map<String, InvitadoEntrevista>,
    private val uriError: MutableState<String?>,
    private val absent: MutableState<String?>,
    private val sent: MutableState<String?>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(cardScope: ColumnScope) {
        Column(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Dividers go only between rows, so nothing is drawn above the first candidate; an
            // empty `rows` list leaves the column empty.
            rows.forEachIndexed { index, candidate ->
                if (index > 0) HorizontalDivider()
                // Keying by application id keeps each row's remembered lambdas attached to the
                // same candidate when the list is reordered or filtered.
                key(candidate.aplicacionId) {
                    val tracking = byId[candidate.aplicacionId]
                    // Comparing against the single id in `expanded` is what limits the list to one
                    // open row.
                    val isExpanded = expanded.value == candidate.aplicacionId
                    // Tapping the expanded row collapses it; tapping another row expands that one.
                    val onClickRow = remember(expanded, candidate) {
                        {
                            val id = candidate.aplicacionId
                            val before = expanded.value
                            // For example, with `expanded` set to "a1", tapping a1 sets null and
                            // collapses it, while tapping a2 sets "a2" and collapses a1 at the
                            // same time.
                            val afterId = if (id == before) null else id
                            expanded.value = afterId
                        }
                    }
                    // In RESULTADOS the score opens the candidate's report; in every other stage
                    // it opens exploration scoped by the process id. The remember keys rebuild the
                    // lambda when the stage or callbacks change, so it never keeps a stale stage.
                    val onClickScore = remember(stage, onReport, onExplore, candidates, candidate) {
                        {
                            if (stage == "RESULTADOS") {
                                onReport(candidate.aplicacionId)
                            } else {
                                onExplore(candidates.procesoId, candidate.aplicacionId)
                            }
                        }
                    }
                    // The row's boolean is forwarded unchanged, together with the process and
                    // application ids, so the caller decides what selecting or deselecting means.
                    val onChangeSelected = remember(onSelection, candidates, candidate) {
                        { selected: Boolean ->
                            onSelection(candidates.procesoId, candidate.aplicacionId, selected)
                        }
                    }
                    val isResultados = stage == "RESULTADOS"
                    // The row receives tracking data only in RESULTADOS; in the other stages it
                    // gets null even when `byId` has an entry.
                    val trackingKnown = if (isResultados) tracking else null
                    // The preselection toggle is enabled in only two stages, so in
                    // CITAS_CONFIRMADAS and RESULTADOS the row shows the selection without letting
                    // it change.
                    val selectionEnabled = stage in setOf("RANKING", "PRESELECCIONADOS")
                    CandidatoRankingFila(
                        candidatoProceso = candidate,
                        expandido = isExpanded,
                        modificacionListo = ready,
                        onAlternarFila = onClickRow,
                        onAbrirInforme = onClickScore,
                        solicitudPendiente = selectionPending,
                        onCambiarPreseleccion = onChangeSelected,
                        puedeCambiarPreseleccion = selectionEnabled,
                        seguimiento = trackingKnown,
                    )
                    if (stage == "RESULTADOS") {
                        // With `evaluadas` 3 and `total` 5 the line reads "3 de 5 capacidades
                        // evaluadas"; it is skipped when there is no tracking or no `resultado`.
                        val capacidades = tracking?.resultado
                        if (capacidades != null) {
                            Text(
                                text = "${capacidades.evaluadas} de ${capacidades.total} capacidades evaluadas",
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                    // All four conditions must hold: manage permission, the results stage, a
                    // finished interview and this row being the expanded one, so a collapsed
                    // finished row hides the offer button.
                    if (canManage && stage == "RESULTADOS" &&
                        tracking?.estado == SituacionEntrevista.FINALIZADA &&
                        expanded.value == candidate.aplicacionId
                    ) {
                        val onClick = remember(onOferta, candidate) {
                            { onOferta(candidate.aplicacionId) }
                        }
                        OrangeActionButton(
                            "Generar oferta / contrato",
                            onClick,
                            Modifier.fillMaxWidth()
                                .testTag("ranking-oferta-${candidate.aplicacionId}"),
                            ready,
                        )
                    }
                    // This block serves both interview stages; the conditions inside narrow the
                    // start and video controls to CITAS_CONFIRMADAS only.
                    if (stage in setOf("PRESELECCIONADOS", "CITAS_CONFIRMADAS")) {
                        // The status label falls back to "Cita pendiente" when there is no
                        // tracking or no `estado`.
                        val testTag = tracking?.estado?.etiqueta ?: "Cita pendiente"
                        val style = MaterialTheme.typography.labelLarge
                        // The three failure states are drawn in the theme's error color; every
                        // other state, including a missing one, uses the fixed green.
                        val isFailureState = tracking?.estado in setOf(
                            SituacionEntrevista.NO_LOGRADO,
                            SituacionEntrevista.NO_SE_PRESENTO,
                            SituacionEntrevista.NO_ATENDIO,
                        )
                        val itemValue = if (isFailureState) MaterialTheme.colorScheme.error else Color(0xFF20723F)
                        Text(
                            text = testTag,
                            modifier = Modifier.testTag("ranking-estado-${candidate.aplicacionId}"),
                            color = itemValue,
                            style = style,
                        )
                        val reserva = tracking?.reserva
                        if (reserva != null) {
                            // The agenda's time zone may be null, and it is passed on as is for
                            // `horarioReservaVisible` to handle.
                            val timeZone = follow?.agenda?.zonaHoraria
                            Text(
                                horarioReservaVisible(reserva, timeZone),
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                        // The intrinsic minimum height, together with `fillMaxHeight` on each
                        // child, gives the side-by-side buttons the height of the taller one when
                        // their labels wrap to different lengths.
                        Row(
                            modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Once `tracking?.reserva != null` passes, `tracking` is smart-cast to
                            // non-null, which is why `tracking.estado` below needs no safe call.
                            // Starting is disabled while the interview is REAGENDADO.
                            if (canManage && stage == "CITAS_CONFIRMADAS" && tracking?.reserva != null) {
                                val onClick = remember(onStart, candidate) {
                                    { onStart(candidate.aplicacionId) }
                                }
                                OrangeActionButton(
                                    text = "Iniciar entrevista",
                                    onClick = onClick,
                                    enabled = ready && tracking.estado != SituacionEntrevista.REAGENDADO,
                                    modifier = Modifier.weight(1f).fillMaxHeight()
                                        .heightIn(min = 48.dp)
                                        .testTag("ranking-iniciar-${candidate.aplicacionId}"),
                                )
                            }
                            val invitado = invited.get(candidate.aplicacionId)
                            // Checking `follow?.agenda != null` smart-casts `follow` and its
                            // agenda for the block. The button is enabled only when the guest has
                            // a WhatsApp number and a plan exists, either the candidate's private
                            // one or the agenda's.
                            if (canManage && invitado != null && follow?.agenda != null) {
                                val enabled = ready && invitado.telefonoWhatsApp != null &&
                                    (tracking?.planPrivado != null || follow.agenda.plan != null)
                                Button(
                                    onClick = {
                                        try {
                                            val uri =
                                                enlaceWhatsAppEtapa(follow.agenda, invitado, tracking)
                                            handler.openUri(uri)
                                        } catch (error: Throwable) {
                                            uriError.value =
                                                "No pudimos abrir WhatsApp. Revisa que esté disponible en tu teléfono."
                                        }
                                    },
                                    modifier = Modifier.weight(1f).fillMaxHeight()
                                        .heightIn(min = 48.dp)
                                        .testTag("ranking-whatsapp-${candidate.aplicacionId}"),
                                    enabled = enabled,
                                    colors = ButtonDefaults.buttonColors(
                                        containerColor = Color(0xFF167D42),
                                    ),
                                ) {
                                    Text(
                                        text = "Enviar invitación por WhatsApp",
                                        textAlign = TextAlign.Center,
                                    )
                                }
                            }
                        }
                        // The candidate's private plan takes precedence over the shared agenda plan.
                        val borrador = tracking?.planPrivado?.borrador ?: follow?.agenda?.plan?.borrador
                        // The `borrador?.modalidad == "EN_LINEA"` check also smart-casts
                        // `borrador` to non-null, which the link check further down relies on.
                        // Only online interviews with a booking get the video controls.
                        if (canManage && stage == "CITAS_CONFIRMADAS" && tracking?.reserva != null &&
                            borrador?.modalidad == "EN_LINEA"
                        ) {
                            // The three video buttons share one callback and differ only in the
                            // `VideoAccion` they pass.
                            val onClick = remember(onVideo, candidate) {
                                {
                                    onVideo(candidate.aplicacionId, VideoAccion.ABRIR)
                                }
                            }
                            OrangeActionButton(
                                text = "Videollamada Nordaza",
                                onClick = onClick,
                                enabled = ready,
                                modifier = Modifier.fillMaxWidth()
                                    .heightIn(min = 48.dp)
                                    .testTag("ranking-video-${candidate.aplicacionId}"),
                            )
                            // Each button in this row has `weight(1f)`, so when the WhatsApp
                            // button is absent the copy button takes the full width.
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                val onClick = remember(onVideo, candidate) {
                                    {
                                        onVideo(candidate.aplicacionId, VideoAccion.COPIAR)
                                    }
                                }
                                OutlinedButton(
                                    onClick = onClick,
                                    enabled = ready,
                                    modifier = Modifier.weight(1f).heightIn(min = 48.dp)
                                        .testTag("ranking-video-copiar-${candidate.aplicacionId}"),
                                ) { Text("Copiar enlace") }
                                // The share button appears only when the invited entry has a
                                // WhatsApp number; it does not depend on `ready` beyond its own
                                // enabled flag.
                                if (invited.get(candidate.aplicacionId)?.telefonoWhatsApp != null) {
                                    val onClick =
                                        remember(onVideo, candidate) {
                                            {
                                                onVideo(
                                                    candidate.aplicacionId,
                                                    VideoAccion.WHATSAPP
                                                )
                                            }
                                        }
                                    OutlinedButton(
                                        onClick = onClick,
                                        enabled = ready,
                                        modifier = Modifier.weight(1f).heightIn(min = 48.dp)
                                            .testTag("ranking-video-whatsapp-${candidate.aplicacionId}"),
                                    ) { Text("WhatsApp") }
                                }
                            }
                            // The external link is offered only when `httpsAgenda` accepts the
                            // meeting link, and it is normalized before opening. A failure to open
                            // reports through `uriError` like the WhatsApp button does.
                            if (httpsAgenda(borrador.enlaceReunion)) {
                                val onClick = remember(handler, borrador) {
                                    {
                                        try {
                                            handler.openUri(normalizarEnlaceAgenda(borrador.enlaceReunion))
                                        } catch (error: Throwable) {
                                            uriError.value =
                                                "No pudimos abrir el enlace existente."
                                        }
                                    }
                                }
                                TextButton(
                                    onClick = onClick,
                                    enabled = ready,
                                    modifier = Modifier.testTag("ranking-video-externo-${candidate.aplicacionId}"),
                                ) { Text("Abrir en el navegador") }
                            }
                        }
                        // "No se presentó" is offered only for NO_LOGRADO. Clicking it just
                        // records the application id in `absent`.
                        if (canManage && tracking?.estado == SituacionEntrevista.NO_LOGRADO) {
                            val onClick = remember(candidate) {
                                { absent.value = candidate.aplicacionId }
                            }
                            OutlinedButton(
                                onClick = onClick,
                                modifier = Modifier.fillMaxWidth()
                                    .testTag("ranking-no-presentado-${candidate.aplicacionId}"),
                                enabled = ready,
                            ) { Text("No se presentó") }
                        }
                        // Rescheduling is offered after any of the three failure outcomes and
                        // again while already REAGENDADO, so the user can pick new times more than
                        // once.
                        if (canManage && tracking?.estado in setOf(
                                SituacionEntrevista.NO_LOGRADO,
                                SituacionEntrevista.NO_SE_PRESENTO,
                                SituacionEntrevista.NO_ATENDIO,
                                SituacionEntrevista.REAGENDADO,
                            )
                        ) {
                            val onClick = remember(onReschedule, candidate) {
                                { onReschedule(candidate.aplicacionId) }
                            }
                            OrangeActionButton(
                                "Reagendar",
                                onClick,
                                Modifier.fillMaxWidth()
                                    .testTag("ranking-reagendar-${candidate.aplicacionId}"),
                                ready,
                            )
                        }
                        // Comparing with `== true` treats a missing tracking entry or a null flag
                        // as no pending invitation. The button only writes the application id to
                        // `sent`, and confirming the send is left to the caller.
                        if (canManage && tracking?.invitacionPendiente == true) {
                            Text(
                                "Los nuevos horarios están preparados. Envía la disculpa e invitación por WhatsApp y luego confirma el envío.",
                                style = MaterialTheme.typography.bodySmall,
                            )
                            val onClick = remember(candidate) {
                                { sent.value = candidate.aplicacionId }
                            }
                            OutlinedButton(
                                onClick = onClick,
                                modifier = Modifier.fillMaxWidth()
                                    .testTag("ranking-enviada-${candidate.aplicacionId}"),
                                enabled = ready,
                            ) { Text("Invitación enviada") }
                        }
                    }
                }
            }
        }
    }
}
