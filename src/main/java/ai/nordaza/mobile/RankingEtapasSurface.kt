/*
 * Renders the candidate stages of a hiring process and a follow-up panel for one interview.
 * RankingEtapasSurface filters the candidates, groups them into four fixed stages and shows each
 * non-empty stage as a collapsible card list whose per-candidate actions go to the caller's
 * callbacks. The absence and send actions first pass through confirmation dialogs held in local
 * state. The send path builds a wa.me link with enlaceWhatsAppEtapa, which picks the apology text
 * from textoReagenda for rescheduled private plans and the general invitation otherwise.
 * SeguimientoPanelSurface shows either an interview report or an agenda editor limited to a
 * single-candidate reschedule.
 */
package ai.nordaza.mobile

import ai.nordaza.domain.OrganizationRole
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import java.net.URLEncoder

// Ranking y etapas de candidatos con reglas de acceso y grupos colapsables.
@Composable
fun RankingEtapasSurface(
    candidates: CandidatosProceso,
    follow: EstadoSeguimiento?,
    enabled: Boolean,
    onExplore: (String, String) -> Unit,
    filters: Set<CriterioCandidato>,
    selectionPending: SolicitudEntrevista?,
    onSelection: (String, String, Boolean) -> Unit,
    referenceFilter: FiltroCandidatoAdicional,
    availabilityFilter: FiltroCandidatoAdicional,
    onStart: (String) -> Unit,
    onReport: (String) -> Unit,
    onAbsent: (String) -> Unit,
    onReschedule: (String) -> Unit,
    onSent: (String) -> Unit,
    onRetry: () -> Unit,
    onOferta: (String) -> Unit = {},
    onVideo: (String, VideoAccion) -> Unit = { _, _ -> },
) {
    // Every role except OBSERVADOR counts as able to manage, and the flag is passed unchanged to
    // each candidate card.
    val canManage =
        LocalOrganizationRole.current != OrganizationRole.OBSERVADOR
    // Confirmaciones pendientes de ausencia y de envío, y el error al abrir
    // el enlace de WhatsApp.
    var askAbsent by remember { mutableStateOf<String?>(null) }
    // These use plain remember rather than rememberSaveable, so an open dialog or a shown link
    // error is lost on recreation, unlike the stage toggles below.
    var askSent by remember { mutableStateOf<String?>(null) }
    var uriError by remember { mutableStateOf<String?>(null) }
    // The handler is read here during composition because a CompositionLocal cannot be read inside
    // the click lambdas that use it later.
    val uriHandler = LocalUriHandler.current
    // Candidatos visibles tras aplicar los filtros de compatibilidad y
    // disponibilidad, repartidos en las cuatro etapas del flujo.
    val candidatos = filtrarCandidatos(
        candidates.candidatos,
        filters,
        referenceFilter,
        availabilityFilter,
    )
    // The resulting map is read below only with the four literal stage keys, so a group stored
    // under any other key is never rendered.
    val etapas = agruparEtapas(candidatos, follow?.seguimiento)
    // Both lookups are keyed by aplicacionId and are empty when follow is null; if an id repeats,
    // associateBy keeps the last entry.
    val seguimientoPorAplicacion = follow?.seguimiento?.candidatos.orEmpty()
        .associateBy { it.aplicacionId }
    // A candidate with no entry here gets a null invitado, and onSend then shows the invalid-phone
    // message instead of opening WhatsApp.
    val invitadoPorAplicacion = follow?.agenda?.preseleccionados.orEmpty()
        .associateBy { it.candidato.aplicacionId }
    // A null follow counts as not loading with nothing pending, so the actions depend only on
    // enabled; for example, follow.cargando = true or any pending request turns every card's
    // actions off.
    val accionesHabilitadas =
        enabled && follow?.cargando != true && follow?.pendiente == null
    // Shows the received total next to the count left after filtering, for example "12 candidatos
    // recibidos · 5 visibles".
    Text(
        "${candidates.totalCandidatos} candidatos recibidos · ${candidatos.size} visibles",
        modifier = Modifier.testTag("candidatos-conteo"),
    )
    // One shared bar covers both the general load and the report load.
    if (follow?.cargando == true || follow?.cargandoReporte == true) {
        LinearProgressIndicator(Modifier.fillMaxWidth())
    }
    follow?.error?.let { text ->
        Text(text, color = MaterialTheme.colorScheme.error)
        // Inside let, follow is smart-cast to non-null because it is a parameter. Retrying is
        // disabled while a load is running so requests do not overlap.
        OutlinedButton(onClick = onRetry, enabled = !follow.cargando) { Text("Reintentar") }
    }
    // The pending and error blocks both call onRetry; here it is labelled as recovering the
    // pending request that blocks the actions.
    follow?.pendiente?.let {
        Text("Hay una solicitud pendiente. Recupérala antes de hacer otros cambios.")
        OutlinedButton(onClick = onRetry, enabled = !follow.cargando) { Text("Ver pendiente") }
    }
    uriError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    // Separates a process with no applications at all from one whose applications were all hidden
    // by the filters.
    if (candidatos.isEmpty()) {
        Text(
            if (candidates.candidatos.isEmpty())
                "Todavía no hay aplicaciones recibidas en este proceso."
            else
                "No hay candidatos con estos filtros.",
        )
    }
    // This list fixes the display order, with RESULTADOS first and RANKING last. Its keys must
    // match the ones agruparEtapas produces.
    for ((etapa, titulo) in listOf(
        "RESULTADOS" to "Resultados",
        "CITAS_CONFIRMADAS" to "Citas confirmadas",
        "PRESELECCIONADOS" to "Preseleccionados para entrevista",
        "RANKING" to "Ranking de candidatos",
    )) {
        // A missing stage becomes an empty list, so it is skipped without a header.
        val grupo = etapas[etapa].orEmpty()
        if (grupo.isNotEmpty()) {
            // Keying by stage ties the saved toggle and expanded card to that stage, so one group
            // appearing or disappearing does not shift its state onto another.
            key(etapa) {
                // Cada grupo abre desplegado y guarda su estado entre recreaciones.
                var desplegada by rememberSaveable(candidates.procesoId, etapa) { mutableStateOf(true) }
                // Candidato cuya tarjeta está expandida dentro de la etapa.
                var expandido by rememberSaveable(candidates.procesoId, etapa) { mutableStateOf<String?>(null) }
                // Used as the click label for accessibility, for example "Contraer Resultados"
                // while open and "Desplegar Resultados" while closed.
                val accionEtapa =
                    if (desplegada) "Contraer $titulo" else "Desplegar $titulo"
                // The whole row is the toggle, with a 48 dp minimum height as its touch target.
                // The state description reports the current state to accessibility services.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp)
                        .clickable(
                            role = Role.Button,
                            onClickLabel = accionEtapa,
                        ) { desplegada = !desplegada }
                        .semantics {
                            stateDescription =
                                if (desplegada) "Desplegada" else "Contraída"
                        }
                        .testTag("ranking-etapa-$etapa"),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "$titulo (${grupo.size})",
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.titleLarge,
                    )
                    // The icon has no content description because the row's click label and state
                    // description already announce the action and state.
                    Icon(
                        if (desplegada) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown,
                        contentDescription = null,
                        modifier = Modifier.size(24.dp),
                    )
                }
                if (desplegada) {
                    Card(
                        Modifier
                            .fillMaxWidth()
                            .testTag("ranking-etapa-contenido-$etapa"),
                        shape = RoundedCornerShape(24.dp),
                        colors = CardDefaults.cardColors(
                            containerColor = MaterialTheme.colorScheme.surface,
                        ),
                    ) {
                        Column(
                            Modifier.fillMaxWidth().padding(4.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            // Each card is keyed by aplicacionId, so its composition state follows
                            // the candidate when the filtered list reorders.
                            grupo.forEach { resumen ->
                                key("candidato-proceso-${resumen.aplicacionId}") {
                                    val invitado = invitadoPorAplicacion[resumen.aplicacionId]
                                    val seguimiento = seguimientoPorAplicacion[resumen.aplicacionId]
                                    // Only one card per stage is expanded at a time. If expandido
                                    // is "a1", tapping "a2" sets it to "a2", and tapping "a2"
                                    // again sets it back to null. A pending interview request is
                                    // passed only to the card whose aplicacionId matches it.
                                    CandidatoProcesoCard(
                                        resumen = resumen,
                                        procesoId = candidates.procesoId,
                                        etapa = etapa,
                                        expandido = expandido == resumen.aplicacionId,
                                        onExpand = {
                                            expandido =
                                                if (expandido == resumen.aplicacionId) null
                                                else resumen.aplicacionId
                                        },
                                        solicitudPendiente = selectionPending
                                            ?.takeIf { it.aplicacionId == resumen.aplicacionId },
                                        onExplore = onExplore,
                                        accionesHabilitadas = accionesHabilitadas,
                                        onSelection = onSelection,
                                        invitado = invitado,
                                        seguimiento = seguimiento,
                                        agenda = follow?.agenda,
                                        onStart = onStart,
                                        onReport = onReport,
                                        onAbsent = { askAbsent = resumen.aplicacionId },
                                        onReschedule = onReschedule,
                                        onSend = {
                                            val agenda = follow?.agenda
                                            val url = if (agenda != null && invitado != null) {
                                                // Any exception while building the link becomes null
                                                // and shows the phone message. This includes the
                                                // requireNotNull on the phone in enlaceWhatsAppEtapa
                                                // and the require on the booking link in
                                                // textoReagenda.
                                                runCatching {
                                                    enlaceWhatsAppEtapa(agenda, invitado, seguimiento)
                                                }.getOrNull()
                                            } else {
                                                null
                                            }
                                            if (url == null) {
                                                uriError =
                                                    "Este candidato aún no tiene un teléfono válido."
                                            } else {
                                                // The order matters. The previous error is cleared,
                                                // WhatsApp is opened, and only then the send dialog
                                                // appears for a prepared reschedule. Opening the link
                                                // records nothing; onSent runs only when the user
                                                // confirms.
                                                uriError = null
                                                uriHandler.openUri(url)
                                                // The confirmation only appears when the candidate
                                                // has a pending invitation; otherwise opening
                                                // WhatsApp is the whole action and onSent is not
                                                // called from here.
                                                if (seguimiento?.invitacionPendiente == true) askSent = resumen.aplicacionId
                                            }
                                        },
                                        onOferta = onOferta,
                                        onVideo = { accion -> onVideo(resumen.aplicacionId, accion) },
                                        onOpenLink = { enlace ->
                                            runCatching { uriHandler.openUri(enlace) }
                                                .onFailure { uriError = "No pudimos abrir el enlace existente." }
                                        },
                                        canManage = canManage,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    // Confirming clears the dialog state before calling onAbsent. Dismissing, by either button or
    // a tap outside, only clears it.
    askAbsent?.let { aplicacionId ->
        AlertDialog(
            onDismissRequest = { askAbsent = null },
            title = { Text("Marcar ausencia") },
            text = {
                Text("La asistencia se registrará en el historial del ciclo.")
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        askAbsent = null
                        onAbsent(aplicacionId)
                    },
                    modifier = Modifier.testTag("ranking-confirmar-ausencia"),
                ) { Text("Marcar ausencia") }
            },
            dismissButton = {
                TextButton(onClick = { askAbsent = null }) {
                    Text("Conservar sin cambios")
                }
            },
        )
    }
    // The "Cuando regrese de WhatsApp" button only closes the dialog without calling onSent. While
    // the invitation stays pending, the next send opens WhatsApp and asks again.
    askSent?.let { aplicacionId ->
        AlertDialog(
            onDismissRequest = { askSent = null },
            title = { Text("Enviar invitación") },
            text = {
                Text("Se abrirá WhatsApp con la invitación lista y el cambio quedará registrado.")
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        askSent = null
                        onSent(aplicacionId)
                    },
                    modifier = Modifier.testTag("ranking-confirmar-envio"),
                ) { Text("Enviar invitación") }
            },
            dismissButton = {
                TextButton(onClick = { askSent = null }) {
                    Text("Cuando regrese de WhatsApp")
                }
            },
        )
    }
}

/**
 * Builds the apology message for a rescheduled interview. It lists the draft slots of the
 * candidate's private plan and the booking link, and throws IllegalArgumentException when
 * enlaceReservaValido rejects the link for this process and application.
 */
fun textoReagenda(
    agenda: AgendaEntrevistas,
    invited: InvitadoEntrevista,
    follow: SeguimientoCandidato,
): String {
    require(enlaceReservaValido(
        invited.enlaceReserva,
        agenda.procesoId,
        invited.candidato.aplicacionId,
    ))
    // Each draft range becomes "fecha, inicio–fin", using horaAgendaVisible for both times, and
    // ranges are joined with "; ". With no plan, draft or ranges the list is empty and the
    // sentence around it keeps only its punctuation.
    val horarios = follow.planPrivado?.borrador?.rangos.orEmpty()
        .joinToString("; ") {
            "${it.fecha}, ${horaAgendaVisible(it.inicio)}–${horaAgendaVisible(it.fin)}"
        }
    // A null time zone is written as an empty string after "Zona horaria:".
    return "Te ofrecemos una disculpa por no haber logrado realizar la entrevista " +
        "de la plaza ${agenda.nombrePuesto} en ${agenda.nombreOrganizacion}. " +
        "Hemos preparado un nuevo período de horarios para que puedas reservar " +
        "tu entrevista. $horarios. Selecciona uno de los horarios disponibles " +
        "en el siguiente enlace: ${invited.enlaceReserva}\nIngresa con la misma " +
        "cuenta con la que aplicaste. Zona horaria: ${agenda.zonaHoraria.orEmpty()}."
}

// Enlace de WhatsApp con el mensaje apropiado al estado de la entrevista.
// Un candidato con plan privado que fue reagendado, no asistió o tiene una
// invitación pendiente recibe la disculpa con el enlace de reserva; los demás,
// la invitación general.
fun enlaceWhatsAppEtapa(
    agenda: AgendaEntrevistas,
    invited: InvitadoEntrevista,
    follow: SeguimientoCandidato?,
): String {
    // A private plan is required for the apology. For example, a plan with estado REAGENDADO and
    // no pending invitation takes the apology path, while a pending invitation without a plan gets
    // the general invitation.
    val reagendar = follow?.planPrivado != null && (
        follow.invitacionPendiente ||
            follow.estado in setOf(SituacionEntrevista.REAGENDADO, SituacionEntrevista.NO_ATENDIO)
        )
    val mensaje = if (reagendar) {
        // The non-null assertion cannot throw here because reagendar is true only when follow is
        // non-null.
        textoReagenda(agenda, invited, follow!!)
    } else {
        textoInvitacion(agenda, invited)
    }
    // Throws when telefonoInvitacion yields null. Only a leading plus is removed, since the number
    // in the wa.me path is written without it.
    val telefono = requireNotNull(telefonoInvitacion(invited.telefonoWhatsApp)).removePrefix("+")
    // URLEncoder uses form encoding, so spaces in the message become "+" and the newline becomes
    // "%0A" in the text parameter.
    return "https://wa.me/$telefono?text=" + URLEncoder.encode(mensaje, "UTF-8")
}

// Panel de apoyo para consultar el informe de una entrevista o definir su reagenda.
@Composable
fun SeguimientoPanelSurface(
    state: EstadoSeguimiento,
    onBack: () -> Unit,
    onDraft: (BorradorAgenda) -> Unit,
    onSave: () -> Unit,
    onRetry: () -> Unit,
    onInterview: (String) -> Unit = {},
) {
    // The header stays fixed while the body below takes the remaining height and scrolls.
    // imePadding keeps the editor fields above the on-screen keyboard.
    Column(
        Modifier.fillMaxSize().imePadding().background(MaterialTheme.colorScheme.primaryContainer),
    ) {
        Column(Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            TextButton(onClick = onBack) { Text("Volver") }
            // The title depends only on whether a report is loaded; the reschedule editor below
            // has its own condition.
            Text(
                if (state.reporte != null) "Informe de entrevista" else "Reagendar entrevista",
                style = MaterialTheme.typography.headlineSmall,
            )
        }
        Column(
            Modifier.weight(1f).fillMaxWidth()
                .verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            if (state.cargando) {
                LinearProgressIndicator(Modifier.fillMaxWidth())
            }
            // Retry appears only while a request is pending, and it is disabled during a load.
            state.pendiente?.let { _ ->
                OutlinedButton(onClick = onRetry, enabled = !state.cargando) {
                    Text("Reintentar")
                }
            }
            val reporte = state.reporte
            if (reporte != null) {
                Text(reporte.nombreCandidato, style = MaterialTheme.typography.titleLarge)
                Text(reporte.nombrePuesto)
                Text(
                    "Puntaje de entrevista: " +
                        indiceCandidatoVisible(reporte.resultado.porcentaje),
                )
                // The attitude is matched by enum name; if reporte.actitud matches no entry,
                // nothing is shown.
                ActitudEntrevista.entries
                    .firstOrNull { it.name == reporte.actitud }
                    ?.let { Text(it.cara + " " + it.etiqueta) }
                Card(
                    shape = RoundedCornerShape(24.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.surface,
                    ),
                ) {
                    Column(
                        Modifier.padding(18.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        ReporteEntrevista(reporte)
                    }
                }
                // Opening the interview is blocked while loading or while a pending request
                // exists, the same condition that disables the editor.
                val bloqueada = state.cargando || state.pendiente != null
                OutlinedButton(
                    onClick = { onInterview(reporte.aplicacionId) },
                    modifier = Modifier.fillMaxWidth()
                        .testTag("informe-abrir-entrevista"),
                    enabled = !bloqueada,
                ) {
                    Text("Abrir entrevista")
                }
            }
            // The editor needs both a reschedule target and a loaded agenda; if either is missing,
            // only the report part, if any, is shown.
            if (state.reagendar != null && state.agenda != null) {
                Text(
                    "Define nuevos horarios para este candidato. Al guardar podrás " +
                        "preparar la disculpa e invitación en WhatsApp; la cita anterior " +
                        "se conservará en su historial.",
                )
                // A reschedule is for a single candidate and a new private plan, so the editor
                // checks the slots against one candidate and no earlier plan or booking, as the
                // save does.
                AgendaEditor(
                    state.borrador,
                    state.agenda.copy(totalPreseleccionados = 1, plan = null, preseleccionados = emptyList()),
                    !state.cargando && state.pendiente == null,
                    onDraft,
                    onSave,
                )
            }
        }
    }
}
