/*
 * Builds the Compose screen for the interview agenda as one scrolling column of sections. All
 * sections read a single EstadoAgenda and report user actions only through the callback lambdas
 * the caller passes in. The invitation card wrapper keeps its own expanded flag and error text in
 * remembered state and forwards toggles and answers to its caller. A private helper turns ISO
 * dates into Spanish long dates.
 */
package ai.nordaza.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.EventAvailable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

@Composable
internal fun AgendaEntrevistasSurface(
    agenda: EstadoAgenda,
    onReminderSelected: (Int) -> Unit,
    onWeeklyPlanningAccepted: () -> Unit,
    onWeeklyPlanningRejected: () -> Unit,
    onWeeklyPlanningCancelled: () -> Unit,
    onWeeklyPlanningRefreshed: () -> Unit,
    onReminderDraftChanged: (BorradorAgenda) -> Unit,
    onReminderSaved: (Boolean, Int?) -> Unit,
    onReminderDetailOpened: (String?) -> Unit,
    onReminderDismissed: (String) -> Unit,
    showEmptyState: Boolean = true,
) {
    // Uses one LazyColumn with an item per section, so sections keep a fixed order and spacing and
    // scroll together.
    LazyColumn(
        contentPadding = PaddingValues(start = 18.dp, top = 18.dp, end = 18.dp, bottom = 30.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        modifier = Modifier.fillMaxSize(),
    ) {
        item { AgendaInvitations(agenda, onWeeklyPlanningAccepted, onWeeklyPlanningRejected, onWeeklyPlanningCancelled) }
        // The context section hands back a selected reminder, and only its id reaches
        // onReminderSelected.
        item { AgendaContext(agenda, onWeeklyPlanningRefreshed) { onReminderSelected(it.id) } }
        item {
            // The editor is enabled only while the agenda is neither loading nor saving and the
            // draft's event has no apply in progress; getValue throws if the map has no entry for
            // that event id.
            AgendaEditor(
                agenda.borrador,
                agenda.entrevistas,
                !agenda.cargando && !agenda.guardando && !agenda.aplicarEventoInProgress.getValue(agenda.borrador.eventoClienteId),
                onReminderDraftChanged,
            ) {
                // The first argument is true when the draft has no offer id, so a draft with
                // ofertaClienteId = null saves with true and the event id passed along.
                onReminderSaved(agenda.borrador.ofertaClienteId == null, agenda.borrador.eventoClienteId)
            }
        }
        item {
            AgendaInvitationsAndMeetings(
                agenda,
                onReminderDetailOpened,
                onReminderDismissed,
            )
        }
        item {
            // The empty state needs both filtered lists to be empty; one remaining event alone
            // hides it.
            if (showEmptyState && agenda.entrevistasFiltradas.isEmpty() && agenda.eventosFiltrados.isEmpty()) {
                EmptyState(
                    icon = Icons.Rounded.EventAvailable,
                    title = "Tu agenda laboral está limpia",
                    body = "Cuando haya invitaciones o entrevistas aparecerán aquí.",
                )
            }
        }
    }
}
@Composable
internal fun InvitacionEntrevistaCard(
    agenda: AgendaEntrevistas,
    entrevista: InvitadoEntrevista,
    saving: Boolean,
    canAnswer: Boolean,
    onToggle: () -> Unit,
    onAnswer: (String, EntrevistaEstado) -> Unit,
    onClose: () -> Unit = {},
) {
    // Expansion is local to this card and survives recomposition but not removal from composition.
    var expanded by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    AgendaInviteCard(
        agenda,
        entrevista,
        entrevista.permiteVideollamada,
        entrevista.permiteLlamada,
        saving,
        canAnswer,
        expanded,
        {
            // Flips the local flag before notifying the caller, so the card redraws even if
            // onToggle does nothing.
            expanded = !expanded
            onToggle()
        },
        { id, estado ->
            error = ""
            onAnswer(id, estado)
        },
        onClose,
    )
    // Shown below the card and driven by the remembered error text.
    InlineMessage(error)
}
// Formats an ISO date as a Spanish long date; unparseable input is returned unchanged.
private fun fechaRangoVisible(value: String): String = runCatching {
    LocalDate.parse(value).format(DateTimeFormatter.ofPattern("d 'de' MMMM 'de' yyyy", Locale.forLanguageTag("es")))
}.getOrDefault(value)
