/*
 * Renders the interview-scheduling screen from an EstadoAgenda snapshot and turns its fields into
 * one of three views: a candidate profile, the schedule editor, or a read-only summary of saved
 * slots followed by confirmed and pending invitation cards. Every user action is handed back
 * through the callbacks, and the composable keeps no state of its own beyond the scroll position.
 * The role from LocalOrganizationRole decides whether editing controls appear. A loading flag or
 * an unresolved pending request disables the actions.
 */
package ai.nordaza.mobile

import ai.nordaza.domain.OrganizationRole
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.collections.count

/**
 * The order of checks in the scrolling column picks the view. An open profile comes first. Without
 * a loaded agenda nothing more renders. The editor is shown when the role allows management and
 * either editing is on or onlyEditor forces it. Otherwise the summary and the card lists appear.
 * onlyEditor also hides the results button in the header.
 */
@Composable
fun AgendaEntrevistasSurface(
    state: EstadoAgenda,
    onDraft: (BorradorAgenda) -> Unit,
    onSave: () -> Unit,
    onRetry: () -> Unit,
    onEdit: () -> Unit,
    onBack: () -> Unit,
    onExplore: (String) -> Unit,
    puedeCompartir: (String, String) -> Boolean,
    onStartInterview: (String) -> Unit = {},
    onResults: (String) -> Unit = {},
    onlyEditor: Boolean = false
) {
    // Any role other than OBSERVADOR counts as managing, so observers never get the editor or the
    // edit button, even when onlyEditor is true.
    val canManage = LocalOrganizationRole.current != OrganizationRole.OBSERVADOR
    // While loading, or while an earlier request still awaits confirmation, actions are disabled,
    // so no new change can start on top of an unconfirmed one.
    val enabled = !state.cargando && state.pendiente == null
    val scroll = rememberScrollState()
    val profile = state.perfilCandidato
    // The effect restarts only when the editing flag or the open profile's application id changes.
    // The list therefore jumps back to the top when switching between editor and summary or when
    // opening another candidate.
    LaunchedEffect(state.editando, profile?.candidato?.aplicacionId) {
        scroll.scrollTo(0)
    }
    Column(
        Modifier
            .fillMaxSize()
            .imePadding()
            .background(MaterialTheme.colorScheme.primaryContainer)
            .testTag("agenda-superficie")
    ) {
        // The header sits outside the scrolling column, so the back button and title stay visible
        // while the content below scrolls.
        Column(
            Modifier
                .fillMaxWidth()
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            TextButton(onClick = onBack, modifier = Modifier.testTag("agenda-volver")) {
                // With a profile open, going back returns to the interview list; without one, it
                // leaves for the process.
                Text(if (profile == null) "Volver al proceso" else "Volver a entrevistas")
            }
            Text(
                if (profile == null) "Programar entrevistas" else "Explorar candidato",
                style = MaterialTheme.typography.headlineSmall
            )
            state.agenda?.nombrePuesto?.let {
                Text(it, style = MaterialTheme.typography.titleMedium)
            }
            // The results button needs a loaded agenda for its procesoId and shows only in the
            // non-profile view when not in editor-only mode.
            if (profile == null && !onlyEditor) {
                state.agenda?.let { agenda ->
                    OutlinedButton(
                        onClick = { onResults(agenda.procesoId) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("agenda-resultados"),
                        enabled = enabled
                    ) {
                        Text("Ver resultados")
                    }
                }
            }
        }
        // weight(1f) gives this column the height left under the header, and it scrolls with the
        // same state that the effect above resets.
        Column(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(scroll)
                .padding(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            if (state.cargando) {
                LinearProgressIndicator(Modifier.fillMaxWidth())
            }
            state.error?.let {
                Text(it, Modifier.testTag("agenda-error"), color = MaterialTheme.colorScheme.error)
            }
            state.aviso?.let {
                Text(it, Modifier.testTag("agenda-aviso"))
            }
            // The retry block appears when a request is pending, or when loading failed and no
            // agenda exists yet. A failure with an agenda already loaded shows only the error
            // text. Retry is disabled only while loading, so it stays usable during a pending
            // request.
            if (state.pendiente != null || (state.error != null && state.agenda == null)) {
                state.pendiente?.let {
                    Text("La solicitud está protegida en este dispositivo. Recupera la confirmación antes de hacer cambios.")
                }
                OutlinedButton(
                    onClick = onRetry,
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("agenda-reintentar"),
                    enabled = !state.cargando
                ) {
                    Text("Intentar de nuevo")
                }
            }

            // return@Column ends the column's content early, so no agenda section is drawn beneath
            // an open profile.
            profile?.let { detail ->
                PerfilCandidatoSurface(detail, false)
                return@Column
            }

            val agenda = state.agenda ?: return@Column
            // Observers fall through to the read-only summary even if editing or onlyEditor is
            // set.
            if (canManage && (state.editando || onlyEditor)) {
                AgendaEditor(state.borrador, agenda, enabled, onDraft, onSave)
                return@Column
            }

            val slots = agenda.plan?.slots.orEmpty()
            // Only free slots that start in the future count; unparseable start times are ignored.
            val savedFreeSlots = slots.count { slot ->
                slot.estado == "LIBRE" && runCatching {
                    Instant.parse(slot.inicio).isAfter(Instant.now())
                }.getOrDefault(false)
            }
            // Unbooked preselected candidates are the ones still needing a slot. For example, 3
            // free future slots against 4 unbooked candidates makes savedFreeSlots <
            // pendingBookingCount. The warning then shows, and every card receives false as its
            // capacity flag.
            val pendingBookingCount = agenda.preseleccionados.count { it.reserva == null }
            Card(
                shape = RoundedCornerShape(24.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
            ) {
                Column(
                    Modifier.padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Text("Horarios de entrevista", style = MaterialTheme.typography.titleLarge)
                    Text("Zona horaria de la vacante: ${agenda.zonaHoraria.orEmpty()}")
                    if (agenda.zonaHeredada) {
                        Text(
                            "Se conserva la zona original de las entrevistas ya reservadas.",
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    val guardado = agenda.plan?.borrador
                    // With no saved draft, duration shows as 0 and the modality reads
                    // "Presencial", because any value other than EN_LINEA, null included, is
                    // treated as in person.
                    val duracion = guardado?.duracionMinutos ?: 0
                    val modalidad = guardado?.modalidad
                    Text(
                        "$duracion minutos · ${
                            if (modalidad == "EN_LINEA") {
                                "En línea"
                            } else {
                                "Presencial"
                            }
                        }"
                    )
                    // An online plan shows its meeting link and any other plan shows its address.
                    // A missing value prints as an empty line through orEmpty.
                    val destino = if (guardado?.modalidad == "EN_LINEA") {
                        guardado.enlaceReunion
                    } else {
                        guardado?.direccion
                    }
                    val ubicacion = destino.orEmpty()
                    Text(ubicacion)
                    // Each saved range prints as a long Spanish date from fechaRangoVisible
                    // followed by its start and end hours.
                    guardado?.rangos.orEmpty().forEach { rango ->
                        Text(
                            "${fechaRangoVisible(rango.fecha)} · ${horaAgendaVisible(rango.inicio)}–${horaAgendaVisible(rango.fin)}",
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                    // The singular wording is used only for exactly 1. A count of 0 takes the
                    // plural form.
                    Text(
                        "$savedFreeSlots ${if (savedFreeSlots == 1) "espacio disponible" else "espacios disponibles"} · $pendingBookingCount ${if (pendingBookingCount == 1) "candidato sin reserva" else "candidatos sin reserva"}",
                        Modifier.testTag("agenda-capacidad-guardada")
                    )
                    if (savedFreeSlots < pendingBookingCount) {
                        Text(
                            "Agrega más horarios antes de invitar a los candidatos que aún no tienen reserva.",
                            Modifier.testTag("agenda-capacidad-insuficiente"),
                            color = MaterialTheme.colorScheme.error
                        )
                    }
                    if (canManage) {
                        OrangeActionButton(
                            text = "Editar o agregar horarios",
                            onClick = onEdit,
                            modifier = Modifier
                                .fillMaxWidth()
                                .testTag("agenda-editar"),
                            enabled = enabled
                        )
                    }
                    TextButton(
                        onClick = onRetry,
                        modifier = Modifier.fillMaxWidth(),
                        enabled = enabled
                    ) {
                        Text("Actualizar estado")
                    }
                }
            }

            // Confirmed and pending cards are wrapped in key by application id, so each card keeps
            // its own composition state when the lists change order or size.
            val confirmed = agenda.confirmadas()
            val pending = agenda.pendientes()
            Text(
                "Entrevistas confirmadas (${confirmed.size})",
                Modifier.testTag("agenda-confirmadas"),
                style = MaterialTheme.typography.titleLarge
            )
            if (confirmed.isEmpty()) {
                Text("Aún no hay entrevistas confirmadas.", style = MaterialTheme.typography.bodySmall)
            }
            confirmed.forEach {
                key(it.candidato.aplicacionId) {
                    // The fourth argument tells the card whether free slots cover every unbooked
                    // candidate. Only confirmed cards receive the start-interview callback.
                    InvitacionEntrevistaCard(
                        agenda,
                        it,
                        enabled,
                        savedFreeSlots >= pendingBookingCount,
                        { onExplore(it.candidato.aplicacionId) },
                        puedeCompartir,
                        { onStartInterview(it.candidato.aplicacionId) }
                    )
                }
            }

            Text(
                "Candidatos pendientes de confirmar (${pending.size})",
                Modifier.testTag("agenda-pendientes"),
                style = MaterialTheme.typography.titleLarge
            )
            if (pending.isEmpty()) {
                Text(
                    "Todos los candidatos preseleccionados confirmaron su entrevista.",
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // This note sits above the pending cards and is shown even when the pending list is
            // empty.
            Text(
                "WhatsApp abrirá una invitación preparada. Revisa el destinatario y envíala cuando lo decidas. La fotografía del puesto aparecerá al abrir el enlace.",
                style = MaterialTheme.typography.bodySmall
            )
            pending.forEach {
                key(it.candidato.aplicacionId) {
                    // Pending cards get the same capacity flag but no start-interview action, so
                    // the callback's empty default applies.
                    InvitacionEntrevistaCard(
                        agenda,
                        it,
                        enabled,
                        savedFreeSlots >= pendingBookingCount,
                        { onExplore(it.candidato.aplicacionId) },
                        puedeCompartir
                    )
                }
            }
        }
    }
}

// Formats an ISO date as a Spanish long date; unparseable input is returned unchanged.
private fun fechaRangoVisible(value: String): String = runCatching {
    // The Spanish locale spells the month out in words, so "2024-03-05" becomes "5 de marzo de
    // 2024".
    LocalDate.parse(value).format(DateTimeFormatter.ofPattern("d 'de' MMMM 'de' yyyy", Locale.forLanguageTag("es")))
}.getOrDefault(value)
